package org.li.addressing.context.rmi;

import java.rmi.registry.Registry;

/**
 * A registry and the port it actually listens on.
 */
public class ServerInfo {

    private final int port;
    private final Registry registry;

    public ServerInfo(int port, Registry registry) {
        this.port = port;
        this.registry = registry;
    }

    public int getPort() {
        return port;
    }

    public Registry getRegistry() {
        return registry;
    }
}
