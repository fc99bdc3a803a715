/*
 * Serializable marker naming an operation that an addresser can support.
 */
package org.li.addressing.common;

import java.io.Serializable;

public interface Feature extends Serializable {

    String label();
}
