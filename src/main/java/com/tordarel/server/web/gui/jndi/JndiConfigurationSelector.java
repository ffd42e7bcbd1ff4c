/*
 * Builds and browses a tree of JNDI bindings for a GUI dialog, using the settings held in
 * JndiConfigurationBean. loadTree opens an InitialContext, lists either the root or the configured
 * starting context, and gives each subcontext a single placeholder child. Expanding, expand-all,
 * depth expansion and name selection all call clearPlaceholder, which swaps the placeholder for
 * the real listing. A chosen entry is handed back by evaluating the EL method expression
 * #{selectionTarget.selectionAction}. Errors are collected as messages: they are attached to the
 * tree entry they concern, or else stored on this bean or forwarded to the shared messages bean.
 */
package com.tordarel.server.web.gui.jndi;

import com.tordarel.server.web.gui.BaseController;
import com.tordarel.server.web.gui.tree.JndiEntry;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.resp.JndiNode;
import com.tordarel.server.worker.commons.jndi.JndiHelper;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.annotation.Resource;
import javax.faces.context.FacesContext;
import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.http.HttpSessionBindingEvent;

import org.jetel.util.string.UnicodeBlanks;
import org.primefaces.event.NodeExpandEvent;
import org.primefaces.event.NodeSelectEvent;
import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.TreeNode;

public class JndiConfigurationSelector extends BaseController {
	
	private static final String CHILDREN_LOADING_ERROR_KEY = "MSG_JNDI_ERROR_CHILDREN_LOADING_1";
	private static final String NO_OBJECTS_KEY = "MSG_JNDI_NO_OBJECTS_FOUND";
	/**
	 * Counts the invisible root as one level, so the root, its children and its grandchildren are
	 * expanded, and their placeholders are loaded.
	 */
	private static final int MAX_EXPAND_DEPTH = 3;
	
	/** placeholder for preserving non-loaded children - required for lazy loading */
	private static final JndiEntry PLACEHOLDER_DATA = new JndiEntry();
	
	private JndiConfigurationBean jndiConfiguration;
	
	private TreeNode<JndiEntry> rootNode;
	private TreeNode<JndiEntry> selectedNode;
	
	/**
	 * One context per loaded tree; it is closed before each reload and used by addChildren for
	 * every listing.
	 */
	private InitialContext currentContext;
	private JndiEntry selection;
	
	private boolean settingsOpen;

	private List<Message> messages = new ArrayList<>();
	/**
	 * When true, page-level messages stay in the messages list; when false, they go to the
	 * inherited messagesBean.
	 */
	private boolean storeMessages = true; 

	
	private String selectionTarget;
	private String selectionAction;
	
	/**
	 * Read-once value: its getter clears it.
	 */
	private String selectionRefreshTarget;
	
	public void init() {
	}
	
	/**
	 * Clears any earlier selection. The tree is built only on the first call; later calls collapse
	 * and deselect the existing tree instead of re-querying JNDI, then re-expand it to the default
	 * depth.
	 */
	public void prepare() {
		selectedNode = null;
		selection = null;
		if (rootNode == null) {
			loadTree();
		} else {
			collapseRecursively(rootNode);
		}
		expandToDepth(rootNode, MAX_EXPAND_DEPTH);
	}
	
	/**
	 * Returning null keeps JSF on the same view.
	 */
	public String reload() {
		loadTree();
		expandToDepth(rootNode, MAX_EXPAND_DEPTH);
		return null;
	}
	
	/**
	 * Reset restores the container's default starting context before the tree is rebuilt.
	 */
	public String resetAndReload() {
		jndiConfiguration.reset();
		reload();
		return null;
	}

	public void onNodeSelect(NodeSelectEvent event) {
		TreeNode<?> node = event.getTreeNode();
		if (node.getData() instanceof JndiEntry) {
			selection = (JndiEntry) node.getData();
		}
	}
	
	/**
	 * Loads a subcontext's children on first expansion; later expansions find no placeholder and
	 * do nothing.
	 */
	public void onNodeExpand(NodeExpandEvent event) {
		clearPlaceholder(event.getTreeNode());
	}
	
	private void loadTree() {
		try {
			// Old messages are dropped so only this load's errors are shown.
			messages.clear();
			
			closeContext();
			// The root is replaced before the context is created, so rootNode is an empty tree
			// rather than null if creation fails.
			rootNode = new DefaultTreeNode();
			createInitialContext();
			
			if (!UnicodeBlanks.isBlank(jndiConfiguration.getStartingContext())
					&& !JndiConfigurationBean.EMPTY_VALUE.equals(jndiConfiguration.getStartingContext())) {

				// The starting context is looked up relative to the initial context and shown as a
				// single top node whose path is the starting context, so child paths become
				// startingContext/name.
				Object startingContextValue = currentContext.lookup(jndiConfiguration.getStartingContext());
				if (startingContextValue instanceof Context) {
					JndiEntry rootJndiEntry = JndiEntry.createNodeInstance(jndiConfiguration.getStartingContext());
					rootJndiEntry.setPath(jndiConfiguration.getStartingContext());
					DefaultTreeNode startingContextNode = new DefaultTreeNode(rootJndiEntry.getType(), rootJndiEntry, rootNode);
					rootNode.getChildren().add(startingContextNode);
					addChildren(jndiConfiguration.getStartingContext(), startingContextNode);
				} else {
					addMessage(Message.createKeyMsg(Response.MessageType.error, "MSG_JNDI_STARTING_CONTEXT_NOT_CONTEXT"));
				}
			} else {
				addChildren("", rootNode);
			}
			
		} catch (Exception | LinkageError e) {
			// LinkageError is caught too, so class-loading failures appear as a tree-loading
			// message instead of escaping the page action.
			addMessage(Message.createKeyMsg(Response.MessageType.error, "MSG_JNDI_TREE_LOADING_ERROR", e));
		}
	}

	private void createInitialContext() throws NamingException {
		// Only non-blank settings are put into the environment; InitialContext supplies its usual
		// defaults for any key left out.
		Properties props = new Properties();
		if (!UnicodeBlanks.isBlank(jndiConfiguration.getInitialContextFactoryClass())) {
			props.setProperty(Context.INITIAL_CONTEXT_FACTORY, jndiConfiguration.getInitialContextFactoryClass());
		}
		if (!UnicodeBlanks.isBlank(jndiConfiguration.getProviderUrl())) {
			props.setProperty(Context.PROVIDER_URL, jndiConfiguration.getProviderUrl());
		}
		if (!UnicodeBlanks.isBlank(jndiConfiguration.getPrincipal())) {
			props.setProperty(Context.SECURITY_PRINCIPAL, jndiConfiguration.getPrincipal());
		}
		if (!UnicodeBlanks.isBlank(jndiConfiguration.getCredentials())) {
			props.setProperty(Context.SECURITY_CREDENTIALS, jndiConfiguration.getCredentials());
		}
		if (jndiConfiguration.getSecurityLevel() != null) {
			props.setProperty(Context.SECURITY_AUTHENTICATION, jndiConfiguration.getSecurityLevel().name());
		}

		currentContext = new InitialContext(props);
	}
	
	private void clearPlaceholder(TreeNode<JndiEntry> nodeObj) {
		// Runs only for context entries whose sole child is the shared placeholder, compared by
		// identity. The placeholder is removed before loading so it never sits beside the real
		// children.
		if (nodeObj.getData() instanceof JndiEntry && nodeObj.getData().getElementType() == JndiNode.NodeType.CONTEXT) {
			/* placeholder for unloaded nodes is first child of node --> check if first child is placeholder */
			if (nodeObj.getChildCount() == 1 && PLACEHOLDER_DATA == nodeObj.getChildren().get(0).getData()) {
				nodeObj.getChildren().remove(0);
				loadChildren(nodeObj);
			}
		}
	}
	
	/**
	 * Only entries created from a Context binding have a context set; addChildren lists by the
	 * node's stored path, and the name is used only in error messages.
	 */
	private void loadChildren(TreeNode<JndiEntry> nodeObj) {
		if (nodeObj.getData() instanceof JndiEntry) {
			JndiEntry nodeEntry = nodeObj.getData();
			try {
				if (nodeEntry.getContext() != null) {
					addChildren(nodeEntry.getName(), nodeObj);
				}
			} catch (Exception | LinkageError e) {
				Message msg = Message.createKeyMsg(Response.MessageType.error, CHILDREN_LOADING_ERROR_KEY, e).addParam(nodeEntry.getPath());
				nodeEntry.addMessage(msg);
			}
		}
	}
	
	/**
	 * Lists the bindings under the node's path, or under "" for the data-less root. For each
	 * binding it adds one child: a context entry with a placeholder child, or a leaf with its
	 * class name and node type. A failure on one binding is recorded on the parent entry and
	 * skipped; a failure of the whole listing goes to the entry or to the page messages.
	 */
	private void addChildren(String name, TreeNode<JndiEntry> node) {
		try {
			String contextPath = "";
			if (node != null && node.getData() instanceof JndiEntry) {
				contextPath = node.getData().getPath();
			}

			Enumeration<?> listBindings = currentContext.listBindings(contextPath);
			
			boolean noObjectFound = true;
			while (listBindings.hasMoreElements()) {
				noObjectFound = false;

				Binding binding = null;
				try {
					binding = (Binding) listBindings.nextElement();
				} catch (Exception | LinkageError e) {
					if (node.getData() instanceof JndiEntry) {
						node.getData().addMessage(Message.createKeyMsg(Response.MessageType.warn,
								CHILDREN_LOADING_ERROR_KEY, e).addParam(name));
					}
					continue;
				}
				if (binding == null) {
					continue;
				}

				DefaultTreeNode<JndiEntry> child = new DefaultTreeNode<>();
				JndiEntry entry;
				if (binding.getObject() instanceof Context) {
					entry = JndiEntry.createNodeInstance(binding.getName());
					entry.setContext((Context) binding.getObject());
					// The placeholder makes the node expandable before its children are listed.
					child.getChildren().add(new DefaultTreeNode(PLACEHOLDER_DATA));

				} else {
										
					entry = JndiEntry.createLeafInstance(binding.getName(), binding.getClassName(), 
							JndiHelper.getObjectNodeType(binding.getObject()));

				}
				
				// path config
				if (UnicodeBlanks.isBlank(contextPath)) {
					entry.setPath(binding.getName());
				} else {
					entry.setPath(contextPath + '/' + binding.getName());
				}
				
				child.setType(entry.getType());
				child.setData(entry);
				child.setParent(node);
				node.getChildren().add(child);
			}
			// The no-objects warning is raised only for the data-less root node; an empty
			// subcontext just has no children.
			if (noObjectFound && node.getData() == null) {
				addMessage(Message.createKeyMsg(Response.MessageType.warn, NO_OBJECTS_KEY));
			}
  
		} catch (Exception | LinkageError e) {
			Message msg = Message.createKeyMsg(Response.MessageType.warn, CHILDREN_LOADING_ERROR_KEY, e).addParam(name);
			if (node.getData() instanceof JndiEntry) {
				node.getData().addMessage(msg);
			} else {
				addMessage(msg);
			}
		}
	}
	
	/**
	 * Method call on selection
	 */
	public String fireSelection() {
		// A node selected through the tree binding takes precedence over the entry stored by
		// onNodeSelect.
		if (selectedNode != null && selectedNode.getData() instanceof JndiEntry) {
			selection = selectedNode.getData();
		}
		if (selectionTarget != null && selectionAction != null) {
			// Each part must be a Java identifier, so the built expression can only be a plain
			// reference such as #{form.bean.pick}. It is invoked with no arguments, and its String
			// result is ignored.
			if (!isPropertyPath(selectionTarget) || !isIdentifier(selectionAction)) {
				throw new IllegalStateException("Invalid selection target or action.");
			}
			FacesContext context = FacesContext.getCurrentInstance();
			context.getApplication().getExpressionFactory()
					.createMethodExpression(context.getELContext(), 
							"#{" + selectionTarget + "." + selectionAction + "}", String.class, new Class<?>[0])
					.invoke(context.getELContext(), new Object[0]);
		} else {
			throw new IllegalStateException("Cannot fire selection when no target is set.");
		}
		
		return null;
	}
	
	private static boolean isPropertyPath(String path) {
		// The limit -1 keeps empty parts, so "bean." or "a..b" produce an empty string and fail
		// the identifier check.
		for (String part : path.split("\\.", -1)) {
			if (!isIdentifier(part)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Uses Java identifier rules: "1bean" fails on its first character, and "my-bean" fails at
	 * '-'.
	 */
	private static boolean isIdentifier(String name) {
		if (name.isEmpty() || !Character.isJavaIdentifierStart(name.charAt(0))) {
			return false;
		}
		for (int i = 1; i < name.length(); i++) {
			if (!Character.isJavaIdentifierPart(name.charAt(i))) {
				return false;
			}
		}
		return true;
	}
	
	public String expandAll() {
		if (rootNode != null) {
			expandRecursively(rootNode);
		}
		return null;
	}
	
	/**
	 * Loads the placeholder before the loop, so newly loaded children are visited too; this walks
	 * every reachable subcontext.
	 */
	private void expandRecursively(TreeNode<JndiEntry> node) {
		node.setExpanded(true);
		clearPlaceholder(node);
		for (TreeNode<JndiEntry> child : node.getChildren()) {
			expandRecursively(child);
		}
	}
	
	public String collapseAll() {
		collapseRecursively(rootNode);
		return null;
	}
	
	/**
	 * Also clears selection flags, which prepare relies on when it reuses an existing tree.
	 */
	private void collapseRecursively(TreeNode<JndiEntry> node) {
		node.setExpanded(false);
		node.setSelected(false);
		for (TreeNode<JndiEntry> child : node.getChildren()) {
			collapseRecursively(child);
		}
	}
	
	/**
	 * For example, depth 3 marks the root, then its children at 2 and grandchildren at 1; nodes
	 * reached at 0 are left untouched.
	 */
	private void expandToDepth(TreeNode<JndiEntry> node, int depth) {
		if (node != null && depth > 0) {
			node.setExpanded(true);
			clearPlaceholder(node);
			for (TreeNode<JndiEntry> child : node.getChildren()) {
				expandToDepth(child, depth - 1);
			}
		}
	}
	
	private void closeContext() {
		if (currentContext != null) {
			try {
				currentContext.close();
				// The field is cleared only after a successful close; on failure the old context
				// stays referenced until loadTree replaces it.
				currentContext = null;
			} catch (NamingException e) {
				LOG.warn("Could not close current JNDI context.", e);
			}
		}
	}
	
	private void addMessage(Message message) {
		if (storeMessages) {
			messages.add(message);
		} else {
			messagesBean.addMessage(message);
		}
	}
	
	@Override
	public void valueBound(HttpSessionBindingEvent event) {
		closeContext();
	}
	
	public void setSelectedName(String name) {
		if (rootNode != null && !UnicodeBlanks.isBlank(name)) {
			for (TreeNode<JndiEntry> child : rootNode.getChildren()) {
				selectByName(child, name);
			}
		}
	}
	
	/**
	 * Descends only into entries whose path is a prefix of the requested name, loading and
	 * expanding them on the way. For "jdbc/ds", node "jdbc" is loaded and expanded, then its child
	 * "jdbc/ds" is selected.
	 */
	private void selectByName(TreeNode<JndiEntry> node, String name) {
		if (node.getData() instanceof JndiEntry) {
			JndiEntry entry = node.getData();
			if (name.equals(entry.getPath())) {
				node.setSelected(true);
				selectedNode = node;
			} else if (name.startsWith(entry.getPath())) { 
				/* one of child nodes is expected to be searched node */
				clearPlaceholder(node);
				if (node.getChildCount() > 0) {
					node.setExpanded(true);
					for (TreeNode<JndiEntry> child : node.getChildren()) {
						selectByName(child, name);
					}
				}
			}
		}
	}
	
	public InitialContext getCurrentContext() {
		return currentContext;
	}

	public JndiConfigurationBean getJndiConfiguration() {
		return jndiConfiguration;
	}
	
	public List<Message> getMessages() {
		// Reads from the same store that addMessage writes to under the current storeMessages
		// setting.
		return storeMessages ? messages : messagesBean.getMessages();
	}
	
	public JndiEntry getSelection() {
		return selection;
	}
	
	public TreeNode<JndiEntry> getRootNode() {
		return rootNode;
	}

	public TreeNode<JndiEntry> getSelectedNode() {
		return selectedNode;
	}
	
	public void setSelectedNode(TreeNode<JndiEntry> selectedNode) {
		this.selectedNode = selectedNode;
	}
	
	public String getSelectionTarget() {
		return selectionTarget;
	}

	public void setSelectionTarget(String selectionTarget) {
		this.selectionTarget = selectionTarget;
	}
	
	public String getSelectionAction() {
		return selectionAction;
	}

	public void setSelectionAction(String selectionAction) {
		this.selectionAction = selectionAction;
	}
	
	public String getSelectionRefreshTarget() {
		String target = selectionRefreshTarget;
		// A second call returns null until the target is set again.
		selectionRefreshTarget = null; // one time usage
		return target;
	}
	
	public void setSelectionRefreshTarget(String selectionRefreshTarget) {
		this.selectionRefreshTarget = selectionRefreshTarget;
	}
	
	public boolean isSettingsOpen() {
		return settingsOpen;
	}
	
	public void setSettingsOpen(boolean settingsOpen) {
		this.settingsOpen = settingsOpen;
	}
	
	public boolean isStoreMessages() {
		return storeMessages;
	}
	
	public void setStoreMessages(boolean storeMessages) {
		this.storeMessages = storeMessages;
	}
	
	@Resource
	public void setJndiConfiguration(JndiConfigurationBean jndiConfiguration) {
		this.jndiConfiguration = jndiConfiguration;
	}
}
