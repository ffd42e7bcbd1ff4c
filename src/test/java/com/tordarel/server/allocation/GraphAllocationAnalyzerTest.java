/*
 * Feeds the bundled example graph to GraphAllocationAnalyzer without a running server. The graph
 * is loaded from its XML text by TransformationGraphLoader, whose ExecutionHelper is stubbed to
 * return the same runtime context the loader is given. The analyzer gets a stub
 * ClusterInfoGatherer with partitioning always off. One test swaps the TRASH components for
 * CLUSTER_PARTITION and expects a standalone node to refuse the graph. The other plans the
 * unchanged graph on a cluster node.
 */
package com.tordarel.server.allocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.execution.ExecutionHelper;
import com.tordarel.server.execution.TransformationGraphLoader;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.worker.commons.cluster.TransformationPlan2;

import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.jetel.graph.TransformationGraph;
import org.jetel.graph.runtime.GraphRuntimeContext;
import org.junit.Test;

/**
 * Allocation analysis a graph run goes through before it is started
 * (GraphJobRunner.analyzeRequest): graphs read by the server's loader from the bundled Examples
 * sandbox, analysed on a standalone and on a cluster node.
 */
public class GraphAllocationAnalyzerTest {

	/**
	 * An absolute path, so the context and job URLs built from it are complete file URLs; it is
	 * resolved against the working directory, which must be the project root.
	 */
	private static final Path EXAMPLES = Paths.get("src/main/webapp/WEB-INF/sandboxes/Examples").toAbsolutePath();
	private static final String GRAPH = "graph/SubgraphsSimplifyingGraph.grf";

	/**
	 * Each call builds a new context, so the loader and the stubbed helper never share a mutable
	 * one.
	 */
	private static GraphRuntimeContext context() {
		GraphRuntimeContext ctx = new GraphRuntimeContext();
		try {
			ctx.setContextURL(EXAMPLES.toUri().toURL());
			// as the server's runtime context does: the job URL is the job file under the context URL
			ctx.setJobUrl(EXAMPLES.resolve(GRAPH).toUri().toURL().toString());
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
		return ctx;
	}

	private static TransformationGraph load(String content) {
		TransformationGraphLoader loader = new TransformationGraphLoader();
		// Without this stub the loader would build its own context from the sandbox; here it gets
		// the same Examples context as the direct argument.
		loader.setExecutionHelper(new ExecutionHelper() {
			@Override
			public GraphRuntimeContext createGraphRuntimeContext(Sandbox sandbox, String jobFile, TransformationGraph graph) {
				return context();
			}
		});
		// Only the sandbox code is set; the stubbed helper ignores the sandbox.
		Sandbox sandbox = new Sandbox();
		sandbox.setCode("Examples");
		return loader.loadGraphFromContent(sandbox, GRAPH, context(), content);
	}

	private static String example() throws IOException {
		return new String(Files.readAllBytes(EXAMPLES.resolve(GRAPH)), StandardCharsets.UTF_8);
	}

	private static GraphAllocationAnalyzer analyzer(boolean cluster) {
		GraphAllocationAnalyzer analyzer = new GraphAllocationAnalyzer();
		// Only the cluster flag differs between the tests; partitioning is off and the node id is
		// fixed in both.
		analyzer.setClusterInfoGatherer(new ClusterInfoGatherer() {
			@Override
			public boolean isClusterEnabled() {
				return cluster;
			}

			@Override
			public boolean isPartitioningEnabled() {
				return false;
			}

			@Override
			public String getNodeId() {
				return "node01";
			}
		});
		return analyzer;
	}

	@Test
	public void standaloneNodeRefusesADataPartitioningComponent() throws IOException {
		// Every TRASH component in the file becomes a partitioning component. If the example held
		// none, the graph would load unchanged and the test would end in fail().
		String partitioned = example().replace("type=\"TRASH\"", "type=\"CLUSTER_PARTITION\"");
		try {
			analyzer(false).createPlan(load(partitioned));
			fail("data partitioning must be refused without the partitioning feature");
		} catch (GraphAllocationException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("\"Data partitioning\" disabled"));
		}
	}

	@Test
	public void clusterNodePlansTheGraphPhasesWithoutDistributingIt() throws IOException {
		TransformationPlan2 plan = analyzer(true).createPlan(load(example()));

		// A single phase numbered 0, kept on this node even though the cluster is enabled.
		assertEquals(List.of(0), plan.getPhaseNumbers());
		assertFalse(plan.isDistributed());
	}
}
