/*
 * The kinds of addressing failure carried by AddressingException.
 */
package org.li.addressing.v1.model;

public enum Status {
    INVALID_CONFIGURATION,
    INVALID_REQUEST,
    REMOTE_EXCEPTION,
    FATAL_EXCEPTION
}
