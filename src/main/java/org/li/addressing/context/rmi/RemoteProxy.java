package org.li.addressing.context.rmi;

import java.util.List;

import org.li.addressing.common.Feature;
import org.li.addressing.v1.AddressingException;
import org.li.addressing.v1.Capabilities;
import org.li.addressing.v1.LookupType;
import org.li.addressing.v1.Preferences;
import org.li.addressing.v1.factory.Addresser;
import org.li.addressing.v1.model.KeyValue;
import org.li.addressing.v1.model.RequestAddress;
import org.li.addressing.v1.model.Response;

/**
 * Local Addresser that RemoteAddressFactory.getClient returns to callers; it is given the
 * looked-up stub and the child Process it came from.
 */
public class RemoteProxy implements Addresser {

    public RemoteProxy(RemoteAddresser base, Process process){

    }

    @Override
    public List<Feature> features() {
        return null;
    }

    @Override
    public void close() throws Exception {

    }

    @Override
    public Response verify(RequestAddress address, Preferences preferences) throws AddressingException {
        return null;
    }

    @Override
    public Response geocode(RequestAddress address, Preferences preferences) throws AddressingException {
        return null;
    }

    @Override
    public Response parse(RequestAddress address, Preferences preferences) throws AddressingException {
        return null;
    }

    @Override
    public Response interactive(RequestAddress address, Preferences preferences) throws AddressingException {
        return null;
    }

    @Override
    public Response lookup(LookupType type, Preferences preferences, KeyValue key) throws AddressingException {
        return null;
    }

    @Override
    public Response reverseGeocode(Double x, Double y, Preferences preferences) throws AddressingException {
        return null;
    }

    @Override
    public Response address(List<Feature> feature, RequestAddress address, Preferences preferences) throws AddressingException {
        return null;
    }

    @Override
    public Capabilities capabilities() throws AddressingException {
        return null;
    }
}
