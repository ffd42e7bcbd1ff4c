/*
 * Holds URL path constants shared by the resource controller mappings.
 */
package com.tordarel.server.web;

public class ResourcePaths {

    public static final String RESOURCE_PATH = "/resource";
    public static final String ICON_PATH = "/icon";
}
