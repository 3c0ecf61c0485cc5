/*
 * Mutable holder for the five optional text lines of a graphic signature, filled through setters.
 * FileSigner reads the lines in order from first to fifth and skips any slot left null, so an
 * empty slot is simply left out of the engine's options.
 */
package com.belvovio.bit4signtool.sign.models;

import java.io.Serializable;

/**
 * The up to five text lines of a graphic signature; a line not set stays null.
 */
public class GraphicSignatureLinesModel implements Serializable {
    /**
     * Each slot may be null independently of the others, so the second line can be set while the
     * first stays empty; no slot depends on another.
     */
    private GraphicSignatureLineModel firstLine;
    private GraphicSignatureLineModel secondLine;
    private GraphicSignatureLineModel thirdLine;
    private GraphicSignatureLineModel fourthLine;
    private GraphicSignatureLineModel fifthLine;

    public GraphicSignatureLineModel getFirstLine() { return firstLine; }
    public void setFirstLine(GraphicSignatureLineModel line) { firstLine = line; }
    public GraphicSignatureLineModel getSecondLine() { return secondLine; }
    public void setSecondLine(GraphicSignatureLineModel line) { secondLine = line; }
    public GraphicSignatureLineModel getThirdLine() { return thirdLine; }
    public void setThirdLine(GraphicSignatureLineModel line) { thirdLine = line; }
    public GraphicSignatureLineModel getFourthLine() { return fourthLine; }
    public void setFourthLine(GraphicSignatureLineModel line) { fourthLine = line; }
    public GraphicSignatureLineModel getFifthLine() { return fifthLine; }
    public void setFifthLine(GraphicSignatureLineModel line) { fifthLine = line; }
}
