/*
 * Backs the monitoring and system-info pages. JVM data comes from platform MXBeans fetched in the
 * constructor. Server data such as triggers, running jobs, config properties and cluster nodes
 * comes from the server facade, using the login controller's session token. Key/value tables are
 * copied into TreeMaps so entries appear sorted by key; system, environment and JVM properties are
 * first passed through the server configuration's public filter. The bean also builds the
 * operations dashboard JSON, dismisses messages, routes to worker logs, and remembers the selected
 * tab of three tab views. Its collaborators arrive through @Resource setters and must be set
 * before the getters that use them are called.
 */
package com.tordarel.server.web.gui;

import com.tordarel.commons.Comparators;
import com.tordarel.commons.collections.MapEntry;
import com.tordarel.server.CloverVersionInfo;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.dashboard.OperationsDashboardConfig;
import com.tordarel.server.facade.api.misc.JobInfo;
import com.tordarel.server.facade.api.misc.Operation;
import com.tordarel.server.facade.api.resp.NodeInfoHolder;
import com.tordarel.server.logging.LogType;
import com.tordarel.server.persistent.User;
import com.tordarel.server.web.gui.helpers.GuiViewHelper;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.utils.DateUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import javax.annotation.Resource;
import javax.faces.context.FacesContext;
import javax.servlet.ServletContext;

import org.apache.commons.text.StringEscapeUtils;
import org.jetel.data.Defaults;
import org.jetel.plugin.PluginDescriptor;
import org.jetel.plugin.Plugins;
import org.jetel.util.exec.PlatformUtils;
import org.jetel.util.json.JsonUtils;
import org.primefaces.component.tabview.TabView;
import org.primefaces.event.TabChangeEvent;
import org.quartz.Trigger;

public class MonitoringBean extends BaseController {

	private static final long serialVersionUID = -8611199305805706942L;
	
	public static final long REFRESH_INTERVAL_MS = 2000L;
	
	/**
	 * Zero-based index of the worker logs tab, so it is the third tab. The tab-change handlers
	 * store indices on the same basis.
	 */
	private static final int MONITORING_TAB_WORKER_LOGS = 2;
	
	private static final String CANNOT_CREATE_DASHBOARD_MSG_KEY = "MSG_CANNOT_CREATE_OPERATION_DASHBOARD_CONFIGURATION";
	
	/**
	 * Transient fields are left out when the bean is serialized with the session.
	 */
	private transient MemoryMXBean memoryBean;
	private transient ThreadMXBean threadBean;
	private transient RuntimeMXBean runtimeBean;
	private transient OperatingSystemMXBean osBean;
	private transient CloverVersionInfo cloverVersionInfo;
	/**
	 * Set from the view. When it is null, actionGoToWorkerLogs leaves the log bean's node as it
	 * was.
	 */
	private transient String workerLogNodeId;
	
	/**
	 * Zero-based tab indices. The tab-change handlers and the navigation actions update them.
	 */
	private int selectedMonitoringTab;
	private int selectedSystemInfoTab;
	private int selectedCloverInfoTab;
	
	private ServerConfiguration cloverConfiguration;
	
	private OperationsDashboardConfig operationDashboardConfiguration;

    public MonitoringBean() {
		initMXBeans();
	}
	
	public PlatformUtils.PlatformType getPlatformType() {
		return PlatformUtils.getPlatformType();
	}

    public MemoryMXBean getMemMXB() {
		return memoryBean;
	}

	public ThreadMXBean getThreadMXB() {
		return threadBean;
	}

	public RuntimeMXBean getRuntimeMXB() {
		return runtimeBean;
	}
	
	public Date getJvmStartTime() {
		// The runtime bean reports start time in milliseconds since the epoch, which Date takes
		// directly.
		return new Date(runtimeBean.getStartTime());
	}

	/**
	 * Returns the active triggers.
	 * 
	 * @return list of active {@link Trigger} objects
	 */
	public List<Trigger> getActiveTriggers() {
		return serverFacade.getActiveTriggers(loginController.getSessionToken());
	}

	public boolean isClusterEnabled() {
		return requestScopeController.isClusterEnabled();
	}

	public List<Entry<String, String>> getPublicProperties(Map<String, String> props) {
		// Only the filtered map is shown. Copying it into a TreeMap orders the entries by key, for
		// example keys "b", "a" come out as a, b.
		Map<String, String> publicProps = cloverConfiguration.createPropertiesPublic(props);
		return MapEntry.toEntryList(new TreeMap<String, String>(publicProps));
	}

	public List<Entry<String, String>> getSystemProperties() {
		return getPublicProperties(runtimeBean.getSystemProperties());
	}

	public List<Entry<String, String>> getEnvProperties() {
		return getPublicProperties(System.getenv());
	}

	/**
	 * Servlet init parameters are sorted by name but, unlike system and environment properties,
	 * are not passed through the public filter.
	 */
	public List<Entry<String, String>> getContextParams() {
		Map<String, String> props = new TreeMap<String, String>();
		ServletContext sc = GuiUtils.getServletContext();
		for (Enumeration<?> names = sc.getInitParameterNames(); names.hasMoreElements();) {
			String paramName = (String) names.nextElement();
			props.put(paramName, sc.getInitParameter(paramName));
		}
		return MapEntry.toEntryList(props);
	}

	public List<Entry<String, String>> getOperatingSystem() {
		return MapEntry.toEntryList(GuiViewHelper.getOsInfo());
	}

    public List<Entry<String, String>> getJvmAttributes() {
    	return getPublicProperties(GuiViewHelper.getJvmAttributes());
	}

	public List<Entry<Object, Object>> getCloverProperties() {
		// The snapshot map has Object keys, so the TreeMap orders them by the keys' natural
		// ordering.
		return MapEntry.toEntryList(new TreeMap<Object, Object>(Defaults.getPropertiesSnapshot()));
	}
	
	public List<Entry<String, String>> getCloverServerProperties() {
		return MapEntry.toEntryList(new TreeMap<String, String>(serverFacade.getConfigProperties()));
	}
	
	public Map<String, String> getCloverServerPropertiesMap() {
		// Same data as getCloverServerProperties but unsorted, for lookup by key in the view.
		return serverFacade.getConfigProperties();
	}

	public List<Entry<String, String>> getVersionProperties() {
		return cloverVersionInfo.getVersionProperties();
	}

	/**
	 * Returns a new list of the registered plugin descriptors, created for each call
	 * and sorted by their registration key.
	 * @return list of registered plugin descriptors
	 */
	public List<PluginDescriptor> getCloverPlugins() {
		List<PluginDescriptor> pluginsList = new ArrayList<PluginDescriptor>();
		Map<String, PluginDescriptor> pluginsMap = new TreeMap<String, PluginDescriptor>(
				Plugins.getPluginDescriptors());
		pluginsList.addAll(pluginsMap.values());
		return pluginsList;
	}
	
	public OperatingSystemMXBean getOsMXB() {
		return osBean;
	}
	
	public List<ThreadInfo> getAllThreads() {
		// Thread ids are read first, then their info is read in a second call. A thread that ends
		// in between yields a null ThreadInfo, which is skipped below.
		long[] threadIds = threadBean.getAllThreadIds();
		List<ThreadInfo> result = new ArrayList<ThreadInfo>(threadIds.length);
		for (ThreadInfo ti : threadBean.getThreadInfo(threadIds)) {
			if (ti != null) {
				result.add(ti);
			}
		}
		// Sorting by thread name gives a stable display order, because the id order from the bean
		// has no meaning to the user.
		Collections.sort(result, new Comparator<ThreadInfo>() {
			@Override
			public int compare(ThreadInfo o1, ThreadInfo o2) {
				return Comparators.nullSafeCompare(o1.getThreadName(), o2.getThreadName());
			}
		});
		return result;
	}

	public boolean isShowEnvVars() {
		// Only the exact string "true" turns this on; a missing key or "TRUE" leaves it off. The
		// two flags below follow the same rule.
		return "true".equals(serverFacade.getConfigProperties().get("webGui.displayEnvironmentVariables"));
	}

	public boolean isShowSystemProps() {
		return "true".equals(serverFacade.getConfigProperties().get("webGui.displaySystemProperties"));
	}

	public boolean isShowJvmInfo() {
		return "true".equals(serverFacade.getConfigProperties().get("webGui.displayJvmInfo"));
	}

	public int getRunningJobsCount() {
		// Fetches the whole running-job list from the facade on every call just to count it.
		return getRunningJobs().size();
	}

	public List<JobInfo> getRunningJobs() {
		return serverFacade.getRunningJobsInfo(loginController.getSessionToken());
	}

	public Date getNow() {
		return DateUtils.getCurrentTime();
	}

 	public List<NodeInfoHolder> getAllAccessibleNodesInfo() {
 		return requestScopeController.getClusterInternalStatus().getClusterNodes();
	}

 	/**
	 * Returns escaped JSON string containing configuration for operations dashboard component.
	 * 
	 * @return escaped JSON string containing configuration for operations dashboard component
	 */
	public String getDashboardConfig() {
		try {
			// Three keys are added to the map returned by the dashboard config, so it carries
			// request-specific values on top of the static configuration.
			Map<String, Object> configurationMap = operationDashboardConfiguration.getConfigProperties();
			// set external context path
			String contextPath = FacesContext.getCurrentInstance().getExternalContext().getRequestContextPath();
			String scheme = FacesContext.getCurrentInstance().getExternalContext().getRequestScheme();
			String serverName = FacesContext.getCurrentInstance().getExternalContext().getRequestServerName();
			int portNumber = FacesContext.getCurrentInstance().getExternalContext().getRequestServerPort();
			configurationMap.put("serverUrl", String.format("%s://%s:%s", scheme, serverName, portNumber));
			configurationMap.put("contextPath", contextPath);
			configurationMap.put("monitoringCredentials", buildMonitoringCredentials());
			// The JSON is HTML-escaped, for example quotes become &quot;, so it can sit inside
			// page markup.
			return StringEscapeUtils.escapeHtml4(JsonUtils.generateJson(configurationMap));
		} catch (Exception e) {
			LOG.error("Error creating configuration for Operation Dashboard", e);
			messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.error, CANNOT_CREATE_DASHBOARD_MSG_KEY, e));
			return "";
		}
	}
	
	/**
	 * @return Map with information about user credentials and avaliability of functionality.
	 */
	private Map<String, Boolean> buildMonitoringCredentials() {
		// Each flag is a separate permission check on the logged user. The map keys are the names
		// placed under monitoringCredentials in the dashboard JSON.
		User loggedUser = loginController.getLoggedUser();
		Map<String, Boolean> monitoringCredentials = new HashMap<String, Boolean>();
		monitoringCredentials.put("operationsDashboardFullAccess", loggedUser.hasPermission(Operation.operations_dashboard_full_access));
		monitoringCredentials.put("markIssuesAsResolved", loggedUser.hasPermission(Operation.reset_error_state));
		monitoringCredentials.put("operationsDashboardReadOnly", loggedUser.hasPermission(Operation.operations_dashboard_read_only));
		return monitoringCredentials;
	}

	/**
	 * @param loginController the loginController to set
	 */
	@Resource
	public void setLoginController(LoginController loginController) {
		this.loginController = loginController;
	}

	/**
	 * @param cloverVersionInfo the cloverVersionInfo to set
	 */
	@Resource
	public void setCloverVersionInfo(CloverVersionInfo cloverVersionInfo) {
		this.cloverVersionInfo = cloverVersionInfo;
	}
	
	/**
	 * @param operationDashboardConfiguration the operationDashboardConfiguration to set
	 */
	@Resource
	public void setOperationDashboardConfiguration(OperationsDashboardConfig operationDashboardConfiguration) {
		this.operationDashboardConfiguration = operationDashboardConfiguration;
	}
	
	public String actionGoToWorkerLogs() {
		String workerLogNodeId = this.workerLogNodeId;
		ServerLogsBean serverLogsCtrl = (ServerLogsBean) GuiUtils.getJsfBean("serverLogsCtrl");
		// The log type and node must be set before actionShowLog, so that the log loaded is the
		// worker log of the chosen node.
		serverLogsCtrl.setLogType(LogType.WORKER);
		if (workerLogNodeId != null) {
			serverLogsCtrl.setLogNodeId(workerLogNodeId);
		}
		serverLogsCtrl.actionShowLog();
		
		// Selecting the tab here makes the monitoring view open on worker logs after the redirect.
		this.selectedMonitoringTab = MONITORING_TAB_WORKER_LOGS;
		return MenuController.Section.monitoring_serverLogs.getViewIdWithRedirect();
	}
	
	public String actionGoToSupportPackage() {
		// Selects the first system-info tab before redirecting to the system info view.
		this.selectedSystemInfoTab = 0;
		return MenuController.Section.configuration_systemInfo.getViewIdWithRedirect();
	}
	
	/**
	 * Dismisses the given message.
	 */
	public String actionDismissMessage(Message message) {
		try {
			// The facade's response messages, or the exception, go to the messages bean. Returning
			// null keeps JSF on the current view.
			Response response = serverFacade.dismissMessage(loginController.getSessionToken(), message);
			messagesBean.addMessages(response);
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
		return null;
	}
	
	/**
	 * Resets the alert indicators and clears the dismissed messages, so they are shown in the messages list again.
	 */
	public String actionShowDismissedMessages() {
		try {
			// Alert indicators are reset before the dismissed messages are cleared, so the
			// reappearing messages are shown again.
			requestScopeController.resetAlertIndicators();
			Response response = serverFacade.clearDismissedMessages(loginController.getSessionToken());
			messagesBean.addMessages(response);
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
		return null;
	}

	/**
	 * @param workerLogNodeId the workerLogNodeId to set
	 */
	public void setWorkerLogNodeId(String workerLogNodeId) {
		this.workerLogNodeId = workerLogNodeId;
	}
	
	public void onMonitoringTabChanged(TabChangeEvent event) {
		// The tab's position among the TabView's children becomes the stored index, or -1 if it is
		// not a child. Events from other component types are ignored.
		if (event.getComponent() instanceof TabView) {
			this.selectedMonitoringTab = ((TabView)event.getComponent()).getChildren().indexOf(event.getTab());
        }
    }

    /**
     * Same index rule as the monitoring tab handler, applied to the system-info tab view.
     */
    public void onSystemInfoTabChanged(TabChangeEvent event) {
		if (event.getComponent() instanceof TabView) {
			this.selectedSystemInfoTab = ((TabView)event.getComponent()).getChildren().indexOf(event.getTab());
        }
    }

    /**
     * Same index rule again, for the Clover info tab view.
     */
    public void onCloverInfoTabChanged(TabChangeEvent event) {
		if (event.getComponent() instanceof TabView) {
			this.selectedCloverInfoTab = ((TabView)event.getComponent()).getChildren().indexOf(event.getTab());
        }
    }

	/**
	 * @return the selectedMonitoringTab
	 */
	public int getSelectedMonitoringTab() {
		return selectedMonitoringTab;
	}

	/**
	 * @param selectedMonitoringTab the selectedMonitoringTab to set
	 */
	public void setSelectedMonitoringTab(int selectedMonitoringTab) {
		this.selectedMonitoringTab = selectedMonitoringTab;
	}

	/**
	 * @return the selectedSystemInfoTab
	 */
	public int getSelectedSystemInfoTab() {
		return selectedSystemInfoTab;
	}

	/**
	 * @param selectedSystemInfoTab the selectedSystemInfoTab to set
	 */
	public void setSelectedSystemInfoTab(int selectedSystemInfoTab) {
		this.selectedSystemInfoTab = selectedSystemInfoTab;
	}

	/**
	 * @return the selectedCloverInfoTab
	 */
	public int getSelectedCloverInfoTab() {
		return selectedCloverInfoTab;
	}

	/**
	 * @param selectedCloverInfoTab the selectedCloverInfoTab to set
	 */
	public void setSelectedCloverInfoTab(int selectedCloverInfoTab) {
		this.selectedCloverInfoTab = selectedCloverInfoTab;
	}

	/**
	 * Called only from the constructor. These are the JVM's platform MXBeans from
	 * ManagementFactory.
	 */
	private void initMXBeans() {
		// MXBeans for dashboard:
		this.memoryBean = ManagementFactory.getMemoryMXBean();
		this.threadBean = ManagementFactory.getThreadMXBean();
		this.runtimeBean = ManagementFactory.getRuntimeMXBean();
		this.osBean = ManagementFactory.getOperatingSystemMXBean();
	}
	
	@Resource
	public void setCloverConfiguration(ServerConfiguration cloverConfiguration) {
		this.cloverConfiguration = cloverConfiguration;
	};
	
}
