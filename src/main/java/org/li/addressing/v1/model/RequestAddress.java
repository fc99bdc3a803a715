/*
 * Serializable address made of free-form lines and a country, both optional. The same type carries
 * a request's input and also a candidate's matched address.
 */
package org.li.addressing.v1.model;

import java.io.Serializable;
import java.util.List;

public class RequestAddress implements Serializable {

    private List<String> addressLines;
    private String country;

    public List<String> getAddressLines() {
        return addressLines;
    }

    public void setAddressLines(List<String> addressLines) {
        this.addressLines = addressLines;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
