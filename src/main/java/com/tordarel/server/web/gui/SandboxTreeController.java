package com.tordarel.server.web.gui;

import com.tordarel.server.Msg;
import com.tordarel.server.facade.api.exceptions.ClusterException;
import com.tordarel.server.facade.api.exceptions.NodeUnavailableException;
import com.tordarel.server.facade.api.exceptions.SandboxItemException;
import com.tordarel.server.facade.api.exceptions.SandboxNotFoundException;
import com.tordarel.server.facade.api.misc.Operation;
import com.tordarel.server.facade.api.resp.SandboxItem;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.Sandbox.DistributionType;
import com.tordarel.server.persistent.SandboxLocation;
import com.tordarel.server.persistent.Storage;
import com.tordarel.server.persistent.Storage.StorageType;
import com.tordarel.server.persistent.comparator.SandboxComparator;
import com.tordarel.server.web.gui.tree.NamedItem;
import com.tordarel.server.web.gui.tree.SandboxNodeData;
import com.tordarel.server.web.gui.tree.SandboxNodeData.PageInfo;
import com.tordarel.server.web.gui.tree.TypedTreeNode;
import com.tordarel.server.web.gui.tree.TypedTreeNode2;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;

import java.io.Serializable;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;
import javax.faces.event.AbortProcessingException;

import org.primefaces.event.NodeCollapseEvent;
import org.primefaces.event.NodeExpandEvent;
import org.primefaces.event.NodeSelectEvent;
import org.primefaces.model.TreeNode;

/**
 * Provides the tree with sandboxes and provides the operations with the sandbox items.
 * 
 */
public class SandboxTreeController extends AbstractBean implements Serializable {
	
	/** Message key for message to be displayed when a file is not found. */
	private static final String fileNotFoundKey = "MSG_FILE_NOT_FOUND";
	
	/** Message key for message to be displayed when a sandbox is not found. */
	private static final String sandboxNotFoundKey = "MSG_SANDBOX_NOT_FOUND";
	
	/** The size of a leaf page. */
	private static final int pageSizeLimit = 100;
	
    /** The type of an unloaded directory. */
    private static final String placeholderType = "placeholder";
    
    /** Message key for the label of the group of common sandboxes in the tree. */
    private static final String commonSandboxesKey = "MSG_SANDBOX_GROUP_COMMON_SANDBOXES";

    /** Message key for the label of the group of workspaces in the tree. */
    private static final String workspacesKey = "MSG_SANDBOX_GROUP_WRANGLER_WORKSPACES";

	/** The type of a group node. */
	private static final String containerType = "container";

	/** The tree data model. */
    private transient TypedTreeNode2<SandboxNodeData> treeData;

    private transient TypedTreeNode2<SandboxNodeData> selectedNode;

	/** The group node for common sandboxes. */
    private transient TypedTreeNode2<SandboxNodeData> commonSandboxesNode;

	/** The group node for workspaces. */
    private transient TypedTreeNode2<SandboxNodeData> workspacesNode;
    
    /** The data of the selected element in the tree. */
    private transient SandboxNodeData selectedElement;
    
	
	/**
	 * Enumerates the types of sandbox elements.
	 * 
	 *
	 */
    public enum SandboxElementType {
    	/**
    	 * The flags mark leaf item types (ordinary files) and storage roots (sandboxes and
    	 * locations); name() serves as the tree node type string.
    	 */
    	sandbox_shared(false, true),
    	sandbox_partitioned(false, true),
    	sandbox_local(false, true),
    	sandbox_workspace(false, true),
    	location_partitioned(false, true),
    	location_local(false, true),
    	directory(false, false),
		group(false, false),
		file(true, false),
    	graph(true, false),
    	subgraph(true, false),
    	jobflow(true, false),
		restjob(true, false),
    	metadata(true, false),
    	wrangler_job(true, false),
    	wrangler_source(true, false),
		wrangler_target(true, false);
    	
    	private SandboxElementType(boolean ordinaryFileFlag, boolean storageFlag) {
    		this.ordinaryFileFlag = ordinaryFileFlag;
    		this.storageFlag = storageFlag;
    	}
    	
    	public boolean isOrdinaryFile() {
			return ordinaryFileFlag;
		}
    	
    	public boolean isStorage() {
			return storageFlag;
		}
    	
    	private final boolean ordinaryFileFlag;
    	private final boolean storageFlag;
    }
    
	/**
	 * Builds the initial tree model that does not contain any folders until they are expanded by the user (lazy loading by user).
	 */
	public void init() {
        // Only the groups and sandbox nodes are created here; folder content loads when a node is
        // expanded.
        treeData = buildTree(null, null);			// only the sandbox nodes are added to the tree at this point
	}
	
	/**
	 * A JSF event handler. Selects the tree node, expands its parents and displays the messages attached to it.
	 * 
	 * @param event
	 */
	public void onNodeSelected(NodeSelectEvent event) {
		selectedNode = asSandboxNode(event.getTreeNode());
		selectedElement = null;
		
		if (selectedNode != null && selectedNode.getTypedData() != null) {			// a tree node has been selected
			
			// expand all parent folders
            for (TypedTreeNode2<SandboxNodeData> parent = selectedNode.getParent(); parent != null; parent = parent.getParent()) {
                parent.setExpanded(true);
            }

            // select the node
            selectedElement = selectedNode.getTypedData();
            
            // The node's stored messages are shown again on every selection.
            if (!selectedElement.getMessages().isEmpty()) {		// display errors connected with the node
            	messagesBean.addMessages(selectedElement.getMessages());
            }
		}
	}

    public void onNodeCollapse(NodeCollapseEvent event) throws AbortProcessingException {
        asSandboxNode(event.getTreeNode()).setExpanded(false);
    }

	/**
	   * A JSF event handler. Loads the children of the expanded folder and shows them in the tree.  
	   * 
	   * This event handler is invoked when a tree node is expanded by the user.
	   * The children are not loaded when the folder node is created (lazy loading).
	   * 
	   * @param event
	   */
    public void onNodeExpand(NodeExpandEvent event) throws AbortProcessingException {
		TypedTreeNode2<SandboxNodeData> node = asSandboxNode(event.getTreeNode());

        if (node != null) {
            try {
                // the group nodes for common sandboxes and workspaces have no data (they do not represent a sandbox element)
                if (node == commonSandboxesNode || node == workspacesNode) {
                    node.setExpanded(true);
                    return;
                }
                
                SandboxNodeData typedData = node.getTypedData();
                // Children are read only once; later expansions reuse them until the tree is
                // rebuilt.
                if (!typedData.isChildrenLoaded()) {
                    node.getChildren().clear();		// clear the dummy node
                    // A null path stands for the sandbox root, passed as an empty string.
                    loadNodeChildren(node, typedData.getStorage(), typedData.getFilePathInSandbox() == null ? "" : typedData.getFilePathInSandbox());
                    typedData.setChildrenLoaded(true);
                }
            } catch (Exception e) {
            	LOG.error("Cannot load nodes to sandboxes tree", e);
            }
        }
    }

	/**
	   * An action method that refreshes the tree first, and then displays the file specified by the path in the tree.
	   * 
	   * @param sandbox the sandbox in which the file resides
	   * @param path the path of the file
	   * @return action outcome, either "success" when the file was found, or "fail" otherwise
	   */
	public String actionDisplayFileInTree(Sandbox sandbox, String path) {
		// now expand all folders that will lead to the path, starting with the parent workspace
		
		// first refresh the tree to see newly created files
		actionRefreshTree();
		
		// try to locate the file now
        TypedTreeNode2<SandboxNodeData> node = findSandboxFileNode(getParentContainer(sandbox), sandbox, path);		
		
		// The node and all its ancestors are expanded so the located file is visible.
		if (node != null) {
			// select the node
			selectNode(node);

			// expand the node
			TypedTreeNode2<SandboxNodeData> current = node;
            // Starts at the node itself, so a located folder also shows its content.
            for (; current != null; current = current.getParent()) {
                current.setExpanded(true);
            }
		}
		else {
			messagesBean.addMessage(Message.createKeyMsg(MessageType.warn, fileNotFoundKey).addParam(sandbox.getCode()).addParam(path));
		}
		
		// The outcome string tells the caller whether the file was found.
		return node != null ? "success" : "fail";
	}

    /**
	   * An action method that refreshes the tree first, and then displays the specified sandbox in the tree.
	   * 
	   * @param sandbox the sandbox to display
	   * @return action outcome, either "success" when the sandbox was found, or "fail" otherwise
	   */
	public String actionDisplaySandboxInTree(Sandbox sandbox) {
		// first refresh the tree to see newly created sandboxes
		actionRefreshTree();
		
		// try to locate the sandbox now
        TypedTreeNode2<SandboxNodeData> node = findSandboxNode(getParentContainer(sandbox), sandbox);
		
		if (node != null) {
			selectNode(node);
		}
		else {
			messagesBean.addMessage(Message.createKeyMsg(MessageType.warn, sandboxNotFoundKey).addParam(sandbox.getCode()));
		}
		
		return node != null ? "success" : "fail";
	}
	
    public TypedTreeNode2<SandboxNodeData> getParentContainer(Sandbox sandbox) {
        // Returns null when no sandbox of that kind exists, because buildTree then clears the
        // group field.
        return sandbox.getDistributionType() == DistributionType.workspace ? workspacesNode : commonSandboxesNode;
    }
    
	/**
	 * Selects the specified node.
	 * 
	 * @param node
	 */
    private void selectNode(TypedTreeNode2<SandboxNodeData> node) {
		if (node != null) {
			// Removes the highlight of the previously selected node.
			clearSelection();			// clear any previous selection
			
			selectedNode = node;
			selectedElement = node.getTypedData();
			
			// display selection in the tree
			node.setSelected(true);
		}
	}

	/**
	 * Clears any node selection.
	 */
	private void clearSelection() {
		if (selectedNode != null) {
			selectedNode.setSelected(false);
		}
	}
	
	/**
	 * Collapses everything below the root, including both group nodes.
	 */
	public String actionCollapseTree() {
		try {
            collapseNodes(treeData);
        } catch (Exception e) {
            LOG.error("cannot collapse tree", e);
        }
		// A null outcome keeps the current view.
		return null;
	}
		

	public String actionRefreshTree() {
		try {
            reloadTree();
        } catch (Exception e) {
            LOG.error("Cannot refresh tree", e);
        }
		return null;
	}

    /**
	 * Reloads the whole tree. Some data is preserved between reloads (node expansion state etc.).
	 */
	public void reloadTree() {
		// The current group nodes are handed in as the old tree, so buildTree can copy their
		// expansion state before replacing the fields.
		treeData = buildTree(commonSandboxesNode, workspacesNode);
	}

	/**
	 * Builds the initial tree with sandboxes in it. The sandbox tree nodes contain only 
	 * basic information about sandboxes {@link SandboxNodeData} that is almost equivalent to {@link Sandbox} info.
	 * No sandbox remote files are initially read and attached to the tree.
	 * @param previousCommonNode 
	 * @param previousWorkspacesNode 
	 * 
	 * @return {@link TypedTreeNode2} loaded with sandboxes to tree view (no files within sandboxes are listed)
	 */
	private TypedTreeNode2<SandboxNodeData> buildTree(
	        TypedTreeNode2<SandboxNodeData> previousCommonNode,
	        TypedTreeNode2<SandboxNodeData> previousWorkspacesNode) {
		// On any failure an empty root is returned and the error goes to the messages bean, so the
		// page still renders.
		TypedTreeNode2<SandboxNodeData> treeData = new TypedTreeNode<>();

		try {
			List<Sandbox> sandboxes = serverFacadeInternal.getSandboxes(loginController.getSessionToken());
			Collections.sort(sandboxes, SandboxComparator.NAME);

			List<Sandbox> commonSandboxes = new ArrayList<>();
			List<Sandbox> workspaceSandboxes = new ArrayList<>();
			for (Sandbox s : sandboxes) {
			    if (s.getDistributionType() == DistributionType.workspace) {
			        workspaceSandboxes.add(s);
			    } else {
			        commonSandboxes.add(s);
			    }
			}
			
			if (commonSandboxes.isEmpty()) {
			    commonSandboxesNode = null;
			} else {
			    // The expansion state is read from the current field before it is replaced; on the
			    // first build (null) the group starts expanded.
			    commonSandboxesNode = addContainerNode(treeData, Msg.getMsg(commonSandboxesKey), commonSandboxesNode == null || commonSandboxesNode.isExpanded());
			    for (Sandbox sandbox : commonSandboxes) {
		            // The previous group node is passed separately because the field now holds the
		            // new node.
		            addSandboxNode(sandbox, commonSandboxesNode, previousCommonNode);
		        }
			}

			if (workspaceSandboxes.isEmpty()) {
			    workspacesNode = null;
			} else {
			    workspacesNode = addContainerNode(treeData, Msg.getMsg(workspacesKey), workspacesNode == null || workspacesNode.isExpanded());

			    for (Sandbox sandbox : workspaceSandboxes) {
	                addSandboxNode(sandbox, workspacesNode, previousWorkspacesNode);
	            }
			}
			
		} catch (SandboxItemException e) {
		    messagesBean.addMessage(e);
		}
		catch (Exception e) {
		    messagesBean.addMessage(e);
		}
		
		return treeData;
	}

    private void addSandboxNode(Sandbox sandbox, TypedTreeNode2<SandboxNodeData> parentNode, TypedTreeNode2<SandboxNodeData> previousNode) {
        SandboxNodeData sandboxData = new SandboxNodeData(sandbox, null, sandbox.getName());
        
        // initialize permissions
        sandboxData.setPermWrite(serverFacade.isWritePermission(loginController.getSessionToken(), sandbox) || serverFacade.getUser(getSessionToken()).hasPermission(Operation.sandbox_edit));
        // Shared write is only possible on shared or workspace sandboxes, and only with write
        // permission.
        sandboxData.setPermSharedWrite(sandboxData.isPermWrite() && (sandboxData.getType() == SandboxElementType.sandbox_shared || sandboxData.getType() == SandboxElementType.sandbox_workspace) && (sandbox.getDistributionType() == DistributionType.shared || sandbox.getDistributionType() == DistributionType.workspace) );
        sandboxData.setPermExecute(serverFacade.isExecutePermission(loginController.getSessionToken(), sandbox));

        TypedTreeNode2<SandboxNodeData> sandboxNode = new TypedTreeNode<SandboxNodeData>(sandboxData.getType().name(), sandboxData, parentNode);
	    // The placeholder makes every sandbox expandable before its content is read.
	    addStorageChildren(sandbox, sandboxNode);
	    
        try {
            // A failing folder check is attached to the node but does not stop restoring the
            // expansion state.
            try {
                addFolderMessages(sandboxNode, sandbox, "");
            } catch (Exception e) {
                attachException(sandboxNode, e);
            }
            
        	if (previousNode != null) {
        		syncExpansion(sandboxNode, previousNode);
        	}
        	
        } catch (SandboxItemException e) {
    		attachException(sandboxNode, e);
    	} catch (NodeUnavailableException e) {
    		attachException(sandboxNode, e);
    	} catch (ClusterException e) {
    		Throwable cause = e.getCause();
    		
    		// The cause is shown when it is a SandboxItemException, which gives the user the
    		// underlying item error instead of the cluster wrapper.
    		if (cause instanceof SandboxItemException) {
    			attachException(sandboxNode, (SandboxItemException)cause);
    		} else {
    			attachException(sandboxNode, e);
    		}
		} catch (Exception e) {
			attachException(sandboxNode, e);
		}
    }
    
    private TypedTreeNode2<SandboxNodeData> addContainerNode(TypedTreeNode2<SandboxNodeData> parentNode, String name, boolean expanded) {
        NamedItem item = new NamedItem(name);
        // Group nodes hold a NamedItem, are not selectable and use the "container" type.
        TypedTreeNode2<SandboxNodeData> commonSandboxesNode = new TypedTreeNode<>(item, parentNode);
        commonSandboxesNode.setType(containerType);
        commonSandboxesNode.setExpanded(expanded);
        commonSandboxesNode.setSelectable(false);
        return commonSandboxesNode;
    }
	
	/**
	 * Returns the tree node containing a sandbox.
	 * 
	 * @param root the root node to start the search in
	 * @param sandbox the sandbox to find
	 * 
	 * @return the sandbox tree node, or <code>null</code> when not found
	 */
    TypedTreeNode2<SandboxNodeData> findSandboxNode(TypedTreeNode2<SandboxNodeData> root, Sandbox sandbox) {
		// Only sandbox storages are searched, and only among direct children of the given group.
		if (root == null || sandbox == null || sandbox.getStorageType() != StorageType.sandbox) {
			return null;
		}

		
		for (TypedTreeNode2<SandboxNodeData> child: root.getTypedChildren()) {
			SandboxNodeData childData = child.getTypedData();
			if (childData.isSandboxElement() && childData.getSandbox().equals(sandbox)) {
				return child;
			}
		}
		
		return null;
	}

    TypedTreeNode2<SandboxNodeData> findStorageNode(TypedTreeNode2<SandboxNodeData> root, Storage storage) {
        for (TypedTreeNode2<SandboxNodeData> child: root.getTypedChildren()) {
            SandboxNodeData childData = child.getTypedData();
            if (childData.getStorage().equals(storage)) {
                return child;
            }
        }
        
        return null;
    }
    
    /**
     * Returns the tree node representing the specified file in the specified sandbox.
     * 
     * @param root the node containing the sandbox nodes
     * @param sandbox the sandbox in which the file is stored
     * @param filePathInSandbox the path of the file
     * 
     * @return the tree node, or <code>null</code> when not found
     */
	TypedTreeNode2<SandboxNodeData> findSandboxFileNode(TypedTreeNode2<SandboxNodeData> root, Sandbox sandbox, String filePathInSandbox) {
		// The file search loads lazily loaded folders along the path.
		TypedTreeNode2<SandboxNodeData> sandboxNode = findSandboxNode(root, sandbox);
		if (sandboxNode == null || filePathInSandbox == null) {
			return null;
		}
		
		// now load lazily-loaded nodes in the path
		return findPathNode(sandboxNode, Paths.get(filePathInSandbox));
	}

    TypedTreeNode2<SandboxNodeData> findPathNode(TypedTreeNode2<SandboxNodeData> parent, Path relativePath) {
        SandboxNodeData parentData = parent.getTypedData();
        
        // base case: we are at the searched node
        if (parentData.getFilePathInSandbox() != null && Paths.get(parentData.getFilePathInSandbox()).endsWith(relativePath)) {
            return parent;
        }
        
        // here we are assuming that the tree is paged
        // so a single name mentioned in the requested file path
        // can lead to only a single item of a page
        String name;       // the current name in the requested file path
        // A page is entered only if the first name of the path lies within its name range, so at
        // most one page per level is loaded.
        if (parentData.isGroup()) {
            name = relativePath.getName(0).toString();
            // if we cannot find the name in this part of pages
            // we bail immediately
            if (!parentData.getPageInfo().contains(name)) {
                return null;
            }
            // parent is page
            // here we are certain that relativePath.getName(0)
            // can be found on the same page
            loadChildrenIfNeeded(parent);
        } else if (parentData.isSandboxElement() || parentData.isLocation()) {
            // we allow non-paged sandbox and location roots
            loadChildrenIfNeeded(parent);
        } else if (parentData.isDirectory()) {
            // parent is directory
            Path directoryName = Paths.get(parentData.getFilePathInSandbox()).getFileName();
            
            // if we cannot find the name in this sub-directory
            // we bail immediately
            if (!relativePath.startsWith(directoryName)) {
                // Reaching this point means the path has at least two names: a path equal to the
                // directory name alone already matched the endsWith check, so the subpath below is
                // never empty.
                return null;
            }
            
            // here we are certain that relativePath.getName(0)
            // can be found in the children
            loadChildrenIfNeeded(parent);
            
            // now we have to follow the path further
            relativePath = relativePath.subpath(1, relativePath.getNameCount());
        } else {
            // a file that does not match the path
            return null;
        }
        
        // Children are loaded on demand along the path only, so a search never reads unrelated
        // folders.
        for (TypedTreeNode2<SandboxNodeData> child : parent.getTypedChildren()) {
            TypedTreeNode2<SandboxNodeData> foundChild = findPathNode(child, relativePath);
            if (foundChild != null) {
                return foundChild;
            }
        }
        
        return null;
    }

	/**
	 * Attaches a message to a tree node (menu, sandbox, file item).
	 * 
	 * @param parent
	 * @param m
	 */
	private void attachMessage(TypedTreeNode2<SandboxNodeData> parent, Message m) {
		SandboxNodeData sandboxData = parent.getTypedData();

		if (sandboxData != null) {
			sandboxData.addMessage(m);
		}
	}
	
	/**
	 * Attaches an exception to a tree node (menu, sandbox, file item).
	 * 
	 * @param parent
	 * @param e
	 */
	private void attachException(TypedTreeNode2<SandboxNodeData> parent, Exception e) {
		SandboxNodeData sandboxData = parent.getTypedData();

		if (sandboxData != null) {
			sandboxData.addMessage(e);
		}
	}

    /**
     * Adds {@code page} nodes, each with at most {@link #getPageSize()} children
     * or nested pages.
     * Then it fills the {@code first} and {@code last} values of each
     * {@link SandboxNodeData.PageInfo} for display purposes.
     * 
     * @param storage
     * @param parent the node to add the pages to (directory, sandbox, location)
     * @param item the {@link SandboxItem} of the {@code parent} node, may be {@code null}
     * @param allChildNames a list of all child names of the {@code parent} node
     */
    private void addPagedItems(Storage storage, TypedTreeNode2<SandboxNodeData> parent,
            SandboxItem item, List<String> allChildNames) {
        int aggSize = getPageSize();
        // Picks the span one top-level page covers: the smallest power of the page size (100,
        // 10,000, ...) that leaves at most 100 pages. Example: 250 names give aggSize 100 and 3
        // pages; 25,000 names give 25,000 / 100 = 250 > 100, so aggSize becomes 10,000 and there
        // are 3 pages of 10,000, 10,000 and 5,000.
        while (allChildNames.size() / aggSize > getPageSize()) {    // exclude last level
            aggSize *= getPageSize();
        }
        
        int pageCount = allChildNames.size() / aggSize;
        if (allChildNames.size() % aggSize != 0) {    // round up integer division
            ++pageCount;
        }
        List<TypedTreeNode2<SandboxNodeData>> pages = new ArrayList<>(pageCount);
        for (int i = 0; i < pageCount; ++i) {
            int aggOffset = i * aggSize;
            int aggCount = aggSize;
            // The last page is cut at the end of the list, so 25,000 names give a last page of
            // 5,000, never 10,000.
            if (aggOffset + aggCount > allChildNames.size()) {
                aggCount = allChildNames.size() - aggOffset;
            }
            PageInfo pageInfo = new PageInfo(allChildNames, aggSize, aggCount, aggOffset);
            SandboxNodeData aggData = createPageData(storage, parent.getTypedData(), item, pageInfo);
            TypedTreeNode2<SandboxNodeData> page = new TypedTreeNode<SandboxNodeData>(getTypeGroup(), aggData, parent);

            // A page holding more than 100 names gets nested pages now; a page of up to 100 names
            // gets only a placeholder and fetches its items when expanded.
            if (pageInfo.getPageItemCount() > getPageSize()) {
                addPageNodes(storage, page, item, pageInfo, allChildNames);
            } else {
                addStorageChildren(storage, page);
            }
            pages.add(page);
        }

        // Labels are set after all pages exist; every page holds at least one name, because
        // pageCount only counts non-empty pages.
        fillPageLabels(pages, allChildNames);
    }

    /**
     * Adds nested page nodes for a page containing more than {@link #getPageSize()} items.
     * 
     * @return the created page nodes
     */
    private List<TypedTreeNode2<SandboxNodeData>> addPageNodes(Storage storage, TypedTreeNode2<SandboxNodeData> parent,
            SandboxItem item, PageInfo pageInfo, List<String> allChildNames) {
        int aggSize = getPageSize();
        // Same sizing rule as addPagedItems, applied to one page, so a 10,000-name page splits
        // into 100 pages of 100.
        while (pageInfo.getPageSize() / aggSize > getPageSize()) {    // exclude last level
            aggSize *= getPageSize();
        }
        
        int pageCount = pageInfo.getPageItemCount() / aggSize;
        if (pageInfo.getPageItemCount() % aggSize != 0) {
            ++pageCount;
        }
        List<TypedTreeNode2<SandboxNodeData>> pages = new ArrayList<>(pageCount);
        for (int i = 0; i < pageCount; ++i) {
            // Offsets are absolute positions in the full sorted name list, not relative to this
            // page. Example: the second 10,000 page at offset 10,000 yields nested offsets 10,000,
            // 10,100, ... 19,900.
            int aggOffset = pageInfo.getPageOffset() + i * aggSize;
            int aggCount = aggSize;
            // Clamped against the total item count, which cuts the last nested page at the end of
            // the whole list.
            if (aggOffset + aggCount > pageInfo.getTotalItemCount()) {
                aggCount = pageInfo.getTotalItemCount() - aggOffset;
            }
            PageInfo pageInfoInNode = new PageInfo(pageInfo.getAllItemNames(), aggSize, aggCount, aggOffset);
            SandboxNodeData aggData = new SandboxNodeData(storage, item, pageInfoInNode);
            TypedTreeNode2<SandboxNodeData> page = new TypedTreeNode<SandboxNodeData>(getTypeGroup(), aggData, parent);
            pages.add(page);
            
            // nested addPageNodes()
            if (pageInfoInNode.getPageItemCount() <= getPageSize()) {
                addStorageChildren(storage, page);
            } else {
                addPageNodes(storage, page, item, pageInfoInNode, allChildNames);
            }
        }

        fillPageLabels(pages, allChildNames);

        return pages;
    }

    private void fillPageLabels(List<TypedTreeNode2<SandboxNodeData>> newPages, List<String> allChildNames) {
        for (TypedTreeNode2<SandboxNodeData> node : newPages) {
            SandboxNodeData data = node.getTypedData();
            PageInfo pageInfo = data.getPageInfo();

            // The offset and the item count must stay inside allChildNames; an empty page would
            // read index offset - 1.
            String first = allChildNames.get(pageInfo.getPageOffset());
            String last = allChildNames.get(pageInfo.getPageOffset() + pageInfo.getPageItemCount() - 1);
            pageInfo.setFirstName(first);
            pageInfo.setLastName(last);

            // common prefix length + 1 or string length
            int len = commonPrefixLength(first, last);
            len = first.length() > len ? len + 1 : len;
            pageInfo.setFirstLabel(first.substring(0, len));

            // same as for first but taking the last (possibly longer) key into account
            len = commonPrefixLength(first, last);
            len = last.length() > len ? len + 1 : len;
            pageInfo.setLastLabel(last.substring(0, len));
        }
    }
    
    /**
     * Adds a placeholder child, so the node can be expanded and its content loaded lazily.
     * 
     * @param storage
     * @param parent
     */
    private void addStorageChildren(Storage storage, TypedTreeNode2<SandboxNodeData> parent) {
        // The placeholder has an empty label and inherits the parent's permissions.
        SandboxNodeData node = createItemData(storage, parent.getTypedData(), null, "");
        @SuppressWarnings("unused")
		TypedTreeNode2<SandboxNodeData> dummyNode = new TypedTreeNode<SandboxNodeData>(SandboxTreeController.placeholderType, node, parent);
    }

    private int commonPrefixLength(String first, String last) {
        int i = 0;
        // Characters are compared without case, matching the case-insensitive sort of page names.
        int max = Math.min(first.length(), last.length());
        while (i < max 
                && Character.toLowerCase(first.charAt(i)) == Character.toLowerCase(last.charAt(i)))
            ++i;
        return i;
    }

	/**
	 * Synchronizes expansion states of a new tree node with the corresponding node found under an old tree node.
	 * 
	 * @param newNode the new node
	 * @param oldRootNode the old node to search the corresponding node in
	 */
	private void syncExpansion(TypedTreeNode2<SandboxNodeData> newNode, TypedTreeNode2<SandboxNodeData> oldRootNode) {
		SandboxNodeData newNodeData = newNode.getTypedData();
		
		TypedTreeNode2<SandboxNodeData> oldNode = null;			// corresponding node in the old tree
		
		if (newNodeData.isDirectory() || newNodeData.isSandboxElement() || newNodeData.isLocation() 
		        || newNodeData.isGroup()) {
			// ordinary folder (directory, sandbox, shared sandbox, explicitly partitioned sandbox, local sandbox
			
			
			if (newNodeData.isSandboxElement()) {						// locate a sandbox in previous tree
				oldNode = findSandboxNode(oldRootNode, newNodeData.getSandbox());
			} else {							        // locate a folder by its path in a sandbox
			    SandboxNodeData rootData = oldRootNode.getTypedData();
			    // Children of the _locations directory are locations, so they are matched by
			    // storage rather than by path.
			    if (rootData.isDirectory() && "_locations".equals(rootData.getSandboxItem().getName())) {
			        oldNode = findStorageNode(oldRootNode, newNodeData.getStorage());
			    } else {
			        oldNode = findPathNode(oldRootNode, Paths.get(newNodeData.getFilePathInSandbox() == null ? "" : newNodeData.getFilePathInSandbox()));
			    }
            }
			
			if (oldNode != null) {
				// Permissions copied from the old node overwrite the ones inherited on creation.
				copyPermissions(newNodeData, oldNode.getTypedData());		// make sure all permissions are up to date
			}
				
			// Only folders that were open before are reloaded, and their children are matched
			// recursively against the old node's subtree.
			if (oldNode != null && oldNode.isExpanded()) {				// the old node was expanded -> expand the new node and load its children
				newNode.setExpanded(true);
	            loadChildrenIfNeeded(newNode);
				for (TypedTreeNode2<SandboxNodeData> child: newNode.getTypedChildren()) {
					syncExpansion(child, oldNode);
				}
			} else {		// add dummy node for lazy loading (the JSF handler onNodeExpand() gets invoked)
				// A closed directory gets a placeholder only if it has content, so empty folders
				// show no expand toggle.
				if (newNodeData.isDirectory()
						&& serverFacade.getSandboxItemNames(loginController.getSessionToken(), newNodeData.getStorage(), newNodeData.getFilePathInSandbox()).size() > 0) {
					addStorageChildren(newNodeData.getStorage(), newNode);
				}
			}
		}
	}

	/**
	 * Adds the folder (directory, sandbox, local sandbox, shared sandbox, explicitly partitioned sandbox) specific messages to the parent node,
	 * which can tell whether the folder can be initialized or not.
	 * 
	 * @param parent the parent node
	 * @param storage the storage with the folder
	 * @param folderPath the path of the folder in the storage
	 * 
	 * @throws NodeUnavailableException
	 */
    private void addFolderMessages(TypedTreeNode2<SandboxNodeData> parent, Storage storage, String folderPath) throws NodeUnavailableException {
		Response<?> response = serverFacade.checkFolderContent(loginController.getSessionToken(), storage.getCode(), folderPath);
		
		if (response.getMessages() != null) {
			for (Message m: response.getMessages()) {
				attachMessage(parent, m);
			}
		}
	}
    
    /**
     * Loads the node's children from the appropriate source.
     * 
     * @param root
     * @param storage
     * @param path
     * @throws SandboxItemException
     */
    private void loadNodeChildren(TypedTreeNode2<SandboxNodeData> root, Storage storage, String path) throws SandboxItemException {
        SandboxNodeData data = root.getTypedData();

        // Pages are not folders on the server, so they get no folder messages.
        if (!data.isGroup()) {
            // groups get no folder messages
            try {
                addFolderMessages(root, storage, path);
            } catch (NodeUnavailableException e) {
                data.addMessage(e);
            }
        }

        
        if (data.isGroup()) {       // page of items
            addPageItems(root, storage, path, data);
        } else if (data.isSandboxElement() || data.isLocation() || data.isDirectory()) {
            // The _locations directory shows the sandbox locations instead of its file content.
            if (data.isDirectory() && "_locations".equals(data.getSandboxItem().getName())) {        // the _locations directory
                addLocationNodes(root, storage);
            } else {
                addFolderItems(root, storage, path, data);
            }
        }
    }
    
    private void addFolderItems(TypedTreeNode2<SandboxNodeData> parent, Storage storage, String path, SandboxNodeData parentData) {
        try {
            // server.getSandboxItemNames() can deliver very long lists
            Collection<String> allChildNamesCollection = serverFacade.getSandboxItemNames(loginController.getSessionToken(), storage, path);
            // An empty folder gets no children; the caller still marks it loaded, so it is not
            // read again.
            if (allChildNamesCollection.size() == 0) {
                return;
            }
            
            // Paging starts above 100 names; exactly 100 are still shown directly.
            if (allChildNamesCollection.size() > getPageSize()) {
                String[] allChildNamesArray = allChildNamesCollection.toArray(new String[allChildNamesCollection.size()]);
                // Drops the reference so only the array holds the possibly very long name list.
                allChildNamesCollection = null;
                // Pages refer to positions in this case-insensitive order, and the page labels
                // rely on it.
                Arrays.sort(allChildNamesArray, String.CASE_INSENSITIVE_ORDER);
                List<String> allChildNames = Collections.unmodifiableList(Arrays.asList(allChildNamesArray));
                addPagedItems(storage, parent, parentData.getSandboxItem(), allChildNames);
            } else {     // no paging needed, just show rest of sandboxItems as leaves
                
                SandboxItem[] items = serverFacade.getFolderContent(
                        loginController.getSessionToken(), 
                        storage.getCode(), 
                        path);
                
                for (SandboxItem item: items) {
                    SandboxNodeData childData = createItemData(storage, parent.getTypedData(), item, item.getName());
                    
                    TypedTreeNode2<SandboxNodeData> itemNode = new TypedTreeNode<SandboxNodeData>(childData.getType().name(), childData, parent);
                    
                    
                    // The extra name listing decides whether the child folder needs a placeholder
                    // to be expandable.
                    if (item.isDirectory() && serverFacade.getSandboxItemNames(loginController.getSessionToken(), storage, item.getPath()).size() > 0) {
                        addStorageChildren(storage, itemNode);		// the folder is not empty -> add the first level child as a placeholder
                    }
                }
            }
        } catch (Exception e) {
            parentData.addMessage(e);
        }
    }
    
    /**
     * Adds children representing locations at the level of the root directory {@code _locations} in a sandbox.
     * 
     * @param root
     * @param storage
     */
    private void addLocationNodes(TypedTreeNode2<SandboxNodeData> root, Storage storage) {
        List<SandboxLocation> locations = storage.getSandbox().getLocations();
        
        // Locations are listed only with partitioning enabled; otherwise _locations expands to
        // nothing.
        if (requestScopeController.isPartitioningEnabled() && locations != null && !locations.isEmpty()) {
            for (SandboxLocation l: locations) {
                String rootPath =  l.getRootPath();
                if (requestScopeController.isClusterEnabled()) {
                    // In a cluster the label is prefixed by the node id, as "<nodeId> -
                    // <rootPath>".
                    rootPath = l.getNodeId() + " - " + rootPath;
                }
                SandboxNodeData locationData = createItemData(l, root.getTypedData(), null, rootPath);
                
                TypedTreeNode2<SandboxNodeData> partitionNode = new TypedTreeNode<SandboxNodeData>(locationData.getType().name(), locationData, root);
                try {
                    addFolderMessages(partitionNode, l, "");
                    addStorageChildren(l, partitionNode);
                } catch (Exception e) {
                    attachException(partitionNode, e);
                }
            }
        }
    }
    
    private void addPageItems(TypedTreeNode2<SandboxNodeData> parent, Storage storage, String path, SandboxNodeData parentData) {
        PageInfo pageInfo = parentData.getPageInfo();
        // Pages above the limit are not fetched here; only leaf pages of up to 100 items query the
        // server.
        if (pageInfo.getPageItemCount() > getPageSize()) {
            return;     // sanity check
        }
        
        try {
            // The page's offset and count select its slice of the folder listing on the server.
            SandboxItem[] items = serverFacade.getSandboxItems(loginController.getSessionToken(), 
                    storage, path, pageInfo.getPageOffset(), pageInfo.getPageItemCount());
            
            for (SandboxItem item: items) {
                SandboxNodeData childData = createItemData(storage, parent.getTypedData(), item, item.getName());
                
                TypedTreeNode2<SandboxNodeData> childNode = new TypedTreeNode<SandboxNodeData>(childData.getType().name(), childData, parent);
                
                if (item.isDirectory() && serverFacade.getSandboxItemNames(loginController.getSessionToken(), storage, item.getPath()).size() > 0) {
                    addStorageChildren(storage, childNode);	
                }
            }
        } catch (Exception e) {
            parentData.addMessage(e);
        }
    }

    private void loadChildrenIfNeeded(TypedTreeNode2<SandboxNodeData> parent) {
        SandboxNodeData data = parent.getTypedData();
        
        // The placeholder is removed before loading, so it never appears beside the real children.
        if ((data.isDirectory() || data.isSandboxElement() || data.isLocation() || data.isGroup())
                && !data.isChildrenLoaded()) {
            parent.getChildren().clear();		// clear the dummy node
            String path = data.getFilePathInSandbox();
            // A null path stands for the storage root.
            loadNodeChildren(parent, data.getStorage(), path == null ? "" : path);
            data.setChildrenLoaded(true);
        }
    }

    private TypedTreeNode2<SandboxNodeData> asSandboxNode(TreeNode<?> treeNode) {
		if (treeNode instanceof TypedTreeNode2<?>) {
			return (TypedTreeNode2<SandboxNodeData>) treeNode;
		}
		else {
			return null;
		}
	}

	public TypedTreeNode2<SandboxNodeData> getTreeData() {
		// The tree is built on first access; the tree fields are transient, so this also runs
		// after deserialization.
		if (treeData == null) {			// only for the first time
			treeData = buildTree(null, null);
		}
		
		return treeData;
	}
	
	/** 
	 * Selects the tree node representing the specified sandbox.
	 * 
	 * @param sandbox
	 */
	public void setSandboxAsSelected(Sandbox sandbox) {
	    // Only the direct children of the matching group are searched.
	    for (TypedTreeNode2<SandboxNodeData> child : getParentContainer(sandbox).getTypedChildren()) {
	        SandboxNodeData childData = child.getTypedData();
	        if (sandbox.equals(childData.getSandbox())) {
	            child.setSelected(true);
	            selectedNode = child;
	            selectedElement = childData;
	            break;
	        }
	    }	
	}

	public TypedTreeNode2<SandboxNodeData> getSelectedNode() {
		return selectedNode;
	}

	public void setSelectedNode(TypedTreeNode2<SandboxNodeData> selectedNode) {
		this.selectedNode = selectedNode;
	}
	
	public int getPageSize() {
		return pageSizeLimit;
	}
	
	public String getTypeSandboxWorkspace() {
		return SandboxElementType.sandbox_workspace.name();
	}
	
	public String getTypeSandboxShared() {
		return SandboxElementType.sandbox_shared.name();
	}

	public String getTypeSandboxPartitioned() {
		return SandboxElementType.sandbox_partitioned.name();
	}

	public String getTypeSandboxLocal() {
		return SandboxElementType.sandbox_local.name();
	}

	public String getTypeLocationPartitioned() {
		return SandboxElementType.location_partitioned.name();
	}

	public String getTypeLocationLocal() {
		return SandboxElementType.location_local.name();
	}
	
	public String getTypeDirectory() {
		return SandboxElementType.directory.name();
	}
	
	public String getTypeGroup() {
		return SandboxElementType.group.name();
	}

	public String getTypeFile() {
		return SandboxElementType.file.name();
	}

	public String getTypeGraph() {
		return SandboxElementType.graph.name();
	}

	public String getTypeSubgraph() {
		return SandboxElementType.subgraph.name();
	}

	public String getTypeJobflow() {
		return SandboxElementType.jobflow.name();
	}

	public String getTypeRestjob() {
		return SandboxElementType.restjob.name();
	}

	public String getTypeMetadata() {
		return SandboxElementType.metadata.name();
	}
	
	public String getTypeWranglerJob() {
		return SandboxElementType.wrangler_job.name();
	}

	public String getTypeWranglerSource() {
		return SandboxElementType.wrangler_source.name();
	}

	public String getTypeWranglerTarget() {
		return SandboxElementType.wrangler_target.name();
	}
	
	public String getTypeContainer() {
	    return containerType;
	}
	
	public SandboxNodeData getSelectedElement() {
		return selectedElement;
	}
	
	public void setSelectedElement(SandboxNodeData selectedElement) {
		this.selectedElement = selectedElement;
	}
	
	/**
	 * @return the name of the sandbox of the current sandbox element, the code of its storage if it is not a sandbox,
	 *         or {@code null}, if there is none
	 */
    public String getSelectedStorageName() {
		// A sandbox is looked up again and its name returned; any other storage returns its code.
		if (selectedElement != null && selectedElement.getStorage().getCode() != null) {
			try {
			    if (selectedElement.getStorage().getStorageType() == StorageType.sandbox) {
			        Storage sandbox = serverFacade.getSandbox(loginController.getSessionToken(), selectedElement.getSandbox().getCode());
			        return sandbox != null ? sandbox.getName() : null;
			    } else {
			        Storage sandbox = serverFacade.getStorage(loginController.getSessionToken(), selectedElement.getStorage().getCode());
                    return sandbox != null ? sandbox.getCode() : null;
                }
			} catch (SandboxNotFoundException e) {
			    messagesBean.addMessage(e);
			}
		}
		
		return null;
	}
	
	private SandboxNodeData createItemData(Storage storage, SandboxNodeData parentData, SandboxItem item, String label) {
	    SandboxNodeData newData = new SandboxNodeData(storage, item, label);
	    copyPermissions(parentData, newData);
	    return newData;
	}

    private SandboxNodeData createPageData(Storage storage, SandboxNodeData parentData, SandboxItem item,
            PageInfo pageInfo) {
        SandboxNodeData newData = new SandboxNodeData(storage, item, pageInfo);
        copyPermissions(parentData, newData);
        return newData;
    }

    private void copyPermissions(SandboxNodeData dataFrom, SandboxNodeData dataTo) {
        dataTo.setPermWrite(dataFrom.isPermWrite());
        dataTo.setPermExecute(dataFrom.isPermExecute());
        // Writing real directory content is allowed only for directories other than the virtual
        // _locations directory.
        dataTo.setPermDirectoryNotVirtualWrite(dataTo.isDirectory() && !"_locations".equals(dataTo.getSandboxItem().getName()) && dataFrom.isPermWrite());
    }
	
	@Resource
	public void setLoginController(LoginController loginController) {
		this.loginController = loginController;
	}
	
	/**
     * Expands the {@code container} tree folder that holds the specified sandbox.
     * 
     * @param sandbox
     */
    public void expandParentNode(Sandbox sandbox) {
        getParentContainer(sandbox).setExpanded(true);
    }
    
    public void collapseSandboxes() {
        // Group nodes keep their own state; only their contents are collapsed.
        collapseNodes(commonSandboxesNode);
        collapseNodes(workspacesNode);
    }

    /**
     * The root itself keeps its state; every node below it is collapsed.
     */
    private void collapseNodes(TypedTreeNode2<SandboxNodeData> root) {
        if (root != null) {
            for (TypedTreeNode2<SandboxNodeData> node : root.getTypedChildren()) {
                node.setExpanded(false);
                collapseNodes(node);
            }
        }
    }
}
