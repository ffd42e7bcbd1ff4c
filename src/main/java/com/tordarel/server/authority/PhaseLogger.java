/*
 * Writes phase progress of a transformation job to the shared job logger. logPhaseStart and
 * logPhaseFinished log single phases, and logSummary prints a table with one row per phase number.
 * Both finish and summary read phase tracking from every run record of the job that has a tracking
 * graph and skip the others. They fold the records into one value per phase by taking the maximum.
 */
package com.tordarel.server.authority;

import com.tordarel.commons.utils.ExceptionUtils;
import com.tordarel.server.job.JobManager;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.worker.commons.persistent.TrackingGraph;
import com.tordarel.server.worker.commons.persistent.TrackingPhase;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;
import org.jetel.graph.Phase;
import org.jetel.graph.runtime.jmx.PhaseTracking;
import org.jetel.graph.runtime.jmx.TrackingUtils;
import org.jetel.util.string.StringUtils;

public class PhaseLogger {

	private static final Logger log = JobManager.JOB_LOGGER;

	public void logPhaseStart(final int phaseNum) {
		log.info("Executing phase [{}]", Phase.getPhaseLabel(phaseNum));
	}
	
	/**
	 * The reported time is the largest execution time any run record tracked for this phase. With
	 * no tracking graphs it stays 0 and the log shows zero seconds.
	 */
	public void logPhaseFinished(final int phaseNum, final TransformationJob job) {
		try {
			long executionTime = 0L;
			for (RunRecord runRecord : job.getRunRecords().values()) {
				TrackingGraph trackingGraph = runRecord.getTrackingGraph();
				if (trackingGraph == null) {
					continue;
				}
				PhaseTracking phaseTracking = trackingGraph.getPhaseTracking(phaseNum);
				executionTime = Math.max(executionTime, phaseTracking.getExecutionTime());
			}
			log.info("Execution of phase [{}] successfully finished - elapsed time (sec): {}", Phase.getPhaseLabel(phaseNum), TrackingUtils.convertTime(executionTime,
					TimeUnit.SECONDS));
		} catch (Throwable e) {
			// Any failure while collecting or logging times is caught, handed to
			// ExceptionUtils.handleThreadDeath and then logged as an error.
			ExceptionUtils.handleThreadDeath(e);
			log.error(e);
		}
	}
	
	public void logSummary(final TransformationJob job) {
		log.info("-----------------------** Summary of Phases execution **---------------------");
		log.info("Phase#           Finished Status         RunTime(sec)    MemoryAllocation(MB)");

		// A TreeMap keyed by phase number prints the rows in ascending phase order and merges the
		// same phase reported by several run records.
		Map<Integer, TrackingPhase> phases = new TreeMap<Integer, TrackingPhase>();
		for (RunRecord runRecord : job.getRunRecords().values()) {
			List<PhaseTracking> phaseTrackings = null;
			TrackingGraph trackingGraph = runRecord.getTrackingGraph();
			if (trackingGraph == null) {
				continue;
			}
			phaseTrackings = java.util.Arrays.asList(trackingGraph.getPhaseTracking());
			TrackingPhase phaseTr;

			for (PhaseTracking phaseTracking : phaseTrackings) {
				phaseTr = phases.get(phaseTracking.getPhaseNum());
				if (phaseTr == null) {
					phaseTr = new TrackingPhase();
					phaseTr.setPhaseNum(phaseTracking.getPhaseNum());
					phases.put(phaseTracking.getPhaseNum(), phaseTr);
				}
				// The result is overwritten, so a row shows the result of the last run record
				// iterated, while time and memory keep the maximum over all records.
				phaseTr.setResult(phaseTracking.getResult());
				phaseTr.setExecutionTime(Math.max(phaseTr.getExecutionTime(), phaseTracking.getExecutionTime()));
				phaseTr.setMemoryUtilization(Math.max(phaseTr.getMemoryUtilization(), phaseTracking.getMemoryUtilization()));
			}
		}
		for (PhaseTracking phase : phases.values()) {
			// Memory is divided by 1024*1024 with integer division, so 5,500,000 bytes prints as 5
			// MB.
			Object[] p = new Object[] { phase.getPhaseLabel(), phase.getResult().message(), TrackingUtils.convertTime(phase.getExecutionTime(), TimeUnit.SECONDS),
					(phase.getMemoryUtilization() / (1024 * 1024)) };
			// One width per value, in the order of the header columns: label, result message,
			// seconds, megabytes.
			int[] s = new int[] { -17, -25, 12, 18 };
			log.info(StringUtils.formatString(p, s));
		}
		log.info("------------------------------** End of Summary **---------------------------");
	}
	
}
