/*
 * Holds server state for the administration GUI and computes derived data from it: select-item
 * lists, trees, alert indicators, REST endpoint maps and execution responses. Most getters load
 * lazily: a null field means "not loaded yet", so the first call asks ServerFacade or
 * ServerFacadeInternal, passing the session token from loginController, and later calls reuse the
 * stored value. The reset and clear methods null or empty these caches, so the next getter call
 * reloads. Many failures are reported through messagesBean or the log and replaced by a fallback
 * (zero, false, an empty list), and that fallback is then cached like a real result. The rest of
 * the fields hold JSF or PrimeFaces component bindings and values that the view sets and reads.
 */
package com.tordarel.server.web.gui;

import com.tordarel.commons.Comparators;
import com.tordarel.server.config.CategoryStatus;
import com.tordarel.server.config.ConfigurationCategoryType;
import com.tordarel.server.config.Status;
import com.tordarel.server.events.ServerEventStore;
import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.facade.api.ServerFacadeInternal;
import com.tordarel.server.facade.api.exceptions.RunRecordNotFoundException;
import com.tordarel.server.facade.api.misc.JobInfo;
import com.tordarel.server.facade.api.resp.ClassLoaderCacheEntryInfo;
import com.tordarel.server.facade.api.resp.Classpath;
import com.tordarel.server.facade.api.resp.ClusterInternalStatus;
import com.tordarel.server.facade.api.resp.LocalInternalStatus;
import com.tordarel.server.facade.api.resp.NodeInfo;
import com.tordarel.server.facade.api.resp.NodeInfoHolder;
import com.tordarel.server.facade.api.resp.RestJobPathInfo;
import com.tordarel.server.license.ServerLicenseManager;
import com.tordarel.server.library.Library;
import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.SslConfiguration;
import com.tordarel.server.persistent.Task;
import com.tordarel.server.persistent.User;
import com.tordarel.server.persistent.UserGroup;
import com.tordarel.server.security.UserAccess;
import com.tordarel.server.utils.SandboxUtils;
import com.tordarel.server.web.gui.tree.TypedTreeNode;
import com.tordarel.server.web.gui.tree.TypedTreeNode2;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.faces.component.UIData;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.faces.model.SelectItemGroup;

import org.apache.log4j.Logger;
import org.primefaces.component.datatable.DataTable;
import org.primefaces.component.tabview.TabView;
import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.TreeNode;

/**
 * <p>
 * A bean which loads and holds the current server state as well as additional GUI specific data
 * (cached lists, alert indicators, tab panels and tables).
 * </p>
 */
public class AdminOverviewBean {
	
	private static Logger log = Logger.getLogger(AdminOverviewBean.class);

	/** The request scope controller name. */
	public static final String REQUEST_SCOPE_CONTROLLER_NAME = "requestScopeController";
	
	/**
	 * Group labels used by getSandboxesList; a group gets into the list only when it has at least
	 * one item.
	 */
	public static final String SANDBOXES_GROUP_LABEL = "Sandboxes";
	public static final String LIBRARIES_GROUP_LABEL = "Libraries";
	public static final String WRANGLER_WORKSPACES_GROUP_LABEL = "Wrangler Workspaces";
	
	private ServerFacade serverFacade;
	private ServerFacadeInternal serverFacadeInternal;
	private LoginController loginController;
	private LibraryController libraryController;
	private MessagesBean messagesBean;
	private ServerLicenseManager licenseInfo;
	
	/**
	 * Lazily built grouped select items; null until getSandboxesList first runs.
	 */
	protected transient List<SelectItem> sandboxesList;
	private transient List<SelectItem> taskTypesList;
	private transient List<User> usersList;
	private transient List<SelectItem> userGroupsList;
	private transient List<UserGroup> userGroups;
	private transient LocalInternalStatus localInternalStatus;
	private transient ClusterInternalStatus clusterInternalStatus;
	/**
	 * Boxed Boolean caches use null as "not loaded", so each matching is-getter hits the facade
	 * only once per bean.
	 */
	private transient Boolean clusterEnabled;
	private transient Boolean partitioningEnabled;
	private transient Boolean masterPasswordSet;
	private transient Boolean workerEnabled;
	private transient List<UserAccess> userAccesses;
	private transient List<CategoryStatus> configurationStatus; 
	/**
	 * Copies of the configuration categories with messages reduced by license and dismissal
	 * filtering; kept apart from configurationStatus, which holds the facade's list as returned.
	 */
	private transient List<CategoryStatus> filteredConfigurationStatus; 
	private transient AlertIndicator monitoringAlertIndicator;
	private transient AlertIndicator setupAlertIndicator;
	private transient AlertIndicator userAlertIndicator;
	private transient AlertIndicator libraryAlertIndicator;
	/**
	 * Null until isAwaitingWorkerRestart derives it; setting null through the setter forces that
	 * derivation again.
	 */
	private transient Boolean awaitingWorkerRestart;
	/**
	 * Failing counts; a failed lookup stores 0, which is then returned until the field is nulled.
	 */
	private Integer failingScheduleCount;
	private Integer failingListenerCount;
	
	/**
	 * Endpoint infos keyed by connector id, where the null key is the default connector and
	 * insertion order is display order.
	 */
	private transient Map<Long, JobEndpointInfo> jobEndpointInfoMap;
	
	/**
	 * Execution responses by run record id; filled only by successful loads in getExecution and
	 * emptied by clearExecutions.
	 */
	private Map<Long, Response<RunRecord>> executionResponses = new HashMap<>(0);
	private UIData table;
	private Classpath classpathOfSelectedElement;
	private TypedTreeNode<NodeInfoHolder> clusterNodesRoot;
	/**
	 * One loader-cache tree per cluster node, keyed by node id.
	 */
	private Map<String, TreeNode> loaderCacheRoots;
	private TabView executionsTabPanel; // root tab view
	private TabView eventListenerTabPanel; // root tab view
	private TabView sandboxSandboxDetailTabPanel; // root tab view
	private TabView sandboxFileDetailTabPanel; // root tab view
	private TabView sandboxLocationDetailTabPanel; // root tab view
	private TabView scheduleTabPanel; //  root tab view
	private TabView secretManagerTabPanel; //  root tab view
	private TabView usersTabPanel; //  root tab view
	private TabView groupsTabPanel; //  root tab view
	private TabView librariesTabPanel; //  root tab view
	private TabView repositoriesTabPanel; //  root tab view
	private DataTable dataTable;
	/**
	 * Listener events keyed by the listener object, so lookups depend on AbstractEventListener's
	 * equals and hashCode.
	 */
	private Map<AbstractEventListener, List<ServerEventStore.NodeDependentListenerTaskEvent>> listenerEvents = new HashMap<>(0);
	/**
	 * Set from outside through the setter; resetInternalStatus nulls it together with the node and
	 * cluster status.
	 */
	private List<JobInfo> longestRunningJobs;
	
	// license related fields
	private List<String> ignoredMessageKeys = Arrays.asList(new String[] {
			"MSG_DB_NOT_CONFIGURED",
			"MSG_MEMORY_CHECKER_MEMORY_IS_NOT_SET"
	});
	
	/**
	 * Describes one REST job endpoint: the connector id and name, which are null for the default
	 * endpoint, and the URL info the facade returns for that connector.
	 */
	public static class JobEndpointInfo {
		private Long connectorId;
		private String connectorName;
		private RestJobPathInfo urlInfo;

		public Long getConnectorId() {
			return connectorId;
		}
		public void setConnectorId(Long connectorId) {
			this.connectorId = connectorId;
		}
		public String getConnectorName() {
			return connectorName;
		}
		public void setConnectorName(String connectorName) {
			this.connectorName = connectorName;
		}
		public RestJobPathInfo getUrlInfo() {
			return urlInfo;
		}
		public void setUrlInfo(RestJobPathInfo urlInfo) {
			this.urlInfo = urlInfo;
		}
	}
	
	/**
	 * Builds the cluster tree once: a hidden root, one expanded "group" node, and one "node" child
	 * per cluster node. Selection is fixed when the tree is built: a null nodeId selects the
	 * group, otherwise the node whose id matches. Because the tree is cached, a later call with
	 * another nodeId returns the old selection. Example: nodes A, B and nodeId "B" select B;
	 * nodeId null selects the group.
	 */
	public TypedTreeNode2<NodeInfoHolder> getClusterNodes(String nodeId) {
		if (clusterNodesRoot == null) {
			clusterNodesRoot = new TypedTreeNode<NodeInfoHolder>();
			clusterNodesRoot.setExpanded(true);
			
			TypedTreeNode2<NodeInfoHolder> group = new TypedTreeNode<NodeInfoHolder>(null, clusterNodesRoot);
			group.setType("group");
			group.setExpanded(true);
			if (nodeId == null) {
				group.setSelected(true);
			}
			ClusterInternalStatus cis = getClusterInternalStatus();
			// Without cluster status or nodes the tree still has the group node, just without
			// children.
			if (cis != null && cis.getClusterNodes() != null) {
				for (NodeInfoHolder nih : cis.getClusterNodes()) {
					TypedTreeNode2<NodeInfoHolder> node = new TypedTreeNode<NodeInfoHolder>(nih, group);
					node.setType("node");
					if (nodeId != null && nih.getNodeId().equals(nodeId)) {
						node.setSelected(true);
					}
				}
			}
		}
		return clusterNodesRoot;
	}
	
	/**
	 * A facade failure is logged and cached as 0, so the page shows no failing schedules rather
	 * than an error.
	 */
	public Integer getFailingScheduleCount() {
		if (failingScheduleCount == null) {
			try {
				failingScheduleCount = serverFacade.findScheduleFailingCount(loginController.getSessionToken());
			} catch (Exception ex) {
				log.error("Could not read failing schedule count", ex);
				failingScheduleCount = 0;
			}
		}
		return failingScheduleCount;
	}
	
	/**
	 * Same caching and zero fallback as getFailingScheduleCount, but unboxed to int for the view.
	 */
	public int getFailingListenerCount() {
		if (failingListenerCount == null) {
			try {
				failingListenerCount = serverFacade.findEventListenerFailingCount(loginController.getSessionToken());
			} catch (Exception ex) {
				log.error("Could not read failing event listener count", ex);
				failingListenerCount = 0;
			}
		}
		return failingListenerCount;
	}

	/**
	 * Builds and caches a tree per node: group root, one "loader" node per class-loader cache
	 * entry and one "resource" leaf per resource. The tree is stored in the map before its
	 * children are added. A node without info or cache info therefore keeps an empty root.
	 */
	public TreeNode getLoaderCacheRoot(NodeInfoHolder nih) {
		if (loaderCacheRoots == null) {
			loaderCacheRoots = new HashMap<String, TreeNode>(1);
		}

		TreeNode group = loaderCacheRoots.get(nih.getNodeId());
		if (group == null) {
			group = new DefaultTreeNode();
			group.setExpanded(true);
			loaderCacheRoots.put(nih.getNodeId(), group);
			if (nih.getNodeInfo() != null && nih.getNodeInfo().getClassLoadersCacheInfo() != null) {
				// The TreeMap orders loaders by key. If two entries share a key, the later one
				// replaces the earlier, so only one loader node is shown for that key.
				SortedMap<String, ClassLoaderCacheEntryInfo> keyCache = new TreeMap<String, ClassLoaderCacheEntryInfo>(); 

				for (ClassLoaderCacheEntryInfo ci : nih.getNodeInfo().getClassLoadersCacheInfo()) {
					keyCache.put(ci.getKey(), ci);
				}

				for (ClassLoaderCacheEntryInfo ci : keyCache.values()) {
					TreeNode loaderNode = new DefaultTreeNode(ci, group);
					loaderNode.setExpanded(true);
					loaderNode.setType("loader");
					if (ci.getResources() != null) {
						for (String res : ci.getResources()) {
							TreeNode resNode = new DefaultTreeNode(res, loaderNode);
							resNode.setType("resource");
						}
					}
				}
			}
		}
		return group;
	}
	
	/**
	 * @return the sandboxes
	 */
	public List<SelectItem> getSandboxesList() {
		if (sandboxesList == null) {
			sandboxesList = new ArrayList<SelectItem>();
			List<Sandbox> sandboxes = serverFacadeInternal.getSandboxes(loginController.getSessionToken());
			Collections.sort(sandboxes, SandboxUtils.SANDBOX_COMPARATOR);
			SelectItemGroup sandboxesGroup = new SelectItemGroup(SANDBOXES_GROUP_LABEL);
			SelectItemGroup librariesGroup = new SelectItemGroup(LIBRARIES_GROUP_LABEL);
			SelectItemGroup workspacesGroup = new SelectItemGroup(WRANGLER_WORKSPACES_GROUP_LABEL);
			List<SelectItem> libraries = new ArrayList<>();
			// This local shadows the field, so inside this block "sandboxesList" means the
			// plain-sandbox bucket and "this.sandboxesList" means the result.
			List<SelectItem> sandboxesList = new ArrayList<>();
			List<SelectItem> workspacesList = new ArrayList<>();			
			for (Sandbox sandbox : sandboxes) {
				// Only the workspace distribution type goes to the workspaces group; every other
				// type counts as a plain sandbox.
				if (sandbox.getDistributionType() == Sandbox.DistributionType.workspace) {
					workspacesList.add(new SelectItem(sandbox, sandbox.getName()));
				} else {
					sandboxesList.add(new SelectItem(sandbox, sandbox.getName()));
				}
			}
			
			Response<?> resp = serverFacade.getLibraries(loginController.getSessionToken());
			// The library response bean is cast to a list of libraries; each item's value is the
			// library's sandbox and its label is the long label.
			List<Library> librariesList = (List<Library>) resp.getBean();
			for (Library l : librariesList) {
				libraries.add(new SelectItem(l.getSandbox(), l.getLongLabel()));
			}
			
			SelectItem[] arrSan = sandboxesList.toArray(new SelectItem[0]);
			sandboxesGroup.setSelectItems(arrSan);
			SelectItem[] arrLib = libraries.toArray(new SelectItem[0]);
			librariesGroup.setSelectItems(arrLib);
			SelectItem[] arrWork = workspacesList.toArray(new SelectItem[0]);
			workspacesGroup.setSelectItems(arrWork);
			
			if (!sandboxesList.isEmpty()) {
				this.sandboxesList.add(sandboxesGroup);
			}
			if (!libraries.isEmpty()) {
				this.sandboxesList.add(librariesGroup);
			}	
			if (!workspacesList.isEmpty()) {
				this.sandboxesList.add(workspacesGroup);
			}			
		}
		return sandboxesList;
	}
	
	/**
	 * @return the taskTypesList
	 */
	public List<SelectItem> getTaskTypesList() {
		if (taskTypesList == null) {
			taskTypesList = new ArrayList<SelectItem>();
			for (Task.TaskType type : Task.TaskType.getValues()) {
				taskTypesList.add(new SelectItem(type, localizeMessage("select_option_" + type.name(), null)));
			}
		}
		return taskTypesList;
	}
	
	/**
	 * @return the usersList
	 */
	public List<User> getUsersList() {
		if (usersList == null) {
			usersList = serverFacade.getUsersList(loginController.getSessionToken());
		}
		return usersList;
	}
	
	/**
	 * @return the userGroups
	 */
	public List<UserGroup> getUserGroups() {
		if (userGroups == null) {
			userGroups = serverFacade.getUserGroupsList(loginController.getSessionToken());
		}
		return userGroups;
	}
	
	/**
	 * @return user groups list
	 */
	public List<SelectItem> getUserGroupsList() {
		if (userGroupsList == null) {
			List<UserGroup> userGroups = serverFacade.getUserGroupsList(loginController.getSessionToken());
			userGroupsList = new ArrayList<SelectItem>();
			for (UserGroup group : userGroups) {
				userGroupsList.add(new SelectItem(group, group.getName()));
			}
		}
		return userGroupsList;
	}
	
	/**
	 * Returns a list of SSL configuration select items for the logged in user.
	 * @return always not null list of items
	 */
	public List<SelectItem> getSslConfigurationNames() {
		List<SslConfiguration> ssls = new ArrayList<SslConfiguration>(serverFacade.getSslConfigurations(loginController.getSessionToken()));
		List<SelectItem> sslItems = new ArrayList<SelectItem>(ssls.size());
		
		for (SslConfiguration ssl : ssls) {
			sslItems.add(new SelectItem(ssl.getId(), ssl.getName() + " (port: " + ssl.getPort() + ")"));
		}
		GuiUtils.sortItemsByLabel(sslItems);
		
		return sslItems;
	}
	
	/**
	 * Resolves the message for the locale of the current view.
	 */
	protected String localizeMessage(String key, Object[] parameters) {
		Locale locale = FacesContext.getCurrentInstance().getViewRoot().getLocale();
		return serverFacade.getTextMessageResolver().getMessage(key, parameters, locale);
	}
	
	/**
	 * Returns the events of the given listener, loading them once and caching them after.
	 */
	public List<ServerEventStore.NodeDependentListenerTaskEvent> getListenerEvents(AbstractEventListener listener) {
		List<ServerEventStore.NodeDependentListenerTaskEvent> listenerEventList = listenerEvents.get(listener); // important: not a defensive copy 
		if (listenerEventList == null) {
			listenerEventList = Collections.emptyList();
			try {
				Response<List<ServerEventStore.NodeDependentListenerTaskEvent>> resp = serverFacade.getListenerEvents(loginController.getSessionToken(), listener);
				if (resp.isOk()) {
					listenerEventList = resp.getBean();
				} else {
					messagesBean.addMessages(resp);
				}
			} catch (Exception e) {
				messagesBean.addMessage(e);
			}
			listenerEvents.put(listener, listenerEventList);
		}
		return listenerEventList;
	}
	
	/**
	 * @return node status (internal)
	 */
	public LocalInternalStatus getLocalInternalStatus() {
		if (localInternalStatus == null) {
			localInternalStatus = serverFacade.getLocalInternalStatus();
		}
		return localInternalStatus;
	}

	/**
	 * @return cluster status (internal)
	 */
	public ClusterInternalStatus getClusterInternalStatus() {
		if (clusterInternalStatus == null) {
			clusterInternalStatus = loadClusterInternalStatus();
		}
		return clusterInternalStatus;
	}

	/**
	 * @return the alert indicator for configuration sub-menu
	 */
	public AlertIndicator getConfigurationAlertIndicator() {
		return AlertIndicator.sum(getUserAlertIndicator(), getSetupAlertIndicator());
	}
	
	/**
	 * @return the alert indicator for setup page
	 */
	public AlertIndicator getSetupAlertIndicator() {
		if (setupAlertIndicator == null) {
			setupAlertIndicator = new AlertIndicator();
			for (CategoryStatus cs : getFilteredConfigurationStatus()) {
				if (cs.getStatusType().getSeverity() >= Status.StatusType.WARNING.getSeverity()) {
					setupAlertIndicator.consumeAllMessages(cs.getMessages());
				}
			}
		}
		return setupAlertIndicator;
	}
	
	/**
	 * @return the alert indicator for user management page
	 */
	public AlertIndicator getUserAlertIndicator() {
		if (userAlertIndicator == null) {
			userAlertIndicator = new AlertIndicator();
			String token = loginController.getSessionToken();
			for (User u : serverFacade.getUsersList(token)) {
				userAlertIndicator.consumeSeverestMessage(u.getMessages());
			}
		}
		return userAlertIndicator;
	}

	/**
	 * @return the alert indicator for library manager
	 */
	public AlertIndicator getLibraryAlertIndicator() {
		if (libraryAlertIndicator == null) {
			libraryAlertIndicator = libraryController.getAlertIndicator();
		}
		return libraryAlertIndicator;
	}
	
	/**
	 * @return the alert indicator for monitoring page
	 */
	public AlertIndicator getMonitoringAlertIndicator() {
		if (monitoringAlertIndicator == null) {
			monitoringAlertIndicator = new AlertIndicator();
			List<NodeInfoHolder> nodesList = getClusterInternalStatus().getClusterNodes();
			for (NodeInfoHolder holder : nodesList) {
				List<Message> messages = NodeMonitorBean.collectNodeMessages(holder, nodesList);
				try {
					Response<List<Message>> resp = serverFacade.filterDismissedMessages(loginController.getSessionToken(), messages);
					if (resp.isOk() && resp.getBean() != null) {
						messages = resp.getBean();
					} else {
						messagesBean.addMessages(resp);
					}
				} catch (Exception e) {
					messagesBean.addMessage(e);
				}
				monitoringAlertIndicator.consumeAllMessages(messages);
			}
		}
		return monitoringAlertIndicator;
	}
	
	/**
	 * The first WORKER category decides the flag. Without one it stays false.
	 */
	public boolean isAwaitingWorkerRestart() {
		if (awaitingWorkerRestart == null) {
			awaitingWorkerRestart = Boolean.FALSE;
			for (CategoryStatus cs : getConfigurationStatus()) {
				if (cs.getCategoryType() == ConfigurationCategoryType.WORKER) {
					awaitingWorkerRestart = cs.isAwaitingWorkerRestart();
					break;
				}
			}
		}
		return awaitingWorkerRestart;
	}
	
	public void setAwaitingWorkerRestart(Boolean awaitingWorkerRestart) {
		this.awaitingWorkerRestart = awaitingWorkerRestart;
	}
	
	
	/**
	 * Puts the default endpoint under key null first, then SSL connectors sorted by name,
	 * case-insensitively. Example: connectors "beta" and "Alpha" give the order null, Alpha, beta.
	 * A connector id equal to an existing key would replace that entry but keep its earlier
	 * position.
	 */
	public Map<Long, JobEndpointInfo> getJobEndpointInfoMap() {
		if (jobEndpointInfoMap == null) {
			jobEndpointInfoMap = new LinkedHashMap<>();
			JobEndpointInfo urlInfo = new JobEndpointInfo();
			urlInfo.setUrlInfo(serverFacade.getRestJobUrlInfo(loginController.getSessionToken(), null));
			jobEndpointInfoMap.put(null, urlInfo);
			List<JobEndpointInfo> tmpList = new ArrayList<>();
			for (SslConfiguration ssl : serverFacade.getSslConfigurations(loginController.getSessionToken())) {
				JobEndpointInfo sslEndpoint = new JobEndpointInfo();
				sslEndpoint.setConnectorId(ssl.getId());
				sslEndpoint.setConnectorName(ssl.getName());
				sslEndpoint.setUrlInfo(serverFacade.getRestJobUrlInfo(loginController.getSessionToken(), ssl.getId()));
				tmpList.add(sslEndpoint);
			}
			Collections.sort(tmpList, new Comparator<JobEndpointInfo>() {
				@Override
				public int compare(JobEndpointInfo urlInfo1, JobEndpointInfo urlInfo2) {
					return Comparators.caseInsensitiveCompare(urlInfo1.getConnectorName(), urlInfo2.getConnectorName());
				}
			});
			for (JobEndpointInfo sslInfo : tmpList) {
				jobEndpointInfoMap.put(sslInfo.getConnectorId(), sslInfo);
			}
		}
		return jobEndpointInfoMap;
	}
	
	/**
	 * Builds a new HashMap each call with the same keys, null included, mapped to URL info. This
	 * map does not keep the endpoint order.
	 */
	public Map<Long, RestJobPathInfo> getRestJobPathInfoMap() {
		Map<Long, JobEndpointInfo> jobEndpoints = getJobEndpointInfoMap();
		Map<Long, RestJobPathInfo> result = new HashMap<>(jobEndpoints.size());
		
		for (Map.Entry<Long, JobEndpointInfo> entry : jobEndpoints.entrySet()) {
			result.put(entry.getKey(), entry.getValue().getUrlInfo());
		}
		
		return result;
	}
	
	/**
	 * Copies the map values, so the list keeps the LinkedHashMap order with the default endpoint
	 * first.
	 */
	public List<JobEndpointInfo> getJobEndpointInfoList() {
		return new ArrayList<>(getJobEndpointInfoMap().values());
	}
	
	/**
	 * Gets the execution of the given run record. Loads it only once and caches the response after.
	 * If fetchCurrent is set, the current status of the execution is loaded, otherwise the run record is looked up.
	 * A missing run record is rethrown to the view, other errors are reported in the returned response.
	 */
	public Response<RunRecord> getExecution(Long runRecordId, boolean fetchCurrent) {
		// A cache hit returns the stored response even if it holds error messages from the facade.
		// Only exceptions skip the cache, so a failed load is retried on the next call.
		Response<RunRecord> execution = executionResponses.get(runRecordId);
		
		if (execution == null) {
			try {
				if (fetchCurrent) {
					execution = serverFacade.getExecutionCurrentStatus(loginController.getSessionToken(), runRecordId);
					// The bean in the current-status response is replaced by the result of
					// createCopy; a null bean is left as it is.
					if (execution.getBean() != null) {
						execution.setBean(execution.getBean().createCopy());
					}
				} else {
					RunRecord rr = serverFacade.findRunRecord(loginController.getSessionToken(), runRecordId);
					execution = new Response<RunRecord>(rr.createCopy());
				}
				executionResponses.put(runRecordId, execution);
				messagesBean.addMessages(execution);
			} catch (RunRecordNotFoundException e) {
				// Rethrown before the generic catch, which would otherwise turn it into an error
				// response.
				throw e;
			} catch (Exception e) {
				// This error response is returned to the view and reported, but not cached.
				execution = new Response<RunRecord>();
				execution.addMessage(Message.createTextMsg(Response.MessageType.error, "Unexpected error occurred", e));
				messagesBean.addMessages(execution);
			}
		}
		return execution;
	}
	
	public void clearExecutions() {
		executionResponses.clear();
	}
	
	/**
	 * Nulls the node and cluster status and the longest-running jobs. The partitioning and worker
	 * flags already derived from them stay cached.
	 */
	public void resetInternalStatus() {
		localInternalStatus = null;
		clusterInternalStatus = null;
		longestRunningJobs = null;
	}
	
	/**
	 * @return the clusterEnabled
	 */
	public boolean isClusterEnabled() {
		if (clusterEnabled == null) {
			clusterEnabled = serverFacade.isCluster();
		}
		return clusterEnabled;
	}
	
	public boolean isPartitioningEnabled() {
		if (partitioningEnabled == null) {
			partitioningEnabled = getLocalInternalStatus().isPartitioningEnabled();
		}
		return partitioningEnabled;
	}
	
	/**
	 * True only when some entry in the local node's cluster info list has the local cluster node
	 * id and reports its worker as enabled.
	 */
	public boolean isWorkerEnabled() {
		if (workerEnabled == null) {
			LocalInternalStatus localStatus = getLocalInternalStatus();
			String clusterNodeId = getLocalInternalStatus().getClusterNodeId();
			boolean workerReallyEnabled = false;
			for (NodeInfo info : localStatus.getClusterNodesInfoList()) {
				if (clusterNodeId.equals(info.getNodeId()) && info.isWorkerEnabled()) {
					workerReallyEnabled = true;
					break;
				}
			}
			workerEnabled = workerReallyEnabled;
		}
		return workerEnabled;
	}

	/**
	 * Clears the four indicators so they rebuild on next access; the combined configuration
	 * indicator follows, since it is computed on every call.
	 */
	public void resetAlertIndicators() {
		monitoringAlertIndicator = null;
		setupAlertIndicator = null;
		userAlertIndicator = null;
		libraryAlertIndicator = null;
	}
	
	/**
	 * Resets the filtered status
	 */
	public void resetFilteredConfigurationStatus() {
		filteredConfigurationStatus = null;
	}
	
	/**
	 * Needed after a failed check as well, since isMasterPasswordSet caches false on failure.
	 */
	public void resetMaterPasswordSetState() {
		masterPasswordSet = null;
	}
	
	/**
	 * Any non-ok response or exception is reported, logged and stored as false, so the view shows
	 * "not set" until the state is reset.
	 */
	public boolean isMasterPasswordSet() {
		if (masterPasswordSet == null) {
			try {
				Response<Boolean> resp  = serverFacade.isSecureMasterPasswordSet(loginController.getSessionToken());
				if (resp.isOk()) {
					masterPasswordSet = resp.getBean();
				} else {
					messagesBean.addMessages(resp);
					log.error("Could not get master password status");
					masterPasswordSet = false;
				}
				
			} catch (Exception e) {
				messagesBean.addMessage(e);
				log.error("Could not get master password status", e);
				masterPasswordSet = false;
			}
			
		}
		return masterPasswordSet;
	}
	
	/**
	 * Does nothing while no table is bound.
	 */
	public void setTableFirstPage(int first) {
		if (table != null) {
			table.setFirst(first);
		}
	}
	
	public UIData getTable() {
		return table;
	}

	public void setTable(UIData table) {
		this.table = table;
	}

	public TabView getSandboxSandboxDetailTabPanel() {
		return sandboxSandboxDetailTabPanel;
	}

	public void setSandboxSandboxDetailTabPanel(TabView sandboxSandboxDetailTabPanel) {
		this.sandboxSandboxDetailTabPanel = sandboxSandboxDetailTabPanel;
	}

	public TabView getSandboxFileDetailTabPanel() {
		return sandboxFileDetailTabPanel;
	}

	public void setSandboxFileDetailTabPanel(TabView sandboxFileDetailTabPanel) {
		this.sandboxFileDetailTabPanel = sandboxFileDetailTabPanel;
	}

	public Classpath getClasspathOfSelectedElement() {
		return classpathOfSelectedElement;
	}

	public void setClasspathOfSelectedElement(Classpath classpathOfSelectedElement) {
		this.classpathOfSelectedElement = classpathOfSelectedElement;
	}

	/**
	 * Loads the (internal) cluster status information.
	 */
	private ClusterInternalStatus loadClusterInternalStatus() {
		// Sorts the node list of the facade's cached status in place by node id, using a
		// null-tolerant comparison, so every caller of the facade sees the sorted order.
		ClusterInternalStatus clusterStatus = serverFacade.getCachedClusterInternalStatus();
		if (clusterStatus != null && clusterStatus.getClusterNodes() != null) {
			Collections.sort(clusterStatus.getClusterNodes(), new Comparator<NodeInfoHolder>() {
				@Override
				public int compare(NodeInfoHolder o1, NodeInfoHolder o2) {
					return Comparators.nullSafeCompare(o1.getNodeId(), o2.getNodeId(), true);
				}
			});
		}
		
		return clusterStatus;
	}

	/**
	 * @return the configuration status (not filtered)
	 */
	public List<CategoryStatus> getConfigurationStatus() {
		// Loaded once. Only isAwaitingWorkerRestart reads it here, and no reset method is provided
		// for it.
		if (configurationStatus == null) {
			configurationStatus = loadConfigurationStatus();
		}
		return configurationStatus;
	}

	/**
	 * Loads the configuration status.
	 */
	private List<CategoryStatus> loadConfigurationStatus() {
		return serverFacade.getConfigurationStatus(loginController.getSessionToken());
	}
	
	/**
	 * @return the configuration status (with filtered messages)
	 */
	public List<CategoryStatus> getFilteredConfigurationStatus() {
		// Calls loadConfigurationStatus directly rather than the cached getter, so each rebuild
		// asks the facade again.
		if (filteredConfigurationStatus == null) {
			List<CategoryStatus> configurationStatus = loadConfigurationStatus();
			List<CategoryStatus> allEvaluated = new ArrayList<>(configurationStatus.size());
			
			// clone and modify messages
			for (CategoryStatus cs : configurationStatus) {
				// Works on a copy of each category, so the filtering and new status type do not
				// change the list held by configurationStatus.
				CategoryStatus singleEvaluated = cs.createCopy();
				if (!singleEvaluated.getMessages().isEmpty()) {
					try {
						// Only categories with messages and severity above NOT_CONFIGURED are
						// filtered. Their status type is then recomputed from the remaining
						// messages. Example: if every warning is dismissed, the suggested status
						// follows the now shorter list.
						if (singleEvaluated.getStatusType().getSeverity() > Status.StatusType.NOT_CONFIGURED.getSeverity()) {
							List<Message> relevantMessages = filterEvaluationMessages(cs.getMessages());
							singleEvaluated.setMessages(serverFacade.filterDismissedMessages(loginController.getSessionToken(), relevantMessages).getBean());
							singleEvaluated.setStatusType(Status.suggestStatusType(singleEvaluated.getMessages()));
						}
					} catch (Exception e) {
						// On failure the category copy is kept with its original messages and
						// status.
						log.error("Could not filter messages", e);
					}					
				}
				allEvaluated.add(singleEvaluated);
			}

			filteredConfigurationStatus = allEvaluated;
		}
		return filteredConfigurationStatus;
	}
	
	public DataTable getDataTable() {
		return dataTable;
	}

	public void setDataTable(DataTable dataTable) {
		this.dataTable = dataTable;
	}

	public TabView getSandboxLocationDetailTabPanel() {
		return sandboxLocationDetailTabPanel;
	}

	public void setSandboxLocationDetailTabPanel(TabView sandboxLocationDetailTabPanel) {
		this.sandboxLocationDetailTabPanel = sandboxLocationDetailTabPanel;
	}

	public TabView getScheduleTabPanel() {
		return scheduleTabPanel;
	}

	public void setScheduleTabPanel(TabView scheduleTabPanel) {
		this.scheduleTabPanel = scheduleTabPanel;
	}
	
	public TabView getSecretManagerTabPanel() {
		return secretManagerTabPanel;
	}

	public void setSecretManagerTabPanel(TabView secretManagerTabPanel) {
		this.secretManagerTabPanel = secretManagerTabPanel;
	}

	public TabView getUsersTabPanel() {
		return usersTabPanel;
	}

	public void setUsersTabPanel(TabView usersTabPanel) {
		this.usersTabPanel = usersTabPanel;
	}

	public TabView getLibrariesTabPanel() {
		return librariesTabPanel;
	}

	public void setLibrariesTabPanel(TabView librariesTabPanel) {
		this.librariesTabPanel = librariesTabPanel;
	}

	public TabView getRepositoriesTabPanel() {
		return repositoriesTabPanel;
	}

	public void setRepositoriesTabPanel(TabView repositoriesTabPanel) {
		this.repositoriesTabPanel = repositoriesTabPanel;
	}

	public TabView getGroupsTabPanel() {
		return groupsTabPanel;
	}

	public void setGroupsTabPanel(TabView groupsTabPanel) {
		this.groupsTabPanel = groupsTabPanel;
	}

	public TabView getEventListenerTabPanel() {
		return eventListenerTabPanel;
	}

	public void setEventListenerTabPanel(TabView eventListenerTabPanel) {
		this.eventListenerTabPanel = eventListenerTabPanel;
	}

	public TabView getExecutionsTabPanel() {
		return executionsTabPanel;
	}

	public void setExecutionsTabPanel(TabView executionsTabPanel) {
		this.executionsTabPanel = executionsTabPanel;
	}

	public List<UserAccess> getUserAccesses() {
		return userAccesses;
	}

	public void setUserAccesses(List<UserAccess> userAccesses) {
		this.userAccesses = userAccesses;
	}

	public List<JobInfo> getLongestRunningJobs() {
		return longestRunningJobs;
	}

	public void setLongestRunningJobs(List<JobInfo> longestRunningJobs) {
		this.longestRunningJobs = longestRunningJobs;
	}

	/**
	 * Filter the messages according to the licenseInfo
	 * @param messages
	 * @return a new list of relevant messages
	 */
	private List<Message> filterEvaluationMessages(List<Message> messages) {
		if (messages == null) {
			return null;
		}
		if (!licenseInfo.isEvaluation()) {
			return messages;
		}
	
		return messages.stream()
				.filter(m -> !ignoredMessageKeys.contains(m.getMessageKey()))
				.collect(Collectors.toList());
	}
	

	//*********************************
	// RESOURCES
	//*********************************
	
	@Resource(name = "serverFacade")
	public void setServerFacade(ServerFacade serverFacade) {
		this.serverFacade = serverFacade;
	}

	/**
	 * The resource named "serverFacade" is also injected here, typed as the internal facade
	 * interface; only getSandboxesList uses it.
	 */
	@Resource(name = "serverFacade")
	public void setServerFacadeInternal(ServerFacadeInternal serverFacadeInternal) {
		this.serverFacadeInternal = serverFacadeInternal;
	}
	
	@Resource
	public void setLoginController(LoginController loginController) {
		this.loginController = loginController;
	}
	
	@Resource
	public void setLibraryController(LibraryController libraryController) {
		this.libraryController = libraryController;
	}

	@Resource
	public void setMessagesBean(MessagesBean messagesBean) {
		this.messagesBean = messagesBean;
	}

	/**
	 * Injects the license manager that filterEvaluationMessages asks whether the license is an
	 * evaluation one.
	 */
	@Resource
	public void setLi(ServerLicenseManager licenseInfo) {
		this.licenseInfo = licenseInfo;
	}
	
}
