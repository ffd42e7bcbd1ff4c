/*
 * Maps sandbox storages to directories on the local file system and performs file work inside
 * them: reading, listing, writing, copying, moving, deleting, zip import and export, and timestamp
 * changes. Every path-based operation first resolves the storage to a root directory through
 * getStorageRootPath, which depends on whether clustering is enabled and on the sandbox's
 * distribution type, and then joins the relative path onto that root. Operations that the
 * ProjectFileManager claims for a user are routed to it, and reads prefer its copy when that copy
 * is newer than the local file. Most mutating methods collect keyed messages into a Response
 * instead of throwing, and later steps check the response's type to decide whether to touch the
 * disk. Sandbox lookups are served from the injected Cache.
 */
package com.tordarel.server.sandbox;

import com.tordarel.commons.sandbox.SandboxPathUtils;
import com.tordarel.server.Msg;
import com.tordarel.server.cache.Cache;
import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.cluster.ClusterProxy;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.exceptions.SandboxItemException;
import com.tordarel.server.facade.api.exceptions.SandboxItemNotFoundException;
import com.tordarel.server.facade.api.exceptions.SandboxLocationException;
import com.tordarel.server.facade.api.exceptions.SandboxNotFoundException;
import com.tordarel.server.facade.api.resp.InputStreamHandler;
import com.tordarel.server.facade.api.resp.SandboxItem;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.Sandbox.DistributionType;
import com.tordarel.server.persistent.SandboxLocation;
import com.tordarel.server.persistent.SandboxPermission.PermissionType;
import com.tordarel.server.persistent.Storage;
import com.tordarel.server.persistent.Storage.StorageType;
import com.tordarel.server.persistent.User;
import com.tordarel.server.security.SecurityService;
import com.tordarel.server.utils.FileFilters;
import com.tordarel.server.utils.FileFilters.DirectoryFilter;
import com.tordarel.server.utils.FileFilters.ExtensionFilter;
import com.tordarel.server.utils.PropertyResolverHelper;
import com.tordarel.server.utils.TaskUtils;
import com.tordarel.server.utils.Utils;
import com.tordarel.server.utils.ZipUtils;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;
import com.tordarel.server.worker.commons.facade.api.Response.ResponseType;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.annotation.Resource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetel.util.ExceptionUtils;
import org.jetel.util.file.FileUtils;
import org.jetel.util.string.UnicodeBlanks;
import org.springframework.core.task.TaskExecutor;

public class SandboxManager {
	private static Logger log = Logger.getLogger(SandboxManager.class);

	public static final String localSandboxManagerName = "localSandboxManager";

	/**
	 * Keys of localized messages. They are resolved through Msg.getMsg when an exception is
	 * thrown, or attached to Response messages through Message.createKeyMsg, with parameters
	 * filled in the order each call adds them.
	 */
	public static final String sandboxRootPathNotDirectoryMsg = "msg_sandbox_root_path_not_directory";
	public static final String sandboxRootPathNotAccessibleMsg = "msg_sandbox_root_path_not_accessible";

	public static final String sandboxRootPathCannotCreateMsg = "MSG_SANDBOX_ROOT_PATH_CANNOT_CREATE";
	public static final String sandboxRootPathExistsMsg = "MSG_SANDBOX_ROOT_PATH_EXISTS";

	public static final String fileUpdatedMsg = "MSG_FILE_UPDATED";
	public static final String fileUpdateErrorMsg = "MSG_FILE_UPDATE_ERROR";
	public static final String fileUpdateErrorMultilocationMsg = "MSG_FILE_UPDATE_ERROR_MULTILOCATION_SANDBOX";
	public static final String fileNotExistMsg = "MSG_FILE_DOESNT_EXIST";
	public static final String fileUnchangeableMsg = "MSG_FILE_UNCHANGEABLE";
	public static final String fileUnreadableMsg = "MSG_FILE_UNREADABLE";
	public static final String fileCreatedMsg = "MSG_FILE_CREATED";
	public static final String fileCreateErrorMsg = "MSG_FILE_CREATE_ERROR";
	public static final String dateChangeErrorMsg = "MSG_DATE_CHANGE_ERROR";
	public static final String fileDeletedMsg = "MSG_FILE_DELETED";
	public static final String fileDeleteErrorMsg = "MSG_FILE_DELETE_ERROR";
	public static final String fileCopiedMsg = "MSG_FILE_COPIED";
	public static final String fileCopyErrorMsg = "MSG_FILE_COPY_ERROR";
	public static final String fileMovedMsg = "MSG_FILE_MOVED";
	public static final String fileMoveErrorMsg = "MSG_FILE_MOVE_ERROR";

	public static final String directoryDeletedMsg = "MSG_DIRECTORY_DELETED";
	public static final String directoryDeleteErrorMsg = "MSG_DIRECTORY_DELETE_ERROR";
	public static final String directoryNotExistMsg = "MSG_DIRECTORY_DOESNT_EXIST";
	public static final String directoryCreatedMsg = "MSG_DIRECTORY_CREATED";
	public static final String directoryNotCreatedMsg = "MSG_DIRECTORY_NOT_CREATED";
	public static final String directoryFileExistsMsg = "MSG_DIRECTORY_FILE_ALREADY_EXISTS";
	public static final String directoryUnreadableMsg = "MSG_DIRECTORY_UNREADABLE";

	public static final String itemNotFileMsg = "MSG_ITEM_IS_NOT_FILE";
	public static final String itemNotFolderMsg = "MSG_ITEM_IS_NOT_FOLDER";

	public static final String sandboxRootNotFolderMsg = "MSG_SANDBOX_ROOT_IS_NOT_FOLDER";
	public static final String sandboxRootNotExistMsg = "MSG_SANDBOX_ROOT_DOESNT_EXIST_1";
	public static final String sandboxRootUnwritableMsg = "MSG_SANDBOX_ROOT_UNWRITABLE";
	public static final String sandboxRootUnableCreateMsg = "MSG_SANDBOX_ROOT_DOES_NOT_EXIST_UNABLE_CREATE";
	public static final String sandboxRootSetupConflictMsg = "MSG_SANDBOX_ROOT_HAS_SETUP_CONFLINCT";

	public static final String timestampSetMsg = "MSG_TIMESTAMP_SET";

	/**
	 * Message keys used only while unpacking a zip archive into a sandbox.
	 */
	private static final String openZipErrorMsg = "MSG_OPEN_ZIP_ERROR";
	private static final String readZipErrorMsg = "MSG_READ_ZIP_ERROR";
	private static final String zipEntryCreatedMsg = "MSG_ZIP_ENTRY_CREATED_IN_SANDBOX";
	private static final String zipEntryErrorMsg = "MSG_ZIP_ENTRY_ERROR";
	private static final String zipEntrySkippedMsg = "MSG_ZIP_ENTRY_ALREADY_EXISTS_SKIP_IT";
	private static final String zipEntryUpdatedMsg = "MSG_ZIP_ENTRY_UPDATED_IN_SANDBOX";
	private static final String zipEntryDirCreatedMsg = "MSG_ZIP_ENTRY_DIR_CREATED_IN_SANDBOX";
	private static final String zipEntryDirExistsMsg = "MSG_ZIP_ENTRY_DIR_EXISTS_IN_SANDBOX";
	private static final String zipDeletingMissingFileMsg = "MSG_ZIP_DELETING_MISSING_FILE";
	private static final String zipRootEntryIgnoredMsg = "MSG_ZIP_ROOT_ENTRY_IGNORED";

	public static final String sandboxCannotCreateDirsMsg = "MSG_SANDBOX_CANNOT_CREATE_DIRS_STRUCTURE";
	static final String sandboxDirCreatedMsg = "MSG_SANDBOX_DIR_CREATED";
	public static final String sandboxDirExistsMsg = "MSG_SANDBOX_DIR_EXISTS";
	public static final String sandboxCannotCreateDirMsg = "MSG_SANDBOX_CANNOT_CREATE_DIR";
	
	private static final String itemNotSandboxSubelementMsg = "MSG_ITEM_IS_NOT_SANDBOX_SUBELEMENT";
	
	private static final String sandboxResourceOutputErrorMsg = "MSG_CANT_CREATE_SANDBOX_RESOURCE_OUTPUT";
	
	private static final String itemNotAccessibleMsg = "MSG_ITEM_IS_NOT_ACCESSIBLE";
	
	/**
	 * Configuration property holding the suffix of temporary upload files. updateSandboxFile uses
	 * it for its staging file, and collectItems, listDirectory and listItemNames each build an
	 * ExtensionFilter from it.
	 */
	public static final String uploadTempSuffixProperty = "sandboxes.upload.temporary_file.suffix";

	private SecurityService security;
	private Cache cache;
	private ServerConfiguration configuration;
	private ClusterInfoGatherer clusterInfoGatherer;
	private ClusterProxy clusterProxy;
	private PropertyResolverHelper propertyResolverHelper;
	private TaskExecutor threadPool;
	private ProjectFileManager projectFileManager;

	@Resource
	public void setCache(Cache cache) {
		this.cache = cache;
	}

	@Resource
	public void setSecurity(SecurityService security) {
		this.security = security;
	}

	@Resource
	public void setClusterProxy(ClusterProxy clusterProxy) {
		this.clusterProxy = clusterProxy;
	}

	@Resource
	public void setConfiguration(ServerConfiguration configuration) {
		this.configuration = configuration;
	}

	@Resource
	public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
		this.clusterInfoGatherer = clusterInfoGatherer;
	}

	@Resource
	public void setThreadPool(TaskExecutor threadPool) {
		this.threadPool = threadPool;
	}

	@Resource
	public void setPropertyResolverHelper(PropertyResolverHelper propertyResolverHelper) {
		this.propertyResolverHelper = propertyResolverHelper;
	}
	
	@Resource
	public void setProjectFileManager(ProjectFileManager projectFileManager) {
		this.projectFileManager = projectFileManager;
		// Gives the project file manager a reference back to this instance, so the two managers
		// know each other once injection is done.
		projectFileManager.setLocalSandboxManager(this);
	}
	
	/**
	 * Creates {@link SandboxItem} object for given storage and file path. If the project file manager
	 * handles the path and holds a newer copy of the file, the returned item describes that copy.
	 * LIMITATION: it doesn't check if file exists or not, just returns {@link SandboxItem} for the given path
	 * 
	 * @param user
	 * @param storage
	 * @param filePathInStorage
	 */
	public SandboxItem getSandboxItem(User user, Storage storage, String filePathInStorage) {
		// Throws SandboxItemException for a path outside the sandbox when boundary checks are
		// enabled, before the project memory is consulted.
		File localFile = getLocalFile(storage, filePathInStorage);
		if (projectFileManager.handlesFileOperations(storage, filePathInStorage, user)) {
			File file= projectFileManager.getFile(storage, filePathInStorage);
			// The project copy wins only when it exists and is strictly newer. A missing local
			// file reports lastModified 0, so in that case any existing project copy wins.
			if (file.exists() && localFile.lastModified() < file.lastModified()) {
				return createSandboxItem(storage, filePathInStorage, file, true);
			}
		}
		return createSandboxItem(storage, filePathInStorage, localFile, false);
	}
	
	/**
	 * Joins the path onto the resolved storage root without checking existence. A path is rejected
	 * only when boundary checks are enabled and SandboxPathUtils flags it as outside the sandbox.
	 */
	public File getLocalFile(Storage storage, String filePathInStorage) {
		if(!isPathAllowed(storage, filePathInStorage)) {
			throw new SandboxItemException(Msg.getMsg(itemNotSandboxSubelementMsg, filePathInStorage));
		}
		return new File(getStorageRootPath(storage), filePathInStorage);
	}

	/**
	 * Updates the modification time of a local file.
	 * This method does not advise memory copies on other nodes.
	 * @param storage
	 * @param filePathInStorage
	 * @param timestamp
	 */
	public Response<Object> setLastModified(Storage storage, String filePathInStorage, long timestamp) {
		if (log.isTraceEnabled()) {
			log.trace("setLastModified path: " + filePathInStorage);
		}
		Response<Object> response = new Response<Object>();
		if (!isPathAllowed(storage, filePathInStorage)) {
			response.addMessage(Message.createKeyMsg(MessageType.error, itemNotSandboxSubelementMsg).addParam(
					filePathInStorage));
			if (log.isTraceEnabled()) {
				log.trace("setLastModified response: " + response.getMessages());
			}
			return response;
		}
		File sourceFile = new File(getStorageRootPath(storage), filePathInStorage);
		// Readability is tested first, so an unreadable file reports fileUnreadableMsg rather than
		// fileUnchangeableMsg.
		if (!Files.isReadable(sourceFile.toPath())) {
			response.addMessage(Message.createKeyMsg(MessageType.error, fileUnreadableMsg)).addParam(
					sourceFile.getAbsolutePath());
			if (log.isTraceEnabled()) {
				log.trace("setLastModified response: " + response.getMessages());
			}
			return response;
		}
		// The timestamp is set only on a writable file. Either a non-writable file or a false
		// return from File.setLastModified leads to the fileUnchangeableMsg error below.
		if (Files.isWritable(sourceFile.toPath()) && sourceFile.setLastModified(timestamp)) {
			response.addMessage(Message.createKeyMsg(MessageType.info, timestampSetMsg));
			if (log.isTraceEnabled()) {
				log.trace("setLastModified response: " + response.getMessages());
			}
			return response;
		}
		response.addMessage(Message.createKeyMsg(MessageType.error, fileUnchangeableMsg)).addParam(
				sourceFile.getAbsolutePath());
		if (log.isTraceEnabled()) {
			log.trace("setLastModified response: " + response.getMessages());
		}

		return response;
	}

	public Response<SandboxItem[]> getStorageContent(User user, Storage storage, FileFilter filter) {
		// Lists the whole storage recursively from its root path "", with directories included in
		// the result.
		return listContent(user, storage, "", filter);
	}

	/**
	 * Problems in subfolders do not abort this listing: they are gathered into errors and returned
	 * as warning messages beside the items that were found.
	 */
	private Response<SandboxItem[]> listContent(User user, Storage storage, String fromPath, FileFilter filter) {
		SandboxItem startItem = getSandboxItem(user, storage, fromPath);
		Response<SandboxItem[]> response = new Response<SandboxItem[]>();
		// A missing start folder is reported as a missing sandbox and quotes the storage's
		// configured root path, whatever fromPath was.
		if (!startItem.exists()) {
			throw new SandboxNotFoundException(storage.getCode(), Msg.getMsg(directoryNotExistMsg, storage
					.getRootPath()), null);
		} else if (!startItem.isDirectory()) {
			throw new SandboxItemException(Msg.getMsg(itemNotFolderMsg, startItem.getFullStoragePath()));
		}
		List<SandboxItem> itemsList = new LinkedList<SandboxItem>();
		List<SandboxItemException> errors = new ArrayList<SandboxItemException>();
		collectItems(startItem, itemsList, errors, true, filter);
		return buildResponse(response, itemsList, errors);
	}

	private SandboxItem createSandboxItem(Storage storage, String path, File file, boolean projectMemory) {
		// projectMemory marks items whose file comes from the project file manager rather than
		// from the local storage root.
		return SandboxItem.newInstance(storage, path, file, projectMemory);
	}

	public InputStreamHandler getFileContent(User user, Storage storage, String filePathInStorage) {
		// check if storage is not located on other node, as callees would expect partitioned stream handler.
		if(storage instanceof Sandbox && ((Sandbox)storage).getLocations().size() > 1) {
			throw new IllegalArgumentException(String.format("given storage (%s) can not be a sanbox with multiple locations", storage));
		}
		// nodeId can be null
		if(storage.getNodeId() != null &&  !storage.getNodeId().equals(clusterInfoGatherer.getNodeId())) {
			throw new IllegalArgumentException(String.format("given storage (%s) is not local on node #%s but on node #%s", storage, clusterInfoGatherer.getNodeId(), storage.getNodeId()));
		}
		// A newer project-memory copy is streamed directly by the project file manager. Otherwise
		// the local file is opened below, after checks for existence, type and boundaries, each of
		// which fails with its own exception.
		if (projectFileManager.handlesFileOperations(storage, filePathInStorage, user)) {
			File localFile = getLocalFile(storage, filePathInStorage);
			File file= projectFileManager.getFile(storage, filePathInStorage);
			if (file.exists() && localFile.lastModified() < file.lastModified()) {
				return projectFileManager.getFileContent(storage, filePathInStorage);
			}
		}
		SandboxItem sandboxItem = getSandboxItem(user, storage, filePathInStorage);
		if (sandboxItem.exists()) {
			if (!sandboxItem.isDirectory()) {
				// The boundary check is repeated here on the item's storage and path before the
				// stream is opened.
				if (isItemInsideSandbox(sandboxItem)) {
					try {
						return openFileHandler(sandboxItem);
					} catch (FileNotFoundException e) {
						throw new SandboxItemException(Msg.getMsg(fileUnreadableMsg, sandboxItem
								.getFullStoragePath()));
					}
				} else {
					throw new SandboxItemException(Msg.getMsg(itemNotSandboxSubelementMsg, sandboxItem
							.getFullStoragePath()));
				}
			} else {
				throw new SandboxItemException(Msg.getMsg(itemNotFileMsg, sandboxItem.getFullStoragePath()));
			}
		} else {
			throw new SandboxItemNotFoundException(sandboxItem, Msg.getMsg(fileNotExistMsg, sandboxItem
					.getFullStoragePath()));
		}
	}

	public boolean isItemInsideSandbox(SandboxItem sandboxItem) {
		return isPathAllowed(sandboxItem.getStorage(), sandboxItem.getPath());
	}

	/**
	 * The flag is read from configuration on each call. When it is false, every path passes,
	 * including paths that SandboxPathUtils would flag.
	 */
	private boolean isPathAllowed(Storage storage, String path) {
		boolean checkBoundaries = configuration.getBooleanProperty("sandboxes.access.check.boundaries.enabled");
		if (!checkBoundaries) {
			return true;
		}
		if (SandboxPathUtils.isOutsideSandbox(path)) {
			log.warn("Request for file outside of the sandbox. " + path);
			return false;
		}
		return true;
	}

	/**
	 * Returns an opened input handler for local file of given sandbox item.
	 * @param sandboxItem
	 * @throws FileNotFoundException if cannot open file of given sandbox item for reading
	 */
	private InputStreamHandler openFileHandler(SandboxItem sandboxItem) throws FileNotFoundException {
		final long fileLength;
		final long lastModified;
		Storage storage = sandboxItem.getStorage();
		String path = sandboxItem.getPath();
		File sourceFile = new File(getStorageRootPath(storage), path);
		
		// Size and modification time come from a single attribute read when Utils.readAttributes
		// returns attributes, and from separate File calls when it returns null.
		BasicFileAttributes basicAttrs = Utils.readAttributes(sourceFile);
		if (basicAttrs != null) {
			fileLength = basicAttrs.size();
			lastModified = basicAttrs.lastModifiedTime().toMillis();
		} else {
			fileLength = sourceFile.length();
			lastModified = sourceFile.lastModified();
		}
		
		// The stream is opened after the metadata is read. The returned handler carries the open
		// stream, so closing it falls to whoever consumes the handler.
		FileInputStream fileInputStream = new FileInputStream(sourceFile);
		return InputStreamHandler.create(fileInputStream, fileLength, lastModified);
	}

	/**
	 * Returns all files of the sandbox including those in subfolders; the folders themselves are not listed.
	 */
	public Response<SandboxItem[]> getSandboxFiles(User user, Sandbox sandbox, FileFilter filter) {
		SandboxItem startItem = null;
		// An AccessControlException raised while building the root item is rethrown as a
		// SandboxItemException that names the sandbox code.
		try {
			startItem = getSandboxItem(user, sandbox, "");
		} catch (AccessControlException e) {
			log.warn("Access blocked: getSandboxFiles(" + sandbox + ") " + e.getMessage());
			throw new SandboxItemException(Msg.getMsg(itemNotAccessibleMsg, sandbox.getCode(), e.getMessage()));
		}
		if (!startItem.exists()) {
			throw new SandboxNotFoundException(sandbox.getCode(), Msg.getMsg(directoryNotExistMsg, sandbox.getRootPath()),
					null);
		}
		if (!startItem.isDirectory()) {
			throw new SandboxItemException(Msg.getMsg(itemNotFolderMsg, startItem.getFullStoragePath()));
		}
		List<SandboxItem> itemsList = new LinkedList<SandboxItem>();
		List<SandboxItemException> errors = new ArrayList<SandboxItemException>();
		// isRecursive false keeps folders out of the result while collectItems still descends into
		// them, so the result holds only files from every level.
		collectItems(startItem, itemsList, errors, false, filter);

		// A fresh response is built here. Folders that could not be listed become warning messages
		// next to the collected files.
		return buildResponse(null, itemsList, errors);
	}

	/**
	 * Returns array of files of sandbox item.
	 * 
	 * @param storage
	 * @param filePathOnStorage
	 * @param isRecursive
	 *            - flag if contents of subdirectories should be also returned
	 */
	public SandboxItem[] getFolderContent(User user, Storage storage, String filePathOnStorage, boolean isRecursive,
			FileFilter filter) {
		if (isRecursive) {
			// The recursive branch returns only the bean of listContent, so warnings about
			// unreadable subfolders are not passed to the caller.
			return listContent(user, storage, filePathOnStorage, filter).getBean();
		}
		SandboxItem sandboxPath = getSandboxItem(user, storage, filePathOnStorage);
		// The non-recursive branch checks boundaries, existence and folder type itself before
		// listing a single level.
		if (!isItemInsideSandbox(sandboxPath)) {
			throw new SandboxItemException(sandboxPath, Message.createKeyMsg(MessageType.error,
					itemNotSandboxSubelementMsg).addParam(sandboxPath.getPath()));
		}
		if (sandboxPath.exists()) {
			if (!sandboxPath.isDirectory()) {
				throw new SandboxItemException(Msg.getMsg(itemNotFolderMsg, sandboxPath.getFullStoragePath()));
			}
		} else {
			// A missing folder is reported with the storage's configured root path, not with the
			// requested subpath.
			throw new SandboxItemNotFoundException(sandboxPath, Msg.getMsg(directoryNotExistMsg, storage
					.getRootPath()));
		}
		return listDirectory(sandboxPath, filter);
	}
	
	
	public Collection<String> getSandboxItemNames(User user, Storage storage, String path) {
		// Returns bare child names of one folder, not paths and not SandboxItem objects. A missing
		// folder raises SandboxItemNotFoundException quoting its full storage path.
		SandboxItem sandboxPath = getSandboxItem(user, storage, path);
		if (sandboxPath.exists()) {
			if (sandboxPath.isDirectory()) {
				return Arrays.asList(listItemNames(sandboxPath));
			} else {
				throw new SandboxItemException(Msg.getMsg(itemNotFolderMsg, sandboxPath.getFullStoragePath()));
			}
		} else {
			throw new SandboxItemNotFoundException(sandboxPath, Msg.getMsg(directoryNotExistMsg, sandboxPath.getFullStoragePath()));
		}
	}

	/**
	 * Lists all items below given directory, descending into subdirectories.
	 * Found files are added to resultsList, directories only when isRecursive is set.
	 * @param sandboxItem
	 * @param resultsList
	 * @param errors
	 *            - list for sandbox item errors occurred during listing
	 * @param isRecursive
	 * @param filter
	 */
	private void collectItems(SandboxItem sandboxItem, List<SandboxItem> resultsList, List<SandboxItemException> errors,
			boolean isRecursive, FileFilter filter) {
		// don't collect local files used during upload
		String uploadSuffix = configuration.getProperty(uploadTempSuffixProperty);

		// Directories always pass, so recursion reaches nested matches even when the caller's
		// filter would reject the folders themselves; files must pass the caller's filter. The
		// result is then combined with the upload-suffix ExtensionFilter.
		FileFilter folderOrFilterFilter = FileFilters.or(new DirectoryFilter(), filter);
		FileFilter targetFilter = FileFilters.and(folderOrFilterFilter, new ExtensionFilter(false, new String[] { uploadSuffix }));
		SandboxItem[] folderContent = null;
		try {
			folderContent = listDirectory(sandboxItem, targetFilter);
		} catch (SandboxItemException e) {
			errors.add(e);
		}
		if (folderContent != null) {
			for (SandboxItem item : folderContent) {
				// Traversal is depth-first: a folder's descendants are added right after the
				// folder itself. For example, a root holding folder "a" with file "a/x" plus file
				// "b" yields [a, a/x, b] when isRecursive is true, and [a/x, b] when it is false.
				if (item.isDirectory()) {
					if (isRecursive) {
						resultsList.add(item);
					}
					// The caller's original filter is passed down, not targetFilter, so the
					// combined filter is rebuilt at each level.
					collectItems(item, resultsList, errors, isRecursive, filter);
				} else {
					resultsList.add(item);
				}
			}
		}
	}

	private Response<SandboxItem[]> buildResponse(Response<SandboxItem[]> response, Collection<SandboxItem> resultsList,
			Collection<SandboxItemException> errors) {
		// A null response is replaced by a new one. Each collected exception becomes a warning
		// text message that keeps the exception attached.
		if (response == null) {
			response = new Response<SandboxItem[]>();
		}
		if (resultsList != null) {
			response.setBean(resultsList.toArray(new SandboxItem[resultsList.size()]));
		}
		for (SandboxItemException exception : errors) {
			response.addMessage(Message.createTextMsg(MessageType.warn, exception.getMessage(), exception));
		}
		return response;
	}

	/**
	 * Returns content of given directory as array of dir/file attributes. The resulting array is in natural order (i.e. sorted alphabetically).
	 * 
	 * WARNING: it doesn't fetch sub directories recursively
	 * 
	 * @param sandboxItem
	 *            - dir which content will be returned
	 * @return array of file descriptors sorted alphabetically
	 * @throws SandboxItemException if the dir cannot be read in form of {@link SandboxItem}
	 */
	private SandboxItem[] listDirectory(SandboxItem sandboxItem, FileFilter filter) throws SandboxItemException {
		Storage storage = sandboxItem.getStorage();
		String relativePath = sandboxItem.getPath();
		File rootFile = new File(getStorageRootPath(storage));
		File dirFile = new File(rootFile, relativePath);
		// The boundary check runs before any disk access. The existence, readability and folder
		// checks that follow each throw their own exception.
		if (!isItemInsideSandbox(sandboxItem)) {
			throw new SandboxItemException(sandboxItem, Message.createKeyMsg(MessageType.error,
					itemNotSandboxSubelementMsg).addParam(sandboxItem.getPath()));
		}
		if (!dirFile.exists()) {
			throw new SandboxItemNotFoundException(sandboxItem, Msg.getMsg(directoryNotExistMsg, dirFile
					.getAbsolutePath()));
		}
		if (!Files.isReadable(dirFile.toPath())) {
			throw new SandboxItemException(Msg.getMsg(directoryUnreadableMsg, dirFile.getAbsolutePath()));
		}
		if (!dirFile.isDirectory()) {
			throw new SandboxItemException(Msg.getMsg(itemNotFolderMsg, dirFile.getAbsolutePath()));
		}

		File[] files = null;
		String uploadSuffix = configuration.getProperty(uploadTempSuffixProperty);
		FileFilter uploadSuffixFilter = new ExtensionFilter(false, new String[] { uploadSuffix });
		// The upload-suffix filter is always applied: on its own when no filter is given, or
		// combined with the caller's filter through FileFilters.and.
		if (filter == null) {
			filter = uploadSuffixFilter;
		} else {
			filter = FileFilters.and(filter, uploadSuffixFilter);
		}
		files = dirFile.listFiles(filter);
		// File.listFiles can still return null on an I/O error after the checks above have passed.
		// That case is reported as a missing directory.
		if (files == null) {
			throw new SandboxItemNotFoundException(sandboxItem, Msg.getMsg(directoryNotExistMsg, dirFile
					.getAbsolutePath()));
		}

		List<SandboxItem> sandboxItems = new ArrayList<SandboxItem>(files.length);
		// Child paths are relative to the storage root. For relativePath "data", a child "in.csv"
		// becomes "data/in.csv"; at the root path "" it stays "in.csv".
		String relativeParent = "";
		if (!relativePath.equals("")) {
			relativeParent = relativePath + "/";
		}
		for (int i = 0; i < files.length; i++) {
			String SIPath = relativeParent + files[i].getName();
			try {
				SandboxItem newSandboxItem = createSandboxItem(storage, SIPath, files[i], false);
				sandboxItems.add(newSandboxItem);
			} catch (AccessControlException e) {
				log.warn("getDirectoryContent(" + sandboxItem + ") " + e.getMessage());
			}

		}
		SandboxItem[] sandboxItemsArray = new SandboxItem[sandboxItems.size()];
		sandboxItemsArray = sandboxItems.toArray(sandboxItemsArray);
		// Sorting uses SandboxItem's natural ordering, so every caller receives each folder level
		// in that order.
		Arrays.sort(sandboxItemsArray);
		return sandboxItemsArray;
	}
	
	/**
	 * Returns names of children contained in given directory. 
	 * Unlike {@link #listDirectory(SandboxItem, FileFilter)}, this method assemble the array of file names only, it creates no expensive {@link SandboxItem} instances
	 * for each child item contained.
	 * @param sandboxItem
	 * @throws SandboxItemException if the dir cannot be read 
	 */
	private String[] listItemNames(SandboxItem sandboxItem) throws SandboxItemException {
		Storage storage = sandboxItem.getStorage();
		String relativePath = sandboxItem.getPath();
		File rootFile = new File(getStorageRootPath(storage));
		File dirFile = new File(rootFile, relativePath);
		// There is no boundary check here. The only caller passes an item from getSandboxItem,
		// which already rejects outside paths through getLocalFile.
		if (!dirFile.exists()) {
			throw new SandboxItemNotFoundException(sandboxItem, Msg.getMsg(directoryNotExistMsg, dirFile
					.getAbsolutePath()));
		}
		if (!Files.isReadable(dirFile.toPath())) {
			throw new SandboxItemException(Msg.getMsg(directoryUnreadableMsg, dirFile.getAbsolutePath()));
		}
		if (!dirFile.isDirectory()) {
			throw new SandboxItemException(Msg.getMsg(itemNotFolderMsg, dirFile.getAbsolutePath()));
		}

		String uploadSuffix = configuration.getProperty(uploadTempSuffixProperty);
		ExtensionFilter uploadSuffixFilter = new ExtensionFilter(false, new String[] { uploadSuffix });
		// The upload-suffix ExtensionFilter is applied to the names. A null result from File.list
		// is treated as a missing folder.
		String[] names = dirFile.list(uploadSuffixFilter);
		if (names == null) {
			throw new SandboxItemNotFoundException(sandboxItem, Msg.getMsg(directoryNotExistMsg, dirFile
					.getAbsolutePath()));
		}
		return names;
	}

	/**
	 * Updates content of sandbox file or create new one, if it doesn't exist.
	 * Note: this method performs synchronous file operation.
	 * 
	 * @param storage
	 * @param filePathInSandbox
	 * @param inputStream
	 *            - source of data
	 * @param append
	 *            - append data to the existing content
	 * @return update response
	 */
	public Response<SandboxItem> updateSandboxFile(User user, Storage storage, String filePathInSandbox,
			InputStream inputStream, boolean append, boolean createMissingDirs) {
		if (log.isTraceEnabled()) {
			log.trace("updateSandboxFile storage: " + storage + ", filePathInSandbox: " + filePathInSandbox
					+ ", append: " + append);
		}
		Response<SandboxItem> response = new Response<SandboxItem>();

		// When the project file manager handles the path, the content goes only to it and no local
		// file is written. Any failure becomes an error message with a null bean.
		if (projectFileManager.handlesFileOperations(storage, filePathInSandbox, user)) {
			try {
				File targetFile = projectFileManager.updateFileContent(storage, filePathInSandbox, inputStream, append);
				response.setBean(createSandboxItem(storage, filePathInSandbox, targetFile, true));
			} catch (Exception e) {
				response.addMessage(Message.createKeyMsg(MessageType.error, fileUpdateErrorMsg, e).addParam(
						e.getMessage()));
				response.setBean(null);
			}
			return response;
		}

		File rootFile = new File(getStorageRootPath(storage));
		File targetFile = new File(rootFile, filePathInSandbox);
		// The root is resolved before this check, so a failure to resolve the storage throws even
		// for a path that would be rejected here.
		if (!isPathAllowed(storage, filePathInSandbox)) {
			response.addMessage(Message.createKeyMsg(MessageType.error, itemNotSandboxSubelementMsg).addParam(
					filePathInSandbox));
			return response;
		}
		
		// Parent folders are created whatever createMissingDirs says. mkdirs returns true only
		// when it created something, so the info message appears only for newly made folders.
		File parent = targetFile.getParentFile();
		boolean success = parent.mkdirs();
		if (success) {
			response.addMessage(Message.createKeyMsg(MessageType.info, directoryCreatedMsg).addParam(parent).addParam(
					storage.getCode()));
		}
		if (Response.ResponseType.error == response.getType()) {
			response.setBean(null);
		} else {
			try {
				// createMissingDirs selects staged writing. The stream first goes into a temporary
				// file in the target's folder, which moveSandboxFile then moves over the target,
				// so the target changes only after the whole stream has been copied.
				if (createMissingDirs) {
					// write into a temporary file first, then move it over the target
					String suffix = configuration.getProperty(uploadTempSuffixProperty);
					// For "data/in.csv", a nanoTime of 123456 and a configured suffix S, the
					// staging path becomes "data/in.csv.123456S".
					String tempPath = filePathInSandbox + "." + System.nanoTime() + suffix;
					File tempFile = new File(rootFile, tempPath);
					try {
						// In append mode the existing content is copied into the staging file
						// first, and the stream is appended after it, so the moved file holds old
						// plus new data.
						if (targetFile.exists() && append) {
							FileUtils.copyFile(targetFile, tempFile);
						}
						Utils.copyInputStream(inputStream, new FileOutputStream(tempFile, append));
						Response<List<SandboxItem>> moveResp = moveSandboxFile(storage, tempPath, storage, filePathInSandbox, false);
						// Only the move's error messages are carried into this response.
						if (moveResp.getType() == ResponseType.error) {
							response.addMessages(moveResp.getErrorMessages());
						}
					} finally {
						// Removes the staging file when the move did not consume it, for instance
						// after a failed copy or a failed move.
						if (tempFile.exists()) {
							Files.delete(tempFile.toPath());
						}
					}
				} else {
					// The direct path opens the target itself, truncating or appending according
					// to append.
					Utils.copyInputStream(inputStream, new FileOutputStream(targetFile, append));
				}
				response.setBean(createSandboxItem(storage, filePathInSandbox, targetFile, false));
				response.addMessage(Message.createKeyMsg(MessageType.info, fileUpdatedMsg));
			} catch (Exception e) {
				response.addMessage(Message.createKeyMsg(MessageType.error, fileUpdateErrorMsg, e).addParam(
						e.getMessage()));
				response.setBean(null);
			}
		}
		if (log.isTraceEnabled()) {
			log.trace("updateSandboxFile response: " + response.getMessages());
		}
		return response;
	}
	
	/**
	 * Returns an output stream opened for writing into given sandbox file.
	 * 
	 * @param storage
	 * @param filePathInSandbox
	 * @param append
	 */
	public Response<OutputStream> getSandboxResourceOutput(Storage storage, String filePathInSandbox, boolean append) {
		Response<OutputStream> response = new Response<OutputStream>();
		
		// A boundary violation surfaces as a SandboxItemException from getLocalFile, not as a
		// response message. The returned stream belongs to the caller, who must close it.
		File sandboxFile = getLocalFile(storage, filePathInSandbox);
		try {
			FileOutputStream out = new FileOutputStream(sandboxFile, append);
			response.setBean(out);
		} catch (Exception e) {
			throw new SandboxItemException(Msg.getMsg(sandboxResourceOutputErrorMsg), e);
		}
		return response;
	}

	/**
	 * Makes a copy of sandbox file.
	 * 
	 * @param sourceStorage
	 * @param sourceFilePathInSandbox
	 * @param targetStorage
	 * @param targetFilePathInSandbox
	 * @param makeParents
	 * @return response with the sandbox item of the target file; when problem appears, no item is in
	 *         response.
	 */
	public Response<SandboxItem> copySandboxFile(Storage sourceStorage, String sourceFilePathInSandbox,
			Storage targetStorage, String targetFilePathInSandbox, boolean makeParents) {
		if (log.isTraceEnabled()) {
			log.trace("copySandboxFile sourceStorage: " + sourceStorage + ", sourcePath: " + sourceFilePathInSandbox
					+ ", targetStorage: " + targetStorage + ", targetPath: " + targetFilePathInSandbox
					+ ", makeParents: " + makeParents);
		}
		Response<SandboxItem> response = new Response<SandboxItem>();
		File sourceRootFile = new File(getStorageRootPath(sourceStorage));
		File sourceFile = new File(sourceRootFile, sourceFilePathInSandbox);
		File targetRootFile = new File(getStorageRootPath(targetStorage));
		File targetFile = new File(targetRootFile, targetFilePathInSandbox);

		// check source file existence
		if (!sourceFile.exists()) {
			if (log.isTraceEnabled()) {
				log.trace("copySandboxFile sourceFile: " + sourceFile + " doesn't exist");
			}
			response.addMessage(createStorageMessage(MessageType.error, SandboxManager.fileNotExistMsg, sourceStorage,
					sourceFile.getAbsolutePath()));
			return response;
		}
		if (!isPathAllowed(sourceStorage, sourceFilePathInSandbox)) {
			response.addMessage(Message.createKeyMsg(MessageType.error, itemNotSandboxSubelementMsg).addParam(
					sourceFilePathInSandbox));
		}
		if (!isPathAllowed(targetStorage, targetFilePathInSandbox)) {
			response.addMessage(Message.createKeyMsg(MessageType.error, itemNotSandboxSubelementMsg).addParam(
					targetFilePathInSandbox));
		}
		// check source file readability (if exists)
		if (sourceFile.exists() && (!Files.isReadable(sourceFile.toPath()))) {
			response.addMessage(Message.createKeyMsg(MessageType.error, fileUnreadableMsg)).addParam(
					sourceFile.getAbsolutePath());
		}
		// check target file writability (if exists)
		if (targetFile.exists() && (!Files.isWritable(targetFile.toPath()))) {
			response.addMessage(Message.createKeyMsg(MessageType.error, fileUnchangeableMsg)).addParam(
					targetFile.getAbsolutePath());
		}
		if (response.getType() != ResponseType.error) {
			// makeParents creates any missing folders above the target before the copy. Without
			// it, a missing parent makes the copy fail with fileCopyErrorMsg.
			if (makeParents) {
				// make parents
				File parentFile = targetFile.getParentFile();
				if (parentFile != null) {
					parentFile.mkdirs();
				}
			}

			try {
				// FileUtils here is the org.jetel.util.file utility, not Apache Commons IO; the
				// target's item is created only after the copy returns.
				FileUtils.copyFile(sourceFile, targetFile);
				response.setBean(createSandboxItem(targetStorage, targetFilePathInSandbox, targetFile, false));
				response.addMessage(Message.createKeyMsg(MessageType.info, fileCopiedMsg));
			} catch (IOException e) {
				response.addMessage(Message.createKeyMsg(MessageType.error, fileCopyErrorMsg, e).addParam(
						sourceFile.getAbsolutePath()).addParam(targetFile.getAbsolutePath()));
			}
		}
		if (log.isTraceEnabled()) {
			log.trace("copySandboxFile response: " + response.getMessages());
		}
		return response;
	}

	/**
	 * Moves sandbox file to different target location.
	 * 
	 * @param sourceStorage
	 * @param sourceFilePathInSandbox
	 * @param targetStorage
	 * @param targetFilePathInSandbox
	 * @param makeParents
	 * @return response with list of sandbox items at the target location; when problem appears,
	 *         no list is in response.
	 */
	public Response<List<SandboxItem>> moveSandboxFile(Storage sourceStorage, String sourceFilePathInSandbox,
			Storage targetStorage, String targetFilePathInSandbox, boolean makeParents) {
		if (log.isTraceEnabled()) {
			log.trace("moveSandboxFile sourceStorage: " + sourceStorage + ", sourcePath: " + sourceFilePathInSandbox
					+ ", targetStorage: " + targetStorage + ", targetPath: " + targetFilePathInSandbox
					+ ", makeParents: " + makeParents);
		}
		Response<List<SandboxItem>> response = new Response<List<SandboxItem>>();
		List<SandboxItem> responseValue = new ArrayList<SandboxItem>();
		File sourceRootFile = new File(getStorageRootPath(sourceStorage));
		File sourceFile = new File(sourceRootFile, sourceFilePathInSandbox);
		File targetRootFile = new File(getStorageRootPath(targetStorage));
		File targetFile = new File(targetRootFile, targetFilePathInSandbox);

		// check source file existence
		if (!sourceFile.exists()) {
			response.addMessage(Message.createKeyMsg(MessageType.error, fileNotExistMsg)).addParam(
					sourceFile.getAbsolutePath());
		}
		// check source file readability (if exists)
		if (sourceFile.exists() && (!Files.isReadable(sourceFile.toPath()))) {
			response.addMessage(Message.createKeyMsg(MessageType.error, fileUnreadableMsg)).addParam(
					sourceFile.getAbsolutePath());
		}
		if (!isPathAllowed(sourceStorage, sourceFilePathInSandbox)) {
			response.addMessage(Message.createKeyMsg(MessageType.error, itemNotSandboxSubelementMsg).addParam(
					sourceFilePathInSandbox));
		}
		if (!isPathAllowed(targetStorage, targetFilePathInSandbox)) {
			response.addMessage(Message.createKeyMsg(MessageType.error, itemNotSandboxSubelementMsg).addParam(
					targetFilePathInSandbox));
		}
		// check source file writeability (if exists)
		if (sourceFile.exists() && (!Files.isWritable(sourceFile.toPath()))) {
			response.addMessage(Message.createKeyMsg(MessageType.error, fileUnchangeableMsg)).addParam(
					sourceFile.getAbsolutePath());
		}
		// check target file writeability (if exists)
		if (targetFile.exists() && (!Files.isWritable(targetFile.toPath()))) {
			response.addMessage(Message.createKeyMsg(MessageType.error, fileUnchangeableMsg)).addParam(
					targetFile.getAbsolutePath());
		}
		if (response.getType() != ResponseType.error) {
			File parentFile = targetFile.getParentFile();
			if (makeParents) {
				// make parents
				if (parentFile != null) {
					parentFile.mkdirs();
				}
			}

			// first delete existing file, if target file exists
			if (targetFile.exists()) {
				try {
					Files.delete(targetFile.toPath());
				} catch (Exception e) {
					response.addMessage(Message.createTextMsg(MessageType.error, fileMoveErrorMsg, e));
				}
			}
			// attempt to rename
			boolean renamed = true;
			// isDir is captured before the rename, because after a successful rename the source no
			// longer exists to be inspected.
			boolean isDir = sourceFile.isDirectory();
			renamed = sourceFile.renameTo(targetFile);
			// If the rename fails, directories are moved with Apache Commons moveDirectory, and
			// files are copied and then deleted, so success depends on deleting the source.
			if (!renamed) {
				// then move file
				try {
					if (isDir) {
						org.apache.commons.io.FileUtils.moveDirectory(sourceFile, targetFile);
						renamed = true;
					} else {
						FileUtils.copyFile(sourceFile, targetFile);
						// If the copy succeeds but the source cannot be deleted, renamed stays
						// false and an error is reported even though the target already holds the
						// copy.
						renamed = sourceFile.delete();
					}
				} catch (Exception e) {
					response.addMessage(Message.createKeyMsg(MessageType.error, fileMoveErrorMsg, e).addParam(
							sourceFile.getAbsolutePath()).addParam(targetFile.getAbsolutePath()));
				}
			}
			if (renamed) {
				// For a directory, the bean holds the whole moved tree from a recursive
				// getFolderContent call; for a file, it holds the single target item. Both lookups
				// run as the system user.
				if (isDir) {
					responseValue.addAll(Arrays.asList(getFolderContent(security.getSystemUser(), targetStorage,
							targetFilePathInSandbox, true, null)));
					response.setBean(responseValue);
				} else {
					responseValue.add(getSandboxItem(security.getSystemUser(), targetStorage, targetFilePathInSandbox));
					response.setBean(responseValue);
				}
				response.addMessage(Message.createKeyMsg(MessageType.info, fileMovedMsg));
			} else {
				response.addMessage(Message.createKeyMsg(MessageType.error, fileMoveErrorMsg).addParam(
						sourceFile.getAbsolutePath()).addParam(targetFile.getAbsolutePath()));
			}
		}
		if (log.isTraceEnabled()) {
			log.trace("moveSandboxFile response: " + response.getMessages());
		}
		return response;
	}

	/**
	 * Deletes sandbox file
	 * 
	 * @param storage
	 * @param filePathInStorage
	 */
	public Response<Object> deleteSandboxFile(User user, Storage storage, String filePathInStorage) {
		if (log.isTraceEnabled()) {
			log.trace("deleteSandboxFile storage: " + storage + ", filePathInStorage: " + filePathInStorage);
		}
		Response<Object> response = new Response<Object>();

		// The project copy is deleted first. A failure there returns at once; success continues
		// and also deletes the local file.
		if (projectFileManager.handlesFileOperations(storage, filePathInStorage, user)) {
			try {
				projectFileManager.deleteFile(storage, filePathInStorage);
			} catch(Exception e) {
				response.addMessage(Message.createKeyMsg(MessageType.error, fileDeleteErrorMsg).addParam(
				filePathInStorage));
				return response;
			}
		}
		File rootFile = new File(getStorageRootPath(storage));
		File targetFile = new File(rootFile, filePathInStorage);

		// A missing local file yields only a warning. This also happens after a successful
		// project-side delete.
		if (!targetFile.exists()) {
			response.addMessage(createStorageMessage(MessageType.warn, fileNotExistMsg, storage, filePathInStorage));
			return response;
		}
		// check file writability
		if (!Files.isWritable(targetFile.toPath())) {
			response.addMessage(Message.createKeyMsg(MessageType.error, fileUnchangeableMsg)).addParam(
					targetFile.getAbsolutePath());
		}
		if (!isPathAllowed(storage, filePathInStorage)) {
			response.addMessage(Message.createKeyMsg(MessageType.error, itemNotSandboxSubelementMsg).addParam(
					filePathInStorage));
		}
		// Files.delete fails on a non-empty folder as well, and its exception text becomes the
		// error message.
		if (response.getType() != ResponseType.error) {
			try {
				Files.delete(targetFile.toPath());
				response.addMessage(createStorageMessage(MessageType.info, fileDeletedMsg, storage, filePathInStorage));
			} catch (Exception e) {
				response.addMessage(Message.createTextMsg(MessageType.error, ExceptionUtils.getMessage(e)));
			}
		}
		if (log.isTraceEnabled()) {
			log.trace("deleteSandboxFile response: " + response.getMessages());
		}
		return response;
	}

	/**
	 * Deletes sandbox folder
	 * 
	 * @param storage
	 * @param folderPathInOfStorage
	 * @param recursive
	 *            - flag if contents of the folder should be also deleted
	 */
	public Response<Object> deleteSandboxFolder(Storage storage, String folderPathInOfStorage, boolean recursive) {
		if (log.isTraceEnabled()) {
			log.trace("deleteSandboxFolder storage: " + storage + ", folderPathInStorage: " + folderPathInOfStorage
					+ " recursive: " + recursive);
		}
		Response<Object> response = new Response<Object>();

		String storageRootPath = getStorageRootPath(storage);
		File rootFile = new File(storageRootPath);
		File folder = new File(rootFile, folderPathInOfStorage);

		if (!folder.exists()) {
			if (log.isTraceEnabled()) {
				log.trace("deleteSandboxFolder storage: " + storage + ", folderPathInStorage: " + folderPathInOfStorage
						+ " recursive: " + recursive);
			}
			response.addMessage(createStorageMessage(MessageType.warn, directoryNotExistMsg, storage,
					folderPathInOfStorage));
			return response;
		}
		// check file writability
		if (!Files.isWritable(folder.toPath())) {
			response.addMessage(Message.createKeyMsg(MessageType.error, directoryUnreadableMsg)).addParam(
					folder.getAbsolutePath());
		}
		// The writability, type and boundary checks all run and add their errors before the single
		// decision below.
		if (!folder.isDirectory()) {
			response.addMessage(Message.createKeyMsg(MessageType.error, itemNotFolderMsg)).addParam(
					folder.getAbsolutePath());
		}
		if (!isPathAllowed(storage, folderPathInOfStorage)) {
			response.addMessage(Message.createKeyMsg(MessageType.error, itemNotSandboxSubelementMsg).addParam(
					folderPathInOfStorage));
		}
		if (response.getType() != ResponseType.error) {
			try {
				// recursive removes the folder's contents through Apache Commons deleteDirectory.
				// Otherwise Files.delete throws on a non-empty folder, for example
				// DirectoryNotEmptyException, and its message is reported as the error.
				if (recursive) {
					org.apache.commons.io.FileUtils.deleteDirectory(folder);
				} else {
					Files.delete(folder.toPath());
				}

				response.addMessage(createStorageMessage(MessageType.info, directoryDeletedMsg, storage,
						folderPathInOfStorage));
			} catch (Exception e) {
				response.addMessage(Message.createTextMsg(MessageType.error, ExceptionUtils.getMessage(e)));
			}
		}
		if (log.isTraceEnabled()) {
			log.trace("deleteSandboxFolder response: " + response.getMessages());
		}
		return response;
	}

	/**
	 * Creates sandbox folder
	 * 
	 * @param storage
	 * @param folderPathInOfStorage
	 * @param makeParents
	 */
	public Response<Object> createSandboxFolder(Storage storage, String folderPathInOfStorage, boolean makeParents) {
		if (log.isTraceEnabled()) {
			log.trace("createSandboxFolder storage: " + storage + ", folderPathInStorage: " + folderPathInOfStorage
					+ ", makeParents: " + makeParents);
		}
		Response<Object> response = new Response<Object>();

		File rootFile = new File(getStorageRootPath(storage));
		File folder = new File(rootFile, folderPathInOfStorage);
		// An existing directory yields a warning, not an error. An existing regular file falls
		// through, and createDirectory or createDirectories then throws
		// FileAlreadyExistsException, which is reported with the same warning key.
		if (folder.exists() && folder.isDirectory()) {
			if (log.isTraceEnabled()) {
				log.trace("createSandboxFolder directory: " + folder.getAbsolutePath() + " does not exist");
			}
			response.addMessage(createStorageMessage(MessageType.warn, directoryFileExistsMsg, storage,
					folderPathInOfStorage));
			return response;
		} else if (!isPathAllowed(storage, folderPathInOfStorage)) {
			response.addMessage(Message.createKeyMsg(MessageType.error, itemNotSandboxSubelementMsg).addParam(
					folderPathInOfStorage));
			return response;
		} else {
			// makeParents chooses createDirectories, which builds every missing ancestor. Without
			// it, createDirectory fails on a missing parent, and that exception becomes a
			// directoryNotCreatedMsg error.
			if (makeParents) {
				try {
					Files.createDirectories(folder.toPath());
					response.addMessage(createStorageMessage(MessageType.info, directoryCreatedMsg, storage,
							folderPathInOfStorage));
				} catch (FileAlreadyExistsException e) {
					response.addMessage(Message.createKeyMsg(MessageType.warn, directoryFileExistsMsg)).addParam(
							folderPathInOfStorage);
				} catch (Exception e) {
					response.addMessage(createStorageMessage(MessageType.error, directoryNotCreatedMsg, storage,
							folderPathInOfStorage, e));
				}
			} else {
				try {
					Files.createDirectory(folder.toPath());
					response.addMessage(createStorageMessage(MessageType.info, directoryCreatedMsg, storage,
							folderPathInOfStorage));
				} catch (FileAlreadyExistsException e) {
					response.addMessage(Message.createKeyMsg(MessageType.warn, directoryFileExistsMsg)).addParam(
							folderPathInOfStorage);
				} catch (Exception e) {
					response.addMessage(createStorageMessage(MessageType.error, directoryNotCreatedMsg, storage,
							folderPathInOfStorage, e));
				}
			}
		}
		if (log.isTraceEnabled()) {
			log.trace("createSandboxFolder response: " + response.getMessages());
		}
		return response;
	}

	Message createStorageMessage(MessageType messageType, String messageKey, Storage sandboxStorage, String filePath) {
		// Same as the overload below, with no exception attached.
		return createStorageMessage(messageType, messageKey, sandboxStorage, filePath, null);
	}

	Message createStorageMessage(MessageType messageType, String messageKey, Storage sandboxStorage, String filePath,
			Throwable exception) {
		String typeName;
		String typeId;
		// Sandboxes are identified by name and sandbox locations by code. Any other storage type
		// throws UnsupportedOperationException.
		if (sandboxStorage.getStorageType() == StorageType.sandbox) {
			typeName = "sandbox";
			typeId = sandboxStorage.getName();
		} else if (sandboxStorage.getStorageType() == StorageType.sandbox_location) {
			typeName = "sandbox location";
			typeId = sandboxStorage.getCode();
		} else {
			throw new UnsupportedOperationException("storage type not supported: " + sandboxStorage.getStorageType());
		}
		// An empty path is replaced by the storage root. For a local-distribution sandbox, the
		// first location's root is shown instead.
		if (StringUtils.isEmpty(filePath)) {
			if (sandboxStorage.getStorageType() == StorageType.sandbox) {
				Sandbox sandbox = (Sandbox) sandboxStorage;
				if (sandbox.getDistributionType() == DistributionType.local) {
					sandboxStorage = sandbox.getLocations().get(0);
				}
			}
			filePath = getStorageRootPath(sandboxStorage);
		}
		// Parameters are added in the order path, type name, type id; message texts refer to them
		// by that position.
		return Message.createKeyMsg(messageType, messageKey, exception).addParam(filePath).addParam(typeName).addParam(
				typeId);
	}

	/**
	 * Creates sandbox file
	 * 
	 * @param storage
	 * @param filePathInOfStorage
	 * @param makeParents
	 */
	public Response<Object> createSandboxFile(User user, Storage storage, String filePathInOfStorage,
			boolean makeParents) {
		if (log.isTraceEnabled()) {
			log.trace("createSandboxFile storage: " + storage + ", filePathInStorage: " + filePathInOfStorage
					+ ", makeParents: " + makeParents);
		}
		Response<Object> response = new Response<Object>();

		// A handled path is delegated to the project file manager, and the method returns without
		// creating anything on the local disk.
		if (projectFileManager.handlesFileOperations(storage, filePathInOfStorage, user)) {
			try {
				projectFileManager.createFile(storage, filePathInOfStorage);
			} catch (Exception e) {
				response.addMessage(Message.createKeyMsg(MessageType.error, fileCreateErrorMsg, e));
			}
			return response;
		}

		File rootFile = new File(getStorageRootPath(storage));
		File targetFile = new File(rootFile, filePathInOfStorage);

		if (!isPathAllowed(storage, filePathInOfStorage)) {
			response.addMessage(Message.createKeyMsg(MessageType.error, itemNotSandboxSubelementMsg).addParam(
					filePathInOfStorage));
			return response;
		}
		try {
			// With makeParents, only a missing parent is created. A failure there returns an error
			// before the file itself is attempted.
			if (makeParents) {
				File parent = targetFile.getParentFile();
				if (parent != null && !parent.exists()) {
					try {
						Files.createDirectories(parent.toPath());
					} catch (Exception e) {
						response.addMessage(Message.createKeyMsg(MessageType.error, directoryNotCreatedMsg, e)
								.addParam(parent));
						return response;
					}
				}
			}
			// An existing file is left untouched and reported as a warning. Files.createFile also
			// fails if the file appears between the check and the call, and that failure lands in
			// the IOException branch.
			if (!Files.exists(targetFile.toPath())) {
				Files.createFile(targetFile.toPath());
				response.addMessage(createStorageMessage(MessageType.info, fileCreatedMsg, storage, filePathInOfStorage));
			} else {
				response.addMessage(Message.createKeyMsg(MessageType.warn, directoryFileExistsMsg)).addParam(
						filePathInOfStorage);
			}
		} catch (IOException e) {
			response.addMessage(Message.createKeyMsg(MessageType.error, fileCreateErrorMsg, e)).addParam(
					targetFile.getAbsolutePath());
			return response;
		}
		if (log.isTraceEnabled()) {
			log.trace("createSandboxFile response: " + response.getMessages());
		}
		return response;
	}

	/**
	 * Sets last modified date for given sandbox file.
	 * 
	 * @param storage
	 * @param filePathInStorage
	 * @param lastModified
	 */
	public Response<Object> setLastModified(Storage storage, String filePathInStorage, Date lastModified) {
		if (log.isTraceEnabled()) {
			log.trace("setLastModified storage: " + storage + ", filePathInStorage: " + filePathInStorage
					+ ", lastModified: " + lastModified);
		}
		Response<Object> response = new Response<Object>();

		File rootFile = new File(getStorageRootPath(storage));
		File targetFile = new File(rootFile, filePathInStorage);

		if (!isPathAllowed(storage, filePathInStorage)) {
			response.addMessage(Message.createKeyMsg(MessageType.error, itemNotSandboxSubelementMsg).addParam(
					filePathInStorage));
			if (log.isTraceEnabled()) {
				log.trace("setLastModified response: " + response.getMessages());
			}
			return response;
		}
		// lastModified must be non-null. Its epoch milliseconds go to File.setLastModified, whose
		// false return is the failure case handled here.
		if (!targetFile.setLastModified(lastModified.getTime())) {
			response.addMessage(Message.createKeyMsg(MessageType.error, fileCreateErrorMsg)).addParam(
					targetFile.getAbsolutePath());
		} else {
			response.addMessage(Message.createKeyMsg(MessageType.info, dateChangeErrorMsg));
		}
		if (log.isTraceEnabled()) {
			log.trace("setLastModified response: " + response.getMessages());
		}
		return response;
	}

	/**
	 * Updates region of local sandbox with files from zip
	 * 
	 * @param storage - destination storage - may be meta-location or local
	 *        location. Is treated as view on the sandbox - deleted files are
	 *        not affected, all outside is skipped
	 * @param zipInputStream
	 * @param overwriteExisting
	 * @param deleteMissing
	 */
	public Response<Object> uploadZipIntoSandbox(Storage storage, InputStream zipInputStream, boolean overwriteExisting,
			boolean deleteMissing) {
		if (log.isTraceEnabled()) {
			log.trace("uploadZipIntoSandbox storage: " + storage + ", overwriteExisting: " + overwriteExisting
					+ ", deleteMissing: " + deleteMissing);
		}
		Response<Object> response = new Response<Object>();

		File targetFile = new File(getStorageRootPath(storage));
		Set<String> allElements = new HashSet<String>();
		// Every existing path starts as a deletion candidate. Each zip entry removes its own path
		// from the set, so after the loop the set holds only paths that the archive does not
		// contain.
		List<String> existingFiles = Utils.createListOfFiles(getStorageRootPath(storage),
				true, null);
		Set<String> elementsToDelete = new HashSet<String>();
		elementsToDelete.addAll(existingFiles);

		boolean isFirst = true; // the first entry may be the base folder named after the sandbox
		String baseFolder = null;
		ZipInputStream zis = new ZipInputStream(zipInputStream);
		// isError stays true until the first entry is read, so an empty archive, or one that fails
		// before its first entry, ends with readZipErrorMsg.
		boolean isError = true;
		try {
			ZipEntry zipEntry;
			while (null != (zipEntry = zis.getNextEntry())) {
				isError = false;
				String entryName = zipEntry.getName();
				try {
					// Only the first entry decides whether the archive has a leading folder named
					// after the sandbox code. With code "proj", a first entry "proj/graph/a.grf"
					// sets baseFolder, and every later entry loses "proj/", so "proj/data/x.csv"
					// becomes "data/x.csv".
					if (isFirst) {
						String[] folders = entryName.split("/"); //$NON-NLS-1$
						baseFolder = folders[0];
						if (storage.getSandbox().getCode().equals(baseFolder)) {
							response.addMessage(Message.createKeyMsg(MessageType.info, zipRootEntryIgnoredMsg)
									.addParam(baseFolder));
						} else {
							baseFolder = null;
						}
						isFirst = false;
					}
					if (baseFolder != null) {
						entryName = entryName.substring(baseFolder.length() + 1);
					}
					allElements.add(entryName);
					// The trailing slash is dropped so that a directory entry "data/" removes the
					// candidate "data". This happens before the skip checks, so skipped entries
					// are still protected from deletion.
					elementsToDelete.remove(FileUtils.removeTrailingSlash(entryName));
					File newFile = new File(targetFile, entryName);
					// skip entries that would be written outside of the storage root
					if (!newFile.toPath().normalize().startsWith(targetFile.toPath().normalize())) {
						response.addMessage(Message.createKeyMsg(MessageType.warn, zipEntryErrorMsg).addParam(entryName));
						continue;
					}
					// Without overwriteExisting, an existing file or folder is left as it is and
					// reported as skipped.
					if (newFile.exists() && !overwriteExisting) {
						response.addMessage(Message.createKeyMsg(MessageType.info, zipEntrySkippedMsg).addParam(
								entryName));
						continue;
					}
					if (zipEntry.isDirectory()) {
						// Directory entries only create folders and never overwrite anything; an
						// existing folder is just reported.
						if (!newFile.exists()) {
							newFile.mkdirs();

							response.addMessage(Message.createKeyMsg(MessageType.info, zipEntryDirCreatedMsg).addParam(
									entryName));
						} else {
							response.addMessage(Message.createKeyMsg(MessageType.info, zipEntryDirExistsMsg).addParam(
									entryName));
						}
						continue;
					}
					// A missing file gets its parent folders and an empty file first. isCreation
					// records which case applied, so the message distinguishes a created entry
					// from an updated one.
					boolean isCreation = false;
					if (!newFile.exists()) {
						isCreation = true;
						newFile.getParentFile().mkdirs();
						newFile.createNewFile();
					}
					// createFile reads only to the end of the current entry, because
					// ZipInputStream signals end of stream at each entry boundary, and it leaves
					// zis open for the next entry.
					createFile(zis, newFile);
					log.debug("upload file:" + newFile);
					if (isCreation) {
						response.addMessage(Message.createKeyMsg(MessageType.info, zipEntryCreatedMsg).addParam(
								entryName));
					} else {
						response.addMessage(Message.createKeyMsg(MessageType.info, zipEntryUpdatedMsg).addParam(
								entryName));
					}
				} catch (Exception e) {
					log.warn("zip entry error:" + zipEntry.getName(), e);
					response.addMessage(Message.createKeyMsg(MessageType.warn, zipEntryErrorMsg, e).addParam(entryName));
				}
			}
		} catch (IOException e) {
			response.addMessage(Message.createKeyMsg(MessageType.error, openZipErrorMsg));
			if (log.isTraceEnabled()) {
				log.trace("uploadZipIntoSandbox response: " + response.getMessages());
			}
			return response;
		} finally {
			try {
				zis.close();
			} catch (IOException e) {
				log.error("cannot close ZIP file");
				response.addMessage(Message.createKeyMsg(MessageType.error, openZipErrorMsg, e));
			}
			// This runs after the catch as well. When the failure came before any entry, the
			// response carries both openZipErrorMsg and readZipErrorMsg.
			if (isError) {
				response.addMessage(Message.createKeyMsg(MessageType.error, readZipErrorMsg));
				return response;
			}
		}

		// Files missing from the archive are deleted only after the archive has been read
		// completely.
		if (deleteMissing) {
			deleteFiles(response, getStorageRootPath(storage), elementsToDelete);
		}
		if (log.isTraceEnabled()) {
			log.trace("uploadZipIntoSandbox response: " + response.getMessages());
		}
		return response;
	}

	public static void createFile(InputStream is, File newFile) throws IOException {
		if (log.isTraceEnabled()) {
			log.trace("createFile file: " + newFile.getAbsolutePath());
		}
		// Creates missing parent folders, then writes to the canonical path of newFile, replacing
		// any existing content.
		if (!newFile.getParentFile().exists()) {
			newFile.getParentFile().mkdirs();
		}
		OutputStream fos = new FileOutputStream(newFile.getCanonicalPath());
		byte[] buf = new byte[1024];

		int len = 0;
		// Copies in 1024-byte chunks until read returns -1. The input stream is not closed here,
		// which lets a zip stream continue with its next entry.
		while ((len = is.read(buf)) > 0) {
			fos.write(buf, 0, len);
		}
		fos.close();
	}

	private void deleteFiles(Response<Object> response, String rootPath, Set<String> loosingElements) {
		// First pass: deletes only the regular files. Folders are handled in a second pass, so a
		// folder emptied by the first pass can then be removed.
		for (String loosingElement : loosingElements) {
			try {
				File fileToDelete = new File(rootPath, loosingElement);
				if (fileToDelete.isFile() && fileToDelete.exists()) {
					log.debug("file " + fileToDelete + " is about to delete!");
					// A successful deletion is reported as a warning and a failed one as an error,
					// both under the same key.
					if (fileToDelete.delete()) {
						response.addMessage(Message.createKeyMsg(MessageType.warn, zipDeletingMissingFileMsg)
								.addParam(loosingElement));
					} else {
						response.addMessage(Message.createKeyMsg(MessageType.error, zipDeletingMissingFileMsg)
								.addParam(loosingElement));
					}
				}
			} catch (Exception e) {
				response.addMessage(Message.createKeyMsg(MessageType.error, zipDeletingMissingFileMsg, e).addParam(
						loosingElement));
			}
		}
		for (String loosingElement : loosingElements) {
			try {
				File dirToDeleteLater = new File(rootPath, loosingElement);
				// deleteEmptyTree returns false when no regular file was found below the folder
				// and deletion was attempted; that is the case reported here.
				if (dirToDeleteLater.isDirectory() && dirToDeleteLater.exists()
						&& !deleteEmptyTree(dirToDeleteLater, true)) {
					log.debug("dir " + dirToDeleteLater + " is about to delete!");
					response.addMessage(Message.createKeyMsg(MessageType.warn, zipDeletingMissingFileMsg).addParam(
							loosingElement));
				}
			} catch (Exception e) {
				response.addMessage(Message.createKeyMsg(MessageType.error, zipDeletingMissingFileMsg, e).addParam(
						loosingElement));
			}
		}

		if (log.isTraceEnabled()) {
			log.trace("deleteFiles response: " + response.getMessages());
		}
	}

	/**
	 * Depth-first: returns true at the first regular file found anywhere below. Otherwise it
	 * deletes each empty subtree bottom-up and returns false. Subfolders visited before that file
	 * are already gone: for d holding an empty folder a and a file b.txt, listed in that order, a
	 * is removed and true is returned, leaving d.
	 */
	private boolean deleteEmptyTree(File rootDir, boolean firstLevelDelete) {
		File[] files = rootDir.listFiles();
		if (files != null && files.length > 0) {
			for (File f : files) {
				if (!f.isDirectory()) {
					return true;
				}
				if (deleteEmptyTree(f, firstLevelDelete)) {
					return true;
				}
			}
		}
		if (firstLevelDelete) {
			rootDir.delete();
		}
		return false;
	}

	public Sandbox getCachedSandbox(long sandboxId) {
		// Reads from the shared cache map by id and returns null for an unknown id.
		return cache.getCachedSandboxesMap().get(sandboxId);
	}

	public void invalidateCaches() {
		cache.resetCachedSandboxesMap(true);
	}

	public List<Sandbox> getSandboxes(User user, PermissionType permissionType) {
		List<Sandbox> resultList = new ArrayList<Sandbox>();
		// Keeps the cached sandboxes on which the user holds the given permission, in the cache
		// map's iteration order.
		for (Sandbox sb : cache.getCachedSandboxesMap().values()) {
			if (security.hasSandboxPermission(permissionType, user, sb)) {
				resultList.add(sb);
			}
		}
		return resultList;
	}
	
	/**
	 * Looks for those sandboxes satisfying given predicate among all available sandboxes.
	 * @param sandboxFilter
	 * @return {@link List} of sandboxes satisfying <code>sandboxfilter</code>, never null
	 */
	public List<Sandbox> getSandboxes(Predicate<Sandbox> sandboxFilter) {
		return cache.getCachedSandboxesMap().values().stream().filter(sandboxFilter).collect(Collectors.toList());
	}

	/**
	 * Get sandboxes (without authorization filtering).
	 */
	public List<Sandbox> getSandboxes() {
		List<Sandbox> resultList = new ArrayList<Sandbox>();
		// Returns a new list, so callers may change it without touching the cache.
		resultList.addAll(cache.getCachedSandboxesMap().values());
		return resultList;
	}

	public Sandbox getCachedSandboxByCode(String sandboxCode) {
		// Looks up the cache map by sandbox code and returns null for an unknown code.
		return cache.getCachedSandboxCodesMap().get(sandboxCode);
	}

	private void getItemContentZip(SandboxItem item, OutputStream response) throws FileNotFoundException, IOException {
		String relativePath = item.getPath();
		Storage storage = item.getStorage();
		String rootPath = getStorageRootPath(storage);
		File sourceFile = new File(rootPath, relativePath);
		// Closing the ZipOutputStream writes the end of the archive and also closes the wrapped
		// response stream.
		ZipOutputStream out = new ZipOutputStream(response);

		ZipUtils.addZipEntry(out, sourceFile, relativePath);
		out.close();
	}

	/**
	 * Writes all files and folders of the storage as a zip archive into given stream.
	 * 
	 * @param user
	 * @param storage
	 * @param outputStream
	 */
	public void getSandboxContentZip(User user, Storage storage, OutputStream outputStream) {
		SandboxItem startItem = getSandboxItem(user, storage, "");
		List<SandboxItem> items = new LinkedList<SandboxItem>();
		List<SandboxItemException> errors = new LinkedList<SandboxItemException>();
		// Collects folders and files, since isRecursive is true, with no filter. Folders that
		// cannot be listed are only logged, so the archive can silently lack those subtrees.
		collectItems(startItem, items, errors, true, null);
		for (SandboxItemException err : errors) {
			log.warn("An error occurred while searching files to zip.", err);
		}

		String rootPath = getStorageRootPath(storage);
		ZipOutputStream zip = new ZipOutputStream(outputStream);
		try {
			for (SandboxItem item : items) {
				try {
					String relativePath = item.getPath();
					File sourceFile = new File(rootPath, relativePath);
					ZipUtils.addZipEntry(zip, sourceFile, relativePath);
				} catch (FileNotFoundException e) {
					throw new SandboxItemNotFoundException(startItem, e.getMessage());
				} catch (IOException e) {
					throw new SandboxItemException("Error packing the item " + item.getStorage().getCode() + ":"
							+ item.getPath(), e);
				}
			}
		} finally {
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException e) {
					log.warn(e.getMessage(), e);
				}
			}
		}
	}

	public void getFileContentZip(User user, Storage storage, String filePathInSandbox, OutputStream outputStream) {
		SandboxItem sandboxItem = getSandboxItem(user, storage, filePathInSandbox);
		// Zips a single file. Directories are refused with itemNotFileMsg, and both open failures
		// and I/O failures map to fileUnreadableMsg.
		if (sandboxItem.exists()) {
			if (!sandboxItem.isDirectory()) {
				try {
					getItemContentZip(sandboxItem, outputStream);
				} catch (FileNotFoundException e) {
					throw new SandboxItemException(Msg.getMsg(fileUnreadableMsg, sandboxItem.getFullStoragePath()));
				} catch (IOException e) {
					throw new SandboxItemException(Msg.getMsg(fileUnreadableMsg, sandboxItem.getFullStoragePath()));
				}
			} else {
				throw new SandboxItemException(Msg.getMsg(itemNotFileMsg, sandboxItem.getFullStoragePath()));
			}
		} else {
			throw new SandboxItemNotFoundException(sandboxItem, Msg.getMsg(fileNotExistMsg, sandboxItem
					.getFullStoragePath()));
		}
	}

	public String getStorageRootPath(Storage storage) {
		// 1. identify sandbox
		Sandbox sandbox = storage.getSandbox();
		String nodeId;
		// 2. identify location and its root defined for that location
		String rootPath = null;
		// In a cluster, partitioned and local sandboxes use the passed location, or else this
		// node's location. Library, shared and workspace sandboxes use the storage's own root,
		// falling back to a per-code folder under a configured home.
		if (clusterInfoGatherer.isClusterEnabled()) {
			nodeId = clusterInfoGatherer.getNodeId();
			if (sandbox.getDistributionType() == DistributionType.partitioned
					|| sandbox.getDistributionType() == DistributionType.local) {
				if (storage instanceof SandboxLocation) {
					rootPath = ((SandboxLocation) storage).getRootPath();
				} else {
					// A sandbox with no location for this node throws SandboxLocationException
					// instead of returning a null root.
					SandboxLocation sandboxLocation = sandbox.getStorageForNode(nodeId);
					if (sandboxLocation != null) {
						rootPath = sandboxLocation.getRootPath();
					} else {
						throw new SandboxLocationException("There is no sandbox \"" + storage.getSandbox().getCode()
								+ "\" location for node:" + nodeId + " #ELSM01");
					}
				}
			} else if (sandbox.isLibrary()) {
				rootPath = storage.getRootPath();
				if (UnicodeBlanks.isBlank(rootPath)) {
					// With libraries.home set to /srv/libs and sandbox code core, a blank root
					// becomes /srv/libs/core; placeholders are resolved below.
					rootPath = configuration.getProperty("libraries.home") + "/"
							+ sandbox.getCode();
				}
			} else if (sandbox.getDistributionType() == DistributionType.shared) {
				rootPath = storage.getRootPath();
				if(rootPath == null || rootPath.trim().length() == 0) {
					rootPath = configuration.getProperty("cluster.shared_sandboxes_path") + "/"
							+ sandbox.getCode();
				}
			} else if (sandbox.getDistributionType() == DistributionType.workspace) {
				rootPath = storage.getRootPath();
				if (UnicodeBlanks.isBlank(rootPath)) {
					rootPath = configuration.getProperty("workspaces.home") + "/"
							+ sandbox.getCode();
				}
			}
		} else {
			// Outside a cluster, a null root falls back to the first location's root. A blank but
			// non-null root, or a null root with no locations, throws SandboxItemException.
			rootPath = storage.getRootPath();
			if (rootPath == null && sandbox.getLocations().size() >0) {
				rootPath = sandbox.getLocations().get(0).getRootPath();
			} else if(rootPath == null || rootPath.trim().length() == 0) {
				throw new SandboxItemException("Storage " + storage.getCode() + " doesn't have path specified!");
			}
		}
		// Slashes are normalized and placeholders are resolved on each call; the result is not
		// cached.
		String replacedRootPath = Utils.convertSlashes(rootPath);
		replacedRootPath = propertyResolverHelper.resolvePlaceholders(replacedRootPath);
		return replacedRootPath;
	}
	
	/**
	 * Tells whether this node holds the storage's data. It is true outside a cluster and for
	 * shared sandboxes. For partitioned and local sandboxes, it is true when the location or the
	 * node's location belongs to this node. Any other distribution type throws
	 * IllegalStateException.
	 */
	public boolean hasStorageLocalPath(Storage storage) {
		// 1. identify sandbox
		Sandbox sandbox = storage.getSandbox();
		String nodeId;
		// 2. identify location and its root defined for that location
		if (clusterInfoGatherer.isClusterEnabled()) {
			nodeId = clusterInfoGatherer.getNodeId();
			if (sandbox.getDistributionType() == DistributionType.partitioned) {
				if (storage instanceof SandboxLocation) {
					return nodeId.equals(((SandboxLocation) storage).getNodeId());
				} else {
					return sandbox.getStorageForNode(nodeId) != null;
				}
			} else if (sandbox.getDistributionType() == DistributionType.shared){
				// every where we should have data as they are on shared drive
				return true;
			} else if (sandbox.getDistributionType() == DistributionType.local) {
				if (storage instanceof SandboxLocation) {
					return nodeId.equals(((SandboxLocation) storage).getNodeId());
				} else {
					return sandbox.getStorageForNode(nodeId) != null;
				}
			} else {
				throw new IllegalStateException("unknown storage type:"+storage);
			}
		} else {
			return true;
		}
	}
	
	/**
	 * The method returns storage which represents local fragment of the defined sandbox.
	 * @param storage
	 * @return local part of the sandbox or null
	 */
	public Storage getLocalStorage(Storage storage) {
		// Outside a cluster the storage itself is returned. In a cluster, a shared sandbox returns
		// its sandbox, and partitioned and local sandboxes return this node's location or null. A
		// location on another node gives null, and unknown types throw IllegalStateException.
		if (clusterInfoGatherer.isClusterEnabled()) {
			if (StorageType.sandbox == storage.getStorageType()) {
				Sandbox sandbox = (Sandbox) storage;
				if (sandbox.getDistributionType() == DistributionType.partitioned) {
					return sandbox.getStorageForNode(clusterInfoGatherer.getNodeId());
				} else if (sandbox.getDistributionType() == DistributionType.shared) {
					return storage.getSandbox();
				} else if (sandbox.getDistributionType() == DistributionType.local) {
					return sandbox.getStorageForNode(clusterInfoGatherer.getNodeId());
				} else {
					throw new IllegalStateException("Unknown sandbox distribution type:" + sandbox.getDistributionType());
				}
			} else if (StorageType.sandbox_location == storage.getStorageType()){
				SandboxLocation loc = (SandboxLocation) storage;
				if (loc.getNodeId().equals(clusterInfoGatherer.getNodeId())) {
					return storage;
				} else {
					return null;
				}
			} else {
				throw new IllegalStateException("Unknown storage type:" + storage.getStorageType() + " " + storage);
			}
		} else {
			return storage;
		}
	}

	public Response<Boolean> createLocationRoot(SandboxLocation location) {
		if (log.isTraceEnabled()) {
			log.trace("createLocationRoot location: " + location);
		}
		Response<Boolean> response = new Response<Boolean>();
		String rootPath = location.getRootPath();
		String resolvedPath = propertyResolverHelper.resolvePlaceholders(rootPath);
		File locationRootFile = new File(resolvedPath);
		// The bean is false with no message when the folder already exists. It is true only when
		// mkdirs created the folder; a failed mkdirs gives false and a warning.
		if (locationRootFile.exists()) {
			response.setBean(false);
		} else {
			boolean result = locationRootFile.mkdirs();
			response.setBean(result);
			if (result) {
				response.addMessage(Message.createKeyMsg(MessageType.info, directoryCreatedMsg).addParam(resolvedPath)
						.addParam(location.getCode()).addParam(""));
			} else {
				response.addMessage(Message.createKeyMsg(MessageType.warn, directoryNotCreatedMsg).addParam(resolvedPath)
						.addParam(location.getCode()).addParam(""));
			}
		}
		if (log.isTraceEnabled()) {
			log.trace("createLocationRoot response: " + response.getMessages());
		}
		return response;
	}

	public Response<Object> validateSandboxRootPath(String sandboxHome) {
		Response<Object> response = new Response<Object>();
		Path sandboxRootPath = Paths.get(sandboxHome);
		try {
			// The candidate is compared with sandboxes.home, libraries.home and workspaces.home,
			// and the first match returns an error naming that property. Files.isSameFile must
			// inspect both paths unless they are equal, so a missing folder raises IOException,
			// which ends all three checks without a message.
			Path sandboxesPath = Paths.get(propertyResolverHelper.resolveAllPlaceholders(configuration.getProperty("sandboxes.home")));
			if (Files.isSameFile(sandboxRootPath, sandboxesPath)) {
				response.addMessage(Message.createKeyMsg(MessageType.error, sandboxRootSetupConflictMsg)).addParam(
						sandboxRootPath.toString()).addParam("${sandboxes.home}");
				return response;
			}
			Path librariesPath = Paths.get(propertyResolverHelper.resolveAllPlaceholders(configuration.getProperty("libraries.home")));
			if (Files.isSameFile(sandboxRootPath, librariesPath)) {
				response.addMessage(Message.createKeyMsg(MessageType.error, sandboxRootSetupConflictMsg)).addParam(
						sandboxRootPath.toString()).addParam("${libraries.home}");
				return response;
			}
			Path workspacesPath = Paths.get(propertyResolverHelper.resolveAllPlaceholders(configuration.getProperty("workspaces.home")));
			if (Files.isSameFile(sandboxRootPath, workspacesPath)) {
				response.addMessage(Message.createKeyMsg(MessageType.error, sandboxRootSetupConflictMsg)).addParam(
						sandboxRootPath.toString()).addParam("${workspaces.home}");
				return response;
			}
		} catch (IOException e) {
			// ignore
		}

		// An existing path draws warnings, not errors, when it is not a folder, not readable or
		// not writable.
		if (Files.exists(sandboxRootPath)) {
			if (!Files.isDirectory(sandboxRootPath)) {
				response.addMessage(Message.createKeyMsg(MessageType.warn, sandboxRootNotFolderMsg)).addParam(
						sandboxRootPath.toString());
			} else {
				if (!Files.isReadable(sandboxRootPath)) {
					response.addMessage(Message.createKeyMsg(MessageType.warn, sandboxRootNotExistMsg).addParam(
							sandboxRootPath.toString()));
				}
				if (!Files.isWritable(sandboxRootPath)) {
					response.addMessage(Message.createKeyMsg(MessageType.warn, sandboxRootUnwritableMsg).addParam(
							sandboxRootPath.toString()));
				}

			}
		} else {
			// For a missing path, the nearest existing ancestor decides. For /data/sb/new with
			// only /data existing, /data must be writable. A relative path whose ancestors all
			// fail to exist reaches null and gets the same warning.
			Path parent = sandboxRootPath;
			while (parent != null) {
				if (Files.exists(parent)) {
					break;
				}
				parent = parent.getParent();
			}
			if (parent == null || !Files.isWritable(parent)) {
				response.addMessage(Message.createKeyMsg(MessageType.warn, sandboxRootUnableCreateMsg).addParam(
						sandboxRootPath.toString()));
			}
		}

		return response;
	}
	
	public Response<Object> sendGetRequestForData(String nodeId, Long requestId, Storage targetStorage, String targetPath, boolean append, String baseUrl) {
		final Response<Object> response = new Response<>();

		// The download from the given node runs under the system user.
		final InputStream dataStream = clusterProxy.downloadDataFromNode(nodeId, security.getSystemUser(), requestId, baseUrl);
		final String description = "reverseDataTransfer: " + nodeId + "#" + requestId + " > " + targetStorage.getCode() + "/" + targetPath;
		
		// One byte is read synchronously, so a stream that cannot be read fails in the caller's
		// thread with CloverServerException.
		try {
			dataStream.read();
		} catch (IOException e) {
			throw new CloverServerException("Invalid stream; " + description, e);
		}
		
		// The write runs on the thread pool under a task named by description. The caller gets an
		// empty response at once and learns of later failures only through the log.
		threadPool.execute(new TaskUtils.NamedTask(description, new Runnable() {
			
			@Override
			public void run() {
				try {
					log.info("Reverse data transfer started: " + Thread.currentThread().getName());
					// createMissingDirs is false, so updateSandboxFile writes straight into the
					// target without a staging file; append decides between appending and
					// replacing.
					updateSandboxFile(security.getSystemUser(), targetStorage, targetPath, dataStream, append, false);
				} catch (Throwable t) {
					log.error("Error " + description, t);
					throw new CloverServerException(t.getMessage(), t);
				} finally {
					// The download stream is closed once the task ends, whether the write
					// succeeded or threw.
					IOUtils.closeQuietly(dataStream);
					log.info("Reverse data transfer stopped: " + Thread.currentThread().getName());
				}
			}
		}));
		log.info("Created downloading thread: " + description);
		return response;
	}
}
