/*
 * Serializable mutable bean of three strings, all null until set. The fields are package-private,
 * so code in this package can assign them directly.
 */
package org.li.addressing.v1.model;

import java.io.Serializable;

public class MatchDescription implements Serializable {

    String label;
    /**
     * A plain string, so a `MatchType` constant would be stored through its `label()` value.
     */
    String matchType;
    String returnType;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getMatchType() {
        return matchType;
    }

    public void setMatchType(String matchType) {
        this.matchType = matchType;
    }

    public String getReturnType() {
        return returnType;
    }

    public void setReturnType(String returnType) {
        this.returnType = returnType;
    }
}
