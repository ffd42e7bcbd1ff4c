/*
 * Packs a wrangler job into a ZIP and unpacks such a ZIP back into a sandbox. Export writes the
 * job file, then each distinct source referenced by the job or its steps (optionally with file
 * sources' raw data), then the job's targets, then a mapping graph generated into the sandbox for
 * the occasion. Import first reads the entries into a JobArchive, writing raw data files under the
 * data-in directory straight into the sandbox. It then validates the archive and regenerates ids.
 * Only if the response is still OK does it create sources, then targets, then the job, rolling
 * created items back on failure. Collaborators arrive through the @Resource setters and must all
 * be set before use.
 */
package com.tordarel.server.wrangler.archive;

import com.tordarel.commons.project.ProjectDirs;
import com.tordarel.server.CloverVersionInfo;
import com.tordarel.server.Msg;
import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.exceptions.ConnectorNoExecutePermissionException;
import com.tordarel.server.facade.api.exceptions.SandboxItemException;
import com.tordarel.server.facade.api.exceptions.SandboxItemNotFoundException;
import com.tordarel.server.facade.api.exceptions.SandboxNotFoundException;
import com.tordarel.server.library.DataSource;
import com.tordarel.server.library.DataTarget;
import com.tordarel.server.library.LibraryManager;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.User;
import com.tordarel.server.sandbox.SandboxManager;
import com.tordarel.server.security.SecurityService;
import com.tordarel.server.utils.ZipUtils;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.wrangler.ServerMetadataProvider;
import com.tordarel.server.wrangler.WranglerService;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.annotation.Resource;
import javax.xml.bind.JAXBException;

import org.apache.commons.compress.utils.CloseShieldFilterInputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetel.util.FileType;
import org.jetel.util.string.StringUtils;
import org.jetel.util.string.UnicodeBlanks;
import org.jetel.wrangler.job.model.JobModelConverter;
import org.jetel.wrangler.job.model.WJob;
import org.jetel.wrangler.job.model.WStage;
import org.jetel.wrangler.job.model.exception.ConversionException;
import org.jetel.wrangler.job.model.source.WConnectorSource;
import org.jetel.wrangler.job.model.source.WFileSource;
import org.jetel.wrangler.job.model.source.WSource;
import org.jetel.wrangler.job.model.source.WSourceReference;
import org.jetel.wrangler.job.model.step.WStep;
import org.jetel.wrangler.job.model.target.WConnectorTarget;
import org.jetel.wrangler.job.model.target.WTarget;
import org.jetel.wrangler.job.model.target.WTargetReference;
import org.jetel.wrangler.job.persistence.job.JobRepository;
import org.jetel.wrangler.job.persistence.source.SourceRepository;
import org.jetel.wrangler.job.persistence.target.TargetRepository;

public class JobArchiveManager {

	private static final Logger logger = LogManager.getLogger(JobArchiveManager.class);
	
	private ServerConfiguration configuration;
	private CloverVersionInfo versionInfo;
	private ClusterInfoGatherer clusterInfoGatherer;
	private WranglerService wranglerManager;
	private SandboxManager localSandboxManager;
	private LibraryManager libraryManager;
	private SecurityService security;
	private ServerMetadataProvider serverMetadataProvider;
	
	/**
	 * Each entry is named by its sandbox-relative path, so the archive mirrors the sandbox layout
	 * that readArchive later matches by prefix. Closing the ZipOutputStream also closes the
	 * caller's stream. An IOException from that close is only logged. A failed entry surfaces as
	 * SandboxItemException, and an unloaded source or target surfaces as CloverServerException.
	 */
	@SuppressFBWarnings("BC_UNCONFIRMED_CAST")
	public void exportJob(User user, Sandbox sandbox, WJob job, boolean includeRawFiles, OutputStream stream) {
		try (ZipOutputStream zipOutputStream = new ZipOutputStream(stream)) {

			String sandboxRootDir = localSandboxManager.getStorageRootPath(sandbox);

			// add job to zip
			addFileToZip(user, sandbox, sandboxRootDir, zipOutputStream, WranglerService.jobFilePath(job));

			// collect sources
			Map<String, WSource> collectedSources = new HashMap<>();
			// Job-level references are collected before step-level ones. The map is keyed by id,
			// so a source used in several places is written only once.
			for (WSourceReference sourceReference : job.getSources()) {
				collectSource(collectedSources, sourceReference);
			}
			for (WStage stage : job.getStages()) {
				for (WStep step : stage.getFlattenedSteps()) {
					if (step.usesSources()) {
						for (WSourceReference sourceReference : step.asSourceStep().getSources()) {
							collectSource(collectedSources, sourceReference);
						}
					}
				}
			}

			// add sources to zip
			for (WSource source : collectedSources.values()) {
				addFileToZip(user, sandbox, sandboxRootDir, zipOutputStream, WranglerService.sourceFilePath(source));
				// add raw file to zip
				if (includeRawFiles && source instanceof WFileSource) {
					String rawFilePath = ((WFileSource) source).getRawFilePath();
					addFileToZip(user, sandbox, sandboxRootDir, zipOutputStream, rawFilePath);
				}
			}

			// add targets to zip
			for (WTargetReference target : job.getTargets()) {
				// The loaded check must come before the cast below, which treats a loaded
				// reference as the target itself.
				if (!target.isLoaded()) {
					throw new CloverServerException("Could not export job. Target with id '" + target.getId() + "' is not loaded.");
				}
				addFileToZip(user, sandbox, sandboxRootDir, zipOutputStream, WranglerService.targetFilePath((WTarget) target));
			}
			
			// add mapping to zip
			String graphPath = null;
			// The graph is a temporary sandbox file. The finally block deletes it even if zipping
			// fails, except in development mode, where it is left in place.
			try {
				graphPath = createMappingGraph(user, sandbox, job);
				// Null means the conversion failed and was already logged; the export then
				// finishes without a mapping entry.
				if (graphPath != null) {
					addFileToZip(user, sandbox, sandboxRootDir, zipOutputStream, graphPath);
				}
			} finally {
				if (graphPath != null && !wranglerManager.isDevelopmentMode()) {
					localSandboxManager.deleteSandboxFile(user, sandbox, graphPath);
				}
			}

		} catch (IOException e) {
			logger.error("Cannot close ZIP file", e);
		}
	}

	/**
	 * Builds the author label from the non-blank name parts plus the login. For example, first
	 * name F, a blank last name and login u give "F (u)". The graph is saved as graph/<job
	 * name>__mapping.sgrf, and the method returns that relative path, or null on a
	 * ConversionException.
	 */
	private String createMappingGraph(User user, Sandbox sandbox, WJob job) {
		// user
		String username = "";
		if (!UnicodeBlanks.isBlank(user.getFirstName())) {
			username += user.getFirstName() + " ";
		}
		if (!UnicodeBlanks.isBlank(user.getLastName())) {
			username += user.getLastName() + " ";
		}
		username += "(" + user.getUsername() + ")";
		
		try {
			JobModelConverter.JobConversionResult result = job.convertForMapping(serverMetadataProvider, wranglerManager.sandboxUrlString(sandbox), username, getServerInfo());
			if (result.isOk()) {
				String graphDir = "graph";
				String graphPath = graphDir + "/" + job.getName() + "__mapping.sgrf";
				File graphFile = localSandboxManager.getLocalFile(sandbox, graphPath);
				result.getGraph().persistToFile(graphFile);
				return graphPath;
			} else {
				// Rethrowing the result's exception routes a failed conversion into the same catch
				// that logs it and returns null.
				throw result.getException();
			}
		} catch (ConversionException e) {
			logger.error("Could not create mapping graph", e);
			return null;
		}
	}

	/**
	 * Skipping an id that is already collected means the loaded check runs once per id. A loaded
	 * reference is the source object itself, so it is cast rather than looked up.
	 */
	@SuppressFBWarnings("BC_UNCONFIRMED_CAST")
	private void collectSource(Map<String, WSource> collectedSources, WSourceReference sourceReference) {
		// if map contains source id skip it
		if (collectedSources.containsKey(sourceReference.getId())) {
			return;
		}

		// source must be loaded
		if (!sourceReference.isLoaded()) {
			throw new CloverServerException("Could not export job. Source with id " + sourceReference.getId() + "' is not loaded.");
		}
		
		WSource source = (WSource) sourceReference;

		collectedSources.put(source.getId(), source);
	}
	
	/**
	 * The file is resolved under the sandbox root, but the entry keeps the relative path as its
	 * name; I/O errors are rethrown with the sandbox code and path for context.
	 */
	private void addFileToZip(User user, Sandbox sandbox, String sandboxRootDir, ZipOutputStream zipOutputStream, String path) {
		try {
			ZipUtils.addZipEntry(zipOutputStream, new File(sandboxRootDir, path), path);
		} catch (IOException e) {
			throw new SandboxItemException("Error exporting item " + sandbox.getCode() + ":" + path, e);
		}
	}
	
	/**
	 * Runs in two phases: reading and validation, then creation only if no error message was
	 * added. The returned response carries messages and, on success, the created job in its bean.
	 * Malformed archives surface as exceptions thrown from readArchive.
	 */
	public Response<WJob> importJob(User user, Sandbox workDirectorySandbox, InputStream inputStream, boolean overwrite) {
		Response<WJob> response = null;
		JobArchive jobArchive = null;
		
		try (ZipInputStream zipInputStream = new ZipInputStream(inputStream)){
			response = new Response<>();

			jobArchive = readArchive(response, user, workDirectorySandbox, zipInputStream, overwrite);
		} catch (IOException e) {
			logger.error("Cannot close ZIP file", e);
		}
		
		if (response.isOk()) {
			applyImport(response, user, workDirectorySandbox, jobArchive, overwrite);
		}
		
		return response;
	}

	/**
	 * Entries are classified by directory prefix and file extension; any other entry is skipped.
	 * It returns null after adding an error if a raw file already exists and overwrite is false.
	 * clearImports stays true on any exception, early return or validation error, so the finally
	 * block deletes every raw file already written.
	 */
	private JobArchive readArchive(Response<WJob> response, User user, Sandbox workDirectorySandbox, ZipInputStream zipInputStream, boolean overwrite) {
		JobArchive jobArchive = new JobArchive();
		boolean clearImports = true;

		try {
			// keeps the zip stream open while the entries are loaded
			CloseShieldFilterInputStream is = new CloseShieldFilterInputStream(zipInputStream);
			try {
				ZipEntry zipEntry = null;
				while (null != (zipEntry = zipInputStream.getNextEntry())) {
					if (zipEntry.isDirectory()) {
						continue;
					}

					String name = zipEntry.getName();
					
					// An archive may hold at most one job file.
					if (name.startsWith(WranglerService.JOB_DIR_PREFIX) && name.endsWith(FileType.WRANGLER_JOB.extension)) {
						if (jobArchive.getJob() != null) {
							throw new IllegalArgumentException("Multiple jobs.");
						}
						
						jobArchive.setJob(JobRepository.load(is));
					} else if (name.startsWith(WranglerService.SOURCE_DIR_PREFIX) && name.endsWith(FileType.WRANGLER_SOURCE.extension)) {
						// A repeated source id throws from addSource, which aborts the import and
						// triggers cleanup.
						jobArchive.addSource(SourceRepository.load(is));
					} else if (name.startsWith(WranglerService.TARGET_DIR_PREFIX) && name.endsWith(FileType.WRANGLER_TARGET.extension)) {
						jobArchive.addTarget(TargetRepository.load(is));
					} else if (name.startsWith(ProjectDirs.DATAIN_DIR.getDefaultValue())) {
						if (!isInsideDir(ProjectDirs.DATAIN_DIR.getDefaultValue(), name)) {
							throw new IllegalArgumentException("Invalid source file path '" + name + "'.");
						}
						// An existing file blocks the import unless overwrite is set; with
						// overwrite the file is replaced.
						if (localSandboxManager.getSandboxItem(user, workDirectorySandbox, name).exists() && !overwrite) {
							response.addMessage(Message.createTextMsg(Response.MessageType.error, "Source file '" + name + "' already exists."));
							return null;
						} else {
							Response<?> sandboxResourceResponse = localSandboxManager.updateSandboxFile(user, workDirectorySandbox, name, is, false, true);
							// Only a successful save with a bean is recorded. The recorded path is
							// later matched against file sources' raw paths and deleted if the
							// import fails.
							if (sandboxResourceResponse.isOk() && sandboxResourceResponse.getBean() != null) {
								jobArchive.getImportedFiles().add(name);
							} else {
								throw new CloverServerException("Failed to save source file", Msg.getFirstException(sandboxResourceResponse));
							}
						}
					}
				}
			} catch (JAXBException jaxbe) {
				// Unparseable XML is treated as a bad argument, while I/O failures are treated as
				// server errors.
				throw new IllegalArgumentException("Could not import job", jaxbe);
			} catch (IOException ioe) {
				throw new CloverServerException("Could not import job", ioe);
			}
			
			validateArchive(response, user, workDirectorySandbox, jobArchive, overwrite);
			
			if (response.isOk()) {
				// Ids are regenerated only after validation passes. Clearing the flag keeps the
				// written raw files in place.
				wranglerManager.regenerateIds(jobArchive);
				clearImports = false;
			}
		} finally {
			if (clearImports) {
				// delete imported files
				for (String path : jobArchive.getImportedFiles()) {
					localSandboxManager.deleteSandboxFile(user, workDirectorySandbox, path);
				}
			}
		}

		return jobArchive;
	}

	/**
	 * Normalizes the path and rejects it if it is absolute, empty, starts with "..", or cannot be
	 * parsed. It then compares with forward slashes as a plain string prefix. With dir "in",
	 * "in/sub/../f.csv" becomes "in/f.csv" and returns true. "in/../../etc/f" becomes "../etc/f"
	 * and returns false.
	 */
	private static boolean isInsideDir(String dir, String name) {
		try {
			Path normalized = Paths.get(name).normalize();
			if (normalized.isAbsolute() || normalized.getNameCount() == 0 || normalized.getName(0).toString().equals("..")) {
				return false;
			}
			return normalized.toString().replace('\\', '/').startsWith(dir);
		} catch (InvalidPathException e) {
			return false;
		}
	}

	/**
	 * Structural problems throw exceptions. When overwrite is false, a name clash with an existing
	 * job, source or target adds a single error and stops validation at the first clash. Missing
	 * raw files and connector problems only add warnings, and checking continues.
	 */
	private void validateArchive(Response<WJob> response, User user, Sandbox workDirectorySandbox, JobArchive jobArchive, boolean overwrite) {
		// validate
		if (jobArchive == null) {
			throw new IllegalArgumentException("jobArchive must not be null.");
		}
		if (jobArchive.getJob() == null) {
			throw new IllegalArgumentException("Missing job.");
		}
		// The archive must contain at least one source and at least one target.
		if (jobArchive.getSources().isEmpty()) {
			throw new IllegalArgumentException("Missing source(s).");
		}
		if (jobArchive.getTargets().isEmpty()) {
			throw new IllegalArgumentException("Missing target(s).");
		}
		
		// job
		if (!overwrite) {
			String jobPath = WranglerService.jobFilePath(jobArchive.getJob());
			if (localSandboxManager.getSandboxItem(user, workDirectorySandbox, jobPath).exists()) {
				response.addMessage(Message.createTextMsg(Response.MessageType.error, "Job '" + jobArchive.getJob().getName() + "' already exists."));
				return;
			}
		}

		// source
		for (WSource source : jobArchive.getSources()) {
			if (!overwrite) {
				String sourcePath = WranglerService.sourceFilePath(source);
				if (localSandboxManager.getSandboxItem(user, workDirectorySandbox, sourcePath).exists()) {
					response.addMessage(Message.createTextMsg(Response.MessageType.error, "Source '" + source.getName() + "' already exists."));
					return;
				}
			}

			// A file source's raw file is satisfied either by a file imported from this archive or
			// by a file already in the sandbox.
			if (source instanceof WFileSource) {
				String rawFilePath = ((WFileSource) source).getRawFilePath();
				boolean importedFile = false;
				
				for (String importedPath : jobArchive.getImportedFiles()) {
					if (importedPath.equals(rawFilePath)) {
						importedFile = true;
						break;
					}
				}
				
				if (!importedFile) {
					// check whether there is such file in the work directory
					if (!localSandboxManager.getSandboxItem(user, workDirectorySandbox, rawFilePath).exists()) {
						response.addMessage(Message.createTextMsg(Response.MessageType.warn, "Missing source file '" + rawFilePath + "'."));
					}
				}
				
			} else if (source instanceof WConnectorSource) {
				WConnectorSource connector =  (WConnectorSource) source;
				String sourceSandboxCode = connector.getLibraryCode();
				String connectorId = connector.getConnectorPath();
				
				// Lookup and execute permission are checked. The three expected failures become
				// warnings; any other exception propagates.
				try {
					DataSource dataSource = libraryManager.getDataSourceConnector(sourceSandboxCode, connectorId);
					security.checkSourceConnectorPermission(user, sourceSandboxCode, dataSource);
				} catch (SandboxNotFoundException e) {
					response.addMessage(Message.createTextMsg(Response.MessageType.warn, "Library '" + sourceSandboxCode + "' not found for source '" + source.getName() + "'."));
				} catch (SandboxItemNotFoundException e) {
					response.addMessage(Message.createTextMsg(Response.MessageType.warn, "Library connector '" + sourceSandboxCode + "/" + connectorId + "' not found for source '" + source.getName() + "'."));
				} catch (ConnectorNoExecutePermissionException e) {
					response.addMessage(Message.createTextMsg(Response.MessageType.warn, "You do not have permission to execute connector '"+connector.getName()+"'."));
				}
			}
		}

		// target
		for (WTarget target : jobArchive.getTargets()) {
			if (!overwrite) {
				String targetPath = WranglerService.targetFilePath(target);
				if (localSandboxManager.getSandboxItem(user, workDirectorySandbox, targetPath).exists()) {
					response.addMessage(Message.createTextMsg(Response.MessageType.error, "Target '" + target.getName() + "' already exists."));
					return;
				}
			}

			// Connector targets get the same library lookup and permission checks as connector
			// sources, with failures reported as warnings.
			if (target instanceof WConnectorTarget) {
				WConnectorTarget connector = (WConnectorTarget) target;
				String targetSandboxCode = connector.getLibraryCode();
				String connectorId = connector.getConnectorPath();
				
				try {
					DataTarget dataTarget = libraryManager.getDataTargetConnector(targetSandboxCode, connectorId);
					security.checkTargetConnectorPermission(user, targetSandboxCode, dataTarget);
				} catch (SandboxNotFoundException e) {
					response.addMessage(Message.createTextMsg(Response.MessageType.warn, "Library '" + targetSandboxCode + "' not found for target '" + target.getName() + "'."));
				} catch (SandboxItemNotFoundException e) {
					response.addMessage(Message.createTextMsg(Response.MessageType.warn, "Library connector '" + targetSandboxCode + "/" + connectorId + "' not found for target '" + target.getName() + "'."));
				} catch (ConnectorNoExecutePermissionException e) {
					response.addMessage(Message.createTextMsg(Response.MessageType.warn, "You do not have permission to execute connector '"+connector.getName()+"'."));
				}
			}
		}
	}
	
	/**
	 * Creates the sources, targets and the job of the archive; rolls back the created items on failure.
	 * 
	 * @param response receives the created job
	 * @param overwrite overwrite existing files and code artifacts (name or id)
	 */
	private void applyImport(Response<WJob> response, User user, Sandbox workDirectorySandbox, JobArchive jobArchive, boolean overwrite) {
		// Sources and targets are created before the job, so the job can be rewritten to their
		// final ids first.
		WJob job = null;
		List<String> createdFiles = new ArrayList<>();
		List<WSource> createdSources = new ArrayList<>();
		List<WTarget> createdTargets = new ArrayList<>();
		
		try {
			// create sources
			for (WSource source : jobArchive.getSources()) {
				String id = source.getId();
				WSource createdSource = wranglerManager.createSource(user, workDirectorySandbox, source, overwrite).getSource();
				String newId = createdSource.getId();
				// The created item may get a different id. For example, an archive id s1 created
				// as s2 calls renameSource("s1", "s2"), so the job and step references then point
				// at s2.
				if (!newId.equals(id)) {
					jobArchive.renameSource(id, newId);
				}
				createdSources.add(createdSource);
			}
			
			for (WTarget target : jobArchive.getTargets()) {
				String id = target.getId();
				WTarget createdTarget = wranglerManager.createTarget(user, workDirectorySandbox, target, overwrite).getTarget();
				String newId = createdTarget.getId();
				if (!newId.equals(id)) {
					jobArchive.renameTarget(id, newId);
				}
				createdTargets.add(createdTarget);
			}
			
			// create job
			job = wranglerManager.createJob(user, workDirectorySandbox, jobArchive.getJob(), overwrite);
			
			response.setBean(job);
		} finally {
			// job stays null if any creation step throws, so rollback runs and the original
			// exception still propagates afterwards. Rollback errors are only logged, so they do
			// not replace that exception.
			if (job == null) {
				// roll back created targets, sources and files
				try {
					List<String> createdRawFilePaths = new ArrayList<>();
					
					// Targets are deleted before sources, the reverse of their creation order.
					for (WTarget target : createdTargets) {
						wranglerManager.deleteTarget(user, workDirectorySandbox, target.getId());
					}
					for (WSource source : createdSources) {
						wranglerManager.deleteSource(user, workDirectorySandbox, source.getId());
						if (source instanceof WFileSource) {
							createdRawFilePaths.add(((WFileSource) source).getRawFilePath());
						}
					}
					for (String path : createdFiles) {
						if (!createdRawFilePaths.contains(path)) {
							localSandboxManager.deleteSandboxFile(user, workDirectorySandbox, path);
						}
					}
				} catch (Exception e) {
					logger.error("Cannot rollback imported files", e);
				}
			}
		}
	}
	
	/**
	 * Takes the web GUI label, or instance.name if the label is empty, and formats "label
	 * version[, node], host". The node id is added only when clustering is enabled and the id is
	 * non-empty. For example, label S, version V, no cluster and host h give "S V, h".
	 */
	private String getServerInfo() {
		String serverName = configuration.getProperty("webGui.instance.label");
		if (StringUtils.isEmpty(serverName)) {
			serverName = configuration.getProperty("instance.name");
		}
		String nodeName = clusterInfoGatherer.getNodeId();
		String version = versionInfo.getVersion();
		
		StringBuilder sb = new StringBuilder();
		sb.append(serverName);
		sb.append(' ');
		sb.append(version);
		// nodeName
		if (clusterInfoGatherer.isClusterEnabled() && !StringUtils.isEmpty(nodeName)) {
			sb.append(", ");
			sb.append(nodeName);
		}
		// machineName
		sb.append(", ");
		sb.append(getHostName());

		return sb.toString();
	}
	
	/**
	 * @return host name of server
	 */
	private String getHostName() {
		String name;
		try {
			// If the local host name cannot be resolved, the literal "localhost" is used instead
			// of failing the export.
			name = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			name = "localhost";
		}
		return name;
	}
	
	@Resource
	public void setCloverConfiguration(ServerConfiguration configuration) {
		this.configuration = configuration;
	}

	@Resource
	public void setCloverVersionInfo(CloverVersionInfo versionInfo) {
		this.versionInfo = versionInfo;
	}

	@Resource
	public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
		this.clusterInfoGatherer = clusterInfoGatherer;
	}

	@Resource
	public void setWranglerManager(WranglerService wranglerManager) {
		this.wranglerManager = wranglerManager;
	}
	
	@Resource
	public void setLocalSandboxManager(SandboxManager localSandboxManager) {
		this.localSandboxManager = localSandboxManager;
	}
	
	@Resource
	public void setLibraryManager(LibraryManager libraryManager) {
		this.libraryManager = libraryManager;
	}

	@Resource
	public void setSecurity(SecurityService security) {
		this.security = security;
	}
	
	@Resource
	public void setServerMetadataProvider(ServerMetadataProvider serverMetadataProvider) {
		this.serverMetadataProvider = serverMetadataProvider;
	}
}
