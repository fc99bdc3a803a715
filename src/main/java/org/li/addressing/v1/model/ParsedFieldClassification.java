package org.li.addressing.v1.model;

import java.io.Serializable;

/**
 * One parsed part of an address: what it is (label) and its text (value).
 */
public class ParsedFieldClassification implements Serializable {

    private String label;
    private String value;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
