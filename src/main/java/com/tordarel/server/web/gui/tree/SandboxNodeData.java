package com.tordarel.server.web.gui.tree;

import com.tordarel.server.facade.api.resp.SandboxItem;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.SandboxLocation;
import com.tordarel.server.persistent.Storage;
import com.tordarel.server.web.gui.SandboxTreeController.SandboxElementType;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Data of a node of the sandbox tree: a sandbox, a location of a partitioned or local sandbox, a
 * directory or file of a storage, or a group of the children of a large directory (a page of
 * them, see {@link PageInfo}). Nodes carry the logged user's permissions on their storage, the
 * messages of a failed loading of their children and whether the children were loaded.
 */
public class SandboxNodeData implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A page of the children of a large directory: the names of all children, the size of the
	 * pages on this level and the range of children the page holds.
	 */
	public static class PageInfo implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Never null: a null list is replaced by an empty one.
		 */
		private final List<String> allItemNames;
		private final int pageSize;
		private final int pageItemCount;
		private final int pageOffset;

		private String firstName;
		private String lastName;
		private String firstLabel;
		private String lastLabel;

		public PageInfo(List<String> allItemNames, int pageSize, int pageItemCount, int pageOffset) {
			this.allItemNames = allItemNames != null ? allItemNames : Collections.<String>emptyList();
			this.pageSize = pageSize;
			this.pageItemCount = pageItemCount;
			this.pageOffset = pageOffset;
		}

		/**
		 * @return whether the child of the name falls into this page
		 */
		public boolean contains(String name) {
			// Clamped to the list size. With 250 names, offset 200 and count 100, names 200 to 249
			// are checked. An offset of 300 returns false instead of calling subList with from
			// greater than to, which would throw.
			int end = Math.min(pageOffset + pageItemCount, allItemNames.size());
			return pageOffset < end && allItemNames.subList(pageOffset, end).contains(name);
		}

		public List<String> getAllItemNames() {
			return allItemNames;
		}

		public int getTotalItemCount() {
			return allItemNames.size();
		}

		public int getPageSize() {
			return pageSize;
		}

		public int getPageItemCount() {
			return pageItemCount;
		}

		public int getPageOffset() {
			return pageOffset;
		}

		public String getFirstName() {
			return firstName;
		}

		public void setFirstName(String firstName) {
			this.firstName = firstName;
		}

		public String getLastName() {
			return lastName;
		}

		public void setLastName(String lastName) {
			this.lastName = lastName;
		}

		public String getFirstLabel() {
			return firstLabel;
		}

		public void setFirstLabel(String firstLabel) {
			this.firstLabel = firstLabel;
		}

		public String getLastLabel() {
			return lastLabel;
		}

		public void setLastLabel(String lastLabel) {
			this.lastLabel = lastLabel;
		}

		/**
		 * @return the label of the group node, e.g. "a - fo" for the children from "alpha" to "foo"
		 */
		public String getLabel() {
			// A missing label shows as empty, e.g. "a - " when only the first label is set.
			return (firstLabel != null ? firstLabel : "") + " - " + (lastLabel != null ? lastLabel : "");
		}
	}

	/**
	 * Not serialized, so after deserialization storage is null and the node reads as a shared
	 * sandbox.
	 */
	private final transient Storage storage;
	/** the sandbox reloaded after the node was created; replaces the one of the storage */
	private transient Sandbox sandbox;
	private final SandboxItem sandboxItem;
	private final String label;
	private final PageInfo pageInfo;

	private boolean permWrite;
	private boolean permExecute;
	private boolean permSharedWrite;
	private boolean permDirectoryNotVirtualWrite;
	private boolean childrenLoaded;
	private final List<Message> messages = new ArrayList<>();

	/**
	 * A storage (no item), or an item of the storage, shown with the label.
	 */
	public SandboxNodeData(Storage storage, SandboxItem sandboxItem, String label) {
		this.storage = storage;
		this.sandboxItem = sandboxItem;
		this.label = label;
		// With no page, getLabel uses this label, or the item's name if it is null.
		this.pageInfo = null;
	}

	/**
	 * A group of the children of the directory item.
	 */
	public SandboxNodeData(Storage storage, SandboxItem sandboxItem, PageInfo pageInfo) {
		this.storage = storage;
		this.sandboxItem = sandboxItem;
		this.label = null;
		this.pageInfo = pageInfo;
	}

	// ---------------------------------------------------------------- what the node is

	/**
	 * @return the kind of the node, also the type of its tree node
	 */
	public SandboxElementType getType() {
		// A group is checked first because it also carries the item of its directory. Without an
		// item, the node is a sandbox or a location. Item flags are tested in order, so an item
		// matching several gets the first.
		if (pageInfo != null) {
			return SandboxElementType.group;
		}
		if (sandboxItem == null) {
			if (storage instanceof SandboxLocation) {
				Sandbox sandbox = storage.getSandbox();
				// A location whose sandbox is missing or not local counts as partitioned.
				return sandbox != null && sandbox.getDistributionType() == Sandbox.DistributionType.local
						? SandboxElementType.location_local : SandboxElementType.location_partitioned;
			}
			// Uses the storage's sandbox, not the one set by setSandbox.
			Sandbox sandbox = storage != null ? storage.getSandbox() : null;
			if (sandbox != null && sandbox.getDistributionType() != null) {
				switch (sandbox.getDistributionType()) {
				case partitioned:
					return SandboxElementType.sandbox_partitioned;
				case local:
					return SandboxElementType.sandbox_local;
				case workspace:
					return SandboxElementType.sandbox_workspace;
				// Any other distribution type is shown as shared, and so is a null type or a
				// missing sandbox.
				default:
					return SandboxElementType.sandbox_shared;
				}
			}
			return SandboxElementType.sandbox_shared;
		}
		if (sandboxItem.isDirectory()) {
			return SandboxElementType.directory;
		}
		if (sandboxItem.isGraph()) {
			return SandboxElementType.graph;
		}
		if (sandboxItem.isSubgraph()) {
			return SandboxElementType.subgraph;
		}
		if (sandboxItem.isJobflow()) {
			return SandboxElementType.jobflow;
		}
		if (sandboxItem.isRestJob()) {
			return SandboxElementType.restjob;
		}
		if (sandboxItem.isMetadata()) {
			return SandboxElementType.metadata;
		}
		if (sandboxItem.isWranglerJob()) {
			return SandboxElementType.wrangler_job;
		}
		if (sandboxItem.isWranglerSource()) {
			return SandboxElementType.wrangler_source;
		}
		if (sandboxItem.isWranglerTarget()) {
			return SandboxElementType.wrangler_target;
		}
		return SandboxElementType.file;
	}

	/**
	 * @return whether the node is a sandbox (the root of its tree)
	 */
	public boolean isSandboxElement() {
		// Sandbox, location, group, directory and file are mutually exclusive, and a page makes
		// the node a group.
		return pageInfo == null && sandboxItem == null && !(storage instanceof SandboxLocation);
	}

	/**
	 * @return whether the node is a location of a partitioned or local sandbox
	 */
	public boolean isLocation() {
		return pageInfo == null && sandboxItem == null && storage instanceof SandboxLocation;
	}

	public boolean isGroup() {
		return pageInfo != null;
	}

	public boolean isDirectory() {
		return pageInfo == null && sandboxItem != null && sandboxItem.isDirectory();
	}

	/**
	 * @return whether the node is a file (of any kind)
	 */
	public boolean isFile() {
		return pageInfo == null && sandboxItem != null && !sandboxItem.isDirectory();
	}

	/**
	 * @return whether the node is a job that can be run and so have its own configuration
	 */
	public boolean isExecutable() {
		// Same set as isJob: subgraphs and metadata are not executable.
		return isJob();
	}

	public boolean isGraph() {
		// Each of these checks recomputes getType.
		return getType() == SandboxElementType.graph;
	}

	public boolean isSubgraph() {
		return getType() == SandboxElementType.subgraph;
	}

	public boolean isJobflow() {
		return getType() == SandboxElementType.jobflow;
	}

	public boolean isRestjob() {
		return getType() == SandboxElementType.restjob;
	}

	public boolean isMetadata() {
		return getType() == SandboxElementType.metadata;
	}

	public boolean isWranglerWorkspace() {
		return getType() == SandboxElementType.sandbox_workspace;
	}

	/**
	 * @return whether the node is a job that can be run (graph, jobflow, data service, Wrangler job)
	 */
	public boolean isJob() {
		SandboxElementType type = getType();
		return type == SandboxElementType.graph || type == SandboxElementType.jobflow
				|| type == SandboxElementType.restjob || type == SandboxElementType.wrangler_job;
	}

	// ---------------------------------------------------------------- where the node is

	public Storage getStorage() {
		return storage;
	}

	public Sandbox getSandbox() {
		// The reloaded sandbox wins. Without one, the storage's sandbox is used.
		if (sandbox != null) {
			return sandbox;
		}
		return storage != null ? storage.getSandbox() : null;
	}

	/**
	 * Replaces the sandbox of the node by a reloaded instance of it.
	 */
	public void setSandbox(Sandbox sandbox) {
		this.sandbox = sandbox;
	}

	public SandboxItem getSandboxItem() {
		return sandboxItem;
	}

	/**
	 * @return path of the item in its sandbox; null for a sandbox or location
	 */
	public String getFilePathInSandbox() {
		return sandboxItem != null ? sandboxItem.getPath() : null;
	}

	public PageInfo getPageInfo() {
		return pageInfo;
	}

	/**
	 * @return a key identifying the node in the tree: storage code and path, and the page range
	 *         for groups
	 */
	public String getElementKey() {
		StringBuilder key = new StringBuilder();
		// E.g. "X:dir/sub#200+100" for a group of storage X. A sandbox gives "X:". Groups of one
		// directory differ only in the page suffix.
		key.append(storage != null ? storage.getCode() : "");
		key.append(':').append(getFilePathInSandbox() != null ? getFilePathInSandbox() : "");
		if (pageInfo != null) {
			key.append('#').append(pageInfo.getPageOffset()).append('+').append(pageInfo.getPageItemCount());
		}
		return key.toString();
	}

	public String getLabel() {
		// The page label comes first, then the explicit label, then the item name. The result is
		// null if none of them exists.
		if (pageInfo != null) {
			return pageInfo.getLabel();
		}
		if (label != null) {
			return label;
		}
		return sandboxItem != null ? sandboxItem.getName() : null;
	}

	// ---------------------------------------------------------------- state

	public boolean isPermWrite() {
		return permWrite;
	}

	public void setPermWrite(boolean permWrite) {
		this.permWrite = permWrite;
	}

	public boolean isPermExecute() {
		return permExecute;
	}

	public void setPermExecute(boolean permExecute) {
		this.permExecute = permExecute;
	}

	public boolean isPermSharedWrite() {
		return permSharedWrite;
	}

	public void setPermSharedWrite(boolean permSharedWrite) {
		this.permSharedWrite = permSharedWrite;
	}

	public boolean isPermDirectoryNotVirtualWrite() {
		return permDirectoryNotVirtualWrite;
	}

	public void setPermDirectoryNotVirtualWrite(boolean permDirectoryNotVirtualWrite) {
		this.permDirectoryNotVirtualWrite = permDirectoryNotVirtualWrite;
	}

	public boolean isChildrenLoaded() {
		return childrenLoaded;
	}

	public void setChildrenLoaded(boolean childrenLoaded) {
		this.childrenLoaded = childrenLoaded;
	}

	/**
	 * @return messages of the failed loading of the children
	 */
	public List<Message> getMessages() {
		// The live list, so callers can add or clear messages.
		return messages;
	}

	public void addMessage(Message message) {
		messages.add(message);
	}

	public void addMessage(Exception e) {
		// Falls back to toString when the exception has no message, so the text is never null.
		messages.add(Message.createTextMsg(Response.MessageType.error, e.getMessage() != null ? e.getMessage() : e.toString()));
	}

	@Override
	public String toString() {
		// May return null.
		return getLabel();
	}

}
