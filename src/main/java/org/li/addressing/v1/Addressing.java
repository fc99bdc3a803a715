/*
 * Declares the addressing operations an implementation offers, each taking caller `Preferences`
 * and returning a `Response`, or failing with `AddressingException`. Most operations take a
 * `RequestAddress`. `address` additionally takes an explicit list of `Feature`s, `lookup` takes a
 * `LookupType` plus `KeyValue`, and `reverseGeocode` a coordinate pair. `capabilities` reports
 * what the implementation supports.
 */
package org.li.addressing.v1;

import java.util.List;

import org.li.addressing.common.Feature;
import org.li.addressing.v1.model.KeyValue;
import org.li.addressing.v1.model.RequestAddress;
import org.li.addressing.v1.model.Response;

public interface Addressing {


    Response verify(RequestAddress requestAddress, Preferences preferences) throws AddressingException;

    Response geocode(RequestAddress requestAddress, Preferences preferences) throws AddressingException;

    Response parse(RequestAddress requestAddress, Preferences preferences) throws AddressingException;

    Response interactive(RequestAddress requestAddress, Preferences preferences) throws AddressingException;

    Response lookup(LookupType lookupType, Preferences preferences, KeyValue keyValue) throws AddressingException;

    /**
     * Latitude comes before longitude; both are boxed, so callers can pass null.
     */
    Response reverseGeocode(Double latitude, Double longitude, Preferences preferences) throws AddressingException;

    Response address(List<Feature> features, RequestAddress requestAddress, Preferences preferences) throws AddressingException;

    Capabilities capabilities() throws AddressingException;
}
