/*
 * Holds the routing data for one request: the data service URI built from a path, and a
 * path-matching flag that callers set afterwards. Both factories leave the URI null when the path
 * is blank or just "/", so getRequest returns null for the root path.
 */
package com.tordarel.server.dataservice;

import javax.servlet.http.HttpServletRequest;

import org.jetel.util.string.UnicodeBlanks;

/**
 * Routing data of a request: its data service URI and a path matching flag.
 */
public class RequestRoute {

    private DataServiceUri request;
    /**
     * Defaults to false and changes only through setPathMatching.
     */
    private boolean pathMatching;

    public static RequestRoute fromRequest(HttpServletRequest request, boolean documentation) {
        RequestRoute route = new RequestRoute();
        String path = request.getPathInfo();
        if (!UnicodeBlanks.isBlank(path) && !"/".equals(path)) {
            route.setRequest(new DataServiceUri(documentation, path));
        }
        return route;
    }

    public static RequestRoute fromPath(String path, boolean documentation) {
        RequestRoute route = new RequestRoute();
        if (!UnicodeBlanks.isBlank(path) && !"/".equals(path)) {
            route.setRequest(new DataServiceUri(documentation, path));
        }
        return route;
    }

    public boolean isPathMatching() {
        return pathMatching;
    }

    public void setPathMatching(boolean pathMatching) {
        this.pathMatching = pathMatching;
    }

    public DataServiceUri getRequest() {
        return request;
    }

    public void setRequest(DataServiceUri request) {
        this.request = request;
    }
}
