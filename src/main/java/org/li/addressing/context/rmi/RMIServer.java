/*
 * Runs as the child JVM's main program. It reads a registry port and a bind name from its
 * arguments, looks up the registry on that port on the local host, then exports a
 * RemoteAddresserImpl and binds its stub under that name so the launching process can find it. Any
 * RMI failure is logged and rethrown as an AddressingException with INVALID_CONFIGURATION.
 */
package org.li.addressing.context.rmi;

import java.rmi.AlreadyBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;

import org.li.addressing.v1.AddressingException;
import org.li.addressing.v1.model.Status;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RMIServer {

    private static final Logger logger =   LoggerFactory.getLogger(RMIServer.class);


    public static void main(String[] args) throws AddressingException {
        logger.info("SERVER starting with params {}",  Arrays.asList(args));
        // Argument order is fixed: args[0] is the port and args[1] the name, matching the last two
        // values RemoteAddressFactory.start appends to the command.
        int port  = Integer.parseInt(args[0]);
        String name = args[1];


        Registry registry = resolve(port, name);
        register(registry, name);
    }

    private static void register(Registry registry, String name) throws AddressingException {
        logger.info("SERVER {} register application", name);
        try {
            RemoteAddresserImpl remoteAddresser = new RemoteAddresserImpl();
            // Port 0 lets RMI choose any free port for the exported object. The returned stub, not
            // the implementation object, is what gets bound.
            RemoteAddresser stub = (RemoteAddresser) UnicastRemoteObject.exportObject(remoteAddresser, 0);
            // bind fails with AlreadyBoundException if the name is already taken. The launcher
            // passes a fresh UUID each time, so each child binds a distinct name.
            registry.bind(name, stub);
            logger.info("SERVER {} app successfully registered", name);
        } catch (RemoteException | AlreadyBoundException e) {
            logger.error(e.getMessage(), e);
            throw new AddressingException(Status.INVALID_CONFIGURATION, e.getMessage(), e);
        }
    }


    private static Registry resolve(int port, String name) throws AddressingException {
        Registry registry =  null;
        logger.info("SERVER {} resolve registry", name);
        try {
            // getRegistry opens no connection itself. The list() call in the next log line is the
            // first real round trip, so an unreachable registry surfaces there as a
            // RemoteException.
            registry = LocateRegistry.getRegistry(port);
            logger.info("SERVER {} resolved registry with apps {}", name, Arrays.asList(registry.list()));
        } catch (RemoteException e) {
            logger.error(e.getMessage());
            throw new AddressingException(Status.INVALID_CONFIGURATION, e.getMessage(), e);
        }

        return registry;
    }

}
