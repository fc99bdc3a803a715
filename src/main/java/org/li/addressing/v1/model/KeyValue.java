/*
 * Serializable holder for a required value. The public constructor always sets the key to null;
 * only the private constructor receives a key, and only the value has a getter.
 */
package org.li.addressing.v1.model;

import java.io.Serializable;
import java.util.Objects;

public class KeyValue implements Serializable {
    private String key;
    private String value;

    public KeyValue(String value){
        this(null, value);
    }

    private KeyValue(String key, String value){
        // A null value fails at construction with `NullPointerException` and this message.
        Objects.requireNonNull(value,"value must not be null");
        this.key = key;
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
