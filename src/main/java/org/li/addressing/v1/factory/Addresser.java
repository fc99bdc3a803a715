/*
 * Addressing operations that are also `AutoCloseable`, so holders should close them; `features`
 * lists the supported `Feature`s.
 */
package org.li.addressing.v1.factory;

import java.util.List;

import org.li.addressing.common.Feature;
import org.li.addressing.v1.Addressing;

public interface Addresser extends Addressing, AutoCloseable {
    List<Feature> features();
}
