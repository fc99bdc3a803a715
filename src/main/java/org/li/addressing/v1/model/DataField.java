/*
 * Serializable bean for one additional address field, identified by its label alone. Both equals
 * and hashCode use only that label, with null handled, so two fields that both have a null label
 * are equal, and a set or merge keeps one field per label.
 */
package org.li.addressing.v1.model;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Equal by label, so CombinedCapabilities lists a field reported by several providers once.
 */
public class DataField implements Serializable {

    private String label;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return new EqualsBuilder().append(label, ((DataField) o).label).isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37).append(label).toHashCode();
    }
}
