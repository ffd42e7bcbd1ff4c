/*
 * Backs the server setup page, which shows one tab per configuration category. loadCategories
 * builds a CategoryState for each status in the request-scoped filtered status list, sets allowed
 * and disabled flags from the user's permissions and the config file status, and picks the
 * starting tab; initController runs it once per controller instance. The tab index is a position
 * in getCategories(), whose order is the insertion order of categoryModels, and
 * selectTabForCategory and syncCurrentCategoryFromTab keep index and current category type in
 * step. updateCategory saves through the server facade, then refreshes statuses and reloads other
 * SetupPage controllers, fetched lazily from the Spring context, unless they hold pending edits.
 * actionUrl rewrites the address bar to end in the current category's pretty-URL id.
 */
package com.tordarel.server.web.gui.setup;

import com.tordarel.server.config.CategoryStatus;
import com.tordarel.server.config.CommentedProperty;
import com.tordarel.server.config.ConfigurationCategoryType;
import com.tordarel.server.config.ConfigurationFileSource;
import com.tordarel.server.config.ConfigurationService;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.config.Status;
import com.tordarel.server.facade.api.misc.Operation;
import com.tordarel.server.license.ServerLicenseManager;
import com.tordarel.server.persistent.User;
import com.tordarel.server.web.gui.BaseController;
import com.tordarel.server.web.gui.LoginController;
import com.tordarel.server.web.gui.UrlActionHandler;
import com.tordarel.server.web.gui.login.AbstractPhaseListener;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.ocpsoft.pretty.PrettyContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.faces.application.FacesMessage;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;

import org.jetel.util.exec.PlatformUtils;
import org.primefaces.PrimeFaces;
import org.primefaces.component.tabview.TabView;
import org.primefaces.event.TabChangeEvent;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class SetupController extends BaseController implements UrlActionHandler, ApplicationContextAware {
	
	private static final long serialVersionUID = 1L;
	
	public static final String CONTROLLER_NAME = "setupCtrl";
	public static final String VIEW_ID = "/gui/setup.xml";
	private static final String CANNOT_FILTER_MSG_KEY = "MSG_CANNOT_FILTER_DISMISSED";

	/**
	 * Collaborators injected by the setters at the end of the class; transient keeps them out of
	 * the controller's serialized state.
	 */
	private transient ApplicationContext applicationContext;
	private transient ServerConfiguration configuration;
	private transient ConfigurationService configurationManager;
	private transient ServerLicenseManager licenseBean;

	/**
	 * One entry per category, in the order the filtered status list delivered them; rebuilt from
	 * scratch by loadCategories.
	 */
	private Map<ConfigurationCategoryType, CategoryState> categoryModels = new LinkedHashMap<ConfigurationCategoryType, CategoryState>();
	/**
	 * Filled on the first call to getCategoryControllers, keyed by each page's category type.
	 */
	private Map<ConfigurationCategoryType, SetupPage> categoryControllers = new LinkedHashMap<ConfigurationCategoryType, SetupPage>();
	private int selectedTabIndex;
	private ConfigurationCategoryType currentCategoryType;

	private boolean detailMode;
	private boolean initialized;
	
	/**
	 * Category id taken from the page URL; it is compared with
	 * ConfigurationCategoryType.getPrettyUrlId().
	 */
	private Object prettyUrlId;
	
	/**
	 * @param newProperties properties that are going to be saved
	 * @return False if saving of properties failed, true otherwise.
	 */
	boolean updateCategory(ConfigurationCategoryType categoryType, List<CommentedProperty> newProperties) {

		try {
			Response response = serverFacade.updateConfigurationCategory(loginController.getSessionToken(), categoryType, newProperties);

			requestScopeController.setAwaitingWorkerRestart(null);

			messagesBean.addMessages(response.getMessages());
			// The returned status is applied before the success check, so a rejected update still
			// shows the server's status for that category.
			if (response.getBean() != null) {
				getCategoriesMap().get(categoryType).setStatus((CategoryStatus) response.getBean());
			}

			// On a non-ok response the status refresh and the reloading of other pages are
			// skipped.
			if (response.getType() != Response.ResponseType.ok) {
				return false;
			}

			refreshCategoryStatuses();
			// For every category except CONFIG_FILE and LICENCE the config file view is reloaded,
			// unless it has pending edits of its own (see reloadConfigFile).
			if (!(categoryType == ConfigurationCategoryType.CONFIG_FILE || categoryType == ConfigurationCategoryType.LICENCE)) {
				reloadConfigFile();
			}
			
			// Saving the config file makes every other page reload its settings, except pages
			// whose category has pending edits or no CategoryState; WORKER status is then reloaded
			// as well.
			if (categoryType == ConfigurationCategoryType.CONFIG_FILE) {
				for (SetupPage controller : getCategoryControllers().values()) {
					if (controller.getType() == ConfigurationCategoryType.CONFIG_FILE) {
						continue;
					}
					//don't reload settings, if category has pending changes
					CategoryState categoryState = categoryModels.get(controller.getType());
					if (categoryState != null && !categoryState.isPendingChanges()) {
						controller.reloadSettings();
					}
				}
				reloadCategoryStatus(ConfigurationCategoryType.WORKER);
			} else {
				reloadCategoryStatus(categoryType);
			}
			
			return true;
		} catch (Exception e) {
			messagesBean.addMessage(Message.createTextMsg(Response.MessageType.error, "Update failed.", e));
			return false;
		}
	}

	public void refreshCurrentCategoryStatus() {
		reloadCategoryStatus(getCurrentCategory().getStatus().getCategoryType());
	}

	/**
	 * Loads from server configuration status and pass it to page
	 * controller. To be called after an update. Never does checkSettings().
	 */
	void reloadCategoryStatus(ConfigurationCategoryType categoryType) {
		try {
			// reset the status cached in request scope
			requestScopeController.resetFilteredConfigurationStatus();
			//load status
			if (categoryType == ConfigurationCategoryType.CONFIG_FILE) {
				// A CONFIG_FILE change rebuilds all categories, because the disabled flag of every
				// other tab depends on the config file status; the rebuild also reselects the
				// starting tab.
				loadCategories(loginController.getLoggedUser());
			} else {
				// Only the matching category's status is replaced; if no status of that type comes
				// back, the category keeps its old one.
				for (CategoryStatus status : requestScopeController.getFilteredConfigurationStatus()) {
					if (status.getCategoryType() == categoryType) {
						getCategoriesMap().get(categoryType).setStatus(status);
						break;
					}
				}
			}
		} catch(Exception e) {
			messagesBean.addMessage(e);
		}
	}

	void markCategoryPending(ConfigurationCategoryType categoryType) {
		// The category must already have been loaded by loadCategories; this flag makes
		// updateCategory and reloadConfigFile skip reloading that page.
		CategoryState state = categoryModels.get(categoryType);
		state.setPendingChanges(true);
	}

	void clearCategoryPending(ConfigurationCategoryType categoryType) {
		CategoryState state = categoryModels.get(categoryType);
		state.setPendingChanges(false);
	}

	public void afterLicenceUpdated() {
		refreshCategoryStatuses();
	}

	/**
	 * Unlike reloadCategoryStatus this does not reset the request-scoped cache, and statuses of
	 * types without a CategoryState are ignored.
	 */
	private void refreshCategoryStatuses() {
		try {
			//load status
			for (CategoryStatus status : requestScopeController.getFilteredConfigurationStatus()) {
				CategoryState categoryState = categoryModels.get(status.getCategoryType());
				if (categoryState != null) {
					categoryState.setStatus(status);
				}
			}
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
		
	}

	public boolean isAwaitingWorkerRestart() {
		return requestScopeController.isAwaitingWorkerRestart();
	}

	/**
	 * Reloads configuration file in ConfigFileController, if CONFIG_FILE category has no pending changes
	 */
	private void reloadConfigFile() {
		// Assumes the page registered for CONFIG_FILE is a ConfigFileController.
		if (!getCategoriesMap().get(ConfigurationCategoryType.CONFIG_FILE).isPendingChanges()) {
			((ConfigFileController) getCategoryControllers().get(ConfigurationCategoryType.CONFIG_FILE)).reloadFile();
		}
	}

	public void initController(User user) {
		// Guarded so repeated calls, such as one per restored view from SetupPhaseListener, load
		// categories only once.
		if (!initialized) {
			loadCategories(user);
			initialized = true;
		}
	}
	
	private void loadCategories(User user) {
		// New CategoryState objects replace the old ones, so pending flags set before a rebuild do
		// not carry over.
		categoryModels.clear();
		for (CategoryStatus status : requestScopeController.getFilteredConfigurationStatus()) {
			CategoryState categoryModel = new CategoryState();
			categoryModel.setType(status.getCategoryType());
			categoryModel.setStatus(status);
			
			categoryModels.put(status.getCategoryType(), categoryModel);
		}
		
		for (Map.Entry<ConfigurationCategoryType, CategoryState> entry : categoryModels.entrySet()) {
			if (entry.getKey() == ConfigurationCategoryType.LICENCE) {
				// LICENCE is allowed with either licence permission; every other category needs
				// the setup permission.
				entry.getValue().setAllowed(user.hasPermission(Operation.license_reload) || user.hasPermission(Operation.license_upload));
			} else {
				entry.getValue().setAllowed(user.hasPermission(Operation.setup));
			}
		}
		
		//when config file status is in warning or error, tabs cannot be changed
		if (getCategoriesMap().get(ConfigurationCategoryType.CONFIG_FILE).getStatus().getStatusType() != Status.StatusType.OK) {
			for (CategoryState category : categoryModels.values()) {
				if (category.getType() != ConfigurationCategoryType.CONFIG_FILE && category.getType() != ConfigurationCategoryType.LICENCE) {
					category.setDisabled(true);
				}
			}
		}
		
		//choose the tab to display
		if (user.hasPermission(Operation.setup)) {
			setCurrentCategoryType(ConfigurationCategoryType.CONFIG_FILE);
			selectTabForCategory(ConfigurationCategoryType.CONFIG_FILE);
		} else if (user.hasPermission(Operation.license_upload) || user.hasPermission(Operation.license_reload)) {
			setCurrentCategoryType(ConfigurationCategoryType.LICENCE);
			selectTabForCategory(ConfigurationCategoryType.LICENCE);
		}
	}

	public Map<ConfigurationCategoryType, SetupPage> getCategoryControllers() {
		// Looked up while the map is empty; if two pages report the same type, the one put last
		// wins.
		if (categoryControllers.isEmpty()) {
			for (SetupPage controller : applicationContext.getBeansOfType(SetupPage.class).values()) {
				categoryControllers.put(controller.getType(), controller);
			}
		}
		return categoryControllers;
	}

	public Object getPrettyUrlId() {
		return prettyUrlId;
	}

	public void setPrettyUrlId(Object prettyUrlId) {
		this.prettyUrlId = prettyUrlId;
	}
	
	/**
	 * Returns null so JSF redisplays the same view; reloading the current category's status
	 * fetches its messages again after the dismissal.
	 */
	public String actionDismissMessage(Message message) {
		try {
			Response response = serverFacade.dismissMessage(loginController.getSessionToken(), message);
			messagesBean.addMessages(response);
			reloadCategoryStatus(currentCategoryType);
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
		return null;
	}

	/**
	 * for category details. Filters out dismissed messages
	 */
	@SuppressWarnings("unchecked")
	public List<Message> filterDismissedMessages(List<Message> messages) {
		// If filtering fails, an error message is shown and an empty immutable list is returned,
		// so no messages are listed rather than unfiltered ones.
		Response response = serverFacade.filterDismissedMessages(loginController.getSessionToken(), messages);
		if (response.isOk() && response.getBean() != null) {
			return (List<Message>) response.getBean();
		} else {
			messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.error, CANNOT_FILTER_MSG_KEY));
			return Collections.emptyList();
		}
	}
	
	@Override
	public void actionCloseDetail() throws UnsupportedOperationException {
		throw new UnsupportedOperationException("The detail cannot be closed.");
	}
	
	@Override
	public void actionDetailUrl() {
		// i counts positions in categoryModels, which equal tab indexes. Example: an id matching
		// the third category selects tab 2, but only if the user may open that category; with no
		// match nothing changes.
		int i = 0;
		outer: for (Map.Entry<ConfigurationCategoryType, CategoryState> entry : categoryModels.entrySet()) {
			if (entry.getKey().getPrettyUrlId().equals(prettyUrlId)) {
				if (isCategoryAllowed(loginController.getLoggedUser(), entry.getKey())) {
					setSelectedTabIndex(i);
					syncCurrentCategoryFromTab();
				}
				break outer;
			}
			i++;
		}
	}
	
	@Override
	public void actionUrl() {
		ConfigurationCategoryType categoryType = getCurrentCategoryType();
		// With no current category, e.g. for a user lacking both setup and licence permissions,
		// the URL is left alone.
		if (categoryType == null) {
			return;
		}

		// refresh statuses
		refreshCategoryStatuses();

		// reload Worker category status
		if (categoryType == ConfigurationCategoryType.WORKER) {
			reloadCategoryStatus(ConfigurationCategoryType.WORKER);
		}
		// Force checkStatus() of the category before reloading its status
		if (categoryType == ConfigurationCategoryType.SMTP) {
			configurationManager.getCategory(ConfigurationCategoryType.SMTP).checkStatus();
			reloadCategoryStatus(ConfigurationCategoryType.SMTP);
		}
		if (categoryType == ConfigurationCategoryType.LICENCE) {
			configurationManager.getCategory(ConfigurationCategoryType.LICENCE).checkStatus();
			reloadCategoryStatus(ConfigurationCategoryType.LICENCE);
		}

		String setupUrl = PrettyContext.getCurrentInstance().getRequestURL().toURL();
		// on a category's URL (/gui/setup/<category>) the new category takes the place of the old one
		if (prettyUrlId != null && setupUrl.endsWith("/" + prettyUrlId)) {
			setupUrl = setupUrl.substring(0, setupUrl.length() - prettyUrlId.toString().length() - 1);
		}
		String url = PrettyContext.getCurrentInstance().getContextPath() + setupUrl + "/" + categoryType.getPrettyUrlId();
		
		// history.replaceState changes the address bar without reloading the page or adding a
		// history entry.
		PrimeFaces.current().executeScript("window.history.replaceState(null, null, '" + url + "');");
	}

	public void onCategoryTabChanged(TabChangeEvent e) {
		if (e.getComponent() instanceof TabView) {
			// The new index is the clicked tab's position among the TabView's children; events
			// from other components are ignored.
			selectedTabIndex = ((TabView)e.getComponent()).getChildren().indexOf(e.getTab());
			syncCurrentCategoryFromTab();

			// always insert current category type in URL
			actionUrl();
		}
	}

	public int getSelectedTabIndex() {
		return this.selectedTabIndex;
	}

	public void setSelectedTabIndex(int i) {
		this.selectedTabIndex = i;
	}

	public ConfigurationFileSource getConfigFileSource() {
		return configuration.getConfigFileSource();
	}
	
	public boolean isClusterAllowed() {
		return licenseBean.isClustering();
	}

	public String getOs() {
		return PlatformUtils.isWindowsPlatform() ? "WIN" : "UNIX";
	}

	public List<CategoryState> getCategories() {
		// A copy in categoryModels order; this list defines what a tab index points to.
		return new ArrayList<CategoryState>(categoryModels.values());
	}

	public Map<ConfigurationCategoryType, CategoryState> getCategoriesMap() {
		// The map cannot be changed through this view, but the CategoryState objects in it can,
		// which is how updateCategory sets statuses.
		return Collections.unmodifiableMap(categoryModels);
	}

	public ConfigurationCategoryType getCurrentCategoryType() {
		return currentCategoryType;
	}

	private void setCurrentCategoryType(ConfigurationCategoryType currentCategoryType) {
		this.currentCategoryType = currentCategoryType;
	}

	public CategoryState getCurrentCategory() {
		// Null when no category is current or its type was not loaded.
		return categoryModels.get(currentCategoryType);
	}

	public String action() {
		return null;
	}

	public void setDetail(boolean detail) {
		this.detailMode = detail;
	}

	public boolean isDetail() {
		return detailMode;
	}
	
	public boolean isInitialiazed() {
		return initialized;
	}

	/**
	 * Removes all faces messages after validation when an error or fatal message is present.
	 */
	private PhaseListener navigationPhaseListener = new AbstractPhaseListener() {
		private static final long serialVersionUID = 1L;
		
		@Override
		public void afterPhase(PhaseEvent event) {
			// Removing through the message iterator deletes each message from the FacesContext
			// itself.
			FacesMessage.Severity severity = event.getFacesContext().getMaximumSeverity();
			if (severity == FacesMessage.SEVERITY_ERROR || severity == FacesMessage.SEVERITY_FATAL) {
				Iterator<FacesMessage> iter = event.getFacesContext().getMessages();
				while (iter.hasNext()) {
					iter.next();
					iter.remove();
				}
			}
		}
		
		@Override
		public PhaseId getPhaseId() {
			return PhaseId.PROCESS_VALIDATIONS;
		}
	};
	
	public PhaseListener getNavigationPhaseListener() {
		return navigationPhaseListener;
	}
	
	public void switchCategory(ConfigurationCategoryType categoryType) {
		setCurrentCategoryType(categoryType);
		selectTabForCategory(categoryType);
	}
	
	private void selectTabForCategory(ConfigurationCategoryType categoryType) {
		// Index of the first matching category; a type without a CategoryState leaves index equal
		// to the number of categories.
		int index = 0;
		for (CategoryState category : getCategories()) {
			if (category.getType() == categoryType) {
				break;
			}
			index++;
		}
		selectedTabIndex = index;
	}
	
	private boolean isCategoryAllowed(User loggedUser, ConfigurationCategoryType categoryType) {
		// Same permission rule that loadCategories uses for the allowed flag.
		if (categoryType == ConfigurationCategoryType.LICENCE) {
			if (!loggedUser.hasPermission(Operation.license_upload) && !loggedUser.hasPermission(Operation.license_reload))
				return false;
		} else {
			if (!loggedUser.hasPermission(Operation.setup))
				return false;
		}
		return true;
	}
	
	private void syncCurrentCategoryFromTab() {
		// Finds the category at the selected tab and scans categoryModels for the entry equal to
		// it to get its type; an index outside the list throws IndexOutOfBoundsException.
		CategoryState currentCategory = getCategories().get(selectedTabIndex);
		Iterator<Map.Entry<ConfigurationCategoryType, CategoryState>> iter = categoryModels.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<ConfigurationCategoryType, CategoryState> entry = iter.next();
			if (currentCategory.equals(entry.getValue())) {
				setCurrentCategoryType(entry.getKey());
				break;
			}
		}
	}

	@Resource
	public void setLicenseBean(ServerLicenseManager licenseBean) {
		this.licenseBean = licenseBean;
	}
	
	@Override
	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		this.applicationContext = applicationContext;
	}
	
	@Resource
	public void setLoginController(LoginController loginController) {
		// loginController is not declared in this class but inherited, like serverFacade,
		// messagesBean and requestScopeController.
		this.loginController = loginController;
	}
	
	@Resource
	public void setCloverConfiguration(ServerConfiguration serverConfiguration) {
		this.configuration = serverConfiguration;
	}
	
	@Resource
	public void setConfigurationManager(ConfigurationService configurationManager) {
		this.configurationManager = configurationManager;
	}
	
}
