package org.li.addressing.v1;

/**
 * Lambda constants of this type compare by identity, so compare label() values instead.
 */
public interface LookupType {
    String label();
}
