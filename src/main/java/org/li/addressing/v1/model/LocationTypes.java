/*
 * Twelve location-kind constants, each a lambda whose label is its own field name, declared with
 * the `MatchType` interface. Lambdas use identity equality, so another `MatchType` whose label is
 * `"INTERSECTION"` is neither `==` nor `equals` to `INTERSECTION`. Compare the strings returned by
 * `label()` instead.
 */
package org.li.addressing.v1.model;

import org.li.addressing.v1.MatchType;

public class LocationTypes {

    public final static MatchType ADDRESS_POINT = () -> "ADDRESS_POINT";
    public final static MatchType ADDRESS_INTERPOLATED = () -> "ADDRESS_INTERPOLATED";
    public final static MatchType INTERSECTION = () -> "INTERSECTION";
    public final static MatchType NEAR_BY_ADDRESS = () -> "NEAR_BY_ADDRESS";
    public final static MatchType STREET_CENTER = () -> "STREET_CENTER";
    public final static MatchType STREET_BLOCK = () -> "STREET_BLOCK";
    public final static MatchType POSTAL_CENTROID = () -> "POSTAL_CENTROID";
    public final static MatchType SUB_CITY_CENTROID = () -> "SUB_CITY_CENTROID";
    public final static MatchType CITY_CENTROID = () -> "CITY_CENTROID";
    public final static MatchType ADMIN2_CENTROID = () -> "ADMIN2_CENTROID";
    public final static MatchType ADMIN1_CENTROID = () -> "ADMIN1_CENTROID";
    /**
     * The only constant in this list that describes no position.
     */
    public final static MatchType NO_LOCATION = () -> "NO_LOCATION";

}
