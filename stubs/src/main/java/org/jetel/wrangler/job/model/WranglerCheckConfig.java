/*
 * Stand-in for the ETL engine's WranglerCheckConfig: the outcome of checking a wrangler job,
 * with the problem (if any) of each source, stage element, target and target mapping.
 */
package org.jetel.wrangler.job.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetel.wrangler.job.model.JobModelConverter.JobConversionResult.CheckConfigConditionError;
import org.jetel.wrangler.job.model.JobModelConverter.JobConversionResult.CheckConfigStepError;
import org.jetel.wrangler.job.model.exception.TargetMapperConversionException.MappingError;

public class WranglerCheckConfig {

	/** A data source and its problem (null when it is fine). */
	public static class Source {
		private final String id;
		private final String errorMessage;

		public Source(String id, String errorMessage) {
			this.id = id;
			this.errorMessage = errorMessage;
		}

		public String getId() {
			return id;
		}

		public String getErrorMessage() {
			return errorMessage;
		}
	}

	/** A data target and its problem (null when it is fine). */
	public static class Target {
		private final String id;
		private final String errorMessage;

		public Target(String id, String errorMessage) {
			this.id = id;
			this.errorMessage = errorMessage;
		}

		public String getId() {
			return id;
		}

		public String getErrorMessage() {
			return errorMessage;
		}
	}

	/** An element (group) of a stage and the problem of its condition. */
	public static class StageElement {
		private final CheckConfigConditionError conditionError;

		public StageElement(CheckConfigConditionError conditionError) {
			this.conditionError = conditionError;
		}

		public CheckConfigConditionError getConditionError() {
			return conditionError;
		}
	}

	/** A step: its problems, the columns it uses with their labels and the sources it reads. */
	public static class Step extends StageElement {
		private final CheckConfigStepError error;
		private final Map<String, String> inputColumnLabels;
		private final Map<String, String> sourceNames;

		public Step(CheckConfigConditionError conditionError, CheckConfigStepError error, Map<String, String> inputColumnLabels,
				Map<String, String> sourceNames) {
			super(conditionError);
			this.error = error;
			this.inputColumnLabels = inputColumnLabels;
			this.sourceNames = sourceNames;
		}

		public CheckConfigStepError getError() {
			return error;
		}

		public Map<String, String> getInputColumnLabels() {
			return inputColumnLabels;
		}

		public Map<String, String> getSourceNames() {
			return sourceNames;
		}
	}

	/** A stage: its flattened elements in order. */
	public static class Stage {
		private final List<StageElement> flattenedElements = new ArrayList<>();

		void add(StageElement element) {
			flattenedElements.add(element);
		}

		public List<StageElement> getFlattenedElements() {
			return Collections.unmodifiableList(flattenedElements);
		}
	}

	private final List<Source> sources = new ArrayList<>();
	private final List<Stage> stages = new ArrayList<>();
	private final List<Target> targets = new ArrayList<>();
	private final List<List<MappingError>> mappingErrors = new ArrayList<>();

	public List<Source> getSources() {
		return sources;
	}

	public List<Stage> getStages() {
		return stages;
	}

	public List<Target> getTargets() {
		return targets;
	}

	/** The mapping faults, one list per target mapper. */
	public List<List<MappingError>> getMappingErrors() {
		return mappingErrors;
	}
}
