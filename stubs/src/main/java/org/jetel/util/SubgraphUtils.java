/*
 * Stand-in for the ETL engine's SubgraphUtils: the input and output components through which a
 * subgraph or subjobflow exchanges data with its parent job.
 */
package org.jetel.util;

import org.jetel.graph.Node;
import org.jetel.graph.TransformationGraph;

public final class SubgraphUtils {

	private static final String SUBGRAPH_INPUT_TYPE = "SUBGRAPH_INPUT";
	private static final String SUBGRAPH_OUTPUT_TYPE = "SUBGRAPH_OUTPUT";
	private static final String SUBJOBFLOW_INPUT_TYPE = "SUBJOBFLOW_INPUT";
	private static final String SUBJOBFLOW_OUTPUT_TYPE = "SUBJOBFLOW_OUTPUT";

	private SubgraphUtils() {
	}

	public static boolean isSubJobInputComponent(String componentType) {
		return SUBGRAPH_INPUT_TYPE.equals(componentType) || SUBJOBFLOW_INPUT_TYPE.equals(componentType);
	}

	public static boolean isSubJobOutputComponent(String componentType) {
		return SUBGRAPH_OUTPUT_TYPE.equals(componentType) || SUBJOBFLOW_OUTPUT_TYPE.equals(componentType);
	}

	/** The subgraph's input component, or null when the graph has none. */
	public static Node getSubgraphInput(TransformationGraph graph) {
		for (Node node : graph.getNodes().values()) {
			if (isSubJobInputComponent(node.getType())) {
				return node;
			}
		}
		return null;
	}

	/** The subgraph's output component, or null when the graph has none. */
	public static Node getSubgraphOutput(TransformationGraph graph) {
		for (Node node : graph.getNodes().values()) {
			if (isSubJobOutputComponent(node.getType())) {
				return node;
			}
		}
		return null;
	}
}
