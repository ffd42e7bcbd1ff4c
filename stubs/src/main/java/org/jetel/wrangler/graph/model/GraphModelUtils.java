/*
 * Stand-in for the ETL engine's GraphModelUtils: the naming scheme of the components and edges
 * in the graphs the wrangler builds. Ids end with "_<stage>_<step>": stage 0 step 0 is the data
 * source, 999999999/999999999 the data target; the component ending a step is
 * "STEP_<stage>_<step>" and the edge leaving it "EDGE_<stage>_<step>".
 */
package org.jetel.wrangler.graph.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetel.enums.EdgeDebugMode;

public final class GraphModelUtils {

	public static final int SOURCE_NUMBER = 0;
	public static final int TARGET_NUMBER = 999999999;

	static final String SOURCE_PREFIX = "SOURCE";
	static final String TARGET_PREFIX = "TARGET";
	static final String REJECT_WRITER_PREFIX = "REJECT_WRITER";
	static final String STEP_PREFIX = "STEP";
	static final String EDGE_PREFIX = "EDGE";

	private static final Pattern NUMBERS = Pattern.compile("_(\\d+)_(\\d+)(?:__.*)?$");

	private GraphModelUtils() {
	}

	public static String constructEdgeId(int stageNumber, int stepNumber) {
		return EDGE_PREFIX + "_" + stageNumber + "_" + stepNumber;
	}

	public static String constructStepComponentId(int stageNumber, int stepNumber) {
		return STEP_PREFIX + "_" + stageNumber + "_" + stepNumber;
	}

	public static String constructSourceComponentId() {
		return SOURCE_PREFIX + "_" + SOURCE_NUMBER + "_" + SOURCE_NUMBER;
	}

	public static String constructTargetComponentId() {
		return TARGET_PREFIX + "_" + TARGET_NUMBER + "_" + TARGET_NUMBER;
	}

	public static String constructRejectWriterComponentId() {
		return REJECT_WRITER_PREFIX + "_" + TARGET_NUMBER + "_" + TARGET_NUMBER;
	}

	private static Matcher numbers(String id) {
		Matcher m = id == null ? null : NUMBERS.matcher(id);
		if (m == null || !m.find()) {
			throw new IllegalArgumentException("Not a wrangler graph element id: " + id);
		}
		return m;
	}

	/** The stage number in a component or edge id. */
	public static int getStageNumber(String id) {
		return Integer.parseInt(numbers(id).group(1));
	}

	/** The step number in a component or edge id. */
	public static int getStepNumber(String id) {
		return Integer.parseInt(numbers(id).group(2));
	}

	public static boolean isSourceComponent(String name) {
		return name != null && name.startsWith(SOURCE_PREFIX + "_");
	}

	public static boolean isTargetComponent(String name) {
		return name != null && name.startsWith(TARGET_PREFIX + "_");
	}

	public static boolean isRejectWriterComponent(String name) {
		return name != null && name.startsWith(REJECT_WRITER_PREFIX + "_");
	}

	public static boolean isStepEndingComponent(String name) {
		return name != null && name.startsWith(STEP_PREFIX + "_");
	}

	/** Sets the debug mode of every edge of the graph. */
	public static void debugAllEdges(MSubgraph graph, EdgeDebugMode mode) {
		for (MEdge edge : graph.getEdges()) {
			edge.setDebugMode(mode);
		}
	}
}
