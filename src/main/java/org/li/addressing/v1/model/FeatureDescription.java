/*
 * Serializable bean holding one label, listed per country under a feature in the capabilities.
 */
package org.li.addressing.v1.model;

import java.io.Serializable;

public class FeatureDescription implements Serializable {

    private String label;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
