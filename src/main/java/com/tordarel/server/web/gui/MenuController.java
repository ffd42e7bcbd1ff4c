/*
 * Drives the GUI's navigation menu. Each Section constant ties a menu entry to an optional group,
 * an optional controller bean name, a view id and an optional alternate URI. The action methods
 * return that view id with a redirect flag as the JSF navigation outcome, and most of them first
 * call the section controller's onSectionActivated hook. Each collapsible MenuGroup has an
 * expanded or collapsed state in menuStateMap. init fills this map from a cookie, and every toggle
 * writes the expanded names back to that cookie. getCurrentSection finds the section whose view id
 * equals the current JSF view's id, so the per-section actions can tell whether the user is
 * already there.
 */
package com.tordarel.server.web.gui;

import com.tordarel.server.config.ConfigurationCategoryType;
import com.tordarel.server.facade.api.misc.Operation;
import com.tordarel.server.license.ServerLicenseManager;
import com.tordarel.server.web.gui.setup.SetupController;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

public class MenuController extends BaseController {

	private static final long serialVersionUID = 1L;

	private static Logger log = Logger.getLogger(MenuController.class);

	private CookieBean cookieBean;
	private ServerLicenseManager licenseBean;

	/**
	 * Keyed by MenuGroup name rather than the enum, so a lookup with a name outside MenuGroup gets
	 * null. init puts one entry for every group.
	 */
	private Map<String, MenuState> menuStateMap;

	/**
	 * Written by saveMenuState and read back by loadMenuState in the next init.
	 */
	public static final String MENU_STATE_COOKIE = "cloverDXMenuState";

	/**
	 * Group names are enum identifiers and contain no '#', so splitting the cookie value on it
	 * recovers them exactly.
	 */
	private static final String SEPARATOR = "#";
	/**
	 * Whitelist checked in loadMenuState before MenuGroup.valueOf, which would throw
	 * IllegalArgumentException for a cookie token that is not a group name.
	 */
	private static final Set<String> VALID_GROUP_NAMES = Collections.unmodifiableSet(
			Arrays.stream(MenuGroup.values()).map(Enum::name).collect(Collectors.toSet()));

	/**
	 * A null group marks a top-level entry with no collapsible parent. A null controller bean name
	 * means notifySectionActivated has no hook to call.
	 */
	public static enum Section {
		monitoring_ops_dashboard(MenuGroup.monitoring, null, "/gui/monitoring_ops_dashboard.xml", "/gui/dashboard"),
		monitoring_status(MenuGroup.monitoring, null, "/gui/monitoring_status.xml"),
		monitoring_statusHistory(MenuGroup.monitoring, null, "/gui/monitoring_statusHistory.xml", "/gui/status-history"),
		monitoring_serverLogs(MenuGroup.monitoring, null, "/gui/monitoring_serverLogs.xml"),

		executions(null, null, "/gui/executions.xml", "/gui/execution-history"),
		sandboxes(null, null, "/gui/sandboxes.xml"),
		libraries(null, null, "/gui/libraries.xml", "/gui/libraries"),

		dataServiceManagement_endpoints(MenuGroup.dataServiceManagement, null, "/gui/dataServiceManagement_endpoints.xml", "/gui/data-services"),
		dataServiceManagement_sslConnectors(MenuGroup.dataServiceManagement, "sslConfigCtrl", "/gui/dataServiceManagement_sslConnectors.xml", "/gui/data-services-https-connectors"),

		schedule(null, "scheduleCtrl", "/gui/schedule.xml", "/gui/scheduling"),
		tasksHistory(null, null, "/gui/tasksHistory.xml", "/gui/task-history"),
		dataSets(null, "dataSetsCtrl", "/gui/dataSets.xml", "/gui/data-sets"),
		eventListeners(null, "eventListenerCtrl", "/gui/eventListeners.xml", "/gui/event-listeners"),
		me(null, "meCtrl", "/gui/me.xml"),

		configuration_users(MenuGroup.configuration, "usersCtrl", "/gui/users.xml", "/gui/users"),
		configuration_groups(MenuGroup.configuration, null, "/gui/groups.xml", "/gui/groups"),
		configuration_tempSpaceMgmt(MenuGroup.configuration, null, "/gui/temp-spaces.xml"),
		configuration_secretManager(MenuGroup.configuration, null, "/gui/secret_manager.xml"),
		configuration_systemInfo(MenuGroup.configuration, null, "/gui/system-info.xml"),
		configuration_cloverInfo(MenuGroup.configuration, null, "/gui/clover-info.xml"),
		configuration_serverConfigImport(MenuGroup.configuration, null, "/gui/configuration-import.xml"),
		configuration_serverConfigExport(MenuGroup.configuration, null, "/gui/configuration-export.xml"),
		configuration_setup(MenuGroup.configuration, "setupCtrl", "/gui/setup.xml", "/gui/setup"),
		configuration_security(MenuGroup.configuration, null, "/gui/security.xml"),

		/**
		 * Apps entries have an empty view id and are reached only through their alternate URI.
		 * getCurrentSection never returns them for a real view, and matchesUri skips the empty
		 * view id and compares only their alternate URI.
		 */
		apps_wrangler(MenuGroup.apps, null, "", "/wrangler"),
		apps_dataManager(MenuGroup.apps, null, "", "/data-manager"),
		apps_dataApps(MenuGroup.apps, null, "", "/data-app"),
		apps_dataCatalog(MenuGroup.apps, null, "", "/wrangler#/catalog"),
		apps_REST_API_catalog(MenuGroup.apps, null, "", "/api/rest/v1/docs.html");

		private final String controllerBeanName;
		private final MenuGroup group;
		private final String viewId;
		private final String alternateUri;

		/**
		 * Without an alternate URI, matchesUri can match only on the view id.
		 */
		Section(MenuGroup group, String controllerBeanName, String viewId) {
			this(group, controllerBeanName, viewId, null);
		}

		Section(MenuGroup group, String controllerBeanName, String viewId, String alternateUri) {
			this.controllerBeanName = controllerBeanName;
			this.group = group;
			this.viewId = viewId;
			this.alternateUri = alternateUri;
		}

		public MenuGroup getGroup() {
			return group;
		}

		public String getControllerBeanName() {
			return controllerBeanName;
		}

		public String getViewId() {
			return viewId;
		}

		/**
		 * The faces-redirect parameter makes JSF answer with a browser redirect to the view
		 * instead of rendering it in the same request. For example, monitoring_status yields
		 * "/gui/monitoring_status.xml?faces-redirect=true".
		 */
		public String getViewIdWithRedirect() {
			return viewId + "?faces-redirect=true";
		}

		/**
		 * Both sides lose their extension first. For example, "/ctx/gui/executions.jsf" becomes
		 * "/ctx/gui/executions", which ends with "/gui/executions". "/ctx/gui/execution-history"
		 * matches through the alternate URI.
		 */
		public boolean matchesUri(String uri) {
			//remove extensions so that a URI matches the view regardless of its extension
			String viewIdWithoutExtension = FilenameUtils.removeExtension(viewId);
			String uriWithoutExtension = FilenameUtils.removeExtension(uri);

			// The isEmpty guard is required because every string ends with "", so without it the
			// apps entries would match any URI.
			return (!viewIdWithoutExtension.isEmpty() && uriWithoutExtension.endsWith(viewIdWithoutExtension)) || ((alternateUri != null) && uriWithoutExtension.endsWith(alternateUri));
		}

	}

	/**
	 * Constant names serve as map keys and cookie tokens, so renaming one drops that group's saved
	 * state for existing cookies.
	 */
	enum MenuGroup {
		apps, configuration, dataServiceManagement, monitoring
	}

	enum MenuState {
		expanded, collapsed;

		public MenuState toggle() {
			return this == collapsed ? expanded : collapsed;
		}
	}

	@Override
	public void init() {
		menuStateMap = new HashMap<String, MenuState>();
		Set<MenuGroup> expandedGroups = loadMenuState();
		for (MenuGroup group : MenuGroup.values()) {
			if (expandedGroups.contains(group)) {
				menuStateMap.put(group.name(), MenuState.expanded);
			} else {
				menuStateMap.put(group.name(), MenuState.collapsed);
			}
		}
	}

	/**
	 * The nested action's return value is discarded, and the redirect is returned in every case.
	 * For example, a user without dashboard permission who is already on the status view gets the
	 * group toggled by actionGoToMonitoringStatus and still receives the status redirect.
	 */
	public String actionGoToMonitoring() {
		if (loginController.getLoggedUser().hasPermission(Operation.operations_dashboard_read_only)) {
			actionGoToMonitoringOpsConsole();
			return Section.monitoring_ops_dashboard.getViewIdWithRedirect();
		} else {
			actionGoToMonitoringStatus();
			return Section.monitoring_status.getViewIdWithRedirect();
		}
	}

	/*monitoring status*/

	public String actionGoToMonitoringOpsConsole() {
		return navigateToSectionInGroup(MenuGroup.monitoring, Section.monitoring_ops_dashboard);
	}

	/**
	 * With dashboard permission, the status entry only navigates. Without it, the status entry
	 * goes through navigateToSectionInGroup, so clicking it while already on that view expands or
	 * collapses the monitoring group instead.
	 */
	public String actionGoToMonitoringStatus() {
		if (loginController.getLoggedUser().hasPermission(Operation.operations_dashboard_read_only)) {
			return navigateToSection(Section.monitoring_status);
		} else {
			return navigateToSectionInGroup(MenuGroup.monitoring, Section.monitoring_status);
		}
	}

	public String actionGoToMonitoringStatusHistory() {
		return navigateToSection(Section.monitoring_statusHistory);
	}

	public String actionGoToMonitoringServerLogs() {
		return navigateToSection(Section.monitoring_serverLogs);
	}

	/**
	 * Navigates to the given section of the given group, expanding the group if it is collapsed.
	 * If the section is already the current one, only toggles the group.
	 * @param group group of the section
	 * @param section section to navigate to
	 * @return view id to redirect to, or null to stay on the current view
	 */
	private String navigateToSectionInGroup(MenuGroup group, Section section) {
		// Compared by identity with the section of the current view, which getCurrentSection
		// resolves from the JSF view id.
		if (section != getCurrentSection()) {
			// Expands only when collapsed, so arriving at a section never hides its own group.
			// actionToggleMenu also rewrites the cookie.
			if (isGroupCollapsed(group)) {
				actionToggleMenu(group.name());
			}
			notifySectionActivated(section);
			return section.getViewIdWithRedirect();
		} else {
			// already on this section: only toggle the group
			actionToggleMenu(group.name());
			// A null outcome keeps JSF on the current view without navigating.
			return null;
		}
	}

	/**
	 * Same as navigateToSectionInGroup, but it leaves group state untouched.
	 */
	private String navigateToSection(Section section) {
		if (section != getCurrentSection()) {
			notifySectionActivated(section);
			return section.getViewIdWithRedirect();
		} else {
			return null;
		}
	}

	/*executions*/

	public String actionGoToExecutions() {
		// Unlike navigateToSection, this always notifies and redirects, even when the executions
		// view is already shown.
		notifySectionActivated(Section.executions);
		return Section.executions.getViewIdWithRedirect();
	}

	/*sandboxes*/

	public String actionGoToSandboxes() {
		notifySectionActivated(Section.sandboxes);
		return Section.sandboxes.getViewIdWithRedirect();
	}

	/*libraries*/

	public String actionGoToLibraries() {
		notifySectionActivated(Section.libraries);
		return Section.libraries.getViewIdWithRedirect();
	}

	/*data service management*/

	public String actionGoToDataServiceManagement_endpoints() {
		return navigateToSectionInGroup(MenuGroup.dataServiceManagement, Section.dataServiceManagement_endpoints);
	}

	public String actionGoToDataServiceManagement_sslConnector() {
		return navigateToSection(Section.dataServiceManagement_sslConnectors);
	}

	/*schedule*/

	public String actionGoToSchedule() {
		notifySectionActivated(Section.schedule);
		return Section.schedule.getViewIdWithRedirect();
	}

	/**
	 * Notifies the controller bean of the given section that the section is being activated.
	 *
	 * @param section section to be activated
	 */
	private void notifySectionActivated(Section section) {
		String controllerBeanName = section.getControllerBeanName();

		if (controllerBeanName == null) {
			return;
		}

		// A bean that cannot be found comes back as something that fails instanceof, including
		// null, and ends in the warning branch rather than throwing.
		Object jsfBean = GuiUtils.getJsfBean(controllerBeanName);

		if (jsfBean instanceof BaseController) {
			((BaseController) jsfBean).onSectionActivated();
		} else {
			log.warn("IoC bean \"" + controllerBeanName + "\" does not implement proper interface.");
		}
	}

	/*event listeners*/

	public String actionGoToEventListeners() {
		notifySectionActivated(Section.eventListeners);
		return Section.eventListeners.getViewIdWithRedirect();
	}

	/*data sets */

	public String actionGoToDataSets() {
		notifySectionActivated(Section.dataSets);
		return Section.dataSets.getViewIdWithRedirect();
	}

	/*users*/

	public String actionGoToConfiguration_users() {
		notifySectionActivated(Section.configuration_users);
		return Section.configuration_users.getViewIdWithRedirect();
	}

	/*groups*/

	public String actionGoToConfiguration_groups() {
		notifySectionActivated(Section.configuration_groups);
		return Section.configuration_groups.getViewIdWithRedirect();
	}

	/*configuration*/

	public String actionGoToConfiguration_tempSpaceMgmt() {
		notifySectionActivated(Section.configuration_tempSpaceMgmt);
		return Section.configuration_tempSpaceMgmt.getViewIdWithRedirect();
	}

	public String actionGoToConfiguration_secretManager() {
		notifySectionActivated(Section.configuration_secretManager);
		return Section.configuration_secretManager.getViewIdWithRedirect();
	}

	public String actionGoToConfiguration_systemInfo() {
		notifySectionActivated(Section.configuration_systemInfo);
		return Section.configuration_systemInfo.getViewIdWithRedirect();
	}

	public String actionGoToConfiguration_cloverInfo() {
		notifySectionActivated(Section.configuration_cloverInfo);
		return Section.configuration_cloverInfo.getViewIdWithRedirect();
	}

	public String actionGoToConfiguration_serverConfigImport() {
		notifySectionActivated(Section.configuration_serverConfigImport);
		// Returns the literal outcome "success" rather than the section's redirect view id, so the
		// destination depends on how JSF navigation resolves that outcome.
		return "success";
	}

	public String actionGoToConfiguration_serverConfigExport() {
		notifySectionActivated(Section.configuration_serverConfigExport);
		return Section.configuration_serverConfigExport.getViewIdWithRedirect();
	}

	/*setup*/

	public String actionGoToConfiguration_setup() {
		notifySectionActivated(Section.configuration_setup);
		return Section.configuration_setup.getViewIdWithRedirect();
	}

	/**
	 * Prepares the setup controller before the redirect, so the setup view opens on the requested
	 * category. If the bean is not a SetupController, it still redirects, only without switching
	 * category.
	 */
	public String actionGoToConfiguration_setup_category(ConfigurationCategoryType categoryType) {
		notifySectionActivated(Section.configuration_setup);

		Object jsfBean = GuiUtils.getJsfBean("setupCtrl");

		if (jsfBean instanceof SetupController) {
			SetupController setupController = (SetupController) jsfBean;
			// The isInitialiazed guard keeps initController to one run per controller, and that
			// run comes before switchCategory.
			if (!setupController.isInitialiazed()) {
				setupController.initController(loginController.getLoggedUser());
			}

			setupController.switchCategory(categoryType);
		}

		return Section.configuration_setup.getViewIdWithRedirect();
	}

	/*security*/

	public String actionGoToConfiguration_security() {
		notifySectionActivated(Section.configuration_security);
		return Section.configuration_security.getViewIdWithRedirect();
	}

	/*tasks history*/

	public String actionGoToTasksHistory() {
		notifySectionActivated(Section.tasksHistory);
		return Section.tasksHistory.getViewIdWithRedirect();
	}

	/*me*/

	public String actionGoToMe() {
		notifySectionActivated(Section.me);
		return Section.me.getViewIdWithRedirect();
	}

	/**
	 * A name with no map entry changes nothing and writes no cookie. Otherwise, for example,
	 * "monitoring" goes from collapsed to expanded and the cookie is rewritten. The result is
	 * always null, so the page stays where it is.
	 */
	public String actionToggleMenu(String groupName) {
		MenuState menuState = menuStateMap.get(groupName);
		if (menuState == null)
			return null;

		menuStateMap.put(groupName, menuState.toggle());
		saveMenuState();

		return null;
	}

	private void saveMenuState() {
		try {
			// For example, with monitoring and apps expanded the value is "monitoring#apps", in
			// set order. With nothing expanded it is "", which loadMenuState reads as no valid
			// group rather than as a missing cookie.
			Set<String> expandedGroups = menuStateMap.entrySet().stream()
					.filter(entry -> MenuState.expanded.equals(entry.getValue()))
					.map(Map.Entry::getKey)
					.collect(Collectors.toSet());

			cookieBean.put(MENU_STATE_COOKIE, String.join(SEPARATOR, expandedGroups));
		} catch (Exception e) {
			log.error("Cannot save state of menu.", e);
		}
	}

	private Set<MenuGroup> loadMenuState() {
		Set<MenuController.MenuGroup> expandedGroups = new HashSet<>();

		String cookieValue = cookieBean.getCookieValue(MENU_STATE_COOKIE);

		// Null means no cookie at all. An empty value splits into a single "" token, which is not
		// a valid name, so every group stays collapsed.
		if (cookieValue != null) {
			for (String groupName: Arrays.asList(cookieValue.split(SEPARATOR))) {
				if (VALID_GROUP_NAMES.contains(groupName)) {
					// Unknown tokens are skipped silently, so a stale or edited cookie cannot fail
					// init.
					expandedGroups.add(MenuGroup.valueOf(groupName));
				}
			}
		} else {
			//if there is no cookie, i.e. this is a first-time use, expand the monitoring group
			expandedGroups.add(MenuGroup.monitoring);
		}

		return expandedGroups;
	}

	/**
	 * Returns true if group is collapsed and false otherwise.
	 *
	 * @param group group to check state
	 * @return true iff menu group is collapsed
	 */
	private boolean isGroupCollapsed(MenuGroup group) {
		// Written as "not expanded", so a missing map entry also counts as collapsed.
		return MenuState.expanded != menuStateMap.get(group.name());
	}

	/**
	 * Returns an active form.
	 *
	 * @return active form
	 */

	public Section getCurrentSection() {
		// Uses exact string equality with the extension, unlike matchesUri. The apps sections,
		// with their empty view id, never equal a real view id. If there is no view root or no
		// match, it returns monitoring_status, so it never returns null.
		UIViewRoot viewRoot = FacesContext.getCurrentInstance().getViewRoot();

		if (viewRoot != null) {
			for (Section section : Section.values()) {
				if (Objects.equals(section.getViewId(), viewRoot.getViewId())) {
					return section;
				}
			}
		}

		return Section.monitoring_status;
	}

	/**
	 * Returns active menu group name.
	 *
	 * @return Active menu group name.
	 */

	public String getCurrentSectionGroup() {
		Section currentSection = getCurrentSection();

		// Ungrouped sections, such as executions, give null here.
		if ((currentSection == null) || (currentSection.getGroup() == null)) {
			return null;
		}

		return currentSection.getGroup().name();
	}

	public Map<String, MenuState> getMenuStateMap() {
		return menuStateMap;
	}

	public boolean isLicenseForWrangler() {
		// True only when the license allows at least one user of that app. Zero or a negative
		// count gives false.
		return licenseBean.getMaxWranglerUsers() > 0;
	}

	public boolean isLicenseForDataManager() {
		return licenseBean.getMaxDataManagerUsers() > 0;
	}

	@Resource
	public void setLoginController(LoginController loginController) {
		this.loginController = loginController;
	}

	@Resource
	public void setCookieBean(CookieBean cookieBean) {
		this.cookieBean = cookieBean;
	}

	@Resource
	public void setLicenseBean(ServerLicenseManager licenseBean) {
		this.licenseBean = licenseBean;
	}
}
