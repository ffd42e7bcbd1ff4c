/*
 * Tests TrackingFactory.mergeGraphs on graphs that carry only phase numbers. graph() builds one
 * empty TrackingPhase per given number, and phaseNumbers reads the merged result's numbers back in
 * list order.
 */
package com.tordarel.server.authority;

import static org.junit.Assert.assertEquals;

import com.tordarel.server.worker.commons.persistent.TrackingGraph;
import com.tordarel.server.worker.commons.persistent.TrackingPhase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Merging the tracking of one graph run into the summed tracking of its parallel runs.
 */
public class TrackingFactoryTest {

	private static TrackingGraph graph(int... phaseNumbers) {
		TrackingGraph graph = new TrackingGraph();
		List<TrackingPhase> phases = new ArrayList<>();
		for (int phaseNumber : phaseNumbers) {
			TrackingPhase phase = new TrackingPhase();
			phase.setPhaseNum(phaseNumber);
			phases.add(phase);
		}
		graph.setTrackingPhases(phases);
		return graph;
	}

	private static List<Integer> phaseNumbers(TrackingGraph graph) {
		List<Integer> numbers = new ArrayList<>();
		for (TrackingPhase phase : graph.getTrackingPhases()) {
			numbers.add(phase.getPhaseNum());
		}
		return numbers;
	}

	@Test
	public void keepsEveryPhaseOfBothGraphsOnce() {
		// A shared phase is kept once, and the result comes out ascending even when the second
		// graph's phase falls between or before the first's: graph(1) merged with graph(0) gives
		// 0, 1.
		assertEquals(Arrays.asList(0, 1, 2), phaseNumbers(TrackingFactory.mergeGraphs(graph(0, 1), graph(1, 2))));
		assertEquals(Arrays.asList(0, 1, 2), phaseNumbers(TrackingFactory.mergeGraphs(graph(0, 2), graph(1, 2))));
		assertEquals(Arrays.asList(0, 1), phaseNumbers(TrackingFactory.mergeGraphs(graph(1), graph(0))));
	}

	@Test
	public void summedGraphWithoutPhasesTakesNewPhases() {
		// A TrackingGraph made with new has never had phases set, and merging into it must still
		// yield the incoming phases.
		TrackingGraph sum = new TrackingGraph();
		assertEquals(Arrays.asList(0, 1), phaseNumbers(TrackingFactory.mergeGraphs(sum, graph(0, 1))));
	}
}
