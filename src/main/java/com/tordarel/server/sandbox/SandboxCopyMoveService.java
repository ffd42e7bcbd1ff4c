/*
 * Copies and moves sandbox files between storages that may be local, reachable only through the
 * cluster, or partitioned over several nodes. Both operations first map virtual location paths to
 * a real storage and path, check permissions, and stop with an error message when the source is
 * missing. They then pick a route: the local sandbox manager, clusterProxy, pairing partition
 * storages node by node, or streaming the content through this node. Results from partition
 * storages are merged, and their missing-file errors are lowered to warnings. A move done by
 * copying deletes the source only when no copy step reported an error.
 */
package com.tordarel.server.sandbox;

import com.tordarel.server.cluster.ClusterProxy;
import com.tordarel.server.facade.api.resp.SandboxItem;
import com.tordarel.server.persistent.SandboxPermission.PermissionType;
import com.tordarel.server.persistent.Storage;
import com.tordarel.server.persistent.User;
import com.tordarel.server.sandbox.StoragesInfoProvider.StorageAccessibility;
import com.tordarel.server.security.SecurityService;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;
import com.tordarel.server.worker.commons.facade.api.Response.ResponseType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Resource;

import org.apache.log4j.Logger;

public class SandboxCopyMoveService {

	private static Logger log = Logger.getLogger(SandboxCopyMoveService.class);

	private SecurityService security;

	private ClusterProxy clusterProxy;

	private SandboxManager localSandboxManager;

	private SandboxPathResolver virtualLocationsFolderProvider;

	private StoragesInfoProvider storagesInfoProvider;

	/**
	 * Used here with a user for item lookups, folder listings, content reads, updates and deletes;
	 * localSandboxManager serves the direct copy and move calls.
	 */
	private SandboxManager2 sandboxManager;

	@Resource
	public void setClusterProxy(ClusterProxy clusterProxy) {
		this.clusterProxy = clusterProxy;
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
	public void setSandboxManager(SandboxManager2 sandboxManager) {
		this.sandboxManager = sandboxManager;
	}

	@Resource
	public void setVirtualLocationsFolderProvider(SandboxPathResolver virtualLocationsFolderProvider) {
		this.virtualLocationsFolderProvider = virtualLocationsFolderProvider;
	}

	@Resource
	public void setStoragesInfoProvider(StoragesInfoProvider storagesInfoProvider) {
		this.storagesInfoProvider = storagesInfoProvider;
	}

	Response<SandboxItem> copySandboxFile(User user, Storage sourceStorage, String sourcePath, Storage targetStorage,
			String targetPath, boolean createParentDirectories) {
		// Resolution can change both storage and path, so every check below works on the resolved
		// values.
		StoragePath sourceStoragePath = virtualLocationsFolderProvider.resolveLocationPath(new StoragePath(
				sourceStorage, sourcePath));
		sourceStorage = sourceStoragePath.getStorage();
		sourcePath = sourceStoragePath.getPath();

		StoragePath targetStoragePath = virtualLocationsFolderProvider.resolveLocationPath(new StoragePath(
				targetStorage, targetPath));
		targetStorage = targetStoragePath.getStorage();
		targetPath = targetStoragePath.getPath();

		security.checkSandboxPermission(PermissionType.read, user, sourceStorage.getSandbox());
		// Copy needs read on the source sandbox and write on the target; a denial throws out of
		// this method.
		security.checkSandboxPermission(PermissionType.write, user, targetStorage.getSandbox());

		{
			SandboxItem sourceFileInfo = sandboxManager.getSandboxItem(user, sourceStorage, sourcePath);
			// A missing source gives a response with no bean and a single error message.
			if (sourceFileInfo.exists() == false) {
				Response response = new Response();
				response.addMessage(localSandboxManager.createStorageMessage(MessageType.error,
						"MSG_FILE_DOESNT_EXIST", sourceStorage, sourcePath));
				return response;
			}
		}

		StorageAccessibility sourceAccessibility = storagesInfoProvider.storageAccessibility(sourceStorage);
		StorageAccessibility targetAccessibility = storagesInfoProvider.storageAccessibility(targetStorage);

		// Any side that is PARTIALLY_REMOTE must be a partitioned sandbox, else
		// UnsupportedOperationException is thrown.
		if (sourceAccessibility == StorageAccessibility.PARTIALLY_REMOTE
				|| targetAccessibility == StorageAccessibility.PARTIALLY_REMOTE) {
			if ((sourceAccessibility == StorageAccessibility.PARTIALLY_REMOTE && !storagesInfoProvider
					.isPartitionedSandbox(sourceStorage))
					|| (targetAccessibility == StorageAccessibility.PARTIALLY_REMOTE && !storagesInfoProvider
							.isPartitionedSandbox(targetStorage))) {
				throw new UnsupportedOperationException(
						"only partitioned sandboxes are supported storages with StorageAccessibility.PARTIALLY_REMOTE");
			}

			// With the same storage on both sides, each affected storage copies sourcePath to
			// targetPath within itself through a recursive call, which repeats resolution and
			// permission checks.
			if (sourceStorage.equals(targetStorage)) {
				Response response = new Response();
				for (Storage storage : storagesInfoProvider.getAffectedStorages(sourceStorage)) {
					response.addMessages(copySandboxFile(user, storage, sourcePath, storage, targetPath,
							createParentDirectories));
				}
				// Storages that lack the file then add only warnings, so the merged response is an
				// error only for other failures.
				response = downgradeMissingFileErrors(response);
				// When no bean is set, the target item is looked up so the caller still gets one.
				if (response.getBean() == null) {
					SandboxItem targetInfo = sandboxManager.getSandboxItem(user, targetStorage, targetPath);
					response.setBean(targetInfo);
				}
				return response;
			}

			// aligning source and target nodes
			Set<Storage> sourceStorages = new TreeSet<Storage>(new StorageOrderComparator());
			// Both sets sort by node id, null first, then by storage id, so equal-sized sets can
			// be paired position by position.
			for (Storage storage : storagesInfoProvider.getAffectedStorages(sourceStorage)) {
				sourceStorages.add(storage);
			}
			Set<Storage> targetStorages = new TreeSet<Storage>(new StorageOrderComparator());
			for (Storage storage : storagesInfoProvider.getAffectedStorages(targetStorage)) {
				targetStorages.add(storage);
			}
			// Example: source parts on nodes A and B and target parts on A and B pair as A-A and
			// B-B and are copied on each node; a target on A and C fails the check and falls
			// through.
			if (sourceStorages.size() == targetStorages.size()) {
				// both storage sets have the same size
				boolean corespondingNodesId = true;
				{
					Iterator<Storage> targetIt = targetStorages.iterator();
					for (Storage srcNodeStorage : sourceStorages) {
						// The sets have equal size here, so targetIt.next() has an element for
						// every source storage.
						if (!StoragesInfoProvider.sameNodeId(srcNodeStorage, targetIt.next())) {
							corespondingNodesId = false;
							break;
						}
					}
				}
				if (corespondingNodesId) {
					Response response = new Response();
					// copying corresponding source
					Iterator<Storage> targetIt = targetStorages.iterator();
					for (Storage srcSlaveStorage : sourceStorages) {
						response.addMessages(copySandboxFileOnSameNode(srcSlaveStorage, sourcePath, targetIt.next(),
								targetPath, createParentDirectories).getMessages());
					}
					// The bean is set before downgrading, and downgradeMissingFileErrors copies it
					// into its new response.
					response.setBean(sandboxManager.getSandboxItem(user, targetStorage, targetPath));
					response = downgradeMissingFileErrors(response);
					return response;
				}
			}

			// Without a node pairing, a purely remote target is handed to clusterProxy; any other
			// target is filled by streaming.
			if (targetAccessibility == StorageAccessibility.ONLY_REMOTE) {
				return clusterProxy.copySandboxFile(sourceStorage, sourcePath, targetStorage, targetPath,
						createParentDirectories);
			}

			return copySandboxFileViaStream(user, sourceStorage, sourcePath, targetStorage, targetPath,
					createParentDirectories);
		}

		// From here neither side is PARTIALLY_REMOTE.
		if (targetAccessibility == StorageAccessibility.LOCAL) { // local node is the target
			if (sourceAccessibility == StorageAccessibility.LOCAL) { // local node is the source
				return localSandboxManager.copySandboxFile(sourceStorage, sourcePath, targetStorage, targetPath,
						createParentDirectories);
			}

			// source node is remote (relative to local) and the target node = local node
			if (storagesInfoProvider.isSharedSandbox(targetStorage)
					|| storagesInfoProvider.isWorkspaceSandbox(targetStorage)) {
				// target is a shared or workspace sandbox
				return clusterProxy.copySandboxFile(sourceStorage, sourcePath, targetStorage, targetPath,
						createParentDirectories);
			}

			// A remote source copied into a local storage that is neither shared nor workspace is
			// streamed through this node.
			return copySandboxFileViaStream(user, sourceStorage, sourcePath, targetStorage, targetPath,
					createParentDirectories);
		}

		// target is only remote
		return clusterProxy.copySandboxFile(sourceStorage, sourcePath, targetStorage, targetPath,
				createParentDirectories);
	}

	/**
	 * Requires both storages on the same node with equal accessibility, then copies with one call
	 * to the local manager or to clusterProxy.
	 */
	private Response<SandboxItem> copySandboxFileOnSameNode(Storage sourceStorage, String sourcePath,
			Storage targetStorage, String targetPath, boolean createParentDirectories) {
		// Mismatched node ids or mixed accessibility throw IllegalArgumentException before any
		// copy starts.
		if (!StoragesInfoProvider.sameNodeId(sourceStorage, targetStorage)) {
			throw new IllegalArgumentException(String.format(
					"sourceStorage (storage:'%s' node:#%s) is on different node as targetStorage (storage:'%s' node:#%s)",
					sourceStorage, sourceStorage.getNodeId(), targetStorage, targetStorage.getNodeId()));
		}

		if (storagesInfoProvider.storageAccessibility(sourceStorage) != storagesInfoProvider
				.storageAccessibility(targetStorage)) {
			throw new IllegalArgumentException(
					String.format(
							"source storage ('%s') and target storage ('%s) are on the same node (#%s) but one is accessible locally and the other is not (very unexpected)",
							sourceStorage, targetStorage, sourceStorage.getNodeId()));
		}

		Response<SandboxItem> response;
		// Both sides were just checked to have equal accessibility, so testing the source decides
		// for both.
		if (storagesInfoProvider.isAccessibleLocally(sourceStorage)) {
			// source and target storage are on local node
			response = localSandboxManager.copySandboxFile(sourceStorage, sourcePath, targetStorage, targetPath,
					createParentDirectories);
		} else {
			// source and target storage are on remote node with node id sourceStorage.getNodeId()
			response = clusterProxy.copySandboxFile(sourceStorage, sourcePath, targetStorage, targetPath,
					createParentDirectories);
		}
		return response;
	}

	/**
	 * Reads the source through sandboxManager and writes it with updateSandboxFile, so the bytes
	 * pass through this node.
	 */
	private Response<SandboxItem> copySandboxFileViaStream(User user, Storage sourceStorage, String sourcePath,
			Storage targetStorage, String targetPath, boolean createParentDirectories) {
		// Checks gather errors instead of returning at once, so one response can report several
		// problems.
		Response response = new Response();
		SandboxItem sourceInfo = sandboxManager.getSandboxItem(user, sourceStorage, sourcePath);
		if (sourceInfo.exists() == false) {
			response.addMessage(Message.createKeyMsg(MessageType.error, "MSG_FILE_DOESNT_EXIST"));
		}
		// A directory cannot be streamed as one file; moveSandboxFile handles folders by copying
		// their files one by one.
		if (sourceInfo.isDirectory()) {
			response.addMessage(Message.createKeyMsg(MessageType.error, "MSG_FILE_UNREADABLE")).addParam(
					"Reason: file is a directory");
		}

		// The target is checked as a file under the root path localSandboxManager reports for
		// targetStorage; an existing file that is not writable is an error.
		File targetFile = new File(new File(localSandboxManager.getStorageRootPath(targetStorage)), targetPath);
		if (targetFile.exists() && (!Files.isWritable(targetFile.toPath()))) {
			response.addMessage(Message.createKeyMsg(MessageType.error, "MSG_FILE_UNCHANGEABLE")).addParam(
					targetFile.getAbsolutePath());
		}
		if (createParentDirectories) {
			File parentDir = targetFile.getParentFile();
			// Parent folders are created before the error check below, so they may appear even
			// when an earlier check already failed.
			if (parentDir != null && !parentDir.exists()) {
				if (!parentDir.mkdirs()) {
					response.addMessage(
							Message.createKeyMsg(MessageType.error, "MSG_DIRECTORY_NOT_CREATED").addParam(parentDir));
				}
			}
		}

		// Any error so far stops before the source is opened.
		if (ResponseType.error == response.getType()) {
			return response;
		}

		InputStream in = null;
		try {
			in = sandboxManager.getFileContent(security.getSystemUser(), sourceStorage.getCode(), sourcePath)
					.getInputStream();
			// The source is read as the system user; the user's read right was checked in
			// copySandboxFile, and the write runs as the user.
			Response<SandboxItem> updateResponse = sandboxManager.updateSandboxFile(user, targetStorage, targetPath, in);

			response.setBean(updateResponse.getBean());
			response.addMessages(updateResponse);

		} finally {
			// The stream is closed on every path; a close failure is only logged, and an exception
			// from the read or update still propagates.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					log.error("Excetption while closing remote stream", e);
				}
			}
		}
		return response;
	}

	/**
	 * Orders storages by node id, with a null node id first; storages on the same node are ordered
	 * by id.
	 */
	private static class StorageOrderComparator implements Comparator<Storage> {
		@Override
		public int compare(Storage s1, Storage s2) {
			if (s1 == null)
				throw new IllegalArgumentException("param. s1 can not be null");
			if (s2 == null)
				throw new IllegalArgumentException("param. s2 can not be null");

			if (StoragesInfoProvider.sameNodeId(s1, s2)) {
				// signum turns the id difference into -1, 0 or 1, so ids 7 and 3 give 1; equal ids
				// make a TreeSet keep only one of the two storages.
				return (int) Math.signum(s1.getId() - s2.getId());
			} else {
				if (s1.getNodeId() == null && s2.getNodeId() == null)
					return 0;
				if (s1.getNodeId() == null)
					return -1;
				if (s2.getNodeId() == null)
					return 1;

				return s1.getNodeId().compareTo(s2.getNodeId());
			}
		}
	}

	Response<List<SandboxItem>> moveSandboxFile(User user, Storage sourceStorage, String sourcePath,
			Storage targetStorage, String targetPath, boolean createParentDirectories) {
		Response<List<SandboxItem>> response = new Response<>();

		StoragePath sourceStoragePath = virtualLocationsFolderProvider.resolveLocationPath(new StoragePath(
				sourceStorage, sourcePath));
		sourceStorage = sourceStoragePath.getStorage();
		sourcePath = sourceStoragePath.getPath();

		StoragePath targetStoragePath = virtualLocationsFolderProvider.resolveLocationPath(new StoragePath(
				targetStorage, targetPath));
		targetStorage = targetStoragePath.getStorage();
		targetPath = targetStoragePath.getPath();

		security.checkSandboxPermission(PermissionType.read, user, sourceStorage.getSandbox());
		// A move also needs write on the source sandbox, since the source is removed.
		security.checkSandboxPermission(PermissionType.write, user, sourceStorage.getSandbox());
		security.checkSandboxPermission(PermissionType.write, user, targetStorage.getSandbox());

		{
			SandboxItem sourceFileInfo = sandboxManager.getSandboxItem(user, sourceStorage, sourcePath);
			if (sourceFileInfo.exists() == false) {
				response.addMessage(localSandboxManager.createStorageMessage(MessageType.error,
						"MSG_FILE_DOESNT_EXIST", sourceStorage, sourcePath));
				return response;
			}
		}

		// Sorted the same way as in copySandboxFile, so the two sets can be compared and paired.
		Set<Storage> sourceStorages = new TreeSet<Storage>(new StorageOrderComparator());
		for (Storage storage : storagesInfoProvider.getAffectedStorages(sourceStorage)) {
			sourceStorages.add(storage);
		}
		Set<Storage> targetStorages = new TreeSet<Storage>(new StorageOrderComparator());
		for (Storage storage : storagesInfoProvider.getAffectedStorages(targetStorage)) {
			targetStorages.add(storage);
		}
		{
			// Set equality goes through the comparator, so equal sets mean each storage moves the
			// file within itself.
			if (sourceStorages.equals(targetStorages)) {
				// source and target storage are on same partitioned sandbox

				List<SandboxItem> copiedFiles = new ArrayList<>();
				for (Storage storage : sourceStorages) {
					Response<List<SandboxItem>> tmpResponse = moveSandboxFileOnSameNode(storage, sourcePath, storage,
							targetPath, createParentDirectories);
					// A null response from a storage is skipped.
					if (tmpResponse != null) {
						if (tmpResponse.getBean() != null) {
							copiedFiles.addAll(tmpResponse.getBean());
						}
						response.addMessages(tmpResponse.getMessages());
					}
					// Runs inside the loop, so the bean is the list gathered so far; an empty set
					// leaves the bean unset before downgrading.
					response.setBean(copiedFiles);
				}

				response = downgradeMissingFileErrors(response);
				return response;
			}

			// Same node pairing as in copySandboxFile, but with a move on each node.
			if (sourceStorages.size() == targetStorages.size()) {
				// both storage sets have the same size
				boolean corespondingNodesId = true;
				{
					Iterator<Storage> targetIt = targetStorages.iterator();
					for (Storage srcNodeStorage : sourceStorages) {
						if (!StoragesInfoProvider.sameNodeId(srcNodeStorage, targetIt.next())) {
							corespondingNodesId = false;
							break;
						}
					}
				}
				if (corespondingNodesId) {
					// copying corresponding source
					Iterator<Storage> targetIt = targetStorages.iterator();
					List<SandboxItem> copiedFiles = new ArrayList<>();
					for (Storage srcSlaveStorage : sourceStorages) {
						Response<List<SandboxItem>> tmpResponse = moveSandboxFileOnSameNode(srcSlaveStorage,
								sourcePath, targetIt.next(), targetPath, createParentDirectories);
						if (tmpResponse.getBean() != null) {
							copiedFiles.addAll(tmpResponse.getBean());
						}
						response.addMessages(tmpResponse.getMessages());
					}
					response.setBean(copiedFiles);
					response = downgradeMissingFileErrors(response);
					return response;
				}
			}
		}

		// Storages that do not pair fall back to a copy followed by a delete of the source.
		SandboxItem sourceItem = sandboxManager.getSandboxItem(user, sourceStorage, sourcePath);

		List<SandboxItem> copiedFiles = new ArrayList<>();
		// For a folder, a recursive listing is walked, subfolders are skipped, and each file keeps
		// its own path in the target storage, with parents created.
		if (sourceItem.isDirectory()) {
			// copying all folder files
			for (SandboxItem item : sandboxManager.getFolderContent(user, sourceStorage, sourcePath, true)) {
				if (item.isDirectory())
					continue;

				String targetFile = item.getPath();
				Response<SandboxItem> tmpResponse = copySandboxFile(user, sourceStorage, item.getPath(), targetStorage,
						targetFile, true);
				// A failed copy can add a null bean to the list.
				copiedFiles.add(tmpResponse.getBean());
				response.addMessages(tmpResponse);
			}
		} else {
			Response<SandboxItem> tmpResponse = copySandboxFile(user, sourceStorage, sourcePath, targetStorage,
					targetPath, createParentDirectories);
			copiedFiles.add(tmpResponse.getBean());
			response.addMessages(tmpResponse);
		}
		response.setBean(copiedFiles);

		// An error from any copy keeps the source in place; warnings do not.
		if (response.getType() != ResponseType.error) {
			// removing source
			Response<Object> tmpResponse = sandboxManager.deleteSandboxFile(user, sourceStorage, sourcePath);
			response.addMessages(tmpResponse);
		}

		return response;
	}

	/**
	 * Moves a file between two storages located on the same node.
	 */
	private Response<List<SandboxItem>> moveSandboxFileOnSameNode(Storage sourceStorage, String sourcePath,
			Storage targetStorage, String targetPath, boolean createParentDirectories) {
		Response<List<SandboxItem>> rtnValue = null;

		// Same guards as copySandboxFileOnSameNode, applied before anything is moved.
		if (!StoragesInfoProvider.sameNodeId(sourceStorage, targetStorage)) {
			throw new IllegalArgumentException(String.format(
					"sourceStorage (storage:'%s' node:#%s) is on different node as targetStorage (storage:'%s' node:#%s)",
					sourceStorage, sourceStorage.getNodeId(), targetStorage, targetStorage.getNodeId()));
		}

		if (storagesInfoProvider.storageAccessibility(sourceStorage) != storagesInfoProvider
				.storageAccessibility(targetStorage)) {
			throw new IllegalArgumentException(
					String.format(
							"source storage ('%s') and target storage ('%s) are on the same node (#%s) but one is accessible locally and the other is not (very unexpected)",
							sourceStorage, targetStorage, sourceStorage.getNodeId()));
		}

		// Local moves return at once; remote moves go to clusterProxy along with the source
		// storage's node id.
		if (storagesInfoProvider.isAccessibleLocally(sourceStorage)) {
			// source and target storage are on local node
			return localSandboxManager.moveSandboxFile(sourceStorage, sourcePath, targetStorage, targetPath,
					createParentDirectories);
		} else {
			// source and target storage are on remote node with node id sourceStorage.getNodeId()
			String nodeId = sourceStorage.getNodeId();
			rtnValue = clusterProxy.moveSandboxFile(nodeId, sourceStorage, sourcePath, targetStorage, targetPath,
					createParentDirectories);
		}
		return rtnValue;
	}

	/**
	 * In copy/move operation across slaves some slaves may report files missing. In such case it is not
	 * classified as error but as warning only.
	 */
	private <T> Response<T> downgradeMissingFileErrors(Response<T> response) {
		// Responses that are not errors are returned as the same object.
		if (response.getType() != ResponseType.error) {
			return response;
		}
		// A new response is built, so the messages of the given response stay unchanged.
		Response<T> rtnValue = new Response<>();
		rtnValue.setBean(response.getBean());

		for (Message message : response.getMessages()) {
			// Example: [error MSG_FILE_DOESNT_EXIST, error other] becomes [warn
			// MSG_FILE_DOESNT_EXIST, error other]; the new warning is built from the key and
			// exception only.
			if (message.getType() == MessageType.error && "MSG_FILE_DOESNT_EXIST".equals(message.getMessageKey())) {
				rtnValue.addMessage(Message.createKeyMsg(MessageType.warn, message.getMessageKey(),
						message.getException()));
			} else {
				rtnValue.addMessage(message);
			}
		}
		return rtnValue;
	}

}
