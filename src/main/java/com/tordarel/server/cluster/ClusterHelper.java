/*
 * Declares a public class with no fields, constructors or methods.
 */
package com.tordarel.server.cluster;

public class ClusterHelper {

}
