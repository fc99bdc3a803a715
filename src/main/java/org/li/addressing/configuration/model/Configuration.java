/*
 * Holds one named configuration entry as a serializable bean made of a properties map and a
 * Preferences object, with value equality over both. The setters store the references they are
 * given, so a caller that keeps the map it passed in shares it with this entry.
 */
package org.li.addressing.configuration.model;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.li.addressing.v1.Preferences;

/**
 * One named entry of the configuration ("default" or a country): its settings and preferences.
 */
public class Configuration implements Serializable {

    private Map<String, String> properties;
    private Preferences preferences;

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public Preferences getPreferences() {
        return preferences;
    }

    public void setPreferences(Preferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Configuration that = (Configuration) o;
        // Compares both fields in a null-safe way, relying on Map.equals and Preferences.equals,
        // so separate instances with equal contents are equal.
        return new EqualsBuilder()
                .append(properties, that.properties)
                .append(preferences, that.preferences)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal entries always get equal hash
        // codes; 17 and 37 are the builder's odd seed and multiplier.
        return new HashCodeBuilder(17, 37)
                .append(properties)
                .append(preferences)
                .toHashCode();
    }
}
