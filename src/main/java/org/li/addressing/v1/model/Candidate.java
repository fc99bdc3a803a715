/*
 * One result as a serializable bean. The matched address reuses RequestAddress, the coordinates
 * are boxed Doubles, and the match and parse details are separate objects, each of which may be
 * left null.
 */
package org.li.addressing.v1.model;

import java.io.Serializable;

/**
 * One result of a request: the matched address, where it lies, how it matched and how it parsed.
 */
public class Candidate implements Serializable {

    private RequestAddress address;
    /**
     * Boxed rather than primitive, so a candidate that has no position can leave latitude and
     * longitude null.
     */
    private Double latitude;
    private Double longitude;
    private AddressMatch addressMatch;
    private ParsedAddress parsedAddress;

    public RequestAddress getAddress() {
        return address;
    }

    public void setAddress(RequestAddress address) {
        this.address = address;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public AddressMatch getAddressMatch() {
        return addressMatch;
    }

    public void setAddressMatch(AddressMatch addressMatch) {
        this.addressMatch = addressMatch;
    }

    public ParsedAddress getParsedAddress() {
        return parsedAddress;
    }

    public void setParsedAddress(ParsedAddress parsedAddress) {
        this.parsedAddress = parsedAddress;
    }
}
