/*
 * Six `MatchType` constants whose labels equal their field names, with `NOMATCH` for no match.
 * Lambdas use identity equality, so compare with `label()`.
 */
package org.li.addressing.v1.model;

import org.li.addressing.v1.MatchType;

public class MatchTypes {

    public static final MatchType ADDRESS = () -> "ADDRESS";
    public static final MatchType STREET = () -> "STREET";
    public static final MatchType ADMIN = () -> "ADMIN";
    public static final MatchType POBOX = () -> "POBOX";
    public static final MatchType POI = () -> "POI";
    public static final MatchType NOMATCH = () -> "NOMATCH";

}
