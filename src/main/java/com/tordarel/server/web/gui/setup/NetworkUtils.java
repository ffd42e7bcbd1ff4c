/*
 * Collects the host's network interfaces and their addresses, turns them into candidate host names
 * tagged with where each came from, and builds node URLs from those names using the current
 * request's scheme, port and context path. getNetworkInterfaces produces the interface map;
 * computeHosts turns that map plus the browser's host into "NAME [tag]" strings; computeNodeUrls
 * strips each tag with removeInterface and passes the bare name to computeNodeUrl.
 * validataConnection checks separately that a URL accepts an HTTP connection.
 */
package com.tordarel.server.web.gui.setup;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class NetworkUtils {
	/**
	 * @return network interfaces that have at least one address, together with their addresses;
	 *         loopback interfaces are included only when requested
	 * @throws SocketException
	 */
	public static Map<NetworkInterface, List<InetAddress>> getNetworkInterfaces(boolean includeLoopback) throws SocketException {
		// LinkedHashMap keeps the order in which the platform enumerates interfaces, so the host
		// and URL lists built from this map keep that order.
		Map<NetworkInterface, List<InetAddress>> networkInterfaces = new LinkedHashMap<NetworkInterface, List<InetAddress>>();
		Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

		while (interfaces.hasMoreElements()) {
			NetworkInterface ni = interfaces.nextElement();
			// Loopback interfaces are skipped unless the caller asks for them.
			if (ni.isLoopback() && !includeLoopback) {
				continue;
			}

			List<InetAddress> adresses = Collections.list(ni.getInetAddresses());
			// Interfaces without any address are left out, so no map value is an empty list.
			if (!adresses.isEmpty()) {
				networkInterfaces.put(ni, adresses);
			}
		}
		return networkInterfaces;
	}

	public static String removeInterface(String value) {
		if (value == null) {
			return null;
		}
		if (value.contains(" [")) {
			value = value.substring(0, value.indexOf(" ["));
		}
		return value;
	}

	/**
	 * Opens an HTTP connection with a 5000 ms connect timeout and closes it at once; it returns
	 * true once connect succeeds, while a malformed URL or a failed or timed-out connect reaches
	 * the caller as an IOException.
	 */
	public static boolean validataConnection(String urlString) throws IOException {
		URL url = new URL(urlString);
		HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
		httpUrlConnection.setConnectTimeout(5000);
		httpUrlConnection.connect();
		httpUrlConnection.disconnect();

		return true;
	}

	/**
	 * Compute guessed hostnames.
	 * Host of first URL is the one used to browse the current page, the remaining items contain
	 * names and IPs of all passed interfaces. Each item in list is in format "NAME [interface]".
	 */
	public static List<String> computeHosts(HttpServletRequest request, Map<NetworkInterface, List<InetAddress>> networkInterfaces) {
		List<String> hostNames = new ArrayList<String>();
		String requestName;
		try {
			// The host of the request URL is the name the browser used, so it is always the first
			// entry; a request URL that cannot be parsed is rethrown unchecked.
			requestName = new URL(request.getRequestURL().toString()).getHost();
			hostNames.add(requestName + " [browser]");
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}

		for (Map.Entry<NetworkInterface, List<InetAddress>> ifEntry : networkInterfaces.entrySet()) {
			for (InetAddress address : ifEntry.getValue()) {
				String hostname = address.getHostName().toLowerCase();
				hostNames.add(hostname + " [" + ifEntry.getKey().getName() + "]");
				if (!hostname.equals(address.getHostAddress())) {
					hostNames.add(address.getHostAddress() + " [" + ifEntry.getKey().getName() + "]");
				}
			}
		}
		return hostNames;

	}

	public static List<String> computeNodeUrls(HttpServletRequest request, Map<NetworkInterface, List<InetAddress>> networkInterfaces) {
		List<String> nodeUrls = new ArrayList<String>();
		
		// One URL per host entry, in the same order, so the browser's URL comes first.
		for (String host : computeHosts(request, networkInterfaces)) {
			nodeUrls.add(computeNodeUrl(removeInterface(host), request));
		}
		return nodeUrls;
	}

	/**
	 * Create node URL. Use protocol, port and context path from request and passed hostname.
	 */
	public static String computeNodeUrl(String hostname, HttpServletRequest request) {
		String port = Integer.toString(request.getServerPort());
		String protocol = null;
		String contextPath = request.getContextPath();
		try {
			protocol = new URL(request.getRequestURL().toString()).getProtocol();
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
		if (hostname.contains(":") && !hostname.startsWith("[")) {
			hostname = "[" + hostname + "]";
		}
		// The port is always written out, even when it is the scheme's default.
		return protocol + "://" + hostname.toLowerCase() + ":" + port + contextPath;
	}
}
