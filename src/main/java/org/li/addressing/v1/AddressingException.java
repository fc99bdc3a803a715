package org.li.addressing.v1;

import org.li.addressing.v1.model.Status;

/**
 * Checked failure of an addressing call; the status tells the caller what kind of failure it was.
 */
public class AddressingException extends Exception {

    private final Status status;

    public AddressingException(Status status, String message) {
        super(message);
        this.status = status;
    }

    public AddressingException(Status status, String message, Throwable cause) {
        super(message, cause);
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
