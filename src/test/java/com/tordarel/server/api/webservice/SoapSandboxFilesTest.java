/*
 * Reads sandbox and file listings over the SOAP service, sends a small file through upload,
 * download and delete in the Examples sandbox, and checks how an unknown sandbox is reported. The
 * upload test deletes its file in a finally block and then confirms it is gone, so the sandbox is
 * left as it was.
 */
package com.tordarel.server.api.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import javax.activation.DataHandler;
import javax.mail.util.ByteArrayDataSource;

import org.junit.Test;
import org.springframework.util.StreamUtils;

import com.tordarel.server.api.webservice.generated.CloverServerWS;
import com.tordarel.server.api.webservice.generated.FileInfo;
import com.tordarel.server.api.webservice.generated.SandboxInfo;
import com.tordarel.server.facade.api.exceptions.SandboxNotFoundException;

/** Sandboxes and their files over the SOAP service. */
public class SoapSandboxFilesTest {

	@Test
	public void sandboxesAndFilesAreListed() throws Exception {
		CloverServerWS ws = SoapCalls.service();
		String token = SoapCalls.login(ws);
		List<String> codes = ws.getSandboxes(token).stream().map(SandboxInfo::getCode).collect(Collectors.toList());
		assertTrue(codes.toString(), codes.contains("Examples"));

		// listFiles takes a folder path relative to the sandbox root and returns entries named by
		// their bare file names.
		List<String> names = ws.listFiles(token, "Examples", "graph").stream().map(FileInfo::getName).collect(Collectors.toList());
		assertTrue(names.toString(), names.contains("SubgraphsSimplifyingGraph.grf"));

		FileInfo graph = ws.getFile(token, "Examples", "graph/SubgraphsSimplifyingGraph.grf");
		// getFile takes the path relative to the sandbox and reports the file's size in its
		// FileInfo.
		assertTrue(graph.getSize() > 0);
	}

	@Test
	public void uploadedFileDownloadsWithSameContent() throws Exception {
		CloverServerWS ws = SoapCalls.service();
		String token = SoapCalls.login(ws);
		// A file name that Examples does not bundle, written under data-in and removed again at
		// the end.
		String path = "data-in/soap-upload.txt";
		DataHandler content = new DataHandler(new ByteArrayDataSource("a;b\n1;2\n".getBytes(StandardCharsets.UTF_8), "text/plain"));
		ws.uploadFileContent(token, "Examples", path, Boolean.TRUE, null, content);
		try {
			DataHandler downloaded = ws.downloadFileContent(token, "Examples", path);
			// The download must return the same two lines that were uploaded, decoded as UTF-8.
			assertEquals("a;b\n1;2\n", StreamUtils.copyToString(downloaded.getInputStream(), StandardCharsets.UTF_8));
		} finally {
			// Deleting in finally removes the file from the sandbox even when the download
			// assertion fails.
			ws.deleteFile(token, "Examples", path, null);
		}
		// Once the file is deleted, getFile answers null rather than throwing.
		assertNull(ws.getFile(token, "Examples", path));
	}

	@Test
	public void unknownSandboxIsNotFound() throws Exception {
		CloverServerWS ws = SoapCalls.service();
		String token = SoapCalls.login(ws);
		// getSandbox answers null for an unknown code.
		assertNull(ws.getSandbox(token, "NoSuchSandbox"));
		try {
			// listFiles on the same unknown code throws SandboxNotFoundException instead, and its
			// message names the code.
			ws.listFiles(token, "NoSuchSandbox", "");
			fail("an unknown sandbox was listed");
		} catch (SandboxNotFoundException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("NoSuchSandbox"));
		}
	}
}
