/*
 * Serializable type whose only member is a label string for a kind of location.
 */
package org.li.addressing.v1;

import java.io.Serializable;

public interface LocationType extends Serializable {

    String label();

}
