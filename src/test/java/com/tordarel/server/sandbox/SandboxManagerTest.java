package com.tordarel.server.sandbox;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.utils.PropertyResolverHelper;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Uploading a ZIP into a local sandbox on a standalone node: entries that would
 * leave the sandbox are skipped, and delete-missing removes what the ZIP does not hold.
 */
public class SandboxManagerTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private Path root;
	private Sandbox sandbox;
	private SandboxManager manager;

	@Before
	public void setUp() throws IOException {
		root = temp.newFolder("sandboxes", "Examples").toPath();
		sandbox = new Sandbox();
		sandbox.setCode("Examples");
		sandbox.setRootPath(root.toString());

		manager = new SandboxManager();
		// Clustering off, as on a standalone node.
		manager.setClusterInfoGatherer(new ClusterInfoGatherer() {
			@Override
			public boolean isClusterEnabled() {
				return false;
			}
		});
		// Text comes back unresolved, so the root path stays the temporary folder.
		manager.setPropertyResolverHelper(new PropertyResolverHelper() {
			@Override
			public String resolvePlaceholders(String text) {
				return text;
			}
		});
	}

	/**
	 * Arguments alternate entry name and content. An odd count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static byte[] zip(String... namesAndContents) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i < namesAndContents.length; i += 2) {
				zip.putNextEntry(new ZipEntry(namesAndContents[i]));
				zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	private static List<String> keys(Response<?> response) {
		List<String> keys = new ArrayList<>();
		for (Message m : response.getMessages()) {
			// Type and key joined, as in "warn:MSG_ZIP_ENTRY_ERROR", so one list holds both.
			keys.add(m.getType() + ":" + m.getMessageKey());
		}
		return keys;
	}

	@Test
	public void zipEntryLeavingTheSandboxIsSkippedWithAWarning() throws IOException {
		Response<Object> response = manager.uploadZipIntoSandbox(sandbox,
				new ByteArrayInputStream(zip("graph/a.grf", "ok", "../evil.txt", "evil")), false, false);

		// The bad entry is not written, yet the valid one still is: one skipped entry does not
		// stop the upload.
		assertFalse(Files.exists(root.getParent().resolve("evil.txt")));
		assertTrue(Files.exists(root.resolve("graph/a.grf")));
		assertTrue(keys(response).toString(), keys(response).contains("warn:MSG_ZIP_ENTRY_ERROR"));
	}

	@Test
	public void deleteMissingRemovesFilesTheZipDoesNotHold() throws IOException {
		Files.write(root.resolve("old.txt"), "old".getBytes(StandardCharsets.UTF_8));

		// Delete-missing on, as the last argument.
		manager.uploadZipIntoSandbox(sandbox, new ByteArrayInputStream(zip("kept.txt", "k")), false, true);

		assertFalse(Files.exists(root.resolve("old.txt")));
		assertTrue(Files.exists(root.resolve("kept.txt")));
	}

}
