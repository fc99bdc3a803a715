/*
 * Read-only snapshot of a FactoryDescription: the label is copied and the feature map is wrapped
 * in an unmodifiable view. Both setters throw UnsupportedOperationException naming the field.
 * Equality and hash cover the label and the map contents.
 */
package org.li.addressing.common;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.li.addressing.v1.FactoryDescription;

public class ImmutableFactoryDescription implements FactoryDescription {

    private final String label;
    private final Map<Feature, String> featureSpecific;

    public ImmutableFactoryDescription(FactoryDescription description) {
        Objects.requireNonNull(description, "factory description must not be null");

        this.label = description.getLabel();
        // Collections.unmodifiableMap throws NullPointerException on null, so the source
        // description must supply a non-null feature map.
        this.featureSpecific = Collections.unmodifiableMap(description.getFeatureSpecific());
    }


    @Override
    public String getLabel() {
        return this.label;
    }

    @Override
    public void setLabel(String name) {
        throw new UnsupportedOperationException(String.format("%s is immutable, so the element [%s] cannot be updated.", this.getClass().getName(), "label"));
    }

    @Override
    public Map<Feature, String> getFeatureSpecific() {
        return featureSpecific;

    }

    @Override
    public void setFeatureSpecific(Map<Feature, String> featureSpecific) {
        throw new UnsupportedOperationException(String.format("%s is immutable, so the element [%s] cannot be updated.", this.getClass().getName(), "featureSpecific"));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // An exact class match is required, so this never equals another FactoryDescription
        // implementation that holds the same values.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ImmutableFactoryDescription that = (ImmutableFactoryDescription) o;
        return new EqualsBuilder()
                .append(label, that.label)
                .append(featureSpecific, that.featureSpecific)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal instances hash alike.
        return new HashCodeBuilder(17, 37)
                .append(label)
                .append(featureSpecific)
                .toHashCode();
    }
}
