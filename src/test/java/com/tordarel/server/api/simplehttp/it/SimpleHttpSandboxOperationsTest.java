/*
 * Runs the simple HTTP sandbox operations against the running test server through HttpApiCalls,
 * which passes the request, its collected parameters and a session token to each operation.
 * Listing is checked by splitting the newline-separated bodies of the sandbox list and the
 * Examples content. The zip download is followed in two steps: the operation forwards to
 * /downloadStorage, and the same request is then given to an initialised DownloadStorageServlet,
 * whose zip entries are read. An unknown token is expected to make the operation throw instead of
 * writing an error response.
 */
package com.tordarel.server.api.simplehttp.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.tordarel.server.TestServer;
import com.tordarel.server.api.sandbox.DownloadStorageServlet;
import com.tordarel.server.api.sandbox.ServletHarness;
import com.tordarel.server.api.simplehttp.DownloadSandboxZipOperation;
import com.tordarel.server.api.simplehttp.SandboxContentOperation;
import com.tordarel.server.api.simplehttp.SandboxListOperation;
import com.tordarel.server.facade.api.exceptions.CloverSecurityException;

/** Sandbox operations of the simple HTTP API as the servlet hands them on. */
public class SimpleHttpSandboxOperationsTest {

	@Test
	public void sandboxesAndTheirContentAreListed() throws Exception {
		String token = TestServer.login();
		// The body is one sandbox code per line, so the whole line must equal Examples.
		MockHttpServletResponse list = HttpApiCalls.handle(new SandboxListOperation(HttpApiCalls.webContext()), token);
		assertTrue(list.getContentAsString(), Arrays.asList(list.getContentAsString().split("\n")).contains("Examples"));

		// The content listing of a sandbox gives one relative path per line.
		MockHttpServletResponse content = HttpApiCalls.handle(new SandboxContentOperation(HttpApiCalls.webContext()), token, "sandbox", "Examples");
		assertEquals(200, content.getStatus());
		List<String> paths = Arrays.asList(content.getContentAsString().split("\n"));
		assertTrue(paths.toString(), paths.contains("graph/SubgraphsSimplifyingGraph.grf"));
	}

	@Test
	public void sandboxZipIsForwardedToStorageDownload() throws Exception {
		String token = TestServer.login();
		// The request is kept because the forward is followed by hand, with the same request given
		// to the storage servlet below.
		MockHttpServletRequest request = HttpApiCalls.request("download_sandbox_zip", token, "sandbox", "Examples");
		MockHttpServletResponse forwarded = HttpApiCalls.handle(new DownloadSandboxZipOperation(HttpApiCalls.webContext()), request, token);
		// A mock response only records the forward, so nothing has been written to it yet.
		assertEquals("/downloadStorage", forwarded.getForwardedUrl());

		MockHttpServletResponse zip = new MockHttpServletResponse();
		// Plays the part of the container carrying out the recorded forward.
		ServletHarness.init(new DownloadStorageServlet()).service(request, zip);
		assertEquals("application/zip", zip.getContentType());
		List<String> entries = new ArrayList<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.getContentAsByteArray()))) {
			// getNextEntry returns null after the last entry, which ends the loop.
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				entries.add(entry.getName());
			}
		}
		// Only the end of each entry name is matched, since the zip may put a prefix before the
		// sandbox path.
		assertTrue(entries.toString(), entries.stream().anyMatch(e -> e.endsWith("graph/SubgraphsSimplifyingGraph.grf")));
	}

	@Test
	public void badTokenIsRefused() throws Exception {
		try {
			// The security failure comes out of handle as an exception rather than as a status on
			// the response.
			HttpApiCalls.handle(new SandboxListOperation(HttpApiCalls.webContext()), "no-such-token");
			fail("an unknown token listed sandboxes");
		} catch (CloverSecurityException e) {
			assertEquals("Invalid session token", e.getMessage());
		}
	}
}
