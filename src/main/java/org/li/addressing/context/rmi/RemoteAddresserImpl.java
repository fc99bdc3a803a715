/*
 * Runs in the child JVM as the exported remote object. initialize builds a local Addresser from
 * DefaultAddressFactory using the configuration sent by the parent, and each address method then
 * delegates straight to it. When RMI's distributed garbage collector reports that no client still
 * holds a reference, unreferenced forcibly unexports the object.
 */
package org.li.addressing.context.rmi;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.rmi.server.Unreferenced;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.li.addressing.Addresser;
import org.li.addressing.common.Feature;
import org.li.addressing.configuration.AddressingConfiguration;
import org.li.addressing.context.classloader.DefaultAddressFactory;
import org.li.addressing.v1.AddressingException;
import org.li.addressing.v1.Capabilities;
import org.li.addressing.v1.LookupType;
import org.li.addressing.v1.Preferences;
import org.li.addressing.v1.model.KeyValue;
import org.li.addressing.v1.model.RequestAddress;
import org.li.addressing.v1.model.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteAddresserImpl implements RemoteAddresser, Unreferenced {

    Logger logger= LoggerFactory.getLogger(RemoteAddresserImpl.class);

    /**
     * Null until initialize runs. Any delegate called before then throws NullPointerException in
     * the child, which reaches the caller through RMI.
     */
    Addresser addresser;

    /**
     * The result is cast to org.li.addressing.Addresser, not the v1 factory type, so whatever
     * DefaultAddressFactory returns must implement it or a ClassCastException reaches the caller.
     */
    @Override
    public void initialize(AddressingConfiguration configuration) throws AddressingException, RemoteException {
        // The engines are those on this JVM's class path.
        addresser = (Addresser) new DefaultAddressFactory().getAddresser(configuration);
    }

    @Override
    public Response verify(RequestAddress address, Preferences preferences) throws AddressingException, RemoteException {
        return addresser.verify(address, preferences);
    }

    @Override
    public Response geocode(RequestAddress address, Preferences preferences) throws AddressingException, RemoteException {
        return addresser.geocode(address, preferences);
    }

    @Override
    public Response parse(RequestAddress address, Preferences preferences) throws AddressingException, RemoteException {
        return addresser.parse(address, preferences);
    }

    @Override
    public Response interactive(RequestAddress address, Preferences preferences) throws AddressingException, RemoteException {
        return addresser.interactive(address, preferences);
    }

    @Override
    public Response lookup(LookupType type, Preferences preferences, KeyValue key) throws AddressingException, RemoteException {
        return addresser.lookup(type, preferences, key);
    }

    @Override
    public Response reverseGeocode(Double x, Double y, Preferences preferences) throws AddressingException, RemoteException {
        return addresser.reverseGeocode(x, y, preferences);
    }

    @Override
    public Response address(List<Feature> feature, RequestAddress address, Preferences preferences) throws AddressingException, RemoteException {
        return addresser.address(feature, address, preferences);
    }

    @Override
    public Capabilities capabilities() throws AddressingException, RemoteException {
        return addresser.capabilities();
    }

    /**
     * Called by RMI once no client holds a live reference, for example after the parent's lease
     * (REMOTE_RMI_LEASE_VALUE, default 60000 ms) lapses without renewal.
     */
    @Override
    public void unreferenced() {
        try {
            logger.info("Unreferencing addresser...");
            // true forces the unexport even while calls are still in progress.
            UnicastRemoteObject.unexportObject(this, true );

            // Timestamp uses an ISO-8601 style pattern with milliseconds and zone offset.
            logger.info("Done cleaning @ " + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(new Date()));
        } catch (NoSuchObjectException e) {
            // NoSuchObjectException means the object is no longer exported. It is rethrown as
            // IllegalStateException on the RMI thread that invoked unreferenced.
            logger.error("Unable to unexport remote object", e);
            throw new IllegalStateException("Unable to unexport remote object", e);
        }
    }
}
