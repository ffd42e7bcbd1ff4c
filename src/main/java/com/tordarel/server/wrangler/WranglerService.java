/*
 * Manages Wrangler sources, targets and jobs, which are stored as definition files under fixed
 * sandbox subdirectories, and lets callers create, rename, update, delete and list them through
 * the definition store and the sandbox manager. A preview resolves a job's source and target
 * references and checks connector permissions up to the chosen point. It then converts the job
 * into a subgraph with one debugged edge and writes that subgraph to a temporary .sgrf file. The
 * file is run synchronously and the edge debug stream is read back as a dataset. Execution is
 * split into loadExecution followed by convertJobForExecution, both working on one shared runtime
 * environment, and the second step persists a graph with every edge debugged for that run. Source
 * caches are cleared when a source or library changes and are expired periodically through
 * cleanupCache; apart from the injected collaborators, the only mutable state is a lazily computed
 * workspace count and the time of the last cache sweep.
 */
package com.tordarel.server.wrangler;

import com.tordarel.commons.project.ProjectDirs;
import com.tordarel.server.Msg;
import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.catalog.DataCatalogManager;
import com.tordarel.server.debug.EdgeDebugService;
import com.tordarel.server.execution.TransformationGraphLoader;
import com.tordarel.server.facade.api.commands.EdgeDebugOptions;
import com.tordarel.server.facade.api.commands.GraphExecutionCommand;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.exceptions.ConnectorNoExecutePermissionException;
import com.tordarel.server.facade.api.exceptions.ConnectorNoPermissionException;
import com.tordarel.server.facade.api.exceptions.ConnectorNoReadPermissionException;
import com.tordarel.server.facade.api.exceptions.NumberOfWranglerUsersExceededException;
import com.tordarel.server.facade.api.exceptions.SandboxItemAlreadyExistsException;
import com.tordarel.server.facade.api.exceptions.SandboxItemNotFoundException;
import com.tordarel.server.facade.api.exceptions.SandboxNotFoundException;
import com.tordarel.server.facade.api.resp.SandboxItem;
import com.tordarel.server.facade.api.resp.WranglerDataset;
import com.tordarel.server.job.JobExecutor;
import com.tordarel.server.job.JobManager;
import com.tordarel.server.job.wrangler.WranglerRuntimeEnvironment;
import com.tordarel.server.library.DataConnector;
import com.tordarel.server.library.DataTarget;
import com.tordarel.server.library.LibraryManager;
import com.tordarel.server.license.ServerLicenseManager;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.User;
import com.tordarel.server.persistent.WranglerJobLastRun;
import com.tordarel.server.sandbox.SandboxManager;
import com.tordarel.server.security.SecureParamEncryptorManager;
import com.tordarel.server.security.SecurityService;
import com.tordarel.server.security.SystemUsers;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.wrangler.archive.JobArchive;
import com.tordarel.server.wrangler.archive.JobArchiveManager;
import com.tordarel.server.wrangler.persistence.WranglerDefinitionStore;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetel.ctl.data.TLType;
import org.jetel.ctl.extensions.TLFunctionDescriptor;
import org.jetel.ctl.extensions.TLFunctionPluginRepository;
import org.jetel.enums.EdgeDebugMode;
import org.jetel.exception.JetelRuntimeException;
import org.jetel.graph.GraphParameter;
import org.jetel.graph.Node;
import org.jetel.graph.Result;
import org.jetel.graph.TransformationGraph;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.util.FileType;
import org.jetel.util.file.SandboxUrlUtils;
import org.jetel.wrangler.graph.model.GraphModelUtils;
import org.jetel.wrangler.graph.model.MEdge;
import org.jetel.wrangler.graph.model.MSubgraph;
import org.jetel.wrangler.job.model.JobModelConverter;
import org.jetel.wrangler.job.model.WDataConnector;
import org.jetel.wrangler.job.model.WJob;
import org.jetel.wrangler.job.model.WStage;
import org.jetel.wrangler.job.model.WStageElement;
import org.jetel.wrangler.job.model.WStepGroup;
import org.jetel.wrangler.job.model.WranglerCheckConfig;
import org.jetel.wrangler.job.model.format.WFormatTable;
import org.jetel.wrangler.job.model.source.WCSVSource;
import org.jetel.wrangler.job.model.source.WConnectorSource;
import org.jetel.wrangler.job.model.source.WExcelSource;
import org.jetel.wrangler.job.model.source.WFileSource;
import org.jetel.wrangler.job.model.source.WSource;
import org.jetel.wrangler.job.model.source.WSourceReference;
import org.jetel.wrangler.job.model.step.WStep;
import org.jetel.wrangler.job.model.target.WConnectorTarget;
import org.jetel.wrangler.job.model.target.WFileTarget;
import org.jetel.wrangler.job.model.target.WTarget;
import org.jetel.wrangler.job.model.target.WTargetMapper;
import org.jetel.wrangler.job.model.target.WTargetReference;
import org.jetel.wrangler.job.persistence.step.StepDescriptor;
import org.jetel.wrangler.job.persistence.step.StepRepository;
import org.jetel.wrangler.metadata.DetectedMetadata;
import org.jetel.wrangler.metadata.csv.CSVDetectedMetadata;
import org.jetel.wrangler.metadata.xls.XLSDetectedMetadata;

/**
 * Facade for local Wrangler functionality.
 */
public class WranglerService {

	public static final String WRANGLER_MANAGER_KEY = "wranglerManager";

	public static final String TEST_MODE_PROPERTY = "wrangler.testMode";
	/**
	 * Boolean configuration property read by isDevelopmentMode. When true, previews debug every
	 * edge of the subgraph and keep the temporary preview graph file instead of deleting it.
	 */
	public static final String DEVELOPMENT_MODE_PROPERTY = "wrangler.developmentMode";
	
	/**
	 * Integer configuration property read by getSourceCacheMaxAge. A value above zero turns on the
	 * source cache for previews, and the same value is passed as the expiry age during periodic
	 * cleanup.
	 */
	public static final String SOURCE_CACHE_MAX_AGE_PROPERTY = "wrangler.sourceCache.maxAge";

	/**
	 * Minimum gap between two cache sweeps in cleanupCache. It is measured against
	 * System.nanoTime, so changes to the wall clock do not shift the schedule.
	 */
	private static final long CACHE_CLEANUP_INTERVAL_NANOS = TimeUnit.MINUTES.toNanos(10);

	private static final Logger LOGGER = LogManager.getLogger(WranglerService.class);

	/**
	 * Sandbox sub-directories.
	 */
	public static final String SOURCE_DIR_PREFIX = ProjectDirs.SOURCE_DIR.getValue() + "/";
	/**
	 * Each prefix ends with a slash so that a bare file name can be appended directly, as in the
	 * list methods that build TARGET_DIR_PREFIX + name.
	 */
	public static final String TARGET_DIR_PREFIX = ProjectDirs.TARGET_DIR.getValue() + "/";
	public static final String JOB_DIR_PREFIX = ProjectDirs.JOB_DIR.getValue() + "/";

	private ServerConfiguration configuration;

	private JobManager executionManager;
	private ClusterInfoGatherer clusterInfoGatherer;
	private JobExecutor jobExecutor;
	private EdgeDebugService serverEdgeDebugger;
	private SandboxManager localSandboxManager;
	private ServerMetadataProvider metadataProvider;
	private WranglerDefinitionStore wranglerPersistence;
	private ServerLicenseManager licenseBean;
	private LibraryManager libraryManager;
	private SecureParamEncryptorManager encryptor;
	private DataCatalogManager dataCatalog;
	private TransformationGraphLoader transformationGraphManager;
	private SecurityService security;
	private JobArchiveManager wranglerExportImport;
	
	/**
	 * Null until the first countWorkspaces call. It is volatile so that the unsynchronized null
	 * check in getWorkspaceCount sees a value written under the lock.
	 */
	private volatile Integer workspaceCount;
	/**
	 * System.nanoTime of the last sweep started by cleanupCache; zero means no sweep has happened
	 * yet.
	 */
	private volatile long lastCacheCleanupNanos;
	
	/**
	 * Runs the prepared preview graph synchronously, then reads the records captured on the
	 * requested edge of that run and turns them into a dataset. The Wrangler user license check
	 * runs first, and its exception is rethrown unchanged, while any other failure is wrapped in a
	 * CloverServerException.
	 */
	private WranglerDataset loadPreviewData(PreviewRequest previewRequest) {
		try {
			licenseBean.checkWranglerUsers();
			
			// The synchronous call matters because the edge debug data only exists once the run
			// has finished; any status other than FINISHED_OK stops the preview with the run's
			// error message.
			RunRecord previewRun = jobExecutor.executeJobSync(previewRequest.user, previewRequest.command).getBean();
			if (previewRun.getStatus() != Result.FINISHED_OK) {
				throw new CloverServerException("Loading preview data failed: " + previewRun.getErrMessage());
			}
			
			// The run id is passed as both graph identifiers, and the record limit bounds how many
			// debug records come back for the one edge.
			long graphId = previewRun.getId();
			EdgeDebugOptions edgeDebugOptions = new EdgeDebugOptions(previewRequest.sandbox, null, graphId, graphId, previewRequest.edgeId, 0, previewRequest.recordLimit, null);
			Response<InputStream> response = serverEdgeDebugger.getEdgeDebugData(previewRequest.user, edgeDebugOptions);
			if (!response.isOk()) {
				throw new CloverServerException("Failed to provide preview data", Msg.getFirstException(response));
			}
			
			// stageNumber and technicalStepNumber tell the dataset which job position the captured
			// records belong to.
			return WranglerDataset.loadFromEdgeDebugStream(response.getBean(), previewRequest.stageNumber, previewRequest.technicalStepNumber);
		} catch (NumberOfWranglerUsersExceededException exc) {
			throw exc;
		} catch (Exception exc) {
			throw new CloverServerException("Failed to provide preview", exc);
		} finally {
			// The temporary .sgrf written by buildPreview is deleted whether the preview succeeded
			// or failed, except in development mode, where it stays for inspection. A failed
			// delete is only logged, so it cannot replace the preview's own result or exception.
			try {
				if (!isDevelopmentMode()) {
					localSandboxManager.deleteSandboxFile(previewRequest.user, previewRequest.sandbox, previewRequest.command.getJobFile());
				}
			} catch (Exception exc) {
				LOGGER.atWarn().withThrowable(exc).log("Temporary subgraph file for wrangler preview couldn't be deleted: {}/{}", previewRequest.sandbox.getName(), previewRequest.command.getJobFile());
			}
		}
	}
	
	/**
	 * Previews a single source by wrapping it in a throwaway one-stage job, so that it uses the
	 * same conversion and execution path as a step preview.
	 */
	public WranglerDataset previewSource(User user, Sandbox sandbox, WSource source, int recordLimit) {
		return loadPreviewData(createPreviewRequest(user, sandbox, source, recordLimit));
	}
	
	/**
	 * Returns null when no stored source matches the name, instead of throwing.
	 */
	public WranglerDataset previewSourceByName(User user, Sandbox sandbox, String sourceName, int recordLimit) {
		WSource source = wranglerPersistence.findSource(user, sandbox, sourceName);
		if (source == null) {
			return null;
		}
		return previewSource(user, sandbox, source, recordLimit);
	}
	
	/**
	 * Checks the requested stage and step against the stored job before building the preview, and
	 * returns null when the job id is unknown. Example: for a job with 2 stages whose stage 2 has
	 * 3 flattened elements, stage 2 step 3 passes and step 4 fails. Stage 0 passes here, but
	 * findPreviewStep rejects it later.
	 */
	public WranglerDataset previewStep(User user, Sandbox sandbox, String jobId, int stageNumber, int stepNumber, int recordLimit) {
		WJob job = wranglerPersistence.findJob(user, sandbox, jobId);
		if (job == null) {
			return null;
		}
		
		// 888888888 marks the preview of the data target
		if (stageNumber != 888888888) {
			if (job.getStages().size() < stageNumber) {
				throw new IllegalArgumentException("Job does not contain stage number " + stageNumber);
			}
			if (stageNumber != 0 && job.getStages().get(stageNumber - 1).getFlattenedElements().size() < stepNumber) {
				throw new IllegalArgumentException("Stage number " + stageNumber + " does not contain step number " + stepNumber);
			}
		} else if (stepNumber != 888888888) {
			throw new IllegalArgumentException("Stage number " + stageNumber + " does not contain step number " + stepNumber);
		}
		return loadPreviewData(buildPreview(user, sandbox, job, stageNumber, stepNumber, recordLimit));
	}
	
	/**
	 * Validates a stored job's configuration and returns null for an unknown job id. Missing
	 * sources and targets are tolerated (allowInvalid true), so incomplete jobs can still be
	 * checked. Connector metadata is loaded for job-level sources, for sources of enabled
	 * source-using steps and for connector targets, because checkConfig reads it.
	 */
	public WranglerCheckConfig checkJobConfig(User user, Sandbox sandbox, String jobId) {
		WJob job = wranglerPersistence.findJob(user, sandbox, jobId);
		if (job == null) {
			return null;
		}
		resolveJobReferences(user, sandbox, job, true);
		job.init();
		
		for (WSourceReference source : job.getSources()) {
			if (source instanceof WConnectorSource) {
				loadConnectorMetadata((WConnectorSource) source);
			}
		}
		for (WStage stage : job.getStages()) {
			for (WStep step : stage.getFlattenedSteps()) {
				if (step.usesSources() && step.isEnabled()) {
					for (WSourceReference source : step.asSourceStep().getSources()) {
						if (source instanceof WConnectorSource) {
							loadConnectorMetadata((WConnectorSource) source);
						}
					}
				}
			}
		}
		
		for (WTargetReference target : job.getTargets()) {
			if (target instanceof WConnectorTarget) {
				DataRecordMetadata metadata = loadConnectorMetadata((WConnectorTarget) target);
				// Only the first target mapper receives connector target metadata. If there are
				// several connector targets, each one overwrites it, so the last one's metadata
				// remains.
				if (!job.getTargetMappers().isEmpty()) {
					job.getTargetMappers().get(0).setTargetMetadata(metadata);
				}
			}
		}
		
		return job.checkConfig(metadataProvider, sandboxUrlString(sandbox));
	}
	
	/**
	 * Strict create: assigns a fresh UUID, refuses to replace an existing definition file and
	 * autodetects parsing settings for file sources.
	 */
	public SourceItem createSource(User user, Sandbox sandbox, WSource source) {
		source.setId(randomId());
		return saveSource(user, sandbox, source, false, false);
	}
	
	/**
	 * Lenient create: keeps the id the source already carries, may overwrite an existing
	 * definition when asked, skips autodetection, and only logs missing-sandbox or missing-item
	 * failures during parameter encryption.
	 */
	public SourceItem createSource(User user, Sandbox sandbox, WSource source, boolean overwrite) {
		return saveSource(user, sandbox, source, overwrite, true);
	}
	
	/**
	 * Writes a source definition at the path derived from its name. overwrite decides whether an
	 * existing file is an error. lenient skips autodetection and turns encryption lookup failures
	 * into warnings. An existing definition goes through updateSource, where renames, data file
	 * moves and cache invalidation happen.
	 */
	private SourceItem saveSource(User user, Sandbox sandbox, WSource source, boolean overwrite, boolean lenient) {
		String definitionFilePath = sourceFilePath(source);
		SandboxItem item = localSandboxManager.getSandboxItem(user, sandbox, definitionFilePath);
		if (item.exists() && !overwrite) {
			throw new SandboxItemAlreadyExistsException(item, "Source with name '" + source.getName() + "' already exists");
		}

		// Detected settings are copied only when the kind of metadata matches the kind of source
		// (CSV with CSV, Excel with XLS); any other combination leaves the source as given.
		if (source instanceof WFileSource && !lenient) {
			DetectedMetadata metadata = metadataProvider.autodetectMetadataForNewSource(source, sandboxUrlString(sandbox));
			if (source instanceof WCSVSource && metadata instanceof CSVDetectedMetadata) {
				WCSVSource csvSource = (WCSVSource)source;
				CSVDetectedMetadata csvMetadata = (CSVDetectedMetadata) metadata;
				// A detected header means one leading row to skip; without a header, no rows are
				// skipped.
				csvSource.setSkipSourceRows(metadata.isHeaderAvailable() ? 1 : 0);
				csvSource.setFieldDelimiter(csvMetadata.getFieldDelimiter());
				csvSource.setQuoteChar(csvMetadata.getQuoteChar());
				csvSource.setEncoding(csvMetadata.getCharset());
			} else if (source instanceof WExcelSource && metadata instanceof XLSDetectedMetadata) {
				WExcelSource excelSource = (WExcelSource)source;
				XLSDetectedMetadata xlsMetadata = (XLSDetectedMetadata) metadata;
				excelSource.setHeaderPresent(metadata.isHeaderAvailable());
				excelSource.setSheet(xlsMetadata.getSheet());
				excelSource.setSheetNames(xlsMetadata.getSheetNames());
			}
		}
		
		if (item.exists()) {
			// The stored file's id replaces the incoming one, so that updateSource, which looks
			// the old source up by the new source's id, finds this definition.
			source.setId(wranglerPersistence.loadSourceFile(sandbox, definitionFilePath).getId());
			
			updateSource(user, sandbox, source, lenient);
		} else {
			// Secure connector parameters are encrypted before the definition is saved for the
			// first time.
			if (source instanceof WConnectorSource) {
				WConnectorSource connectorSource = (WConnectorSource) source;
				try {
					encryptSourceParams(connectorSource);
				} catch (SandboxNotFoundException | SandboxItemNotFoundException exc) {
					if (!lenient) {
						throw exc;
					} else {
						LOGGER.atWarn().withThrowable(exc).log("Could not encrypt data connector parameters.");
					}
				}
			}
			
			wranglerPersistence.saveSource(user, sandbox, source);
		}
		return buildSourceEntry(user, sandbox, source);
	}
	
	/**
	 * Strict create for targets: assigns a fresh UUID and refuses to replace an existing
	 * definition.
	 */
	public TargetItem createTarget(User user, Sandbox sandbox, WTarget target) {
		target.setId(randomId());
		return saveTarget(user, sandbox, target, false, false);
	}
	
	/**
	 * Lenient create for targets: keeps the given id, may overwrite, and logs instead of throwing
	 * when the connector lookup for encryption finds no sandbox or item.
	 */
	public TargetItem createTarget(User user, Sandbox sandbox, WTarget target, boolean overwrite) {
		return saveTarget(user, sandbox, target, overwrite, true);
	}
	
	/**
	 * Same flow as saveSource but without metadata autodetection. When overwrite is set, an
	 * existing definition is routed through updateTarget so that output, metadata and rejects
	 * files follow any path change.
	 */
	private TargetItem saveTarget(User user, Sandbox sandbox, WTarget target, boolean overwrite, boolean lenient) {
		String definitionFilePath = targetFilePath(target);
		SandboxItem item = localSandboxManager.getSandboxItem(user, sandbox, definitionFilePath);
		if (item.exists()) {
			if (!overwrite) {
				throw new SandboxItemAlreadyExistsException(item, "Cannot create target, target with name '" + target.getName() + "' already exists");
			} else {
				target.setId(wranglerPersistence.loadTargetFile(sandbox, definitionFilePath).getId());
				
				updateTarget(user, sandbox, target, lenient);
			}
		} else {
			if (target instanceof WConnectorTarget) {
				WConnectorTarget connectorTarget = (WConnectorTarget) target;
				try {
					encryptTargetParams(connectorTarget);
				} catch (SandboxNotFoundException | SandboxItemNotFoundException exc) {
					if (!lenient) {
						throw exc;
					} else {
						LOGGER.atWarn().withThrowable(exc).log("Could not encrypt data connector parameters.");
					}
				}
			}
			
			wranglerPersistence.saveTarget(user, sandbox, target);
		}
		return buildTargetEntry(user, sandbox, target);
	}
	
	/**
	 * New jobs get a fresh id and creation time; updateJob later keeps the stored creation time
	 * over any incoming one.
	 */
	public WJob createJob(User user, Sandbox sandbox, WJob job) {
		job.setId(randomId());
		job.setCreated(OffsetDateTime.now());
		return saveJob(user, sandbox, job, false);
	}
	
	/**
	 * Keeps the job's own id. When an existing job is overwritten, the stored id is used and
	 * updateJob keeps the stored creation time.
	 */
	public WJob createJob(User user, Sandbox sandbox, WJob job, boolean overwrite) {
		return saveJob(user, sandbox, job, overwrite);
	}
	
	/**
	 * An existing definition with overwrite off throws; with overwrite on, the stored id is
	 * adopted and updateJob handles the rename. Otherwise the job is saved as a new file. Returns
	 * the same job instance.
	 */
	private WJob saveJob(User user, Sandbox sandbox, WJob job, boolean overwrite) {
		String definitionFilePath = jobFilePath(job);
		SandboxItem item = localSandboxManager.getSandboxItem(user, sandbox, definitionFilePath);
		if (item.exists()) {
			if (!overwrite) {
				throw new SandboxItemAlreadyExistsException(item, "Cannot create job, job with name '" + job.getName() + "' already exists");
			} else {
				job.setId(wranglerPersistence.loadJobFile(user, sandbox, definitionFilePath).getId());
				updateJob(user, sandbox, job);
			}
		} else {
			wranglerPersistence.saveJob(user, sandbox, job);
		}
		return job;
	}
	
	/**
	 * Sheet names are read from the workbook again on every reload, so the entry reflects its
	 * current sheets. An unknown name yields an entry that wraps null with lastModified 0.
	 */
	public SourceItem reloadSource(User user, Sandbox sandbox, String sourceName) {
		WSource source = wranglerPersistence.findSource(user, sandbox, sourceName);
		
		// if it is Excel file, retrieve sheet names
		if (source instanceof WExcelSource) {
			((WExcelSource)source).loadSheetNames(sandboxUrl(sandbox));
		}
		
		return buildSourceEntry(user, sandbox, source);
	}
	
	/**
	 * An unknown name yields a TargetItem that wraps null with lastModified 0, not null.
	 */
	public TargetItem loadTarget(User user, Sandbox sandbox, String targetName) {
		return buildTargetEntry(user, sandbox, wranglerPersistence.findTarget(user, sandbox, targetName));
	}
	
	public WJob loadJob(User user, Sandbox sandbox, String jobId) {
		return wranglerPersistence.findJob(user, sandbox, jobId);
	}
	
	/**
	 * LinkedHashMap keeps the result in the order the sandboxes were given.
	 */
	public Map<Sandbox, List<SourceItem>> listSources(User user, List<Sandbox> sandboxes) {
		Map<Sandbox, List<SourceItem>> map = new LinkedHashMap<>();
		for (Sandbox sandbox : sandboxes) {
			map.put(sandbox, listSourcesIn(user, sandbox));
		}
		return map;
	}

	/**
	 * Only names with the source extension are read. A definition that fails with
	 * CloverServerException is logged through the store and left out, so one broken file does not
	 * fail the whole listing.
	 */
	private List<SourceItem> listSourcesIn(User user, Sandbox sandbox) {
		List<SourceItem> dataList = new ArrayList<>();
		for (String name : localSandboxManager.getSandboxItemNames(user, sandbox, SOURCE_DIR_PREFIX)) {
			if (!name.endsWith("." + FileType.WRANGLER_SOURCE.getExtension())) {
				continue;
			}
			String definitionFilePath = SOURCE_DIR_PREFIX + name;
			try {
				dataList.add(buildSourceEntry(user, sandbox, wranglerPersistence.loadSourceFile(sandbox, definitionFilePath)));
			} catch (CloverServerException exc) {
				//source is broken - log a message and skip it
				wranglerPersistence.logLoadError(sandbox, definitionFilePath, exc);
			}
		}
		return dataList;
	}
	
	public Map<Sandbox, List<TargetItem>> listTargets(User user, List<Sandbox> sandboxes) {
		Map<Sandbox, List<TargetItem>> map = new LinkedHashMap<>();
		for (Sandbox sandbox : sandboxes) {
			map.put(sandbox, listTargetsIn(user, sandbox));
		}
		return map;
	}

	/**
	 * Same scheme as listSourcesIn, applied to target definitions in the target directory.
	 */
	private List<TargetItem> listTargetsIn(User user, Sandbox sandbox) {
		List<TargetItem> dataList = new ArrayList<>();
		for (String name : localSandboxManager.getSandboxItemNames(user, sandbox, TARGET_DIR_PREFIX)) {
			if (!name.endsWith("." + FileType.WRANGLER_TARGET.getExtension())) {
				continue;
			}
			String definitionFilePath = TARGET_DIR_PREFIX + name;
			try {
				dataList.add(buildTargetEntry(user, sandbox, wranglerPersistence.loadTargetFile(sandbox, definitionFilePath)));
			} catch (CloverServerException exc) {
				// target is broken - log a message and skip it
				wranglerPersistence.logLoadError(sandbox, definitionFilePath, exc);
			}
		}
		return dataList;
	}

	public Map<Sandbox, List<WJob>> listJobs(User user, List<Sandbox> sandboxes) {
		Map<Sandbox, List<WJob>> map = new LinkedHashMap<>();
		for (Sandbox sandbox : sandboxes) {
			map.put(sandbox, listJobsIn(user, sandbox));
		}
		return map;
	}
	
	/**
	 * Same scheme as listSourcesIn for job definitions; jobs are returned as loaded, without
	 * resolving their references.
	 */
	private List<WJob> listJobsIn(User user, Sandbox sandbox) {
		List<WJob> dataList = new ArrayList<>();
		for (String name : localSandboxManager.getSandboxItemNames(user, sandbox, JOB_DIR_PREFIX)) {
			if (!name.endsWith("." + FileType.WRANGLER_JOB.getExtension())) {
				continue;
			}
			String definitionFilePath = JOB_DIR_PREFIX + name;
			try {
				dataList.add(wranglerPersistence.loadJobFile(user, sandbox, definitionFilePath));
			} catch (CloverServerException exc) {
				// job is broken - log a message and skip it
				wranglerPersistence.logLoadError(sandbox, definitionFilePath, exc);
			}
		}
		return dataList;
	}

	/**
	 * Definition paths depend only on the name, so renaming a source changes its file. Example: a
	 * source named sales maps to SOURCE_DIR_PREFIX + "sales." + the source extension.
	 */
	public static String sourceFilePath(WSource source) {
		return SOURCE_DIR_PREFIX + source.getName() + "." + FileType.WRANGLER_SOURCE.getExtension();
	}

	public static String targetFilePath(WTarget target) {
		return TARGET_DIR_PREFIX + target.getName() + "." + FileType.WRANGLER_TARGET.getExtension();
	}

	public static String jobFilePath(WJob job) {
		return JOB_DIR_PREFIX + job.getName() + "." + FileType.WRANGLER_JOB.getExtension();
	}

	@SuppressFBWarnings("BC_UNCONFIRMED_CAST")
	public SourceItem updateSource(User user, Sandbox sandbox, WSource newSource, boolean lenient) {
		WSource oldSource = wranglerPersistence.findSource(user, sandbox, newSource.getId());
		if (oldSource == null) {
			return null;
		}
		boolean isOldSourceFileSource = oldSource instanceof WFileSource;
		boolean isNewSourceFileSource = newSource instanceof WFileSource;
		// Switching between a file source and any other kind of source is rejected in either
		// direction.
		if (isOldSourceFileSource != isNewSourceFileSource) {
			throw new UnsupportedOperationException("Changing of source type is not implemented");
		}
		if (isOldSourceFileSource && isNewSourceFileSource) {
			String oldRawFileUrl = ((WFileSource) oldSource).getRawFilePath();
			String newRawFileUrl = ((WFileSource) newSource).getRawFilePath();
			if (!oldRawFileUrl.equals(newRawFileUrl)) {
				//checking if not overwriting an existing file:
				SandboxItem item = localSandboxManager.getSandboxItem(user, sandbox, newRawFileUrl);
				if (item.exists()) {
					throw new SandboxItemAlreadyExistsException(item, "Cannot rename source, data file '" + newRawFileUrl + "' already exists");
				}
				// The raw data file is moved to its new path before the definition is rewritten,
				// so the saved definition points at an existing file.
				localSandboxManager.moveSandboxFile(sandbox, oldRawFileUrl, sandbox, newRawFileUrl, true);
			}
		}
		if (!oldSource.getName().equals(newSource.getName())) {
			String definitionFilePath = sourceFilePath(newSource);
			//checking if not overwriting an existing source:
			SandboxItem item = localSandboxManager.getSandboxItem(user, sandbox, definitionFilePath);
			if (item.exists()) {
				throw new SandboxItemAlreadyExistsException(item, "Cannot rename source, source with name '" + newSource.getName() + "' already exists");
			}
			// The old definition file is removed; saveSource below writes the new one under the
			// new name.
			localSandboxManager.deleteSandboxFile(user, sandbox, sourceFilePath(oldSource));
		}
		if (newSource instanceof WConnectorSource) {
			WConnectorSource connectorSource = (WConnectorSource) newSource;
			try {
				encryptSourceParams(connectorSource);
			} catch (SandboxNotFoundException | SandboxItemNotFoundException exc) {
				if (!lenient) {
					throw exc;
				} else {
					LOGGER.atWarn().withThrowable(exc).log("Could not encrypt data connector parameters.");
				}
			}
		}
		wranglerPersistence.saveSource(user, sandbox, newSource);
		
		// if it is Excel file, retrieve sheet names
		if (newSource instanceof WExcelSource) {
			((WExcelSource)newSource).loadSheetNames(sandboxUrl(sandbox));
		}
		
		// The cache is cleared for the new source, and then for the old source with its id set to
		// null, which per the inline note reaches every file generated for it.
		invalidateSourceCache(sandbox, newSource);
		oldSource.setId(null); //invalid all old generated files
		invalidateSourceCache(sandbox, oldSource);
		
		return buildSourceEntry(user, sandbox, newSource);
	}
	
	/**
	 * Applies an edited target over the stored one found by id, and returns null when none is
	 * found. Output and metadata files move only for file-based targets, while the rejects file
	 * moves for every kind. Each move first checks that its destination does not exist.
	 */
	public TargetItem updateTarget(User user, Sandbox sandbox, WTarget target, boolean lenient) {
		WTarget oldTarget = wranglerPersistence.findTarget(user, sandbox, target.getId());
		if (oldTarget == null) {
			return null;
		}
		if (oldTarget.isFileBased() != target.isFileBased()) {
			throw new UnsupportedOperationException("Changing of target type is not implemented");
		}
		if (oldTarget.isFileBased() && target.isFileBased()) {
			String oldRawFileUrl = oldTarget.asFileTarget().getRawOutputFilePath();
			String newRawFileUrl = target.asFileTarget().getRawOutputFilePath();
			if (!oldRawFileUrl.equals(newRawFileUrl)) {
				//checking if not overwriting an existing file:
				SandboxItem item = localSandboxManager.getSandboxItem(user, sandbox, newRawFileUrl);
				if (item.exists()) {
					throw new SandboxItemAlreadyExistsException(item, "Cannot rename target, data file '" + newRawFileUrl + "' already exists");
				}
				localSandboxManager.moveSandboxFile(sandbox, oldRawFileUrl, sandbox, newRawFileUrl, true);
			}
			String oldRawMetadataFileUrl = oldTarget.asFileTarget().getRawMetadataFilePath();
			String newRawMetadataFileUrl = target.asFileTarget().getRawMetadataFilePath();
			if (!oldRawMetadataFileUrl.equals(newRawMetadataFileUrl)) {
				//checking if not overwriting an existing file:
				SandboxItem item = localSandboxManager.getSandboxItem(user, sandbox, newRawMetadataFileUrl);
				if (item.exists()) {
					throw new SandboxItemAlreadyExistsException(item, "Cannot rename target, metadata file '" + newRawMetadataFileUrl + "' already exists");
				}
				localSandboxManager.moveSandboxFile(sandbox, oldRawMetadataFileUrl, sandbox, newRawMetadataFileUrl, true);
			}
		}
		String oldRawRejectsFileUrl = oldTarget.getRawRejectsFilePath();
		String newRawRejectsFileUrl = target.getRawRejectsFilePath();
		if (!oldRawRejectsFileUrl.equals(newRawRejectsFileUrl)) {
			//checking if not overwriting an existing file:
			SandboxItem item = localSandboxManager.getSandboxItem(user, sandbox, newRawRejectsFileUrl);
			if (item.exists()) {
				throw new SandboxItemAlreadyExistsException(item, "Cannot rename target, rejects file '" + newRawRejectsFileUrl + "' already exists");
			}
			localSandboxManager.moveSandboxFile(sandbox, oldRawRejectsFileUrl, sandbox, newRawRejectsFileUrl, true);
		}
		if (!oldTarget.getName().equals(target.getName())) {
			String definitionFilePath = targetFilePath(target);
			//checking if not overwriting an existing target:
			SandboxItem item = localSandboxManager.getSandboxItem(user, sandbox, definitionFilePath);
			if (item.exists()) {
				throw new SandboxItemAlreadyExistsException(item, "Cannot rename target, target with name '" + target.getName() + "' already exists");
			}
			localSandboxManager.deleteSandboxFile(user, sandbox, targetFilePath(oldTarget));
		}
		if (target instanceof WConnectorTarget) {
			WConnectorTarget connectorTarget = (WConnectorTarget) target;
			try {
				encryptTargetParams(connectorTarget);
			} catch (SandboxNotFoundException | SandboxItemNotFoundException exc) {
				if (!lenient) {
					throw exc;
				} else {
					LOGGER.atWarn().withThrowable(exc).log("Could not encrypt data connector parameters.");
				}
			}
		}
		wranglerPersistence.saveTarget(user, sandbox, target);
		return buildTargetEntry(user, sandbox, target);
	}
	
	/**
	 * Renames the definition file when the name changed, after checking that the new name is free.
	 * The stored creation time is kept whatever the caller sent; returns null for an unknown id.
	 */
	public WJob updateJob(User user, Sandbox sandbox, WJob job) {
		WJob oldJob = wranglerPersistence.findJob(user, sandbox, job.getId());
		if (oldJob == null) {
			return null;
		}
		if (!oldJob.getName().equals(job.getName())) {
			String definitionFilePath = jobFilePath(job);
			//checking if not overwriting an existing job:
			SandboxItem item = localSandboxManager.getSandboxItem(user, sandbox, definitionFilePath);
			if (item.exists()) {
				throw new SandboxItemAlreadyExistsException(item, "Cannot rename job, job with name '" + job.getName() + "' already exists");
			}
			localSandboxManager.deleteSandboxFile(user, sandbox, jobFilePath(oldJob));
		}
		job.setCreated(oldJob.getCreated());
		wranglerPersistence.saveJob(user, sandbox, job);
		return job;
	}
	
	/**
	 * Deletes a source in given {@link Sandbox} with given name.
	 */
	public WSource deleteSource(User user, Sandbox sandbox, String sourceName) {
		WSource source = wranglerPersistence.findSource(user, sandbox, sourceName);
		if (source == null) {
			return null;
		}
		Response deleteResponse = localSandboxManager.deleteSandboxFile(user, sandbox, sourceFilePath(source));
		if (!deleteResponse.isOk()) {
			throw new CloverServerException("Failed to delete source: " + Msg.getFirstErrorMessage(deleteResponse));
		}
		if (source instanceof WFileSource) {
			localSandboxManager.deleteSandboxFile(user, sandbox, ((WFileSource) source).getRawFilePath());
		}
		invalidateSourceCache(sandbox, source);
		source.setId(null); //invalid all old generated files
		invalidateSourceCache(sandbox, source);
		
		return source;
	}
	
	/**
	 * Deletes a target in given {@link Sandbox} with given name.
	 */
	public WTarget deleteTarget(User user, Sandbox sandbox, String targetName) {
		WTarget target = wranglerPersistence.findTarget(user, sandbox, targetName);
		if (target == null) {
			return null;
		}
		Response deleteResponse = localSandboxManager.deleteSandboxFile(user, sandbox, targetFilePath(target));
		if (!deleteResponse.isOk()) {
			throw new CloverServerException("Failed to delete target: " + Msg.getFirstErrorMessage(deleteResponse));
		}
		deleteTargetFiles(target, user, sandbox, targetName);
		
		return target;
	}
	
	/**
	 * File-based targets lose their output and metadata files; every target loses its rejects
	 * file.
	 */
	private void deleteTargetFiles(WTarget target, User user, Sandbox sandbox, String targetName) {
		if (target.isFileBased()) {
			localSandboxManager.deleteSandboxFile(user, sandbox, target.asFileTarget().getRawOutputFilePath());
			localSandboxManager.deleteSandboxFile(user, sandbox, target.asFileTarget().getRawMetadataFilePath());
		}
		localSandboxManager.deleteSandboxFile(user, sandbox, target.getRawRejectsFilePath());
	}
	
	/**
	 * Deletes a job in given {@link Sandbox} with given id.
	 */
	public WJob deleteJob(User user, Sandbox sandbox, String jobId) {
		WJob job = wranglerPersistence.findJob(user, sandbox, jobId);
		if (job == null) {
			return null;
		}
		Response deleteResponse = localSandboxManager.deleteSandboxFile(user, sandbox, jobFilePath(job));
		if (!deleteResponse.isOk()) {
			throw new CloverServerException("Failed to delete job: " + Msg.getFirstErrorMessage(deleteResponse));
		}
		
		return job;
	}

	public List<StepDescriptor> getStepDescriptors() {
		return StepRepository.getStepDescriptorsByCategoryAndLabel();
	}

	/**
	 * lastModified is the newer of the definition time and the raw data file time. Example: a
	 * definition at 1000 and data at 1500 give 1500. If the definition item is null, the data time
	 * is used. A null source gives a plain SourceItem with 0.
	 */
	private SourceItem buildSourceEntry(User user, Sandbox sandbox, WSource source) {
		long lastModified = 0;
		if (source != null) {
			SandboxItem item = localSandboxManager.getSandboxItem(user, sandbox, sourceFilePath(source));
			if (item != null) {
				lastModified = item.getLastModified();
			}
			if (source instanceof WFileSource) {
				SandboxItem dataItem = localSandboxManager.getSandboxItem(user, sandbox, ((WFileSource) source).getRawFilePath());
				if (dataItem != null && (item == null || dataItem.getLastModified() > lastModified)) {
					lastModified = dataItem.getLastModified();
				}
				Long dataSize = dataItem != null ? dataItem.getSize() : null;
				return new FileSourceItem((WFileSource) source, lastModified, dataSize);
			} else if (source instanceof WConnectorSource) {
				return new ConnectorSourceItem((WConnectorSource) source, lastModified);
			}
		}
		return new SourceItem(source, lastModified);
	}
	
	/**
	 * Unlike sources, a file target's output time is used only when the definition item is null,
	 * not when it is newer.
	 */
	private TargetItem buildTargetEntry(User user, Sandbox sandbox, WTarget target) {
		long lastModified = 0;
		if (target != null) {
			SandboxItem item = localSandboxManager.getSandboxItem(user, sandbox, targetFilePath(target));
			if (item != null) {
				lastModified = item.getLastModified();
			}
			if (target instanceof WFileTarget) {
				SandboxItem dataItem = localSandboxManager.getSandboxItem(user, sandbox, ((WFileTarget) target).getRawOutputFilePath());
				if (dataItem != null && item == null) {
					lastModified = dataItem.getLastModified();
				}
				return new FileTargetItem((WFileTarget) target, lastModified);
			} else if (target instanceof WConnectorTarget) {
				return new ConnectorTargetItem((WConnectorTarget) target, lastModified);
			}
		}
		return new TargetItem(target, lastModified);
	}

	private String randomId() {
		return UUID.randomUUID().toString();
	}
	
	/**
	 * Returns canonical URL string of a workspace ({@link SandboxUrlUtils#getSandboxUrl(String)}).
	 */
	public String sandboxUrlString(Sandbox sandbox) {
		return sandboxUrl(sandbox).toString();
	}
	
	/**
	 * The workspace URL is built from the sandbox code; a MalformedURLException is rethrown as an
	 * unchecked JetelRuntimeException.
	 */
	private URL sandboxUrl(Sandbox sandbox) {
		try {
			return SandboxUrlUtils.getSandboxUrl(sandbox.getCode());
		} catch (MalformedURLException e) {
			throw new JetelRuntimeException("Cannot construct URL of workspace", e);
		}
	}
	
	/**
	 * Stage 1 with step 0 asks for data before any step. findPreviewStep finds no element and
	 * falls back to stage 1, step 0, which is the raw source output.
	 */
	private PreviewRequest createPreviewRequest(User user, Sandbox sandbox, WSource source, int recordLimit) {
		WJob dummyJob = new WJob("Source preview job");
		dummyJob.addSources(source);
		dummyJob.addStages(new WStage("dummy stage"));
		dummyJob.setFormatTable(new WFormatTable());
		
		return buildPreview(user, sandbox, dummyJob, 1, 0, recordLimit);
	}
	
	@SuppressFBWarnings("BC_UNCONFIRMED_CAST_OF_RETURN_VALUE")
	private PreviewRequest buildPreview(User user, Sandbox sandbox, WJob job, int stageNumber, int stepNumber, int recordLimit) {
		// 888888888 marks the preview of the data target
		boolean isDataTarget = stageNumber == 888888888;
		//resolve job references
		resolveReferences(user, sandbox, job, false, !isDataTarget);
		job.init();

		//check permissions of connectors
		for (WSourceReference source : job.getSources()) {
			((WSource) source).setRecordLimit(recordLimit);
			if (source instanceof WConnectorSource) {
				checkSourcePermission(user, (WConnectorSource) source, true);
				
				//load connector metadata (for later)
				loadConnectorMetadata((WDataConnector) source);
			}
		}

		int technicalStepNumber = -1;
		DataRecordMetadata connectorMetadata = null; // to be used to detect metadata for preview of whole dataset
		
		// For the data target, the first connector target decides: its metadata goes on the first
		// target mapper and the position becomes the marker. Without a connector target, the
		// preview falls back to the last non-visual element of the last stage, or to step 0 when
		// there is none.
		if (isDataTarget) {
			for (WTargetReference target : job.getTargets()) {
				if (target instanceof WConnectorTarget) {
					checkTargetPermission(user, (WConnectorTarget) target, true);
					
					// load connector metadata
					connectorMetadata = loadConnectorMetadata((WDataConnector) target);
					break;
				}
			}
			
			if (connectorMetadata != null) {
				// set connector's metadata to the first target mapper
				job.getTargetMappers().get(0).setTargetMetadata(connectorMetadata);
				
				// we show all data & metadata on the data target marker step number
				stepNumber = 888888888;
				technicalStepNumber = 888888888;
			} else {
				// Example: if the last stage is number 3 and its elements are 1 to 4 with element
				// 4 visual-only, the preview targets stage 3, step 3.
				WStage lastStage = job.getStages().get(job.getStages().size() - 1);
				stageNumber = lastStage.getNumber();
				
				stepNumber = 0;
				if (!lastStage.getFlattenedElements().isEmpty()) {
					for (int i = lastStage.getFlattenedElements().size() - 1; i >= 0; i--) {
						WStageElement element = lastStage.getFlattenedElements().get(i);
						if (!element.isVisualOnly()) {
							stepNumber = element.getNumber();
							break;
						}
					}
				}
			}
		}
		// Every position except the connector target is normalized by findPreviewStep to the
		// nearest enabled, non-visual step at or before it. When there is none, the preview shows
		// stage 1, step 0.
		if (connectorMetadata == null) {
			WStep step = findPreviewStep(job, stageNumber, stepNumber);
			if (step != null) {
				stageNumber = step.getStage().getNumber();
				stepNumber = step.getNumber();
				technicalStepNumber = step.getTechnicalNumber();
			} else {
				stageNumber = 1;
				technicalStepNumber = stepNumber = 0;
			}
		}

		//check permissions of connectors up to the execution point
		for (WStage stage : job.getStages()) {
			if (stage.getNumber() > stageNumber) {
				break;
			}
			for (WStep step : stage.getFlattenedSteps()) {
				if (stage.getNumber() == stageNumber && step.getTechnicalNumber() > technicalStepNumber) {
					break;
				}
				if (step.usesSources() && step.isEnabled()) {
					for (WSourceReference source : step.asSourceStep().getSources()) {
						if (source instanceof WConnectorSource) {
							checkSourcePermission(user, (WConnectorSource) source, true);
							
							//load connector metadata (for later)
							loadConnectorMetadata((WDataConnector) source);
						}
					}
				}
			}
		}
		
		//convert model to in-memory model
		SourceCacheManager cacheManager = isSourceCacheEnabled() ? new SourceCacheManager(sandbox, localSandboxManager) : null;
		JobModelConverter.JobConversionResult result = job.convertForPreview(metadataProvider, sandboxUrlString(sandbox), stageNumber, technicalStepNumber, cacheManager);
		if (!result.isOk()) {
			throw result.getException();
		}
		MSubgraph subgraph = result.getGraph();
		
		// The captured edge id is built from the stage and step numbers. The data target marker
		// adds a suffix that selects the edge leading into the subgraph output.
		String edgeId = GraphModelUtils.constructEdgeId(stageNumber, stepNumber);
		if (stepNumber == 888888888) {
			edgeId += "__toSubgraphOutput"; 
		}
		
		// When not in development mode, exactly one edge is debugged, and an id missing from the
		// subgraph is reported as an invalid stage or step.
		if (isDevelopmentMode()) {
			//debug all the edges (for preview testing purposes)
			GraphModelUtils.debugAllEdges(subgraph, EdgeDebugMode.ALL);
		} else {
			//debug only edges required by endpoints
			MEdge debugEdge = subgraph.getEdge(edgeId);
			if (debugEdge == null) {
				throw new IllegalArgumentException("Cannot find edge for stage: " + stageNumber + ", step: " + stepNumber);
			}
			debugEdge.setDebugMode(EdgeDebugMode.ALL);
		}
		
		//persist the graph
		String graphFilePath = ProjectDirs.GRAPH_DIR.getDefaultValue() + "/" + randomId() + "__randomPreview.sgrf";
		subgraph.persistToFile(localSandboxManager.getLocalFile(sandbox, graphFilePath));
		
		// Runs on the current cluster node as hidden, non-queueable execution with edge debugging
		// on, so that loadPreviewData can read the marked edge.
		GraphExecutionCommand previewCommand = new GraphExecutionCommand("Wrangler source preview", clusterInfoGatherer.getNodeId(), sandbox.getCode(), graphFilePath, null, null, false, null, null, null);
		previewCommand.setEdgeDebugging(true);
		previewCommand.setHiddenExecution(true);
		previewCommand.setQueueable(false);
		
		return new PreviewRequest(user, sandbox, previewCommand, edgeId, stageNumber, technicalStepNumber, recordLimit);
	}
	
	/**
	 * Walks backwards from the requested element, skipping disabled and visual-only elements and
	 * entering enabled, non-empty step groups at their last inner step. The index arithmetic needs
	 * each group followed directly by its inner steps. Example: elements A, G, g1, g2 with G
	 * holding two steps, a request for step 2 and g1, g2 disabled give the path 2, 4, 3, 1, which
	 * returns A.
	 */
	private WStep findPreviewStep(WJob job, int stageNumber, int stepNumber) {
		if (stageNumber <= 0) {
			// Stage numbers start at 1. Stage 0 or a negative stage is rejected.
			throw new IllegalArgumentException("Stage 0 does not exist");
		}
		// go backwards from specified step to find enabled step to show data after
		while (stageNumber > 0) {
			while (stepNumber > 0) {
				WStageElement element = job.getStages().get(stageNumber - 1).getFlattenedElements().get(stepNumber - 1);
				if (element.isEnabled()) {
					// step enabled - either show result of the step, or in case of step group, visit the inner steps
					if (element instanceof WStepGroup) {
						WStepGroup group = (WStepGroup) element;
						int groupSize = group.getSteps().size();
						if (groupSize > 0) {
							stepNumber += groupSize; // continue with the last inner step of the group
							continue;
						} // else continue iterating to step group
					} else if (element instanceof WStep) {
						if (!element.isVisualOnly()) {
							return (WStep) element;
						} else {
							// visual steps doesn't have preview and its enabled only for visual purposes
							// so the current preview shows prev step
						}
					}
				}  else {
					// ignore disabled steps
				}
				if (--stepNumber > 0 && job.getStages().get(stageNumber - 1).getFlattenedElements().get(stepNumber - 1) instanceof WStepGroup) {
					stepNumber--; // internal step group elements need to skip the group step, otherwise infinite loop
				}
			}
			// Once stage 1 is exhausted, the search stops. Otherwise it continues from the last
			// element of the previous stage.
			if (stageNumber == 1) {
				break;
			}
			stageNumber--;
			stepNumber = job.getStages().get(stageNumber - 1).getFlattenedElements().size();
		}
		// job has no enabled step
		return null;
	}
	
	private void resolveJobReferences(User user, Sandbox sandbox, WJob job) {
		resolveJobReferences(user, sandbox, job, false);
	}
	
	private void resolveJobReferences(User user, Sandbox sandbox, WJob job, boolean allowInvalid) {
		resolveReferences(user, sandbox, job, allowInvalid, allowInvalid);
	}
	
	/**
	 * Replaces unloaded job-level source and target references with the stored definitions found
	 * by id. A missing one is kept as a reference when allowed, and otherwise fails with
	 * CloverServerException. Step sources never fail: each gets the stored definition when found,
	 * and otherwise the reference itself.
	 */
	private void resolveReferences(User user, Sandbox sandbox, WJob job, boolean allowMissingSource, boolean allowMissingTarget) {
		List<WSourceReference> refs = new ArrayList<>();
		for (WSourceReference source : job.getSources()) {
			if (source.isLoaded()) {
				refs.add(source);
			} else {
				WSource globalSource = wranglerPersistence.findSource(user, sandbox, source.getId());
				if (globalSource != null) {
					refs.add(globalSource);
				} else if (allowMissingSource) {
					refs.add(source);
				} else {
					throw new CloverServerException("Cannot find source with id " + source.getId());
				}
			}
		}
		// The replacement lists are built first and then swapped in, so the job's lists are not
		// changed while they are being iterated.
		job.getSources().clear();
		job.getSources().addAll(refs);
		
		for (WStage stage : job.getStages()) {
			for (WStep step : stage.getFlattenedSteps()) {
				if (step.usesSources()) {
					for (WSourceReference source : step.asSourceStep().getSourceReferences()) {
						WSource globalSource = wranglerPersistence.findSource(user, sandbox, source.getId());
						if (globalSource != null) {
							step.asSourceStep().addSource(globalSource);
						} else {
							step.asSourceStep().addSource(source); // overwrite references
						}
					}
				}
			}
		}
		
		List<WTargetReference> targets = new ArrayList<>();
		for (WTargetReference target : job.getTargets()) {
			if (target.isLoaded()) {
				targets.add(target);
			} else {
				WTarget globalTarget = wranglerPersistence.findTarget(user, sandbox, target.getId());
				if (globalTarget != null) {
					targets.add(globalTarget);
				} else if (allowMissingTarget) {
					targets.add(target);
				} else {
					throw new CloverServerException("Cannot find target with id " + target.getId());
				}
			}
		}
		job.getTargets().clear();
		job.getTargets().addAll(targets);
	}
	
	/**
	 * Loads the job referenced by the execution command of the given environment.
	 */
	public void loadExecution(WranglerRuntimeEnvironment runtimeEnvironment) {
		String jobFile = runtimeEnvironment.getWranglerExecutionCommand().getJobFile();
		WJob job = wranglerPersistence.loadJobFile(runtimeEnvironment.getUser(), runtimeEnvironment.getSandbox(), jobFile);
		runtimeEnvironment.getRunRecord().setJobFile(jobFile);
		runtimeEnvironment.setJob(job);
		wranglerPersistence.saveLastRun(runtimeEnvironment.getJob().getId(), runtimeEnvironment.getRunRecord());
		
		JobManager.JOB_LOGGER.info("Job found and loaded: {} ", jobFile);
	}

	/**
	 * Converts the job from environment into a graph model.
	 */
	public void convertJobForExecution(WranglerRuntimeEnvironment runtimeEnvironment) {
		final long beginTime = System.currentTimeMillis();

		Sandbox sandbox = runtimeEnvironment.getSandbox();
		WJob job = runtimeEnvironment.getJob();
		resolveJobReferences(runtimeEnvironment.getUser(), sandbox, job);
		job.init();
		checkJobConnectors(runtimeEnvironment.getUser(), job, true);
		JobManager.JOB_LOGGER.info("External references in job loaded");

		final JobModelConverter.JobConversionResult conversionResult;
		final boolean dryRun = runtimeEnvironment.getWranglerExecutionCommand().isDryRun();
		if (dryRun) {
			JobManager.JOB_LOGGER.info("Converting job for dry run");
			conversionResult = job.convertForDryRun(metadataProvider, sandboxUrlString(sandbox));
		} else {
			JobManager.JOB_LOGGER.info("Converting job for full execution");
			conversionResult = job.convert(metadataProvider, sandboxUrlString(sandbox));
		}
		// store tracking information if any
		runtimeEnvironment.createInitialTracking(conversionResult, libraryManager, dryRun);
		if (!conversionResult.isOk()) {
			throw conversionResult.getException();
		}
		MSubgraph subgraph = conversionResult.getGraph();
		
		//debug all the edges
		GraphModelUtils.debugAllEdges(subgraph, EdgeDebugMode.ALL);
		JobManager.JOB_LOGGER.info("Job translated to in-memory graph model");

		//persist the graph
		final String graphFilePath = "graph/" + runtimeEnvironment.getRunRecord().getId() + "__execution.sgrf";
		subgraph.persistToFile(localSandboxManager.getLocalFile(sandbox, graphFilePath));
		JobManager.JOB_LOGGER.info("Graph model persisted to temporary .sgrf file '{}'", graphFilePath);
		
		runtimeEnvironment.setGeneratedGraphFilePath(graphFilePath);
		JobManager.JOB_LOGGER.info("Job translation done in {}ms", System.currentTimeMillis() - beginTime);
	}
	
	/**
	 * References resolve strictly and subgraph metadata is loaded for connectors, without
	 * permission checks, before the archive manager writes the export.
	 */
	public void exportJob(User user, Sandbox sandbox, WJob job, boolean includeData, OutputStream out) {
		resolveJobReferences(user, sandbox, job);
		job.init();
		checkJobConnectors(user, job, false);
		wranglerExportImport.exportJob(user, sandbox, job, includeData, out);
	}
	
	public Response<WJob> importJob(User user, Sandbox sandbox, InputStream in, boolean overwriteTarget) {
		return wranglerExportImport.importJob(user, sandbox, in, overwriteTarget);
	}
	
	/**
	 * Assign new generated id to source, targets and job files inside a job archive 
	 */
	public void regenerateIds(JobArchive jobArchive) {
		//renaming source files
		for (WSourceReference ref : jobArchive.getSources()) {
			jobArchive.renameSource(ref.getId(), randomId());
		}
		//renaming target files
		for (WTargetReference ref : jobArchive.getTargets()) {
			jobArchive.renameTarget(ref.getId(), randomId());
		}
		//renaming job file
		jobArchive.getJob().setId(randomId());
	}
	
	/**
	 * Fetches the last runs for all job ids across sandboxes in one store call, then resolves each
	 * job's references leniently and refreshes its record. The store must return at most one run
	 * per job id, because Collectors.toMap throws IllegalStateException on a duplicate key. Jobs
	 * without a run map to null.
	 */
	public Map<Sandbox, Map<WJob, RunRecord>> lastRunRecords(User user, Map<Sandbox, List<WJob>> jobs) {
		// load all run records in one batch
		Map<String, RunRecord> records = wranglerPersistence.findLastRuns(
				jobs
					.values().stream()
					.flatMap(list -> list.stream())
					.map(job -> job.getId())
					.collect(Collectors.toList()))
				.stream()
				.collect(Collectors.toMap(WranglerJobLastRun::getJobId, WranglerJobLastRun::getRunRecord));
		
		Map<Sandbox, Map<WJob, RunRecord>> result = new HashMap<>();
		for (Map.Entry<Sandbox, List<WJob>> entry : jobs.entrySet()) {
			Sandbox sandbox = entry.getKey();
			List<WJob> sJobs = entry.getValue();
			
			Map<WJob, RunRecord> sJobMap = new HashMap<>();
			
			for (WJob job : sJobs) {
				resolveJobReferences(user, sandbox, job, true);
				sJobMap.put(job, refreshRunRecord(records.get(job.getId())));
			}
			
			result.put(sandbox, sJobMap);
		}
		
		return result;
	}
	
	/**
	 * runRecord stays null when the job has no stored last run.
	 */
	public static class JobLookupResult {
		public Sandbox sandbox;
		public WJob job;
		public RunRecord runRecord;
	}
	
	/**
	 * Returns the first sandbox in list order that holds the job id, with references resolved
	 * leniently and the last run refreshed; returns null if no sandbox has it.
	 */
	public JobLookupResult findJobInSandboxes(User user, List<Sandbox> sandboxes, String jobId) {
		for (Sandbox sandbox : sandboxes) {
			WJob job = loadJob(user, sandbox, jobId);
			if (job != null) {
				resolveJobReferences(user, sandbox, job, true);
				
				JobLookupResult lookupResult = new JobLookupResult();
				lookupResult.job = job;
				lookupResult.sandbox = sandbox;
				
				List<WranglerJobLastRun> records = wranglerPersistence.findLastRuns(Collections.singletonList(jobId));
				if (records.size() > 0) {
					lookupResult.runRecord = refreshRunRecord(records.get(0).getRunRecord());
				}
				
				return lookupResult;
			}
		}
		return null;
	}
	
	/**
	 * Plugin functions come first, then hardcoded ones. A plugin parameter without a name becomes
	 * arg plus its index; for example, an unnamed third parameter becomes arg2.
	 */
	public List<FunctionSignature> getWranglerFunctions() {
		List<FunctionSignature> signatures = new ArrayList<>();
		
		// CTL functions from plugins
		for (Map.Entry<?, List<TLFunctionDescriptor>> e : TLFunctionPluginRepository.getAllWranglerFunctions().entrySet()) {
			for (TLFunctionDescriptor desc : e.getValue()) {
				FunctionSignature signature = new FunctionSignature(desc.getName(), desc.getDescription(), desc.getReturnType(), desc.isVarArg());
				int i = 0;
				for (TLType param : desc.getFormalParameters()) {
					// Parameter names are read by position, in step with the formal parameter
					// types.
					String paramName = desc.getParametersNames()[i];
					if (paramName == null) {
						paramName = "arg" + i;
					}
					signature.addParameter(paramName, param);
					i++;
				}
				signatures.add(signature);
			}
		}
		
		// CTL hardcoded functions
		for (CTLHardcodedFunctions function : CTLHardcodedFunctions.values()) {
			FunctionSignature signature = new FunctionSignature(function.getName(), function.getDescription(), function.getReturnType(), false);
			int i = 0;
			for (String name : function.getParamNames()) {
				// Names and types arrays are paired by index.
				signature.addParameter(name, function.getParamTypes()[i]);
				i++;
			}
			signatures.add(signature);
		}
		
		return signatures;
	}
	
	/**
	 * A null record or one in a stop status is returned as stored. Any other record is replaced by
	 * its current status from the job manager, so running jobs show their live state.
	 */
	private RunRecord refreshRunRecord(RunRecord execution) {
		RunRecord result = execution;
		if (result != null && !result.getStatus().isStop()) {
			result = executionManager.getExecutionCurrentStatus(execution.getUser(), execution.getId(), null, false, 0).getBean();
		}
		return result;
	}
	
	public boolean isDevelopmentMode() {
		return configuration.getBooleanProperty(DEVELOPMENT_MODE_PROPERTY, false);
	}
	
	/**
	 * Counts sandboxes whose distribution type is workspace. It is synchronized so concurrent
	 * recounts don't interleave.
	 */
	public synchronized void countWorkspaces() {
		workspaceCount = localSandboxManager.getSandboxes(s -> Sandbox.DistributionType.workspace == s.getDistributionType()).size();
	}
	
	/**
	 * The count is computed on first use and refreshed only by an explicit countWorkspaces call.
	 */
	public int getWorkspaceCount() {
		if (workspaceCount == null) {
			countWorkspaces();
		}
		return workspaceCount;
	}
	
	private void checkSourcePermission(User user, WConnectorSource source, boolean overrideInspectException) {
		String sourceLibraryCode = source.getLibraryCode();
		DataConnector dataSourceConnector = libraryManager.getDataSourceConnector(sourceLibraryCode, source.getConnectorPath());
		checkConnectorPermission(user, sourceLibraryCode, dataSourceConnector, overrideInspectException);
	}
	
	private void checkTargetPermission(User user, WConnectorTarget target, boolean overrideInspectException) {
		String targetLibraryCode = target.getLibraryCode();
		DataTarget dataTargetConnector = libraryManager.getDataTargetConnector(targetLibraryCode, target.getConnectorPath());
		checkConnectorPermission(user, targetLibraryCode, dataTargetConnector, overrideInspectException);
	}
	
	/**
	 * When execute permission is missing, read permission decides the outcome. A readable
	 * connector yields ConnectorNoExecutePermissionException with the readable message when
	 * overrideInspectException is set, or the caught exception otherwise. An unreadable connector
	 * yields ConnectorNoPermissionException with that message, or with the caught exception's
	 * message.
	 */
	private void checkConnectorPermission(User user, String libraryCode, DataConnector connector, boolean overrideInspectException) throws ConnectorNoExecutePermissionException, ConnectorNoPermissionException {
		try {
			security.checkConnectorExecutePermission(user, libraryCode, connector);
		} catch (ConnectorNoExecutePermissionException excExecute) {
			// execute permission is missing - report it depending on whether the connector can at least be read
			String message = "You do not have permission to execute connector '" + connector.getName() + "'. Contact your administrator for access.";
			try {
				security.checkConnectorReadPermission(user, libraryCode, connector);
				if (overrideInspectException) {
					throw new ConnectorNoExecutePermissionException(message);
				}
				// rethrow the original
				throw excExecute;
			} catch (ConnectorNoReadPermissionException excInspect) {
				if (overrideInspectException) {
					throw new ConnectorNoPermissionException(message);
				}
				throw new ConnectorNoPermissionException(excExecute.getMessage());
			}
		}
	}
	
	/**
	 * The library connector's parameter list decides which values count as secure; the data
	 * catalog is enabled before the lookup.
	 */
	private void encryptSourceParams(WConnectorSource source) {
		dataCatalog.enable();
		DataConnector srcConnector = libraryManager.getDataSourceConnector(source.getLibraryCode(), source.getConnectorPath());
		encryptSecureParams(srcConnector.getParameters(), source.getParameters());
	}
	
	private void encryptTargetParams(WConnectorTarget target) {
		dataCatalog.enable();
		DataTarget targetConnector = libraryManager.getDataTargetConnector(target.getLibraryCode(), target.getConnectorPath());
		encryptSecureParams(targetConnector.getParameters(), target.getParameters());
	}
	
	/**
	 * Only secure parameters present in the value map are encrypted. Values are replaced in place
	 * in the caller's map, and each call encrypts whatever value is currently there.
	 */
	private void encryptSecureParams(List<GraphParameter> parameters, Map<String, String> paramValues) {
		for (GraphParameter param : parameters) {
			if (param.isSecure() && paramValues.containsKey(param.getName())) {
				String cleartext = paramValues.get(param.getName());
				String ciphertext = encryptor.encrypt(cleartext);
				paramValues.put(param.getName(), ciphertext);
			}
		}
	}
	
	/**
	 * Reads metadata from the library's connector description and stores it on the connector. For
	 * targets, it also records whether a reject port exists and throws when that is unknown
	 * (null). Returns the metadata so callers can pass it to a target mapper.
	 */
	private DataRecordMetadata loadConnectorMetadata(WDataConnector dataConnector) {
		dataCatalog.enable();
		DataRecordMetadata dataRecordMetadata = null;
		if (dataConnector instanceof WConnectorSource) {
			dataRecordMetadata = libraryManager.getDataSourceConnector(dataConnector.getLibraryCode(), dataConnector.getConnectorPath()).getMetadata();
			((WConnectorSource)dataConnector).setDataRecordMetadata(dataRecordMetadata);					
		} else {
			DataTarget dataTargetConnector = libraryManager.getDataTargetConnector(dataConnector.getLibraryCode(), dataConnector.getConnectorPath());
			dataRecordMetadata = dataTargetConnector.getMetadata();
			Boolean hasRejectPort = dataTargetConnector.getHasRejectPort();
			if (hasRejectPort == null) {
				throw new CloverServerException("Cannot analyze Data Target connector " + dataTargetConnector.getName() + " from library " + dataConnector.getLibraryCode() + ", cannot detect if reject port is present");
			}
			((WConnectorTarget)dataConnector).setSubgraphHasRejectPort(hasRejectPort);
			((WConnectorTarget)dataConnector).setDataRecordMetadata(dataRecordMetadata);
		}
		return dataRecordMetadata;
	}
	
	/**
	 * Loads the connector's subgraph from its library sandbox and derives metadata from its
	 * boundary. For a source, it uses the input edge on port 0 of the subgraph output. For a
	 * target, it uses the output edge on port 0 of the subgraph input and sets the reject flag
	 * when the subgraph output has any input ports. The graph is freed in finally, and a missing
	 * subgraph throws.
	 */
	private DataRecordMetadata loadSubgraphMetadata(WDataConnector dataConnector) {
		DataRecordMetadata dataRecordMetadata = null;
		Sandbox sandbox = localSandboxManager.getCachedSandboxByCode(dataConnector.getLibraryCode());
		TransformationGraph graph = libraryManager.createGraph(sandbox, dataConnector.getConnectorPath());
		if (graph != null) {
			try {
				final Node outputNode;
				final List<DataRecordMetadata> metadata;
				final String edgeId;
				if (dataConnector instanceof WConnectorSource) {
					// exclude reject port of subgraph
					outputNode = graph.getSubgraphOutputComponent();
					metadata = outputNode.getInMetadata();
					edgeId = outputNode.getInputPort(0).getEdge().getId();
				} else {
					outputNode = graph.getSubgraphInputComponent();
					metadata = outputNode.getOutMetadata();
					edgeId = outputNode.getOutputPort(0).getEdge().getId();				
					
					// look at ports of Subgraph Output component to detect if there is a reject port
					boolean hasRejectPort = !graph.getSubgraphOutputComponent().getInPorts().isEmpty();
					((WConnectorTarget)dataConnector).setSubgraphHasRejectPort(hasRejectPort);
				}
	
				dataRecordMetadata = libraryManager.getDataConnectorMetadata(outputNode, metadata, sandbox, dataConnector.getConnectorPath(), edgeId);
				if (dataConnector instanceof WConnectorSource) {
					((WConnectorSource) dataConnector).setDataRecordMetadata(dataRecordMetadata);
				} else {
					((WConnectorTarget) dataConnector).setDataRecordMetadata(dataRecordMetadata);
				}
			} finally {
				// free graph
				transformationGraphManager.freeGraph(graph);
			}
		} else {
			throw new CloverServerException("Cannot find subgraph " + dataConnector.getLibraryCode() + "/" + dataConnector.getConnectorPath());
		}
		
		return dataRecordMetadata;
	}
	
	/**
	 * Walks the same places as checkJobConfig: job sources, sources of enabled source-using steps,
	 * and targets. It uses subgraph-derived metadata, and permission checks are optional and keep
	 * the caught exceptions' messages. The last connector target's metadata ends up on the first
	 * target mapper.
	 */
	private void checkJobConnectors(User user, WJob job, boolean inspectPermisions) {
		for (WSourceReference source : job.getSources()) {
			if (source instanceof WConnectorSource) {
				WConnectorSource connectorSource = (WConnectorSource) source;
				if (inspectPermisions) {
					checkSourcePermission(user, connectorSource, false);
				}
				loadSubgraphMetadata(connectorSource);
			}
		}
		for (WStage stage : job.getStages()) {
			for (WStep step : stage.getFlattenedSteps()) {
				if (step.usesSources() && step.isEnabled()) {
					for (WSourceReference source : step.asSourceStep().getSources()) {
						if (source instanceof WConnectorSource) {
							WConnectorSource connectorSource = (WConnectorSource) source;
							if (inspectPermisions) {
								checkSourcePermission(user, connectorSource, false);
							}
							loadSubgraphMetadata(connectorSource);
						}
					}
				}
			}
		}
		for (WTargetReference target : job.getTargets()) {
			if (target instanceof WConnectorTarget) {
				WConnectorTarget connectorTarget = (WConnectorTarget) target;
				if (inspectPermisions) {
					checkTargetPermission(user, connectorTarget, false);
				}
				DataRecordMetadata metadata = loadSubgraphMetadata(connectorTarget);
				if (!job.getTargetMappers().isEmpty()) {
					job.getTargetMappers().get(0).setTargetMetadata(metadata);
				}
			}
		}
	}
	
	/**
	 * Carries what loadPreviewData needs: the user and sandbox running it, the command whose job
	 * file is the temporary graph, the edge to read, the position used to label the dataset, and
	 * the record limit.
	 */
	private static class PreviewRequest {
		private User user;
		private Sandbox sandbox;
		private GraphExecutionCommand command;
		private String edgeId;
		private int stageNumber;
		private int technicalStepNumber;
		private int recordLimit;
		
		private PreviewRequest(User user, Sandbox sandbox, GraphExecutionCommand command, String edgeId,
				int stageNumber, int technicalStepNumber, int recordLimit) {
			super();
			this.user = user;
			this.sandbox = sandbox;
			this.command = command;
			this.edgeId = edgeId;
			this.stageNumber = stageNumber;
			this.technicalStepNumber = technicalStepNumber;
			this.recordLimit = recordLimit;
		}
	}
	
	private boolean isSourceCacheEnabled() {
		return getSourceCacheMaxAge() > 0;
	}
	
	private int getSourceCacheMaxAge() {
		return configuration.getIntProperty(SOURCE_CACHE_MAX_AGE_PROPERTY);
	}
	
	/**
	 * Runtime failures while clearing are only logged, so update, delete and library change
	 * handling still complete.
	 */
	private void invalidateSourceCache(Sandbox sandbox, WSource source) {
		try {
			SourceCacheManager.cleaner(sandbox, localSandboxManager).clearCache(source);
		} catch (RuntimeException exc) {
			LOGGER.atWarn().withThrowable(exc).log("Cache files couldn't be deleted for source: {}/{}", sandbox.getName(), source.getName());
		}
	}
	
	//should be triggered from outside periodically
	public void cleanupCache() {
		long time = System.nanoTime();
		if (lastCacheCleanupNanos == 0 || (time - lastCacheCleanupNanos) > CACHE_CLEANUP_INTERVAL_NANOS) {
			lastCacheCleanupNanos = time;
			
			for (Sandbox sandbox : localSandboxManager.getSandboxes(s -> Sandbox.DistributionType.workspace == s.getDistributionType())) {
				try {
					SourceCacheManager.cleaner(sandbox, localSandboxManager).expireOlderThan(getSourceCacheMaxAge());
				} catch (RuntimeException exc) {
					LOGGER.atWarn().withThrowable(exc).log("Cache files couldn't be deleted for workspace: {}", sandbox.getName());
				}
			}
		}
	}
	
	/**
	 * Clears the caches of connector sources in every workspace whose library code equals the
	 * changed library sandbox's code. Sources are listed as the system user, so the user's access
	 * does not limit which sources are found.
	 */
	public void onLibraryChanged(Long libraryId) {
		Sandbox librarySandbox = localSandboxManager.getCachedSandbox(libraryId);
		for (Sandbox sandbox : localSandboxManager.getSandboxes(s -> Sandbox.DistributionType.workspace == s.getDistributionType())) {
			for (SourceItem source : listSourcesIn(SystemUsers.SYSTEM_USER, sandbox)) {
				if (source.getSource() instanceof WConnectorSource) {
					WConnectorSource connectorSource = (WConnectorSource) source.getSource();
					if (connectorSource.getLibraryCode().equals(librarySandbox.getCode())) {
						invalidateSourceCache(sandbox, connectorSource);
					}
				}
			}
		}
	}

	/**
	 * Collaborators are injected through these setters. Service methods use the fields without
	 * null checks, so wiring must finish before any method is called.
	 */
	@Resource
	public void setConfiguration(ServerConfiguration configuration) {
		this.configuration = configuration;
	}
	
	@Resource
	public void setExecutionManager(JobManager executionManager) {
		this.executionManager = executionManager;
	}
	
	@Resource
	public void setJobExecutor(JobExecutor jobExecutor) {
		this.jobExecutor = jobExecutor;
	}
	
	@Resource
	public void setServerEdgeDebugger(EdgeDebugService serverEdgeDebugger) {
		this.serverEdgeDebugger = serverEdgeDebugger;
	}
	
	@Resource
	public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
		this.clusterInfoGatherer = clusterInfoGatherer;
	}
	
	@Resource
	public void setLocalSandboxManager(SandboxManager localSandboxManager) {
		this.localSandboxManager = localSandboxManager;
	}
	
	@Resource
	public void setServerMetadataProvider(ServerMetadataProvider metadataProvider) {
		this.metadataProvider = metadataProvider;
	}
	
	@Resource
	public void setWranglerPersistence(WranglerDefinitionStore wranglerPersistence) {
		this.wranglerPersistence = wranglerPersistence;
	}
	
	@Resource
	public void setLicensBean(ServerLicenseManager licenseBean) {
		this.licenseBean = licenseBean;
	}
	
	@Resource
	public void setLibraryManager(LibraryManager libraryManager) {
		this.libraryManager = libraryManager;
	}
	
	@Resource
	public void setDataCatalog(DataCatalogManager dataCatalog) {
		this.dataCatalog = dataCatalog;
	}	
	
	@Resource
	public void setTransformationGraphManager(TransformationGraphLoader transformationGraphManager) {
		this.transformationGraphManager = transformationGraphManager;
	}
	
	/**
	 * Bound by the resource name secureParamEncryptor rather than by type alone.
	 */
	@Resource(name="secureParamEncryptor")
	public void setEncryptor(SecureParamEncryptorManager encryptor) {
		this.encryptor = encryptor;
	}
	
	@Resource
	public void setSecurity(SecurityService security) {
		this.security = security;
	}
	
	@Resource
	public void setWranglerExportImport(JobArchiveManager wranglerExportImport) {
		this.wranglerExportImport = wranglerExportImport;
	}

}
