/*
 * Drives four sandbox file servlets directly, with mock requests built by ServletHarness that
 * carry the token from TestServer.login, and checks the answers against the facade's view of the
 * Examples sandbox. download builds the FileDownloadServlet request several tests share, and
 * zipEntries lists the names in a zip body. A refused request shows either as an error status or
 * as a ServletException whose cause is checked. remoteFileContentFailure sends Base64 text of
 * Java-serialized parameters and returns the failure the servlet raises, since run 1 is not
 * running.
 */
package com.tordarel.server.api.sandbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletException;

import org.jetel.component.fileoperation.SimpleParameters;
import org.jetel.component.fileoperation.SingleCloverURI;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.util.StreamUtils;

import com.tordarel.server.TestServer;
import com.tordarel.server.facade.api.exceptions.CloverSecurityException;
import com.tordarel.server.facade.api.exceptions.SandboxNotFoundException;

/**
 * Sandbox files over HTTP through FileDownloadServlet, UploadSandboxFileServlet,
 * DownloadStorageServlet and RemoteFileContentServlet, with the session token where
 * AuthenticationFilter stores it.
 */
public class SandboxFileServletsTest {

	/**
	 * Path within the Examples sandbox; the zip test also expects it as the entry name.
	 */
	private static final String GRAPH = "graph/SubgraphsSimplifyingGraph.grf";

	/**
	 * The token is passed on as given; requestWithoutSessionIsRefused passes null to send a
	 * request without one.
	 */
	private static MockHttpServletResponse download(String token, String sandbox, String file, boolean zip) throws Exception {
		MockHttpServletRequest request = ServletHarness.request("GET", "/clover/downloadFile", token);
		request.addParameter("sandbox", sandbox);
		request.addParameter("file", file);
		// The zip parameter is added only when asked for, so a plain download carries none.
		if (zip) {
			request.addParameter("zip", "true");
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		// A fresh servlet is initialised through the harness on every call, so no servlet state
		// carries over between requests.
		ServletHarness.init(new FileDownloadServlet()).service(request, response);
		return response;
	}

	/**
	 * Names come back in the order stored, each with the path the entry was written under.
	 */
	private static List<String> zipEntries(byte[] zip) throws Exception {
		List<String> entries = new ArrayList<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			// getNextEntry returns null after the last entry, which ends the loop.
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				entries.add(entry.getName());
			}
		}
		return entries;
	}

	@Test
	public void fileDownloadsWithSizeAndName() throws Exception {
		String token = TestServer.login();
		MockHttpServletResponse response = download(token, "Examples", GRAPH, false);
		assertEquals(200, response.getStatus());
		// The expected size comes from the facade's content handler, so the size header, the body
		// length and the stored file must all agree.
		long size = TestServer.facade().getFileContentHandler(token, "Examples", GRAPH).getSize();
		assertEquals(String.valueOf(size), response.getHeader(FileDownloadServlet.FILE_SIZE_HEADER));
		assertEquals(size, response.getContentAsByteArray().length);
		// Only the file name follows the UTF-8'' prefix, without its folder; startsWith leaves
		// room for further parameters after the semicolon.
		assertTrue(response.getHeader("Content-Disposition"),
				response.getHeader("Content-Disposition").startsWith("attachment; filename*=UTF-8''SubgraphsSimplifyingGraph.grf;"));
	}

	@Test
	public void fileDownloadsZipped() throws Exception {
		MockHttpServletResponse response = download(TestServer.login(), "Examples", GRAPH, true);
		assertEquals("application/zip", response.getContentType());
		// Exactly one entry, named with its full sandbox-relative path and not only the file name.
		assertEquals("[" + GRAPH + "]", zipEntries(response.getContentAsByteArray()).toString());
	}

	@Test
	public void uploadedFileLandsInSandbox() throws Exception {
		String token = TestServer.login();
		// The upload servlet takes the sandbox in a parameter named storage, not sandbox.
		MockHttpServletRequest request = ServletHarness.request("POST", "/clover/uploadSandboxFile", token);
		request.addParameter("storage", "Examples");
		request.addParameter("file", "data-in/servlet-upload.txt");
		// The request body is the raw file content, with no multipart wrapping.
		request.setContent("x;y\n".getBytes(StandardCharsets.UTF_8));
		MockHttpServletResponse response = new MockHttpServletResponse();
		ServletHarness.init(new UploadSandboxFileServlet()).service(request, response);
		assertEquals(200, response.getStatus());
		// The file is read back through the facade to prove it was written to the sandbox.
		assertEquals("x;y\n", StreamUtils.copyToString(TestServer.facade().getFileContent(token, "Examples", "data-in/servlet-upload.txt"), StandardCharsets.UTF_8));
	}

	@Test
	public void folderDownloadsAsZipNamedAfterIt() throws Exception {
		MockHttpServletRequest request = ServletHarness.request("GET", "/clover/downloadStorage", TestServer.login());
		request.addParameter("storage", "Examples");
		request.addParameter("folder", "graph/subgraph");
		MockHttpServletResponse response = new MockHttpServletResponse();
		ServletHarness.init(new DownloadStorageServlet()).service(request, response);
		// The zip is named after the folder's last segment: graph/subgraph gives subgraph.zip.
		assertEquals("attachment; filename*=UTF-8''subgraph.zip", response.getHeader("Content-Disposition"));
		List<String> entries = zipEntries(response.getContentAsByteArray());
		// Matched by suffix, so the test does not fix the path prefix under which the folder's
		// files are stored.
		assertTrue(entries.toString(), entries.stream().anyMatch(e -> e.endsWith("AddTimestamp.sgrf")));
	}

	@Test
	public void missingFileIsNotFound() throws Exception {
		// A missing file in an existing sandbox answers 404, while an unknown sandbox throws, as
		// the next test shows.
		assertEquals(404, download(TestServer.login(), "Examples", "graph/NoSuchGraph.grf", false).getStatus());
	}

	@Test
	public void unknownSandboxIsRefused() throws Exception {
		try {
			download(TestServer.login(), "NoSuchSandbox", GRAPH, false);
			fail("a file of an unknown sandbox was served");
		} catch (ServletException e) {
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof SandboxNotFoundException);
		}
	}

	@Test
	public void requestWithoutSessionIsRefused() throws Exception {
		try {
			download(null, "Examples", GRAPH, false);
			fail("a file was served without a session");
		} catch (ServletException e) {
			// Without a token the refusal is a security exception with this exact message.
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof CloverSecurityException);
			assertEquals("No session token", e.getCause().getMessage());
		}
	}

	/**
	 * Java serialization followed by Base64, the form in which the servlet's source and readParams
	 * parameters are sent here.
	 */
	private static String serialized(Serializable value) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(value);
		}
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	/**
	 * A ServletException yields its cause and a RuntimeException is returned as is; a request that
	 * completes fails the test, since run 1 must not be served.
	 */
	private static Throwable remoteFileContentFailure(Serializable source) throws Exception {
		MockHttpServletRequest request = ServletHarness.request("GET", "/clover/remoteFileContent", TestServer.login());
		request.addParameter("runId", "1");
		request.addParameter("source", serialized(source));
		request.addParameter("readParams", serialized(new SimpleParameters.ReadParameters()));
		try {
			ServletHarness.init(new RemoteFileContentServlet()).service(request, new MockHttpServletResponse());
		} catch (ServletException e) {
			return e.getCause();
		} catch (RuntimeException e) {
			return e;
		}
		throw new AssertionError("the content of a job that does not run was served");
	}

	/**
	 * The file URI and read parameters the worker sends are read (the request then ends at the job
	 * that does not run); a parameter of another class is refused as it is read.
	 */
	@Test
	public void remoteFileContentReadsOnlyTheWorkersParameters() throws Exception {
		// A SingleCloverURI is read without complaint, so the request gets as far as looking up
		// run 1 and fails there with IllegalArgumentException.
		Throwable read = remoteFileContentFailure(new SingleCloverURI(URI.create("sandbox://Examples/" + GRAPH)));
		assertTrue(String.valueOf(read), read instanceof IllegalArgumentException && read.getMessage().contains("job #1 is not running"));
		// An ArrayList is not one of the parameter classes the servlet reads, so reading it must
		// fail.
		Throwable refused = remoteFileContentFailure(new ArrayList<>(List.of(GRAPH)));
		// The InvalidClassException sits one level below the returned throwable.
		assertTrue(String.valueOf(refused), refused.getCause() instanceof InvalidClassException);
	}
}
