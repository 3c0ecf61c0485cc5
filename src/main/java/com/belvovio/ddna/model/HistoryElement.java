package com.belvovio.ddna.model;

import com.belvovio.ddna.Constants;

import java.io.Serializable;
import java.util.Date;

/**
 * One entry of the history: what was done (type), where (host or file) and when.
 */
public class HistoryElement implements Serializable {
    private final Constants.Type type;
    private final String host;
    private final Date date;

    public HistoryElement(Constants.Type type, String host, Date date) {
        this.type = type;
        this.host = host;
        this.date = date;
    }

    public Constants.Type getType() {
        return type;
    }

    public String getHost() {
        return host;
    }

    public Date getDate() {
        return date;
    }
}
