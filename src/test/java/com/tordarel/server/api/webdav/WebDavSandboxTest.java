/*
 * Checks the redirect of the bare WebDAV path, then reads the sandbox tree straight from a
 * SandboxWebdavStore built on the test server's facade. Each store test opens a transaction with
 * begin, passing a SessionPrincipal that wraps a session token, and hands that transaction to
 * every lookup. The token decides both what is visible and whether the call is allowed at all.
 */
package com.tordarel.server.api.webdav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.tordarel.server.TestServer;
import com.tordarel.server.api.sandbox.ServletHarness;
import com.tordarel.server.facade.api.exceptions.CloverSecurityException;

import net.sf.webdav.ITransaction;
import net.sf.webdav.StoredObject;

/**
 * The WebDAV view of the user's sandboxes. WebDavServlet answers the bare servlet path itself;
 * the tree below it is the servlet's SandboxWebdavStore over the server facade with the user's
 * session (the servlet's own init fails in this tree).
 */
public class WebDavSandboxTest {

	/**
	 * The store holds no session of its own, so one instance serves every test; each test's
	 * session comes in through begin.
	 */
	private static final SandboxWebdavStore STORE = new SandboxWebdavStore(TestServer.facade());

	@Test
	public void barePathRedirectsToRoot() throws Exception {
		MockHttpServletRequest request = ServletHarness.request("GET", "/clover/webdav", TestServer.login());
		// The context path is set so the redirect target is built from the context path, the
		// servlet path and a trailing slash.
		request.setContextPath("/clover");
		MockHttpServletResponse response = new MockHttpServletResponse();
		new WebDavServlet().service(request, response);
		assertEquals("/clover/webdav/", response.getRedirectedUrl());
	}

	@Test
	public void sandboxesAreFoldersWithTheirFiles() {
		ITransaction tx = STORE.begin(new SessionPrincipal(TestServer.login()));
		// The root lists sandbox codes, and Examples must be among them.
		assertTrue(Arrays.asList(STORE.getChildrenNames(tx, "/")).contains("Examples"));
		List<String> graphs = Arrays.asList(STORE.getChildrenNames(tx, "/Examples/graph"));
		// A folder lists files and subfolders alike: the .grf file and the subgraph folder are
		// both children of graph.
		assertTrue(graphs.toString(), graphs.contains("SubgraphsSimplifyingGraph.grf") && graphs.contains("subgraph"));

		StoredObject graph = STORE.getStoredObject(tx, "/Examples/graph/SubgraphsSimplifyingGraph.grf");
		assertFalse(graph.isFolder());
		// A file's stored object reports its content length, which must be more than zero bytes
		// here.
		assertTrue(graph.getResourceLength() > 0);
	}

	@Test
	public void unknownSandboxHasNoObject() {
		ITransaction tx = STORE.begin(new SessionPrincipal(TestServer.login()));
		// A path under a sandbox that does not exist yields null rather than an exception.
		assertNull(STORE.getStoredObject(tx, "/NoSuchSandbox/file.txt"));
	}

	@Test
	public void badTokenIsRefused() {
		// begin accepts any token. The session check happens at the first lookup, which throws
		// CloverSecurityException.
		ITransaction tx = STORE.begin(new SessionPrincipal("no-such-token"));
		try {
			STORE.getChildrenNames(tx, "/");
			fail("an unknown token listed sandboxes");
		} catch (CloverSecurityException e) {
			assertEquals("Invalid session token", e.getMessage());
		}
	}
}
