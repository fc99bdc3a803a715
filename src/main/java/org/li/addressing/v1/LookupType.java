/*
 * Serializable type whose only method names a lookup kind; `LookupTypes` defines constants as
 * lambdas of it.
 */
package org.li.addressing.v1;

import java.io.Serializable;

public interface LookupType extends Serializable {
    String label();
}
