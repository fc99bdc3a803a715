package org.li.addressing.common;

import java.util.Comparator;

/**
 * Something ordered by priority: the lower value comes first.
 */
public interface Weighted {

    int priority();

    class WeightedComparator implements Comparator<Weighted> {
        @Override
        public int compare(Weighted first, Weighted second) {
            return Integer.compare(first.priority(), second.priority());
        }
    }
}
