package com.tordarel.server.sandbox;

import com.tordarel.commons.project.ProjectDirs;
import com.tordarel.commons.utils.StringUtils;
import com.tordarel.server.Msg;
import com.tordarel.server.cache.Cache;
import com.tordarel.server.cluster.ClusterCallExecutor;
import com.tordarel.server.cluster.ClusterCallExecutor.CallbackTask;
import com.tordarel.server.cluster.ClusterCallExecutor.InvocationHandle;
import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.cluster.ClusterProxy;
import com.tordarel.server.cluster.MultiNodeResponse;
import com.tordarel.server.cluster.nodeapi.ClusterNodeApi;
import com.tordarel.server.cluster.nodeapi.NodeKey;
import com.tordarel.server.cluster.nodeapi.NodeTaskDispatcher;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.config.ServerConfigurationImportExport;
import com.tordarel.server.config.ServerConfigurationReader;
import com.tordarel.server.dao.DeletedSandboxResult;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.dao.SandboxProvider;
import com.tordarel.server.events.ServerEventCreator;
import com.tordarel.server.facade.api.TextMessageResolver;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.exceptions.ClusterException;
import com.tordarel.server.facade.api.exceptions.NodeUnavailableException;
import com.tordarel.server.facade.api.exceptions.SandboxItemException;
import com.tordarel.server.facade.api.exceptions.SandboxItemLocationException;
import com.tordarel.server.facade.api.exceptions.SandboxItemNotFoundException;
import com.tordarel.server.facade.api.exceptions.SandboxNotFoundException;
import com.tordarel.server.facade.api.listing.RunRecordFilter;
import com.tordarel.server.facade.api.misc.FileFilter;
import com.tordarel.server.facade.api.resp.InputStreamHandler;
import com.tordarel.server.facade.api.resp.SandboxItem;
import com.tordarel.server.facade.api.resp.SandboxItemDifference;
import com.tordarel.server.lifecycle.cluster.ClusterDelegatingLifecycleAware;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.SandboxLocation;
import com.tordarel.server.persistent.SandboxPermission.PermissionType;
import com.tordarel.server.persistent.Storage;
import com.tordarel.server.persistent.User;
import com.tordarel.server.persistent.jaxb.CloverServerConfiguration;
import com.tordarel.server.persistent.jaxb.ConfigurationImportOptions;
import com.tordarel.server.persistent.jaxb.ConfigurationImportRecord;
import com.tordarel.server.persistent.jaxb.ConfigurationImportRecord.EntityMessage;
import com.tordarel.server.sandbox.StoragesInfoProvider.StorageAccessibility;
import com.tordarel.server.sandbox.sync.SandboxIndexSynchronizer;
import com.tordarel.server.security.SecurityService;
import com.tordarel.server.utils.ConfigurationImportErrorHandler;
import com.tordarel.server.utils.FileFilters;
import com.tordarel.server.utils.ServerConfigurationUtils;
import com.tordarel.server.utils.Utils;
import com.tordarel.server.utils.ZipUtils;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.annotation.Resource;
import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.apache.oro.io.GlobFilenameFilter;
import org.jetel.component.fileoperation.URIUtils;
import org.jetel.graph.GraphParameters;
import org.jetel.graph.TransformationGraphXMLReaderWriter;
import org.jetel.library.LibraryUtils;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.util.file.FileUtils;
import org.jetel.util.file.WcardPattern;
import org.jetel.util.string.UnicodeBlanks;
import org.springframework.context.MessageSource;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.context.ServletContextAware;

/**
 * SandboxManager. Provides access to sandboxes.
 * 
 */
public class SandboxManager2 implements ServletContextAware {
    /**
     * This file is read from the sandbox root when a sandbox is created with importConfig set.
     */
    public static final String SANDBOX_CONFIGURATION_FILE = "sandbox_configuration.xml";
    public static final String SANDBOX_MANAGER_BEAN_NAME = "sandboxManager";

	private static Logger log = Logger.getLogger(SandboxManager2.class);

	private static final String SANDBOX_CREATED_MSG_KEY = "msg_sandbox_created";
	private static final String SANDBOX_UPDATED_MSG_KEY = "msg_sandbox_updated";
	private static final String SANDBOX_DELETED_MSG_KEY = "msg_sandbox_deleted";
	private static final String SANDBOX_IMPORT_FAILED_MSG_KEY = "msg_sandbox_import_failed";
	private static final String SANDBOX_IMPORT_STARTED_MSG_KEY = "msg_sandbox_import_started";
	private static final String SANDBOX_NOT_CREATED_MSG_KEY = "MSG_SANDBOX_NOT_CREATED";
	private static final String SANDBOX_NOT_UPDATED_MSG_KEY = "MSG_SANDBOX_NOT_UPDATED";
	private static final String WORKSPACE_REMOVE_WITHOUT_FILES_MSG_KEY = "MSG_CANNOT_REMOVE_WOOKSPACE_WITHOUT_FILES";
	private static final String CANNOT_REMOVE_DEFAULT_SANDBOX_MSG_KEY = "MSG_CANNOT_REMOVE_DEFAULT_SANDBOX";

	private static final String DELETE_DUE_TO_REFERENCES_MSG_KEY = "MSG_CANNOT_DELETE_SANDBOX_DUE_TO_REFERENCES";
	private static final String CANNOT_DELETE_SANDBOX_MSG_KEY = "MSG_CANNOT_DELETE_SANDBOX";
	private static final String NO_LOCAL_LOCATION_FOR_PROJECT_FILES_MSG_KEY = "MSG_NO_LOCAL_LOCATION_FOR_PROJECT_FILES";
	private static final String CANNOT_UPLOAD_SANDBOX_MSG_KEY = "MSG_CANNOT_UPLOAD_SANDBOX";
	private static final String REMOTE_STORAGE_UPLOADED_MSG_KEY = "MSG_REMOTE_STORAGE_UPLOADED";
	private static final String NO_LOCATION_CODE_IN_ZIP_MSG_KEY = "MSG_NO_LOCATION_CODE_FOUND_IN_ZIP";
	private static final String DIRECTORY_NOT_EXIST_UNABLE_CREATE_MSG_KEY = "MSG_DIRECTORY_DOES_NOT_EXIST_UNABLE_CREATE";
	private static final String FILE_CREATE_ERROR_MSG_KEY = "MSG_FILE_CREATE_ERROR";

	private static final String SANDBOX_FILE_EVENT_PATTERN_PROPERTY = "pattern.sandbox.file.event";

	private ServerConfiguration configuration;

	private PersistenceService persistenceService;
	private SecurityService security;
	private Cache cache;

	private SandboxManager localSandboxManager;

	private SandboxIndexSynchronizer storageIndexer;

	private ClusterProxy clusterProxy;
	private ClusterCallExecutor asyncClusterDispatcher;

	private ServerEventCreator serverEventCreator;

	private SandboxPathResolver virtualLocationsFolderProvider;
	private StoragesInfoProvider storagesInfoProvider;
	private SandboxCopyMoveService copyMoveService;
	private SandboxValidator sandboxValidator;

	private ClusterInfoGatherer clusterInfoGatherer;

	private ClusterDelegatingLifecycleAware clusterDelegatingLifecycleAware;

	private List<Pattern> ignoredDirPatterns = Collections.emptyList();

	private GlobFilenameFilter fileEventGlobFilter;

	private static final Pattern SANDBOX_URI_PATTERN = Pattern.compile("(?i:sandbox)://([^/]+)(/(.*))?");

	/**
	 * This thread local variable is provides SandboxManager with Sandbox instances used in import in order to bypass any Cache.
	 */
	private ThreadLocal<SandboxProvider> importSandboxProvider = new ThreadLocal<SandboxProvider>();

	private ServletContext servletContext;
	private ServerConfigurationImportExport serverConfigurationImportExport;

	private MessageSource messageSource;

	/**
	 * Sets dependency on {@link SandboxPathResolver} service.
	 * 
	 * @param virtualLocationsFolderProvider
	 */
	@Resource
	public void setVirtualLocationsFolderProvider(SandboxPathResolver virtualLocationsFolderProvider) {
		this.virtualLocationsFolderProvider = virtualLocationsFolderProvider;
	}

	/**
	 * Sets dependency on {@link StoragesInfoProvider} service
	 * 
	 * @param storagesInfoProvider
	 */
	@Resource
	public void setStoragesInfoProvider(StoragesInfoProvider storagesInfoProvider) {
		this.storagesInfoProvider = storagesInfoProvider;
	}

	/**
	 * Gets meta-information about current status of one sandbox item identified by its storage and path. 
	 * 
	 * @param user
	 * @param storage specifies a existing storage
	 * @param path path in the storage to the item
	 * @return an instance of {@link SandboxItem} which represents a file or a directory residing in the storage and matching the supplied path
	 */
	public SandboxItem getSandboxItem(User user, Storage storage, String path) {
		if (log.isTraceEnabled()) {
			log.trace("getSandboxItem storage: " + storage + ", path: " + path);
		}
		
		// Paths are kept without a leading slash, so "/data/a.txt" and "data/a.txt" name the same
		// item.
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		
		StoragePath inputSP = new StoragePath(storage, path);
		StoragePath sp = virtualLocationsFolderProvider.resolveLocationPath(inputSP);

		SandboxItem sandboxItem = null;

		Sandbox sandbox = inputSP.getStorage().getSandbox();
		// Read permission is checked on the sandbox of the storage as given, before any
		// "_locations" path is resolved.
		security.checkSandboxPermission(PermissionType.read, user, sandbox);

		// The locations root has no storage of its own. Its timestamp is taken from the sandbox
		// root.
		if (virtualLocationsFolderProvider.isLocationsRoot(sp)) {
			long lastModified = getSandboxItem(user, sp.getStorage(), "").getLastModified();
			sandboxItem = virtualLocationsFolderProvider.createLocationsItem(sp.getStorage(), lastModified);
		} else if (virtualLocationsFolderProvider.isLocationsPath(inputSP)) {
			// A path under "_locations/<code>" must resolve to exactly one location. Any other
			// count is treated as an inconsistent state.
			Collection<? extends Storage> storages = storagesInfoProvider.getAffectedStorages(sp.getStorage());
			if (storages.size() != 1) {
				throw new IllegalStateException("Expected single storage for path: " + path);
			}

			Storage singleStorage = storages.iterator().next();
			// An empty resolved path means the location folder itself, which is built without
			// asking the storage.
			if ("".equals(sp.getPath())) {
				sandboxItem = virtualLocationsFolderProvider.createStorageRootItem(singleStorage);
			} else {
				if (storagesInfoProvider.isAccessibleLocally(singleStorage)) {
					sandboxItem = localSandboxManager.getSandboxItem(user, singleStorage, sp.getPath());
				} else {
					sandboxItem = clusterProxy.getSandboxItem(singleStorage.getNodeId(), singleStorage.getCode(), sp.getPath());
				}

				if (sandboxItem != null) {
					// we need to add locations path prefix
					String itemPath = "_locations/" + singleStorage.getCode() + "/" + sandboxItem.getPath();
					
					// The item is moved back under the input storage with the location prefix, so
					// "graph/a.grf" in location loc1 becomes "_locations/loc1/graph/a.grf".
					sandboxItem = new SandboxItem(inputSP.getStorage(), itemPath, sandboxItem);
				}
			}

		} else {
			// gets sandbox item from all affected storages and merges the results
			Storage mainStorage = inputSP.getStorage();
			String mainPath = inputSP.getPath();

			Iterable<? extends Storage> affectedStorages = storagesInfoProvider.getAffectedStorages(mainStorage);
			Set<SandboxItem> items = new HashSet<>();
			for (Storage aStorage : affectedStorages) {
				SandboxItem item = null;
				if (storagesInfoProvider.isAccessibleLocally(aStorage)) {
					// this storage is available locally
					item = localSandboxManager.getSandboxItem(user, aStorage, mainPath);
				} else {
					// the requested storage isn't available locally
					String nodeId = aStorage.getNodeId();
					try {
						item = clusterProxy.getSandboxItem(nodeId, aStorage.getCode(), mainPath);
					} catch (NodeUnavailableException e) {
						// An unreachable node drops its part instead of failing the whole lookup.
						// Size, timestamps and flags of the merged item then reflect only the
						// nodes that answered.
						continue;
					}
				}

				items.add(item);
			}

			// merges several SandboxItems into one
			sandboxItem = mergeSandboxItems(mainStorage, mainPath, items);
		}

		// With a null user the item keeps the flags reported by the storages.
		if (user != null) {
			// apply user's permissions
			applyPermissions(new SandboxItem[] { sandboxItem }, user, sp.getStorage().getSandbox());
		}

		return sandboxItem;
	}

	/**
	 * Gets the local file from the storage given storage by its path. If the
	 * specified {@code path} points to a virtual folder inside the {@code storage} the
	 * assigned {@link SandboxPathResolver} service is used to resolve the actual path of the file.
	 * 
	 * @param storage the storage which contains the file
	 * @param path a path to the file located in the storage
	 * 
	 * @return the instance of {@link File} representing the project file located
	 * in the storage if such a file is mapped in local file system, {@code null} otherwise
	 * 
	 * @see SandboxPathResolver#resolveLocationPath(StoragePath)
	 */
	public File getLocalFile(User user, Storage storage, String path) {
		if (log.isTraceEnabled()) {
			log.trace("getLocalFile storage: " + storage + ", path: " + path);
		}
		
		StoragePath sp = resolveStoragePath(storage, path);
		storage = sp.getStorage();
		path = sp.getPath();
		
		File file = null;
		
		int localStoragesCount = 0;
		Storage localStorage = null;
		Iterable<? extends Storage> affectedStorages = storagesInfoProvider.getAffectedStorages(storage);
		for (Storage affectedStorage : affectedStorages) {
			if (storagesInfoProvider.isAccessibleLocally(affectedStorage)) {
				localStoragesCount++;
				localStorage = affectedStorage;
			}
		}
		
		// A file is returned only when exactly one affected storage is local. With none, or with
		// several local parts of one file, there is no single local file and null is returned.
		if (localStoragesCount == 1) {
			file = localSandboxManager.getLocalFile(localStorage, path);
		} else {
			if (log.isTraceEnabled()) {
				log.trace("getLocalFile storage: " + storage + ", path: " + path + " not found");
			}
		}
		return file;
	}

	private StoragePath resolveStoragePath(final Storage storage, final String path) {
		return virtualLocationsFolderProvider.resolveLocationPath(new StoragePath(storage, path));
	}
	
	/**
	 * Converts a storage and its path which can point to a virtual folder inside of
	 * the {@code storage} into a corresponding actual storage and path. The virtual folders
	 * used in this storage path are resolved by the assigned {@link SandboxPathResolver} service.
	 * 
	 * @param storageAndPath holder containing a pair of {@link Storage} and its path
	 * 
	 * @return the resolved storage and path that reflect the real file location
	 */
	public StorageAndPath resolveVirtualLocationsFolderInStoragePath(StorageAndPath storageAndPath) {
		StoragePath sp = resolveStoragePath(storageAndPath.storage, storageAndPath.path);
		return new StorageAndPath(sp.getStorage(), sp.getPath());
	}

	/**
	 * Merges several {@link SandboxItem SandboxItems} with the same path, each located in a different storage.
	 * The new {@link SandboxItem} has {@code exists} property set to true if at least one of the items exists.
	 * 
	 * @param items
	 * @return result of {@code item1 + item2 + item3 + ...}
	 */
	private SandboxItem mergeSandboxItems(Storage mainStorage, String mainPath, Collection<SandboxItem> items) {
		// Merges one path seen in several storages into one item. With no items at all, the result
		// is a non-existing item with a null name, created 0 and lastModified Long.MIN_VALUE.
		Long created = null;
		long lastModified = Long.MIN_VALUE;
		long size = 0;
		String name = null;
		boolean exists = false;
		
		//permissions on the item - when merging items that are not from the same sandbox (such as libraries), 
		//    item canRead or canWrite etc. flags are AND-ed from all storages so the weakest permission is preserved
		Boolean canRead = true;
		Boolean canWrite = true;
		Boolean canExecute = true;
		Boolean isHidden = true;
		boolean isVirtual = true;

		Boolean isDirectory = null;

		for (SandboxItem item : items) {
			if (item.exists()) {
				exists = true;
			}
			
			String itemName = item.getName();
			Storage iStorage = item.getStorage();
			
			// At the storage root every location reports its own folder name. Blanking the name
			// for storages other than mainStorage keeps the name check below from throwing when a
			// partitioned sandbox root is merged.
			if (iStorage != mainStorage && "".equals(mainPath)) {
				itemName = ""; // overwrite the default name which is the last dir of the path
			}
			
			if (itemName == null) {
				throw new RuntimeException(String.format("unexpected exception: sandbox item with 'null' name found in storage %s (path: %s)", iStorage, mainPath));
			}
			
			if (name != null && !itemName.equals(name)) {
				throw new RuntimeException(String.format("unexpected exception: the same path '%s' gives sandbox items with different names in storages, %s != %s", mainPath, name, itemName));
			}
			
			if (name == null) {
				name = itemName;
			}

			// Sizes add up across parts, so parts of 100 and 250 bytes give a merged size of 350.
			size += item.getSize();

			// choose minimum created (if possible)
			if (created == null || item.getCreated() < created) {
				created = item.getCreated();
			}

			// choose maximum lastModified
			if (lastModified < item.getLastModified()) {
				lastModified = item.getLastModified();
			}

			// isDirectory only ever holds TRUE or null. It turns TRUE at the first existing
			// directory, and from then on an existing file with the same path throws. Items that
			// do not exist never set it and are never checked against it.
			if (isDirectory != null && item.exists() && isDirectory.booleanValue() != item.isDirectory()) {
				throw new SandboxItemLocationException(item,
						"Corrupted sandbox structure. Item " + item.getStorage().getCode() + ":" + item.getPath() + " is a " + (item.isDirectory() ? "directory" : "file")
								+ " however in some other storage the same item is a " + (isDirectory.booleanValue() ? "directory" : "file"));
			}

			if (isDirectory == null) {
				isDirectory = item.isDirectory() && item.exists() ? Boolean.TRUE : null;
			}
			
			// use the weakest permission:
			if (!Boolean.TRUE.equals(item.canRead())) {
				// Each flag ranks TRUE above null above FALSE and keeps the lowest value seen. For
				// example, TRUE, null, TRUE gives null, and any FALSE gives FALSE whatever
				// follows. isHidden starts at true and follows the same rule, so the merged item
				// is hidden only if every part reports it hidden.
				if (!Boolean.FALSE.equals(canRead)) {
					canRead = item.canRead();
				}
			}
			if (!Boolean.TRUE.equals(item.canWrite())) {
				if (!Boolean.FALSE.equals(canWrite)) {
					canWrite = item.canWrite();
				}
			}
			if (!Boolean.TRUE.equals(item.canExecute())) {
				if (!Boolean.FALSE.equals(canExecute)) {
					canExecute = item.canExecute();
				}
			}
			if (!Boolean.TRUE.equals(item.isHidden())) {
				if (!Boolean.FALSE.equals(isHidden)) {
					isHidden = item.isHidden();
				}
			}
			// isVirtual stays true only if every part is virtual. One real part makes the merged
			// item real, and then applyPermissions will touch it.
			if (!item.isVirtual()) {
				isVirtual = false;
			}
		}
		
		// Permission flags and isVirtual are passed on only when at least one part exists. The
		// non-existing constructor takes none of them.
		if (exists) {
			return new SandboxItem(mainStorage, mainPath, name, isDirectory != null ? isDirectory : false, created != null ? created : 0, lastModified, size, true, canRead, canWrite, canExecute, isHidden, isVirtual);
		} else {
			return new SandboxItem(mainStorage, mainPath, name, isDirectory != null ? isDirectory : false, created != null ? created : 0, lastModified, size, false);
		}
	}

	/**
	 * Sets last modification date of the file match given path in all affected storages.
	 * 
	 * @param sandbox sandbox containing the file
	 * @param path file path
	 * @param lastModified file time stamp represented as Unix Epoch
	 * @return Returns errors, if any.
	 */
    public Response<Object> setLastModified(User user, Sandbox sandbox, String path, long lastModified) {
		if (log.isTraceEnabled()) {
			log.trace("setLastModified sandbox: " + sandbox + ", path: " + path);
		}
		StoragePath sp = virtualLocationsFolderProvider.resolveLocationPath(new StoragePath(sandbox, path));
		Storage storage = sp.getStorage();
		path = sp.getPath();
		
		Response<Object> response = new Response<Object>();
		// Applied in every affected storage, with messages from each one collected into one
		// response.
		for (Storage storageToProcess: storagesInfoProvider.getAffectedStorages(storage)) {
			if (storagesInfoProvider.isAccessibleLocally(storageToProcess)) {
				if (log.isTraceEnabled()) {
					log.trace("setLastModified local, storage: " + storageToProcess);
				}
				response.addMessages(localSandboxManager.setLastModified(storageToProcess, path, lastModified));
			} else {
				String nodeId = storageToProcess.getNodeId();
				if (log.isTraceEnabled()) {
					log.trace("setLastModified remote, storage: " + storageToProcess + ", node: " + nodeId);
				}
				response.addMessages(clusterProxy.setLastModified(nodeId, storageToProcess.getCode(), path, lastModified));
			}
		}
		if (log.isTraceEnabled()) {
			log.trace("setLastModified response: " + response.getMessages());
		}
		return response;
	}

	/**
	 * Gets all {@link SandboxItem SandboxItems} from all local and non-local storages affected by the given storage.
	 * The items are unified by their sandbox, {@link SandboxItem#getPath() path} and name.
	 * 
	 * @param user
	 * @param storage
	 * @param filter
	 * @return set of all {@link SandboxItem SandboxItems} accessible/existing in at least one storage
	 */
	public Response<SandboxItem[]> getStorageContent(User user, Storage storage, FileFilters.SerializableFilter filter) {
		security.checkSandboxPermission(PermissionType.read, user, storage.getSandbox());
		
		Iterable<? extends Storage> affectedStorages = storagesInfoProvider.getAffectedStorages(storage);
		Set<SandboxItemKey> items = new HashSet<>();
		List<Message> messages = new ArrayList<>();
		for (Storage storageToProcess: affectedStorages) {
			Response<SandboxItem[]> response;
			if (storagesInfoProvider.isAccessibleLocally(storageToProcess)) {
				response = localSandboxManager.getStorageContent(user, storageToProcess, filter);
			} else {
				String nodeId = storageToProcess.getNodeId();
				response = clusterProxy.getSandboxContent(nodeId, storageToProcess.getCode(), filter);
			}
			if (response.getMessages() != null) {
				messages.addAll(response.getMessages());
			}
			if (response.getBean() != null) {
				for (SandboxItem item: response.getBean()) {
					// Rebinding the item to storageToProcess records the storage it was actually
					// read from.
					item = new SandboxItem(storageToProcess, item.getPath(), item);
					// SandboxItemKey ignores the storage. For a path present in several storages
					// only the first one added is kept, because HashSet.add does not replace an
					// equal element.
					items.add(new SandboxItemKey(item));
				}
			}
		}
		
		// sort resulting list by path and name
		List<SandboxItem> list = new ArrayList<>();
		for (SandboxItemKey key : items) {
			list.add(key.sandboxItem);
		}
		Collections.sort(list);
		
		Response<SandboxItem[]> response = new Response<>();
		response.setBean(list.toArray(new SandboxItem[list.size()]));
		response.addMessages(messages);
		return response;
	}

	/**
	 * Searches through a single sandbox for files which path matches the
	 * specified {@code storageCodeAndWildcardPath} and returns the path to each such file
	 * prefixed by the sandbox code. If no such found an exception is thrown.
	 * 
	 * @param user
	 * @param sandboxCode code of the searched sandbox
	 * @param storageCodeAndWildcardPath a wildcard path within the sandbox
	 * 
	 * @return list of {@link String Strings} containing found item paths
	 */
	public Collection<String> getFilesMatchingWildcardedPath(User user, String sandboxCode, String storageCodeAndWildcardPath) {
		if (log.isTraceEnabled()) {
			log.trace("getFilesMatchingWildcardedPath sandboxCode: " + sandboxCode + ", wildcardedPath: " + storageCodeAndWildcardPath);
		}
		
		// Insertion order keeps the listing order, and the same path found twice is kept once.
		LinkedHashSet<String> items = new LinkedHashSet<>();

		StringBuffer folder = new StringBuffer();
		StringBuffer wcardFileName = new StringBuffer();

		// the path is divided into folder path and wildcard file name
		WcardPattern.splitFilePattern(storageCodeAndWildcardPath, folder, wcardFileName);
		Pattern pattern = WcardPattern.compileSimplifiedPattern(wcardFileName.toString());

		Sandbox sandbox = getCachedSandboxByCode(sandboxCode);
		if (sandbox == null) {
			throw new SandboxNotFoundException(sandboxCode, "sandbox with give code does not exist", null);
		}		
		
		StoragePath sp = virtualLocationsFolderProvider.resolveLocationPath(new StoragePath(sandbox, storageCodeAndWildcardPath));
		Storage storage = sp.getStorage();
		storageCodeAndWildcardPath = sp.getPath();

		SandboxItem[] foundItems = getFolderContent(user, storage, folder.toString(), false);
		for (SandboxItem item : foundItems) {
			if (!item.isDirectory() && pattern.matcher(item.getName()).matches()) {
				// folder matches all path together with wildcard file name matches pattern specified path
				items.add(sandboxCode + "/" + item.getPath());
			}
		}

		// seems that some user mistake
		if (items.isEmpty()) {
			throw new SandboxItemException("no file matching given path found in given sandbox; sandbox: '" + storage.getCode() + "', (wildcarded) path: '" + storageCodeAndWildcardPath + "'");
		}

		return items;
	}
	
	public InputStreamHandler getFileContent(User user, String storageCode, String path) {
		if (log.isTraceEnabled()) {
			log.trace("getFileContent storageCode: " + storageCode + ", filePath: " + path);
		}
		
		List<InputStreamHandler> inputStreams = new ArrayList<>();
		
		// Parts are collected in the order of the affected storages and combined into one handler
		// in that order. A part missing from a storage is skipped. Any other item error aborts the
		// read.
		for (StorageAndPath sp: getFileParts(user, storageCode, path, PermissionType.read)) {
			try {
				Storage storage = sp.storage;
				String storagePath = sp.path;
			
				if (storagesInfoProvider.isAccessibleLocally(storage)) {
					inputStreams.add(localSandboxManager.getFileContent(user, storage, storagePath));
				} else {
					String nodeId = storage.getNodeId();
					try {
						InputStreamHandler is;
						is = clusterProxy.getFileContent(nodeId, user, storage.getCode(), storagePath, false);
						
						if (is != null) {
							inputStreams.add(is);
						}
					} catch (NodeUnavailableException e) {
						// A part on an unreachable node fails the whole read, rather than
						// returning the file with that part left out.
						throw new ClusterException("Cannot read from storage \"" + storageCode + "\".", e);
					}
				}
			} catch (SandboxItemException ex) {
				// if the file does not exist in the given storage we skip it, since we can still read the rest of the file
				if (!(ex instanceof SandboxItemNotFoundException)) {
					// in case of another error we have to tell the caller that we could not successfully fetch the input stream
					throw ex;
				}
			}
		}
		
		// No part was found in any storage. The merged item is looked up here only to name the
		// file in the error.
		if (inputStreams.isEmpty()) {
			StoragePath sp = resolveStoragePathByCode(storageCode, path);
			SandboxItem item = getSandboxItem(user, sp.getStorage(), sp.getPath());
			throw new SandboxItemNotFoundException(item, Msg.getMsg("MSG_FILE_DOESNT_EXIST", item.getFullStoragePath()));
		}
		
		return InputStreamHandler.create(inputStreams);
	}

	/**
	 * Gets the list of storages affected by a storage identified by storage
	 * {@code code} and path {@code storageCodeAndPath}, together with path
	 * within each of the affected storages which refer to the particular part of the file.
	 * If partitioned sandbox is resolved the storages and paths corresponding
	 * to the file parts are found. If the storage is plain a single pair
	 * of storage and path is returned after resolving the input storage {@code code}
	 * and path in case the path refers to a virtual folder.
	 * 
	 * @param user
	 * @param storageCodeAndPath
	 * @return
	 */
	public List<StorageAndPath> getFileParts(User user, String storageCode, String storageCodeAndPath, PermissionType permNeeded) {
		if (log.isTraceEnabled()) {
			log.trace("getFileParts storageCode: " + storageCode + ", filePath: " + storageCodeAndPath);
		}
		
		StoragePath sp = resolveStoragePathByCode(storageCode, storageCodeAndPath);
		Storage storage = sp.getStorage();
		String path = sp.getPath();
		
		// A null permission skips the check. getFileContent passes read and
		// getSandboxResourceOutput passes write.
		if (permNeeded != null) {
			Sandbox sandbox = storage.getSandbox();
			security.checkSandboxPermission(permNeeded, user, sandbox);
		}
		
		Iterable<? extends Storage> allStorages = storagesInfoProvider.getAffectedStorages(storage);
		
		List<StorageAndPath> location = new ArrayList<>();
		// Every affected storage gets the same relative path. A partitioned sandbox with locations
		// loc1 and loc2 and path data/a.csv gives (loc1, data/a.csv) and (loc2, data/a.csv).
		for (Storage aStorage : allStorages) {
			location.add(new StorageAndPath(aStorage, path));
		}
		// This is reached only when the storage has no affected storages at all, for example a
		// partitioned sandbox without locations.
		if (location.isEmpty()) {
			SandboxItem item = getSandboxItem(user, storage, path);
			throw new SandboxItemNotFoundException(item, Msg.getMsg("MSG_FILE_DOESNT_EXIST", item.getFullStoragePath()));
		}
		return location;
	}

	/**
	 * Returns list of files inside a <b>sandbox</b> with any of the given extensions,
	 * or all files if no extension is given.
	 * 
	 * @param sandbox the sandbox which should be searched
	 * @param extensions accepted file extensions
	 * 
	 * @return response containing possibly empty list of sandbox items fulfilling required criteria
	 */
	public Response<SandboxItem[]> getSandboxFiles(User user, Sandbox sandbox, String... extensions) {
		if (log.isTraceEnabled()) {
			log.trace("getSandboxFiles sandbox: " + sandbox + ", extensions: " + (extensions == null ? extensions : Arrays.asList(extensions)));
		}
		
		security.checkSandboxPermission(PermissionType.read, user, sandbox);
		
		Response<SandboxItem[]> response = null;
		
		FileFilters.ExtensionFilter filter = null;
		// A null array and an empty array both mean all files.
		if (extensions == null || extensions.length == 0) {
			// no extension filter
		} else {
			filter = new FileFilters.ExtensionFilter(extensions);
		}
		
		if (storagesInfoProvider.isAccessibleLocally(sandbox)) {
			response = localSandboxManager.getSandboxFiles(user, sandbox, filter);
		} else {
			String nodeId = sandbox.getNodeId();
			response = clusterProxy.getSandboxContent(nodeId, sandbox.getCode(), filter);
		}

		// The result is sorted by full path, unlike folder listings, which use the items' natural
		// order.
		Arrays.sort(response.getBean(), 0, response.getBean().length, new SandboxItem.SandboxItemPathComparator());
		
		return response;
	}
	
	public class ItemsWithMessages {
		final SandboxItem[] items;
		final Set<Message> messages;
		ItemsWithMessages(SandboxItem[] items, Set<Message> messages) {
			this.items = items;
			this.messages = messages;
		}
	}
	
	/**
	 * Gets the names of all items that exists on any location from the {@code folderPath} inside the {@code storage}.
	 * Only existing and accessible items are returned.
	 * 
	 * @param user
	 * @param storage
	 * @param folderPath
	 * @return
	 */
	
	public Collection<String> getSandboxItemNames(User user, Storage storage, String folderPath) {
		if (log.isTraceEnabled()) {
			log.trace("getSandboxItemNames: storage: " + storage + ", folderPath: " + folderPath);
		}
		
		security.checkSandboxPermission(PermissionType.read, user, storage.getSandbox());
		
		folderPath = FileUtils.removeLeadingSlash(folderPath);
		
		StoragePath sp = new StoragePath(storage, folderPath);
		
		// The locations root lists the location codes. These are virtual, so no storage is called.
		if (virtualLocationsFolderProvider.isLocationsRoot(sp)) {
			return virtualLocationsFolderProvider.getLocationCodes(storage.getSandbox());
		} else if (virtualLocationsFolderProvider.isLocationsPath(sp)) {
			sp = virtualLocationsFolderProvider.resolveLocationPath(sp);
			Collection<? extends Storage> storages = storagesInfoProvider.getAffectedStorages(sp.getStorage());
			if (storages.size() == 1) {
				Storage singleStorage = storages.iterator().next();
				
				if (storagesInfoProvider.isAccessibleLocally(singleStorage)) {
					return localSandboxManager.getSandboxItemNames(user, singleStorage, sp.getPath());
				} else {
					return clusterProxy.getSandboxItemNames(singleStorage.getNodeId(), singleStorage.getCode(), sp.getPath());
				}
			} else {
				throw new IllegalStateException("Expected single storage for path: " + folderPath);
			}
		}
		
		
		Collection<? extends Storage> storages = storagesInfoProvider.getAffectedStorages(storage);
		Set<String> allNames = new HashSet<>();
		
		// The virtual "_locations" name is listed only at the root of a sandbox that is neither
		// shared nor a library.
		if (needsLocationsFolder(folderPath, storage)) {
			allNames.add("_locations");
		}

		for (Storage singleStorage : storages) {
			// Missing folders and unreachable nodes are skipped, so the result is the union of
			// names from the locations that answered.
			try {
				if (storagesInfoProvider.isAccessibleLocally(singleStorage)) {
					// the requested storage is available locally
					allNames.addAll(localSandboxManager.getSandboxItemNames(user, singleStorage, folderPath));
				} else {
					// the requested storage isn't available locally
					allNames.addAll(clusterProxy.getSandboxItemNames(singleStorage.getNodeId(), singleStorage.getCode(), folderPath));
				}
			} catch (SandboxItemNotFoundException ex) {
				// the requested folder probably doesn't exist on the location, skipping
				log.trace(String.format("Sandbox folder '%s' not found on node '%s'", folderPath, singleStorage.getNodeId()));
			} catch (NodeUnavailableException ex) {
				if (log.isTraceEnabled()) {
					log.trace("Could not get sandbox items' names.", ex);
				}
				//TODO all nodes failing handling
			}
		}
		
		return allNames;
	}
	
	/**
	 * Get the items from the folder specified by {@code folderPath} in the {@code storage}.
	 * Only those items are returned whose names fall into the range given by {@code offset} and {@code limit}
	 * after all names are ordered alphabetically.
	 * To get the matching sandbox items in one step, a {@link FileFilters.NameFilter} is passed to the nodes.
	 * 
	 * @param user 
	 * 			requesting user
	 * @param storage 
	 * 			node storage
	 * @param folderPath 
	 * 			the folder from which the items are retrieved
	 * @param offset
	 * 			the offset of the first item
	 * @param limit
	 * 			the limit of items returned
	 * 
	 * @return
	 * 			array of {@link SandboxItem SandboxItems} that exists in the {@code folderPath} specified in the storage
	 */
	public SandboxItem[] getSandboxItems(User user, Storage storage, String folderPath, int offset, int limit) {
		security.checkSandboxPermission(PermissionType.read, user, storage.getSandbox());
		
		folderPath = FileUtils.removeLeadingSlash(folderPath);
		
		List<Storage> storages = new LinkedList<>();
		StoragePath sp = new StoragePath(storage, folderPath);
		sp = virtualLocationsFolderProvider.resolveLocationPath(sp);
		
		// The locations root is answered from the sandbox's location list without contacting any
		// storage, and offset and limit are not applied to it.
		if (virtualLocationsFolderProvider.isLocationsRoot(sp)) {
			return getVirtualFolderItems(sp, user);
		} else if (virtualLocationsFolderProvider.isLocationsPath(sp)) {
			Collection<? extends Storage> lstorages = storagesInfoProvider.getAffectedStorages(sp.getStorage());
			if (lstorages.size() != 1) {
				throw new IllegalStateException("Expected single storage for path: " + folderPath);
			}
			storages.add(lstorages.iterator().next());
		} else {
			for (Storage aStorage : storagesInfoProvider.getAffectedStorages(storage)) {
				storages.add(aStorage);
			}
		}
		
		Collection<String> itemNames = null;
		
		// gets names of all items that are within the sandbox and sorts their alphabetically
		if (storages.size() == 1) {
			itemNames = getSandboxItemNames(user, storages.get(0), folderPath);
		} else {
			Set<String> resultNames = new HashSet<>();
			for (Storage stor : storages) {
				// A storage whose folder is missing or that fails is skipped, and the names come
				// from the remaining storages.
				try {
					if (storagesInfoProvider.isAccessibleLocally(stor)) {
						// the requested storage is available locally
						resultNames.addAll(localSandboxManager.getSandboxItemNames(user, stor, folderPath));
					} else {
						// the requested storage isn't available locally
						resultNames.addAll(clusterProxy.getSandboxItemNames(stor.getNodeId(), stor.getCode(), folderPath));
					}
				} catch (SandboxItemException ex) {
					// logging skipped location and contents to TRACE, this is ignorable in order not to fill up the logs
					if (log.isTraceEnabled()) {
						log.trace("getSandboxItems", ex);
					}
				}
			}

			itemNames = resultNames;
		}

		// Paging works on names before any item is fetched. Names b, A, c, D with offset 1 and
		// limit 2 sort case-insensitively to A, b, c, D and keep b, c. An offset at or past the
		// end gives an empty page.
		String[] sortedNames = itemNames.toArray(new String[itemNames.size()]);
		
		String[] itemFilter = null;

		// sorts items alphabetically by name
		Arrays.sort(sortedNames, String.CASE_INSENSITIVE_ORDER);
		// copies only those items we want to return based on offset and limit
		itemFilter = Arrays.copyOfRange(sortedNames, Math.min(offset, sortedNames.length), Math.min(offset + limit, sortedNames.length));

		// Only the names on the page are requested from the storages, so no storage returns more
		// than the page holds for this folder.
		FileFilters.NameFilter fileFilter = new FileFilters.NameFilter(itemFilter);
		// The extra slot leaves room for the "_locations" item, which is appended after paging and
		// so is not counted against limit.
		List<SandboxItem> allSandboxItems = new ArrayList<>(limit + 1);

		if (storages.size() == 1) {
			try {
				Storage stor = storages.get(0);
				// it is possible to only have one entry in the list, we can ignore the merging part and return
				// directly the callback result
				if (storagesInfoProvider.isAccessibleLocally(stor)) {
					// the requested storage is available locally
					SandboxItem[] items = localSandboxManager.getFolderContent(user, stor, folderPath, false, fileFilter);
					allSandboxItems.addAll(Arrays.asList(items));
				} else {
					// the requested storage isn't available locally
					SandboxItem[] items = clusterProxy.getFolderContent(stor.getNodeId(), stor.getCode(), folderPath, false, fileFilter);
					allSandboxItems.addAll(Arrays.asList(items));
				}
			} catch (SandboxItemException ex) {
				// logging skipped location and contents to TRACE, this is ignorable in order not to fill up the logs
				if (log.isTraceEnabled()) {
					log.trace("getSandboxItems", ex);
				}
			}
		} else {
			// all the items with the same id are merged so we only show one item for an id
			Map<SandboxItemKey, Collection<SandboxItem>> filteredItems = new HashMap<>();
			for (Storage stor : storages) {
				SandboxItem[] items = new SandboxItem[0];
				// gathers all items from all storages
				try {
					if (storagesInfoProvider.isAccessibleLocally(stor)) {
						// the requested storage is available locally
						items = localSandboxManager.getFolderContent(user, stor, folderPath, false, fileFilter);
					} else {
						// the requested storage isn't available locally
						items = clusterProxy.getFolderContent(stor.getNodeId(), stor.getCode(), folderPath, false, fileFilter);
					}
				} catch (SandboxItemException ex) {
					// logging skipped location and contents to TRACE, this is ignorable in order not to fill up the logs
					if (log.isTraceEnabled()) {
						log.trace("getSandboxItems", ex);
					}
				}
				for (SandboxItem item : items) {
					SandboxItemKey sandboxItemKey = new SandboxItemKey(item);
					if (!filteredItems.containsKey(sandboxItemKey)) {
						filteredItems.put(sandboxItemKey, new LinkedList<SandboxItem>());
					}
					filteredItems.get(sandboxItemKey).add(item);
				}
			}

			// merges items with the same id from different storages into one item
			allSandboxItems.addAll(toSandboxItems(filteredItems, folderPath, storage));
		}
		
		// The virtual "_locations" item is added after the page is cut, and ignored directories
		// are dropped after that. So a page may hold one item more than limit, or fewer than
		// limit.
		addLocationsFolderItem(allSandboxItems, storage, folderPath);
		
		// returns and sorts items in array
		SandboxItem[] sandboxItems = filterIgnoredItems( applyPermissions(allSandboxItems.toArray(new SandboxItem[allSandboxItems.size()]), user, storage.getSandbox()));

		Arrays.sort(sandboxItems);

		return sandboxItems;
	}

	/**
	 * Get list of {@code SandboxItem}s describing contents of the {@code folderPath} inside the {@code storage} that is resolved to an actual storage and folder path in this storage. 
	 * The {@code includeSubfolders} controls if the items within subfolders should be returned. See {@linkplain SandboxItem#getPath()} description to see item paths.
	 * 
	 * @param user
	 * @param storage
	 * @param folderPath
	 * @param includeSubfolders
	 * @return
	 */
	public SandboxItem[] getFolderContent(User user, Storage storage, String folderPath, boolean includeSubfolders) {
		if (log.isTraceEnabled()) {
			log.trace("getFolderContent storage: " + storage + ", folderPath: " + folderPath + " includeSubfolders: " + includeSubfolders);
		}

		Sandbox sandbox = storage.getSandbox();
		security.checkSandboxPermission(PermissionType.read, user, sandbox);

		folderPath = FileUtils.removeLeadingSlash(folderPath);
		
		StoragePath inputSP = new StoragePath(storage, folderPath);
		
		SandboxItem[] sandboxItems;
		
		if (virtualLocationsFolderProvider.isLocationsRoot(inputSP)) {
			sandboxItems = getVirtualFolderItems(inputSP, user);
		} else if (virtualLocationsFolderProvider.isLocationsPath(inputSP)) {
			StoragePath sp = virtualLocationsFolderProvider.resolveLocationPath(inputSP);
			
			Collection<? extends Storage> storages = storagesInfoProvider.getAffectedStorages(sp.getStorage());
			
			if (storages.size() == 1) {
				sandboxItems = getFolderItemsFromStorage(storages.iterator().next(), sp, user, includeSubfolders, null);
			} else {
				throw new IllegalStateException("Expected single storage for path: " + folderPath);
			}
		} else {
			StoragePath sp = virtualLocationsFolderProvider.resolveLocationPath(inputSP);
			
			Storage curStorage = sp.getStorage();
			folderPath = sp.getPath();
			
			Iterable<? extends Storage> storages = storagesInfoProvider.getAffectedStorages(curStorage);
		
            // there can be duplicities -- same path in different storages (libraries have same code for every identical library)
			Map<SandboxItemKey, Collection<SandboxItem>> itemsByKey = new HashMap<>();
			
			for (Storage storage2 : storages) {
				SandboxItem[] children = new SandboxItem[0];
				try {
					// in case of folderPath 'storage2/subpath/abcd' in a partitioned sandbox
					// the parent 'storage2/subpath' is deleted while the user is working on abcd
					// there is a chance the parent does not exist on other partitions and only on one
					SandboxItem foundInStorage = getSandboxItem(user, storage2, folderPath);
					// Children are listed only where the folder exists, so a folder present on
					// just one partition still lists its children.
					if (foundInStorage.exists()) {
						if (storagesInfoProvider.isAccessibleLocally(storage2)) {
							// the requested storage is available locally
							children = localSandboxManager.getFolderContent(user, storage2, folderPath, includeSubfolders, null);
						} else {
							// the requested storage isn't available locally
							children = clusterProxy.getFolderContent(storage2.getNodeId(), storage2.getCode(), folderPath, includeSubfolders, null);
						}
					}
				} catch (SandboxItemException ex) {
					// logging skipped location and contents to TRACE, this is ignorable in order not to fill up the logs
					if (log.isTraceEnabled()) {
						log.trace("getFolderContent", ex);
					}
				}
				
				// all the items with the same id are merged so we only show one item for an id
				for (SandboxItem item : children) {
					SandboxItemKey sandboxItemKey = new SandboxItemKey(item);
					if (!itemsByKey.containsKey(sandboxItemKey)) {
						itemsByKey.put(sandboxItemKey, new HashSet<SandboxItem>());
					}
					itemsByKey.get(sandboxItemKey).add(item);
				}
				
			}

			// merges items with the same id from different storages into one item
			List<SandboxItem> sandboxItemsList = toSandboxItems(itemsByKey, folderPath, curStorage);
			addLocationsFolderItem(sandboxItemsList, curStorage, folderPath);

			// Recursive listings are ordered by full path. Single-level listings use the items'
			// natural order.
			if (includeSubfolders) {
				Collections.sort(sandboxItemsList, new SandboxItem.SandboxItemPathComparator());
			} else {
				Collections.sort(sandboxItemsList);
			}
			
			sandboxItems = applyPermissions(sandboxItemsList.toArray(new SandboxItem[sandboxItemsList.size()]), user, curStorage.getSandbox());
		}
		
		// Ignored directories are removed last, after permissions are applied, in every branch
		// including the locations root.
		return filterIgnoredItems(sandboxItems);
	}
	
	/**
	 * @param map a map of all merged {@link SandboxItem SandboxItems} with the
	 *        ID (i.e. an instance of {@link SandboxItemKey}) as key and collection
	 *        of all found {@link SandboxItem SandboxItems} with the particular
	 *        key as value.
     * @param folderPath
	 * @param curStorage
	 * @return a list of merged items, each of type {@link SandboxItem}
	 */
	private List<SandboxItem> toSandboxItems(Map<SandboxItemKey, Collection<SandboxItem>> map, String folderPath, Storage curStorage) {
		List<SandboxItem> sandboxItems = new ArrayList<>();
		for (Map.Entry<SandboxItemKey, Collection<SandboxItem>> e : map.entrySet()) {
			sandboxItems.add(mergeSandboxItems(curStorage, e.getKey().sandboxItem.getPath(), e.getValue()));
		}
		return sandboxItems;
	}
	
	/**
	 * Checks whether the location for given storage should be displayed in UI or not.
	 * 
	 * @param folderPath
	 * @param storage
	 * @return
	 */
	private boolean needsLocationsFolder(String folderPath, Storage storage) {
		// Only a sandbox can have locations. For any other storage there is no "_locations" folder
		// to show.
		if (!(storage instanceof Sandbox)) {
			return false;
		}
		Sandbox sandbox = (Sandbox) storage;
		return "".equals(folderPath) && !sandbox.isSharedDistribution() && !sandbox.isLibrary();
	}
	
	private void addLocationsFolderItem(List<SandboxItem> allSandboxItems, Storage curStorage, String folderPath) {
		if (needsLocationsFolder(folderPath, curStorage)) {
			// The timestamp lookup runs as the server user, so adding the virtual item does not
			// depend on the caller's rights.
			long lastModified = getSandboxItem(security.getServerUser(), curStorage, "").getLastModified();
			allSandboxItems.add(virtualLocationsFolderProvider.createLocationsItem(curStorage, lastModified));
		}
	}
	
	private SandboxItem[] getVirtualFolderItems(StoragePath sp, User user) {
		// "_locations" paths exist only inside a sandbox, so any other storage here is rejected.
		if (!(sp.getStorage() instanceof Sandbox)) {
			throw new IllegalArgumentException("Storage path references virtual location folder, so the storage is expected to be a sandbox.");
		}
		
		Sandbox sandbox = (Sandbox) sp.getStorage();
		
		SandboxItem[] items = applyPermissions(virtualLocationsFolderProvider.getLocationItems(sandbox), user, sp.getStorage().getSandbox());
		Arrays.sort(items);
		return items;
	}
	
	private SandboxItem[] getFolderItemsFromStorage(Storage storage, StoragePath sp, User user, boolean includeSubfolders, FileFilters.SerializableFilter filter) {
		SandboxItem[] items;
		if (storagesInfoProvider.isAccessibleLocally(storage)) {
			items = localSandboxManager.getFolderContent(user, storage, sp.getPath(), includeSubfolders, filter);
		} else {
			items = clusterProxy.getFolderContent(storage.getNodeId(), storage.getCode(), sp.getPath(), includeSubfolders, filter);
		}
		
		prefixLocationPaths(storage, items, user, includeSubfolders);
		return items;
	}
	
	/**
	 * Items are changed in place and the same array is sorted, so the caller's array ends up
	 * prefixed and ordered. "a.txt" in location loc1 becomes "_locations/loc1/a.txt".
	 */
	private void prefixLocationPaths(Storage storage, SandboxItem[] items, User user, boolean includeSubfolders) {
		String locationCode = storage.getCode();
		String itemPath = "_locations/" + locationCode;
		for (SandboxItem item : items) {
			item.setPath(itemPath + "/" + item.getPath());
		}
		
		items = applyPermissions(items, user, storage.getSandbox());

		if (includeSubfolders) {
			Arrays.sort(items, new SandboxItem.SandboxItemPathComparator());
		} else {
			Arrays.sort(items);
		}
	}
	
	private SandboxItem[] filterIgnoredItems(SandboxItem[] items) {
		// With no patterns configured, the input array is returned unchanged.
		if (ignoredDirPatterns.isEmpty()) {
			return items;
		} else {
			List<SandboxItem> selectedItems = new ArrayList<>();
			
			for (SandboxItem item : items) {
				boolean select = true;
				// Only directories are tested, and the whole name must match. The pattern "tmp"
				// hides a folder named tmp but not one named tmp2, and never hides a file.
				if (item.isDirectory()) {
					for (Pattern pattern : ignoredDirPatterns) {
						if (pattern.matcher(item.getName()).matches()) {
							select = false;
							break;
						}
					}
				}
				if (select) {
					selectedItems.add(item);
				}
			}
			return selectedItems.toArray(new SandboxItem[selectedItems.size()]);
		}
		
	}

	/**
	 * Applies permission sets up the given flag for read/write/execute for each given non-virtual sandbox item.
	 * This method should be used on the provider overall, not on single node granularity
	 * 
	 * @param items
	 * @param user
	 * @param sandbox
	 * @return
	 */
	private SandboxItem[] applyPermissions(SandboxItem[] items, User user, Sandbox sandbox) {
		// Flags are only ever lowered. A permission the user lacks clears the flag. A permission
		// the user holds leaves whatever the storage reported.
		boolean readAllowed = security.hasSandboxPermission(PermissionType.read, user, sandbox);
		boolean writeAllowed = security.hasSandboxPermission(PermissionType.write, user, sandbox);
		boolean executeAllowed = security.hasSandboxPermission(PermissionType.execute, user, sandbox);
		for (SandboxItem sandboxItem : items) {
			// Every item must belong to the sandbox whose permissions are applied. An item from
			// another sandbox would get that sandbox's flags, so it is rejected.
			if (! sandboxItem.getSandbox().getCode().equals(sandbox.getCode())) {
				throw new SandboxItemException("item:"+sandboxItem+" is supposed to be from sandbox:"+sandbox);
			}
			// we set flags for all non-virtual items
			if (!sandboxItem.isVirtual()) {
				if (!readAllowed) {
					sandboxItem.setCanRead(false);
				}
				if (!writeAllowed) {
					sandboxItem.setCanWrite(false);
				}
				if (!executeAllowed) {
					sandboxItem.setCanExecute(false);
				}
			}
		}
		return items;
	}

	/**
	 * Checks if sandbox item specified by a storage and a path within the sandbox 
	 * exists and is directory.
	 * If all checks pass successfully no messages are returned in the response.
	 * If one of the check fails, an error is set to the response describing the
	 * error.
	 * 
	 * @param user
	 * @param storage
	 * @param folderPath
	 * @return
	 */
	public Response<Object> checkFolderContent(User user, Storage storage, String folderPath) {
		
		if (log.isTraceEnabled()) {
			log.trace("checkFolderContent storage: " + storage + ", folderPath: " + folderPath);
		}
		
		StoragePath sp = new StoragePath(storage, folderPath);
		
		// The locations root is virtual and always present, so nothing is checked there. A storage
		// other than a sandbox cannot have one.
		if (virtualLocationsFolderProvider.isLocationsRoot(sp)) {
			// no need to check virtual folder
			if (storage instanceof Sandbox) {
				// nothing to check
				return new Response<Object>();
			} else {
				throw new ClassCastException("Sandbox type expected as storage path references virtual location folder, thus storage shall be sandbox");
			}
		}
		
		sp = virtualLocationsFolderProvider.resolveLocationPath(sp);
		Storage curStorage = sp.getStorage();
		folderPath = sp.getPath();
		
		Iterable<? extends Storage> storages = storagesInfoProvider.getAffectedStorages(curStorage);

		Response<Object> errResp = new Response<Object>();
		Response<Object> warnings = new Response<Object>();
		boolean exists = false;
		for (Storage aStorage : storages) {
			SandboxItem item;
			if (storagesInfoProvider.isAccessibleLocally(aStorage)) {
				// the requested storage is available locally
				item = localSandboxManager.getSandboxItem(user, aStorage, folderPath);
			} else {
				// the requested storage isn't available locally
				String nodeId = aStorage.getNodeId();

				item = clusterProxy.getSandboxItem(nodeId, aStorage.getCode(), folderPath);
			}

			if (!item.exists()) {
				// it is OK if this file does not exist
				warnings.addMessage(localSandboxManager.createStorageMessage(MessageType.warn, "MSG_DIRECTORY_DOESNT_EXIST", aStorage, folderPath));
			} else {
				exists = true;
				if (!item.isDirectory()) {
					errResp.addMessage(localSandboxManager.createStorageMessage(MessageType.error, "MSG_ITEM_IS_NOT_FOLDER", aStorage, folderPath));
				}
			}
		}

		// Per-storage absence warnings are kept only when the folder exists in some other storage.
		// If it exists nowhere, a single warning for the resolved storage replaces them. A storage
		// holding a file at this path is an error either way.
		if (exists) {
			errResp.addMessages(warnings);
		} else {
			errResp.addMessage(localSandboxManager.createStorageMessage(MessageType.warn, "MSG_DIRECTORY_DOESNT_EXIST", curStorage, folderPath));
		}
		
		return errResp;
	}
	
	/**
	 * Two keys are equal when sandbox, path and name match. The storage is left out on purpose, so
	 * the same path read from several locations of one sandbox collapses into a single key. This
	 * is what lets folder listings merge parts into one entry.
	 */
	private static final class SandboxItemKey {
		/**
		 * We use this class instead {@link SandboxItem} to safely use
		 * the sandbox, path and name of the item as a composite ID
		 * without disturbing contract of {@link SandboxItem SandboxItem's}
		 * {@link Object#hashCode()} and {@link Object#equals(Object)}.
		 */
		private final SandboxItem sandboxItem;

		SandboxItemKey(SandboxItem wrappedItem) {
			if (wrappedItem == null) {
				throw new IllegalArgumentException("param. wrappedItem can not be null");
			}
			this.sandboxItem = wrappedItem;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!(obj instanceof SandboxItemKey)) {
				return false;
			}
			SandboxItemKey other = (SandboxItemKey) obj;
			Sandbox sandbox1 = sandboxItem.getSandbox();
			String path1 = sandboxItem.getPath();
			String name1 = sandboxItem.getName();

			Sandbox sandbox2 = other.sandboxItem.getSandbox();
			String path2 = other.sandboxItem.getPath();
			String name2 = other.sandboxItem.getName();
			boolean equalNames = ((name1 == null) && (name2 == null)) || (name1 != null && name1.equals(name2));

			if (!equalNames) {
				return false;
			}

			boolean equalPaths = ((path1 == null) && (path2 == null)) || (path1 != null && path1.equals(path2));

			if (!equalPaths) {
				return false;
			}

			boolean equalSandboxes = (sandbox1 == null && sandbox2 == null) || (sandbox1 != null && sandbox1.equals(sandbox2));

		    return equalSandboxes;

		}

		@Override
		public int hashCode() {
			Sandbox sandbox = sandboxItem.getSandbox();
			String path = sandboxItem.getPath();
			String name = sandboxItem.getName();

			final int prime1 = 13;
			final int prime2 = 17;
			final int prime3 = 31;

			// The hash uses the same three fields as equals, with a null field counting as 0: (13
			// + name) * (17 + path) * (31 + sandbox). It is multiplied in a long and narrowed to
			// int, so only the low 32 bits are kept. It stays consistent with equals because equal
			// keys give equal products.
			long hash = prime1 + ((name == null) ? 0 : name.hashCode());

			hash = hash * (prime2 + ((path == null) ? 0 : path.hashCode()));

			hash = hash * (prime3 + ((sandbox == null) ? 0 : sandbox.hashCode()));

			return (int) hash;
		}
	}

    /**
     * 
     * @param sandbox
     * @param checkPaths
     * @param importConfig 
     * @return
     */
    public Response<Sandbox> createSandbox(Sandbox sandbox, boolean checkPaths, boolean importConfig) {
		Response<Sandbox> response = sandboxValidator.validateSandbox(sandbox, false);
		
		final String camelSandboxType = sandboxValidator.getSandboxTypeForMessage(sandbox);
		final String capitalSandboxType = sandboxValidator.getCamelSandboxTypeForMessage(sandbox);
    
    	// A blank name is filled from the code. A library uses the id parsed from its code, or the
    	// library name when no id can be parsed.
    	if (UnicodeBlanks.isBlank(sandbox.getName())) {
    		if (sandbox.isLibrary()) {
    			String libraryId = LibraryUtils.getLibraryIdFromSandboxCode(sandbox.getCode());
    			
    			sandbox.setName(UnicodeBlanks.isBlank(libraryId) ? LibraryUtils.getLibraryNameFromSandboxCode(sandbox.getCode()) : libraryId);
    		} else {
    			sandbox.setName(sandbox.getCode());
    		}
    	}

    	if (Response.ResponseType.error != response.getType()) {
			// Only shared and library sandboxes have their root path checked here.
			if (sandbox.isSharedDistribution() || sandbox.isLibrary()) {
	    		String sandboxRootStr = getSandboxRootPath(sandbox);
	    		File sandboxRoot = new File(sandboxRootStr);

	    		// With checkPaths the root is validated and the project folders are created.
	    		// Without it, the root must already be a directory and accessible, and nothing is
	    		// created.
	    		if (checkPaths) {
	    			SandboxValidator.validateSandboxPath(response, camelSandboxType, capitalSandboxType, sandboxRootStr, sandboxRoot);
	    			if (Response.ResponseType.error != response.getType()) {
						response.addMessages(createSandboxDirStructure(sandbox).getMessages());
					}
		    	} else {
		    		if (!Utils.isDirectory(sandboxRootStr)) {
		    			response.addMessage(Message.createKeyMsg(MessageType.error, "msg_sandbox_root_path_not_directory"))
		    				.addParams(new Serializable[] { capitalSandboxType, sandboxRootStr });
		    		}
		    		if (!Utils.isAccessible(sandboxRootStr)) {
		    			response.addMessage(Message.createKeyMsg(MessageType.error, "msg_sandbox_root_path_not_accessible"))
		    				.addParams(new Serializable[] { capitalSandboxType, sandboxRootStr });
		    		}
		    	}
			}

	    	// Location roots are created only when checkPaths is set and nothing has failed so
	    	// far.
	    	if (Response.ResponseType.error != response.getType() && checkPaths) {
	    		response.addMessages(createLocationRootDirs(sandbox));
	    	}
    	}

    	// On any error nothing is persisted, and the unsaved sandbox is returned with the
    	// messages.
    	if (Response.ResponseType.error == response.getType()) {
    		response.setBean(sandbox);
		} else {
			try {
				sandbox = persistenceService.createSandbox(sandbox);
				response.addMessage(Message.createKeyMsg(MessageType.info, SANDBOX_CREATED_MSG_KEY)
						.addParams(new Serializable[] {capitalSandboxType, sandbox.getCode()}));
				response.setBean(sandbox);
				
				// Libraries are not passed to the lifecycle listeners.
				if (!sandbox.isLibrary()) {
					response.addMessages(clusterDelegatingLifecycleAware.created(sandbox));
				}
				// The sandbox is already persisted at this point. A failed configuration import is
				// reported as an error message and does not undo the creation.
				if (importConfig) { 
					try {
						response.addMessages(importSandboxConfiguration(sandbox, SANDBOX_CONFIGURATION_FILE));
					} catch(Exception e) {
						response.addMessage(Message.createKeyMsg(MessageType.error, SANDBOX_IMPORT_FAILED_MSG_KEY, e));
					}
				}
	    		
			} catch (Exception ex) {
	    		response.addMessage(Message.createKeyMsg(MessageType.error, SANDBOX_NOT_CREATED_MSG_KEY, ex));
	    	}
		}
		
		if (log.isTraceEnabled()) {
			log.trace("create" + capitalSandboxType + " response: " + response.getMessages());
		}

		return response;
    }
    
    private boolean isRuntime() {
    	return configuration.getBooleanProperty("runtime.embedded.enabled");
    }
    
    /**
     * Imports a configuration from a file {@code fileName} located in the {@code sandbox}.
     * 
     * @param sandbox
     * @param fileName
     * @return
     */
    public List<Message> importSandboxConfiguration(Sandbox sandbox, String fileName) {
    	return importSandboxConfiguration(sandbox, fileName, null, null);
    }
    
    /**
     * Imports a configuration from a file {@code fileName} located in the {@code sandbox}.
     * 
     * @param sandbox
     * @param fileName
     * @param conn2dsMapping
     * @return
     */
    public List<Message> importSandboxConfiguration(final Sandbox sandbox, final String fileName, Map<String, String> conn2dsMapping) {
    	return importSandboxConfiguration(sandbox, fileName, conn2dsMapping, null);
    }
    
    /**
     * Imports a configuration from a file {@code fileName} located in the {@code sandbox}.
     * 
     * @param sandbox
     * @param fileName
     * @param conn2dsMapping
     * @param importoptions object containing flags to modify default import behavior and messages resolver
     * @return
     */
    public List<Message> importSandboxConfiguration(final Sandbox sandbox, final String fileName, Map<String, String> conn2dsMapping, ConfigurationImportOptions importoptions) {
    	// An empty list is returned without reading anything on a runtime, for a sandbox that is
    	// not shared, or when the file does not exist.
    	List<Message> messages = new ArrayList<>();
    	// skip on runtimes
    	if (isRuntime()) {
    		return messages;
    	}
    	if (!sandbox.isSharedDistribution()) {
    		return messages;
    	}

    	final String sandboxRootPath = getSandboxRootPath(sandbox);
    	final File file = new File(sandboxRootPath, fileName);
    	if (!file.exists()) {
    		return messages;
    	}
    	
    	messages.add(Message.createKeyMsg(MessageType.info, SANDBOX_IMPORT_STARTED_MSG_KEY).addParam(file.getAbsolutePath()));
    	
    	log.info(String.format("Starting import of configuration from sandbox: \"%s\" from file: \"%s\"", sandbox.getCode(), file.getAbsolutePath()));
		// Without explicit options, the default options for this sandbox code are used.
		if (importoptions == null) {
			importoptions = ServerConfigurationUtils.getSandboxConfigurationImportOptions(sandbox.getCode());
		}

    	Response<ConfigurationImportRecord> response;
    	// Any failure while reading or applying the file is logged and rethrown as
    	// CloverServerException, so no partial list is returned for it.
    	try (InputStream fis = new FileInputStream(file); 
    		 InputStream bis = new BufferedInputStream(fis)) {
			CloverServerConfiguration configuration = ServerConfigurationReader.readConfiguration(bis, messages, servletContext, conn2dsMapping);
			response = serverConfigurationImportExport.applyServerConfiguration(configuration, importoptions);
		} catch (Exception e) {
			String errorMessage = String.format("Import of configuration from sandbox: \"%s\" from file: \"%s\" failed", sandbox.getCode(), file);
			log.error(errorMessage, e);
			throw new CloverServerException(errorMessage, e);
		}
		ConfigurationImportRecord importRecord = response.getBean();
		messages.addAll(response.getMessages());  // add messages (e.g. from import of roles) to the list of messages

		String importAsString = ServerConfigurationUtils.formatConfigurationImportRecord(importRecord);
		
		if (!UnicodeBlanks.isBlank(importAsString)) {
			log.info(String.format("Import of configuration from sandbox: \"%s\" from file: \"%s\" finished with result: %n%s", sandbox.getCode(), file.getAbsolutePath(), importAsString));
		}

		// Failures recorded in the import record are turned into an exception here. The messages
		// gathered so far go along with it.
		try {
			new ConfigurationImportErrorHandler(new MessageResolver())
				.throwExceptionOnFailure(file.getAbsolutePath(), importRecord, messages);
		} catch (CloverServerException e) {
			log.error(String.format("Import of configuration from sandbox: \"%s\" from file: \"%s\" failed", sandbox.getCode(), file.getAbsolutePath()), e);
			throw e;
		}

		// An import that changed nothing only logs a warning and still counts as success.
		if (importRecord.getAllItemsCount() == 0) {
			log.warn(String.format("Import of configuration from sandbox: \"%s\" from file: \"%s\" finished, no entities imported or changed", sandbox.getCode(), file.getAbsolutePath()));
		}

		// Import and post-import messages are appended after the failure check, so they reach the
		// caller only in a returned list.
		for (EntityMessage em : importRecord.getImportMessages()) {
			messages.addAll(em.getMessages());
		}
		for (EntityMessage em : importRecord.getPostImportMessages()) {
			messages.addAll(em.getMessages());
		}
		return messages;
    }
    
    public Response<Object> restoreSandboxStructure(Sandbox sandbox) {
    	// By default the existing root is deleted before the structure is created again.
    	return restoreSandboxStructure(sandbox, true);
    }
    
    public Response<Object> restoreSandboxStructure(Sandbox sandbox, boolean deleteSandboxRoot) {
		Response<Object> response = new Response<Object>();
		
		final String camelSandboxType = sandboxValidator.getSandboxTypeForMessage(sandbox);
    	
    	// Only shared sandboxes are restored. For others an empty response is returned.
    	if (sandbox.isSharedDistribution()) {
	    	String sandboxRootStr = getSandboxRootPath(sandbox);
	    	
	    	if (Response.ResponseType.error != response.getType()) {
	    		File sandboxRoot = new File(sandboxRootStr);
	    		
	    		// A failed deletion stops the rebuild. The root is created again only if nothing
	    		// has failed so far.
	    		if (deleteSandboxRoot && sandboxRoot.exists()) {
	    		    try {
	    		        if (!FileUtils.deleteRecursively(sandboxRoot)) {
	    		        	if (log.isTraceEnabled()) {
	    		        		log.trace("Cannot delete sandbox directory: " + sandboxRoot);
	    		        	}
	    		        	response.addMessage(Message.createKeyMsg(MessageType.error, "MSG_DIRECTORY_DELETE_ERROR").addParam(sandboxRoot.getAbsolutePath()));
	    		        }
	    		    } catch (IOException e) {
	    		    	if (log.isTraceEnabled()) {
	    		    		log.trace("Cannot delete sandbox directory: " + sandboxRoot, e);
	    		    	}
	    		    	response.addMessage(Message.createKeyMsg(MessageType.error, "MSG_DIRECTORY_DELETE_ERROR", e).addParam(sandboxRoot.getAbsolutePath()));
	    		    }
	    		}
	    		if (Response.ResponseType.error != response.getType()) {
		            // An existing directory is kept, and the folder structure is then created
		            // inside it.
		            if (!sandboxRoot.isDirectory() && !sandboxRoot.mkdirs()) {
		                if (log.isTraceEnabled()) {
		                	log.trace("createSandbox sandboxRoot: " + sandboxRoot + " not created");
		                }
		                response.addMessage(Message.createKeyMsg(MessageType.error, "MSG_SANDBOX_ROOT_PATH_CANNOT_CREATE")).addParams(new Serializable[] { camelSandboxType, sandboxRootStr });
		            } else {
		                if (log.isTraceEnabled()) {
		                	log.trace("createSandbox sandboxRoot: " + sandboxRoot + " created");
		                }
		                response.addMessage(Message.createKeyMsg(MessageType.info, "MSG_SANDBOX_DIR_CREATED").addParam(sandboxRoot));
		            }
		            
		            if (Response.ResponseType.error != response.getType()) {
		            	response.addMessages(createSandboxDirStructure(sandbox).getMessages());
		            }
	    		}
	    	}
    	}
    	
    	return response;
    }
    
    /**
     * Creates folder structure for TordaRel project in given sandbox.
     * @param sandbox
     * @return
     */
    private Response<Object> createSandboxDirStructure(Sandbox sandbox) {
    	Response<Object> response = new Response<Object>();
    	
    	final File sandboxRoot = new File(getSandboxRootPath(sandbox));
    	
		try {
			// Workspaces get the workspace folders and an identification file. Other sandboxes get
			// the project folders and a parameter file that refers to them.
			if (Sandbox.DistributionType.workspace == sandbox.getDistributionType()) {
				// creates simple workspace dir structure
				createProjectDirs(sandboxRoot, ProjectDirs.getWorkspaceDirs(), null, response);
				createWorkspaceIdFile(sandboxRoot, response);
			} else {
				GraphParameters workspaceParams = new GraphParameters();
				// The project dir parameter is ".", so every folder parameter resolves relative to
				// the sandbox root.
				workspaceParams.addGraphParameter(ProjectDirs.PROJECT_DIR.getPropertyName(), ".").setDescription(ProjectDirs.PROJECT_DIR.getDescription());
				// creates legacy TordaRel project dir structure
				createProjectDirs(sandboxRoot, ProjectDirs.getProjectDirs(), workspaceParams, response);
				createWorkspaceParamsFile(sandboxRoot, workspaceParams, response);
			}
		} catch (IOException e) {
			final String capitalSandboxType = sandboxValidator.getSandboxTypeForMessage(sandbox);
			
			response.addMessage(Message.createKeyMsg(MessageType.error, "MSG_SANDBOX_CANNOT_CREATE_DIRS_STRUCTURE", e).addParam(capitalSandboxType));
		}
    	
    	return response;
    }

	private void createProjectDirs(final File sandboxRoot, List<ProjectDirs.ProjectDir> projectDirs,
			final GraphParameters workspaceParams, Response<Object> response) {
    	for (int i = 0; i < projectDirs.size(); i++) {
    		// skips first item in the list
    		if (i > 0) {
    			ProjectDirs.ProjectDir projectDir = projectDirs.get(i);
    			
    			String projectDirName = projectDir.getValue();
    			File dir = new File(sandboxRoot, projectDirName);
    			
    			// An existing folder is left as it is and only warned about. It is also not added
    			// as a parameter.
    			if (dir.exists()) {
        			response.addMessage(Message.createKeyMsg(MessageType.warn, "MSG_SANDBOX_DIR_EXISTS")
        					.addParam(dir));
    			} else {
    				if (dir.mkdir()) {
    					if (log.isTraceEnabled()) {
    						log.trace("createSandbox created dir: " + dir);
    					}
    					response.addMessage(Message.createKeyMsg(MessageType.info, "MSG_SANDBOX_DIR_CREATED").addParam(dir));
    					
    					// A parameter is recorded only for a folder created by this call, and only
    					// for the project layout.
    					if (workspaceParams != null) {
    						// add default parameter to workspace parameters
    						String dirParamValue = resolveProjectDirValue(projectDir.getValue(), projectDirs);
							workspaceParams.addGraphParameter(projectDir.getPropertyName(), dirParamValue).setDescription(projectDir.getDescription());
    					}
    				} else {
    					if (log.isTraceEnabled()) {
    						log.trace("createSandbox sandboxRoot: " + dir + " not created");
    					}
    					response.addMessage(Message.createKeyMsg(MessageType.warn, "MSG_SANDBOX_CANNOT_CREATE_DIR").addParam(dir));
    				}
    			}
    		}
    	}
	}

	private void createWorkspaceIdFile(final File sandboxRoot, Response<Object> response) throws IOException {
		File idProps = new File(sandboxRoot, "workspace.wrangler");

		// An existing identification file is kept as it is.
		if (idProps.exists()) {
			return;
		}

		log.debug("Workspace identification file " + idProps + " doesn't exist, creating new one ...");
		
		try {
			boolean createdSuccesfully = idProps.createNewFile();
			if (!createdSuccesfully) {
				response.addMessage(Message.createKeyMsg(MessageType.error, FILE_CREATE_ERROR_MSG_KEY)
						.addParam(idProps.getAbsolutePath()));
			}
		} catch (IOException e) {
			response.addMessage(Message.createKeyMsg(MessageType.error, FILE_CREATE_ERROR_MSG_KEY, e)
					.addParam(idProps.getAbsolutePath()));
		}
	}
    
    private void createWorkspaceParamsFile(final File sandboxRoot, GraphParameters workspaceParams, Response<Object> response) throws IOException {
		File prmFile = new File(sandboxRoot, "workspace.prm");

		// An existing parameter file is never overwritten, so its content survives a repeated
		// call.
		if (prmFile.exists()) {
			return;
		}
		
		File prmDir = prmFile.getParentFile();
		if (!prmDir.exists() && !prmDir.mkdirs()) {
			response.addMessage(Message.createKeyMsg(MessageType.error, DIRECTORY_NOT_EXIST_UNABLE_CREATE_MSG_KEY)
					.addParam(prmDir.getAbsolutePath()));
			return;
		}
		
		// The file is created empty first, so failing to create it becomes a message. Only writing
		// the parameters can throw IOException.
		try {
			boolean createdSuccesfully = prmFile.createNewFile();
			if (!createdSuccesfully) {
				response.addMessage(Message.createKeyMsg(MessageType.error, FILE_CREATE_ERROR_MSG_KEY)
						.addParam(prmFile.getAbsolutePath()));
				return;
			}
		} catch (IOException e) {
			response.addMessage(Message.createKeyMsg(MessageType.error, FILE_CREATE_ERROR_MSG_KEY, e)
					.addParam(prmFile.getAbsolutePath()));
			return;
		}

		log.debug("Properties file " + prmFile + " doesn't exist, creating new one ...");
		
		// The stream is closed even when writing fails. The exception still reaches
		// createSandboxDirStructure, which turns it into a message.
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(prmFile);

			TransformationGraphXMLReaderWriter graphWriter = new TransformationGraphXMLReaderWriter(null);
			graphWriter.writeGraphParameters(workspaceParams, fos);
		} finally {
			if (fos != null) {
				fos.close();
			}
		}

    }
    
    private String resolveProjectDirValue(String defaultValue, List<ProjectDirs.ProjectDir> projectDirs) {

		// A folder whose value starts with another folder's default refers to that folder's
		// parameter. Value "data/in" with another dir defaulting to "data" under property P gives
		// "${P}/in". With no such dir it gives the project dir parameter followed by "/data/in".
		// Empty defaults and the folder's own default are skipped, and the first match in list
		// order wins.
		String dirParamValue = "${" + ProjectDirs.PROJECT_DIR.getPropertyName() + "}/" + defaultValue;

		for (ProjectDirs.ProjectDir dir : projectDirs) {
			String standardDir = dir.getDefaultValue();
			if (!standardDir.isEmpty() && !defaultValue.equals(standardDir) && defaultValue.startsWith(standardDir)) {
				// the value starts with the default value of another project dir, reference its parameter
				int prefixEnd = standardDir.length();

				dirParamValue = "${" + dir.getPropertyName() + "}" + defaultValue.substring(prefixEnd);
				break;
			}
		}

		return dirParamValue;
    }

    /**
     * Creates a directory for each location from the given sandbox.
     * @param sandbox
     * @return
     */
    private Response<Boolean> createLocationRootDirs(Sandbox sandbox) {
    	
		final String capitalSandboxType = sandboxValidator.getCamelSandboxTypeForMessage(sandbox);
		if (log.isTraceEnabled()) {
			log.trace("createLocationsRootDirs new" + capitalSandboxType + ": " + sandbox);
		}
    
		Response<Boolean> response = new Response<>();

		// Nothing is created for a shared sandbox.
		if (!sandbox.isSharedDistribution()) {
		
			for (SandboxLocation location: sandbox.getLocations()) {
		    	// A failing location adds an error, and the loop continues with the next location.
		    	try {
					if (storagesInfoProvider.isLocalLocation(location)) {
						if (log.isTraceEnabled()) {
							log.trace("createLocationsRootDirs local, location: " + location);
						}
						response.addMessages(localSandboxManager.createLocationRoot(location));
					} else {
						if (log.isTraceEnabled()) {
							log.trace("createLocationsRootDirs remote, location: " + location + ", node: " + location.getNodeId());
						}
						response.addMessages(clusterProxy.createLocationRoot(location.getNodeId(), location));
					}
		    	} catch (Exception ex) {
		    		response.addMessage(Message.createTextMsg(MessageType.error, "Can't create location root dir; location:" + location.getCode() + " path:" + location.getRootPath(), ex));
		    	}
			}
		}
		
		if (log.isTraceEnabled()) {
			log.trace("createLocationsRootDirs response: " + response.getMessages());
		}

		return response;
	}
    
	private Response<Boolean> createNewLocationRoots(Sandbox sandbox, Sandbox oldSandbox) {
		if (log.isTraceEnabled()) {
			log.trace("createLocationsRootDirs newSandbox: " + sandbox);
		}
		Response<Boolean> response = new Response<>();
		
		if (!sandbox.isSharedDistribution()) {

			for (SandboxLocation location : sandbox.getLocations()) {

				// On the starting node, locations identical to ones the stored sandbox already had
				// are skipped. Elsewhere, a root is requested for every location.
				if (clusterInfoGatherer.isStartingNode()) {
					boolean contains = false;
					for (SandboxLocation oldLoc : oldSandbox.getLocations()) {
						if (location.isIdentic(oldLoc)) {
							contains = true;
							break;
						}
					}
					if (contains) {
						log.info(String.format("Location %s is already installed, skipping instalation", location));
						continue;
					}
				}
				try {

					if (storagesInfoProvider.isLocalLocation(location)) {
						if (log.isTraceEnabled()) {
							log.trace("createLocationsRootDirs local, location: " + location);
						}
						response.addMessages(localSandboxManager.createLocationRoot(location));
					} else {
						if (log.isTraceEnabled()) {
							log.trace("createLocationsRootDirs remote, location: " + location + ", node: " + location.getNodeId());
						}
						response.addMessages(clusterProxy.createLocationRoot(location.getNodeId(), location));
					}
				} catch (Exception ex) {
					response.addMessage(Message.createTextMsg(MessageType.error,
							"Can't create location root dir; location:" + location.getCode() + " path:" + location.getRootPath(), ex));
				}
			}
		}

		if (log.isTraceEnabled()) {
			log.trace("createLocationsRootDirs response: " + response.getMessages());
		}

		return response;
	}

    public Response<Sandbox> updateSandbox(Sandbox sandbox) {
    	Response<Sandbox> response = sandboxValidator.validateSandbox(sandbox, false);
    	Sandbox old = persistenceService.findSandbox(sandbox.getId());
    	// The default sandbox must keep its code, so renaming it is an error. The stored record is
    	// compared, not the passed one.
    	if (old != null && "default".equals(old.getCode()) && !"default".equals(sandbox.getCode())) {
    		response.addMessage(Message.createKeyMsg(MessageType.error, CANNOT_REMOVE_DEFAULT_SANDBOX_MSG_KEY));
    	}
    	if (Response.ResponseType.error != response.getType()) {
    		// Location roots are created before the update is persisted, so new locations have
    		// their roots by the time the updated sandbox is announced.
    		response.addMessages(createNewLocationRoots(sandbox, old));
    	}
    	if (Response.ResponseType.error == response.getType()) {
    		response.setBean(sandbox);
    	} else {
	    	try {
	    		sandbox = persistenceService.updateSandbox(sandbox);
	    		
	    		response.addMessage(Message.createKeyMsg(MessageType.info, SANDBOX_UPDATED_MSG_KEY)
	    				.addParam(sandbox.getCode()));
	    		response.setBean(sandbox);
				response.addMessages(clusterDelegatingLifecycleAware.updated(sandbox));
	    		
	    	} catch (Exception ex) {
	    		response.addMessage(Message.createKeyMsg(MessageType.error, SANDBOX_NOT_UPDATED_MSG_KEY, ex));
	    	}
    	}
    	return response;
    }
    
    public Response<Object> deleteSandbox(Sandbox sandbox, boolean removeFiles) {
    	return deleteSandbox(sandbox, removeFiles, true);
    }
    
    /**
     * Deletes a sandbox together with its run records; if {@code removeFiles} is set,
     * also deletes the files in all its storages.
     * 
     * @param sandbox
     * @param removeFiles
     * @param cluster
     * @return
     */
    public Response<Object> deleteSandbox(Sandbox sandbox, boolean removeFiles, boolean cluster) {
    	// No bean is set. The outcome is carried only by the messages.
    	Response<Object> response = new Response<Object>(null);
    	
    	if (!removeFiles && Sandbox.DistributionType.workspace == sandbox.getDistributionType()) {
    		// workspace can not be only removed from database
    		response.addMessage(Message.createKeyMsg(MessageType.error, WORKSPACE_REMOVE_WITHOUT_FILES_MSG_KEY));
    		return response;
    	}
    	final Sandbox old = persistenceService.findSandbox(sandbox.getId());
    	// The default sandbox can never be deleted. The check uses the stored record.
    	if (old != null && "default".equals(old.getCode())) {
    		response.addMessage(Message.createKeyMsg(MessageType.error, CANNOT_REMOVE_DEFAULT_SANDBOX_MSG_KEY));
    		return response;
    	}
    	try {

			// Every node is called before run records, files and the record are removed here, and
			// their messages go into the response.
			if (cluster) {
				Long sandboxId = sandbox.getLongId();
				String nodeId = clusterInfoGatherer.getNodeId();

				CallbackTask<Response<InvocationHandle>> callback = new CallbackTask<Response<InvocationHandle>>() {
					@Override
					public Response<InvocationHandle> doAction(ClusterNodeApi proxy, String subjectName, String userGroup) {
						return proxy.getTask(subjectName, new NodeKey(nodeId, getId()), sandboxId);
					}
				};
				Response<Map<String, Response<InvocationHandle>>> clusterResponse = asyncClusterDispatcher.invokeOnNodes(callback, NodeTaskDispatcher.ALL_NODES);
				MultiNodeResponse multiNodeResponse = new MultiNodeResponse(clusterResponse);
				response.addMessages(multiNodeResponse.collectMessages());
			}

			RunRecordFilter filter = new RunRecordFilter();
			filter.setSandboxId(sandbox.getId());
			int count = persistenceService.findRunRecordsCount(filter);
			if (count > 0) {
				// Each call deletes up to limit matching records, and offset only counts the
				// calls. 250 records with a batch size of 100 take three calls.
				int limit = configuration.getIntProperty("task.archivator.batch_size");
				int offset = 0;
				int deleted = 0;
				try {
					while (offset < count) {
						deleted += persistenceService.deleteRunRecords(filter, limit, false);
						offset += limit;
					}
				} finally {
					// This runs even when a batch fails, so a partial deletion still reports how
					// many records went.
					String message = String.format("Sandbox %s: %s runRecords deleted", sandbox.getCode(), deleted);
					response.addMessage(Message.createTextMsg(MessageType.info, message));
				}
			}

			// Files are removed from every affected storage, local or remote, before the database
			// record is deleted.
			if (removeFiles) { // remove all sandbox files
				for (Storage storage : storagesInfoProvider.getAffectedStorages(sandbox)) {
            		if (storagesInfoProvider.isAccessibleLocally(storage)) {
            			// the requested storage is available locally
            			if (log.isTraceEnabled()) {
            				log.trace("deleteSandboxDir local, storage: " + storage);
            			}
            			response.addMessages(localSandboxManager.deleteSandboxFolder(storage, "", true));
            		} else {
            			// the requested storage isn't available locally
            			String nodeId = storage.getNodeId();
            			if (log.isTraceEnabled()) {
            				log.trace("deleteSandboxDir remote, storage: " + storage + ", node: " + nodeId);
            			}
            			response.addMessages(clusterProxy.deleteSandboxFolder(nodeId, storage.getCode(), "", true));
            		}
				}
    			if (log.isTraceEnabled()) {
    				log.trace("deleteSandboxDir response: " + response.getMessages());
    			}
			}
    		

    		DeletedSandboxResult deletedSandboxResult = persistenceService.deleteSandbox(sandbox);
    		// Lifecycle notices, for the removed listeners and for the sandbox itself, and the
    		// deleted message are sent only when cluster is true.
    		if (cluster) {
    			deletedSandboxResult.getDeletedListeners().stream().forEach(r -> response.addMessages(clusterDelegatingLifecycleAware.deleted(r)));
        		response.addMessage(Message.createKeyMsg(MessageType.info, SANDBOX_DELETED_MSG_KEY).addParam(sandbox.getName()));
    			response.addMessages(clusterDelegatingLifecycleAware.deleted(sandbox));
    		}
	    		
    	} catch (DataIntegrityViolationException ex) {
    		// deleting of the sandbox with referenced objects is not allowed
    		log.error(Msg.getMsg(DELETE_DUE_TO_REFERENCES_MSG_KEY), ex);
    		response.addMessage(Message.createKeyMsg(MessageType.error, DELETE_DUE_TO_REFERENCES_MSG_KEY, ex));
    	} catch (Exception ex) {
    		response.addMessage(Message.createKeyMsg(MessageType.error, CANNOT_DELETE_SANDBOX_MSG_KEY, ex));
    	}
    	
    	return response;
    }
    
    /**
     * Uploads/updates/creates a file specified by its path in a sandbox. If another file
     * with the same name already exists, its contents will be rewritten by the provided one.
     * 
     * @param user
     * @param storage a storage in which the file should be created
     * @param path a path to the file to create
     * 
     * @return the sandbox item representing the uploaded file.
     */
    public Response<SandboxItem> updateSandboxFile(User user, Storage storage, String path, String content, String encoding) {
    	return updateSandboxFile(user, storage, path, content, encoding, false);
    }
    
    /**
     * Uploads/updates/creates a file specified by its path in a sandbox. If another file
     * with the same name already exists, its contents will be rewritten by the provided one.
     * 
     * @param user
     * @param storage a storage in which the file should be created
     * @param path a path to the file to create
     * @param append determines whether the file content should be rewritten or appended to
     * 
     * @return the sandbox item representing the uploaded file.
     */
    public Response<SandboxItem> updateSandboxFile(User user, Storage storage, String path, String content, String encoding, boolean append) {
		if (log.isTraceEnabled()) {
			log.trace("updateSandboxFile storage: " + storage + ", filePathInSandbox: " + path + ", fileEncoding: " + encoding+", append: " + append);
		}
		
		Sandbox sandbox = storage.getSandbox();
    	// The write check runs here on the storage as given, and runs again in the stream
    	// overload.
    	security.checkSandboxPermission(PermissionType.write, user, sandbox);
    	
    	StoragePath sp = resolveStoragePath(storage, path);
    	storage = sp.getStorage();
    	path = sp.getPath();

    	// converting to bytes so we don't need to work with streams in the low-level methods
    	byte[] bytes;
    	try {
			bytes = content.getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
			// could not get the bytes in specified encoding so do not perform the upload
			throw new CloverServerException(e.getMessage(), e);
		}

		return updateSandboxFile(user, storage, path, new ByteArrayInputStream(bytes), append);
    }
    
    /**
     * Uploads/updates/creates a file specified by its path in a sandbox. If another file
     * with the same name already exists, its contents will be rewritten by the provided one.
     * 
     * @param user
     * @param storage a storage in which the file should be created
     * @param path a path to the file to create
     * 
     * @return the sandbox item representing the uploaded file.
     */
    public Response<SandboxItem> updateSandboxFile(User user, Storage storage, String path, InputStream content) {
    	return updateSandboxFile(user, storage, path, content, false);
    }
    
    /**
     * Uploads/updates/creates a file specified by its path in a sandbox. If another file
     * with the same name already exists, its contents will be rewritten by the provided one.
     * 
     * @param user
     * @param storage a storage in which the file should be created
     * @param path a path to the file to create
     * @param append determines whether the file content should be rewritten or appended to
     * 
     * @return the sandbox item representing the uploaded file.
     */
    public Response<SandboxItem> updateSandboxFile(User user, Storage storage, String path, InputStream content, boolean append) {
		if (log.isTraceEnabled()) {
			log.trace("updateSandboxFile storage: " + storage + ", filePathInSandbox: " + path+", append: " + append);
		}
		
		// Project metadata files are written without a write check. They are matched on the path
		// as given, before "_locations" is resolved.
		if (!ProjectFileManager.PROJECT_METADATA_FILES.contains(path)) {
			security.checkSandboxPermission(PermissionType.write, user, storage.getSandbox());
		} else {
			// no need to check project files
		}
		StoragePath sp = resolveStoragePath(storage, path);
		Storage curStorage = sp.getStorage();
		path = sp.getPath();

    	Collection<? extends Storage> affectedStorages = storagesInfoProvider.getAffectedStorages(curStorage);
     	
		Response<SandboxItem> response = new Response<>();
		
		if (affectedStorages.size() == 0) {
			throw new IllegalArgumentException(String.format("Given storage '%s' has no affected storages (e. g. partitioned sandbox without locations)", curStorage));
		}
		if (affectedStorages.size() == 1) {
			Storage aStorage = affectedStorages.iterator().next();
			
			// Anything not reachable only remotely is written through the local manager.
			if (storagesInfoProvider.storageAccessibility(aStorage) != StorageAccessibility.ONLY_REMOTE) {
				if (log.isTraceEnabled()) {
					log.trace("updateSandboxFile local update");
				}
				Response<SandboxItem> lresponse = localSandboxManager.updateSandboxFile(user, aStorage, path, content, append, true);
				response.addMessages(lresponse);
				response.setBean(lresponse.getBean());
			} else {
				String nodeId = aStorage.getNodeId();
				if (log.isTraceEnabled()) {
					log.trace("updateSandboxFile remote, node: " + nodeId);
				}
				Response<?> lresponse = clusterProxy.updateSandboxFile(nodeId, user, aStorage.getCode(), path, content, append);
				response.setBean((SandboxItem) lresponse.getBean());
				
				// On success the remote messages are replaced by a single MSG_FILE_UPDATED info.
				// On error they are passed through.
				if (Response.ResponseType.error != lresponse.getType()) {
					response.addMessage(Message.createKeyMsg(MessageType.info, "MSG_FILE_UPDATED"));
				} else {
					response.addMessages(lresponse);
				}
			}
		} else if (ProjectFileManager.PROJECT_METADATA_FILES.contains(path)) {
			// resolve a local location to write project files
			Storage projectFileStorage = findLocalProjectFileStorage(affectedStorages);
			if (projectFileStorage != null) {
				if (log.isTraceEnabled()) {
					log.trace("updateSandboxFile local update, projectFileStorage: " + projectFileStorage);
				}
				Response<SandboxItem> lresponse = localSandboxManager.updateSandboxFile(user, projectFileStorage, path, content, append, true);
				response.addMessages(lresponse);
				response.setBean(lresponse.getBean());
			} else {
				// if we are on a cluster node where we don't access any local location,
				// we choose one where the there is a target to store the file on
				projectFileStorage = findRemoteProjectFileStorage(affectedStorages);
				if (projectFileStorage != null) {
					if (log.isTraceEnabled()) {
						log.trace("updateSandboxFile remote, projectFileStorage: " + projectFileStorage);
					}
					// The item is read back from the node, so the bean shows the file as stored
					// there.
					clusterProxy.updateSandboxFile(projectFileStorage.getNodeId(), user, projectFileStorage.getCode(), path, content, append);
					response.setBean(clusterProxy.getSandboxItem(projectFileStorage.getNodeId(), projectFileStorage.getCode(), path));
				} else {
					if (log.isTraceEnabled()) {
						log.trace("updateSandboxFile error no project files");
					}
					response.addMessage(Message.createKeyMsg(MessageType.error, NO_LOCAL_LOCATION_FOR_PROJECT_FILES_MSG_KEY));
				}
			}
 		} else {
			try {
				// With several storages and no metadata file, only an empty file can be written,
				// because it is created in every storage. One byte is read to tell empty from
				// non-empty, and any content makes it an error.
				if (content.read() == -1) {
					// empty file
					if (log.isTraceEnabled()) {
						log.trace("updateSandboxFile empty file");
					}
					Response<SandboxItem> lresponse = createSandboxFile(user, curStorage, path);
					response.addMessages(lresponse);
				} else {
					// non-empty MULTILOCATION file can not be updated (we don't know where to place it)
					if (log.isTraceEnabled()) {
						log.trace("updateSandboxFile error multilocation sandbox");
					}
					response.addMessage(Message.createTextMsg(MessageType.error, Msg.getMsg("MSG_FILE_UPDATE_ERROR_MULTILOCATION_SANDBOX")));
				}
			} catch (IOException ex) {
				if (log.isTraceEnabled()) {
					log.trace("updateSandboxFile error multilocation sandbox");
				}
				response.addMessage(Message.createTextMsg(MessageType.error, Msg.getMsg("MSG_FILE_UPDATE_ERROR_MULTILOCATION_SANDBOX"))); 
			}
		}
		
		if (log.isTraceEnabled()) {
			log.trace("updateSandboxFile response: " + response.getMessages());
		}
		
		// Only an ok response with an item sends the event. The empty multi-location file sets no
		// item, so it sends none.
		if (response.getType() == Response.ResponseType.ok && response.getBean() != null) {
			// send file update event if the path matches the filter
			if (matchesFileEventPattern(response.getBean().getPath())) {
				serverEventCreator.sendSandboxFileUpdatedEvent(curStorage.getSandbox().getCode(), response.getBean().getPath());
			}
		}

		return response;
    }
    
	/**
	 * Iterates through the provided collection of storages and finds a first one
	 * located on this node, sorted alphabetically by code. If there is no such
	 * storage in the collection <code>null</code> is returned.
	 * 
	 * @param storages
	 *            a not-null collection of storages
	 * @return a first storage with a local location, or <code>null</code> if there
	 *         is none
	 */
	private Storage findLocalProjectFileStorage(Collection<? extends Storage> storages) {
		List<Storage> localStorages = new ArrayList<>();

		for (Storage s : storages) {
			if (storagesInfoProvider.isAccessibleLocally(s)) {
				localStorages.add(s);
			}
		}
		
		// Sorting by code keeps the choice stable when several storages qualify: codes loc2 and
		// loc1 pick loc1.
		Collections.sort(localStorages, new StorageCodeComparator());

		return localStorages.isEmpty() ? null : localStorages.get(0);
	}
	
	/**
	 * Sorts the provided collection of storages by code and finds the first one
	 * which has a remote location. If there is no such storage, <code>null</code>
	 * is returned.
	 * 
	 * @param storages
	 * @return a first storage which has a remote location, or <code>null</code>
	 */
	private Storage findRemoteProjectFileStorage(Collection<? extends Storage> storages) {
		List<Storage> remoteStorages = new ArrayList<>();

		for (Storage s : storages) {
			if (storagesInfoProvider.isRemoteLocation(s)) {
				remoteStorages.add(s);
			}
		}

		// Same ordering as for local storages, so the first remote storage by code is picked.
		Collections.sort(remoteStorages, new StorageCodeComparator());

		return remoteStorages.isEmpty() ? null : remoteStorages.get(0);
	}
    
    /**
     * Determines an {@link OutputStream} which is used for writing directly
     * into the output file specified by its {@code path}.
     * 
     * @param user
     * @param storage storage containing the file
     * @param path
     * @param append
     * @return
     */
	public Response<OutputStream> getSandboxResourceOutput(User user, Storage storage, String path, boolean append) {
		if (log.isTraceEnabled()) {
			log.trace("getSandboxResourceOutput storage: " + storage + ", filePathInSandbox: " + path + ", append: " + append);
		}

		// The write check happens inside getFileParts.
		List<StorageAndPath> fileStorageAndLocationFile = getFileParts(user, storage.getCode(), path, PermissionType.write);
		// An output stream can point at only one file. A path that maps to several storages gets
		// an error response with no stream.
		if (fileStorageAndLocationFile.size() == 1) {
            // resolves file path if the provided one is a virtual location path
			StorageAndPath sp = fileStorageAndLocationFile.get(0);
			Storage fileStorage = sp.storage;
			String locationFilePath = sp.path;
			// either the file is in a local sandbox (plain or library) or a local location
			if (storagesInfoProvider.isAccessibleLocally(fileStorage)) {
				if (log.isTraceEnabled()) {
					log.trace("getSandboxResourceOutput local, storage: " + fileStorage);
				}
				return localSandboxManager.getSandboxResourceOutput(fileStorage, locationFilePath, append);
			} else {
				String nodeId = fileStorage.getNodeId();
				if (log.isTraceEnabled()) {
					log.trace("getSandboxResourceOutput remote, storage: " + fileStorage + ", node: " + nodeId);
				}
				final Response<OutputStream> response = new Response<OutputStream>();
				response.setBean(clusterProxy.getSandboxResourceOutput(nodeId, user, fileStorage.getCode(), locationFilePath, append));
				return response;
			}
		} else {
			// non-empty MULTILOCATION file can not be updated (we don't know where to place it)
			Response<OutputStream> response = new Response<OutputStream>();
			response.addMessage(Message.createTextMsg(MessageType.error, Msg.getMsg("MSG_FILE_UPDATE_ERROR_MULTILOCATION_SANDBOX")));
			return response; 
		}
	}

	/**
	 * Copies a file or directory from it's source storage and path to a destination storage
	 * and path. The {@code destination} storage and {@code filePathInDestinationStorage}
	 * parameters specify the new file/folder name and the destination folder where the copy
	 * of the file/folder is created.
	 * 
	 * @param user
	 * @param sourceStorage location of the source file
	 * @param sourcePath source file path within the {@code sourceStorage}
	 * @param destinationStorage location of the copied file
	 * @param destinationPath new filename (including extension and path) under which the file is stored upon copy
	 * @param overwrite overwrite flag passed to the copy service
	 * 
	 * @return created sandbox item wrapped in a response object
	 */
    public Response<SandboxItem> copySandboxFile(User user, Storage sourceStorage, String sourcePath, Storage destinationStorage,
            String destinationPath, boolean overwrite) {
		if (log.isTraceEnabled()) {
			log.trace("copySandboxFile sourceStorage: " + sourceStorage + ", sourcePath: " + sourcePath + ", targetStorage: "
							+ destinationStorage + ", targetPath: " + destinationPath);
		}
		
		Response<SandboxItem> response = copyMoveService.copySandboxFile(user, sourceStorage, sourcePath, destinationStorage,
				destinationPath, overwrite);

		if (log.isTraceEnabled()) {
			log.trace("copySandboxFile response: " + response.getMessages());
		}
		
    	return response;
    }

	/**
	 * Moves a file or directory from it's source storage and path to a destination storage and path.
	 * <p>
	 * The {@code destination} storage and {@code filePathInDestinationStorage} parameters specify the
	 * new file/folder name and the destination folder where the target file/folder is supposed to be moved.
	 * 
	 * @param user
	 * @param sourceStorage location of the source file
	 * @param sourcePath source file path within the {@code sourceStorage}
	 * @param destinationStorage location where to move the source
	 * @param destinationPath new filename (including extension and path) under which the source file is stored in the destination location
	 * @param overwrite overwrite flag passed to the move service
	 * 
	 * @return the moved sandbox item wrapped in a response object
	 */
	public Response<List<SandboxItem>> moveSandboxFile(User user, Storage sourceStorage, String sourcePath, Storage destinationStorage,
			String destinationPath, boolean overwrite) {
		if (log.isTraceEnabled()) {
			log.trace("moveSandboxFile sourceStorage: " + sourceStorage + ", sourcePath: " + sourcePath + ", targetStorage: "
					+ destinationStorage + ", targetPath: " + destinationPath);
		}

		Response<List<SandboxItem>> response = copyMoveService.moveSandboxFile(user, sourceStorage, sourcePath, destinationStorage,
				destinationPath, overwrite);

		if (log.isTraceEnabled()) {
			log.trace("moveSandboxFile response: " + response.getMessages());
		}

		return response;
	}

    /**
     * Deletes a file given its path in the sandbox.
     * @param user
     * @param storage
     * @param path
     * @return
     */
    public Response<Object> deleteSandboxFile(User user, Storage storage, String path) {
		if (log.isTraceEnabled()) {
			log.trace("deleteSandboxFile storage: " + storage + ", filePathInStorage: " + path);
		}
		
		// Project metadata files are deleted without a write check, matched on the path as given.
		if (!ProjectFileManager.PROJECT_METADATA_FILES.contains(path)) {
			security.checkSandboxPermission(PermissionType.write, user, storage.getSandbox());
		}
		
		StoragePath sp = resolveStoragePath(storage, path);
		Storage curStorage = sp.getStorage();
		path = sp.getPath();
		Iterable<? extends Storage> storages = storagesInfoProvider.getAffectedStorages(curStorage);

		Response<Object> response = new Response<>();

		for (Storage aStorage : storages) {
			if (storagesInfoProvider.isAccessibleLocally(aStorage)) {
				if (log.isTraceEnabled()) {
					log.trace("deleteSandboxFile local, storage: " + aStorage);
				}
				response.addMessages(localSandboxManager.deleteSandboxFile(user, aStorage, path));
			} else {
				String nodeId = aStorage.getNodeId();
				if (log.isTraceEnabled()) {
					log.trace("deleteSandboxFile remote, storage: " + aStorage + ", node: " + nodeId);
				}
				response.addMessages(clusterProxy.deleteSandboxFile(nodeId, aStorage.getCode(), path));
			}
		}

		if (log.isTraceEnabled()) {
			log.trace("deleteSandboxFile response: " + response.getMessages());
		}
		
		// The event carries the resolved path and is sent only for an ok response.
		if (response.getType() == Response.ResponseType.ok) {
			// send file deletion event if the path matches the filter
			if (matchesFileEventPattern(path)) {
				serverEventCreator.sendSandboxFileDeletedEvent(curStorage.getSandbox().getCode(), path);
			}
		}

		return response;
    }
    
    /**
     * Deletes a folder given its path in the sandbox recursively.
     * @param user
     * @param storage a storage which will be searched for the folder
     * @param path a path to the folder in the searched storage
     * 
     * @return
     */
    public Response<Object> deleteSandboxFolder(User user, Storage storage, String path) {
    	return deleteSandboxFolder(user, storage, path, true);
    }

    /**
     * Deletes a folder given its path in the sandbox.
     * @param user
     * @param storage a storage which will be searched for the folder
     * @param path a path to the folder in the searched storage
     * @param recursively determines whether the folder should be deleted recursively
     * 
     * @return
     */
	public Response<Object> deleteSandboxFolder(User user, Storage storage, String path, boolean recursively) {
		if (log.isTraceEnabled()) {
			log.trace("deleteSandboxFolder storage: " + storage + ", folderPathInStorage: " + path + ", recursive: " + recursively);
		}

		security.checkSandboxPermission(PermissionType.write, user, storage.getSandbox());

		StoragePath sp = resolveStoragePath(storage, path);
		Storage curStorage = sp.getStorage();
		path = sp.getPath();

		Iterable<? extends Storage> storages = storagesInfoProvider.getAffectedStorages(curStorage);

		Response<Object> response = new Response<>();

		for (Storage aStorage : storages) {
			if (storagesInfoProvider.isAccessibleLocally(aStorage)) {
				if (log.isTraceEnabled()) {
					log.trace("deleteSandboxFolder local, storage: " + aStorage);
				}
				response.addMessages(localSandboxManager.deleteSandboxFolder(aStorage, path, recursively));
			} else {
				String nodeId = aStorage.getNodeId();
				if (log.isTraceEnabled()) {
					log.trace("deleteSandboxFolder remote, storage: " + aStorage + ", node: " + nodeId);
				}
				response.addMessages(clusterProxy.deleteSandboxFolder(nodeId, aStorage.getCode(), path, recursively));
			}
		}

		if (log.isTraceEnabled()) {
			log.trace("deleteSandboxFolder response: " + response.getMessages());
		}
		
		return response;
	}

    /**
     * Creates a file structure with all intermediate directories recursively.
     * 
     * @param user
     * @param storage
     * @param path
     * @return
     */
	public Response<SandboxItem> createSandboxFolder(User user, Storage storage, String path) {
		return createSandboxFolder(user, storage, path, true);
	}

	/**
	 * Creates a new directory (folder) with the given {@code path} and all the missing parent directories if {@code makeParents} is true.  
	 * 
	 * @param user
	 * @param storage
	 * @param path
	 * @param makeParents flag controlling whether non-existing intermediate folder should be also created
	 * @return
	 */
	public Response<SandboxItem> createSandboxFolder(User user, Storage storage, String path, boolean makeParents) {
		if (log.isTraceEnabled()) {
			log.trace("createSandboxFolder storage: " + storage + ", folderPathInSandbox: " + path + ", makeParents: " + makeParents);
		}

		StoragePath sp = resolveStoragePath(storage, path);
		Storage curStorage = sp.getStorage();
		path = sp.getPath();

		Iterable<? extends Storage> storages = storagesInfoProvider.getAffectedStorages(curStorage);

		Response<SandboxItem> response = new Response<>();
		// The folder is created in every affected storage, so a partitioned sandbox gets it in
		// each location.
		for (Storage aStorage : storages) {
			if (storagesInfoProvider.isAccessibleLocally(aStorage)) {
				// the requested folder will be created in the location which is resolved from the sandbox and path
				if (log.isTraceEnabled()) {
					log.trace("createSandboxFolder local, storage: " + aStorage);
				}
				response.addMessages(localSandboxManager.createSandboxFolder(aStorage, path, makeParents));
			} else {
				String nodeId = aStorage.getNodeId();
				if (log.isTraceEnabled()) {
					log.trace("createSandboxFolder remote, storage: " + aStorage + ", node: " + nodeId);
				}
				response.addMessages(clusterProxy.createSandboxFolder(nodeId, aStorage.getCode(), path, makeParents));
			}
		}
		// The returned item is the merged view across all storages after creation.
		response.setBean(getSandboxItem(user, curStorage, path));

		if (log.isTraceEnabled()) {
			log.trace("createSandboxFolder response: " + response.getMessages());
		}

		return response;
	}

    /**
     * Creates an empty file.
     * 
     * @param user
     * @param storage
     * @param path
     * @return
     */
	public Response<SandboxItem> createSandboxFile(User user, Storage storage, String path) {
    	return createSandboxFile(user, storage, path, true);
    }
	
	/**
	 * Creates an empty file with the given {@code path} and all the missing parent directories if {@code makeParents} is true.
	 * 
	 * @param user
	 * @param storage
	 * @param path
	 * @param makeParents flag controlling whether non-existing intermediate folder should be also created
	 * @return
	 */
	public Response<SandboxItem> createSandboxFile(User user, Storage storage, String path, boolean makeParents) {
		if (log.isTraceEnabled()) {
			log.trace("createSandboxFile storage: " + storage + ", filePathInStorage: " + path + ", makeParents: " + makeParents);
		}

		if (!ProjectFileManager.PROJECT_METADATA_FILES.contains(path)) {
			security.checkSandboxPermission(PermissionType.write, user, storage.getSandbox());
		}

		StoragePath sp = resolveStoragePath(storage, path);
		Storage curStorage = sp.getStorage();
		path = sp.getPath();

		Iterable<? extends Storage> storages = storagesInfoProvider.getAffectedStorages(curStorage);

		Response<SandboxItem> response = new Response<>();
		for (Storage aStorage : storages) {
			if (storagesInfoProvider.isAccessibleLocally(aStorage)) {
				// the requested file will be created in the location which is resolved from the sandbox and path
				if (log.isTraceEnabled()) {
					log.trace("createSandboxFile local, storage: " + aStorage);
				}
				response.addMessages(localSandboxManager.createSandboxFile(user, aStorage, path, makeParents));
			} else {
				String nodeId = aStorage.getNodeId();
				if (log.isTraceEnabled()) {
					log.trace("createSandboxFile remote, storage: " + aStorage + ", node: " + nodeId);
				}
				response.addMessages(clusterProxy.createSandboxFile(nodeId, aStorage.getCode(), path, makeParents));
			}
		}
		// The returned item is the merged view across all storages after creation.
		response.setBean(getSandboxItem(user, curStorage, path));

		if (log.isTraceEnabled()) {
			log.trace("createSandboxFile response: " + response.getMessages());
		}

		return response;
	}
    
    /**
     * Sets last modification date of the file match given path in all affected storages.
     * 
     * @param storage
     * @param path
     * @param lastModified
     * 
     * @return Returns errors, if any.
     */
    public Response<Object> setLastModified(Storage storage, String path, java.util.Date lastModified) {
		if (log.isTraceEnabled()) {
			log.trace("setLastModified storage: " + storage + ", filePathInStorage: " + path);
		}

		StoragePath sp = resolveStoragePath(storage, path);
		Storage curStorage = sp.getStorage();
		path = sp.getPath();

		Iterable<? extends Storage> storages = storagesInfoProvider.getAffectedStorages(curStorage);

		Response<Object> response = new Response<>();
		for (Storage aStorage : storages) {
			if (storagesInfoProvider.isAccessibleLocally(aStorage)) {
				if (log.isTraceEnabled()) {
					log.trace("setLastModified local, storage: " + aStorage);
				}
				response.addMessages(localSandboxManager.setLastModified(aStorage, path, lastModified));
			} else {
				String nodeId = aStorage.getNodeId();
				if (log.isTraceEnabled()) {
					log.trace("setLastModified remote, storage: " + aStorage + ", node: " + nodeId);
				}
				response.addMessages(clusterProxy.setLastModified(nodeId, aStorage.getCode(), path, lastModified));
			}
		}
		if (log.isTraceEnabled()) {
			log.trace("setLastModified response: " + response.getMessages());
		}
		return response;
    }
    
    public Response<Object> uploadZipIntoSandbox(User user, Storage storage, InputStream is, boolean overwrite, boolean purge) {
		if (log.isTraceEnabled()) {
			log.trace("uploadZipIntoSandbox storage: " + storage + ", overwriteExisting: " + overwrite + ", deleteMissing: " + purge);
		}

		// Checked before the partitioned branch. Each location upload checks again when it
		// recurses.
		security.checkSandboxPermission(PermissionType.write, user, storage.getSandbox());
		// check if the sandbox is MULTILOCATION -- in this case ZIP contains locations directories
		// and each of directories should be unpacked into different location
		if (storagesInfoProvider.isPartitionedSandbox(storage)) {
			// storage is non-shared sandbox
			return uploadZipIntoNonSharedSandbox(user, storage, is, overwrite, purge);
		}
		
		Response<Object> response;
		if (storagesInfoProvider.isAccessibleLocally(storage)) {
			if (log.isTraceEnabled()) {
				log.trace("uploadZipIntoSandbox local");
			}
			response = localSandboxManager.uploadZipIntoSandbox(storage, is, overwrite, purge);
		} else {
    		response = new Response<Object>();
			String nodeId = storage.getNodeId();
			if (log.isTraceEnabled()) {
				log.trace("uploadZipIntoSandbox remote, node: " + nodeId);
			}
			clusterProxy.uploadSandboxZip(nodeId, user, storage.getCode(), is, overwrite, purge);
			response.addMessage(Message.createKeyMsg(MessageType.info, REMOTE_STORAGE_UPLOADED_MSG_KEY).addParam(storage.getCode()));
		}
		return response;
    }

	/**
	 * Unzips the provided {@link InputStream} into a non-shared sandbox, i.e.
	 * sandboxes that uses workspace files spread over several locations. It means
	 * that the contents of the ZIP are processed separately by locations.
	 * 
	 * @param user
	 * @param storage
	 * @param is
	 * @param overwrite
	 * @param purge
	 * @return
	 */
	private Response<Object> uploadZipIntoNonSharedSandbox(User user, Storage storage, InputStream is, boolean overwrite,
			boolean purge) {
		if (log.isTraceEnabled()) {
			log.trace("processNonSharedSandbox storage: " + storage);
		}

		Response<Object> response = new Response<>();
		Sandbox sbox = (Sandbox) storage;

		ZipFile zipFile = null;
		File tmpFile = null;
		
		try {
			// create temp file to copy ZIP stream into, so that it can be handled by ZipFile instance
			tmpFile = File.createTempFile("upload", ".zip");
			if (log.isTraceEnabled()) {
				log.trace("processNonSharedSandbox created tempfile: " + tmpFile);
			}
			Utils.copyInputStream(is, new BufferedOutputStream(new FileOutputStream(tmpFile)));
			zipFile = new ZipFile(tmpFile);

			// group ZIP entries by location code
			Map<String, List<String>> groupedZipEntries = groupZipEntriesByLocation(zipFile);
			boolean anyHandled = false;
			// Entries whose first segment is not a location code of this sandbox, such as a
			// top-level "readme.txt", are dropped.
			for (SandboxLocation location : sbox.getLocations()) {
				// check if there are any entries for given location
				if (groupedZipEntries.containsKey(location.getCode())) {
					anyHandled = true;
					response.addMessages(uploadLocationZip(user, location, zipFile, groupedZipEntries.get(location.getCode()),
							overwrite, purge).getMessages());
				}
			}
			
			if (!anyHandled) {
				// no entries for any location found
				response.addMessage(Message.createKeyMsg(MessageType.warn, NO_LOCATION_CODE_IN_ZIP_MSG_KEY));
			}
			
		} catch (Exception ex) {
			response.addMessage(Message.createKeyMsg(MessageType.error, CANNOT_UPLOAD_SANDBOX_MSG_KEY, ex));
		} finally {
			// The caller's stream is closed here in every case, and the temp copy is removed.
			try {
				is.close();
			} catch (IOException ignored) {
				log.error("cannot close ZIP input stream");
			}
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException ignored) {
					log.error("cannot close ZIP file");
				}
			}
			if (tmpFile != null) {
				tmpFile.delete();
			}
		}
		if (log.isTraceEnabled()) {
			log.trace("processNonSharedSandbox response: " + response.getMessages());
		}
		return response;
	}
	
	/**
	 * Makes a new ZIP file in a temp folder containing ZIP entries corresponding to
	 * the given location and uploads them into the particular location.
	 * 
	 * @param user
	 * @param location
	 * @param zipFile
	 * @param entryNames
	 * @param overwrite
	 * @param purge
	 * @return
	 */
	private Response<Object> uploadLocationZip(User user, SandboxLocation location, ZipFile zipFile, List<String> entryNames, boolean overwrite, boolean purge) {
		File tmpZipFileLocation = null;
		ZipOutputStream out = null;
		InputStream zis = null;
		
		try {
			String locationCode = location.getCode();
			tmpZipFileLocation = File.createTempFile(locationCode, "zip");
			if (log.isTraceEnabled()) {
				log.trace("processLocation created tempfile: " + tmpZipFileLocation);
			}
			out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(tmpZipFileLocation)));
	
			for (String zipFileEntryName : entryNames) {
				ZipEntry zipEntry = zipFile.getEntry(zipFileEntryName);
				String entryName = zipEntry.getName();
		
				if (entryName.startsWith(locationCode)) {
					// remove location code; location code is not contained in unpacked location!!!
					// also skip entry which is equal to location path (because it is folder and de-serialization of ZIP into location dir will fail)
					String locEntry = entryName.substring(locationCode.length() + 1);
					// For loc1, "loc1/graph/a.grf" becomes "graph/a.grf", while the bare "loc1/"
					// entry becomes empty and is left out.
					if (!locEntry.isEmpty()) {
						zis = zipFile.getInputStream(zipEntry);
						addStreamToZip(locEntry, zis, out);
					}
				}
			}
			// The archive must be finished before it is read back. Closing writes its central
			// directory.
			out.close();
			
			InputStream locationIs = new BufferedInputStream(new FileInputStream(tmpZipFileLocation));
			
			// Recursing with the location as the storage checks write permission for that
			// location.
			return uploadZipIntoSandbox(user, location, locationIs, overwrite, purge);
		} catch (Exception ex) {
			Response<Object> errorResponse = new Response<Object>();
			errorResponse.addMessage(Message.createKeyMsg(MessageType.error, CANNOT_UPLOAD_SANDBOX_MSG_KEY, ex));
			return errorResponse;
		} finally {
			FileUtils.closeQuietly(out);
			if (tmpZipFileLocation != null) {
				tmpZipFileLocation.delete();
			}
		}
	}
	
	private void addStreamToZip(String entry, InputStream is, ZipOutputStream out) throws IOException {
		// The entry is left open, and the next putNextEntry or close ends it. The input stream is
		// not closed here.
		out.putNextEntry(new ZipEntry(entry));

		byte[] buf = new byte[4096];
		int len;
		while ((len = is.read(buf, 0, buf.length)) != -1) {
			out.write(buf, 0, len);
		}
	}
	
	/**
	 * Groups together zip file entries by location code (they are located at the zip file root dir).
	 * 
	 * @param zipFile
	 * @return {@link Map} of zip entries by their location codes
	 */
	private Map<String, List<String>> groupZipEntriesByLocation(ZipFile zipFile) {
		Map<String, List<String>> groupedZipEntries = new HashMap<String, List<String>>();
		
		Enumeration<?> enumEntries = zipFile.entries();
		
		while (enumEntries.hasMoreElements()) {
			ZipEntry zipEntry = (ZipEntry) enumEntries.nextElement();
			// The first path segment is the location code, so the folder entry "loc1/" and the
			// file "loc1/a.txt" both map to loc1.
			String locationCode = zipEntry.getName().split("/")[0];
			
			List<String> list = groupedZipEntries.get(locationCode);
			if (list == null) {
				list = new LinkedList<>();
				groupedZipEntries.put(locationCode, list);
			}
			
			list.add(zipEntry.getName());
		}
		
		return groupedZipEntries;
	}

    /**
     * Fast cached version method - use with care.
     *
     * @param sandboxId
     *
     * @return {@link Sandbox} with given ID, or {@code null} if it is not cached
     */
    public Sandbox getCachedSandbox(long sandboxId) {
        // While an import provider is set for this thread, it replaces the cache for lookups on
        // that thread.
        return importSandboxProvider.get() == null ? cache.getCachedSandboxesMap().get(sandboxId)
        		: importSandboxProvider.get().getSandbox(sandboxId);
    }

    /**
     * Cleans the cache used for caching sandboxes and storages information to force
     * removed sandboxes and storages to be not found any more.
     */
    public void invalidateCaches() {
        cache.reset();
    }
    
    public void invalidateLocalCaches() {
        cache.resetCachedSandboxesMap(false);
    }

    /**
     * Gets the cached sandboxes matching the given filter.
     *
     * @param filter extra filter applied when listing the sandboxes
     * @return list of all {@link Sandbox Sandboxes} from cache matching the filter
     */
    public List<Sandbox> getSandboxes(Predicate<Sandbox> filter) {
        return cache.getCachedSandboxesMap().values().stream()
        		.filter(filter)
        		.collect(Collectors.toList());
    }
    
	/**
	 * @param permNeeded
	 * @return
	 *         the list of Sandboxes on which the specified user has the specified permission
	 */
	public List<Sandbox> getSandboxes(final User user, final PermissionType permNeeded) {
		if (log.isTraceEnabled()) {
			log.trace("getSandboxes perm: " + permNeeded);
		}
		// A null user is rejected rather than treated as having no permissions.
		if (user != null) {
			return getSandboxes((sandbox) -> security.hasSandboxPermission(permNeeded, user, sandbox));
		} else {
			throw new SecurityException("unauthenticated access");
		}
	}

	/**
     * Gets the cached sandboxes on which the specified user does not have the specified permission.
     *
     * @param permNeeded identifies a permission which must not be satisfied for the queried sandboxes
     * @return list of matching {@link Sandbox Sandboxes} from cache
     */
    public List<Sandbox> getSandboxesWithoutPermission(final User user, final PermissionType permNeeded) {
    	if (log.isTraceEnabled()) {
    		log.trace("getSandboxesWithoutPermission perm: " + permNeeded);
    	}
    	if (user != null) {
    		
    		// A null user is rejected rather than treated as having no permissions.
    		return getSandboxes((sandbox) -> !security.hasSandboxPermission(permNeeded, user, sandbox));
    	} else {
    		throw new SecurityException("unauthenticated access");
    	}
    }
    
    /**
     * Fast cached version method - use with care.
     * @return all sandboxes from cache, which could cause synchronization problem if some sandbox deleted or created at the same time
     */
    public List<Sandbox> getSandboxes() {
        // A copy is returned, so callers may change the list without touching the cache.
        List<Sandbox> result = new ArrayList<>();
        result.addAll(cache.getCachedSandboxesMap().values());
        return result;
    }    
    
    /**
     * Fast cached version method - use with care.
     * 
     * @param sandboxCode
     * @return
     *         {@link Sandbox} with given code, or {@code null} if the sandbox with given code
     *         does not exist.
     */
    public Sandbox getCachedSandboxByCode(String sandboxCode) {
    	// A linear scan. Codes are compared exactly, case included, and the first match wins.
    	for(Sandbox sandbox: cache.getCachedSandboxesMap().values()) {
    		if(sandbox.getCode().equals(sandboxCode))
    			return sandbox;
    	}
    	return null;
    }

    /**
     * Fast cached version method - use with care.
     * 
     * @param sandboxId
     * @return
     *         {@link Sandbox} with given ID, or {@code null} if the sandbox with given ID
     *         does not exist.
     */
    public Sandbox getCachedSandboxById(Long sandboxId) {
    	for(Sandbox sandbox: cache.getCachedSandboxesMap().values()) {
    		if(sandbox.getLongId().equals(sandboxId))
    			return sandbox;
    	}
    	return null;
    }
    
    /**
     * Fast cached version method - use with care.
     * 
     * @param storageCode
     * @return
     *         {@link Storage} with given code, or {@code null} if the storage with given code
     *         does not exist.
     */
    public Storage getCachedStorageByCode(String storageCode) {
    	// This reads the cache directly, even while an import provider is set for the thread.
    	for(Storage storage: cache.getCachedStoragesMap().values()) {
    		if(storage.getCode().equals(storageCode))
    			return storage;
    	}
    	return null;
    }
    
    /**
     * Writes the item located under the local root path of its sandbox into a zip
     * archive written into the output stream.
     * 
     * @param item
     * @param os
     * @throws FileNotFoundException
     * @throws IOException
     */
    public void getItemContentZip(final SandboxItem item, final OutputStream os) throws FileNotFoundException, IOException {
    	final Sandbox sandbox = item.getSandbox();
    	// Only a sandbox held entirely on this node has one root folder to read from.
    	if (storagesInfoProvider.storageAccessibility(sandbox) != StorageAccessibility.LOCAL) {
    		throw new UnsupportedOperationException("operation is not supported for items from multi-location and remote sandboxes");
    	}

    	final String sandboxRootPath = getSandboxRootPath(sandbox);

    	final String itemPath = item.getPath();
    	File file = new File(sandboxRootPath, itemPath);
    	
    	
		// Closing the zip stream also closes os.
		ZipOutputStream zos = new ZipOutputStream(os);
		ZipUtils.addZipEntry(zos, file, file.getName());
		zos.close();
    }

    /**
     * Determines the path to the local folder which is mapped
     * to the provided {@link Sandbox}.
     * 
     * @param sandbox a non-{@code null} instance of a {@link Sandbox} whose filesystem
     *                connection is desired
     * 
     * @return a path to the local folder which is mapped to the sandbox
     */
    public String getSandboxRootPath(Sandbox sandbox) {
        return localSandboxManager.getStorageRootPath(sandbox);
    }

	/**
	 * Determines whether the provided {@link Sandbox} is mapped to any folder of the local
     * filesystem.
	 * 
	 * @param sandbox
	 * 
	 * @return {@code true} if the sandbox is mapped to a folder, {@code false}
	 *         otherwise
	 */
	public boolean hasStorageLocalPath(Sandbox storage) {
		return localSandboxManager.hasStorageLocalPath(storage);
	}

    /**
     * This method is used for getting file content as zip archive.
     * In case the provided {@code storage} affects a single storage which is
     * accessible locally, the zip is created locally; if it is remote, the zip
     * archive provided by the remote node is copied into the output stream {@code os}.
     * <p>
     * If several storages are affected, the content of the file is read from all of
     * them and written into the output stream as a single zip entry.
     * 
     * @param storage a storage in either sandbox or location scope
     *                which contains the item within the provided {@code path}
     * @param path    a path to the item which content should be zipped
     *                inside a {@code storage} search scope
     * @param os      an output stream into which the content is written
     */
    public void getFileContentZip(User user, Storage storage, String path, OutputStream os) {
        StoragePath sp = resolveStoragePath(storage, path);
        storage = sp.getStorage();
        path = sp.getPath();

        Collection<? extends Storage> affectedStorages = storagesInfoProvider.getAffectedStorages(storage);
        
        if (affectedStorages.size() == 1) {
        	Storage aStorage = affectedStorages.iterator().next();
        	
        	if (storagesInfoProvider.isAccessibleLocally(aStorage)) {
        		localSandboxManager.getFileContentZip(user, aStorage, path, os);
        	} else {
				SandboxLocation location;
				if (aStorage instanceof Sandbox) {
					// the first location is by default used in case of remote sandbox
					location = ((Sandbox) aStorage).getLocations().get(0);
				} else {
        			location = (SandboxLocation) aStorage;
        		}

				// The true flag asks the node for the zipped content, which is copied through
				// unchanged.
				InputStreamHandler is;
				is = clusterProxy.getFileContent(location.getNodeId(), user, location.getCode(), path, true);

        		try {
					// FileCopyUtils.copy closes both streams, so os is closed after this call.
					FileCopyUtils.copy(is.getInputStream(), os);
				} catch (IOException e) {
					log.error(e.getMessage(), e);
					throw new CloverServerException(e.getMessage(), e);
				}
        	}
        } else {
    		// in case of multilocation the content of all parts is merged
    		// and written to the 'os' as a zip with one entry
        	SandboxItem item = getSandboxItem(user, storage, path);
        	// These checks run before reading, so a missing file or a folder is reported as
        	// unreadable instead of producing an empty archive.
        	if (!item.exists()) {
				if (log.isTraceEnabled()) {
					log.trace("getFileContentZip item " + item.getPath() + " not exists");
				}
        		throw new SandboxItemException(Msg.getMsg("MSG_FILE_UNREADABLE", item.getFullStoragePath()));
        	} else if (item.isDirectory()) {
				if (log.isTraceEnabled()) {
					log.trace("getFileContentZip item " + item.getPath() + " not a file");
				}
        		throw new SandboxItemException(Msg.getMsg("MSG_FILE_UNREADABLE", item.getFullStoragePath()));
        	}
        	try {
    	    	ZipOutputStream zos = new ZipOutputStream(os);
    			// The combined content of all parts goes into a single entry named by the item
    			// path.
    			ZipUtils.addZipEntry(zos, getFileContent(user, storage.getCode(), path), item.getPath());
    			zos.close();
    		} catch (FileNotFoundException e) {
				if (log.isTraceEnabled()) {
					log.trace("getFileContentZip file " + item.getPath() + " not found ");
				}
    			throw new SandboxItemNotFoundException(item, Msg.getMsg("MSG_FILE_DOESNT_EXIST", item.getFullStoragePath()));
    		} catch (IOException e) {
				if (log.isTraceEnabled()) {
					log.trace("getFileContentZip file " + item.getPath() + " not readable", e);
				}
    			throw new SandboxItemException(Msg.getMsg("MSG_FILE_UNREADABLE", item.getFullStoragePath()));
			}
        }
    }

    /**
     * This method is used for getting zip archive containing multiple files from
     * storage. For a partitioned sandbox each entry path is prefixed by the code
     * of the location which contains it. Empty directories are added as empty entries.
     * 
     * @param user
     * @param storage
     * @param folderPath
     * @param os
     */
    public void getStorageContentZip(User user, Storage storage, String folderPath, OutputStream os) {

    	Map<Storage, SandboxItem[]> itemsPerStorage = getContentPerStorage(user, storage, folderPath);

    	ZipOutputStream zos = new ZipOutputStream(os);

    	try {
    		for (Map.Entry<Storage, SandboxItem[]> entry : itemsPerStorage.entrySet()) {
        		Storage itemStorage = entry.getKey();
        		SandboxItem[] items = entry.getValue();
        		Arrays.sort(items, new SandboxItem.SandboxItemPathComparator());
        		for (SandboxItem item : items) {
    				// A failing item is logged and skipped. Any other failure is caught by the
    				// outer catch, which leaves the archive ending at that item.
    				try {
    					final String itemPath = item.getPath();
    					// Only empty folders get their own entry. Non-empty folders appear through
    					// their files.
    					if (item.isDirectory()) {
    						// check if it is empty directory
    						if (getFolderContent(user, itemStorage, item.getPath(), false).length == 0) {
    							ZipUtils.addEmptyDir(zos, buildZipEntryPath(storage, itemStorage, itemPath));
    						}
    					} else {
    						ZipUtils.addZipEntry(zos, getFileContent(user, itemStorage.getCode(), itemPath), buildZipEntryPath(storage, itemStorage, itemPath));
    					}
    				} catch (SandboxItemException ex) {
    					log.warn(ex);
    				} catch (FileNotFoundException e) {
    					if (log.isTraceEnabled()) {
    						log.trace("getStorageContentZip item " + item.getPath() + " not found", e);
    					}
						throw new SandboxItemNotFoundException(item, e.getMessage());
    				} catch (IOException e) {
    					if (log.isTraceEnabled()) {
    						log.trace("getStorageContentZip item " + item.getPath() + " error", e);
    					}
						throw new SandboxItemException("Error packing the item " + item.getFullStoragePath(), e);
    				}
    			}
			}
    	} catch (Exception ex) { // we catch all kinds of exceptions here so that the stream is always closed properly
    		log.error(ex); //TODO handle ex on client side
		} finally {
			if (zos != null) {
				try {
					zos.close();
				} catch (IOException ex) {
					log.warn(ex.getMessage(), ex);
				}
			}
		}
    }
    
    private Map<Storage, SandboxItem[]> getContentPerStorage(User user, Storage rootStorage, String folderPath) {
    	Map<Storage, SandboxItem[]> itemsPerStorage = new HashMap<Storage, SandboxItem[]>();
    	Collection<? extends Storage> affectedStorages = storagesInfoProvider.getAffectedStorages(rootStorage);
    	for (Storage storage : affectedStorages) {
    		SandboxItem[] items;
    		// An empty folder path lists the whole storage. Otherwise the folder is listed
    		// recursively.
    		if(StringUtils.isEmpty(folderPath)) {
    			items = (getStorageContent(user, storage, null)).getBean();
    		} else {
    			items = getFolderContent(user, storage, folderPath, true);
    		}
    		itemsPerStorage.put(storage, items);
    	}

    	return itemsPerStorage;
    }
    
    public void getStorageContentZip(User user, Storage storage, List<String> itemPaths, OutputStream os) {
    	ZipOutputStream zos = new ZipOutputStream(os);

    	try {
    		// Missing or unreadable paths are skipped, so the archive holds whichever listed files
    		// could be read. Entries are named by the path as given.
    		for (String path : itemPaths) {
    			try {
					ZipUtils.addZipEntry(zos, getFileContent(user, storage.getCode(), path), path);
    			} catch (SandboxItemException ex) {
    				log.warn(ex);
    			} catch (FileNotFoundException e) {
    				if (log.isTraceEnabled()) {
    					log.trace("getStorageContentZip item " + path + " not found", e);
    				}
    			} catch (IOException e) {
    				if (log.isTraceEnabled()) {
    					log.trace("getStorageContentZip item " + path + " error", e);
    				}
    			}
			}
    	} catch (Exception ex) { // we catch all kinds of exceptions here so that the stream is always closed properly
    		log.error(ex); //TODO handle ex on client side
    	} finally {
    		if (zos != null) {
    			try {
    				zos.close();
    			} catch (IOException ex) {
    				log.warn(ex.getMessage(), ex);
    			}
    		}
		}
    }
    
    /**
     * Builds an unique path to the content of the {@code itemStorage} by adding its
     * code at the beginning of the {@code path} in case the {@code storage} is
     * partitioned. Otherwise the path {@code path} is not changed and returned as is.
     * This is to avoid duplicate paths in the scope of entries in zip file
     * just by adding a location code to the path if necessary.
     * 
     * @param storage storage to check (in case of partitioned sandbox)
     * @param itemStorage 
     * @param path
     * 
     * @return
     */
    private String buildZipEntryPath(Storage storage, Storage itemStorage, String path) {
    	// For a partitioned sandbox, storage loc2 and path data/a.csv give "loc2/data/a.csv", so
    	// two locations cannot clash on one entry name. For other storages the path is kept as it
    	// is.
    	path = storagesInfoProvider.isPartitionedSandbox(storage)? itemStorage.getCode() + "/" + path : path;
		return path;
	}

	/**
     * 
     * @return input stream that provides a preview of the specified file - similar to {@link #getFileContent(User, String, String)},
     * restricted by {@code startLine} and {@code endLine}
     */
    public InputStream getFilePreviewPlain(User user, String storageCode, String path, int startLine, int endLine) {
    	InputStreamHandler fileContent = getFileContent(user, storageCode, path);
    	return new PlainFilePreviewStream(fileContent.getInputStream(), startLine, endLine);
    }

    public InputStream getStructuredFilePreview(User user, String storageCode, String path, DataRecordMetadata inputMetadata,
    		DataRecordMetadata outputMetadata, int records, String fileCharset) {
    	InputStreamHandler fileContent = getFileContent(user, storageCode, path);
    	return new StructuredFilePreviewStream(fileContent.getInputStream(), inputMetadata, outputMetadata, records, fileCharset);
    }

    private static class StorageCodeComparator implements Comparator<Storage> {

		@Override
		public int compare(Storage o1, Storage o2) {
			// Plain String order, which is case-sensitive: "Loc" sorts before "loc".
			return o1.getCode().compareTo(o2.getCode());
		}

    }

	public void copySandboxContentToLocalPath(User user, Sandbox sourceSandbox, String sourcePath, File destination) throws FileNotFoundException, IOException {
		if (log.isTraceEnabled()) {
			log.trace("copySandboxContentToLocalPath sourceSandbox: " + sourceSandbox + ", sourcePath: " + sourcePath + ", destination: " + destination);
		}
		
		// Listing and reading run as the system user. The user parameter is only passed on to the
		// recursive calls.
		SandboxItem[] content = getFolderContent(security.getSystemUser(), sourceSandbox, sourcePath, false);
		
		// A missing destination folder is created together with its parents.
		if (!destination.exists()) {
			destination.mkdirs();
		}
		
		for (SandboxItem item : content) {
			File destinationItem = new File(destination, item.getName());
			if (item.isDirectory()) {
				copySandboxContentToLocalPath(user, sourceSandbox, item.getPath(), destinationItem);
			} else {
				InputStreamHandler is = getFileContent(security.getSystemUser(), sourceSandbox.getCode(), item.getPath());
    			// FileCopyUtils.copy closes both streams, so each destination file is closed after
    			// its copy.
    			FileCopyUtils.copy(is.getInputStream(), new FileOutputStream(destinationItem));
			}
		}
		
	}	

	public Storage getStorage(String sandboxCode, String path) {
    	return resolveStoragePathByCode(sandboxCode, path).getStorage();
	}
	
	public String getPath(String sandboxCode, String path) {
    	return resolveStoragePathByCode(sandboxCode, path).getPath();
	}
	
	private StoragePath resolveStoragePathByCode(String sandboxCode, String path) {
		// As in getCachedSandbox, an import provider set on this thread is used in place of the
		// cache.
		Storage sandbox = importSandboxProvider.get() == null ? getCachedStorageByCode(sandboxCode) 
				: importSandboxProvider.get().getStorageByCode(sandboxCode);
		
		return resolveStoragePath(sandbox, path);
	}

	public static class StorageAndPath {
		public final Storage storage;
		public final String path;
		
		public StorageAndPath(Storage storage, String path) {
			this.storage = storage;
			this.path = path;
		}
	}

	/**
	 * Parses the provided {@link URI} and determines a {@link Storage} and a path
	 * within this storage to which the URI points to. If the storage specified in the
	 * URI does not exist a {@link SandboxNotFoundException} is thrown. The value returned
	 * is an instance of {@link StorageAndPath} containing a {@link Storage} and a path.
	 * An {@link IllegalArgumentException} is thrown when the provided {@link URI} is
	 * not valid, i.e. it does not point to any sandbox. Valid TordaRel sandbox URIs
	 * must consist of at least the sandbox code and <b>scheme</b>, e.g.
	 * "sandbox://sandbox_code".
	 * 
	 * @param sandboxUri TordaRel {@link URI} which addresses a particular file
	 * @return a matched value object containing a storage and a path within
	 *         this storage
	 */
	public StorageAndPath translateSandboxUriToStorageAndPath(URI sandboxUri) {
		String sandboxUriStr = sandboxUri.toString();
		
		Matcher m = SANDBOX_URI_PATTERN.matcher(sandboxUriStr);
		
		Storage storage;
		if (m.matches()) {
			String sandboxCode = URIUtils.urlDecode(m.group(1)); // sandbox code -- will be illegal with slash
			String path = m.group(3);
			if (path != null) {
				path = URIUtils.urlDecode(path);
			} else {
				path = "";
			}
			
			storage = getCachedStorageByCode(sandboxCode);
			if (storage == null) {
				throw new SandboxNotFoundException(sandboxUri.getHost(), "Storage " + sandboxUri.getHost() + " does not exist!", null);
			}

			return new StorageAndPath(storage, path);
		} else {
			throw new IllegalArgumentException("Invalid URI: " + sandboxUriStr);
		}
	}

	/**
	 * Takes input representing storage content and inspects it if it differs from the content of the sandbox on this node.
	 * See {@link SandboxIndexSynchronizer#synchronizeSandboxIndex(Storage, FileFilter, List)}
	 * 
	 * @param storageCode
	 * @param filter
	 * @param files
	 * @return
	 */
    public Response<List<SandboxItemDifference>> synchronizeSandboxIndex(String storageCode, FileFilter filter, List<SandboxItem> files) {
		if (log.isTraceEnabled()) {
			log.trace("synchronizeSandboxIndex storage: " + storageCode + ", files: " + files.size());
		}
    	
    	Storage storage = getCachedStorageByCode(storageCode);
    	Response<List<SandboxItemDifference>> diffs = null;
    	// A storage that is not local must map to exactly one storage. Several storages, or none,
    	// are refused.
    	if (storagesInfoProvider.isAccessibleLocally(storage)) {
    		diffs = storageIndexer.synchronizeSandboxIndex(storage, filter, files);
    	} else {
			Collection<? extends Storage> affectedStorages = storagesInfoProvider.getAffectedStorages(storage);
			if (affectedStorages.size() > 1) {
				throw new UnsupportedOperationException("Not implemented; Can't synchronize more storages.");
			} else if (affectedStorages.size() == 0) {
				throw new IllegalStateException("No storages to synchronize");
			}

			Storage affectedStorage = (Storage) affectedStorages.toArray()[0];
    		String nodeId = affectedStorage.getNodeId();
			diffs = clusterProxy.synchronizeStorageIndex(nodeId, affectedStorage.getCode(), filter, files);
    	}
    	return diffs;
    }

	/**
	 * Checks whether the given sandbox item path matches the sandbox file event
	 * filter defined by the property
	 * {@link SandboxManager2#SANDBOX_FILE_EVENT_PATTERN_PROPERTY}. If this property
	 * is not defined, all paths are allowed.
	 * 
	 * @param path
	 *            path to file to check
	 * @return true if the path matches the filter
	 */
	private boolean matchesFileEventPattern(String path) {
		GlobFilenameFilter patternFilter = getFileEventFilter();
		return patternFilter != null ? patternFilter.accept(null, path) : true;
	}
	
	private GlobFilenameFilter getFileEventFilter() {
		// The filter is built once from the first non-null property value and then reused. While
		// the property is unset, it is looked up again on every call.
		if (fileEventGlobFilter == null) {
			String pattern = configuration.getProperty(SANDBOX_FILE_EVENT_PATTERN_PROPERTY);
			if (pattern != null) {
				fileEventGlobFilter = new GlobFilenameFilter(pattern);
			}
		}
		return fileEventGlobFilter;
	}

	/**
	 * Removes {@link SandboxProvider} from the current {@link Thread} local map.
	 */
	public void removeImportSandboxProvider() {
		importSandboxProvider.remove();
	}
	
    /**
     * Makes the provided {@link SandboxProvider} operational in current thread.
     * This {@link SandboxProvider} is used during a sandbox import instead of the cache.
     * 
     * @param sp a sandbox provider which provides access to the sandboxes
     * @see SandboxProvider
     */
    public void setImportSandboxProvider(SandboxProvider sp) {
    	// This stays in effect for every lookup on this thread until removeImportSandboxProvider
    	// is called.
    	importSandboxProvider.set(sp);
    }
    
	public void setIgnoredSandboxDirPatterns(String patterns) {
		// A blank value keeps the current list. Patterns are split on semicolons and trimmed, and
		// blank ones are skipped: " tmp ; cache.* ;" gives tmp and cache.*.
		if (!StringUtils.isTrimedEmpty(patterns)) {
			String[] patternsArray = patterns.split(";");
			ignoredDirPatterns = new ArrayList<Pattern>(patternsArray.length);
			for (String p : patternsArray) {
				if (!StringUtils.isTrimedEmpty(p)) {
					Pattern pattern = Pattern.compile(p.trim());
					ignoredDirPatterns.add(pattern);
				}
			}
		}
	}

	public List<Pattern> getIgnoredSandboxDirPatterns() {
		// Callers get a read-only view. Patterns change only through setIgnoredSandboxDirPatterns.
		return Collections.unmodifiableList(ignoredDirPatterns);
	}

	/**
	 * @param configuration the serverConfiguration to set
	 */
	@Resource
	public void setConfiguration(ServerConfiguration configuration) {
		this.configuration = configuration;
	}

	/**
	 * @param clusterProxy the clusterProxy to set
	 */
	@Resource
	public void setClusterProxy(ClusterProxy clusterProxy) {
		this.clusterProxy = clusterProxy;
	}

	/**
	 * @param asyncClusterDispatcher the asyncClusterDispatcher to set
	 */
	@Resource
	public void setAsyncClusterDispatcher(ClusterCallExecutor asyncClusterDispatcher) {
		this.asyncClusterDispatcher = asyncClusterDispatcher;
	}

	@Resource
    public void setServerEventCreator(ServerEventCreator serverEventCreator) {
        this.serverEventCreator = serverEventCreator;
    }
	
	@Resource
	public void setStorageIndexer(SandboxIndexSynchronizer storageIndexer) {
		this.storageIndexer = storageIndexer;
	}

	/**
	 * @param persistenceService
	 *            the persistenceService to set
	 */
	@Resource(name = "persistenceService")
	public void setPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}

	/**
	 * @param security the security service to set
	 */
	public void setSecurity(SecurityService security) {
		this.security = security;
	}

	@Resource
	public void setLocalSandboxManager(SandboxManager localSandboxManager) {
		this.localSandboxManager = localSandboxManager;
	}
	
	@Resource
	public void setCache(Cache cache) {
		this.cache = cache;
	}

	@Resource
	public void setCopyMoveService(SandboxCopyMoveService copyMoveService) {
		this.copyMoveService = copyMoveService;
	}

	@Resource
	public void setSandboxValidator(SandboxValidator sandboxValidator) {
		this.sandboxValidator = sandboxValidator;
	}

	@Override
	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}
	
	@Resource
	public void setServerConfigurationImportExport(ServerConfigurationImportExport serverConfigurationImportExport) {
		this.serverConfigurationImportExport = serverConfigurationImportExport;
	}

	@Resource
	public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
		this.clusterInfoGatherer = clusterInfoGatherer;
		
	}
	
	@Resource(name="resourceBundleMessageSource")
	public void setMessages(MessageSource messageSource) {
		this.messageSource = messageSource;
	}
	
	private class MessageResolver implements TextMessageResolver {
		
		@Override
		public String getMessage(String code, Object[] args, String defaultMsg, Locale locale) {
			return messageSource.getMessage(code, args, defaultMsg, locale);
		}
		
		@Override
		public String getMessage(String code, Object[] args, Locale locale) {
			return messageSource.getMessage(code, args, locale);
		}
	}

	@Resource
	public void setClusterDelegatingLifecycleAware(ClusterDelegatingLifecycleAware clusterDelegatingLifecycleAware) {
		this.clusterDelegatingLifecycleAware = clusterDelegatingLifecycleAware;
	}
}
