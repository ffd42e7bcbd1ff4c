/*
 * Takes a request that reached the server directly on its internal address and port, adds
 * forwarded headers, runs it through the filter and inspects the request the chain received. The
 * proxy's scheme, host and prefix must replace the internal ones in the context path, the URI and
 * the rebuilt URL. An explicit forwarded port wins over a port inside the host, and ports that
 * cannot be parsed leave the internal values in place.
 */
package com.tordarel.server.filter;

import static org.junit.Assert.assertEquals;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Running behind a reverse proxy: the X-Forwarded-* headers decide the scheme, host, port
 * and context path the server sees, so the links it builds point at the proxy.
 */
public class ReverseProxyFilterTest {

	/**
	 * The internal view is plain HTTP on a local address and port under the /clover context path,
	 * which the forwarded prefix replaces.
	 */
	private static MockHttpServletRequest internalRequest() {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/clover/gui/login.jsf");
		request.setScheme("http");
		request.setServerName("127.0.0.1");
		request.setServerPort(8083);
		request.setContextPath("/clover");
		return request;
	}

	private static HttpServletRequest filtered(MockHttpServletRequest request) throws Exception {
		MockFilterChain chain = new MockFilterChain();
		new ReverseProxyFilter().doFilter(request, new MockHttpServletResponse(), chain);
		return (HttpServletRequest) chain.getRequest();
	}

	@Test
	public void forwardedHeadersGiveTheProxyAddressAndPrefix() throws Exception {
		MockHttpServletRequest request = internalRequest();
		request.addHeader("X-Forwarded-Proto", "https");
		request.addHeader("X-Forwarded-Host", "proxy.example.org:443");
		request.addHeader("X-Forwarded-Prefix", "/etl");

		HttpServletRequest seen = filtered(request);

		assertEquals("/etl", seen.getContextPath());
		assertEquals("/etl/gui/login.jsf", seen.getRequestURI());
		// Port 443 is left out of the URL because it is the default for https.
		assertEquals("https://proxy.example.org/etl/gui/login.jsf", seen.getRequestURL().toString());
	}

	@Test
	public void forwardedPortWinsOverThePortOfTheForwardedHost() throws Exception {
		MockHttpServletRequest request = internalRequest();
		request.addHeader("X-Forwarded-Host", "proxy.example.org:8000");
		request.addHeader("X-Forwarded-Port", "9000");

		// The separate port header's 9000 wins over the 8000 inside the host header.
		assertEquals(9000, filtered(request).getServerPort());
	}

	@Test
	public void malformedPortsAreIgnored() throws Exception {
		MockHttpServletRequest request = internalRequest();
		request.addHeader("X-Forwarded-Host", "proxy.example.org:http");
		request.addHeader("X-Forwarded-Port", "abc");

		HttpServletRequest seen = filtered(request);

		// When the host's port part cannot be parsed, the host name is not taken either, so the
		// internal server name stays.
		assertEquals("127.0.0.1", seen.getServerName());
		assertEquals(8083, seen.getServerPort());
	}
}
