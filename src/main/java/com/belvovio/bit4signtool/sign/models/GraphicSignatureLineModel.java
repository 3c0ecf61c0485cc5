package com.belvovio.bit4signtool.sign.models;

import java.io.Serializable;

/**
 * One text line of a graphic signature: a label and its value (e.g. "Signed by", the name).
 */
public class GraphicSignatureLineModel implements Serializable {
    private final String label;
    private final String value;

    public GraphicSignatureLineModel(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }
}
