/*
 * Serializable holder for a list of `MatchDescription` entries, stored and returned as the same
 * list reference.
 */
package org.li.addressing.v1.model;

import java.io.Serializable;
import java.util.List;

public class AddressMatch implements Serializable {

    /**
     * Package-private, so classes in this package can replace the list without the setter.
     */
    List<MatchDescription> description;

    public List<MatchDescription> getDescription() {
        return description;
    }

    public void setDescription(List<MatchDescription> description) {
        this.description = description;
    }
}
