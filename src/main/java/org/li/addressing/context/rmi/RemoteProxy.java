/*
 * Acts as the parent-side Addresser and forwards each operation to the child's stub. A
 * RemoteException, meaning a transport failure or a dead child, becomes an AddressingException
 * with REMOTE_EXCEPTION. An AddressingException thrown by the child's addresser is declared by the
 * remote methods and passes through unchanged. The proxy also owns the child process, which close
 * ends.
 */
package org.li.addressing.context.rmi;

import java.rmi.RemoteException;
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
import org.li.addressing.v1.model.Status;

public class RemoteProxy implements Addresser {

    private final RemoteAddresser base;
    /**
     * The child JVM running RMIServer. getClient hands it over after a successful initialize, and
     * it is ended by close or by the shutdown hook registered at start.
     */
    private final Process process;

    public RemoteProxy(RemoteAddresser base, Process process){
        this.base = base;
        this.process = process;
    }

    /**
     * Keeps the remote message and the original exception as the cause.
     */
    private static AddressingException remoteFailure(RemoteException e) {
        return new AddressingException(Status.REMOTE_EXCEPTION, e.getMessage(), e);
    }

    /**
     * Returns null without asking the child, so callers must handle a null feature list.
     */
    @Override
    public List<Feature> features() {
        return null;
    }

    /**
     * Does not unexport or notify the stub. Destroying the process is what ends the remote side.
     */
    @Override
    public void close() throws Exception {
        // Ends the child JVM and waits until it is gone.
        process.destroy();
        process.waitFor();
    }

    @Override
    public Response verify(RequestAddress address, Preferences preferences) throws AddressingException {
        try {
            // All operations below follow this pattern: the arguments are serialized to the child
            // and the Response is deserialized back.
            return base.verify(address, preferences);
        } catch (RemoteException e) {
            throw remoteFailure(e);
        }
    }

    @Override
    public Response geocode(RequestAddress address, Preferences preferences) throws AddressingException {
        try {
            return base.geocode(address, preferences);
        } catch (RemoteException e) {
            throw remoteFailure(e);
        }
    }

    @Override
    public Response parse(RequestAddress address, Preferences preferences) throws AddressingException {
        try {
            return base.parse(address, preferences);
        } catch (RemoteException e) {
            throw remoteFailure(e);
        }
    }

    @Override
    public Response interactive(RequestAddress address, Preferences preferences) throws AddressingException {
        try {
            return base.interactive(address, preferences);
        } catch (RemoteException e) {
            throw remoteFailure(e);
        }
    }

    /**
     * Argument order (type, preferences, key) matches the remote interface, so no reordering
     * happens here.
     */
    @Override
    public Response lookup(LookupType type, Preferences preferences, KeyValue key) throws AddressingException {
        try {
            return base.lookup(type, preferences, key);
        } catch (RemoteException e) {
            throw remoteFailure(e);
        }
    }

    /**
     * The coordinates are boxed Doubles, so nulls are passed to the child unchanged and any null
     * check happens there.
     */
    @Override
    public Response reverseGeocode(Double x, Double y, Preferences preferences) throws AddressingException {
        try {
            return base.reverseGeocode(x, y, preferences);
        } catch (RemoteException e) {
            throw remoteFailure(e);
        }
    }

    @Override
    public Response address(List<Feature> feature, RequestAddress address, Preferences preferences) throws AddressingException {
        try {
            return base.address(feature, address, preferences);
        } catch (RemoteException e) {
            throw remoteFailure(e);
        }
    }

    /**
     * Queried from the child on each call, with no cached copy here.
     */
    @Override
    public Capabilities capabilities() throws AddressingException {
        try {
            return base.capabilities();
        } catch (RemoteException e) {
            throw remoteFailure(e);
        }
    }
}
