/*
 * Keeps at most one RMI registry per requested port in this JVM, created lazily and cached in a
 * static map. Port 0 or MAGIC_PORT asks for an ephemeral port, and creation is retried up to
 * MAX_RETRY times. Any other port is created once, and a failure propagates as RemoteException.
 * ServerInfo carries the port actually listened on together with the registry.
 */
package org.li.addressing.context.rmi;

import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteServerManager {
    private static final Logger logger = LoggerFactory.getLogger(RemoteServerManager.class);

    private static final int MAX_RETRY = 5;

    /**
     * Keyed by the requested port, not the resolved one, so 0 and MAGIC_PORT are cached separately
     * and each gets its own registry. Entries are only ever added.
     */
    private static final Map<Integer, ServerInfo> serverInfoMap = new ConcurrentHashMap<>();

    private RemoteServerManager() {
    }

    public static ServerInfo getOrCreate(int port) throws RemoteException {
        // Makes check-then-create atomic. Otherwise two threads could both try to create a
        // registry for the same fixed port, and the second export would fail.
        synchronized (serverInfoMap) {
            ServerInfo info = serverInfoMap.get(port);
            if (info == null) {
                if (ServerSocketFactoryImpl.MAGIC_PORT == port || port == 0) {
                    // Up to 5 attempts (count 0 to 4). RemoteException from create is an
                    // IOException, so it is caught and retried.
                    for (int count = 0; info == null && count < MAX_RETRY; count++) {
                        try {
                            info = create(ServerSocketFactoryImpl.MAGIC_PORT);
                        } catch (IOException e) {
                            logger.debug(e.getMessage(), e);
                        }
                    }
                    if (info == null) {
                        throw new RemoteException("Could not retrieve port for Registry");
                    }
                } else {
                    // A fixed port is tried once, and a failure propagates.
                    info = create(port);
                }
                serverInfoMap.put(port, info);
            }
        }
        // Reading outside the lock is consistent because the map is concurrent and entries are
        // never removed.
        return serverInfoMap.get(port);
    }

    private static ServerInfo create(int port) throws RemoteException {
        ServerSocketFactoryImpl socketFactory = new ServerSocketFactoryImpl();
        Registry registry = LocateRegistry.createRegistry(port, socketFactory, socketFactory);
        // Read only after createRegistry, because the factory records the ephemeral port when the
        // registry opens its server socket; an explicit port is the one the registry listens on.
        return new ServerInfo(port == ServerSocketFactoryImpl.MAGIC_PORT ? socketFactory.getPortUsed() : port, registry);
    }
}
