/*
 * Keeps libraries, which are sandboxes with the library distribution type, as Library objects
 * built lazily and cached by sandbox id. Each one is assembled from library.json, an optional
 * readme, parameter and dependency files and connection property files in the sandbox, and then
 * overlaid with the data connector permissions stored on the sandbox. Install paths take a zip
 * package from an upload, a remote URI or an extracted folder. They validate it, create the
 * backing sandbox with default permissions and connectors, unpack the files and may schedule a
 * health check. Server events trigger updates when an initialization job finishes and cache resets
 * from other cluster nodes.
 */
package com.tordarel.server.library;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

import com.tordarel.server.Msg;
import com.tordarel.server.catalog.DataCatalogManager;
import com.tordarel.server.cluster.ClusterEventCreator;
import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.cluster.event.ResetCacheClusterEvent;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.events.NotificationFilter;
import com.tordarel.server.events.ServerEventListener;
import com.tordarel.server.events.types.GraphServerEvent;
import com.tordarel.server.events.types.JobServerEvent;
import com.tordarel.server.events.types.JobflowServerEvent;
import com.tordarel.server.execution.ExecutionHelper;
import com.tordarel.server.execution.MetadataPropagationOperation;
import com.tordarel.server.execution.TransformationGraphLoader;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.exceptions.SandboxItemNotFoundException;
import com.tordarel.server.facade.api.exceptions.SandboxNotFoundException;
import com.tordarel.server.facade.api.misc.IServerEvent;
import com.tordarel.server.facade.api.resp.InputStreamHandler;
import com.tordarel.server.facade.api.resp.SandboxItem;
import com.tordarel.server.library.connection.AbstractConnection;
import com.tordarel.server.library.connection.EditableOAuth2Connection;
import com.tordarel.server.lifecycle.cluster.ClusterDelegatingLifecycleAware;
import com.tordarel.server.persistent.DataConnectorPermission;
import com.tordarel.server.persistent.DataConnectorPermission.DataConnectorPermissionType;
import com.tordarel.server.persistent.DataConnectorPersistence;
import com.tordarel.server.persistent.FileEventListener.AuthType;
import com.tordarel.server.persistent.LibraryRepository;
import com.tordarel.server.persistent.Location;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.Sandbox.DistributionType;
import com.tordarel.server.persistent.SandboxPermission;
import com.tordarel.server.persistent.SandboxPermission.PermissionType;
import com.tordarel.server.persistent.User;
import com.tordarel.server.persistent.UserGroup;
import com.tordarel.server.persistent.enums.GraphEventType;
import com.tordarel.server.persistent.enums.JobflowEventType;
import com.tordarel.server.sandbox.SandboxManager;
import com.tordarel.server.sandbox.SandboxManager2;
import com.tordarel.server.scheduling.ScheduleManager;
import com.tordarel.server.security.SecurityService;
import com.tordarel.server.utils.LocationHelper;
import com.tordarel.server.utils.parameter.AbstractEditableParameter;
import com.tordarel.server.web.gui.LibraryCompatibility;
import com.tordarel.server.web.gui.tree.LibraryItem;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;
import com.tordarel.server.worker.commons.facade.api.Response.ResponseType;
import com.tordarel.server.wrangler.WranglerService;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.annotation.Resource;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetel.component.fileoperation.Info;
import org.jetel.component.fileoperation.result.ListResult;
import org.jetel.enums.ArchiveType;
import org.jetel.exception.XMLConfigurationException;
import org.jetel.graph.GraphParameter;
import org.jetel.graph.GraphParameters;
import org.jetel.graph.JobType;
import org.jetel.graph.Node;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.TransformationGraphXMLReaderWriter;
import org.jetel.graph.runtime.GraphRuntimeContext;
import org.jetel.library.LibraryUtils;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.util.SubgraphUtils;
import org.jetel.util.file.ArchiveUtils;
import org.jetel.util.file.FileUtils;
import org.jetel.util.file.SandboxUrlUtils;
import org.jetel.util.json.JsonUtils;
import org.jetel.util.property.PropertiesUtils;
import org.jetel.util.string.UnicodeBlanks;

/**
 * Registered as a server event listener; the nested filter passes only graph, jobflow and
 * cache-reset events, and notifyListener narrows these further by event type.
 */
public class LibraryManager implements ServerEventListener {
	
	private static final Logger log = LogManager.getLogger(LibraryManager.class);
	
	public static final String BEAN_NAME = "libraryManager";
	
	/**
	 * Name of the repository index file; it is compared exactly, case-sensitively, with each file
	 * name in a remote repository listing.
	 */
	public final static String REPOSITORY_INFO_FILE_PATH = "libraries.json";

    /**
     * Descriptor file name, looked up at the root of a library sandbox, at the root of a zip
     * package and inside an extracted library folder.
     */
    public final static String LIBRARY_INFO_FILE_PATH = "library.json";

    /**
     * Used both as the log label for invalidation and as the cache name carried by cluster reset
     * events; reset events naming any other cache are ignored.
     */
    private static final String CACHE_NAME = "librariesCache";

	/**
	 * Names are compared with lowercased file or entry names, so "README.md" matches. Which readme
	 * wins depends on listing or entry order, not on the order of this list.
	 */
	private final static List<String> LIBRARY_DOC_FILE_PATHS = Collections.unmodifiableList(Arrays.asList("readme.md", "readme.txt", "readme"));
    /**
     * Compared with endsWith against a lowercased name and without a dot, so "lib.CLIB" matches
     * and so would any name ending in these four letters.
     */
    public static final String LIBRARY_CLIB_SUFFIX = "clib";

    /**
     * Message keys resolved by the message catalog; the parameters added at each use fill the
     * placeholders of the localized text.
     */
    private static final String MSG_LIBRARY_INFO_FILE_NOT_FOUND = "MSG_LIBRARY_INFO_FILE_NOT_FOUND";
	
	private static final String MSG_LIBRARY_UPLOADED = "MSG_LIBRARY_UPLOADED";
	private static final String MSG_LIBRARY_WITH_LIBRARY_ID_UPLOADED = "MSG_LIBRARY_WITH_LIBRARY_ID_UPLOADED";
	
	private static final String MSG_UPLOADED_LIBRARY_INVALID = "MSG_UPLOADED_LIBRARY_INVALID";
	private static final String MSG_CANNOT_UPLOAD_LIBRARY = "MSG_CANNOT_UPLOAD_LIBRARY";
	private static final String MSG_DIRECTORY_DOESNT_EXIST = "MSG_DIRECTORY_DOESNT_EXIST";

	private static final String MSG_LIBRARY_INSTALLATION_SKIP = "MSG_LIBRARY_INSTALLATION_SKIP";
	private static final String MSG_LIBRARY_INSTALLATION_SKIP_NO_CN = "MSG_LIBRARY_INSTALLATION_SKIP_NO_CN";

	private static final String MSG_LIBRARY_FAILED_TO_UPLOAD = "MSG_LIBRARY_FAILED_TO_UPLOAD";
	
	public static final String MSG_GET_ALL_LIBRARY_REPOSITORIES_FAILED = "MSG_GET_ALL_LIBRARY_REPOSITORIES_FAILED";
	public static final String MSG_DELETE_LIBRARY_REPOSITORY_FAILED = "MSG_DELETE_LIBRARY_REPOSITORY_FAILED";
	public static final String MSG_CREATE_LIBRARY_REPOSITORY_FAILED = "MSG_CREATE_LIBRARY_REPOSITORY_FAILED";
	public static final String MSG_LIBRARY_ALREADY_EXISTS_BY_CODE = "MSG_LIBRARY_ALREADY_EXISTS_BY_CODE";
	public static final String MSG_LIBRARY_CREATED = "MSG_LIBRARY_CREATED";
	public static final String MSG_LIBRARY_FAILED_TO_CREATE = "MSG_LIBRARY_FAILED_TO_CREATE";
	public static final String MSG_UPDATE_LIBRARY_REPOSITORY_FAILED = "MSG_UPDATE_LIBRARY_REPOSITORY_FAILED";

	/**
	 * Configuration keys for the public repository; the effective URL is the value of the url key
	 * with the value of the file key appended.
	 */
	private static final String PUBLIC_MARKETPLACE_URL = "public.marketplace.url";
	private static final String PUBLIC_MARKETPLACE_FILE = "public.marketplace.file";
	private static final String PUBLIC_MARKETPLACE_PROTOCOL = "public.marketplace.protocol";
	private static final String PUBLIC_MARKETPLACE_NAME = "public.marketplace.name";
	
	private static final boolean REMOTE = true;

	/**
	 * Holds only libraries that were read successfully. Placeholder libraries built after a read
	 * failure are never stored, so every later lookup tries to read them again.
	 */
	private final Map<Long, Library> cache = new ConcurrentHashMap<>();

	/**
	 * Map of sandbox codes and initialization job paths.
	 */
	private final Map<String, String> initJobs = new ConcurrentHashMap<>();

	/**
	 * Checked in readLibrary; once enabled it is never turned off in this class, and enabling it
	 * clears the cache so every library is reloaded with connector metadata.
	 */
	private volatile boolean detailedConnectorLoading = false;

	/**
	 * Used for most sandbox access (file content, listing, create, update, delete), while
	 * localSandboxManager is used for zip unpacking and connector error lookups.
	 */
	private SandboxManager2 sandboxManager;
	private ScheduleManager scheduleManager;
	private SecurityService security;
	private SandboxManager localSandboxManager;
	private LibraryManagerNotifyFilter notificationFilter = new LibraryManagerNotifyFilter();
	private PersistenceService persistenceService;
	/**
	 * Server-wide sandbox cache, separate from the library map above; invalidateCache resets it
	 * and removeGroupFromConnectors reads sandboxes from it by code.
	 */
	private transient com.tordarel.server.cache.Cache serverCache;
	private transient LibraryRepositoryValidator libraryRepositoryValidator;
	private DataCatalogManager dataCatalog;
	private WranglerService wranglerManager;
	private LocationHelper locationHelper;
	private ServerConfiguration configuration;
	private TransformationGraphLoader transformationGraphManager;
	private MetadataPropagationOperation metadataPropagationManager;
	private ClusterEventCreator clusterEventCreator;
	private ClusterInfoGatherer clusterInfoGatherer;
	private ClusterDelegatingLifecycleAware clusterDelegatingLifecycleAware;
	private ExecutionHelper executionHelper;

	/**
	 * Walks every sandbox flagged as a library and uses the cached Library when there is one,
	 * otherwise loads it, which caches it on success. Sandboxes whose library.json is missing or
	 * unreadable yield null and are left out, while those that threw during loading appear as
	 * placeholders. Each call can therefore trigger file reads for all uncached libraries.
	 */
	public List<Library> findLibraries() {
		List<Library> ret = new ArrayList<>();
		List<Sandbox> sandboxes = sandboxManager.getSandboxes(Sandbox::isLibrary);
		
		for (Sandbox sandbox : sandboxes) {
			Library library = cache.get(sandbox.getId());
			
			if(library == null){
				library = loadOrCreateLibrary(sandbox);
			}
			
			if(library != null) {
				ret.add(library);
			}
		}
		
		return ret; 
	}

	/**
	 * Finds and return library with given id or return empty optional value
	 * @param sandboxId sandbox id
	 * @return library with given id
	 */
	public Optional<Library> findLibraryBySandboxId(long sandboxId) {
		// On a cache miss the sandbox is taken from the sandbox manager's cache, and a missing
		// sandbox gives an empty result rather than an exception.
		Library library = cache.get(sandboxId);

		if (library == null) {
			Sandbox sandbox = sandboxManager.getCachedSandbox(sandboxId);
			library = sandbox == null ? null : loadOrCreateLibrary(sandbox);
		}

		return Optional.ofNullable(library);
	}

	/**
	 * Finds the library of the cached sandbox with given code or returns empty optional value.
	 * If the library is not cached yet, it is loaded from the sandbox.
	 * @param sandboxCode sandbox code
	 * @return library if the sandbox exists, empty optional otherwise
	 */
	public Optional<Library> findCachedLibraryBySandboxCode(String sandboxCode) {
		// The code is resolved to a sandbox first because the library cache is keyed by sandbox
		// id, not by code.
		final Sandbox cachedSandbox = sandboxManager.getCachedSandboxByCode(sandboxCode);
		if (cachedSandbox == null) {
			return Optional.ofNullable(null);
		}

		Library library = cache.get(cachedSandbox.getId());

		if (library == null) {
			library = cachedSandbox == null ? null : loadOrCreateLibrary(cachedSandbox);
		}

		return Optional.ofNullable(library);
	}

	/**
	 * Linear scan over findLibraries, so every uncached library is loaded as a side effect. It
	 * returns the first match or null, where the other lookups return an Optional.
	 */
	public Library findLibraryBySandboxCode(String sandboxCode) {
		for (Library library : findLibraries()) {
			if (Objects.equals(sandboxCode, library.getSandboxCode())) {
				return library;
			}
		}
		
		return null;
	}
	
	/**
	 * Reads each connection's file as java.util.Properties under the current user. A failure is
	 * logged per connection, so one bad file leaves that connection without properties but does
	 * not stop the others, and the stream is closed in the finally block either way.
	 */
	private void loadConnectionProperties(Library library) {
		for (AbstractConnection connection : library.getConnections().getAllConnections()) {
			InputStreamHandler inputStreamHandler = null;
			try {
				inputStreamHandler = sandboxManager.getFileContent(security.getCurrentUser(), library.getSandboxCode(), connection.getPath());
				Properties props = new Properties();
				props.load(inputStreamHandler.getInputStream());
				connection.setProperties(props);
			} catch (Exception e) {
				log.error("Cannot get information about connection.", e);
			} finally {
				try {
					if (inputStreamHandler != null) {
						FileUtils.close(inputStreamHandler.getInputStream());
					}
				} catch (Exception e) {
					log.warn("Error closing file.", e);
				}
			}
		}
	}

	/**
	 * The file name is resolved against the library sandbox URL set up by createGraphReaderWriter.
	 * A null result gives an immutable empty list; a missing file raises
	 * XMLConfigurationException, which is logged at debug level, and the empty mutable list is
	 * returned.
	 */
	private List<GraphParameter> loadLibraryParameters(String libraryCode) {
		List<GraphParameter> parameters = new ArrayList<>();
		try {
			GraphParameters graphParameters = createGraphReaderWriter(libraryCode).readGraphParameters("library.prm");
			if (graphParameters == null) {
				log.trace("Library '{}' does not have parameter file.", libraryCode);
				return Collections.emptyList();
			}
			parameters.addAll(graphParameters.getAllGraphParameters());
		} catch (XMLConfigurationException e) {
			log.debug("Parameters file '{}' does not exist.", "library.prm");
		} catch (Exception e) {
			log.error("Cannot get library parameters", e);
		}
		return parameters;
	}
	
	/**
	 * Loads dependencies. First, it tries to load dependencies.prm file and if it
	 * doesn't exist then a legacy libraries.prm file is loaded.
	 */
	private List<GraphParameter> loadLibraryDependencies(String libraryCode) {
		List<GraphParameter> dependencies = new ArrayList<>();
		try {
			TransformationGraphXMLReaderWriter reader = createGraphReaderWriter(libraryCode);
			GraphParameters graphParameters;

			// dependencies.prm is read first; only when it raises XMLConfigurationException is
			// libraries.prm tried, and if that also fails the outer catch logs it and an empty
			// list is returned.
			try {
				graphParameters = reader.readGraphParameters("dependencies.prm");
			} catch (XMLConfigurationException e) {
				log.debug("Dependency file '{}' does not exist.", "dependencies.prm");
				graphParameters = reader.readGraphParameters("libraries.prm");
			}

			if (graphParameters == null) {
				log.trace("Library '{}' does not have dependecy file.", libraryCode);
				return Collections.emptyList();
			}
			dependencies.addAll(graphParameters.getAllGraphParameters());
		} catch (XMLConfigurationException e) {
			log.debug("Dependency file '{}' does not exist.", "libraries.prm");
		} catch (Exception e) {
			log.error("Cannot get library dependencies", e);
		}
		return dependencies;
	}

	/**
	 * Dependencies, parameters and OAuth2 connections are each saved independently, so a failure
	 * in one does not stop the others. The cluster lifecycle update runs after all writes and its
	 * messages come first in the response, followed by the save results in the same order.
	 */
	public Response<Void> saveLibraryConfiguration(User user, Sandbox library, EditableLibraryConfiguration configuration) {
		//we need to find out which prm file the library uses
		String paramFilePath = "libraries.prm";
		// The dependency file is chosen by checking the local copy: if libraries.prm exists it is
		// overwritten, otherwise dependencies.prm is written, so a library keeps the file name it
		// already uses.
		File paramFile = sandboxManager.getLocalFile(user, library, paramFilePath);
		if (!paramFile.exists()) {
			paramFilePath = "dependencies.prm";
		}
		
		Response<Void> dependenciesResponse = saveLibraryParameters(user, library, configuration.getDependencies(), paramFilePath);
		Response<Void> parametersResponse = saveLibraryParameters(user, library, configuration.getParameters(), "library.prm");
		Response<Void> oauth2ConnectionsResponse = saveOAuth2Connections(library, configuration.getOAuth2Connections());

		Response<Void> response = new Response<>();
		response.addMessages(clusterDelegatingLifecycleAware.updated(library));
		response.addMessages(dependenciesResponse);
		response.addMessages(parametersResponse);

		response.addMessages(oauth2ConnectionsResponse);

		return response;
	}

	/**
	 * Messages from every connection are collected, and a failure in one connection does not skip
	 * the rest.
	 */
	private Response<Void> saveOAuth2Connections(Sandbox library, List<EditableOAuth2Connection> connections) {
		Response<Void> response = new Response<>();
		for (EditableOAuth2Connection connection : connections) {
			response.addMessages(saveOAuth2Connection(library, connection).getMessages());
		}

		return response;
	}

	/**
	 * Writes straight to the file under the sandbox root path rather than through the sandbox
	 * manager. The FileOutputStream truncates the file on open, then the connection's
	 * original-state snapshot is taken and its properties are stored. Any error becomes a message
	 * keyed by the exception text and is also printed.
	 */
	private Response<Void> saveOAuth2Connection(Sandbox library,  EditableOAuth2Connection connection) {
		Response<Void> response = new Response<>();

		File connectionFile = new File(sandboxManager.getSandboxRootPath(library), connection.getPath());
		try (FileOutputStream fileOutputStream = new FileOutputStream(connectionFile)) {
			connection.updateOriginalState();
			PropertiesUtils.storeProperties(connection.getProperties(), fileOutputStream);
		} catch (Exception e) {
			response.addMessage(Message.createKeyMsg(MessageType.error, e.getMessage()));
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Updates the data connector permissions of the library sandbox and saves the sandbox.
	 */
	public Response<Void> saveDataConnectors(User user, DataConnectors dataConnectors, Sandbox library) {
		Response<Void> response = new Response<>();

		try {
			// Updates the sandbox's persisted connector list in memory before it is saved; if the
			// save fails, the in-memory sandbox still holds the changed permissions.
			syncDataConnectors(dataConnectors, library);

			Response<Sandbox> sandboxResponse = sandboxManager.updateSandbox(library);
			response.addMessages(sandboxResponse);
		} catch (Exception e) {
			log.error("Cannot save data connector permissions", e);
			response.addMessage(Message.createTextMsg(MessageType.error, e.getMessage()));
		}
		return response;
	}

	/**
	 * Gets a writable stream for the file through the sandbox manager. When the stream is not
	 * available, only an error message naming the file is returned. Otherwise each parameter's
	 * original state is recorded before its graph parameter is added, and the whole set is written
	 * in one call. The stream is closed quietly in all cases.
	 */
	private Response<Void> saveLibraryParameters(User user, Sandbox library, List<? extends AbstractEditableParameter<?>> parameters, String fileName) {
		Response<Void> response = new Response<>();
		OutputStream outputStream = null;
		try {
			Response<OutputStream> content = sandboxManager.getSandboxResourceOutput(user, library, fileName, false);
			if (content.isOk()) {
				TransformationGraphXMLReaderWriter reader = createGraphReaderWriter(library.getSandboxCode());
				GraphParameters graphParameters = new GraphParameters();
				
				for (AbstractEditableParameter<?> parameter : parameters) {
					parameter.updateOriginalState();
					graphParameters.addGraphParameter(parameter.getGraphParameter());
				}
				
				outputStream = content.getBean();
				reader.writeGraphParameters(graphParameters, outputStream);
			} else {
				response.addMessage(Message.createTextMsg(MessageType.error, "Cannot write to file " + fileName));
			}
		} catch (Exception e) {
			log.error("Cannot save library parameters", e);
			response.addMessage(Message.createTextMsg(MessageType.error, e.getMessage()));
		} finally {
			if (outputStream != null) {
				IOUtils.closeQuietly(outputStream);
			}
		}
		return response;
	}

	/**
	 * Copies the file into memory in 1024-byte chunks, decodes the bytes as UTF-8, converts the
	 * text back to bytes with the platform default charset and Base64-encodes them. Returns null
	 * for a null handler, a missing file or a read error, which is logged without the exception.
	 */
	public String getLibraryFileContentInBase64(String libraryCode, String resource) {
		String result = null;
			
		try {
			InputStreamHandler inputStreamHandler = sandboxManager.getFileContent(security.getCurrentUser(), libraryCode, resource);

			if (inputStreamHandler == null) {
				return null;
			}
			
			try (InputStream instream = inputStreamHandler.getInputStream()) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int length;
				while ((length = instream.read(buffer)) != -1) {
					bytes.write(buffer, 0, length);
				}

				result = Base64.getEncoder().encodeToString(bytes.toString("UTF-8").getBytes());
			} catch (Exception e) {
				log.error("Cannot read {} from library {}", resource, libraryCode);
			}

		} catch (SandboxItemNotFoundException e) {
			// missing file, null is returned
		}
		
		return result;
	}
	
	public Response<SandboxItem> decodeAndSaveBase64Content(User user, String content, Sandbox library, String filePath) throws IllegalArgumentException {
		// Base64.Decoder throws IllegalArgumentException for invalid input; the decoded bytes
		// become a String in the platform default charset before being saved as UTF-8.
		String decodedContent = new String(Base64.getDecoder().decode(content));
		return sandboxManager.updateSandboxFile(user, library, filePath, decodedContent, "UTF-8");
	}
	
	/**
	 * Three outcomes: a successfully read library is cached and returned, a null from readLibrary
	 * (no descriptor or an internal read failure) is returned uncached, and an exception escaping
	 * readLibrary produces an uncached placeholder described as a missing directory.
	 */
	private Library loadOrCreateLibrary(Sandbox sandbox) {
		Library ret;

		try {
			ret = readLibrary(sandbox);
			
			if(ret != null) {
				cache.put(sandbox.getId(), ret);
			}
		} catch (Exception e) {
			Descriptor descriptor = new Descriptor();
			descriptor.setName(sandbox.getName());
			descriptor.setDescription(Msg.getMsg(MSG_DIRECTORY_DOESNT_EXIST, sandboxManager.getSandboxRootPath(sandbox)));
			
			ret = new Library();
			ret.setDescriptor(descriptor);
			ret.setSandboxCode(sandbox.getCode());
			ret.setSandbox(sandbox);
			ret.setSuspended(sandbox.getSuspended());
			ret.setLabel(sandbox.getName());
			ret.setCustomDescription(sandbox.getDescription());
		}
		
		return ret;
	}
	
	/**
	 * Order matters here. The JSON is parsed first, then sandbox code, sandbox and flags are
	 * attached, because the readme, dependency, parameter and connection loaders all address files
	 * through the sandbox code. Persisted permissions are applied after parsing, so they replace
	 * whatever groups the JSON carried. Exceptions inside the try block are logged and yield null.
	 */
	private Library readLibrary(Sandbox sandbox) {
		String sandboxCode = sandbox.getCode();
		InputStreamHandler inputStreamHandler = sandboxManager.getFileContent(security.getCurrentUser(), sandboxCode, LIBRARY_INFO_FILE_PATH);

		if (inputStreamHandler == null) {
			log.error("Library {} does not contain {} ", sandboxCode, LIBRARY_INFO_FILE_PATH);
			return null;
		}
		
		try (InputStream inputStream = inputStreamHandler.getInputStream()) {
			Library library = JsonUtils.fromJsonIgnoreUnknownProperties(inputStream, Library.class);
			library.setSandboxCode(sandboxCode);
			library.setSandbox(sandbox);
			library.setSuspended(sandbox.isSuspended());
			library.getHealthCheck().setHealthCheckScheduleId(sandbox.getHealthCheckScheduleId());
			library.setLibraryId(LibraryUtils.getLibraryIdFromSandboxCode(sandboxCode));
			library.setLabel(sandbox.getName());
			library.setCustomDescription(sandbox.getDescription());

			//only one readme file should be used
			Optional<String> docFileFound = sandboxManager.getSandboxItemNames(security.getCurrentUser(), sandbox, "/").stream()
					.filter(name -> LIBRARY_DOC_FILE_PATHS.contains(name.toLowerCase()))
					.findFirst();
			if (docFileFound.isPresent()) {
				library.setDocumentation(readDocumentationFile(sandboxCode, library, docFileFound.get()));
			} else {
				log.debug("Library {} does not contain readme file ", sandboxCode);
			}

			library.setDependencies(loadLibraryDependencies(sandbox.getSandboxCode()));
			library.setParameters(loadLibraryParameters(sandbox.getSandboxCode()));
			loadConnectionProperties(library);
			// Throws NullPointerException when the sandbox stores a connector path that the
			// library no longer declares; the catch below then turns the whole read into null, so
			// the library is not cached.
			applyDataConnectorPermissions(sandbox.getDataConnectors(), library.getPublicInterface().getDataConnectors());
			
			// Metadata resolution loads each connector's graph, so it is done only when detailed
			// loading is on and the library is enabled.
			if (detailedConnectorLoading && library.isEnabled()) {
				connectDataConnectorMetadata(library, sandbox);
			}

			// Remembers the init job path by sandbox code so onJobFinished can recognise its
			// completion; entries are removed only in removeLibraryFromCache.
			if (library.hasInitializationJob()) {
				initJobs.put(sandboxCode, library.getInitializationJobPath());
			}
			
			library.getDescriptor().setInitializationJobDescription(getInitializationJobDescription(library));

			return library;
		} catch (Exception e) {
			log.error("Cannot read {} from library {}", e, LIBRARY_INFO_FILE_PATH, sandboxCode);
			return null;
		}
	}
	
	/**
	 * Loads only the graph interface of the initialization job in a fresh runtime context and
	 * frees the graph before returning its description. Returns null when there is no init job,
	 * when loading yields no graph, or when loading fails, which is logged with the job path.
	 */
	private String getInitializationJobDescription(Library library){
		if(library.hasInitializationJob()){
			String initJobPath = library.getInitializationJobPath();
			try {
				GraphRuntimeContext runtimeContext = executionHelper.createGraphRuntimeContext(library.getSandbox(), initJobPath);
				TransformationGraph graph = transformationGraphManager.loadGraphInterface(library.getSandbox(), initJobPath, runtimeContext);

				if(graph == null){
					return null;
				}
				
				transformationGraphManager.freeGraph(graph);
				
				return graph.getDescription();
			} catch (Exception e) {
				log.error("Can't get the description of initialization job: " + initJobPath, e);
				return null;
			}
		}
		
		return null;
	}

	/**
	 * The outer catch covers failures to open the file and the inner one failures to read it. Both
	 * are logged at debug level and return null, so a broken readme never prevents the library
	 * from loading.
	 */
	private LibraryDocumentation readDocumentationFile(String libraryCode, Library library, String docFilePath) {
		try {
			InputStreamHandler inputStreamHandler = sandboxManager.getFileContent(security.getCurrentUser(), libraryCode, docFilePath);
			try (InputStream instream = inputStreamHandler.getInputStream()) {
				return readDocumentation(instream, LibraryDocumentationType.factory(docFilePath));
			} catch (Exception e) {
				log.debug("Cannot read {} from library {}", docFilePath, libraryCode);
				return null;
			}
		} catch (Exception e) {
			log.debug("Cannot find {} from library {}", docFilePath, libraryCode);
			return null;
		}
	}

	/**
	 * The repository is validated first and persisted only when validation passes. Otherwise the
	 * validator's messages are returned with no bean, and any exception becomes the update-failed
	 * message.
	 */
	public Response<LibraryRepository> updateLibraryRepository(LibraryRepository repository) {
		Response<LibraryRepository> response = new Response<>();

		try {
			Response<?> valResp = libraryRepositoryValidator.validateLibraryRepository(repository);

			if(valResp.isOk()) {
				response.setBean(persistenceService.updateLibraryRepository(repository));
			} else {
				response.addMessages(valResp);
			}

		} catch(Exception e) {
			response.addMessage(Message.createKeyMsg(MessageType.error, MSG_UPDATE_LIBRARY_REPOSITORY_FAILED, e));
			log.error("Update library repository failed. ", e);
		}

		return response;
	}

	/**
	 * Same flow as the update: validate, then persist and return the stored entity, or return the
	 * validation messages. Exceptions are reported under the create-failed key.
	 */
	public Response<LibraryRepository> createLibraryRepository(LibraryRepository repository) {
		Response<LibraryRepository> response = new Response<>();
		
		try {
			Response<?> valResp = libraryRepositoryValidator.validateLibraryRepository(repository);
			
			if(valResp.isOk()) {
				repository = persistenceService.createLibraryRepository(repository);
				response.setBean(repository);
			} else {
				response.addMessages(valResp);
			}


		} catch(Exception e) {
			response.addMessage(Message.createKeyMsg(MessageType.error, MSG_CREATE_LIBRARY_REPOSITORY_FAILED, e));
			log.error("Create library repository failed. ", e);
		}
		
		return response;
	}
	
	/**
	 * Builds an unsaved repository entry for the public repository from the configuration, with no
	 * authentication and empty tenant and user name. It throws when the combined URL is blank,
	 * before any other field is set.
	 */
	public LibraryRepository createCloverDXMarketplace() {
		LibraryRepository marketplace = new LibraryRepository();
		final String marketplaceURL = getPublicMarketplaceURL();
		if (UnicodeBlanks.isBlank(marketplaceURL)) {
			throw new CloverServerException("Parameter " + PUBLIC_MARKETPLACE_URL + " in config file does not contain a correct value.");
		}
		marketplace.setRemote(REMOTE);
		marketplace.setProtocol(getMarketplaceProtocol());
		marketplace.setAuthType(AuthType.NONE);
		marketplace.setObservedFilePath(getMarketplaceFile());
		marketplace.setRemoteUrl(marketplaceURL);
		marketplace.setTenantId("");
		marketplace.setUsername("");
		marketplace.setName(getMarketplaceName());
		return marketplace;
	}

	/**
	 * Concatenates the two properties with nothing in between, so base "repo/" and file
	 * "libraries.json" give "repo/libraries.json"; the base must carry its own trailing separator.
	 */
	public String getPublicMarketplaceURL() {
		return configuration.getProperty(PUBLIC_MARKETPLACE_URL)
			+ configuration.getProperty(PUBLIC_MARKETPLACE_FILE);
	}

	private String getMarketplaceFile() {
		return configuration.getProperty(PUBLIC_MARKETPLACE_FILE);
	}

	private String getMarketplaceProtocol() {
		return configuration.getProperty(PUBLIC_MARKETPLACE_PROTOCOL);
	}

	private String getMarketplaceName() {
		return configuration.getProperty(PUBLIC_MARKETPLACE_NAME);
	}

	/**
	 * Exceptions from the persistence layer are logged and reported under the delete-failed key;
	 * the response carries no bean either way.
	 */
	public Response<Object> deleteLibraryRepository(long id) {
		Response<Object> response = new Response<>();

		try {
			persistenceService.deleteLibraryRepository(id);
		} catch(Exception e) {
			response.addMessage(Message.createKeyMsg(MessageType.error, MSG_DELETE_LIBRARY_REPOSITORY_FAILED, e));
			log.error("Delete library repository failed. ", e);
		}

		return response;
	}

	/**
	 * On failure the bean stays unset, so callers must check for errors before using the list.
	 */
	public Response<List<LibraryRepository>> getLibraryRepositories() {
		Response<List<LibraryRepository>> response = new Response<>();

		try {
			response.setBean(persistenceService.getLibraryRepositories());
		} catch(Exception e) {
			log.error("Load library reporitories failed. ", e);
			response.addMessage(Message.createKeyMsg(MessageType.error, MSG_GET_ALL_LIBRARY_REPOSITORIES_FAILED, e));
		}

		return response;
	}

	/**
	 * The bean starts as an empty map so callers get a non-null map even on the early error
	 * returns. After the location is validated and listed, the repository index is tried first. If
	 * no index was read, every .clib file in the listing is opened and its descriptor read, and
	 * unreadable archives are skipped.
	 */
	public Response<Map<Library, URI>> getLibrariesInfosFromRemoteRepository(final LibraryRepository repository) {
		Response<Map<Library, URI>> response = new Response<>();

		response.setBean(new HashMap<Library, URI>());

		Response<LocationHelper.FileListGeneratedParams> resp = locationHelper.validateLocation(repository, null);
		if (resp.getType() == ResponseType.error) {
			response.addMessages(resp);
			return response;
		}
		LocationHelper.FileListGeneratedParams genParams = resp.getBean();

		ListResult fileListResult = null;
		try {
			fileListResult = locationHelper.obtainFilesList(repository,  genParams);
		} catch (Exception e) {
			//	list could not be obtained
			response.addMessage(Message.createTextMsg(MessageType.error, "Cannot get files from repository", e));
			return response;
		}

		Map<Library, URI> result = null;
		//search libraries.json
		for (Info fileInfo : fileListResult) {
			try {
				if (REPOSITORY_INFO_FILE_PATH.equals(fileInfo.getName())) {
					 result = readRepositoryInfo(fileInfo, fileListResult, repository);
					 break;
				}
			} catch (Exception e) {
				// reading repository info failed, we'll try to use individual clib files for obtaining library infos
				log.error("Cannot read repository info. We will read information from individual libraries.", e);
			}
		}
		
		// Only a null result triggers the archive fallback; an index that reads successfully but
		// matches no files leaves an empty map.
		if (result == null) {
			// A TreeMap without a comparator orders the libraries by Library's natural ordering,
			// so equal libraries from different archives collapse into one key.
			result = new TreeMap<>();
			
			for (Info fileInfo : fileListResult) {
				Library library = readLibraryFromArchive(fileInfo);
				if (library != null) {
					result.put(library, fileInfo.getURI());
				}
			}
		}
		response.setBean(result);

		return response;
	}
	
	/**
	 * Reopens the remote archive and scans its entries, skipping directories and names containing
	 * the platform file separator, until the first readme is found. The documentation-loaded flag
	 * is set even when no readme exists, so the archive is not scanned again for nothing. Failures
	 * are logged and returned as an error message without a bean.
	 */
	public Response<Library> loadLazyLibrary(RemoteLibrary library) {
		Response<Library> response = new Response<>();
		
		try (ZipInputStream in = ArchiveUtils.getZipInputStream(FileUtils.getInputStream(null, library.getInfo().getURI().toString()))){
			ZipEntry ze;
			while ((ze = in.getNextEntry()) != null) {
				if (ze.isDirectory() || ze.getName().contains(File.separator)) {
					continue;
				}
				String entryName = ze.getName().toLowerCase();

				if (LIBRARY_DOC_FILE_PATHS.contains(entryName)) {
					library.setDocumentation(readDocumentation(in, LibraryDocumentationType.factory(entryName)));
					break;
				}
			}
			
			library.setDocumentationLoaded(true);
			
			response.setBean(library);
		} catch (Exception e) {
			String message = "Cannot downlad documentation for library " + library.getName();
			log.error(message, e);
			response.addMessage(Message.createTextMsg(MessageType.error, message));
		}

		return response;
	}

	/**
	 * Reads the index as an array of remote libraries and attaches to each one the listed file
	 * whose name ends with its declared path. The test is a plain suffix match, so path "b.clib"
	 * also matches file "ab.clib", and a library matched by several files keeps the last one.
	 * Libraries with no matching file are left out of the map.
	 */
	@SuppressWarnings("resource")
	private Map<Library, URI> readRepositoryInfo(Info repoInfoFile, ListResult listResult, LibraryRepository repository) throws IOException {
		Map<Library, URI> map = new TreeMap<>();
		RemoteLibrary[] libraries;
		try (InputStream in = FileUtils.getInputStream(null, repoInfoFile.getURI().toString())) {
			libraries = JsonUtils.fromJsonIgnoreUnknownProperties(in, RemoteLibrary[].class);
		}

		// distribute available Info objects within libraries:
		for (Info fileInfo : listResult) {
			for (RemoteLibrary library : libraries) {
				if (fileInfo.getName().endsWith(library.getPath())) {
					library.setInfo(fileInfo);
					map.put(library, fileInfo.getURI());
				}
			}
		}
		return map;
	}

	/**
	 * Merges the results of all repositories into one HashMap, so a later repository replaces an
	 * equal library from an earlier one. Error messages are dropped here, and a failing repository
	 * contributes its empty map.
	 */
	public Map<Library, URI> getLibrariesFromRemoteRepositories(List<LibraryRepository> repositories) {
		Map<Library, URI> libraryClibs = new HashMap<>();
		for (LibraryRepository repo : repositories) {
			libraryClibs.putAll(this.<Map<Library, URI>>getLibrariesInfosFromRemoteRepository(repo).getBean());
		}
		return libraryClibs;
	}

	/**
	 * Installs a library whose files are already unpacked in a folder. The library id is derived
	 * from the folder name and set before the sandbox code and short label are read from the same
	 * object. An existing sandbox with that code stops the install with an info message and no
	 * bean. Otherwise a suspended sandbox rooted at the folder's default path is created with
	 * default permissions and connectors, the cluster is notified and a health check schedule is
	 * created if the library has a health check job.
	 */
	public Response<Sandbox> createLibraryFromFolder(User user, File libraryFolder) {
		Response<Sandbox> result = new Response<>();
		File libraryJsonFile = new File(libraryFolder, LIBRARY_INFO_FILE_PATH);
		
		try (InputStream in = new FileInputStream(libraryJsonFile); 
				InputStream inputStream = new BufferedInputStream(in)) {

			Library library = JsonUtils.fromJsonIgnoreUnknownProperties(inputStream, Library.class);
			String sandboxCode = libraryFolder.getName();
			String clnFromCode = LibraryUtils.getLibraryIdFromSandboxCode(sandboxCode);
			library.setLibraryId(clnFromCode);

			String clibSandboxCode = library.getSandboxCode();
			String defaultLibraryLabel = library.getShortLabel();
			library.setLabel(defaultLibraryLabel);
			if (sandboxManager.getCachedSandboxByCode(clibSandboxCode) != null) {
				result.addMessage(Message.createKeyMsg(MessageType.info, MSG_LIBRARY_ALREADY_EXISTS_BY_CODE).addParam(clibSandboxCode));
				return result;
			}

			Sandbox sandbox = createLibraryEntity(user, clibSandboxCode);
			sandbox.setRootPath(Sandbox.createDefaultRootPath(DistributionType.library, sandboxCode));
			sandbox.setName(defaultLibraryLabel);
			sandbox.setSuspended(true);
			setDefaultSandboxPermissions(sandbox);

			setDataConnectorsFromLibrary(library, sandbox);

			Response<Sandbox> sandboxResult = sandboxManager.createSandbox(sandbox, false, false);

			if(sandboxResult.isError()){
			    result.addMessages(sandboxResult);
            } else {
				Sandbox createdSandbox = sandboxResult.getBean();
				library.setSandbox(createdSandbox);
				result.addMessages(clusterDelegatingLifecycleAware.created(createdSandbox));
				result.addMessage(Message.createKeyMsg(MessageType.info, MSG_LIBRARY_CREATED).addParam(sandbox.getName())); 

				if (library.hasHealthCheckJob()) {
					Response<Library> healthCheck = scheduleManager.createHealthCheckSchedule(user, library);
					result.addMessages(healthCheck);
					if(healthCheck.isOk()){
						// With a health check, the bean is the sandbox held by the scheduled
						// library; if scheduling fails, the bean stays unset even though the
						// sandbox was created.
						result.setBean(healthCheck.getBean().getSandbox());
					}
				} else {
					result.setBean(createdSandbox);
				}
			}

			// Runs whether or not the sandbox was created, so an incompatible package is always
			// logged.
			logIncompatibility(library);
		} catch (Exception e) {
			log.error("Cannot create library", e);
			result.addMessage(Message.createKeyMsg(MessageType.error, MSG_LIBRARY_FAILED_TO_CREATE, e));
		}

		return result;
	}

	/**
	 * Reads information about library from uploaded clib file.
	 * @param user user
	 * @param inputStream input stream
	 * @return library upload
	 */
	public Response<LibraryUpload> getLibraryUpload(User user, InputStream inputStream) {
		Response<LibraryUpload> response = new Response<>();

		try (BufferedInputStream instream = new BufferedInputStream(inputStream))  {
			// The archive type is detected on the buffered stream, and that same stream is then
			// copied to the temporary file, so any bytes read during detection must still be
			// available to the copy.
			if (ArchiveUtils.getArchiveType(instream) != ArchiveType.ZIP) {
				log.error("Uploaded file is not a valid library");
				response.addMessage(Message.createKeyMsg(MessageType.error, MSG_UPLOADED_LIBRARY_INVALID));
				return response;
			}

			// The temporary file is handed over to the returned LibraryUpload; uploadLibraryFiles
			// deletes it and clears the reference once the files are unpacked.
			Path tempFile = Files.createTempFile("library", ".tmp");

			Files.copy(instream, tempFile, REPLACE_EXISTING);

			Library library = null;
			try (ZipFile zipFile = new ZipFile(tempFile.toFile())) {
				String path = LIBRARY_INFO_FILE_PATH;
				// The descriptor must sit at the zip root under exactly this name; entries in
				// subfolders or with different case are not found.
				ZipEntry ze = zipFile.getEntry(path);
				if (ze == null) {
					log.error("File '{}' not found in the library package", path);
					response.addMessage(Message.createKeyMsg(MessageType.error, MSG_LIBRARY_INFO_FILE_NOT_FOUND).addParam(path));
					return response;
				}

				try (InputStream in = zipFile.getInputStream(ze)) {
					library = JsonUtils.fromJsonIgnoreUnknownProperties(in, Library.class);
				}
			}
			if (library == null) {
				log.error("Error when creating library from clib file from json");
				response.addMessage(Message.createKeyMsg(MessageType.error, "msg"));
				return response;
			}

			// Builds an unsaved sandbox entity from the sandbox code the parsed library reports,
			// so later steps have a default root path and owner to work with.
			Sandbox librarySandbox = createLibraryEntity(user, library.getSandboxCode());
			library.setSandbox(librarySandbox);

			response.setBean(new LibraryUpload(tempFile, library));

		} catch (IOException e) {
			log.error("Error when creating library from clib file", e);
			response.addMessage(Message.createKeyMsg(MessageType.error, "msg_error", e));
		}

		return response;
	}

	/**
	 * Downloads the package from the URI and reuses getLibraryUpload to read it. An explicit id
	 * replaces the id from the package, and the sandbox entity is rebuilt from the sandbox code
	 * read after that change. After validation against installed libraries only the files are
	 * unpacked; no sandbox is created here, no existing one is replaced and no health check is
	 * scheduled.
	 */
	public Response<Void> installLibraryFiles(User user, URI libUri, String explicitLibraryId){
		Response<Void> response = new Response<>();

		try (InputStream uriInputStream = FileUtils.getInputStream(null, libUri.toString())) {
			Response<LibraryUpload> libraryUploadResponse = getLibraryUpload(user, uriInputStream);
			if (libraryUploadResponse.isError() || libraryUploadResponse.getBean() == null) {
				response.addMessages(libraryUploadResponse);
				return response;
			}

			LibraryUpload libraryUpload = libraryUploadResponse.getBean();
			Library libraryInfo = libraryUpload.getLibraryInfo();

			if (explicitLibraryId != null) {
				libraryInfo.setLibraryId(explicitLibraryId);
				Sandbox libSandbox = createLibraryEntity(user, libraryInfo.getSandboxCode());
				libraryInfo.setSandbox(libSandbox);
			}

			Response<Void> validationResponse = LibraryNameValidator.validateLibraryAttributes(libraryInfo, findLibraries());
			if (validationResponse.isError()) {
				response.addMessages(validationResponse);
				return response;
			}

			response.addMessages(uploadLibraryFiles(libraryUpload));

			logIncompatibility(libraryInfo);
		} catch (Exception e) {
			log.error("Cannot download library from repository.", e);
			response.addMessage(Message.createKeyMsg(MessageType.error, MSG_CANNOT_UPLOAD_LIBRARY));
		}

		return response;
	}

	/**
	 * Creates the library from information in uploaded clib file.
	 *
	 * @param user      user
	 * @param inputStream      input stream
	 * @param enabled flag to enable the library
	 * @return library upload
	 */
	public Response<LibraryUpload> createLibraryFromClibFile(User user, InputStream inputStream, boolean enabled) {
		Response<LibraryUpload> response = getLibraryUpload(user, inputStream);
		if (!response.isError() && response.getBean() != null) {
			LibraryUpload libraryUpload = response.getBean();

            // A false flag does not disable the library; it keeps whatever the package's
            // descriptor says.
            if (enabled) {
                libraryUpload.getLibraryInfo().setEnabled(true);
            }

			// An uploaded package never replaces an existing library on this path and always gets
			// its health check schedule when it has a health check job.
			return createLibraryFromUpload(libraryUpload, false, true);
		} else {
			return response;
		}
	}
	
	public Response<LibraryUpload> createLibraryFromClibFile(User user, LibraryUpload libraryUpload, LibraryItem installOptions, boolean replaceExistingLibrary) {
		// The user's install choices override the enabled flag, label and id from the package, and
		// the sandbox entity is rebuilt afterwards because the sandbox code is read only after the
		// id is replaced.
		Library library = libraryUpload.getLibraryInfo();
		library.setEnabled(installOptions.isEnabled());
		library.setLabel(installOptions.getLabel());
		library.setLibraryId(installOptions.getLibraryId());
		Sandbox librarySandbox = createLibraryEntity(user, library.getSandboxCode());
		library.setSandbox(librarySandbox);
		
		return createLibraryFromUpload(libraryUpload, replaceExistingLibrary, installOptions.isHealthCheckEnabled());
	}

	/**
	 *
	 * Creates the library from uploaded clib file.
	 * @param libraryUpload library upload
	 * @param replaceExistingLibrary replace existing library
	 * @param createHealthCheck create the health check schedule if the library has a health check job
	 * @return library upload
	 */
	private Response<LibraryUpload> createLibraryFromUpload(LibraryUpload libraryUpload, boolean replaceExistingLibrary, boolean createHealthCheck) {
		Response<LibraryUpload> response = new Response<>();
		Library library = libraryUpload.getLibraryInfo();

		// Validated against all installed libraries, which loads every uncached library.
		Response<Void> validationResponse = LibraryNameValidator.validateLibraryAttributes(library, findLibraries());
		if (validationResponse.isError()) {
			response.addMessages(validationResponse);
			return response;
		}
		
        // check existence of library by sandbox code
        boolean libraryExists = false;
        // A library counts as existing if a library sandbox already has its code. Failing that, a
        // library with the same name, version and id under another sandbox code also counts, and
        // its sandbox becomes the one to replace.
        Sandbox existingSandbox = persistenceService.findSandboxByCode(library.getSandboxCode());
        if (existingSandbox != null && existingSandbox.isLibrary()) {
        	libraryExists = true;
        } else {
	     // check existence of library if sandbox code has changed (library has been renamed)
			for (Library l : findLibraries()) {
				if (Objects.equals(l.getName(), library.getName())
						&& Objects.equals(l.getVersion(), library.getVersion())
						&& Objects.equals(l.getLibraryId(), library.getLibraryId())) {
					libraryExists = true;
					existingSandbox = persistenceService.findSandboxByCode(l.getSandboxCode());
					break;
				}
			}
        }

		if (libraryExists) {
			// Without replacement the install stops with a warning, whose key depends on whether
			// the library has an id.
			if (!replaceExistingLibrary) {
				response.addMessage(createInstallationSkipMessage(library));
				return response;
			} else {
				if (existingSandbox != null) {
					// The new sandbox takes over the root path of the replaced one, and the old
					// sandbox is deleted together with its files and record before the new one is
					// created.
					library.getSandbox().setRootPath(existingSandbox.getRootPath());
					Response<Object> deleteResponse = deleteLibrary(existingSandbox, true);
					if (deleteResponse.isError()) {
						response.addMessages(deleteResponse);
						return response;
					}
				}
			}
		}
		
		try {
			Sandbox sandbox = library.getSandbox();
			// Suspension, name and description on the new sandbox come from the library. Default
			// permissions and default connector permissions are set before creation, so they are
			// persisted with it.
			sandbox.setSuspended(library.isSuspended());
			sandbox.setName(library.getShortLabel());
			sandbox.setDescription(library.getCustomDescription());
			setDefaultSandboxPermissions(sandbox);
			setDataConnectorsFromLibrary(library, sandbox);
			Response<Sandbox> createSandboxResponse = sandboxManager.createSandbox(sandbox, true, false);
			if (createSandboxResponse.isError()) {
				response.addMessages(createSandboxResponse);
				return response;
			}
			library.setSandbox(createSandboxResponse.getBean());
		} catch (Exception e){
			response.addMessage(Message.createKeyMsg(MessageType.error, MSG_LIBRARY_FAILED_TO_UPLOAD, e));
			return response;
		}

		// Unpacks the package into the new sandbox; an error returns here, before the cluster
		// notification and health check.
		response.addMessages(uploadLibraryFiles(libraryUpload));
		if (response.isError()) {
			return response;
		}

		// The messages returned by the lifecycle notification are not added to the response.
		clusterDelegatingLifecycleAware.created(library.getSandbox());

		if (library.hasHealthCheckJob() && createHealthCheck) {
			// The schedule is created as the sandbox owner, which is the user given to
			// createLibraryEntity, not the current user.
			User libOwner = library.getSandbox().getOwner();
			Response<Library> resp = scheduleManager.createHealthCheckSchedule(libOwner, library);
			response.addMessages(resp);
		}

		logIncompatibility(library);

		//send new version of library in response so return value is in correct state
		Optional<Library> cachedLibrary = findCachedLibraryBySandboxCode(library.getSandboxCode());
		if (cachedLibrary.isPresent()) {
			libraryUpload.setLibraryInfo(cachedLibrary.get());
		} else {
			// this should never happen, the library was installed successfully, but can't be found
			log.warn("The library could not be fully loaded, because it was not found.");
		}
		response.setBean(libraryUpload);
		
		return response;
	}

	/**
	 * Builds an unsaved library sandbox; code, distribution type and owner are set before the
	 * default root path is derived from the sandbox itself.
	 */
	public static Sandbox createLibraryEntity(User user, String sandboxCode) {
		Sandbox sandbox = new Sandbox();
		sandbox.setCode(sandboxCode);
		sandbox.setDistributionType(DistributionType.library);
		sandbox.setOwner(user);
		sandbox.setRootPath(Sandbox.createDefaultRootPath(sandbox));
		return sandbox;
	}

	/**
	 * Chooses the message by whether the library has an id, so an id-less library is reported by
	 * name and version only.
	 */
	private static Message createInstallationSkipMessage(Library library){
		if(UnicodeBlanks.isBlank(library.getLibraryId())){
			return Message.createKeyMsg(MessageType.warn, MSG_LIBRARY_INSTALLATION_SKIP_NO_CN)
					.addParam(library.getName())
					.addParam(library.getVersion());
		} else {
			return Message.createKeyMsg(MessageType.warn, MSG_LIBRARY_INSTALLATION_SKIP)
					.addParam(library.getName())
					.addParam(library.getVersion())
					.addParam(library.getLibraryId());
		}
	}

	/**
	 * Unpacks the temporary zip into the upload's sandbox and reports success by name and version
	 * only when both id and label are blank, otherwise with the short label as well. The finally
	 * block always deletes the temporary file and clears it in the upload, so a LibraryUpload can
	 * be installed only once, whether or not unpacking succeeded.
	 */
	private Response<Void> uploadLibraryFiles(LibraryUpload libraryUpload){
		Response<Void> response = new Response<>();
		try (InputStream fileInputStream = Files.newInputStream(libraryUpload.getTempFile());
			 BufferedInputStream instream = new BufferedInputStream(fileInputStream)) {
			Sandbox sandbox = libraryUpload.getSandbox();
			Response<Object> uploadResponse = localSandboxManager.uploadZipIntoSandbox(sandbox, instream, true, true);
			if (uploadResponse.isError()) {
				response.addMessages(uploadResponse);
			} else {
				String libName = libraryUpload.getLibraryInfo().getName();
				String libVersion = libraryUpload.getLibraryInfo().getVersion();
				String libId = libraryUpload.getLibraryInfo().getLibraryId();
				String libraryLabel = libraryUpload.getLibraryInfo().getLabel();

				//without library id and label, only name and version are put to the message
				if(UnicodeBlanks.isBlank(libId) && UnicodeBlanks.isBlank(libraryLabel)) {
					response.addMessage(Message.createKeyMsg(MessageType.info, MSG_LIBRARY_UPLOADED).addParams(libName, libVersion));
				} else {
					response.addMessage(Message.createKeyMsg(MessageType.info, MSG_LIBRARY_WITH_LIBRARY_ID_UPLOADED).addParams(LibraryUtils.getShortLabel(libraryLabel, libId, libName), libName, libVersion));
				}
			}
		} catch (IOException e) {
			log.error("Error when uploading library from clib file", e);
			response.addMessage(Message.createKeyMsg(MessageType.error, "msg_error", e));
		} finally {
			deleteTempFile(libraryUpload.getTempFile());
			libraryUpload.resetTempFile();
		}
		return response;
	}

	/**
	 * Replaces the sandbox's permission list with read, write and execute for the everyone group;
	 * without that group the existing permissions are left untouched.
	 */
	public void setDefaultSandboxPermissions(Sandbox sandbox) {
		Optional<UserGroup> everyoneGroupOpt = security.getEveryoneGroup();
		if(everyoneGroupOpt.isPresent()){
			List<SandboxPermission> permissions = createDefaultSandboxPermissions(sandbox, everyoneGroupOpt.get());
			sandbox.setPermissions(permissions);
		}
	}

	public List<SandboxPermission> createDefaultSandboxPermissions(Sandbox sandbox, UserGroup userGroup){
		List<SandboxPermission> permissions = new ArrayList<>();
		permissions.add(SandboxPermission.create(sandbox, userGroup, PermissionType.read));
		permissions.add(SandboxPermission.create(sandbox, userGroup, PermissionType.write));
		permissions.add(SandboxPermission.create(sandbox, userGroup, PermissionType.execute));
		return permissions;
	}

	/**
	 * Replaces the sandbox's connectors with one entry per library connector carrying the default
	 * permissions from createDataConnectorPersistence. Any groups listed in the library's own
	 * connectors are ignored here, unlike in copyDataConnectorsFromLibrary.
	 */
	private void setDataConnectorsFromLibrary(Library library, Sandbox sandbox) {
		List<DataConnectorPersistence> dataConnectors = new ArrayList<>();
		for (DataConnector dataConnector : library.getPublicInterface().getDataConnectors().getAllConnectors()){
			dataConnectors.add(createDataConnectorPersistence(sandbox, dataConnector.getPath(), dataConnector.getDataConnectorType()));
		}
		sandbox.setDataConnectors(dataConnectors);
	}

	/**
	 * Copies data connector permissions from library to sandbox. If sandbox has already set some permissions, they are
	 * overwritten by permissions defined in library.
	 * This method should be called just once. If you call it once more, the permissions are overwritten by library.
	 */
	public static void copyDataConnectorsFromLibrary(List<DataConnector> libraryConnectors, Sandbox sandbox) {
		Objects.requireNonNull(libraryConnectors, "Null library data connectors");
		Objects.requireNonNull(sandbox, "Null sandbox");
		List<DataConnectorPersistence> newConnectors = new ArrayList<>();
		for (DataConnector libraryConnector : libraryConnectors) {
			// Each connector gets a fresh persistence entity bound to the sandbox, carrying the
			// library's execute and read groups.
			DataConnectorPersistence newConnector = DataConnectorPersistence.create(libraryConnector.getDataConnectorType(), sandbox, libraryConnector.getPath());
			copyPermissionsToPersistence(libraryConnector, newConnector);
			newConnectors.add(newConnector);
		}
		sandbox.setDataConnectors(newConnectors);
	}

	/**
	 * Applies the permission from sandbox to data connectors inside of library.
	 */
	private static void applyDataConnectorPermissions(List<DataConnectorPersistence> sandboxConnectors, DataConnectors libraryDataConnectors) {
		Objects.requireNonNull(sandboxConnectors, "Null sandbox data connectors");
		Objects.requireNonNull(libraryDataConnectors, "Null library data connectors");

		// clear all permissions from library
		for (DataConnector connector : libraryDataConnectors.getAllConnectors()) {
			// Groups read from library.json are discarded first, so a library connector with no
			// persisted counterpart ends up with empty permission lists.
			connector.setExecuteGroups(new ArrayList<>());
			connector.setReadGroups(new ArrayList<>());
		}

		// restore persisted permissions
		for (DataConnectorPersistence sandboxConnector : sandboxConnectors) {
			// Only SOURCE and TARGET entries are applied; persisted connectors of any other type
			// are skipped.
			switch (sandboxConnector.getDataConnectorType()) {
				case SOURCE: {
					DataSource libraryDataConnector = IterableUtils.find(libraryDataConnectors.getSources(),
							candidate -> Objects.equals(candidate.getPath(), sandboxConnector.getPath()));
					Objects.requireNonNull(libraryDataConnector, "Sandbox contains a data source connector not found in library.");
					copyPermissionsToConnector(sandboxConnector, libraryDataConnector);
					break;
				}
				case TARGET: {
					DataTarget libraryDataConnector = IterableUtils.find(libraryDataConnectors.getTargets(),
							candidate -> Objects.equals(candidate.getPath(), sandboxConnector.getPath()));
					Objects.requireNonNull(libraryDataConnector, "Sandbox contains a data target connector not found in library.");
					copyPermissionsToConnector(sandboxConnector, libraryDataConnector);
					break;
				}
			}
		}
	}

	/**
	 * Splits the persisted permissions into execute and read group lists and replaces both lists
	 * on the connector; other permission types are ignored.
	 */
	private static void copyPermissionsToConnector(DataConnectorPersistence sandboxConnector, DataConnector connector) {
		List<UserGroup> executeGroups = new ArrayList<>();
		List<UserGroup> readGroups = new ArrayList<>();

		for (DataConnectorPermission permission : sandboxConnector.getDataConnectorPermissions()) {
			switch (permission.getPermissionType()) {
				case EXECUTE:
					executeGroups.add(permission.getUserGroup());
					break;
				case READ:
					readGroups.add(permission.getUserGroup());
					break;
			}
		}

		connector.setExecuteGroups(executeGroups);
		connector.setReadGroups(readGroups);
	}

	private static void copyPermissionsToPersistence(DataConnector libraryConnector, DataConnectorPersistence newConnector) {
		Objects.requireNonNull(libraryConnector, "Null library connector");
		Objects.requireNonNull(newConnector, "Null sandbox connector");
		// Clearing first makes the copy a replacement, so calling it again for the same connector
		// does not duplicate permissions.
		newConnector.getDataConnectorPermissions().clear();
		addPermissions(libraryConnector.getExecuteGroups(), DataConnectorPermissionType.EXECUTE, newConnector);
		addPermissions(libraryConnector.getReadGroups(), DataConnectorPermissionType.READ, newConnector);
	}

	/**
	 * Adds one permission of the given type per group; a null group list adds nothing.
	 */
	private static void addPermissions(List<UserGroup> executeGroups, DataConnectorPermissionType permissionType, DataConnectorPersistence newConnector) {
		if (executeGroups != null) {
			for (UserGroup userGroup : executeGroups) {
				DataConnectorPermission permission = new DataConnectorPermission();
				permission.setDataConnector(newConnector);
				permission.setPermissionType(permissionType);
				permission.setUserGroup(userGroup);
				newConnector.getDataConnectorPermissions().add(permission);
			}
		}
	}
	
	/**
	 * Matches library connectors with persisted ones by path alone. A missing persisted entry is
	 * created and appended, then receives the library connector's groups. Persisted connectors
	 * with no library counterpart are left as they are.
	 */
	private static void syncDataConnectors(DataConnectors connectors, Sandbox sandbox) {
		Objects.requireNonNull(connectors, "Null library connectors");

		List<DataConnectorPersistence> sandboxConnectors = sandbox.getDataConnectors();

		for (DataConnector connector : connectors.getAllConnectors()) {
			// ensure connectors contained in the DataConnectors object match connectors persisted as part of each sandbox instance
			DataConnectorPersistence sandboxConnector = IterableUtils.find(sandboxConnectors,
					c -> Objects.equals(c.getPath(), connector.getPath()));
			if (sandboxConnector == null) {
				sandboxConnector = DataConnectorPersistence.create(connector.getDataConnectorType(), sandbox, connector.getPath());
				sandbox.getDataConnectors().add(sandboxConnector);
			}

			copyPermissionsToPersistence(connector, sandboxConnector);
		}
	}

	/**
	 * A null path is ignored. Files.delete throws when the file is already gone, and that, like
	 * any other I/O failure, is only logged.
	 */
	public void deleteTempFile(Path fileToDelete) {
		if(fileToDelete != null) {
			try {
				Files.delete(fileToDelete);
			} catch (IOException e) {
				log.warn("Failed to delete " + fileToDelete, e);
			}
		}
	}

	/**
	 * Looks the library up by code, which loads all libraries, and rejects a missing or disabled
	 * library. Paths are compared exactly. When no data source matches, the sandbox item for the
	 * path is looked up only so that it can be reported in the exception.
	 */
	public DataSource getDataSourceConnector(String libraryCode, String path) {
		Library library = findLibraryBySandboxCode(libraryCode);

		if (library == null || !library.isEnabled()) {
			throw new SandboxNotFoundException(libraryCode, "Library not found for code: " + libraryCode);
		}

		List<DataSource> dataSources = library.getDataSourceConnectors();
		DataSource found = null;
		
		for (DataSource dsource : dataSources) {
			if (Objects.equals(path, dsource.getPath())) {
				found = dsource;
				break;
			}
		}

		if (found == null) {
			Sandbox sandbox = localSandboxManager.getCachedSandboxByCode(libraryCode);
			SandboxItem sandboxItem = localSandboxManager.getSandboxItem(security.getCurrentUser(), sandbox, path);
			throw new SandboxItemNotFoundException(sandboxItem, "Data source not found for path: " + path);
		}
		
		return found;
	}

	/**
	 * Mirrors getDataSourceConnector for data targets, with the same exceptions and exact path
	 * matching.
	 */
	public DataTarget getDataTargetConnector(String libraryCode, String path) {
		Library library = findLibraryBySandboxCode(libraryCode);

		if (library == null || !library.isEnabled()) {
			throw new SandboxNotFoundException(libraryCode, "Library not found for code: " + libraryCode);
		}

		List<DataTarget> dataTargets = library.getDataTargetConnectors();
		DataTarget found = null;
		
		for (DataTarget dsource : dataTargets) {
			if (Objects.equals(path, dsource.getPath())) {
				found = dsource;
				break;
			}
		}
		
		if (found == null) {
			Sandbox sandbox = localSandboxManager.getCachedSandboxByCode(libraryCode);
			SandboxItem sandboxItem = localSandboxManager.getSandboxItem(security.getCurrentUser(), sandbox, path);
			throw new SandboxItemNotFoundException(sandboxItem, "Data target not found for path: " + path);
		}
		
		return found;
	}

	/**
	 * Ignores files without the package suffix. Otherwise it reads the archive in one pass,
	 * skipping directories and nested entries, and takes the first descriptor and the first
	 * readme. The loop stops once both are found. Documentation is attached only when both exist,
	 * so a package without a readme yields a library without documentation. Failures are logged,
	 * and a library parsed before the failure is still returned.
	 */
	private Library readLibraryFromArchive(Info libInfo) {
		if (!libInfo.getName().toLowerCase().endsWith(LIBRARY_CLIB_SUFFIX)) {
			return null;
		}

		String libUriStr = libInfo.getURI().toString();
		Library library = null;
		LibraryDocumentation documentation = null;
		try (ZipInputStream in = ArchiveUtils.getZipInputStream(FileUtils.getInputStream(null, libUriStr))) {
			ZipEntry ze;
			while ((ze = in.getNextEntry()) != null) {
				if (ze.isDirectory() || ze.getName().contains(File.separator)) {
					continue;
				}
				String entryName = ze.getName().toLowerCase();
				if (library == null && LIBRARY_INFO_FILE_PATH.equals(entryName)) {
					// Reading a ZipInputStream to its end consumes only the current entry, so the
					// loop can go on to the next entry afterwards.
					library = JsonUtils.fromJsonIgnoreUnknownProperties(IOUtils.toString(in, StandardCharsets.UTF_8), Library.class);
				} else if (documentation == null && LIBRARY_DOC_FILE_PATHS.contains(entryName)) {
					try {
						documentation = readDocumentation(in, LibraryDocumentationType.factory(entryName));
					} catch (Exception e) {
						log.debug("Cannot read documentation file " + entryName + " from library", e);
					}
				}

				if (library != null && documentation != null) {
					library.setDocumentation(documentation);
					break;
				}
			}
		} catch (Exception e) {
			log.error("Cannot read library " + libInfo.getName(), e);
		}
		return library;
	}

	/**
	 * Reads the rest of the stream as UTF-8; with a ZipInputStream this is just the current entry,
	 * which keeps the scanning loops usable.
	 */
	private LibraryDocumentation readDocumentation(InputStream inputStream, LibraryDocumentationType type) throws IOException {
		String inputString = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
		return new LibraryDocumentation(inputString, type);
	}

	@Override
	public NotificationFilter getNotificationFilter() {
		return notificationFilter;
	}

	/**
	 * Only finished graph and jobflow runs are passed on. A cache reset from another node clears
	 * the local cache with propagation off, so the reset is not broadcast back around the cluster;
	 * resets for other caches are ignored.
	 */
	@Override
	public void notifyListener(IServerEvent event) {
		if (event instanceof GraphServerEvent) {
			GraphServerEvent graphServerEvent = (GraphServerEvent) event;
			if (graphServerEvent.getType() == GraphEventType.GRAPH_FINISHED) {
				onJobFinished(graphServerEvent);
			}
		} else if (event instanceof JobflowServerEvent) {
			JobflowServerEvent jobflowServerEvent = (JobflowServerEvent) event;
			if (jobflowServerEvent.getType() == JobflowEventType.JOBFLOW_FINISHED) {
				onJobFinished(jobflowServerEvent);
			}
		} else if(event instanceof ResetCacheClusterEvent) {
			ResetCacheClusterEvent resetCacheClusterEvent = (ResetCacheClusterEvent) event;
			// compare this cluster node id with ResetCacheClusterEvent's source
			if (resetCacheClusterEvent.getSourceName().equals(clusterInfoGatherer.getNodeId())) {
		        // this event was sent by this cluster node, do nothing, cache was already refreshed
		       return;
		    }
			if (CACHE_NAME.equals(resetCacheClusterEvent.getCacheName())) {
				resetLibrariesCache(false);
			}
		}
	}

	/**
	 * Clears both local caches before optionally broadcasting the reset and then schedules a data
	 * catalog update, so the catalog is rebuilt from freshly loaded libraries.
	 */
	public void resetLibrariesCache(boolean propagate) {
		invalidateCache();
		if (propagate) {
			clusterEventCreator.startEventResetCache(CACHE_NAME);
		}
		dataCatalog.scheduleUpdate();
	}

	/**
	 * Acts only when the finished job is exactly the recorded initialization job of its sandbox,
	 * compared as strings. It then sends a lifecycle update for that sandbox and discards the
	 * returned messages.
	 */
	private void onJobFinished(JobServerEvent jobServerEvent){
		RunRecord runRecord = jobServerEvent.getRunRecord();
		
		String initJob = initJobs.get(runRecord.getSandboxCode());
		if(initJob == null){
			return;
		}
		
		if (!initJob.equals(runRecord.getJobFile())) {
			return;
		}

		clusterDelegatingLifecycleAware.updated(runRecord.getSandbox());
	}

	
	/**
	 * Also forgets the sandbox's initialization job, so later runs of that job no longer trigger
	 * updates.
	 */
	public void removeLibraryFromCache(Sandbox library) {
		cache.remove(library.getLongId());
		initJobs.remove(library.getSandboxCode());
		dataCatalog.scheduleUpdate();
	}
	
	/**
	 * Evicts only the cached library, keeping its init job entry, so the next lookup rereads it;
	 * the data catalog and the wrangler service are told about the change.
	 */
	public void notifyLibraryListeners(Sandbox library) {
		cache.remove(library.getId());
		dataCatalog.scheduleUpdate();
		wranglerManager.onLibraryChanged(library.getId());
	}
	
	/**
	 * Removes every connector permission granted to the group from every library sandbox held in
	 * the server cache. A sandbox is saved only when something was removed, and libraries whose
	 * sandbox is not cached are skipped with a warning. A null group does nothing.
	 */
	public void removeGroupFromConnectors(UserGroup group) {
		if (group == null) {
			return;
		}
		
		for (Library lib : findLibraries()) {
			boolean save = false;
			Sandbox sandbox = serverCache.getCachedSandboxCodesMap().get(lib.getSandboxCode());
			if (sandbox == null) {
				log.warn("Cannot find sandbox with '" + lib.getSandboxCode() +  "' sandbox code.");
				continue;
			}
			
			for (DataConnectorPersistence connector : sandbox.getDataConnectors()) {
				Iterator<DataConnectorPermission> it = connector.getDataConnectorPermissions().iterator(); 
				while (it.hasNext()) {
					if (group.equals(it.next().getUserGroup())) {
						it.remove();
						save = true;
					}
				}
			}
			if (save) {
				sandboxManager.updateSandbox(sandbox);
			}
		}
	}

	/**
	 * Straight delegation; the flags say whether the files and the sandbox record are removed.
	 */
	public Response<Object> deleteLibrary(Sandbox sandbox, boolean deleteFile, boolean removeSandboxRecord) {
        return sandboxManager.deleteSandbox(sandbox, deleteFile, removeSandboxRecord);
	}
	
	/**
	 * Always removes the sandbox record, so callers choose only whether the files go too.
	 */
	public Response<Object> deleteLibrary(Sandbox sandbox, boolean deleteFile) {
		return deleteLibrary(sandbox, deleteFile, true);
	}

	/**
	 * Validates the location, then tries to list it, reporting success or the first listing error.
	 * Catching Throwable turns even errors such as linkage failures into a failure message instead
	 * of propagating them.
	 */
	public Response<Object> validateLibraryRepository(Location location) {
		Response<Object> response = new Response<>();

		try {
			Response<LocationHelper.FileListGeneratedParams> genDataResp = locationHelper.validateLocation(location, null);
			if (genDataResp.getType() == ResponseType.error) {
				response.addMessages(genDataResp);
				return response;
			}

			ListResult fileListResult = locationHelper.obtainFilesList(location, genDataResp.getBean());

			if (fileListResult.success()){
				response.addMessage(Message.createTextMsg(MessageType.info, Msg.getMsg("MSG_FILE_LISTENER_VALIDATION_SUCCESSFUL")));
			} else {
				response.addMessage(Message.createTextMsg(MessageType.error, Msg.getMsg("MSG_FILE_LISTENER_VALIDATION_FAILED"), fileListResult.getFirstError()));
			}
		} catch(Throwable exc) {
			response.addMessage(Message.createTextMsg(MessageType.error, Msg.getMsg("MSG_FILE_LISTENER_VALIDATION_FAILED"), exc));
		}

		return response;
	}

	/**
	 * The context URL points at the library sandbox, so relative names such as "library.prm"
	 * passed to the reader resolve to files inside that sandbox.
	 */
	private TransformationGraphXMLReaderWriter createGraphReaderWriter(String libraryCode) throws MalformedURLException {
		GraphRuntimeContext context = new GraphRuntimeContext();
		URL contextURL = SandboxUrlUtils.getSandboxUrl(libraryCode);
		context.setContextURL(contextURL);
		
		return new TransformationGraphXMLReaderWriter(context);
	}
	
	/**
	 * Default connector permissions: READ for the everyone group and both EXECUTE and READ for the
	 * admin group. A missing group is skipped, so with both groups present the list holds three
	 * permissions.
	 */
	private DataConnectorPersistence createDataConnectorPersistence(Sandbox sandbox, String path, DataConnectorType type) {
		DataConnectorPersistence persistence = DataConnectorPersistence.create(type, sandbox, path);
		List<DataConnectorPermission> permissions = new ArrayList<>();
		Optional<UserGroup> group = security.getEveryoneGroup();
		
		if (group.isPresent()) {
			permissions.add(createPermission(group.get(), DataConnectorPermissionType.READ, persistence));
		}

		group = security.getAdminGroup();
		if (group.isPresent()) {
			permissions.add(createPermission(group.get(), DataConnectorPermissionType.EXECUTE, persistence));
			permissions.add(createPermission(group.get(), DataConnectorPermissionType.READ, persistence));
		}
		
		persistence.setDataConnectorPermissions(permissions);
		return persistence;
	}
	
	public void enableDetailedConnectorLoading() {
		// The flag is set before the cache is cleared, so every library reloaded afterwards
		// already has its connector metadata resolved.
		detailedConnectorLoading = true;
		invalidateCache();
	}
	
	/**
	 * The init job map is not cleared here; it is refreshed as libraries are reloaded.
	 */
	private void invalidateCache() {
		log.debug("Invalidate cache: {}", CACHE_NAME);
		cache.clear();
		serverCache.resetCachedSandboxesMap(false);
	}

	/**
	 * Loads each connector's graph as the current user and records its public parameters except
	 * NUM_OF_PREVIEW_RECORDS. A data source takes metadata from the edge on input port 0 of its
	 * subgraph output node, and a data target from the edge on output port 0 of its subgraph input
	 * node. A target has a reject port when the subgraph output node has input ports. A connector
	 * whose graph fails to load is skipped.
	 */
	private void connectDataConnectorMetadata(Library library, Sandbox sandbox) {
		for (DataConnector dataConnector : library.getPublicInterface().getDataConnectors().getAllConnectors()) {
			TransformationGraph subgraph = createGraph(sandbox, dataConnector.getPath());
			
			if (subgraph == null) {
				continue;
			}
			
			// A continue inside this try still runs the finally block, so the graph is freed on
			// every path once it has been loaded.
			try {
				//connecting connector to graph parameters
				List<GraphParameter> connectorPublicParams = subgraph.getGraphParameters().getAllGraphParameters()
						.stream()
						.filter(p -> p.isPublic() && !p.getName().equals("NUM_OF_PREVIEW_RECORDS"))
						.collect(Collectors.toList());
				
				dataConnector.setParameters(connectorPublicParams);
				
				//connecting connector to metadata
				Node connectorNode;
				List<DataRecordMetadata> metadataFromConnector;
				String edgeId;
				
				if (dataConnector.getDataConnectorType() == DataConnectorType.SOURCE) {
					connectorNode = SubgraphUtils.getSubgraphOutput(subgraph);
					if (connectorNode == null) {
						continue;
					}
					metadataFromConnector = connectorNode.getInMetadata();
					edgeId = connectorNode.getInputPort(0).getEdge().getId();
				} else {
					connectorNode = SubgraphUtils.getSubgraphInput(subgraph);
					if (connectorNode == null) {
						continue;
					}
					metadataFromConnector = connectorNode.getOutMetadata();
					edgeId = connectorNode.getOutputPort(0).getEdge().getId();
					boolean hasRejectPort = !SubgraphUtils.getSubgraphOutput(subgraph).getInPorts().isEmpty();
					((DataTarget)dataConnector).setHasRejectPort(hasRejectPort);
				}
				
				DataRecordMetadata metadata = getDataConnectorMetadata(connectorNode, metadataFromConnector, sandbox, dataConnector.getPath(), edgeId);
				dataConnector.setMetadata(metadata);
			} finally {
				transformationGraphManager.freeGraph(subgraph);
			}
		}
	}

	/**
	 * Returns null when there is no connector node or the node has no metadata; otherwise resolves
	 * the first entry.
	 */
	public DataRecordMetadata getDataConnectorMetadata(Node subgraphConnectorNode, List<DataRecordMetadata> connectorMetadata, Sandbox library, String connectorPath, String edgeId) {
		if (subgraphConnectorNode == null) {
			return null;
		}
		
		if (connectorMetadata.isEmpty() ) {
			return null;
		}
		
		return resolveMetadata(connectorMetadata, library, connectorPath, edgeId);
	}

	/**
	 * Only the first metadata in the list is used. When it is null, it is derived by metadata
	 * propagation along the given edge of the subgraph. The graph reference is then cleared so the
	 * result stays detached from the graph that connectDataConnectorMetadata frees.
	 */
	private DataRecordMetadata resolveMetadata(List<DataRecordMetadata> connectorMetadata, Sandbox library, String connectorPath, String edgeId) {
		DataRecordMetadata metadata = connectorMetadata.get(0);
		if (metadata == null) {
			metadata = metadataPropagationManager.propagateMetadata(security.getCurrentUser(), library, connectorPath, edgeId, JobType.SUBGRAPH);
		}
		if (metadata != null) {
			metadata.setGraph(null);
		}
		return metadata;
	}
	
	/**
	 * Loads the graph as the current user; any failure is logged with the sandbox code and path,
	 * and null is returned, which callers treat as a skipped connector.
	 */
	public TransformationGraph createGraph(Sandbox library, String graphPath) {
		try {
			return transformationGraphManager.loadGraphForUser(security.getCurrentUser(), library, graphPath);
		} catch (Exception e) {
			log.warn(String.format("Unable to create transformation graph for '%s@%s'", library.getCode(), graphPath), e);
		}
		return null;
	}

	private DataConnectorPermission createPermission(UserGroup group, DataConnectorPermissionType permissionType, DataConnectorPersistence persistence) {
		DataConnectorPermission ret = new DataConnectorPermission();
		ret.setPermissionType(permissionType);
		ret.setUserGroup(group);
		ret.setDataConnector(persistence);
		
		return ret;
	}
	
	/**
	 * Collaborators are injected through these annotated setters and none is null-checked, so a
	 * method that uses a collaborator whose setter was not called fails at its first use.
	 */
	@Resource
	public void setSandboxManager(SandboxManager2 sandboxManager) {
		this.sandboxManager = sandboxManager;
	}

	@Resource
	public void setScheduleManager(ScheduleManager scheduleManager) {
		this.scheduleManager = scheduleManager;
	}

	@Resource
	public void setSecurity(SecurityService security) {
		this.security = security;
	}

	@Resource
	public void setLocalSandboxManager(SandboxManager localSandboxManager) {
		this.localSandboxManager = localSandboxManager;
	}

	@Resource
	public void setLocationHelper(LocationHelper locationHelper) {
		this.locationHelper = locationHelper;
	}

	@Resource
	public void setDataCatalog(DataCatalogManager dataCatalog) {
		this.dataCatalog = dataCatalog;
	}

	@Resource
	public void setWranglerManager(WranglerService wranglerManager) {
		this.wranglerManager = wranglerManager;
	}

	@Resource(name = "persistenceService")
	public void setPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}

	/**
	 * Stores the server-wide sandbox cache, which is separate from this class's library cache map.
	 */
	@Resource
	public void setCache(com.tordarel.server.cache.Cache cache) {
		this.serverCache = cache;
	}

	@Resource
	public void setLibraryRepositoryValidator(LibraryRepositoryValidator libraryRepositoryValidator) {
		this.libraryRepositoryValidator = libraryRepositoryValidator;
	}
	
	@Resource
	public void setConfiguration(ServerConfiguration configuration) {
		this.configuration = configuration;
	}

	@Resource
	public void setTransformationGraphManager(TransformationGraphLoader transformationGraphManager) {
		this.transformationGraphManager = transformationGraphManager;
	}
	
	@Resource
	public void setMetadataPropagationManager(MetadataPropagationOperation metadataPropagationManager) {
		this.metadataPropagationManager = metadataPropagationManager;
	}

	@Resource
	public void setClusterEventCreator(ClusterEventCreator clusterEventCreator) {
		this.clusterEventCreator = clusterEventCreator;
	}

	@Resource
	public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
		this.clusterInfoGatherer = clusterInfoGatherer;
	}

	@Resource
	public void setClusterDelegatingLifecycleAware(ClusterDelegatingLifecycleAware clusterDelegatingLifecycleAware) {
		this.clusterDelegatingLifecycleAware = clusterDelegatingLifecycleAware;
	}

	@Resource
	public void setExecutionHelper(ExecutionHelper executionHelper) {
		this.executionHelper = executionHelper;
	}

	/**
	 * Loads every library first, so this also fills the cache for all readable libraries.
	 */
	public void logIncompatibleLibraries() {
		for (Library library : findLibraries()) {
			logIncompatibility(library);
		}
	}

	/**
	 * The compatibility helper returns a blank message when the library's minimum and maximum
	 * product versions allow the running product; only a non-blank message is logged as a warning.
	 */
	private void logIncompatibility(Library library){
		String message = LibraryCompatibility.getIncompatibleMessage(
				library.getDescriptor().getMinProductVersion(),
				library.getDescriptor().getMaxProductVersion(),
				library.getLongLabel(),
				true);
		if(UnicodeBlanks.isNotBlank(message)){
			log.warn(message);
		}
	}
	
	/**
	 * Stateless and shared by the listener; it passes only the three event classes that
	 * notifyListener handles.
	 */
	private static class LibraryManagerNotifyFilter implements NotificationFilter {

		@Override
		public boolean canNotify(IServerEvent event) {
			return (event instanceof GraphServerEvent || event instanceof JobflowServerEvent || event instanceof ResetCacheClusterEvent);
		}
		
	}
}
