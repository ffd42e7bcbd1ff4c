package com.tordarel.server.utils;

/**
 * Client tracking util.
 */
public final class ClientTracker {
    private ClientTracker() {}
    
    /** IP-ADDRESS of client request. */
    private static final ThreadLocal<String> ipAddress = new ThreadLocal<>();

    /**
     * @return the ipAddress
     */
    public static String getIpAddress() {
        return ipAddress.get();
    }

    /**
     * Set the ipAddress to thread local as IP address of client of this request.
     *
     * @param ip
     */
    public static void setIpAddress(String ip) {
        ipAddress.set(ip);
    }

    /**
     * Remove value no longer needed to prevent memory leak.
     */
    public static void removeIpAddress() {
        // Must be called when the request ends, or a pooled thread keeps this address into its
        // next request.
        ipAddress.remove();
    }
    
}
