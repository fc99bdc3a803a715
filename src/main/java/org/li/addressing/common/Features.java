/*
 * Holds four shared Feature constants, each an anonymous class with a fixed label. Without an
 * equals override they match only by identity, so feature lists must hold these same instances.
 */
package org.li.addressing.common;

public class Features {

    public final static Feature GEOCODE = new Feature() {
        @Override
        public String label() {
            return "GEOCODE";
        }
    };

    public final static Feature PARSE = new Feature() {
        @Override
        public String label() {
            return "PARSE";
        }
    };

    public final static Feature VERIFY = new Feature() {
        @Override
        public String label() {
            return "VERIFY";
        }
    };

    public final static Feature REVERSE_GEOCODE = new Feature() {
        @Override
        public String label() {
            return "REVERSE_GEOCODE";
        }
    };
}
