/*
 * Stand-in for the ETL engine's JobModelConverter: converts a wrangler job to the in-memory
 * graph that runs it. The graph reads the data source, passes the records through a component
 * per enabled step of each stage, maps them to the target's fields and writes the target
 * (rejected records to the rejects file); previews end after the chosen step, dry runs write
 * nothing and the mapping graph maps a subgraph's input to its output. Component and edge ids
 * follow GraphModelUtils. Problems are reported as conversion exceptions naming the source,
 * step, target or mapping at fault.
 */
package org.jetel.wrangler.job.model;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.jetel.metadata.DataFieldMetadata;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.util.file.SandboxUrlUtils;
import org.jetel.wrangler.SourceCacheProvider;
import org.jetel.wrangler.WranglerMetadataProvider;
import org.jetel.wrangler.graph.model.GraphModelUtils;
import org.jetel.wrangler.graph.model.MComponent;
import org.jetel.wrangler.graph.model.MEdge;
import org.jetel.wrangler.graph.model.MSubgraph;
import org.jetel.wrangler.job.model.exception.ConversionException;
import org.jetel.wrangler.job.model.exception.InvalidSheetCoordinatesException;
import org.jetel.wrangler.job.model.exception.InvalidSheetException;
import org.jetel.wrangler.job.model.exception.NumberOfColumnsExceeededException;
import org.jetel.wrangler.job.model.exception.SourceConversionException;
import org.jetel.wrangler.job.model.exception.StepConversionException;
import org.jetel.wrangler.job.model.exception.TargetConversionException;
import org.jetel.wrangler.job.model.exception.TargetMapperConversionException;
import org.jetel.wrangler.job.model.exception.TargetMapperConversionException.MappingError;
import org.jetel.wrangler.job.model.source.WCSVSource;
import org.jetel.wrangler.job.model.source.WConnectorSource;
import org.jetel.wrangler.job.model.source.WExcelSource;
import org.jetel.wrangler.job.model.source.WFileSource;
import org.jetel.wrangler.job.model.source.WSource;
import org.jetel.wrangler.job.model.source.WSourceReference;
import org.jetel.wrangler.job.model.step.WStep;
import org.jetel.wrangler.job.model.target.WCSVTarget;
import org.jetel.wrangler.job.model.target.WConnectorTarget;
import org.jetel.wrangler.job.model.target.WExcelTarget;
import org.jetel.wrangler.job.model.target.WFileTarget;
import org.jetel.wrangler.job.model.target.WTarget;
import org.jetel.wrangler.job.model.target.WTargetMapper;
import org.jetel.wrangler.job.model.target.WTargetReference;
import org.jetel.wrangler.job.persistence.step.StepDescriptorProperty;

public class JobModelConverter {

	/** Most columns a job may have. */
	public static final int MAX_COLUMNS = 1000;

	/** Stage and step number marking the data target in previews. */
	public static final int TARGET_PREVIEW_NUMBER = 888888888;

	private static final Pattern CELL = Pattern.compile("[A-Za-z]{1,3}[1-9][0-9]*");
	private static final String METADATA_ID = "Metadata0";
	private static final String TARGET_METADATA_ID = "Metadata1";

	/** What the graph is for. */
	enum Mode {
		RUN, DRY_RUN, PREVIEW, MAPPING
	}

	/** The outcome of a conversion: the graph, or the exception that stopped it. */
	public static class JobConversionResult {

		/** A problem with the condition of a step or group. */
		public static class CheckConfigConditionError {
			public final String errorMessage;

			public CheckConfigConditionError(String errorMessage) {
				this.errorMessage = errorMessage;
			}
		}

		/** A problem with a step, naming the property at fault when there is one. */
		public static class CheckConfigStepError {
			public final String errorMessage;
			public final String stepPropertyName;

			public CheckConfigStepError(String errorMessage, String stepPropertyName) {
				this.errorMessage = errorMessage;
				this.stepPropertyName = stepPropertyName;
			}
		}

		private final WJob job;
		private MSubgraph graph;
		private ConversionException exception;
		private DataRecordMetadata jobMetadata;

		JobConversionResult(WJob job) {
			this.job = job;
		}

		public WJob getJob() {
			return job;
		}

		public MSubgraph getGraph() {
			return graph;
		}

		public ConversionException getException() {
			return exception;
		}

		public boolean isOk() {
			return exception == null && graph != null;
		}

		/** The columns the step's properties name, with their labels. */
		public Map<String, String> getUsedInputColumnLabels(WStep step) {
			return usedColumnLabels(step, jobMetadata);
		}

		/** The sources the step reads, by id, with their names. */
		public Map<String, String> getUsedSourceNames(WStep step) {
			return usedSourceNames(step);
		}
	}

	private final WJob job;
	private final WranglerMetadataProvider metadataProvider;
	private final String sandboxUrl;
	private String author;
	private String serverInfo;

	public JobModelConverter(WJob job, WranglerMetadataProvider metadataProvider, String sandboxUrl) {
		this.job = job;
		this.metadataProvider = metadataProvider;
		this.sandboxUrl = sandboxUrl;
	}

	void setAuthor(String author, String serverInfo) {
		this.author = author;
		this.serverInfo = serverInfo;
	}

	// ---------------------------------------------------------------- shared helpers

	static Map<String, String> usedColumnLabels(WStep step, DataRecordMetadata metadata) {
		Map<String, String> result = new LinkedHashMap<>();
		for (StepDescriptorProperty property : step.getDescriptor().getProperties()) {
			if (property.getType() == StepDescriptorProperty.PropertyType.COLUMN
					|| property.getType() == StepDescriptorProperty.PropertyType.COLUMNS) {
				for (String column : columns(step.getProperty(property.getName()))) {
					DataFieldMetadata field = metadata != null ? metadata.getField(column) : null;
					result.put(column, field != null ? field.getLabelOrName() : column);
				}
			}
		}
		return result;
	}

	static Map<String, String> usedSourceNames(WStep step) {
		Map<String, String> result = new LinkedHashMap<>();
		if (step.usesSources()) {
			for (WSourceReference source : step.asSourceStep().getSources()) {
				result.put(source.getId(), source instanceof WSource ? ((WSource) source).getName() : source.getId());
			}
		}
		return result;
	}

	private static List<String> columns(String value) {
		List<String> result = new ArrayList<>();
		if (value != null) {
			for (String c : value.split(",")) {
				if (!c.trim().isEmpty()) {
					result.add(c.trim());
				}
			}
		}
		return result;
	}

	private WSource loadedSource() {
		if (job.getSources().isEmpty()) {
			throw new SourceConversionException("The job has no data source");
		}
		if (job.getSources().size() > 1) {
			throw new SourceConversionException("The job has more than one data source");
		}
		WSourceReference reference = job.getSources().get(0);
		if (!(reference instanceof WSource)) {
			throw new SourceConversionException("Data source " + reference.getId() + " not found");
		}
		return (WSource) reference;
	}

	private DataRecordMetadata sourceMetadata(WSource source) {
		checkSource(source);
		DataRecordMetadata metadata;
		if (source instanceof WConnectorSource) {
			metadata = ((WConnectorSource) source).getDataRecordMetadata();
			if (metadata == null) {
				throw new SourceConversionException("Metadata of data source connector " + source.getName() + " are not available");
			}
		} else {
			try {
				metadata = metadataProvider.autodetectMetadataForGraph(source, sandboxUrl);
			} catch (ConversionException e) {
				throw e;
			} catch (RuntimeException e) {
				throw new SourceConversionException("Cannot detect metadata of data source " + source.getName(), e);
			}
			if (metadata == null) {
				throw new SourceConversionException("Cannot detect metadata of data source " + source.getName());
			}
		}
		if (metadata.getNumFields() > MAX_COLUMNS) {
			throw new NumberOfColumnsExceeededException("Data source " + source.getName() + " has " + metadata.getNumFields()
					+ " columns, at most " + MAX_COLUMNS + " are supported");
		}
		return metadata;
	}

	private static void checkSource(WSource source) {
		if (source instanceof WFileSource) {
			String path = ((WFileSource) source).getRawFilePath();
			if (path == null || path.trim().isEmpty()) {
				throw new SourceConversionException("Data source " + source.getName() + " has no file");
			}
		}
		if (source instanceof WExcelSource) {
			WExcelSource excel = (WExcelSource) source;
			if (excel.getFirstCell() != null && !excel.getFirstCell().isEmpty() && !CELL.matcher(excel.getFirstCell()).matches()) {
				throw new InvalidSheetCoordinatesException("Invalid first cell '" + excel.getFirstCell() + "' of data source " + source.getName());
			}
			if (excel.getSheet() != null && !excel.getSheetNames().isEmpty() && !excel.getSheetNames().contains(excel.getSheet())) {
				throw new InvalidSheetException("Sheet '" + excel.getSheet() + "' does not exist in data source " + source.getName());
			}
		}
		if (source instanceof WConnectorSource) {
			WConnectorSource connector = (WConnectorSource) source;
			if (connector.getLibraryCode() == null || connector.getConnectorPath() == null) {
				throw new SourceConversionException("Data source " + source.getName() + " names no connector");
			}
		}
	}

	/** What is wrong with the step, as a step error; null when it is fine. */
	private JobConversionResult.CheckConfigStepError stepError(WStep step, DataRecordMetadata metadata) {
		for (StepDescriptorProperty property : step.getDescriptor().getProperties()) {
			String value = step.getProperty(property.getName());
			String problem = property.validate(value);
			if (problem != null) {
				return new JobConversionResult.CheckConfigStepError(problem, property.getName());
			}
			if (metadata != null && (property.getType() == StepDescriptorProperty.PropertyType.COLUMN
					|| property.getType() == StepDescriptorProperty.PropertyType.COLUMNS)) {
				for (String column : columns(value)) {
					if (metadata.getField(column) == null) {
						return new JobConversionResult.CheckConfigStepError("Column '" + column + "' does not exist", property.getName());
					}
				}
			}
			if (property.getType() == StepDescriptorProperty.PropertyType.SOURCE) {
				for (WSourceReference source : step.asSourceStep().getSources()) {
					if (!(source instanceof WSource)) {
						return new JobConversionResult.CheckConfigStepError("Data source " + source.getId() + " not found", property.getName());
					}
				}
			}
		}
		return null;
	}

	private static JobConversionResult.CheckConfigConditionError conditionError(WStageElement element) {
		WStageElementCondition condition = element.getCondition();
		String problem = condition != null ? condition.validate() : null;
		return problem != null ? new JobConversionResult.CheckConfigConditionError(problem) : null;
	}

	private static String targetProblem(WTargetReference reference) {
		if (!(reference instanceof WTarget)) {
			return "Data target " + reference.getId() + " not found";
		}
		WTarget target = (WTarget) reference;
		if (target instanceof WFileTarget) {
			String path = ((WFileTarget) target).getRawOutputFilePath();
			if (path == null || path.trim().isEmpty()) {
				return "Data target " + target.getName() + " has no file";
			}
		}
		if (target instanceof WConnectorTarget) {
			WConnectorTarget connector = (WConnectorTarget) target;
			if (connector.getLibraryCode() == null || connector.getConnectorPath() == null) {
				return "Data target " + target.getName() + " names no connector";
			}
		}
		return null;
	}

	/** The faults of the mapper: fields that do not exist on either side. */
	private static List<MappingError> mappingErrors(WTargetMapper mapper, DataRecordMetadata jobMetadata) {
		List<MappingError> errors = new ArrayList<>();
		DataRecordMetadata targetMetadata = mapper.getTargetMetadata();
		for (Map.Entry<String, WTargetMapper.WTargetColumnMappedValue> entry : mapper.getAllMappings().entrySet()) {
			WTargetMapper.WTargetColumnMappedValue value = entry.getValue();
			String jobField = value != null && value.getType() == WTargetMapper.WTargetColumnMappedValueType.COLUMN ? value.getValue() : null;
			if (targetMetadata != null && targetMetadata.getField(entry.getKey()) == null) {
				errors.add(new MappingError(entry.getKey(), jobField, "Target field '" + entry.getKey() + "' does not exist"));
			} else if (value == null || value.getType() == null) {
				errors.add(new MappingError(entry.getKey(), null, "No value is mapped to target field '" + entry.getKey() + "'"));
			} else if (jobField != null && jobMetadata != null && jobMetadata.getField(jobField) == null) {
				errors.add(new MappingError(entry.getKey(), jobField, "Job column '" + jobField + "' does not exist"));
			}
		}
		return errors;
	}

	// ---------------------------------------------------------------- check config

	WranglerCheckConfig checkConfig() {
		job.init();
		WranglerCheckConfig result = new WranglerCheckConfig();
		DataRecordMetadata metadata = null;
		for (WSourceReference reference : job.getSources()) {
			String problem = null;
			if (!(reference instanceof WSource)) {
				problem = "Data source " + reference.getId() + " not found";
			} else {
				try {
					DataRecordMetadata m = sourceMetadata((WSource) reference);
					if (metadata == null) {
						metadata = m;
					}
				} catch (ConversionException e) {
					problem = e.getMessage();
				}
			}
			result.getSources().add(new WranglerCheckConfig.Source(reference.getId(), problem));
		}
		for (WStage stage : job.getStages()) {
			WranglerCheckConfig.Stage checkStage = new WranglerCheckConfig.Stage();
			for (WStageElement element : stage.getFlattenedElements()) {
				JobConversionResult.CheckConfigConditionError conditionError = conditionError(element);
				if (element instanceof WStep) {
					WStep step = (WStep) element;
					JobConversionResult.CheckConfigStepError stepError = step.isEnabled() && !step.isVisualOnly() ? stepError(step, metadata) : null;
					checkStage.add(new WranglerCheckConfig.Step(conditionError, stepError, usedColumnLabels(step, metadata), usedSourceNames(step)));
				} else {
					checkStage.add(new WranglerCheckConfig.StageElement(conditionError));
				}
			}
			result.getStages().add(checkStage);
		}
		for (WTargetReference reference : job.getTargets()) {
			result.getTargets().add(new WranglerCheckConfig.Target(reference.getId(), targetProblem(reference)));
		}
		for (WTargetMapper mapper : job.getTargetMappers()) {
			result.getMappingErrors().add(mappingErrors(mapper, metadata));
		}
		return result;
	}

	// ---------------------------------------------------------------- conversion

	JobConversionResult convert(Mode mode, int stageNumber, int technicalStepNumber, SourceCacheProvider cacheProvider) {
		job.init();
		JobConversionResult result = new JobConversionResult(job);
		try {
			WSource source = loadedSource();
			DataRecordMetadata metadata = sourceMetadata(source);
			result.jobMetadata = metadata;

			MSubgraph graph = new MSubgraph(job.getName());
			if (author != null) {
				graph.getProperties().put("AUTHOR", author);
			}
			if (serverInfo != null) {
				graph.getProperties().put("CREATED_BY", serverInfo);
			}
			graph.addMetadata(METADATA_ID, metadata);

			MComponent last;
			if (mode == Mode.MAPPING) {
				last = graph.addComponent(new MComponent("SUBGRAPH_INPUT_0_0", "SubgraphInput", "SUBGRAPH_INPUT"));
			} else {
				last = sourceComponents(graph, source, cacheProvider);
				boolean targetPreview = mode == Mode.PREVIEW && stageNumber == TARGET_PREVIEW_NUMBER;
				for (WStage stage : job.getStages()) {
					if (mode == Mode.PREVIEW && !targetPreview && stage.getNumber() > stageNumber) {
						break;
					}
					MComponent stageStart = graph.addComponent(new MComponent("STAGE_" + stage.getNumber() + "_0",
							"STAGE_" + stage.getNumber() + "_0", "SIMPLE_COPY"));
					last = connect(graph, last, stageStart, null);
					for (WStep step : stage.getFlattenedSteps()) {
						if (mode == Mode.PREVIEW && !targetPreview && stage.getNumber() == stageNumber
								&& step.getTechnicalNumber() > technicalStepNumber) {
							break;
						}
						if (!step.isEnabled() || step.isVisualOnly()) {
							continue;
						}
						last = connect(graph, last, stepComponent(graph, step, metadata), null);
					}
				}
				if (mode == Mode.PREVIEW && !targetPreview) {
					connect(graph, last, graph.addComponent(new MComponent("PREVIEW_END", "PREVIEW_END", "TRASH")), null);
					result.graph = graph;
					return result;
				}
			}

			// map the records to the target's fields
			WTargetMapper mapper = job.getTargetMappers().isEmpty() ? null : job.getTargetMappers().get(0);
			List<MappingError> errors = mapper != null ? mappingErrors(mapper, metadata) : new ArrayList<>();
			if (!errors.isEmpty()) {
				throw new TargetMapperConversionException(errors);
			}
			DataRecordMetadata targetMetadata = mapper != null && mapper.getTargetMetadata() != null ? mapper.getTargetMetadata() : metadata;
			graph.addMetadata(TARGET_METADATA_ID, targetMetadata);
			String mapperId = "MAPPER_" + GraphModelUtils.TARGET_NUMBER + "_0";
			if (mode == Mode.PREVIEW || mode == Mode.MAPPING) {
				mapperId = "MAPPER_" + TARGET_PREVIEW_NUMBER + "_" + TARGET_PREVIEW_NUMBER;
			}
			MComponent mapComponent = graph.addComponent(new MComponent(mapperId, "Mapping", "REFORMAT")
					.setAttribute("mapping", mappingText(mapper)));
			connect(graph, last, mapComponent, null);

			if (mode == Mode.PREVIEW || mode == Mode.MAPPING) {
				MComponent output = graph.addComponent(new MComponent("SUBGRAPH_OUTPUT_" + TARGET_PREVIEW_NUMBER + "_" + TARGET_PREVIEW_NUMBER,
						"SubgraphOutput", "SUBGRAPH_OUTPUT"));
				connect(graph, mapComponent, output, "__toSubgraphOutput");
			} else {
				targetComponents(graph, mapComponent, mode == Mode.DRY_RUN);
			}
			result.graph = graph;
		} catch (ConversionException e) {
			result.exception = e;
		}
		return result;
	}

	private MEdge edge(MSubgraph graph, MComponent from, int fromPort, MComponent to, int toPort, String suffix, String metadataId) {
		String id = GraphModelUtils.constructEdgeId(GraphModelUtils.getStageNumber(from.getId()), GraphModelUtils.getStepNumber(from.getId()));
		if (fromPort > 0) {
			id += "_" + fromPort;
		}
		if (suffix != null) {
			id += suffix;
		}
		return graph.addEdge(new MEdge(id, from, fromPort, to, toPort, metadataId));
	}

	private MComponent connect(MSubgraph graph, MComponent from, MComponent to, String suffix) {
		String metadataId = from.getId().startsWith("MAPPER_") ? TARGET_METADATA_ID : METADATA_ID;
		edge(graph, from, 0, to, 0, suffix, metadataId);
		return to;
	}

	private MComponent sourceComponents(MSubgraph graph, WSource source, SourceCacheProvider cacheProvider) {
		String id = GraphModelUtils.constructSourceComponentId();
		Path existingCache = cacheProvider != null ? cacheProvider.getExistingCache(source) : null;
		if (existingCache != null) {
			return graph.addComponent(readerOfCache(id, existingCache, source));
		}
		MComponent reader = graph.addComponent(reader(id, id, source));
		if (cacheProvider == null) {
			return reader;
		}
		Path newCache = cacheProvider.newCacheFileName(source);
		if (newCache == null) {
			return reader;
		}
		// the parsed records are also written to the cache file for the next preview
		MComponent copy = graph.addComponent(new MComponent("SOURCE_CACHE_0_0", "SOURCE_CACHE_0_0", "SIMPLE_COPY"));
		edge(graph, reader, 0, copy, 0, "__toCache", METADATA_ID);
		MComponent cacheWriter = graph.addComponent(new MComponent("SOURCE_CACHE_WRITER", "SOURCE_CACHE_WRITER", "CLOVER_WRITER")
				.setAttribute("fileURL", newCache.toUri().toString()));
		edge(graph, copy, 1, cacheWriter, 0, null, METADATA_ID);
		return copy;
	}

	private static MComponent readerOfCache(String id, Path cache, WSource source) {
		return new MComponent(id, id, "CLOVER_READER")
				.setAttribute("fileURL", cache.toUri().toString())
				.setAttribute("numRecords", source.getRecordLimit() != null ? source.getRecordLimit().toString() : null);
	}

	private MComponent reader(String id, String name, WSource source) {
		MComponent reader;
		if (source instanceof WCSVSource) {
			WCSVSource csv = (WCSVSource) source;
			reader = new MComponent(id, name, "FLAT_FILE_READER")
					.setAttribute("fileURL", csv.getRawFilePath())
					.setAttribute("charset", csv.getEncoding())
					.setAttribute("fieldDelimiter", csv.getFieldDelimiter() != null ? csv.getFieldDelimiter().toString() : null)
					.setAttribute("quoteCharacter", csv.getQuoteChar() != null ? csv.getQuoteChar().toString() : null)
					.setAttribute("quotedStrings", Boolean.toString(csv.getQuoteChar() != null))
					.setAttribute("skipRows", csv.getSkipSourceRows() != null ? csv.getSkipSourceRows().toString() : null);
		} else if (source instanceof WExcelSource) {
			WExcelSource excel = (WExcelSource) source;
			reader = new MComponent(id, name, "SPREADSHEET_READER")
					.setAttribute("fileURL", excel.getRawFilePath())
					.setAttribute("sheet", excel.getSheet())
					.setAttribute("firstCell", excel.getFirstCell())
					.setAttribute("headerPresent", excel.isHeaderPresent() != null ? excel.isHeaderPresent().toString() : null);
		} else if (source instanceof WConnectorSource) {
			WConnectorSource connector = (WConnectorSource) source;
			reader = new MComponent(id, name, "SUBGRAPH")
					.setAttribute("jobURL", SandboxUrlUtils.getSandboxPath(connector.getLibraryCode(), connector.getConnectorPath()));
			for (Map.Entry<String, String> p : connector.getParameters().entrySet()) {
				reader.setAttribute("__" + p.getKey(), p.getValue());
			}
		} else {
			throw new SourceConversionException("Unknown kind of data source: " + source.getClass().getSimpleName());
		}
		reader.setAttribute("numRecords", source.getRecordLimit() != null ? source.getRecordLimit().toString() : null);
		return reader;
	}

	private MComponent stepComponent(MSubgraph graph, WStep step, DataRecordMetadata metadata) {
		JobConversionResult.CheckConfigConditionError conditionError = conditionError(step);
		if (conditionError == null && step.getGroup() != null) {
			conditionError = conditionError(step.getGroup());
		}
		if (conditionError != null) {
			throw new StepConversionException(conditionError.errorMessage, step);
		}
		JobConversionResult.CheckConfigStepError stepError = stepError(step, metadata);
		if (stepError != null) {
			throw new StepConversionException(stepError.errorMessage, step);
		}
		int stage = step.getStage().getNumber();
		String id = GraphModelUtils.constructStepComponentId(stage, step.getNumber());
		MComponent component = graph.addComponent(new MComponent(id, id, "WRANGLER_STEP")
				.setAttribute("stepType", step.getType())
				.setAttribute("stepProperties", propertiesText(step.toProperties())));
		WStageElementCondition condition = step.getCondition() != null ? step.getCondition()
				: step.getGroup() != null ? step.getGroup().getCondition() : null;
		if (condition != null) {
			component.setAttribute("condition", condition.getValue());
		}
		if (step.usesSources()) {
			int port = 1;
			for (WSourceReference reference : step.asSourceStep().getSources()) {
				WSource source = (WSource) reference;
				String readerId = "STEPSOURCE_" + stage + "_" + step.getNumber() + "_" + port;
				MComponent reader = graph.addComponent(reader(readerId, readerId, source));
				String metadataId = graph.addMetadata("Metadata_" + readerId, sourceMetadata(source));
				graph.addEdge(new MEdge("EDGE_" + readerId, reader, 0, component, port, metadataId));
				port++;
			}
		}
		return component;
	}

	private static String propertiesText(Map<String, String> properties) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> p : properties.entrySet()) {
			sb.append(p.getKey()).append('=').append(p.getValue().replace("\\", "\\\\").replace("\n", "\\n")).append('\n');
		}
		return sb.toString();
	}

	private static String mappingText(WTargetMapper mapper) {
		StringBuilder sb = new StringBuilder();
		if (mapper != null) {
			for (Map.Entry<String, WTargetMapper.WTargetColumnMappedValue> m : mapper.getAllMappings().entrySet()) {
				WTargetMapper.WTargetColumnMappedValue v = m.getValue();
				sb.append(m.getKey()).append('=').append(v.getType()).append(':').append(v.getValue() != null ? v.getValue() : "").append('\n');
			}
		}
		return sb.toString();
	}

	private void targetComponents(MSubgraph graph, MComponent mapComponent, boolean dryRun) {
		if (job.getTargets().isEmpty()) {
			throw new TargetConversionException("The job has no data target");
		}
		if (job.getTargets().size() > 1) {
			throw new TargetConversionException("The job has more than one data target");
		}
		WTargetReference reference = job.getTargets().get(0);
		String problem = targetProblem(reference);
		if (problem != null) {
			throw new TargetConversionException(problem);
		}
		WTarget target = (WTarget) reference;
		String id = GraphModelUtils.constructTargetComponentId();
		MComponent writer;
		if (dryRun) {
			writer = new MComponent(id, id, "TRASH");
		} else if (target instanceof WCSVTarget) {
			WCSVTarget csv = (WCSVTarget) target;
			writer = new MComponent(id, id, "FLAT_FILE_WRITER")
					.setAttribute("fileURL", csv.getRawOutputFilePath())
					.setAttribute("append", csv.isAppend() != null ? csv.isAppend().toString() : null)
					.setAttribute("charset", csv.getEncoding())
					.setAttribute("fieldDelimiter", csv.getFieldDelimiter())
					.setAttribute("recordDelimiter", csv.getRecordDelimiter())
					.setAttribute("quoteCharacter", csv.getQuoteChar() != null ? csv.getQuoteChar().toString() : null)
					.setAttribute("outputFieldNames", csv.isWriteHeader() != null ? csv.isWriteHeader().toString() : null);
		} else if (target instanceof WExcelTarget) {
			WExcelTarget excel = (WExcelTarget) target;
			writer = new MComponent(id, id, "SPREADSHEET_WRITER")
					.setAttribute("fileURL", excel.getRawOutputFilePath())
					.setAttribute("sheet", excel.getSheetName())
					.setAttribute("append", excel.isAppend() != null ? excel.isAppend().toString() : null);
		} else if (target instanceof WConnectorTarget) {
			WConnectorTarget connector = (WConnectorTarget) target;
			writer = new MComponent(id, id, "SUBGRAPH")
					.setAttribute("jobURL", SandboxUrlUtils.getSandboxPath(connector.getLibraryCode(), connector.getConnectorPath()));
			for (Map.Entry<String, String> p : connector.getParameters().entrySet()) {
				writer.setAttribute("__" + p.getKey(), p.getValue());
			}
		} else {
			throw new TargetConversionException("Unknown kind of data target: " + target.getClass().getSimpleName());
		}
		writer.setAttribute("errorHandling", target.getErrorHandling() != null ? target.getErrorHandling().name() : null);
		graph.addComponent(writer);
		connect(graph, mapComponent, writer, null);

		boolean rejectPort = !(target instanceof WConnectorTarget)
				|| Boolean.TRUE.equals(((WConnectorTarget) target).getSubgraphHasRejectPort());
		if (target.getErrorHandling() == WTarget.ErrorHandling.SKIP_INVALID_RECORD && rejectPort) {
			String rejectId = GraphModelUtils.constructRejectWriterComponentId();
			MComponent rejectWriter = dryRun ? new MComponent(rejectId, rejectId, "TRASH")
					: new MComponent(rejectId, rejectId, "FLAT_FILE_WRITER")
							.setAttribute("fileURL", target.getRawRejectsFilePath())
							.setAttribute("outputFieldNames", "true");
			graph.addComponent(rejectWriter);
			edge(graph, writer, 1, rejectWriter, 0, null, TARGET_METADATA_ID);
		}
	}
}
