/*
 * Four units, each with a canonical upper-case name and alternate spellings. `fromValue` maps text
 * to a unit case-insensitively against either form.
 */
package org.li.addressing.v1.model;

import java.io.Serializable;
import java.util.Objects;

public enum DistanceUnit implements Serializable {

    FOOT("FOOT", "foot", "ft"),
    METER("METER", "meter", "m"),
    MILE("MILE", "mile", "mi"),
    KILOMETER("KILOMETER", "kilometers", "km");

    private final String value;
    private final String[] alternates;

    DistanceUnit(String v, String... alt) {
        this.value = v;
        this.alternates = alt;
        // The varargs array is never null for the constants declared here, since each passes two
        // alternates.
        Objects.requireNonNull(this.value, "distance unit value must not be null");
        Objects.requireNonNull(this.alternates, "distance unit alternates must not be null");
    }

    /**
     * Tries each unit in declaration order, first its name and then its alternates. For example,
     * `"Ft"` gives `FOOT`, `"km"` and `"kilometers"` give `KILOMETER`, and `"kilometer"` matches
     * through the name `"KILOMETER"`.
     */
    public static DistanceUnit fromValue(String v) {
        for (DistanceUnit c : DistanceUnit.values()) {
            if (c.value.equalsIgnoreCase(v)) {
                return c;
            }
            for (String alt : c.alternates) {
                if (alt.equalsIgnoreCase(v)) {
                    return c;
                }
            }
        }
        // Reached for unknown text and for null, since `equalsIgnoreCase(null)` is false; the
        // message is the input itself.
        throw new IllegalArgumentException(v);
    }

    /**
     * Returns the canonical upper-case spelling, which for these constants equals the enum name.
     */
    public String value() {
        return this.value;
    }

}
