/*
 * Remote contract between the launching JVM and the child's exported object. initialize must come
 * first, then the address operations. As RMI requires of remote interfaces, every method declares
 * RemoteException, and non-remote arguments and results cross the JVM boundary by serialization.
 */
package org.li.addressing.context.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

import org.li.addressing.common.Feature;
import org.li.addressing.configuration.AddressingConfiguration;
import org.li.addressing.v1.AddressingException;
import org.li.addressing.v1.Capabilities;
import org.li.addressing.v1.LookupType;
import org.li.addressing.v1.Preferences;
import org.li.addressing.v1.model.KeyValue;
import org.li.addressing.v1.model.RequestAddress;
import org.li.addressing.v1.model.Response;

public interface RemoteAddresser extends Remote {

    /**
     * Must be called once before any other method. The implementation's delegating methods
     * dereference the addresser that this call creates.
     */
    void initialize(AddressingConfiguration configuration) throws AddressingException, RemoteException;

    Response verify(final RequestAddress address, final Preferences preferences) throws AddressingException, RemoteException;

    Response geocode(final RequestAddress address, final Preferences preferences) throws AddressingException, RemoteException;

    Response parse(final RequestAddress address, Preferences preferences) throws AddressingException, RemoteException;

    Response interactive(final RequestAddress address, final Preferences preferences) throws AddressingException, RemoteException;

    Response lookup(final LookupType type, Preferences preferences, final KeyValue key) throws AddressingException, RemoteException;

    Response reverseGeocode(final Double x, final Double y, Preferences preferences) throws AddressingException, RemoteException;

    Response address(List<Feature> feature, final RequestAddress address, Preferences preferences) throws AddressingException, RemoteException;


    /**
     * Same as the other operations: no arguments, but it still needs a prior initialize.
     */
    Capabilities capabilities() throws AddressingException, RemoteException;
}
