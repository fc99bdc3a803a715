/*
 * Describes an engine factory by a label plus a map of per-feature strings, with equality and
 * hashing over both. The bean is mutable: the setters replace the label or the whole map, and
 * getFeatureSpecific returns the live map rather than a copy.
 */
package org.li.addressing.v1.model;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.li.addressing.common.Feature;
import org.li.addressing.v1.FactoryDescription;

/**
 * The feature map starts empty, so a description read with a label alone can still be wrapped by
 * ImmutableFactoryDescription.
 */
public class DefaultFactoryDescription implements FactoryDescription {

    private String label;
    /**
     * Starts out as an empty map, so getFeatureSpecific returns an empty map rather than null
     * until a setter replaces it; setFeatureSpecific can still store null.
     */
    private Map<Feature, String> featureSpecific = new HashMap<>();

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public Map<Feature, String> getFeatureSpecific() {
        return featureSpecific;
    }

    @Override
    public void setFeatureSpecific(Map<Feature, String> featureSpecific) {
        // Stores the caller's own map, so later changes that the caller makes to it show through
        // this description.
        this.featureSpecific = featureSpecific;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DefaultFactoryDescription that = (DefaultFactoryDescription) o;
        return new EqualsBuilder()
                .append(label, that.label)
                .append(featureSpecific, that.featureSpecific)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(label)
                .append(featureSpecific)
                .toHashCode();
    }
}
