/*
 * Exercises the facade's sandbox calls against the shared test server, and each test logs in for
 * its own session token. One test reads the bundled sandbox's code and lists its graph files by
 * extension. Another creates a sandbox on disk under the test home. It then takes one file through
 * upload, a refused second upload, folder listing, a content read and deletion, and checks the
 * disk at the end. An unknown sandbox and a bad token are expected to throw, not to come back as
 * error responses.
 */
package com.tordarel.server.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.tordarel.server.TestServer;
import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.facade.api.exceptions.CloverSecurityException;
import com.tordarel.server.facade.api.exceptions.SandboxNotFoundException;
import com.tordarel.server.facade.api.resp.InputStreamHandler;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.facade.api.resp.SandboxItem;
import com.tordarel.server.worker.commons.facade.api.Response;

/**
 * Sandboxes through the facade: list the bundled sandbox and its graphs; create a
 * sandbox with its layout; upload, list, read and delete a file. Unknown
 * sandboxes and invalid sessions are refused.
 */
public class SandboxFacadeTest {

	/**
	 * One facade from the test server serves every test, while each test gets its own token from
	 * login.
	 */
	private final ServerFacade facade = TestServer.facade();

	/**
	 * Encodes the text as UTF-8 so the uploaded bytes and the string read back compare exactly.
	 */
	private static byte[] utf8(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	@Test
	public void bundledSandboxAndItsGraphsAreListed() {
		String token = TestServer.login();
		// The codes are collected so a failed assertion prints the whole list.
		List<String> codes = facade.getSandboxesList(token).stream().map(Sandbox::getCode).collect(Collectors.toList());
		assertTrue(codes.toString(), codes.contains("Examples"));

		// The third argument filters by extension, so only graph files are listed.
		Response<SandboxItem[]> graphs = facade.getSandboxFiles(token, "Examples", "grf");
		assertTrue(graphs.toString(), graphs.isOk());
		List<String> paths = Arrays.stream(graphs.getBean()).map(SandboxItem::getPath).collect(Collectors.toList());
		// Matching by suffix keeps the test independent of whatever precedes the sandbox-relative
		// path.
		assertTrue(paths.toString(), paths.stream().anyMatch(p -> p.endsWith("graph/SubgraphsSimplifyingGraph.grf")));
	}

	@Test
	public void sandboxCreatedAndFileUploadedListedReadDeleted() throws Exception {
		String token = TestServer.login();
		// The root lies under the test server's home, so the created layout can be checked
		// directly on disk.
		File root = new File(TestServer.home(), "facade-sandboxes/FacadeSandbox");
		Sandbox sandbox = new Sandbox();
		sandbox.setCode("FacadeSandbox");
		sandbox.setName("Facade sandbox");
		sandbox.setDistributionType(Sandbox.DistributionType.shared);
		sandbox.setRootPath(root.getAbsolutePath());
		// The last argument, true, is expected to create the directory layout, and the graph
		// folder check below confirms it.
		Response<Sandbox> created = facade.createSandbox(token, sandbox, true);
		assertTrue(created.toString(), created.isOk());
		assertTrue(new File(root, "graph").isDirectory());

		// The sandbox is read back so the uploads use the stored instance rather than the unsaved
		// one built above.
		Sandbox stored = facade.getSandbox(token, "FacadeSandbox");
		Response<SandboxItem> uploaded = facade.uploadFileContent(token, stored, "data-in/hello.txt", new ByteArrayInputStream(utf8("hello")));
		assertTrue(uploaded.toString(), uploaded.isOk());
		// without overwrite an existing file is refused
		assertTrue(facade.uploadFileContent(token, stored, "data-in/hello.txt", new ByteArrayInputStream(utf8("again")), false, false, null).isError());

		List<String> names = Arrays.stream(facade.getFolderContent(token, "FacadeSandbox", "data-in")).map(SandboxItem::getName).collect(Collectors.toList());
		assertTrue(names.toString(), names.contains("hello.txt"));
		// Try-with-resources closes the stream first and then the handler.
		try (InputStreamHandler content = facade.getFileContentHandler(token, "FacadeSandbox", "data-in/hello.txt");
				InputStream in = content.getInputStream()) {
			assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}

		Response<Object> deleted = facade.deleteSandboxFile(token, stored, "data-in/hello.txt");
		assertTrue(deleted.toString(), deleted.isOk());
		// Deletion is confirmed on disk, not only through the response.
		assertFalse(new File(root, "data-in/hello.txt").exists());
	}

	@Test
	public void unknownSandboxNotFound() {
		String token = TestServer.login();
		try {
			// An unknown code is reported by an exception, so reaching the next line fails the
			// test.
			facade.getSandboxFiles(token, "NoSuchSandbox", "grf");
			fail("an unknown sandbox must not be found");
		} catch (SandboxNotFoundException expected) {
		}
	}

	@Test
	public void invalidTokenRefused() {
		try {
			// No login happens here, so this token was never issued and must fail the security
			// check.
			facade.getSandboxesList("no-such-token");
			fail("an invalid session token must be refused");
		} catch (CloverSecurityException expected) {
		}
	}
}
