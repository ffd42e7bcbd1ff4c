/*
 * A request built from parameter and header maps that keeps its own local port and attributes, so
 * a request can be prepared in code. SslRestJobMapper sets the port it found in an SSL
 * configuration before dispatching.
 */
package com.tordarel.server.dataservice.dataapp;

import com.tordarel.server.utils.http.HttpRequestParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Http request which allows injecting local port
 */
public class MockRequest extends HttpRequestParams {
	
	private final Map<String, Object> attributes = new HashMap<>();
	
	/**
	 * Stays 0 until setLocalPort is called.
	 */
	private int localPort;

	public MockRequest(Map<String, List<String>> parameters, Map<String, List<String>> headers) {
		super(parameters, headers);
	}
	
	@Override
	public int getLocalPort() {
		return localPort;
	}

	public void setLocalPort(int localPort) {
		this.localPort = localPort;
	}

	/**
	 * putAttribute and setAttribute both write the same map, so either one replaces an earlier
	 * value under the same key.
	 */
	public void putAttribute(String key, Object value) {
		attributes.put(key, value);
	}

	@Override
	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	@Override
	public void setAttribute(String name, Object obj) {
		attributes.put(name, obj);
	}
	
}
