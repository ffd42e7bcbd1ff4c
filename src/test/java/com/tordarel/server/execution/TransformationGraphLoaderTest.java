/*
 * Tests TransformationGraphLoader with its collaborators replaced by small subclasses. File
 * contents come from a directory on disk, the runtime context is built from the same directory,
 * and the system user comes from a stub security service. The Examples sandbox in the web
 * application sources is the input. The tests check which file is requested, the parsed graph, the
 * error for a malformed file, and that loading only the graph interface uses its own context.
 */
package com.tordarel.server.execution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.resp.InputStreamHandler;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.User;
import com.tordarel.server.sandbox.SandboxManager2;
import com.tordarel.server.security.SecurityService;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.jetel.graph.TransformationGraph;
import org.jetel.graph.runtime.GraphRuntimeContext;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Loading job files through the server's graph loader (used by every graph run, the allocation
 * analysis and the job inspector), with the bundled Examples sandbox as input.
 */
public class TransformationGraphLoaderTest {

	/**
	 * Relative to the working directory, so the tests must run from the module root.
	 */
	private static final Path EXAMPLES = Paths.get("src/main/webapp/WEB-INF/sandboxes/Examples").toAbsolutePath();
	private static final String GRAPH = "graph/SubgraphsSimplifyingGraph.grf";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private FileSandboxManager sandboxManager;
	private TransformationGraphLoader loader;
	private Sandbox sandbox;

	/** Serves sandbox files from a directory and records the requested paths. */
	static class FileSandboxManager extends SandboxManager2 {
		/**
		 * Replaced per test: the malformed-file test points it at a temporary folder while the
		 * sandbox code stays Examples.
		 */
		Path root;
		/**
		 * Every request is recorded as storageCode#path; the first test expects exactly one.
		 */
		final List<String> requested = new ArrayList<>();

		@Override
		public InputStreamHandler getFileContent(User user, String storageCode, String path) {
			requested.add(storageCode + "#" + path);
			try {
				InputStream in = Files.newInputStream(root.resolve(path));
				return InputStreamHandler.create(in, -1, 0);
			} catch (IOException e) {
				// Rethrown unchecked because the overridden method declares no checked exception.
				throw new UncheckedIOException(e);
			}
		}
	}

	/** Builds the initial runtime context from the sandbox directory, as the server does from the sandbox root. */
	static class DirContextHelper extends ExecutionHelper {
		Path root;

		@Override
		public GraphRuntimeContext createGraphRuntimeContext(Sandbox sandbox, String jobFile, TransformationGraph graph) {
			// Ignores sandbox, job file and graph, and always returns a context rooted at root.
			return context(root);
		}
	}

	/**
	 * The context URL is root's file URI, so relative paths used by the graph resolve inside the
	 * sandbox directory. A local path gives no MalformedURLException in practice; if one occurs,
	 * it becomes an IllegalStateException.
	 */
	static GraphRuntimeContext context(Path root) {
		GraphRuntimeContext ctx = new GraphRuntimeContext();
		try {
			ctx.setContextURL(root.toUri().toURL());
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
		return ctx;
	}

	@Before
	public void setUp() {
		sandboxManager = new FileSandboxManager();
		sandboxManager.root = EXAMPLES;
		DirContextHelper helper = new DirContextHelper();
		helper.root = EXAMPLES;
		loader = new TransformationGraphLoader();
		loader.setSandboxManager(sandboxManager);
		loader.setExecutionHelper(helper);
		// Only getSystemUser is overridden, returning an empty user; FileSandboxManager ignores
		// the user anyway.
		loader.setSecurity(new SecurityService() {
			@Override
			public User getSystemUser() {
				return new User();
			}
		});
		sandbox = new Sandbox();
		sandbox.setCode("Examples");
	}

	@Test
	public void loadGraphReadsTheSandboxFileWithResolvedParametersAndTopology() {
		TransformationGraph graph = loader.loadGraph(sandbox, GRAPH, context(EXAMPLES));

		// Only the graph file goes through the sandbox manager; the included parameter file is
		// read another way.
		assertEquals("[Examples#" + GRAPH + "]", sandboxManager.requested.toString());
		// parameters of the included workspace.prm resolved through each other
		assertEquals("./graph/subgraph", graph.getGraphParameters().getGraphParameter("SUBGRAPH_DIR").getValue());
		// One phase, three nodes and two edges, matching the Examples graph.
		assertEquals(1, graph.getPhases().size());
		assertEquals(3, graph.getNodes().size());
		assertEquals(2, graph.getEdges().size());
		assertNotNull(graph.getRuntimeContext());
	}

	@Test
	public void malformedJobFileIsReportedWithItsSandboxPath() throws IOException {
		Path dir = temp.newFolder("Broken").toPath();
		Files.createDirectories(dir.resolve("graph"));
		// Unclosed elements make the XML malformed.
		Files.write(dir.resolve("graph/broken.grf"), "<Graph id=\"x\"><Phase number=\"0\">".getBytes(StandardCharsets.UTF_8));
		sandboxManager.root = dir;

		try {
			loader.loadGraph(sandbox, "graph/broken.grf", context(dir));
			fail("a malformed job file must not load");
		} catch (CloverServerException e) {
			assertEquals("Error loading job file: sandbox://Examples/graph/broken.grf", e.getMessage());
			assertNotNull(e.getCause());
		}
	}

	@Test
	public void graphInterfaceIsReadWithoutChangingTheCallersContext() {
		GraphRuntimeContext parent = context(EXAMPLES);
		// Set on the parent to check that the loader neither copies it into the interface context
		// nor changes the parent.
		parent.setMetadataPropagation(true);

		TransformationGraph graph = loader.loadGraphInterface(sandbox, GRAPH, parent);

		assertTrue(graph.getRuntimeContext().isOnlyGraphInterfaceFactorization());
		assertFalse(graph.getRuntimeContext().isMetadataPropagation());
		assertFalse(parent.isOnlyGraphInterfaceFactorization());
		assertTrue(parent.isMetadataPropagation());
	}

}
