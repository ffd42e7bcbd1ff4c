/*
 * Tests whether a local port is free by briefly binding a server socket on it; any failure to bind
 * counts as taken.
 */
package com.tordarel.server.worker.portpool;

import java.io.IOException;
import java.net.ServerSocket;

public class PortAvailabilityChecker {
    
    public boolean isPortFree(int port) {
        try (ServerSocket socket = new ServerSocket(port)) {
            socket.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

}
