/*
 * Holds the key of the embedded runtime switch property.
 */
package com.tordarel.server.bootstrap;

public class RuntimeConstants {
    public static final String RUNTIME_EMBEDDED_ENABLED = "runtime.embedded.enabled";
}
