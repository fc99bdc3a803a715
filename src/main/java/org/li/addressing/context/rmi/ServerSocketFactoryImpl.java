package org.li.addressing.context.rmi;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

/**
 * Use one instance per registry, because registryPort holds only the last port opened for
 * MAGIC_PORT.
 */
public class ServerSocketFactoryImpl extends RMISocketFactory {

    // Requesting this port binds to a free ephemeral port and records it in registryPort
    public static final int MAGIC_PORT = -9876;

    private int registryPort = 0;

    public ServerSocketFactoryImpl() {
    }

    // createSocket is supposed to return a socket for a connected client
    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return getDefaultSocketFactory().createSocket(host, port);
    }

    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
        if (port == MAGIC_PORT) {
            // Port 0 lets the OS pick a free port; if it binds 53122, getPortUsed then reports
            // 53122.
            ServerSocket socket = getDefaultSocketFactory().createServerSocket(0);
            registryPort = socket.getLocalPort();
            return socket;
        } else {
            return getDefaultSocketFactory().createServerSocket(port);
        }
    }

    public int getPortUsed() {
        return registryPort;
    }
}
