/*
 * Backs the sandbox browser page as a JSF controller: it reacts to tree selection, tab, upload and
 * form events, calls the server facade, and reports results through messagesBean. The selected
 * tree node and its data live in SandboxTreeController, and every getter here reads the selection
 * from it. Per-selection data (file text, job config lists, OAuth2 connections, workspace configs,
 * classpath trees) is loaded lazily into fields, where null means "not loaded yet".
 * resetSelectionState and clearFileState set those fields back to null when the selection changes
 * or data is saved. Sandbox editing works on changeableSandbox, a clone of the selected sandbox,
 * so edits reach the server only through the update, save and permission actions.
 */
package com.tordarel.server.web.gui;

import com.tordarel.commons.utils.ExceptionUtils;
import com.tordarel.server.dataservice.RestJobConfiguration;
import com.tordarel.server.facade.api.commands.SuspendCommand;
import com.tordarel.server.facade.api.exceptions.CloverSecurityException;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.listing.DataServiceJobFilter;
import com.tordarel.server.facade.api.listing.JobConfigFilter;
import com.tordarel.server.facade.api.misc.Operation;
import com.tordarel.server.facade.api.resp.Classpath;
import com.tordarel.server.facade.api.resp.Classpath.ClasspathEntry;
import com.tordarel.server.facade.api.resp.Classpath.ClasspathEntryGroup;
import com.tordarel.server.facade.api.resp.InputStreamHandler;
import com.tordarel.server.facade.api.resp.LocalInternalStatus;
import com.tordarel.server.facade.api.resp.NodeInfoHolder;
import com.tordarel.server.facade.api.resp.SandboxItem;
import com.tordarel.server.inspector.JobInspector;
import com.tordarel.server.persistent.DataServiceJob;
import com.tordarel.server.persistent.JobConfig;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.Sandbox.DistributionType;
import com.tordarel.server.persistent.SandboxLocation;
import com.tordarel.server.persistent.SandboxPermission.PermissionType;
import com.tordarel.server.persistent.Storage;
import com.tordarel.server.persistent.User;
import com.tordarel.server.persistent.UserGroup;
import com.tordarel.server.persistent.comparator.UserComparator;
import com.tordarel.server.persistent.jaxb.CloverServerConfiguration;
import com.tordarel.server.persistent.jaxb.ConfigurationExportOptions;
import com.tordarel.server.utils.PropertyResolverHelper;
import com.tordarel.server.utils.ServerConfigurationUtils;
import com.tordarel.server.utils.Utils;
import com.tordarel.server.web.gui.SandboxTreeController.SandboxElementType;
import com.tordarel.server.web.gui.listener.AbstractChangeListener;
import com.tordarel.server.web.gui.tree.ClasspathItem;
import com.tordarel.server.web.gui.tree.PermissionRow;
import com.tordarel.server.web.gui.tree.SandboxNodeData;
import com.tordarel.server.web.gui.tree.TypedTreeNode;
import com.tordarel.server.web.gui.tree.TypedTreeNode2;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;
import com.tordarel.server.worker.commons.facade.api.Response.ResponseType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.faces.context.FacesContext;
import javax.faces.event.AjaxBehaviorEvent;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;
import javax.xml.bind.JAXBException;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.jetel.exception.OAuth2ConnectionInfo;
import org.jetel.jobconfig.PropertyKey;
import org.jetel.util.json.JsonUtils;
import org.jetel.util.string.StringUtils;
import org.jetel.util.string.UnicodeBlanks;
import org.primefaces.PrimeFaces;
import org.primefaces.component.tabview.TabView;
import org.primefaces.component.tree.Tree;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.event.NodeSelectEvent;
import org.primefaces.event.TabChangeEvent;
import org.primefaces.model.TreeNode;
import org.primefaces.model.file.UploadedFile;

/**
 * Controller handles sandboxes.
 */
public class SandboxController extends SandboxPermissionEditor implements CloseDetailAction, NewFormAware, Serializable {

	private static final long serialVersionUID = -4959950419811439547L;

	public static final String sandboxCtrlBeanName = "sandboxCtrl";
	/**
	 * actionDisplayFileInTree and actionDisplaySandboxInTree append ?faces-redirect=true to this
	 * path, so JSF answers with a browser redirect to the page rather than a forward.
	 */
	public static final String sandboxesPagePath = "/gui/sandboxes.xml";
	/**
	 * Tab ids of the sandbox detail panel. onSandboxTabChange compares incoming tab ids against
	 * the edit and permissions ids, and the static getters near the end of the class expose them
	 * to the view.
	 */
	private final static String sandboxDetailUploadTabId = "sandboxDetailUploadTab";
	private final static String sandboxDetailEditTabId = "sandboxDetailEditTab";
	private final static String sandboxDetailPermissionsTabId = "sandboxDetailPermissionsTab";
	private final static String jobConfigTabId = "jobConfigTab";

	/**
	 * Keys looked up in serverFacade.getConfigProperties(). The values are parsed as int byte
	 * counts on every call to getMaxViewableFileSize and getMaxEditableFileSize.
	 */
	private static final String maxViewableFileSizeProperty = "webGui.maxViewableFileSize";
	private static final String maxEditableFileSizeProperty = "webGui.maxEditableFileSize";

	private static final String processingZipFileMsgKey = "MSG_PROCESSING_ZIP_FILE";

	private static final String directoryUnreadableMsgKey = "MSG_DIRECTORY_UNREADABLE";
	private static final String fileUnreadableMsgKey = "MSG_FILE_UNREADABLE";

	private static final String dataServiceCannotFindMsgKey = "MSG_DATA_SERVICE_CANNOT_FIND";

	private static final String graphConfigPropertyDeletedMsgKey = "MSG_EVENT_GRAPH_CONFIG_PROPERTY_DELETED";

	private static final String fileNotSpecifiedMsgKey = "MSG_FILE_IS_NOT_SPECIFIED";
	private static final String directoryNotSpecifiedMsgKey = "MSG_DIRECTORY_IS_NOT_SPECIFIED";

	private static final String cannotCreateJobInspectorConfigMsgKey = "MSG_CANNOT_CREATE_JOB_INSPECTOR_CONFIGURATION";

	/**
	 * Servlet paths relative to the web context root. actionDownloadElement appends a query string
	 * to one of them and redirects the browser there.
	 */
	private static final String downloadStoragePath = "/downloadStorage";
	private static final String downloadFilePath = "/downloadFile";

	private static final String fileUploadedMsgKey = "MSG_FILE_UPLOADED";
	private static final String directoryFileAlreadyExistsMsgKey = "MSG_DIRECTORY_FILE_ALREADY_EXISTS";
	private static final String cannotUploadToVirtualDirMsgKey = "MSG_CANNOT_UPLOAD_TO_VIRTUAL_DIR";

	private static final String serverConfigExportErrorMsgKey = "MSG_SERVER_CONFIG_EXPORT_ERROR";
	private static final String serverConfigSerializationErrorMsgKey = "MSG_SERVER_CONFIG_SERIALIZATION_ERROR";

	private static final String graphConfigPropertyUnchangedMsgKey = "MSG_EVENT_GRAPH_CONFIG_PROPERTY_UNCHANGED";

	/**
	 * actionExportConfiguration writes a file of this name into a shared sandbox's resolved root
	 * directory, and isConfigurationFileAlreadyExists tests for it at the same location.
	 */
	private static final String sandboxConfigurationFileName = "sandbox_configuration.xml";

	/**
	 * Client id of the message area inside the create file/directory dialog.
	 * actionCreateSandboxNode routes messages there whenever the dialog has to stay open.
	 */
	private final static String createNodeMessagesLocationId = "createNodeMessagesLocation";

	/**
	 * Keys offered for job-level properties: all PropertyKey constants except server-only and
	 * sandbox-only ones, sorted by their text. The round trip through valueOf only works if
	 * toString returns the constant's name.
	 */
	private static final List<PropertyKey> graphConfigPropertyKeys = Arrays.asList(PropertyKey.values()).stream()
			.filter(k -> !PropertyKey.SERVER_ONLY_PROPERTIES.contains(k) && !PropertyKey.SANDBOX_ONLY_PROPERTIES.contains(k))
			.map(k -> k.toString())
			.sorted()
			.map(k -> PropertyKey.valueOf(k))
			.collect(Collectors.toList());

	/**
	 * Keys offered for sandbox-level properties. The only difference from the list above is that
	 * sandbox-only keys are kept.
	 */
	private static final List<PropertyKey> sandboxConfigPropertyKeys = Arrays.asList(PropertyKey.values()).stream()
			.filter(k -> !PropertyKey.SERVER_ONLY_PROPERTIES.contains(k))
			.map(k -> k.toString())
			.sorted()
			.map(k -> PropertyKey.valueOf(k))
			.collect(Collectors.toList());

	private static Logger log = Logger.getLogger(SandboxController.class);

	/**
	 * Transient, so it is null after session deserialization and getPermissionTypesList rebuilds
	 * it on the next call.
	 */
	private transient List<SelectItem> permissionTypeItems; // cached list

	// new form attributes
	private transient Sandbox newSandbox = new Sandbox();
	/**
	 * Name value last synchronised by actionSandboxNameChanged for the new-sandbox form. It is
	 * passed as the previous name so updateSandboxNames can tell whether the code and root path
	 * were still derived from it.
	 */
	private transient String newSandboxName;
	/**
	 * Passed to serverFacade.createSandbox as its create-path flag when the new sandbox is saved.
	 */
	private transient boolean createSandboxPath = true;

	// selected sandbox for changes (permissions)
	private transient Sandbox changeableSandbox;
	/**
	 * Previous-name value for the edit form. reloadEditableSandbox resets it from the fresh clone,
	 * and actionSandboxNameChanged updates it after each change.
	 */
	private transient String changeableSandboxName;

	// xml, text file content editable form
	private transient String changeableFileContent;

	// read-only file content
	private transient String staticFileContent;

	/**
	 * Filled together by loadFileInfo on first access and cleared by clearFileState. A failed load
	 * leaves them null, so the getters retry on their next call.
	 */
	private transient Long fileSize;
	private transient Date fileLastModified;

	/**
	 * Hex rendering of staticFileContent, computed in fileEncoding when the text is loaded.
	 * getStaticFileContent returns it instead of the text while hexModeEnabled is set.
	 */
	private transient String hexFileContent;
	private transient boolean hexModeEnabled;
	/**
	 * True while the file text editor is shown. actionEdit sets it; selection change,
	 * actionUpdateFile, actionCancelFile and actionOpenConfigProperties clear it.
	 */
	private transient boolean fileContentEditFormOpen;

	/**
	 * Rendered structure HTML per element key, shared by getGraphStructureHtml and
	 * getMetadataStructureHtml. actionUpdateFile removes the entry of the edited element so its
	 * view is rebuilt.
	 */
	private transient Map<String, String> graphStructureHtmlCache = new ConcurrentHashMap<>(0);

	/**
	 * Charset used both to read file content and to save edited content. actionEncodingChanged
	 * drops the cached text so it is re-read in the new charset.
	 */
	private transient Charset fileEncoding = Charset.defaultCharset();

	// local properties for graph file
	private transient JobConfig newGraphConfig = new JobConfig();

	// raw properties for selected graph file (only for graphs with same path as for selected file)
	private transient List<JobConfig> graphConfigProperties;

	// inherited properties for selected graph's sandbox
	private transient List<JobConfig> graphConfigInheritedProperties;

	// effective properties for file job config (file can be graph, jobflow, jobcfg, ...)
	private transient List<JobConfig> fileJobConfigProperties;

	// manage sandbox form
	private transient boolean uploadZipOverwriteExistingFiles = false;
	private transient boolean uploadZipDeleteMissingFiles = false;

	// tab states
	private boolean newFormOpen;

	/**
	 * Cached status that getLocalInternalStatus refreshes once it is more than 5000 ms older than
	 * the clock.
	 */
	private transient LocalInternalStatus localInternalStatus;

	/**
	 * Location chosen in the view through setSandboxLocationToRemove. actionRemoveLocation
	 * consumes it and then clears it.
	 */
	private SandboxLocation sandboxLocationToRemove;
	private String nodeNameToCreate;
	/**
	 * Picks which kind of node actionCreateSandboxNode creates: true for a file, false for a
	 * directory.
	 */
	private boolean createFileForm;

	/**
	 * User's choice to delete the sandbox directory together with the sandbox. Workspace sandboxes
	 * ignore it, and a successful delete resets it to false.
	 */
	private boolean deleteSandboxDirSwitch;

	/**
	 * Recomputed by refreshRestJobPublished. It is true only when the selected job has a data
	 * service configuration whose job has no SSL config id.
	 */
	private boolean selectedRestJobPublished;

	/**
	 * Id of the active file detail tab. Null means the view's default tab; onTreeSelectionChanged
	 * resets it to null when the selected node type changes.
	 */
	private String selectedFileDetailTab;

	private String selectedSandboxDetailTab;

	/**
	 * Holds the selected node and element; this controller reads the selection only through it.
	 */
	private SandboxTreeController sandboxTreeController;
	/**
	 * Resolves placeholders in a sandbox root path before configurationFilePath builds a local
	 * file path from it.
	 */
	private transient PropertyResolverHelper propertyResolverHelper;

	private int folderPanelIndex;

	/**
	 * Tab id and index of the location detail panel, updated together by locationTabChange. The
	 * index setter ignores writes from the view.
	 */
	private int locationPanelTabIndex;
	private String locationPanelTab;

	/**
	 * True while the sandbox edit form is shown. Opening the new-sandbox form and a successful
	 * update close it.
	 */
	private boolean editFormOpen;

	/**
	 * Id of the run started by actionRunJob. While it is set, getInspectorConfig describes that
	 * run instead of the selected file; tree selection clears it.
	 */
	private Long runId;

	/**
	 * Supplies the base property map that getInspectorConfig extends and serialises to JSON.
	 */
	private transient JobInspector jobInspectorConfiguration;

	/**
	 * Polling flag for the view. refreshOAuth2ConnectionsList turns it off on timeout, on no
	 * selection, when there are no connections, or once all connections are authorized.
	 */
	private transient boolean oAuth2PollEnabled = false;

	/**
	 * Null means not loaded yet. loadListOfOAuth2Connections either reuses and clears this list or
	 * replaces it with the server's non-empty list.
	 */
	private transient List<OAuth2ConnectionInfo> listOfOAuth2Connections;

	/**
	 * System.nanoTime() value taken when an authorization starts. Polling stops ten minutes after
	 * it.
	 */
	private transient long oAuth2PollStartNanos;

	/**
	 * Cached workspace property objects bound to the workspace form. resetSelectionState clears
	 * them, so they are reloaded from graphConfigProperties when next read.
	 */
	private transient JobConfig workspaceDebugModeConfig;

	private transient JobConfig workspaceLogLevelConfig;

	/**
	 * Gives the initial new-sandbox instance its default root path and subscribes to controller
	 * events. Each listener callback only forwards to a private handler below, so the reaction to
	 * an event is changed in that handler.
	 */
	public void init() {
		newSandbox.setRootPath(Storage.createDefaultRootPath(newSandbox.getDistributionType(), newSandbox.getCode()));

		controllerEventProcessor.addListener(new AbstractChangeListener() {
			private static final long serialVersionUID = 1L;

			@Override
			public void onGroupChanged(UserGroup oldGroup, UserGroup newGroup) {
				handleGroupChanged(oldGroup, newGroup);
			}

			@Override
			public void onSandboxesChanged(List<Sandbox> oldSandboxes, List<Sandbox> sandboxes) {
				handleSandboxesChanged(oldSandboxes, sandboxes);
			}

			@Override
			public void onDataServicesExamplesChanged() {
				handleDataServicesExamplesChanged();
			}

			@Override
			public void onGroupDeleted(UserGroup group) {
				handleGroupDeleted(group);
			}

			@Override
			public void onDataServiceJobsDeleted(List<DataServiceJob> jobs) {
				handleDataServiceJobsDeleted(jobs);
			}
		});
	}

	/**
	 * The tree is reloaded only when the logged-in user belongs to the group before or after the
	 * change, because membership decides which sandboxes the user sees.
	 */
	private void handleGroupChanged(UserGroup oldGroup, UserGroup group) {
		if (oldGroup.getUsers().contains(loginController.getLoggedUser()) || group.getUsers().contains(loginController.getLoggedUser())) {
			actionRefreshTree();
		}
	}

	/**
	 * A deleted group always triggers a reload, without the membership check that
	 * handleGroupChanged makes.
	 */
	private void handleGroupDeleted(UserGroup group) {
		actionRefreshTree();
	}

	private void handleSandboxesChanged(List<Sandbox> oldSandboxes, List<Sandbox> newSandboxes) {
		// An empty old list causes no tree reload here; the sandbox refresh below still runs.
		if (!oldSandboxes.isEmpty()) {
			actionRefreshTree();
		}
		// contains() uses Sandbox equality. A match means the edited sandbox was touched, so it is
		// re-read from the server by code, and a null result stands for a deleted sandbox.
		if (changeableSandbox != null && newSandboxes.contains(changeableSandbox)) {
			// refresh changeableSandbox and its permissions if sandbox was modified or deleted
			changeableSandbox = findSandboxByCode(changeableSandbox.getCode());
			// The permission rows are rebuilt only if they were already built; otherwise
			// getEditableSandboxPermissionTable builds them lazily from the refreshed sandbox.
			if (sandboxPermissions != null) {
				sandboxPermissions = super.buildPermissionRows(changeableSandbox);
			}
		}
		// Replaces the sandbox held by the selected node, so detail views stop showing stale
		// attributes after an external change.
		if (getSelectedElement() != null && newSandboxes.contains(getSelectedElement().getSandbox())) {
			// refresh sandbox of the selected element
			Sandbox sandbox = findSandboxByCode(getSelectedElement().getSandbox().getCode());
			getSelectedElement().setSandbox(sandbox);
		}
	}

	private void handleDataServicesExamplesChanged() {
		actionRefreshTree();
	}

	/**
	 * Displays file in file tree.
	 */
	public String actionDisplayFileInTree(Sandbox sandbox, String filePath) {
		// The tree controller expands the tree to the file and selects it. Only on "success" is
		// local state reset and the page redirected; any other outcome is passed back unchanged.
		String result = sandboxTreeController.actionDisplayFileInTree(sandbox, filePath);
		if ("success".equals(result)) {
			resetSelectionState();
			return sandboxesPagePath + "?faces-redirect=true";
		}
		return result;
	}

	/**
	 * Displays sandbox in file tree.
	 */
	public String actionDisplaySandboxInTree(Sandbox sandbox) {
		String result = sandboxTreeController.actionDisplaySandboxInTree(sandbox);
		if ("success".equals(result)) {
			resetSelectionState();
			return sandboxesPagePath + "?faces-redirect=true";
		}
		return result;
	}

	/**
	 * Nulls the lazily loaded per-selection lists and workspace configs so their getters query the
	 * server again. It also closes the new-sandbox form, but leaves file content, tabs and the
	 * editable sandbox alone.
	 */
	private void resetSelectionState() {
		newFormOpen = false;
		graphConfigProperties = null;
		graphConfigInheritedProperties = null;
		fileJobConfigProperties = null;
		listOfOAuth2Connections = null;
		workspaceDebugModeConfig = null;
		workspaceLogLevelConfig = null;
	}

	/**
	 * Reads the sandbox afresh from the server with the current session token, so the result
	 * reflects server state rather than the tree node's copy.
	 */
	private Sandbox findSandboxByCode(String sandboxCode) {
		return serverFacade.getSandbox(loginController.getSessionToken(), sandboxCode);
	}

	public String actionRefreshTree() {
		return sandboxTreeController.actionRefreshTree();
	}

	/**
	 * Event handler for selected file tab changed
	 */
	public void onFileDetailTabChanged(TabChangeEvent<TabView> event) {
		selectedFileDetailTab = event.getTab().getId();
	}

	/**
	 * Handles selection of a node in tree.
	 */
	public void onTreeSelectionChanged(NodeSelectEvent event) {
		// File content, edit forms and the run id belong to the old selection, so they are cleared
		// before the tree controller switches nodes.
		fileContentEditFormOpen = false;
		editFormOpen = false;
		staticFileContent = null;
		changeableFileContent = null;
		runId = null;
		SandboxNodeData oldSelection = getSelectedElement();

		// Tabs are reset only when the node type changes. Moving between two files keeps the open
		// tab, while moving from a file to a sandbox returns to the defaults.
		if ( oldSelection != null && event.getTreeNode().getData() instanceof SandboxNodeData
				&& !((SandboxNodeData)event.getTreeNode().getData()).getType().equals(oldSelection.getType())) {
			//reset selected tab to default
			selectedFileDetailTab = null;
			selectedSandboxDetailTab = null;
			locationPanelTab = null;
			locationPanelTabIndex = 0;
		}

		// onNodeSelected must run first: reloadEditableSandbox clones the sandbox of the new
		// selection, and resetSelectionState makes later getters load data for it.
		sandboxTreeController.onNodeSelected(event);
		reloadEditableSandbox();
		resetSelectionState();

		SandboxNodeData selectedNode = getSelectedElement();
		// The published flag is only recomputed for REST job nodes; for other nodes it keeps its
		// last value.
		if (selectedNode != null && selectedNode.isRestjob()) {
			refreshRestJobPublished(selectedNode);
		}
	}

	/**
	 * A right click first selects the node like a left click. It then sends the node's permissions
	 * and state as callback parameters, which the client uses to enable menu items.
	 */
	public void onContextMenu(NodeSelectEvent event) {
		onTreeSelectionChanged(event);

		if(event.getSource() instanceof Tree) {
			Tree treeComponent = (Tree)event.getSource();

			final TreeNode node = treeComponent.getRowNode();
			if(node instanceof TypedTreeNode2<?>) {
				@SuppressWarnings("unchecked")
				TypedTreeNode2<SandboxNodeData> typedNode = (TypedTreeNode2<SandboxNodeData>)node;
				SandboxNodeData nodeData = typedNode.getTypedData();
				addCallbackParam("sandboxSuspended", nodeData.getSandbox().isSuspended());
				addCallbackParam("permSharedWrite", nodeData.isPermSharedWrite());
				addCallbackParam("permDirectoryNotVirtualWrite", nodeData.isPermDirectoryNotVirtualWrite());
				addCallbackParam("permWrite",nodeData.isPermWrite());
				addCallbackParam("permExecute", nodeData.isPermExecute());
				// JSF client ids contain colons. Escaping them as backslash-colon lets the client
				// use the id in a jQuery/CSS selector, for example tree:3 becomes tree\:3.
				addCallbackParam("nodeId", (treeComponent.getClientId()+":"+node.getRowKey()).replace(":", "\\:"));
				addCallbackParam("restJobPublished", selectedRestJobPublished);
				// Uses the node's own write permission, whereas isEditableFile checks
				// sandbox-level write permission; both limit editing to files no bigger than the
				// editable size.
				addCallbackParam("fileEditable", nodeData.isPermWrite()
						&& getSelectedElement().isFile()
						&& getSelectedElement().getSandboxItem().getSize() <= getMaxEditableFileSize());
			}
		}
	}

	/**
	 * Event handler for selected detail tab changed
	 */
	public void onSandboxTabChange(TabChangeEvent<TabView> event) {
		// Switching to the permissions tab re-clones the sandbox and drops the permission rows.
		// Switching back to edit also resets the name, so edits left on another tab are discarded.
		selectedSandboxDetailTab = event.getTab().getId();
		if (sandboxDetailPermissionsTabId.equals(event.getTab().getId())) {
			reloadPermissionsTable();
		} else if (sandboxDetailEditTabId.equals(event.getTab().getId())) { // returning to edit from another tab, data may be dirty
			reloadEditableSandbox();
		}
	}

	public void onGraphConfigPropsChange(AjaxBehaviorEvent e) {
		// Runs while the key is typed. A blank key leaves the additional flag as it is.
		if (StringUtils.isEmpty(newGraphConfig.getPropertyKey())) {
			return;
		}
		String key = newGraphConfig.getPropertyKey().trim();
		boolean keyIsAdditional = true;
		// The trimmed key must equal a constant name exactly and case-sensitively. For example, "
		// classpath " matches PropertyKey.classpath and is not additional, while "Classpath" or
		// "myKey" is marked additional.
		for (PropertyKey propertyKey : Arrays.asList(PropertyKey.values())) {
			if (propertyKey.name().equals(key)) {
				keyIsAdditional = false;
				break;
			}
		}
		newGraphConfig.setAdditional(keyIsAdditional);
	}

	/**
	 * Empty listener; a folder tab change leaves no state behind.
	 */
	public void folderTabChange(TabChangeEvent<TabView> event) {
	}

	public void locationTabChange(TabChangeEvent<TabView> event) {
		// The index is looked up from the tab id in the request-scoped panel component, so the id
		// and index stay consistent.
		locationPanelTab = event.getTab().getId();
		locationPanelTabIndex = GuiUtils.getTabIndexByTabIdSafe(requestScopeController.getSandboxLocationDetailTabPanel(), event.getTab().getId());
	}

	/**
	 * Clears only the cached text and file info. The hex text and the structure HTML cache are
	 * kept.
	 */
	private void clearFileState() {
		staticFileContent = null;
		fileSize = null;
		fileLastModified = null;
		changeableFileContent = null;
	}

	/**
	 * Closes the detail and clears the selected tree element.
	 */
	@Override
	public void actionCloseDetail() {
		// The node is deselected on the still-held node object before the tree controller's
		// reference is dropped; after that the detail panel has nothing to show.
		setSelectedElement(null);
		getSelectedNode().setSelected(false);
		sandboxTreeController.setSelectedNode(null);

		changeableSandbox = null;
		sandboxPermissions = null;

		clearFileState();
	}

	public String actionOpenEditForm() {
		// Opening the edit form always lands on the basic info tab.
		editFormOpen = true;
		selectedSandboxDetailTab = "basicInfoTab";

		return null;
	}


	public String actionCloseEditForm() {
		editFormOpen = false;
		// Closing without saving re-clones the selected sandbox, which throws away any edits made
		// in the form.
		reloadEditableSandbox();

		return null;
	}

	/**
	 * Return maximum size of displaying file in GUI (in bytes).
	 */
	public int getMaxViewableFileSize() {
		// The property value is parsed on every call. A missing or non-numeric value makes
		// Integer.parseInt throw NumberFormatException.
		return Integer.parseInt(serverFacade.getConfigProperties().get(maxViewableFileSizeProperty));
	}

	/**
	 * Returns maximum size of editable file in GUI (in bytes).
	 */
	public int getMaxEditableFileSize() {
		// Same parsing as getMaxViewableFileSize. The value limits both loading editable content
		// and offering the edit action.
		return Integer.parseInt(serverFacade.getConfigProperties().get(maxEditableFileSizeProperty));
	}

	/**
	 * The selection accessors delegate to sandboxTreeController, so this controller and the tree
	 * never hold different selections.
	 */
	public SandboxNodeData getSelectedElement(){
		return sandboxTreeController.getSelectedElement();
	}

	public TypedTreeNode2<SandboxNodeData> getSelectedNode(){
		return sandboxTreeController.getSelectedNode();
	}

	public void setSelectedElement(SandboxNodeData selectedElement){
		sandboxTreeController.setSelectedElement(selectedElement);
	}

	public String getNodeNameToCreate() {
		return nodeNameToCreate;
	}

	public void setNodeNameToCreate(String nodeNameToCreate) {
		this.nodeNameToCreate = nodeNameToCreate;
	}

	public boolean isCreateFileForm() {
		return createFileForm;
	}

	public void setCreateFileForm(boolean createFileForm) {
		this.createFileForm = createFileForm;
	}

	public String actionDisplayNewFileDialog() {
		// Both dialog openers clear the previously typed name and only switch the kind of node to
		// create.
		nodeNameToCreate = null;
		createFileForm = true;
		return null;
	}

	public String actionDisplayNewDirectoryDialog() {
		nodeNameToCreate = null;
		createFileForm = false;
		return null;
	}

	public String actionCreateSandboxNode() {
		// UnicodeBlanks treats Unicode whitespace as blank, so a name of only spaces is rejected
		// with the file or directory message, which is shown inside the dialog.
		if (UnicodeBlanks.isBlank(nodeNameToCreate)) {
			if (createFileForm) {
				messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.error, fileNotSpecifiedMsgKey));
			} else {
				messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.error, directoryNotSpecifiedMsgKey));
			}
			messagesBean.setMessageLocation(createNodeMessagesLocationId);
			return null;
		}
		try {
			Storage selectedStorage = getSelectedElement().getStorage();
			// should be relative path with respect to selected node
			final String newNodePath = buildNewNodePath(nodeNameToCreate);
			Response resp = null;
			if (createFileForm) {
				resp = serverFacade.createFile(loginController.getSessionToken(), selectedStorage.getCode(), newNodePath);
			} else {
				resp = serverFacade.createSandboxFolder(loginController.getSessionToken(), selectedStorage.getCode(), newNodePath);
			}
			// A warning counts as failure: the dialog stays open and shows the response messages
			// even though the node may have been created.
			if (resp.getType() == Response.ResponseType.ok && !resp.hasWarningMessage()) {
				nodeNameToCreate = null;
				// The selection is cleared and the tree reloaded before focusing, so the new node
				// is found in fresh data. The redirect outcome of actionDisplayFileInTree is
				// discarded because this method returns null.
				this.sandboxTreeController.setSelectedElement(null);
				this.sandboxTreeController.reloadTree();
				//close dialog
				addCallbackParam("formValid", true);
				//focus new node
				actionDisplayFileInTree(selectedStorage.getSandbox(), newNodePath);
				messagesBean.setMessages(resp.getMessages());
				return null;
			} else {
				messagesBean.setMessages(resp.getMessages());
			}
		} catch (Exception e) {
			// Any exception, including a null selection, is reported in the dialog's message area
			// set below.
			messagesBean.addMessage(e);
		}
		// Reached only on blank-free failure or exception, which keeps the dialog open with
		// messages inside it.
		messagesBean.setMessageLocation(createNodeMessagesLocationId);

		return null;
	}

	public void handleDragDropUpload(FileUploadEvent event) {
		// The drop target travels as the "targetElement" component attribute. Anything that is not
		// SandboxNodeData is ignored without a message.
		UploadedFile uploadedFile = event.getFile();
		Object target = event.getComponent().getAttributes().get("targetElement");
		if (target instanceof SandboxNodeData) {
			SandboxNodeData targetNode = (SandboxNodeData)target;

			// "_locations" is the virtual directory listing partitioned locations, so uploads into
			// it are refused with a warning naming the file.
			if (targetNode.isDirectory() && "_locations".equals(targetNode.getSandboxItem().getName())) {
				messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.warn, cannotUploadToVirtualDirMsgKey).addParam(uploadedFile.getFileName()));
				return;
			}

			String fileName = uploadedFile.getFileName();
			String path = targetNode.getStorage().getName();
			// Builds the in-sandbox path and a display path. For example, storage "S", target path
			// "data" and file "a.csv" give fileName "data/a.csv" and path "S#data"; a root target
			// keeps "a.csv" and "S".
			if (!StringUtils.isEmpty(targetNode.getFilePathInSandbox()) && !"_locations".equals(targetNode.getFilePathInSandbox())) {
				fileName = targetNode.getFilePathInSandbox() + "/" + fileName;
				path = path + "#" + targetNode.getFilePathInSandbox();
			}

			try {
				// Existing files are never overwritten here: only a path that does not exist is
				// uploaded, and an existing one is just revealed in the tree.
				SandboxItem existingFile = serverFacade.getSandboxItem(loginController.getSessionToken(), targetNode.getStorage(), fileName);
				if (!existingFile.exists()) { // file or directory doesn't exist, upload a new file
					Response resp = serverFacade.uploadFileContent(loginController.getSessionToken(), targetNode.getStorage(), fileName, uploadedFile.getInputStream());
					if (resp.getType() == Response.ResponseType.ok) {
						// The tree is reloaded before focusing because the uploaded file is not in
						// the cached tree data yet.
						sandboxTreeController.reloadTree(); // pull new file from server
						actionDisplayFileInTree(targetNode.getSandbox(), fileName); // expand node and focus newly created file
						messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.info, fileUploadedMsgKey).addParams(new Serializable[] {uploadedFile.getFileName(), path}));
					} else {
						messagesBean.setMessages(resp.getMessages());
					}
				} else { // file or directory already exists
					// The message names the in-sandbox path, not only the file name, so the user
					// can find the clash.
					messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.warn, directoryFileAlreadyExistsMsgKey).addParam(fileName));
					actionDisplayFileInTree(targetNode.getSandbox(), fileName); // expand node and focus existing file
				}
			} catch (IOException e) {
				messagesBean.addMessage(e);
			}
		}
	}

	public Sandbox getNewSandbox() {
		return newSandbox;
	}

	public void setSandboxLocationToRemove(SandboxLocation sandboxLocation) {
		this.sandboxLocationToRemove = sandboxLocation;
	}
	public void actionAddLocation() {
		SandboxLocation newLocation = new SandboxLocation();
		// Codes must differ between several unsaved locations, so the current millisecond time
		// serves as a temporary code. actionCreateSandbox and actionUpdateSandbox clear it for
		// unsaved locations before sending.
		newLocation.setCode("" + new Date().getTime()); // temporary code in case there are multiple new locations
		// New locations default to the cluster node that serves this request.
		newLocation.setNodeId(requestScopeController.getLocalInternalStatus().getClusterNodeId());

		// Locations go to whichever sandbox form is open: the new-sandbox form or the edit form's
		// clone.
		if (newFormOpen) {
			doAddLocation(newSandbox, newLocation);
		} else {
			doAddLocation(changeableSandbox, newLocation);
		}
	}

	public void doAddLocation(Sandbox sandbox, SandboxLocation newLocation) {
		// Non-partitioned sandboxes give the location the default root path itself; only
		// partitioned sandboxes search for a free numbered suffix.
		final String defaultRootPath = Storage.createDefaultRootPath(sandbox.getDistributionType(), sandbox.getCode());
		String rootPath = defaultRootPath;

		// Tries suffixes 1, 2, 3 … and takes the first free one. For example, with default root D
		// and existing locations D_1 and D_3, the new location gets D_2.
		if (DistributionType.partitioned.equals(sandbox.getDistributionType())) {
			// find the first root path suffix not used by another location
			int offset = 0;
			for (;;) {
				++offset;
				rootPath = defaultRootPath + "_" + offset;
				boolean found = false;
				for (SandboxLocation sl : sandbox.getLocations()) {
					if (rootPath.equals(sl.getRootPath())) {
						found = true;
						break;
					}
				}
				if (!found) {
					break;
				}
			}
		}
		// The new location is appended to the in-memory sandbox only; it is persisted by the
		// create or update action.
		newLocation.setRootPath(rootPath);
		sandbox.addLocation(newLocation);
	}

	public void actionRemoveLocation() {
		if (newFormOpen) {
			// Removes the location object the view passed in through setSandboxLocationToRemove,
			// from whichever form is open.
			newSandbox.removeLocation(sandboxLocationToRemove);
		} else {
			changeableSandbox.removeLocation(sandboxLocationToRemove);
		}
		sandboxLocationToRemove = null;
	}

	public List<SelectItem> getAvailableClusterNodesList() {
		// Options carry only the node id, which serves as both value and label.
		final List<SelectItem> items = new ArrayList<SelectItem>();
		for (NodeInfoHolder info : getClusterInternalStatus().getClusterNodes()) {
			items.add(new SelectItem(info.getNodeId()));
		}
		return items;
	}

	public boolean isClusterEnabled() {
		return requestScopeController.isClusterEnabled();
	}

	public boolean isPartitioningEnabled() {
		return requestScopeController.isPartitioningEnabled();
	}

	public JobConfig getNewGraphConfig() {
		return newGraphConfig;
	}

	/**
	 * A new SelectItem list is built on each call from the precomputed, sorted key lists.
	 */
	public List<SelectItem> getGraphConfigPropertyKeysList() {
		final List<SelectItem> i = new ArrayList<SelectItem>();

		for (PropertyKey key : graphConfigPropertyKeys) {
			i.add(new SelectItem(key));
		}

		return i;
	}

	public List<SelectItem> getSandboxConfigPropertyKeysList() {
		final List<SelectItem> i = new ArrayList<SelectItem>();

		for (PropertyKey key : sandboxConfigPropertyKeys) {
			i.add(new SelectItem(key));
		}

		return i;
	}

	public List<SelectItem> getPermissionTypesList() {
		// Built once per controller instance. Its labels come from message keys of the form
		// select_option_ plus the permission type name.
		if (permissionTypeItems == null) {
			permissionTypeItems = new ArrayList<SelectItem>();
			for (PermissionType pt : PermissionType.values()) {
				permissionTypeItems.add(new SelectItem(pt, getMessage2("select_option_" + pt.name())));
			}
		}
		return permissionTypeItems;
	}

	public List<SelectItem> getDistributionTypesList() {
		final List<SelectItem> items = new ArrayList<SelectItem>();
		// In a cluster every type except library is offered. Standalone offers shared, partitioned
		// (only when partitioning is enabled) and workspace, and never local.
		if (isClusterEnabled()) {
			for (DistributionType dt : DistributionType.values()) {
				if (dt != DistributionType.library) {
					items.add(new SelectItem(dt, getMessage2("label_sandbox_type_clustering_" + dt.name())));
				}
			}
		} else {
			items.add(new SelectItem(DistributionType.shared, getMessage2("label_sandbox_type_standalone_" + DistributionType.shared.name())));
			if (isPartitioningEnabled()) { //hide partitioned sandbox type, if partitioning is disabled
				items.add(new SelectItem(DistributionType.partitioned, getMessage2("label_sandbox_type_standalone_" + DistributionType.partitioned.name())));
			}
			items.add(new SelectItem(DistributionType.workspace, getMessage2("label_sandbox_type_standalone_" + DistributionType.workspace.name())));
		}
		return items;
	}

	public List<JobConfig> getGraphConfigProperties() {
		// Loaded once per selection and cached until resetSelectionState, a delete, or a save
		// nulls it.
		if (graphConfigProperties == null) {
			JobConfigFilter filter = new JobConfigFilter();
			filter.setSandbox(getSelectedElement().getSandbox());
			// Executable files match configs with their own job file path. A sandbox node matches
			// only configs without a job file. Any other node type filters by sandbox alone.
			if (getSelectedElement().isExecutable()) {
				filter.setJobFile(getSelectedElement().getFilePathInSandbox());
				filter.setJobFileIsEmpty(false);
			} else if (getSelectedElement().isSandboxElement()) {
				filter.setJobFileIsEmpty(true);
			}
			Response resp = serverFacade.findJobConfigList(loginController.getSessionToken(), filter);
			// Copies are cached so the form edits them without touching server-returned objects.
			// actionSaveGraphConfigProps later pushes every copy through updateJobConfig.
			List<JobConfig> configList = new ArrayList<JobConfig>();
			for (JobConfig config : (List<JobConfig>)resp.getBean()) {
				configList.add(config.createCopy());
			}
			graphConfigProperties = configList;
		}

		return graphConfigProperties;
	}

	public List<JobConfig> getGraphConfigInheritedProperties() {
		// Always returns the sandbox-level configs (empty job file) of the selected node's
		// sandbox, whatever the node type.
		if (graphConfigInheritedProperties == null) {
			JobConfigFilter filter = new JobConfigFilter();
			filter.setSandbox(getSelectedElement().getSandbox());
			filter.setJobFileIsEmpty(true);
			Response resp = serverFacade.findJobConfigList(loginController.getSessionToken(), filter);
			List<JobConfig> configList = new ArrayList<JobConfig>();
			for (JobConfig config : (List<JobConfig>)resp.getBean()) {
				configList.add(config.createCopy());
			}
			graphConfigInheritedProperties = configList;
		}

		return graphConfigInheritedProperties;
	}

	public List<JobConfig> getFileJobConfigProperties() {
		// Returns null without caching when nothing is selected or the node has no sandbox item.
		if (fileJobConfigProperties == null) {
			SandboxNodeData selectedElement = getSelectedElement();
			if (selectedElement == null || selectedElement.getSandboxItem() == null) {
				return null;
			}
			try {
				Response resp = serverFacade.getFileJobConfigProperties(loginController.getSessionToken(), selectedElement.getStorage().getCode(), selectedElement.getFilePathInSandbox());
				fileJobConfigProperties = (List<JobConfig>)resp.getBean();
			} catch (CloverServerException e) {
				// A server error yields null and leaves the cache empty, so the next call retries.
				// getEffectiveJobConfigProperties treats null as having no file-level properties.
				return null;
			}
		}

		return fileJobConfigProperties;
	}

	public List<JobConfig> getEffectiveJobConfigProperties() {
		// Precedence is job config over sandbox config over file properties. For example, file
		// {a,b,c}, sandbox {b,d} and job {c} give a from the file, b and d from the sandbox, and c
		// from the job.
		List<JobConfig> configProperties = new ArrayList<JobConfig>();

		List<JobConfig> graphConfigProperties = getGraphConfigProperties();
		List<JobConfig> graphConfigInheritedProperties = getGraphConfigInheritedProperties();
		List<JobConfig> fileJobConfigProperties = getFileJobConfigProperties();

		List<String> graphKeys = graphConfigProperties.stream().map(c -> c.getPropertyKey()).collect(Collectors.toList());
		List<String> inheritedKeys = graphConfigInheritedProperties.stream().map(c -> c.getPropertyKey()).collect(Collectors.toList());

		if (fileJobConfigProperties != null) {
			// only add file properties that were not overriden with job graph/sandbox configs
			for (JobConfig config : fileJobConfigProperties) {
				// A file property whose key appears at sandbox or job level is dropped, because
				// those levels override it.
				if (inheritedKeys.contains(config.getPropertyKey())
						|| graphKeys.contains(config.getPropertyKey())) {
					continue;
				}
				configProperties.add(config);
			}
		}
		// only add sandbox properties that were not overriden with job graph configs
		for (JobConfig config : graphConfigInheritedProperties) {
			// A sandbox property is dropped if the job level defines the same key.
			if (graphKeys.contains(config.getPropertyKey())) {
				continue;
			}
			configProperties.add(config);
		}
		// add job graph configs
		for (JobConfig config : graphConfigProperties) {
			// Job-level configs are always added, and they come last in the list.
			configProperties.add(config);
		}

		return configProperties;
	}

	public void loadListOfOAuth2Connections(boolean refresh) {
		// The existing list object is cleared rather than replaced, so a view bound to it sees the
		// empty state at once.
		if (listOfOAuth2Connections == null) {
			listOfOAuth2Connections = new ArrayList<>();
		} else {
			listOfOAuth2Connections.clear();
		}
		SandboxNodeData selectedElement = getSelectedElement();
		if (selectedElement == null || selectedElement.getSandboxItem() == null) {
			return;
		}
		// The refresh flag is forwarded to the server call. getListOfOAuth2Connections passes true
		// on first load, while polling passes false.
		Response resp = serverFacadeInternal.getGraphOAuth2ConnectionsList(loginController.getSessionToken(), selectedElement.getSandbox().getCode(), selectedElement.getSandboxItem().getPath(), null, refresh, false);
		if (!resp.isOk()) {
			messagesBean.addMessages(resp.getMessages());
			return;
		}
		// An empty server result keeps the cleared list instead of adopting the response's list.
		if (!((List<OAuth2ConnectionInfo>)resp.getBean()).isEmpty()) {
			listOfOAuth2Connections = (List<OAuth2ConnectionInfo>)resp.getBean();
		}
	}

	public void refreshOAuth2ConnectionsList() {
		// nanoTime differences measure elapsed time even if the wall clock changes. Polling stops
		// for good ten minutes after startOAuth2Authorization.
		if (System.nanoTime() - oAuth2PollStartNanos > TimeUnit.MINUTES.toNanos(10)) {
			setOAuth2PollEnabled(false);
			return;
		}
		SandboxNodeData selectedElement = getSelectedElement();
		if (selectedElement == null || selectedElement.getSandboxItem() == null) {
			setOAuth2PollEnabled(false);
			return;
		}
		// Reloads without forcing a refresh and then decides whether to keep polling.
		loadListOfOAuth2Connections(false);
		if (listOfOAuth2Connections.isEmpty()) {
			setOAuth2PollEnabled(false);
			return;
		}
		// Polling continues while at least one connection is unauthorized. For example, two
		// connections with one still pending keep the flag on.
		boolean isAllAuthorized = true;
		for (OAuth2ConnectionInfo connection : listOfOAuth2Connections) {
			if (!connection.isAuthorized()) {
				isAllAuthorized = false;
				break;
			}
		}
		setOAuth2PollEnabled(!isAllAuthorized);
	}

	public void startOAuth2Authorization(String connectionId) {
		SandboxNodeData selectedElement = getSelectedElement();
		if (selectedElement == null || selectedElement.getSandboxItem() == null) {
			return;
		}
		// The server returns the authorization URL for one connection of the selected file's
		// graph. An error only shows its messages and does not start polling.
		Response resp = serverFacadeInternal.getGraphOAuth2ConnectionAuthUrl(loginController.getSessionToken(), selectedElement.getSandbox().getCode(), selectedElement.getSandboxItem().getPath(), connectionId);
		if (!resp.isOk()) {
			messagesBean.addMessages(resp.getMessages());
			return;
		}
		// start polling
		oAuth2PollStartNanos = System.nanoTime();
		// The start time is recorded before polling is enabled, so the first poll measures its
		// timeout from this moment.
		setOAuth2PollEnabled(true);
		// escapeEcmaScript keeps a quote or backslash in the URL from ending the single-quoted
		// script string. The URL opens in a new browser window.
		PrimeFaces.current().executeScript("window.open('" + StringEscapeUtils.escapeEcmaScript((String)resp.getBean()) + "', '_blank')");

	}

	public boolean isOAuth2PollEnabled() {
		return oAuth2PollEnabled;
	}

	public void setOAuth2PollEnabled(boolean oAuth2PollEnabled) {
		this.oAuth2PollEnabled = oAuth2PollEnabled;
	}

	public List<OAuth2ConnectionInfo> getListOfOAuth2Connections() {
		// The first read loads with refresh=true. Later reads return the cached list, which
		// polling updates.
		if (listOfOAuth2Connections == null) {
			loadListOfOAuth2Connections(true);
		}
		return listOfOAuth2Connections;
	}

	public Sandbox getChangeableSandbox() {
		return changeableSandbox;
	}

	/**
	 * Return a permission table for selected sandbox.
	 */
	@Override
	public List<PermissionRow> getReadOnlySandboxPermissionTable() {
		// Rebuilt from the selected node's sandbox on every call, so it always shows the stored
		// permissions, never unsaved edits.
		return getSelectedElement() == null ? null : super.buildPermissionRows(getSelectedElement().getSandbox());
	}


	/**
	 * Return a permission table for changeable sandbox.
	 * This table will be saved.
	 */
	@Override
	public List<PermissionRow> getEditableSandboxPermissionTable() {
		// Built once from changeableSandbox and then kept, so edits in the rows persist until
		// save, discard, or a reload nulls the cache.
		if (sandboxPermissions == null) {
			sandboxPermissions = super.buildPermissionRows(changeableSandbox);
		}
		return sandboxPermissions;
	}

	public String getChangeableFileContent() throws Exception {

		// Loaded once per selection; a failed load leaves the cache null so the next call retries.
		if (changeableFileContent == null) {
			SandboxNodeData selectedElement = getSelectedElement();
			if (selectedElement != null) {
				// Files above the editable size are not loaded at all; the view gets null.
				if (selectedElement.getSandboxItem() == null || selectedElement.getSandboxItem().getSize() > getMaxEditableFileSize()) {
					return null;
				}

				try (InputStream inputStream = serverFacade.getFileContentHandler(loginController.getSessionToken(),
						selectedElement.getStorage().getCode(), selectedElement.getFilePathInSandbox()).getInputStream()) {
					// Reads with a limit argument of 0L, unlike the viewable size passed in
					// getStaticFileContent. The size check above is what bounds editable content.
					changeableFileContent = Utils.getStringFromStream(inputStream, fileEncoding, 0L);
				} catch (Exception e) {
					// The failure is both logged and shown to the user, and null tells the view
					// there is no content.
					log.warn("Cannot get file content: " + e.getMessage());
					messagesBean.addMessage(e);
					return null;
				}
				// The text is passed through Utils.stripInvalidXmlChars before it is cached for
				// the editor.
				changeableFileContent = Utils.stripInvalidXmlChars(changeableFileContent);
			}
		}

		return changeableFileContent;
	}

	public void setChangeableFileContent(String content) {
		// The submitted text gets the same line-ending style as the content that was loaded, so
		// saving does not change every line of the file.
		changeableFileContent = convertLineEndings(changeableFileContent, content);
	}

	private String toDosLineEndings(String content) {
		return com.tordarel.commons.utils.StringUtils.convertUnixToDos(content);
	}

	private String convertLineEndings(String oldContent, String newContent) {
		// Only the first 1000 characters are inspected. A file whose first newline comes later is
		// therefore treated as having no line endings.
		boolean oldContentUseCRLF = false;
		boolean oldContentUseLF = false;

		if (oldContent != null) {
			int checkCount = oldContent.length() > 1000 ? 1000 : oldContent.length();
			oldContent = oldContent.substring(0, checkCount); // check only a little, this will speed it up
			oldContentUseCRLF = oldContent.contains("\r\n");
			oldContentUseLF = oldContent.contains("\n");
		}

		String fixedContent = null;

		// CRLF is tested first because CRLF text also contains "\n". For example, old "a\r\nb"
		// converts the new text to DOS endings, while old "a\nb" keeps it unchanged.
		if (oldContentUseCRLF) {
			fixedContent = toDosLineEndings(newContent);
		} else if (oldContentUseLF) {
			fixedContent = newContent;
		} else {
			// no line endings in old content, use the platform ones
			String osName = System.getProperty("os.name");
			// With no newline in the old content, the platform decides. A "\r\n" line separator or
			// an os.name containing "win" selects DOS endings; any other platform keeps the text
			// as submitted.
			String lineSeparator = System.getProperty("line.separator");
			if (lineSeparator != null && lineSeparator.equals("\r\n")) {
				fixedContent = toDosLineEndings(newContent);
			} else if (osName.toLowerCase().contains("win")) {
				fixedContent = toDosLineEndings(newContent);
			} else {
				// on Linux or Unix - leave it unchanged
				fixedContent = newContent;
			}
		}
		return fixedContent;
	}

	public Charset getFileEncoding() {
		return fileEncoding;
	}

	public void setFileEncoding(Charset charset) {
		this.fileEncoding = charset;
	}

	public String getStaticFileContent() throws Exception {
		// Loaded once per selection, limited to getMaxViewableFileSize. The hex form is computed
		// in the same step.
		if (staticFileContent == null) {
			SandboxNodeData selectedElement = getSelectedElement();
			if (selectedElement == null) {
				return null;
			}
			InputStreamHandler handler = serverFacade.getFileContentHandler(loginController.getSessionToken(),
					selectedElement.getStorage().getCode(), selectedElement.getFilePathInSandbox());
			try (InputStream inputStream  = handler.getInputStream()) {
				// A read failure leaves staticFileContent null, so the next getter call tries
				// again.
				staticFileContent = Utils.getStringFromStream(inputStream, fileEncoding, getMaxViewableFileSize());
			} catch (Exception e) {
				log.warn("Cannot get file content :" + e.getMessage());
				messagesBean.addMessage(e);
			}

			// The hex text is derived from the already stripped text, so both views show the same
			// characters.
			if (staticFileContent != null) {
				staticFileContent = Utils.stripInvalidXmlChars(staticFileContent);
				hexFileContent = StringUtils.stringToHexString(staticFileContent, fileEncoding);
			}
		}
		// The hex mode toggle only chooses between the two cached renderings; switching it does
		// not reload the file.
		return hexModeEnabled ? hexFileContent : staticFileContent;
	}


	/**
	 * Loads classpath information of the selected element from the server and stores it into the request-scoped controller.
	 */
	private Classpath loadClasspath(SandboxNodeData element) throws Exception {
		// The result is stored in the request-scoped controller, so the runtime and compile trees
		// built in one request share one server call.
		Response response;
		Classpath cp = null;

		try {
			cp = requestScopeController.getClasspathOfSelectedElement();
			if (cp != null) { // Already obtained. For sharing this info between cp tabs.
				return cp;
			}
			response = serverFacade.getClasspath(loginController.getSessionToken(), element.getStorage().getCode(), element.getFilePathInSandbox());
			cp = (Classpath) response.getBean();
			// A non-ok response still stores its bean, after showing the messages, so both trees
			// render whatever the server returned.
			if (!response.isOk()) {
				messagesBean.addMessages(response);
			}
			requestScopeController.setClasspathOfSelectedElement(cp);
		} catch (Exception e) {
			// On an exception an empty Classpath is cached for the request, so the second tree
			// does not repeat the failed call.
			cp = new Classpath();
			requestScopeController.setClasspathOfSelectedElement(cp);
			messagesBean.addMessage(Message.createTextMsg(Response.MessageType.error, "Cannot obtain classpath", e));
		}
		return cp;
	}

	/**
	 * Create and return root node for runtime classpath tree hierarchy.
	 */
	public TypedTreeNode2<ClasspathItem> getRuntimeClasspathTreeHiearchy() {

		try {
			// Builds an expanded root with up to three groups: file entries, config entries, and
			// default entries.
			SandboxNodeData element = getSelectedElement();
			if (element == null) {
				return null;
			}
			Classpath classpath = loadClasspath(element);

			TypedTreeNode2<ClasspathItem> root = new TypedTreeNode<ClasspathItem>();
			root.setExpanded(true);

			// Group nodes are only added for non-empty entry lists, so absent groups do not
			// appear.
			List<ClasspathEntry> entries = classpath.getRuntimeEntries(ClasspathEntryGroup.file);
			addClasspathEntries(root, ClasspathEntryGroup.file, entries);

			// Config entries are labelled job-level only when a job or subgraph has its own
			// classpath config; otherwise the same entries are labelled sandbox-level.
			if ((element.isJob() || element.isSubgraph()) && hasJobConfigForKey(PropertyKey.classpath)) {
				entries = classpath.getRuntimeEntries(ClasspathEntryGroup.config);
				addClasspathEntries(root, ClasspathEntryGroup.config_job, entries);
			} else {
				entries = classpath.getRuntimeEntries(ClasspathEntryGroup.config);
				addClasspathEntries(root, ClasspathEntryGroup.config_sandbox, entries);
			}

			entries = classpath.getRuntimeEntries(ClasspathEntryGroup.def);
			addClasspathEntries(root, ClasspathEntryGroup.def, entries);

			return root;

		} catch (Exception e) {
			// Any failure, including a missing classpath, ends in this generic error message and a
			// null tree.
			messagesBean.addMessage(Message.createTextMsg(Response.MessageType.error, "Initialization of runtime classpath failed"));
			return null;
		}
	}

	/**
	 * Create and return root node for compile classpath tree hierarchy.
	 */
	public TypedTreeNode2<ClasspathItem> getCompileClasspathTreeHiearchy() {
		try {
			// Same layout as the runtime tree, built from compile entries. The job-level label
			// depends on a compile_classpath job config instead of classpath.
			SandboxNodeData element = getSelectedElement();
			if (element == null) {
				return null;
			}
			Classpath classpath = loadClasspath(element);
			TypedTreeNode2<ClasspathItem> root = new TypedTreeNode<ClasspathItem>();
			root.setExpanded(true);

			List<ClasspathEntry> entries = classpath.getCompileEntries(ClasspathEntryGroup.file);
			addClasspathEntries(root, ClasspathEntryGroup.file, entries);

			if ((element.isJob() || element.isSubgraph()) && hasJobConfigForKey(PropertyKey.compile_classpath)) {
				entries = classpath.getCompileEntries(ClasspathEntryGroup.config);
				addClasspathEntries(root, ClasspathEntryGroup.config_job, entries);
			} else {
				entries = classpath.getCompileEntries(ClasspathEntryGroup.config);
				addClasspathEntries(root, ClasspathEntryGroup.config_sandbox, entries);
			}

			entries = classpath.getCompileEntries(ClasspathEntryGroup.def);
			addClasspathEntries(root, ClasspathEntryGroup.def, entries);

			return root;

		} catch (Exception e) {
			messagesBean.addMessage(Message.createTextMsg(Response.MessageType.error, "Initialization of compile classpath failed"));
			return null;
		}
	}

	private boolean hasJobConfigForKey(PropertyKey key) {
		// Queries the server on each call for job-file configs of the selected file. A key matches
		// when its name equals the config's property key exactly.
		JobConfigFilter filter = new JobConfigFilter();
		filter.setSandbox(getSelectedElement().getSandbox());
		filter.setJobFile(getSelectedElement().getFilePathInSandbox());
		filter.setJobFileIsEmpty(false);
		Response resp = serverFacade.findJobConfigList(loginController.getSessionToken(), filter);
		for (JobConfig jobConfig : (List<JobConfig>)resp.getBean()) {
			if (key.name().equals(jobConfig.getPropertyKey())) {
				return true;
			}
		}
		return false;
	}

	public boolean isSandboxPermissionTableChanged() {
		// Compares the editable permission rows against changeableSandbox through the inherited
		// check.
		return super.hasPermissionChanges(changeableSandbox);
	}

	private String buildNewNodePath(String nodeName) {
		// Creates the node relative to the selected node unless the selection has no path or is
		// the virtual "_locations" directory. For example, selected "data/in" and name "x.txt"
		// give "data/in/x.txt" with a slash separator.
		String newNodePath = nodeName;
		if (getSelectedElement().getStorage().getCode() != null && getSelectedElement().getFilePathInSandbox() != null
				&& !"_locations".equals(getSelectedElement().getFilePathInSandbox())) {
			newNodePath = getSelectedElement().getFilePathInSandbox() + File.separator + nodeName;
		}
		return newNodePath;
	}

	private void addClasspathEntries(TypedTreeNode2<ClasspathItem> parent, ClasspathEntryGroup group, List<ClasspathEntry> entries) {
		// Adds one header node for the group and one child per entry under it. Null or empty lists
		// add nothing.
		if(entries != null && !entries.isEmpty()){

			TypedTreeNode2<ClasspathItem> parentNode = new TypedTreeNode<ClasspathItem>();
			parentNode.setExpanded(true);
			// The header item carries the group but a null entry, which is how it differs from the
			// entry nodes below it.
			parentNode.setTypedData(new ClasspathItem(group, null, parentNode));
			parent.addChild(parentNode);

			TypedTreeNode2<ClasspathItem> node;
			for (ClasspathEntry entry : entries) {
				node = new TypedTreeNode<ClasspathItem>();
				node.setTypedData(new ClasspathItem(group, entry, node));
				parentNode.addChild(node);
			}
		}
	}

	public boolean isHexModeEnabled() {
		return hexModeEnabled;
	}

	public void setHexModeEnabled(boolean hexModeEnabled) {
		this.hexModeEnabled = hexModeEnabled;
	}

	public Long getFileSize() {
		// Both getters trigger the same single loadFileInfo call, which fills size and
		// modification time together.
		if (fileSize == null) {
			loadFileInfo();
		}
		return fileSize;
	}

	public Date getFileLastModified() {
		if (fileLastModified == null) {
			loadFileInfo();
		}
		return fileLastModified;
	}

	private void loadFileInfo() {
		try {
			// Fetches the item by sandbox and in-sandbox path and converts its last-modified
			// millis to a Date.
			SandboxItem sandboxItem = serverFacade.getSandboxItem(loginController.getSessionToken(), getSelectedElement().getSandbox(), getSelectedElement().getFilePathInSandbox());
			// evaluate file last modified
			fileLastModified = new Date(sandboxItem.getLastModified());

			// evaluate file size
			fileSize = sandboxItem.getSize();
		} catch (Exception e) {
			// A failure is logged and reported, and both fields stay null.
			log.warn("Cannot get file info :" + e.getMessage());
			messagesBean.addMessage(e);
		}
	}

	/**
	 * @return the uploadZipOverwriteExistingFiles
	 */
	public boolean isUploadZipOverwriteExistingFiles() {
		return uploadZipOverwriteExistingFiles;
	}

	/**
	 * @param uploadZipOverwriteExistingFiles the uploadZipOverwriteExistingFiles to set
	 */
	public void setUploadZipOverwriteExistingFiles(
			boolean uploadZipOverwriteExistingFiles) {
		this.uploadZipOverwriteExistingFiles = uploadZipOverwriteExistingFiles;
	}

	/**
	 * @return the uploadZipDeleteMissingFiles
	 */
	public boolean isUploadZipDeleteMissingFiles() {
		return uploadZipDeleteMissingFiles;
	}

	/**
	 * @param uploadZipDeleteMissingFiles the uploadZipDeleteMissingFiles to set
	 */
	public void setUploadZipDeleteMissingFiles(boolean uploadZipDeleteMissingFiles) {
		this.uploadZipDeleteMissingFiles = uploadZipDeleteMissingFiles;
	}

	/**
	 * Return a HTML representation of the structure of the selected graph, jobflow or subgraph.
	 */
	public String getGraphStructureHtml() {
		// Only graph, jobflow and subgraph files get a structure view. It is rendered once through
		// the graph stylesheet and then served from the cache.
		SandboxNodeData selectedElement = getSelectedElement();
		if (selectedElement != null && (selectedElement.isGraph() || selectedElement.isJobflow() || selectedElement.isSubgraph())) {
			// The key is the element key, so each file has its own cached rendering until
			// actionUpdateFile removes it.
			String structureHtml = graphStructureHtmlCache.get(selectedElement.getElementKey());
			if (structureHtml == null) {
				try (InputStream inputStream = serverFacade.getFileContentHandler(loginController.getSessionToken(), selectedElement.getStorage().getCode(), selectedElement.getFilePathInSandbox()).getInputStream()) {
					String xslPath = "/WEB-INF/xsl/graph_stylesheet.xsl";
					structureHtml = GuiUtils.transformGraphFile(inputStream, xslPath);
				} catch (Throwable e) {
					// The throwable goes to ExceptionUtils.handleThreadDeath before it is reported
					// as a message, and nothing is cached for the element.
					ExceptionUtils.handleThreadDeath(e);
					messagesBean.addMessage(e);
					return null;
				}
				// Only successful renderings reach the cache, so a failed transform is retried on
				// the next call.
				graphStructureHtmlCache.put(getSelectedElement().getElementKey(), structureHtml);
			}
			return structureHtml;
		}
		return null;
	}

	public String getMetadataStructureHtml() {
		SandboxNodeData selectedElement = getSelectedElement();
		// Metadata files use the metadata stylesheet and the same shared cache. Unlike the graph
		// view, only Exception is caught here.
		if (selectedElement != null && selectedElement.isMetadata()) {
			String metadataStructureHtml = graphStructureHtmlCache.get(selectedElement.getElementKey());
			if (metadataStructureHtml == null) {
				try (InputStream inputStream = serverFacade.getFileContentHandler(loginController.getSessionToken(), selectedElement.getStorage().getCode(), selectedElement.getFilePathInSandbox()).getInputStream()) {
					String xslPath = "/WEB-INF/xsl/metadata_stylesheet.xsl";
					metadataStructureHtml = GuiUtils.transformGraphFile(inputStream, xslPath);
				} catch (Exception e) {
					messagesBean.addMessage(e);
					return null;
				}
				graphStructureHtmlCache.put(selectedElement.getElementKey(), metadataStructureHtml);
			}
			return metadataStructureHtml;
		}
		return null;
	}

	/**
	 * Delete a particular file in selected sandbox.
	 */
	public String actionDeleteFile() {
		try {

			// The storage is re-read from the server by code, so the delete uses current storage
			// data rather than the tree node's copy.
			Storage storage = serverFacade.getStorage(loginController.getSessionToken(), getSelectedElement().getStorage().getCode());
			Response resp = serverFacade.deleteSandboxFile(loginController.getSessionToken(), storage, getSelectedElement().getFilePathInSandbox());
			// On success the tree is refreshed and the detail closed. Messages are shown in both
			// outcomes.
			if (resp.getType() == ResponseType.ok) {
				sandboxTreeController.actionRefreshTree();
				clearFileState();
				setSelectedElement(null);
			}
			messagesBean.setMessages(resp.getMessages());
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}

		return null;
	}

	/**
	 * Delete a particular directory in selected sandbox.
	 */
	public String actionDeleteDirectory() {

		try {
			String sessionId = loginController.getSessionToken();

			// Same flow as actionDeleteFile, but it deletes a folder.
			Storage storage = serverFacade.getStorage(sessionId, getSelectedElement().getStorage().getCode());
			Response resp = serverFacade.deleteSandboxFolder(sessionId, storage, getSelectedElement().getFilePathInSandbox());
			if (resp.getType() == ResponseType.ok) {
				sandboxTreeController.actionRefreshTree();
				clearFileState();
				setSelectedElement(null);
			}
			messagesBean.setMessages(resp.getMessages());
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}

		return null;
	}

	public void actionEncodingChanged(ValueChangeEvent event) {
		// Dropping both cached texts makes the next getter calls re-read the file with the newly
		// chosen charset.
		changeableFileContent = null;
		staticFileContent = null;
	}

	/**
	 * Listener for upload of a zip file into the selected sandbox or location.
	 */
	public void actionUploadZip(FileUploadEvent event) {
		// Zip upload is allowed only onto a sandbox or location node; any other selection gets an
		// error message.
		if (getSelectedElement()!= null && (getSelectedElement().isSandboxElement() || getSelectedElement().isLocation())) {
			try {
				UploadedFile tmpFile = event.getFile();
				// The two form flags decide whether existing files are overwritten and whether
				// files missing from the zip are deleted.
				Response resp = serverFacade.uploadZipIntoSandbox(loginController.getSessionToken(), getSelectedElement().getStorage(), tmpFile.getInputStream(), uploadZipOverwriteExistingFiles, uploadZipDeleteMissingFiles);
				if (resp.getType() == ResponseType.ok) {
					// successfully uploaded, refresh tree and collapse sandboxes
					sandboxTreeController.reloadTree();
					// After a successful upload the tree is reloaded and collapsed, and the
					// editable sandbox is re-cloned with its permission rows dropped.
					sandboxTreeController.collapseSandboxes();
					changeableSandbox = cloneSelectedSandbox();
					sandboxPermissions = null;
				}
				// The processing notice is added whatever the response type, followed by the
				// server's messages.
				messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.info, processingZipFileMsgKey).addParam(tmpFile.getFileName()));
				messagesBean.addMessages(resp.getMessages());
			} catch (Exception e) {
				messagesBean.addMessage(e);
			}
		} else { // empty storage to upload is not allowed
			// The message is passed as a key with error type, which refers to the storage
			// selection rule.
			messagesBean.addMessage(Response.MessageType.error, "msg_select_storage_to_upload_files");
		}
	}

	public String actionDownloadElement(boolean download) {
		// Builds a download URL from the node type and redirects the browser. For example, file
		// "data/a.csv" in sandbox S with download=true gives
		// /downloadFile?sandbox=S&file=<url-encoded path>&zip=true.
		if (sandboxTreeController.getSelectedNode() == null) {
			return null;
		}
		SandboxNodeData selected = sandboxTreeController.getSelectedNode().getData();
		StringBuilder b = new StringBuilder();
		SandboxElementType type = SandboxElementType.valueOf(sandboxTreeController.getSelectedNode().getType());
		// Ordinary files use the file servlet; sandboxes, locations, directories and groups use
		// the storage servlet.
		if (type.isOrdinaryFile()) {
			b.append(downloadFilePath);
			b.append("?sandbox=" + selected.getSandbox().getCode());
			b.append("&file=" + Utils.urlEncode(selected.getFilePathInSandbox()));
			b.append("&zip=" + download);
		} else {
			switch (type) {
			case sandbox_shared:
			case sandbox_workspace:
			case sandbox_local:
			case sandbox_partitioned:
				b.append(downloadStoragePath);
				b.append("?storage=" + selected.getSandbox().getCode());
				break;
			// Locations are addressed by the location's own storage code and carry the session
			// token in the query.
			case location_local:
			case location_partitioned:
				b.append(downloadStoragePath);
				b.append("?storage=" + selected.getStorage().getCode());
				b.append("&sessionToken=" + loginController.getSessionToken());
				break;
			case directory:
			case group:
				b.append(downloadStoragePath);
				b.append("?storage=" + selected.getSandbox().getCode());
				b.append("&folder=" + Utils.urlEncode(selected.getFilePathInSandbox()));
				break;
			// Other node types append nothing, so the redirect goes to the bare context path.
			default:
				break;
			}
		}

		try {
			// The URL is made absolute to the web application by prefixing the request context
			// path.
			String ctx = FacesContext.getCurrentInstance().getExternalContext().getRequestContextPath();
			FacesContext.getCurrentInstance().getExternalContext().redirect(ctx + b.toString());
		} catch (IOException e) {
			messagesBean.addMessage(e);
		}

		return null;
	}

	private void reloadPermissionsTable() {
		// Re-clones the selected sandbox and drops the permission rows without touching the edit
		// form's name field.
		changeableSandbox = cloneSelectedSandbox();
		sandboxPermissions = null;
	}

	private void reloadEditableSandbox() {
		// Like reloadPermissionsTable, and also resets the name used by actionSandboxNameChanged.
		// The resulting clone is read right away, so a selection is expected here.
		changeableSandbox = cloneSelectedSandbox();
		sandboxPermissions = null;
		changeableSandboxName = changeableSandbox.getName();
	}

	public String actionDownloadSandbox() {
		try {
			// Checks readability before a download. Each unreadable item adds a warning naming its
			// full storage path, and the download itself proceeds elsewhere.
			Response resp = serverFacade.getSandboxContent(loginController.getSessionToken(), getSelectedElement().getSandbox().getCode());
			if (resp.getType() == ResponseType.ok) {
				for (SandboxItem dirItem : (SandboxItem[])resp.getBean()) {
					if (!dirItem.canRead()) {
						if (dirItem.isDirectory()) {
							messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.warn, directoryUnreadableMsgKey).addParam(dirItem.getFullStoragePath()));
						} else {
							messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.warn, fileUnreadableMsgKey).addParam(dirItem.getFullStoragePath()));
						}
					}
				}
			}
			// The callback value is the string "true" or "false" for whether messagesBean holds an
			// error; the client uses it to decide whether to continue.
			addCallbackParam("itemsValid", Boolean.toString(!messagesBean.isHasError()));
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
		return null;
	}

	/**
	 * Clone a selected sandbox.
	 */
	private Sandbox cloneSelectedSandbox() {
		// With no selection this returns null; callers that dereference the result therefore need
		// a selection.
		if (getSelectedElement() == null) {
			return null;
		}

		try {
			// The clone gives edit forms a separate object, so unsaved changes do not appear in
			// the tree node's sandbox.
			return (Sandbox) getSelectedElement().getSandbox().clone();
		} catch (Exception e) {
			log.error("Cannot clone", e);
			// Clone failures are rethrown as the server exception type, which
			// actionSavePermissions catches explicitly.
			throw new CloverServerException("Cannot clone sandbox", e);
		}
	}


	/**
	 * Saves permission for changeable sandbox.
	 */
	@Override
	public void actionSavePermissions() {
		// Saving needs an editable clone; without one the call is only logged at debug level.
		if (changeableSandbox == null) {
			// there is no data to save
			log.debug("Saving permissions for null sandbox, ignored.");
			return;
		}

		try {
			// The inherited save sends the clone with its edited permission rows. Its messages are
			// shown whether or not it succeeds.
			Response resp = super.saveSandbox(changeableSandbox);
			messagesBean.addMessages(resp);
			if (resp.isOk()) {
				if (getSelectedElement() != null) {
					// The saved sandbox from the response replaces the node's copy. Only then is
					// it cloned again, so the editable copy matches the saved state.
					getSelectedElement().setSandbox((Sandbox)resp.getBean());
				}
				try {
					// A failed re-clone is reported, but the permissions are already saved at this
					// point.
					this.changeableSandbox = cloneSelectedSandbox();
				} catch (CloverServerException e) {
					log.error("Cannot update changeableSandbox after its permissions were saved.", e);
					messagesBean.addMessage(e);
				}
			}
		} catch (CloverSecurityException e) {
			log.error("Canot save sandbox permissions.", e);
			messagesBean.addMessage(e);
		}
	}

	public String actionDeleteGraphConfig(JobConfig config) {
		// A null config is ignored without a message.
		if (config == null) {
			return null;
		}
		try {
			Response resp = serverFacade.deleteJobConfig(loginController.getSessionToken(), config);
			// Both caches are dropped whatever the outcome, so the lists are reloaded from the
			// server on next render.
			graphConfigProperties = null;
			graphConfigInheritedProperties = null;
			if (resp.isOk()) {
				Message msg = Message.createKeyMsg(Response.MessageType.info, graphConfigPropertyDeletedMsgKey);
				msg.addParam(config.getPropertyKey());
				messagesBean.addMessage(msg);
			} else {
				messagesBean.addMessages(resp.getMessages());
			}
		} catch(Exception e) {
			messagesBean.addMessage(e);
		}

		return null;
	}

	public String actionSaveGraphConfigProps() {
		// Creates the new property if a key was entered, then pushes every cached, possibly edited
		// property. Messages from all calls are collected and shown together.
		List<Message> msgs = new ArrayList<Message>();
		try {
			if (newGraphConfig.getPropertyKey() != null && newGraphConfig.getPropertyKey().trim().length() > 0) {
				// The additional flag is recomputed from isValidKey at save time, rather than
				// relying on the value set while typing.
				newGraphConfig.setAdditional(!newGraphConfig.isValidKey());
				newGraphConfig.setSandbox(getSelectedElement().getSandbox());
				// Executable files get the property on their job file; other nodes store it at
				// sandbox level with no job file.
				if (getSelectedElement().isExecutable()) {
					newGraphConfig.setJobFile(getSelectedElement().getFilePathInSandbox());
				}
				Response resp = serverFacade.createJobConfig(loginController.getSessionToken(), newGraphConfig);
				// The form object is replaced only on success, so a rejected entry stays in the
				// form for correction.
				if (resp.getType() == ResponseType.ok) {
					newGraphConfig = new JobConfig();
				}
				msgs.addAll(resp.getMessages());
			}

			// The update loop runs even if creating the new property failed.
			if (graphConfigProperties != null && graphConfigProperties.size() > 0) {
				for (JobConfig config : graphConfigProperties) {
					msgs.addAll(serverFacade.updateJobConfig(loginController.getSessionToken(), config).getMessages());
				}
			}
			// The cache is nulled so the list reloads and includes any property just created.
			graphConfigProperties = null;

			messagesBean.setMessages(msgs);
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}

		return null;
	}

	private JobConfig loadWorkspaceConfig(PropertyKey workspaceKey) {
		// Only wrangler workspace nodes have these settings; any other selection gives null.
		String workspaceKeyName = workspaceKey.name();
		SandboxNodeData selectedElement = getSelectedElement();
		if (selectedElement == null || !selectedElement.isWranglerWorkspace()) {
			return null;
		}

		JobConfig workspaceConfig = null;

		List<JobConfig> graphConfigProperties = getGraphConfigProperties();
		// Searches the cached job-level list. If several entries share the key, the last one wins.
		for (JobConfig config : graphConfigProperties) {
			if (workspaceKeyName.equals(config.getPropertyKey())) {
				workspaceConfig = config;
			}
		}

		// Without a stored value, a new sandbox-level config is made with the key's default value.
		// It exists only in memory until it is saved.
		if (workspaceConfig == null) {
			// no such config exists, create new default
			workspaceConfig = new JobConfig();
			workspaceConfig.setSandbox(getSelectedElement().getSandbox());
			workspaceConfig.setPropertyKey(workspaceKeyName);
			workspaceConfig.setValue(workspaceKey.defaultValue());

		}

		return workspaceConfig;
	}

	public Boolean getWorkspaceDebugMode() {
		// Loaded lazily and kept until resetSelectionState.
		if (workspaceDebugModeConfig == null) {
			workspaceDebugModeConfig = loadWorkspaceConfig(PropertyKey.debug_mode);
		}
		// Boolean.valueOf returns true only for "true", ignoring case; any other text or null
		// reads as false.
		return Boolean.valueOf(workspaceDebugModeConfig.getValue());
	}

	public void setWorkspaceDebugMode(Boolean debug) {
		// Writes into the cached config object only. getWorkspaceDebugMode must have loaded it
		// first, and nothing reaches the server until actionSaveWorkspaceConfigProps.
		workspaceDebugModeConfig.setValue(Boolean.toString(debug));
	}

	public String getWorkspaceLogLevel() {
		if (workspaceLogLevelConfig == null) {
			workspaceLogLevelConfig = loadWorkspaceConfig(PropertyKey.log_level);
		}
		return workspaceLogLevelConfig.getValue();
	}

	public void setWorkspaceLogLevel(String logLevel) {
		workspaceLogLevelConfig.setValue(logLevel);
	}

	private void saveJobConfig(JobConfig c, List<Message> msgs) {
		// An object taken from the cached list is updated; a newly made default object is not in
		// the list and goes to the create branch. This relies on graphConfigProperties still
		// holding the list the object came from.
		if (graphConfigProperties.contains(c)) {
			// only update existing config
			msgs.addAll(serverFacade.updateJobConfig(loginController.getSessionToken(), c).getMessages());
		} else {
			// valueOf accepts only enum constant names, which the workspace configs always carry
			// because loadWorkspaceConfig sets them from PropertyKey.name().
			PropertyKey key = PropertyKey.valueOf(c.getPropertyKey());
			// only save new config if it differs from default value
			if (!key.defaultValue().equals(c.getValue())) {
				// A new config is created only if its value differs from the default; otherwise an
				// info message names the unchanged key.
				msgs.addAll(serverFacade.createJobConfig(loginController.getSessionToken(), c).getMessages());
			} else {
				Message msg = Message.createKeyMsg(Response.MessageType.info, graphConfigPropertyUnchangedMsgKey);
				msg.addParam(key.name());
				msgs.add(msg);
			}
		}
	}

	public void actionSaveWorkspaceConfigProps() {
		List<Message> msgs = new ArrayList<Message>();
		try {
			// Both configs are processed before any reset, because saveJobConfig reads the cached
			// list.
			saveJobConfig(workspaceDebugModeConfig, msgs);
			saveJobConfig(workspaceLogLevelConfig, msgs);
			// Resetting afterwards makes the workspace getters reload from the server, including
			// configs that were just created.
			resetSelectionState();

			messagesBean.setMessages(msgs);
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
	}

	public String actionRunJobDialogOpen() {
		// The run dialog is reset and then initialised with the selected file's path and sandbox
		// code; reset comes first so no earlier job's state remains.
		final String jobUrl = getSelectedElement().getFilePathInSandbox();
		final String sandboxCode = getSelectedElement().getSandbox().getCode();

		runJobController.reset();
		runJobController.init(jobUrl, sandboxCode);

		return null;
	}

	public String actionRunJob() {
		// The returned run id makes getInspectorConfig describe that run; the argument names the
		// component that receives messages.
		runId = runJobController.actionRunJob("fileTabPanel:rightPanelHeaderfileTabPanel");
		return null;
	}

	private void handleDataServiceJobsDeleted(List<DataServiceJob> deletedJobs) {
		// Whatever jobs were deleted, the published flag is recomputed for the current selection.
		if (getSelectedElement() != null) {
			refreshRestJobPublished(getSelectedElement());
		}
	}

	public String actionPublishDataServiceJob() {
		// Publishes the selected file as a data service owned by the logged-in user, then
		// recomputes the published flag from the server.
		DataServiceJob newJob = new DataServiceJob();
		newJob.setSandbox(getSelectedElement().getSandbox());
		newJob.setJobFile(getSelectedElement().getFilePathInSandbox());
		newJob.setOwner(loginController.getLoggedUser());

		try {
			Response resp = serverFacade.createDataServiceJob(loginController.getSessionToken(), newJob);
			messagesBean.setMessages(resp.getMessages());
			refreshRestJobPublished(getSelectedElement());
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}

		return null;
	}

	public String actionUnpublishDataServiceJob() {
		try {
			Response<List<RestJobConfiguration>> resp = findRestJobConfigurations(getSelectedElement());
			// Unpublishing needs exactly one matching configuration; zero or several produce an
			// error message, and the flag is refreshed either way.
			if (resp != null && resp.getBean() != null && resp.getBean().size() == 1) {
				RestJobConfiguration config = resp.getBean().get(0);
				Response deleteResp = serverFacade.deleteDataServiceJob(loginController.getSessionToken(), config.getJob());
				messagesBean.setMessages(deleteResp.getMessages());
				refreshRestJobPublished(getSelectedElement());
			} else {
				messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.error, dataServiceCannotFindMsgKey));
				refreshRestJobPublished(getSelectedElement());
			}
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
		return null;
	}

	/**
	 * Checks if selected job is published as REST service.
	 */
	private void refreshRestJobPublished(SandboxNodeData selection) {
		// The flag starts false, so an error or empty result leaves the job reported as not
		// published.
		selectedRestJobPublished = false;
		try {
			Response<List<RestJobConfiguration>> resp = findRestJobConfigurations(selection);
			if (resp.isOk()) {
				for (RestJobConfiguration restJobConfig : resp.getBean()) {
					// Only configurations whose job has no SSL config id count as published.
					if (restJobConfig.getJob().getSslConfigId() == null) {
						selectedRestJobPublished = true;
						break;
					}
				}
			} else {
				messagesBean.addMessages(resp);
			}
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
	}

	/**
	 * For specified node return list of data service configurations.
	 * @return the {@code List} of data service configurations
	 */
	private Response<List<RestJobConfiguration>> findRestJobConfigurations(SandboxNodeData selection) {
		// Looks up data service configurations for the node's sandbox and job file.
		DataServiceJobFilter filter = new DataServiceJobFilter();
		filter.setSandbox(selection.getSandbox());
		filter.setJobFile(selection.getFilePathInSandbox());
		Response<List<RestJobConfiguration>> resp = new Response<>();
		try {
			resp = serverFacade.findDataServiceJobs(loginController.getSessionToken(), filter, null, 0, -1);
		} catch (CloverSecurityException e) {
			// A security exception is turned into an empty list in a fresh Response instead of an
			// error.
			resp.setBean(Collections.emptyList());
		}
		return resp;
	}

	// new form actions / props

	/**
	 * Hide new form part.
	 */
	public String actionHideForm() {
		// A fresh Sandbox discards everything typed into the new-sandbox form.
		this.newFormOpen = false;
		this.newSandbox = new Sandbox();
		return null;
	}

	@Override
	public void actionDisplayNewForm() {
		// Opening the new form closes the edit form and starts from an empty Sandbox.
		editFormOpen = false;
		this.newSandbox = new Sandbox();
		this.newFormOpen = true;
	}

	public void actionSandboxNameChanged() {
		// The open form decides which sandbox and previous name are used. Code and root paths are
		// derived only for the new form; the edit form's code is updated alone.
		if (!newFormOpen) {
			updateSandboxNames(changeableSandbox, changeableSandboxName, false);
			if (changeableSandbox != null) {
				this.changeableSandboxName = changeableSandbox.getName();
			}
		} else {
			updateSandboxNames(newSandbox, newSandboxName, true);
			if (newSandbox != null) {
				this.newSandboxName = newSandbox.getName();
			}
		}
	}

	public void actionSandboxDistributionTypeChanged() {
		// A type change reruns the name logic because default root paths depend on the
		// distribution type.
		actionSandboxNameChanged();
	}

	private void updateSandboxNames(Sandbox sb, String previousNameValue, boolean optionalValues) {
		// Does nothing for a missing sandbox or empty name. Otherwise it recomputes the code and,
		// for the new form, the default root paths.
		if (sb != null && !StringUtils.isEmpty(sb.getName())) {
			// Matches runs of characters outside letters, digits, underscore and dot; these are
			// passed to normalizeName to build the code.
			Pattern pattern = Pattern.compile("[^_.A-Za-z0-9]+"); // save only characters, numbers, underscore or dots (e.g. "sandbox.version")
			String fixedName = StringUtils.normalizeName(sb.getName(), pattern);
			String previousCodeNewName = StringUtils.normalizeName(previousNameValue, pattern);
			String previousRootNewName = StringUtils.normalizeName(previousNameValue);
			String sandboxCode = sb.getCode();
			// The code is replaced only while it still looks derived: empty, "_", or equal to
			// either normalised form of the previous name. A code typed by hand that matches
			// neither is kept.
			if (sandboxCode == null || sandboxCode.trim().length() == 0 || sandboxCode.equals(previousRootNewName) || sandboxCode.equals(previousCodeNewName) || sandboxCode.equals("_")) {
				sb.setCode(fixedName);
			}
			// Root paths are derived only in the new form, from the distribution type and the old
			// and new normalised names.
			if (optionalValues) {
				String oldDefaultRootPath = Storage.createDefaultRootPath(sb.getDistributionType(), previousCodeNewName);
				String defaultRootPath = Storage.createDefaultRootPath(sb.getDistributionType(), fixedName);
				// Shared sandboxes keep the root path on the sandbox itself; other types keep it
				// on each location.
				if (sb.isSharedDistribution()) {
					updateStorageRootPath(sb, defaultRootPath, oldDefaultRootPath);
				} else {
					// there is only one location - its root path must take into account sandbox code / name
					if(sb.getDistributionType() == Sandbox.DistributionType.local){
						// A local sandbox keeps only its first location, and that location then
						// gets the derived root path.
						sb.getLocations().subList(1, sb.getLocations().size()).clear();
					}
					for (Storage s : sb.getLocations()) {
						updateStorageRootPath(s, defaultRootPath, oldDefaultRootPath);
					}
				}
			}
		}
	}

	//sets default root path if it is empty or still the old default
	private void updateStorageRootPath(Storage location, String defaultRootPath, String oldDefaultRootPath) {
		// A root path is replaced only if it is empty or still equals the old default. For
		// example, a path the user typed stays, while the previous default follows the new name.
		String rootPath = location.getRootPath();
		if (rootPath == null || rootPath.trim().length() == 0 || rootPath.equals(oldDefaultRootPath)) {
			location.setRootPath(defaultRootPath);
		}
	}

	/**
	 * Action for creating sandbox under {@code Sandboxes} group node.
	 */
	public void actionCreateSandbox() {
		try {
			//prepare locations - codes
			if (!newSandbox.getLocations().isEmpty()) {
				for (SandboxLocation location : newSandbox.getLocations()) {
					// clear the temporary code of new locations
					if (location.getId() == 0L) {
						// Unsaved locations, recognised by id 0, lose their temporary millisecond
						// code before the create call.
						location.setCode(null);
					}
				}
			}
			// The create-path flag is sent with the new sandbox; its messages are shown in both
			// outcomes.
			Response resp = serverFacade.createSandbox(loginController.getSessionToken(), newSandbox, createSandboxPath);
			messagesBean.addMessages(resp.getMessages());
			if (resp.isOk()) {
				// The parent node is expanded from newSandbox before actionHideForm replaces that
				// object.
				sandboxTreeController.reloadTree();
				sandboxTreeController.expandParentNode(newSandbox);
				setSandboxAsSelected((Sandbox) resp.getBean());
				// The saved sandbox from the response is selected before the form is hidden, and
				// reloadEditableSandbox then clones that selection.
				actionHideForm();
				addCallbackParam("formValid", true);
				reloadEditableSandbox();
				return;
			}
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
		// Only failures reach this point, which routes messages to the new-sandbox form so it
		// stays open.
		messagesBean.setMessageLocation("newSandboxMessages");
	}

	/**
	 * Sets created sandbox as selected
	 */
	private void setSandboxAsSelected(Sandbox sandbox) {
		// The tree controller handles the selection of the created sandbox.
		sandboxTreeController.setSandboxAsSelected(sandbox);
	}

	/**
	 * Action takes all changes of the changeable sandbox and saves them.
	 */
	public String actionUpdateSandbox() {
		try {
			//prepare locations - codes
			if (!changeableSandbox.getLocations().isEmpty()) {
				// As in actionCreateSandbox, temporary codes of unsaved locations are cleared
				// before the update.
				for (SandboxLocation location : changeableSandbox.getLocations()) {
					// clear the temporary code of new locations
					if (location.getId() == 0L) {
						location.setCode(null);
					}
				}
			}
			// The editable clone, with its locations, name and other fields, is sent as a whole.
			Response resp = serverFacade.updateSandbox(loginController.getSessionToken(), changeableSandbox);
			if (resp.getType() == ResponseType.ok) {
				// The server's stored version replaces the node's sandbox and is cloned again, so
				// the form shows what was actually saved.
				getSelectedElement().setSandbox((Sandbox) resp.getBean());
				changeableSandbox = cloneSelectedSandbox();
				sandboxPermissions = null;
				sandboxTreeController.actionRefreshTree();
				editFormOpen = false;
			}
			messagesBean.setMessages(resp.getMessages());
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}

		return null;
	}

	/**
	 * Action for deleting selected sandbox, optionally with its directory.
	 */
	public String actionDeleteSandbox() {
		try {
			// The sandbox is read fresh from the server by the selected storage code before
			// deletion.
			Sandbox sandbox = serverFacade.getSandbox(loginController.getSessionToken(), getSelectedElement().getStorage().getCode());
			// Workspace sandboxes always delete their directory; other types follow the user's
			// switch.
			boolean deleteSandboxDir = DistributionType.workspace == sandbox.getDistributionType() ? true : deleteSandboxDirSwitch;
			Response resp = serverFacade.deleteSandbox(loginController.getSessionToken(), sandbox, deleteSandboxDir);
			if (resp.getType() == ResponseType.ok) {
				setSelectedElement(null);
				changeableSandbox = null;
				sandboxPermissions = null;
				// After a successful delete the switch returns to false, so the next delete starts
				// unchecked.
				deleteSandboxDirSwitch = false;
				actionRefreshTree();
			}
			messagesBean.setMessages(resp.getMessages());
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
		return null;
	}

	/**
	 * Discard all changes in permission table of changeable sandbox and create new permission table.
	 */
	@Override
	public void actionDiscardPermissions() {
		// Rebuilds the rows from changeableSandbox and empties the new-permission row. Without an
		// editable clone the call is only logged.
		if (changeableSandbox == null) {
			// there are no permissions to discard
			log.debug("Discarding permissions for null sandbox, ignored.");
		} else {
			sandboxPermissions = super.buildPermissionRows(changeableSandbox);
			// reset row for new permission
			newSandboxPermissionRow = new PermissionRow();
		}
	}

	/**
	 * Returns {@code true} if the configuration file for selected sandbox already exists, {@code false} otherwise.
	 */
	public boolean isConfigurationFileAlreadyExists() {
		// Only shared sandboxes are checked; every other distribution reports false.
		return isSharedDistributionSelected(getSelectedElement()) ? configurationFileExists(getSelectedElement().getSandbox()) : false;
	}

	public String actionExportConfiguration() {
		// Export is offered only for shared sandboxes; any other selection returns silently.
		if (!isSharedDistributionSelected(getSelectedElement())) {
			return null;
		}
		Sandbox sandbox = getSelectedElement().getSandbox();
		// The export options limit the server configuration to this sandbox's code.
		ConfigurationExportOptions options = ServerConfigurationUtils.getSandboxConfigurationExportOptions(sandbox.getCode());

		try {
			Response resp = serverFacade.getServerConfiguration(loginController.getSessionToken(), options);
			if (resp.isOk()) {
				try {
					// A configuration that fails the serialisable check is neither written nor
					// reported.
					if (ServerConfigurationUtils.isConfigSerializable((CloverServerConfiguration) resp.getBean())) {
						// FileOutputStream truncates an existing file, so an earlier export in the
						// sandbox root is replaced.
						try (FileOutputStream output = new FileOutputStream(configurationFilePath(sandbox))) {
							ServerConfigurationUtils.writeServerConfigurationToStream((CloverServerConfiguration) resp.getBean(), output);
						}
						// The tree is refreshed first, then the written file is selected so it is
						// shown straight away.
						actionRefreshTree();
						actionDisplayFileInTree(sandbox, sandboxConfigurationFileName);
					}
				} catch (JAXBException e) {
					// Serialisation errors get their own message key and end the action.
					messagesBean.addMessage(Message.createKeyMsg(MessageType.error, serverConfigSerializationErrorMsgKey, e));
					return null;
				}
			} else {
				messagesBean.addMessages(resp);
			}
		} catch (Exception e) {
			// Any other failure, including file writing, reports the general export error.
			messagesBean.addMessage(Message.createKeyMsg(MessageType.error, serverConfigExportErrorMsgKey, e));
		}

		return null;
	}

	private boolean isSharedDistributionSelected(SandboxNodeData element) {
		// A null element counts as not shared.
		if (element != null && element.getSandbox().isSharedDistribution()) {
			return true;
		}
		return false;
	}

	private boolean configurationFileExists(Sandbox sandbox) {
		// Checks the local filesystem of this server at the resolved root path.
		return Files.exists(Paths.get(configurationFilePath(sandbox)));
	}

	private String configurationFilePath(Sandbox sandbox) {
		// Placeholders in the root path are resolved and slashes converted before the
		// configuration file name is appended with the platform separator.
		return Utils.convertSlashes(propertyResolverHelper.resolvePlaceholders(sandbox.getRootPath()))
				+ File.separator + sandboxConfigurationFileName;
	}

	public String actionSuspendSandbox() {
		// The plain suspend passes force=false; actionSuspendSandboxAtOnce passes true.
		suspendSandbox(false);
		return null;
	}

	public String actionSuspendSandboxAtOnce() {
		suspendSandbox(true);
		return null;
	}

	/**
	 * Action attempts to save file content from editor (textarea).
	 */
	public String actionUpdateFile() {
		// The editor closes and the cached view text is dropped before saving, so the view
		// re-reads the file even after a failed save.
		fileContentEditFormOpen = false; // close file edit
		staticFileContent = null;
		try {

			// A null encoding falls back to the platform default charset, whose name is sent with
			// the content.
			Charset charset = fileEncoding;
			if (charset == null) {
				charset = Charset.defaultCharset();
			}
			// Sends changeableFileContent, whose line endings setChangeableFileContent already
			// matched to the original file.
			Response resp = serverFacade.updateSandboxFile(loginController.getSessionToken(), getSelectedElement().getStorage(), getSelectedElement().getFilePathInSandbox(), changeableFileContent, charset.name());
			if (resp.getType() == ResponseType.ok) {
				clearFileState();
				// On success the file cache and this element's structure rendering are dropped, so
				// both views show the saved file.
				graphStructureHtmlCache.remove(getSelectedElement().getElementKey());
			}
			messagesBean.addMessages(resp);
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
		return null;
	}

	/**
	 * Action for ignoring changes in editor (textarea).
	 */
	public String actionCancelFile() {
		// Closing the editor drops only the view text; the edited text stays in
		// changeableFileContent.
		fileContentEditFormOpen = false; // close file edit
		staticFileContent = null;
		return null;
	}

	public String actionEdit() {
		// Editing always opens on the file content tab.
		fileContentEditFormOpen = true;
		selectedFileDetailTab = "fileContentTab";
		return null;
	}

	public String actionOpenConfigProperties() {
		// Switches to the job config tab and closes the file editor.
		fileContentEditFormOpen = false;
		selectedFileDetailTab = "jobConfigTab";
		return null;
	}

	public boolean isFileContentEditFormOpen() {
		return fileContentEditFormOpen;
	}

	/**
	 * Action attempts to suspend sandbox, optionally at once.
	 */
	private void suspendSandbox(boolean force) {
		try {
			// The command targets the selected storage's code, and force picks between normal and
			// immediate suspension.
			SuspendCommand command = SuspendCommand.createCommandSandbox(getSelectedElement().getStorage().getCode(),
					force);
			Response resp = serverFacade.suspend(loginController.getSessionToken(), command);
			messagesBean.setMessages(resp.getMessages());
			// The sandbox is reloaded whatever the response, so the suspended state shown matches
			// the server.
			reloadSelectedSandbox(command.getSandboxCode());
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
	}

	/**
	 * Action attempts to resume sandbox.
	 */
	public String actionResumeSandbox() {
		try {
			// Resume builds the same kind of command with force=false and reloads the sandbox in
			// the same way.
			SuspendCommand command = SuspendCommand.createCommandSandbox(getSelectedElement().getStorage().getCode(),
					false);
			Response resp = serverFacade.resume(loginController.getSessionToken(), command);
			messagesBean.setMessages(resp.getMessages());
			reloadSelectedSandbox(command.getSandboxCode());
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
		return null;
	}

	@Override
	public LocalInternalStatus getLocalInternalStatus() {
		// Cached for 5000 ms past its timestamp. For example, a status stamped at T is reused at
		// T+4000 and fetched again at T+6000.
		if (localInternalStatus == null || (localInternalStatus.getTimestamp() + 5000 < System.currentTimeMillis())) {
			localInternalStatus = requestScopeController.getLocalInternalStatus();
		}
		return localInternalStatus;
	}

	public List<SelectItem> getUsersList() {
		List<SelectItem> users = new ArrayList<>();
		// The user list from the facade is sorted in place by username before options are built.
		List<User> usersAll = serverFacade.getUsersList(loginController.getSessionToken());
		Collections.sort(usersAll, UserComparator.USERNAME);
		for (User user : usersAll) {
			users.add(new SelectItem(user, user.getUsername()));
		}
		return users;
	}

	public String getSharedSandboxesPath() {
		// Returns the configured cluster shared sandboxes path as is, possibly null.
		return serverFacade.getConfigProperties().get("cluster.shared_sandboxes_path");
	}

	public boolean isDeleteSandboxDirSwitch() {
		return deleteSandboxDirSwitch;
	}

	public void setDeleteSandboxDirSwitch(boolean deleteSandboxRoot) {
		this.deleteSandboxDirSwitch = deleteSandboxRoot;
	}

	public boolean isCreateSandboxPath() {
		return createSandboxPath;
	}

	public void setCreateSandboxPath(boolean createDirectory) {
		this.createSandboxPath = createDirectory;
	}

	@Override
	public boolean isNewFormOpen() {
		return newFormOpen;
	}

	public boolean isSelectedRestJobPublished() {
		return selectedRestJobPublished;
	}

	public static String getSandboxDetailTabUpload() {
		return sandboxDetailUploadTabId;
	}

	public static String getSandboxDetailTabEdit() {
		return sandboxDetailEditTabId;
	}

	public static String getSandboxDetailTabPermissions() {
		return sandboxDetailPermissionsTabId;
	}

	public String getSelectedFileDetailTab() {
		return selectedFileDetailTab;
	}

	public int getSelectedFileDetailTabIndex() {
		// The index is always derived from selectedFileDetailTab and the current tab panel, so the
		// matching setter ignores writes from the view.
		return GuiUtils.getTabIndexByTabIdSafe(requestScopeController.getSandboxFileDetailTabPanel(), selectedFileDetailTab);
	}

	/**
	 * No-op: the view writes the index back, but it is recomputed from the stored tab id.
	 */
	public void setSelectedFileDetailTabIndex(int index) {
	}

	public String getSelectedSandboxDetailTab() {
		return selectedSandboxDetailTab;
	}

	public int getSelectedSandboxDetailTabIndex() {
		return GuiUtils.getTabIndexByTabIdSafe(requestScopeController.getSandboxSandboxDetailTabPanel(), selectedSandboxDetailTab);
	}

	public void setSelectedSandboxDetailTabIndex(int index) {
	}


	public int getFolderPanelIndex() {
		return folderPanelIndex;
	}

	public void setStaticFileContent(String staticFileContent) {
		this.staticFileContent = staticFileContent;
	}

	public void setFolderPanelIndex(int panelIndex) {
	}

	public String getLocationPanelTab() {
		return locationPanelTab;
	}

	public int getLocationPanelTabIndex() {
		return locationPanelTabIndex;
	}

	public void setLocationPanelTabIndex(int panelIndex) {
	}

	public String getCreateNodeMessagesLocation() {
		return createNodeMessagesLocationId;
	}

	public String getInspectorConfig() {
		try {
			// Extends the inspector's base property map. A run id, when present, takes the place
			// of the sandbox code and job file.
			Map<String, Object> config = jobInspectorConfiguration.getConfigProperties();
			if (runId != null) {
				config.put("runId", runId);
			} else {
				config.put("sandboxCode", getSelectedElement().getSandboxItem().getSandbox().getCode());
				config.put("jobFile", getSelectedElement().getSandboxItem().getPath());
			}
			// The JSON is HTML-escaped so it can be embedded in the page markup.
			return StringEscapeUtils.escapeHtml4(JsonUtils.generateJson(config));
		} catch (Exception e) {
			log.error("Error creating configuration for Job Inspector", e);
			messagesBean.addMessage(Message
					.createKeyMsg(MessageType.error, cannotCreateJobInspectorConfigMsgKey, e));
			// On failure the error is logged and shown, and an empty string keeps the page
			// rendering.
			return "";
		}
	}

	public boolean isEditFormOpen() {
		return editFormOpen;
	}

	public void setEditFormOpen(boolean editSandboxOpen) {
		this.editFormOpen = editSandboxOpen;
	}

	public boolean isSandboxTypeShared() {
		// False without a selection; otherwise reports whether the selected sandbox is of shared
		// distribution.
		if (getSelectedElement() == null) {
			return false;
		}
		return getSelectedElement().getSandbox().isSharedDistribution();
	}

	public boolean isDirectoryVirtual() {
		if (getSelectedElement() ==  null) {
			return false;
		}
		// The virtual "_locations" directory is recognised by its name, as in the upload and
		// create-path checks.
		return getSelectedElement().isDirectory() && "_locations".equals(getSelectedElement().getSandboxItem().getName());
	}

	public boolean isCanWriteInSandbox() {
		if (getSelectedElement() ==  null) {
			return false;
		}
		Sandbox sandbox = getSelectedElement().getSandbox();
		// Write access is granted by sandbox write permission or, failing that, by the user's
		// global sandbox_edit operation.
		return  serverFacade.isWritePermission(loginController.getSessionToken(), sandbox) ||
				serverFacade.getUser(getSessionToken()).hasPermission(Operation.sandbox_edit);
	}

	public boolean isCanExecuteInSandbox() {
		if (getSelectedElement() ==  null) {
			return false;
		}
		Sandbox sandbox = getSelectedElement().getSandbox();
		// Execute access comes only from the sandbox's execute permission; no global operation is
		// consulted.
		return  serverFacade.isExecutePermission(loginController.getSessionToken(), sandbox);
	}

	public boolean isEditableFile() {
		// Editing needs sandbox write access, a file node, and a size no larger than the
		// configured editable maximum.
		return isCanWriteInSandbox() && getSelectedElement().isFile() && getSelectedElement().getSandboxItem().getSize() <= getMaxEditableFileSize();
	}

	public Long getRunId() {
		return runId;
	}

	private void reloadSelectedSandbox(String sandboxCode) {
		// Re-reads the sandbox by code, puts it on the selected node, refreshes the tree, and
		// re-clones the editable copy, in that order.
		Sandbox reloadedSandbox = serverFacade.getSandbox(loginController.getSessionToken(), sandboxCode);
		getSelectedElement().setSandbox(reloadedSandbox);
		actionRefreshTree();
		this.reloadEditableSandbox();
	}

	/******* spring injection *******/

	@Resource(name = "propertyResolverHelper")
	public void setPropertyResolverHelper(PropertyResolverHelper pprs) {
		this.propertyResolverHelper = pprs;
	}

	@Resource
	public void setSandboxTreeController(SandboxTreeController sandboxTreeController) {
		this.sandboxTreeController = sandboxTreeController;
	}

	@Resource
	public void setJobInspectorConfiguration(JobInspector jobInspectorConfiguration) {
		this.jobInspectorConfiguration = jobInspectorConfiguration;
	}
}
