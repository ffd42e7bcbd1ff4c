/*
 * Drives the sandbox upload and download servlets directly, through ServletHarness, against the
 * running test server. Each upload creates and initialises a fresh UploadSandboxFileServlet, and
 * each read does the same with a SandboxFileServlet, passing the logged-in session token. One test
 * writes a file in two steps and reads it back, then deletes it in finally. The other test checks
 * that an unknown file and an unknown sandbox get different status codes.
 */
package com.tordarel.server.api.sandbox;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.tordarel.server.TestServer;

/** Uploads append on request; unknown files and sandboxes get SandboxFileServlet's own answers. */
public class SandboxFileAppendTest {

	/**
	 * The same sandbox path is written by every run, so the test deletes it when it ends.
	 */
	private static final String FILE = "data-in/append-upload.txt";

	private static void upload(String token, String content, boolean append) throws Exception {
		MockHttpServletRequest request = ServletHarness.request("POST", "/clover/uploadSandboxFile", token);
		request.addParameter("storage", "Examples");
		request.addParameter("file", FILE);
		request.addParameter("append", String.valueOf(append));
		request.setContent(content.getBytes(StandardCharsets.UTF_8));
		MockHttpServletResponse response = new MockHttpServletResponse();
		// A new servlet is initialised for each request, so no servlet state is carried between
		// uploads.
		ServletHarness.init(new UploadSandboxFileServlet()).service(request, response);
		assertEquals(response.getContentAsString(), 200, response.getStatus());
	}

	private static MockHttpServletResponse get(String token, String path) throws Exception {
		MockHttpServletRequest request = ServletHarness.request("GET", "/clover/sandboxFile" + path, token);
		// A mock request does not work out the servlet path or path info from its URI, so both are
		// set by hand for the servlet to read the sandbox and file.
		request.setServletPath("/sandboxFile");
		request.setPathInfo(path);
		MockHttpServletResponse response = new MockHttpServletResponse();
		ServletHarness.init(new SandboxFileServlet()).service(request, response);
		return response;
	}

	@Test
	public void appendAppends() throws Exception {
		String token = TestServer.login();
		// The read-back must be exactly "a\nb\n", so this non-appending upload has to replace
		// anything left from an earlier run.
		upload(token, "a\n", false);
		upload(token, "b\n", true);
		try {
			MockHttpServletResponse response = get(token, "/Examples/" + FILE);
			assertEquals(200, response.getStatus());
			assertEquals("a\nb\n", response.getContentAsString());
		} finally {
			// Cleanup is in finally, so a failed assertion still removes the uploaded file.
			TestServer.facade().deleteSandboxFile(token, TestServer.facade().getStorage(token, "Examples"), FILE);
		}
	}

	@Test
	public void unknownFileAndSandbox() throws Exception {
		String token = TestServer.login();
		assertEquals(404, get(token, "/Examples/data-in/no-such-file.txt").getStatus());
		// A missing file in a known sandbox gives 404, while an unknown sandbox gives 400.
		assertEquals(400, get(token, "/NoSuchSandbox/file.txt").getStatus());
	}
}
