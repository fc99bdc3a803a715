/*
 * Captures a Preferences object at construction and afterwards only returns the captured values,
 * with no setters. Scalar values and object references are stored as received. The factory
 * description is wrapped in an ImmutableFactoryDescription, and custom preferences get a read-only
 * map view. equals and hashCode cover all thirteen fields.
 */
package org.li.addressing.common;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.li.addressing.v1.FactoryDescription;
import org.li.addressing.v1.Preferences;
import org.li.addressing.v1.model.Distance;

public class ImmutablePreferences implements Preferences {

    /**
     * Boxed types keep the source's nulls, so unset values stay null here and a caller must check
     * before unboxing.
     */
    private final Integer maxResults;
    private final Boolean returnAllInfo;
    private final FactoryDescription description;
    private final Map<String, String> customPreferences;
    private final Locale clientLocale;
    private final String clientCoordSysName;
    /**
     * Distance values are kept by reference, like the other non-map fields.
     */
    private final Distance distance;
    private final Distance streetOffset;
    private final Distance cornerOffset;
    private final String matchMode;
    private final Boolean fallbackToPostal;
    private final Boolean fallbackToGeographic;
    /**
     * Stored as the same list reference the source returned.
     */
    private final List<Double> originXY;

    public ImmutablePreferences(Preferences preferences) {
        Objects.requireNonNull(preferences, "preferences must not be null");

        this.maxResults = preferences.getMaxResults();
        this.returnAllInfo =  preferences.isReturnAllInfo();
        // Null stays null, because the ImmutableFactoryDescription constructor rejects null with
        // requireNonNull.
        if (preferences.getFactoryDescription() != null) {
            this.description = new ImmutableFactoryDescription(preferences.getFactoryDescription());
        } else {
            this.description = null;
        }
        // The null check is needed because unmodifiableMap throws on null; null custom preferences
        // stay null.
        if (preferences.getCustomPreferences() != null) {
            this.customPreferences = Collections.unmodifiableMap(preferences.getCustomPreferences());
        } else {
            this.customPreferences = null;
        }
        this.clientLocale =  preferences.getClientLocale();
        this.clientCoordSysName = preferences.getClientCoordSysName();
        this.distance = preferences.getDistance();
        this.streetOffset = preferences.getStreetOffset();
        this.cornerOffset = preferences.getCornerOffset();
        this.matchMode = preferences.getMatchMode();
        this.fallbackToPostal = preferences.isFallbackToPostal();
        this.fallbackToGeographic = preferences.isFallbackToGeographic();
        this.originXY = preferences.getOriginXY();
    }

    @Override
    public Integer getMaxResults() {
        return maxResults;
    }

    @Override
    public Boolean isReturnAllInfo() {
        return returnAllInfo;
    }

    @Override
    public FactoryDescription getFactoryDescription() {
        return description;
    }

    @Override
    public Map<String, String> getCustomPreferences() {
        return customPreferences;
    }

    @Override
    public Locale getClientLocale() {
        return clientLocale;
    }

    @Override
    public String getClientCoordSysName() {
        return clientCoordSysName;
    }

    @Override
    public Distance getDistance() {
        return distance;
    }

    @Override
    public Distance getStreetOffset() {
        return streetOffset;
    }

    @Override
    public Distance getCornerOffset() {
        return cornerOffset;
    }

    @Override
    public Boolean isFallbackToGeographic() {
        return fallbackToGeographic;
    }

    @Override
    public Boolean isFallbackToPostal() {
        return fallbackToPostal;
    }

    @Override
    public String getMatchMode() {
        return matchMode;
    }

    @Override
    public List<Double> getOriginXY() {
        return originXY;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // An exact class match is required, so an instance never equals a mutable Preferences with
        // identical values.
        if (o == null || getClass() != o.getClass()) return false;

        ImmutablePreferences that = (ImmutablePreferences) o;

        return new EqualsBuilder()
                .append(maxResults, that.maxResults)
                .append(returnAllInfo, that.returnAllInfo)
                .append(description, that.description)
                .append(customPreferences, that.customPreferences)
                .append(clientLocale, that.clientLocale)
                .append(clientCoordSysName, that.clientCoordSysName)
                .append(distance, that.distance)
                .append(streetOffset, that.streetOffset)
                .append(cornerOffset, that.cornerOffset)
                .append(matchMode, that.matchMode)
                .append(fallbackToPostal, that.fallbackToPostal)
                .append(fallbackToGeographic, that.fallbackToGeographic)
                .append(originXY, that.originXY)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Uses the same fields in the same order as equals, so adding a field to one requires
        // adding it to the other.
        return new HashCodeBuilder(17, 37)
                .append(maxResults)
                .append(returnAllInfo)
                .append(description)
                .append(customPreferences)
                .append(clientLocale)
                .append(clientCoordSysName)
                .append(distance)
                .append(streetOffset)
                .append(cornerOffset)
                .append(matchMode)
                .append(fallbackToPostal)
                .append(fallbackToGeographic)
                .append(originXY)
                .toHashCode();
    }
}
