/*
 * Mutable `Preferences` with defaults: one result, no extra info, US locale, `"epsg:4326"`, a
 * 150-meter distance, 7-foot street and corner offsets, and both fallbacks on. `matchMode`,
 * `originXY`, `factoryDescription` and `customPreferences` start null. The copy constructor reads
 * every getter of another `Preferences`. `equals`, `hashCode` and `toString` each cover the same
 * thirteen fields, so a field added to the class must be added to all three and to the copy
 * constructor.
 */
package org.li.addressing.v1.model;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.li.addressing.v1.FactoryDescription;
import org.li.addressing.v1.Preferences;

public class DefaultPreferences implements Preferences {

    /**
     * Boxed type, so `setMaxResults(null)` leaves `getMaxResults` returning null rather than 1.
     */
    private Integer maxResults = 1;
    private Boolean returnAllInfo = Boolean.FALSE;
    private FactoryDescription factoryDescription;
    private Map<String, String> customPreferences;
    private Locale clientLocale = Locale.US;
    /**
     * Kept as a plain string with no validation; any other name passed to the setter is stored
     * verbatim.
     */
    private String clientCoordSysName = "epsg:4326";
    /**
     * The copy constructor shares these `Distance` references between instances, which is harmless
     * to their contents because `Distance` has only final fields and no setters.
     */
    private Distance distance = new Distance(Double.valueOf(150), DistanceUnit.METER);
    private Distance streetOffset = new Distance(Double.valueOf(7), DistanceUnit.FOOT);
    private Distance cornerOffset = new Distance(Double.valueOf(7), DistanceUnit.FOOT);
    private Boolean fallbackToPostal = Boolean.TRUE;
    private Boolean fallbackToGeographic = Boolean.TRUE;

    private String matchMode;
    private List<Double> originXY;

    /**
     * Leaves every field at its declared default; setters can then overwrite them one by one.
     */
    public DefaultPreferences(){

    }

    /**
     * A null source throws NullPointerException with this message. All thirteen fields are
     * copied, and null values in the source replace the defaults.
     */
    public DefaultPreferences(Preferences preferences){
        // The source may be any `Preferences` implementation. The constructor makes no copies of
        // `customPreferences` or `originXY`; it stores whatever the source's getters return.
        Objects.requireNonNull(preferences,"preferences must not be null");
        this.maxResults = preferences.getMaxResults();
        this.returnAllInfo = preferences.isReturnAllInfo();
        this.factoryDescription = preferences.getFactoryDescription();
        this.customPreferences = preferences.getCustomPreferences();
        this.clientLocale = preferences.getClientLocale();
        this.clientCoordSysName = preferences.getClientCoordSysName();
        this.distance = preferences.getDistance();
        this.streetOffset = preferences.getStreetOffset();
        this.cornerOffset = preferences.getCornerOffset();
        this.fallbackToPostal = preferences.isFallbackToPostal();
        this.fallbackToGeographic = preferences.isFallbackToGeographic();
        this.matchMode = preferences.getMatchMode();
        this.originXY = preferences.getOriginXY();
    }



    /**
     * Getters return the stored references directly, including null.
     */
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
        return factoryDescription;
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
    public String getMatchMode() {
        return matchMode;
    }

    @Override
    public List<Double> getOriginXY() {
        return originXY;
    }

    /**
     * Setters accept null and overwrite the default. For example, `setDistance(null)` makes
     * `getDistance` null instead of 150 meters.
     */
    public void setOriginXY(List<Double> originXY) {
        this.originXY = originXY;
    }

    public void setMatchMode(String matchMode) {
        this.matchMode = matchMode;
    }

    public void setMaxResults(Integer maxResults) {
        this.maxResults = maxResults;
    }

    public void setReturnAllInfo(Boolean returnAllInfo) {
        this.returnAllInfo = returnAllInfo;
    }

    public void setFactoryDescription(FactoryDescription factoryDescription) {
        this.factoryDescription = factoryDescription;
    }

    public void setCustomPreferences(Map<String, String> customPreferences) {
        this.customPreferences = customPreferences;
    }

    public void setClientLocale(Locale clientLocale) {
        this.clientLocale = clientLocale;
    }

    public void setClientCoordSysName(String clientCoordSysName) {
        this.clientCoordSysName = clientCoordSysName;
    }

    public void setDistance(Distance distance) {
        this.distance = distance;
    }

    public void setStreetOffset(Distance streetOffset) {
        this.streetOffset = streetOffset;
    }

    public void setCornerOffset(Distance cornerOffset) {
        this.cornerOffset = cornerOffset;
    }

    @Override
    public Boolean isFallbackToPostal() {
        return fallbackToPostal;
    }

    public void setFallbackToPostal(Boolean fallbackToPostal) {
        this.fallbackToPostal = fallbackToPostal;
    }

    @Override
    public Boolean isFallbackToGeographic() {
        return fallbackToGeographic;
    }

    public void setFallbackToGeographic(Boolean fallbackToGeographic) {
        this.fallbackToGeographic = fallbackToGeographic;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The `getClass` comparison means a subclass instance is never equal to a plain
        // `DefaultPreferences`, even with identical fields.
        if (o == null || getClass() != o.getClass()) return false;

        DefaultPreferences that = (DefaultPreferences) o;

        // `EqualsBuilder` compares each pair with `equals` and treats two nulls as equal, so two
        // fresh instances are equal.
        return new EqualsBuilder()
                .append(maxResults, that.maxResults)
                .append(returnAllInfo, that.returnAllInfo)
                .append(factoryDescription, that.factoryDescription)
                .append(customPreferences, that.customPreferences)
                .append(clientLocale, that.clientLocale)
                .append(clientCoordSysName, that.clientCoordSysName)
                .append(distance, that.distance)
                .append(streetOffset, that.streetOffset)
                .append(cornerOffset, that.cornerOffset)
                .append(fallbackToPostal, that.fallbackToPostal)
                .append(fallbackToGeographic, that.fallbackToGeographic)
                .append(matchMode, that.matchMode)
                .append(originXY, that.originXY)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Appends the same fields as `equals`, so equal objects get equal hashes.
        // `HashCodeBuilder` requires both 17 and 37 to be odd and throws
        // `IllegalArgumentException` otherwise.
        return new HashCodeBuilder(17, 37)
                .append(maxResults)
                .append(returnAllInfo)
                .append(factoryDescription)
                .append(customPreferences)
                .append(clientLocale)
                .append(clientCoordSysName)
                .append(distance)
                .append(streetOffset)
                .append(cornerOffset)
                .append(fallbackToPostal)
                .append(fallbackToGeographic)
                .append(matchMode)
                .append(originXY)
                .toHashCode();
    }

    @Override
    public String toString() {
        // Uses `ToStringBuilder`'s default style, printing each field as `name=value` with null
        // shown as `<null>`.
        return new ToStringBuilder(this)
                .append("maxResults", maxResults)
                .append("returnAllInfo", returnAllInfo)
                .append("factoryDescription", factoryDescription)
                .append("customPreferences", customPreferences)
                .append("clientLocale", clientLocale)
                .append("clientCoordSysName", clientCoordSysName)
                .append("distance", distance)
                .append("streetOffset", streetOffset)
                .append("cornerOffset", cornerOffset)
                .append("fallbackToPostal", fallbackToPostal)
                .append("fallbackToGeographic", fallbackToGeographic)
                .append("matchMode", matchMode)
                .append("originXY", originXY)
                .toString();
    }
}
