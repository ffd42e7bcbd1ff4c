/*
 * Builds and refreshes a serializable progress snapshot of a wrangler job: one source, one target,
 * tracking per stage and per step, and error counts by step and by column. createInitialTracking
 * builds the structure from a job conversion result and attaches any conversion error message to
 * the source, target or step it belongs to. update takes runtime graph tracking and returns a deep
 * copy with record counts and runtime errors filled in, so the snapshot passed in stays unchanged.
 * Error counts are read from the dictionary only once the graph has stopped.
 */
package com.tordarel.server.job.wrangler;

import com.tordarel.server.api.wrangler.generated.v1.model.SourceType;
import com.tordarel.server.api.wrangler.generated.v1.model.TargetType;
import com.tordarel.server.library.DataSource;
import com.tordarel.server.library.Library;
import com.tordarel.server.library.LibraryManager;
import com.tordarel.server.persistent.CopySupport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetel.graph.dictionary.DictionaryValuesContainer;
import org.jetel.graph.runtime.jmx.GraphError;
import org.jetel.graph.runtime.jmx.GraphTracking;
import org.jetel.graph.runtime.jmx.NodeTracking;
import org.jetel.graph.runtime.jmx.OutputPortTracking;
import org.jetel.graph.runtime.jmx.PhaseTracking;
import org.jetel.util.ExceptionUtils;
import org.jetel.wrangler.graph.model.GraphModelUtils;
import org.jetel.wrangler.job.model.JobModelConverter;
import org.jetel.wrangler.job.model.WStage;
import org.jetel.wrangler.job.model.exception.SourceConversionException;
import org.jetel.wrangler.job.model.exception.StepConversionException;
import org.jetel.wrangler.job.model.exception.TargetConversionException;
import org.jetel.wrangler.job.model.source.WConnectorSource;
import org.jetel.wrangler.job.model.source.WFileSource;
import org.jetel.wrangler.job.model.source.WSourceReference;
import org.jetel.wrangler.job.model.step.WStep;
import org.jetel.wrangler.job.model.target.WConnectorTarget;
import org.jetel.wrangler.job.model.target.WFileTarget;
import org.jetel.wrangler.job.model.target.WTarget;
import org.jetel.wrangler.job.model.target.WTargetReference;

public class WranglerTracking implements CopySupport<WranglerTracking>, Serializable {

	private static final long serialVersionUID = -4581094091634601306L;
	/**
	 * update looks for this text inside a graph error message aimed at the target and, when it
	 * finds it, shows the message from this point on.
	 */
	private static final String TARGET_FAIL_JOB_MESSAGE_PREFIX = "Data target is configured to fail the job on the first error.";
	
	/**
	 * Holds at most one entry, because createInitialTracking rejects more than one source; update
	 * always writes to index 0.
	 */
	private List<SourceTracking> sources = new ArrayList<>();
	/**
	 * Holds at most one entry for the same reason; target counts and errors are written to index
	 * 0.
	 */
	private List<TargetTracking> targets = new ArrayList<>();
	/**
	 * Keyed by stage number; each stage keys its steps by step number.
	 */
	private Map<Integer, StageTracking> stages = new HashMap<>();
	/**
	 * Keyed by step number, which update parses from the dictionary's string keys.
	 */
	private Map<Integer, Long> errorsByStep = new HashMap<>();
	private Map<String, Long> errorsByColumn = new HashMap<>();
	private boolean dryRun = false;
	
	/**
	 * Deep copy: new lists and maps with copied nested tracking objects, so that update can change
	 * the copy without touching a snapshot another holder may keep. The error maps hold Long
	 * values, which cannot be changed, so copying their entries is enough.
	 */
	@Override
	public WranglerTracking createCopy() {
		WranglerTracking copy = new WranglerTracking();
		copy.sources = sources.stream().map(src -> src.createCopy()).collect(Collectors.toList());
		copy.targets = targets.stream().map(tgt -> tgt.createCopy()).collect(Collectors.toList());

		copy.stages = stages.entrySet().stream().collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue().createCopy()));
				
		copy.errorsByStep.putAll(errorsByStep);
		copy.errorsByColumn.putAll(errorsByColumn);
		
		copy.dryRun = dryRun;
		
		return copy;
	}
	
	/**
	 * Getters return the live collections, not copies.
	 */
	public List<SourceTracking> getSources() {
		return sources;
	}

	public List<TargetTracking> getTargets() {
		return targets;
	}

	public Map<Integer, StageTracking> getStages() {
		return stages;
	}

	public Map<Integer, Long> getErrorsByStep() {
		return errorsByStep;
	}
	
	public Map<String, Long> getErrorsByColumn() {
		return errorsByColumn;
	}

	public boolean isDryRun() {
		return dryRun;
	}

	/**
	 * Throws IllegalStateException for more than one source or target, or for a source or target
	 * kind it does not know. A conversion exception is given to the part whose exception type
	 * matches: source, target or step.
	 */
	public static WranglerTracking createInitialTracking(JobModelConverter.JobConversionResult conversionResult, LibraryManager libraryManager, boolean dryRun) {
		if (conversionResult.getJob().getSources().size() > 1 || conversionResult.getJob().getTargets().size() > 1) {
			throw new IllegalStateException("Tracking implementation doesn't support multiple sources or targets");
		}

		WranglerTracking tracking = new WranglerTracking();
		tracking.dryRun = dryRun;
		
		for (WSourceReference sourceRef : conversionResult.getJob().getSources()) {
			SourceTracking sourceTracking = new SourceTracking();
			
			SourceType sourceType = null;
			// Each branch either sets sourceType or throws, so getValue below always has a value.
			if (sourceRef instanceof WFileSource) {
				sourceType = SourceType.FILE;
				sourceTracking.inputFilePath = ((WFileSource) sourceRef).getRawFilePath();
			} else if (sourceRef instanceof WConnectorSource) {
				sourceType = SourceType.DATACONNECTOR;

				// Label, name and version are copied from the library found by the connector's
				// sandbox code.
				Library library = libraryManager.findLibraryBySandboxCode(((WConnectorSource) sourceRef).getLibraryCode());

				sourceTracking.libraryLabel = library.getShortLabel();
				sourceTracking.libraryName = library.getName();
				sourceTracking.libraryVersion = library.getVersion();

				// connectorName is the name of the data source whose path equals the connector
				// path; if several match, the last one wins, and if none match it stays null.
				for (DataSource dataSource : library.getDataSourceConnectors()) {
					if (dataSource.getPath().equals(((WConnectorSource) sourceRef).getConnectorPath())) {
						sourceTracking.connectorName = dataSource.getName();
					} 
				}
			} else {
				throw new IllegalStateException("Unknown source format, tracking not implemented: " + sourceRef.getClass().getSimpleName());
			}
			sourceTracking.sourceType = sourceType.getValue();
			
			// Only a SourceConversionException is recorded here; target and step conversion errors
			// are recorded further down.
			if (conversionResult.getException() instanceof SourceConversionException) {
				sourceTracking.errorMessage = ExceptionUtils.getMessage(conversionResult.getException());
			}
			
			tracking.sources.add(sourceTracking);
		}
		
		for (WTargetReference targetRef : conversionResult.getJob().getTargets()) {
			TargetTracking targetTracking = new TargetTracking();
			
			TargetType targetType = null;
			if (targetRef instanceof WFileTarget) {
				targetType = TargetType.FILE;
				targetTracking.outputFileType = ((WFileTarget) targetRef).getFileTypeLabel();
				targetTracking.outputFilePath = ((WFileTarget) targetRef).getRawOutputFilePath();
			} else if (targetRef instanceof WConnectorTarget) {
				targetType = TargetType.DATACONNECTOR;
			} else {
				throw new IllegalStateException("Unknown target format, tracking not implemented: " + targetRef.getClass().getSimpleName());
			}
			targetTracking.targetType = targetType.getValue();

			// The rejects path is read for file and connector targets alike through the common
			// WTarget type.
			targetTracking.rejectsFilePath = ((WTarget) targetRef).getRawRejectsFilePath();

			if (conversionResult.getException() instanceof TargetConversionException) {
				targetTracking.errorMessage = ExceptionUtils.getMessage(conversionResult.getException());
			}
			
			tracking.targets.add(targetTracking);
		}
		
		for (WStage stage : conversionResult.getJob().getStages()) {
			// Every stage gets an entry, even one whose steps are all skipped below.
			StageTracking stageTracking = new StageTracking();
			tracking.stages.put(stage.getNumber(), stageTracking);
			
			// Flattened steps are all recorded under the number of the stage being walked.
			for (WStep step : stage.getFlattenedSteps()) {
				if (step.isVisualOnly() || !step.isEnabled()) {
					// visual only and disabled steps are not tracked
					continue;
				}
				StepTracking stepTracking = new StepTracking();
				
				stepTracking.stepType = step.getType();
				
				// Column labels and source names come from the conversion result for this step.
				stepTracking.inputColumnLabels = conversionResult.getUsedInputColumnLabels(step);
				stepTracking.sourceNames = conversionResult.getUsedSourceNames(step);
				
				stepTracking.properties = step.toProperties();
				
				stageTracking.steps.put(step.getNumber(), stepTracking);
			}
		}

		// The failing step is found by its own stage and step numbers, so its error lands on the
		// entry created in the loop above.
		if (conversionResult.getException() instanceof StepConversionException) {
			StepConversionException ce = (StepConversionException) conversionResult.getException();
			WStep step = ce.getStep();
			
			StageTracking stageTracking = tracking.stages.get(step.getStage().getNumber());
			StepTracking stepTracking = stageTracking.steps.get(step.getNumber());
			
			stepTracking.errorMessage = ExceptionUtils.getMessage(conversionResult.getException());
		}
		
		return tracking;
	}
	
	/**
	 * Returns a new snapshot with counts and errors from the graph, or the original instance
	 * itself when the graph has no phase tracking yet.
	 */
	public static WranglerTracking update(WranglerTracking origTracking, GraphTracking graphTracking, DictionaryValuesContainer dictionaryValuesContainer) {
		PhaseTracking[] phaseTrackings = graphTracking.getPhaseTracking();
		if (phaseTrackings == null || phaseTrackings.length == 0) {
			return origTracking;
		}
		
		// The copy is changed from here on; origTracking is left as it was.
		WranglerTracking tracking = origTracking.createCopy();
		
		for (PhaseTracking phaseTracking : phaseTrackings) {
			for (NodeTracking nodeTracking :  phaseTracking.getNodeTracking()) {
				String origNodeId = nodeTracking.getNodeID();
				// Each node is classified by its name; a source node sets the read count from the
				// total of its output port 0.
				if (GraphModelUtils.isSourceComponent(nodeTracking.getNodeName())) {
					tracking.sources.get(0).readRecords = nodeTracking.getOutputPortTracking(0).getTotalRecords();
				} else if (GraphModelUtils.isTargetComponent(nodeTracking.getNodeName())) {
					TargetTracking targetTracking = tracking.targets.get(0);
					// A dry run stores the records that reach the target's input in
					// dryRunPassedRecords; a normal run stores them in writtenRecords.
					if (tracking.isDryRun()) {
						targetTracking.dryRunPassedRecords = nodeTracking.getInputPortTracking(0).getTotalRecords();
					} else {
						targetTracking.writtenRecords = nodeTracking.getInputPortTracking(0).getTotalRecords();
						// for a subgraph target, records sent to its output port are not counted as written
						if (nodeTracking.getNodeType().equals("SUBGRAPH")) {
							OutputPortTracking outputPortTracking = nodeTracking.getOutputPortTracking(0);
							// the output port may be missing
							if (outputPortTracking != null) {
								// Example: 100 records in and 5 sent to the output port gives 95
								// written.
								targetTracking.writtenRecords -= outputPortTracking.getTotalRecords();
							}
						}
					}
				} else if (GraphModelUtils.isRejectWriterComponent(nodeTracking.getNodeName())) {
					TargetTracking targetTracking = tracking.targets.get(0);
					// Records that reach the reject writer's input are counted as rejected.
					targetTracking.rejectedRecords = nodeTracking.getInputPortTracking(0).getTotalRecords();
				} else if (GraphModelUtils.isStepEndingComponent(nodeTracking.getNodeName())) {
					// Stage and step numbers are parsed from the node ID; entries that are missing
					// are created so the count is kept even when the initial tracking has no such
					// step.
					int stageNum = GraphModelUtils.getStageNumber(origNodeId);
					int stepNum = GraphModelUtils.getStepNumber(origNodeId);
					StageTracking stageTracking = tracking.stages.get(stageNum);
					if (stageTracking == null) {
						stageTracking = new StageTracking();
						tracking.stages.put(stageNum, stageTracking);
					}
					StepTracking stepTracking = stageTracking.steps.get(stepNum);
					if (stepTracking == null) {
						stepTracking = new StepTracking();
						stageTracking.steps.put(stepNum, stepTracking);
					}
					stepTracking.processedRecords = nodeTracking.getOutputPortTracking(0).getTotalRecords();
				}
			}
		}
		
		// The error is routed by stage and step numbers parsed from the cause element ID: 0 and 0
		// go to the source, 999999999 and 999999999 go to the target, and any other pair goes to
		// that step.
		GraphError graphError = graphTracking.getGraphError();
		if (graphError != null) {
			String origMessage = graphError.getErrorMessage();
			String causeGraphElementId = graphError.getCauseGraphElementId();
			
			int stageNum = GraphModelUtils.getStageNumber(causeGraphElementId);
			int stepNum = GraphModelUtils.getStepNumber(causeGraphElementId);
			
			if (stageNum == 0 && stepNum == 0) {
				tracking.sources.get(0).errorMessage = origMessage;
			} else if (stageNum == 999999999 && stepNum == 999999999) {
				// Example: "Error: Data target is configured to fail the job on the first error.\n
				// details" becomes the text from the prefix on, with "\n " turned into "\n".
				int idx = origMessage.indexOf(TARGET_FAIL_JOB_MESSAGE_PREFIX);
				String message;
				if (idx != -1) {
					message = origMessage.substring(idx).replace("\n ", "\n");
				} else {
					// Without the prefix, the target gets a generic lead-in followed by the inner
					// message parsed from the original text.
					message = "Data target failed unexpectedly. Technical details:\n\n" + ExceptionUtils.parseInnerMessage(origMessage);
				}
				tracking.targets.get(0).errorMessage = message;
			} else {
				tracking.stages.get(stageNum).steps.get(stepNum).errorMessage = origMessage;
			}
		}
		
		if (graphTracking.getResult().isStop()) {
			// errors are collected only once the graph has stopped

			@SuppressWarnings("unchecked")
			Map<String, Long> errorsByColumn = (Map<String, Long>) dictionaryValuesContainer.getValue("errorsByColumn");
			// A missing dictionary value is skipped; putAll overwrites counts for columns already
			// present.
			if (errorsByColumn != null) {
				tracking.errorsByColumn.putAll(errorsByColumn);
			}
			@SuppressWarnings("unchecked")
			Map<String, Long> errorsByStep = (Map<String, Long>) dictionaryValuesContainer.getValue("errorsByStep");
			if (errorsByStep != null) {
				for (Map.Entry<String, Long> entry : errorsByStep.entrySet()) {
					// Each key is parsed with Integer.valueOf, so a key that is not a number
					// throws NumberFormatException.
					tracking.errorsByStep.put(Integer.valueOf(entry.getKey()), entry.getValue());
				}
			}
		}
		
		return tracking;
		
	}
	
	/**
	 * Fields are set directly by the enclosing class; outside code only reads them through
	 * getters.
	 */
	public static class SourceTracking implements Serializable {
		private static final long serialVersionUID = 845050991373763493L;
		
		private String sourceType;
		private String inputFilePath;
		private String connectorName;
		private String libraryLabel;
		private String libraryName;
		private String libraryVersion;

		private String errorMessage;
		
		private long readRecords;

		/**
		 * All fields are strings, which cannot be changed, or primitives, so copying the fields
		 * gives an independent copy.
		 */
		private SourceTracking createCopy() {
			SourceTracking copy = new SourceTracking();
			
			copy.sourceType = sourceType;
			copy.inputFilePath = inputFilePath;
			copy.connectorName = connectorName;
			copy.libraryLabel = libraryLabel;
			copy.libraryName = libraryName;
			copy.libraryVersion = libraryVersion;

			copy.errorMessage = errorMessage;
			
			copy.readRecords = readRecords;
			
			return copy;
		}
		
		public String getSourceType() {
			return sourceType;
		}

		public String getInputFilePath() {
			return inputFilePath;
		}

		public String getConnectorName() {
			return connectorName;
		}

		public String getLibraryName() {
			return libraryName;
		}

		public String getLibraryLabel() {
			return libraryLabel;
		}

		public String getLibraryVersion() {
			return libraryVersion;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		public long getReadRecords() {
			return readRecords;
		}
		
	}
	
	/**
	 * Only one of writtenRecords and dryRunPassedRecords is set by update, chosen by the dryRun
	 * flag.
	 */
	public static class TargetTracking implements Serializable {
		private static final long serialVersionUID = -4042778286703784546L;

		private String targetType;
		private String outputFilePath;
		private String outputFileType;
		private String rejectsFilePath;
		
		private String errorMessage;
		private long writtenRecords;
		private long dryRunPassedRecords;
		private long rejectedRecords;

		private TargetTracking createCopy() {
			TargetTracking copy = new TargetTracking();
			
			copy.targetType = targetType;
			copy.outputFilePath = outputFilePath;
			copy.outputFileType = outputFileType;
			copy.rejectsFilePath = rejectsFilePath;
			
			copy.errorMessage = errorMessage;
			
			copy.writtenRecords = writtenRecords;
			copy.dryRunPassedRecords = dryRunPassedRecords;
			copy.rejectedRecords = rejectedRecords;
			
			return copy;
		}
		
		public String getTargetType() {
			return targetType;
		}

		public String getOutputFilePath() {
			return outputFilePath;
		}

		public String getRejectsFilePath() {
			return rejectsFilePath;
		}
		
		public String getOutputFileType() {
			return outputFileType;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		public long getWrittenRecords() {
			return writtenRecords;
		}
		
		/**
		 * The int argument is widened to the long field, so this setter cannot store counts above
		 * Integer.MAX_VALUE.
		 */
		public void setWrittenRecords(int writtenRecords) {
			this.writtenRecords = writtenRecords;
		}

		public long getDryRunPassedRecords() {
			return dryRunPassedRecords;
		}
		
		public long getRejectedRecords() {
			return rejectedRecords;
		}
	}
	
	/**
	 * Holds the tracked steps of one stage, keyed by step number.
	 */
	public static class StageTracking implements Serializable {
		private static final long serialVersionUID = -6006995608243053108L;
		
		private Map<Integer, StepTracking> steps = new HashMap<>();

		/**
		 * Each step is copied through its own createCopy into a new map.
		 */
		private StageTracking createCopy() {
			StageTracking copy = new StageTracking();
			
			copy.steps = steps.entrySet().stream().collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue().createCopy()));
				
			return copy;
		}
		
		public Map<Integer, StepTracking> getSteps() {
			return steps;
		}
		
	}
	
	/**
	 * The three maps stay null on steps that update creates, because they are filled only by
	 * createInitialTracking.
	 */
	public static class StepTracking implements Serializable {
		private static final long serialVersionUID = -3253693624433630500L;

		private String stepType;

		private Map<String, String> inputColumnLabels;
		private Map<String, String> sourceNames;
		private Map<String, String> properties;
		
		private String errorMessage;
		/**
		 * Total records on output port 0 of the step's ending component, as set by update.
		 */
		private long processedRecords;

		/**
		 * Each map that is not null is copied into a new HashMap; a null map stays null in the
		 * copy.
		 */
		private StepTracking createCopy() {
			StepTracking copy = new StepTracking();

			copy.stepType = stepType;

			if (properties != null) {
				copy.properties = new HashMap<>(properties);
			}

			if (inputColumnLabels != null) {
				copy.inputColumnLabels = new HashMap<>(inputColumnLabels);
			}
			if (sourceNames != null) {
				copy.sourceNames = new HashMap<>(sourceNames);
			}
			
			copy.errorMessage = errorMessage;
			copy.processedRecords = processedRecords;
			
			return copy;
		}
		
		public String getStepType() {
			return stepType;
		}
		
		public Map<String, String> getProperties() {
			return properties;
		}

		public Map<String, String> getInputColumnLabels() {
			return inputColumnLabels;
		}

		public Map<String, String> getSourceNames() {
			return sourceNames;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		public long getProcessedRecords() {
			return processedRecords;
		}
	}
	
}
