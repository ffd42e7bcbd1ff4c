/*
 * Drives a guided tour for evaluation installations: it decides whether the tour may be shown to
 * the logged-in user, imports a bundled example sandbox, and walks through the ordered
 * TutorialStep values, redirecting to each step's view. The current step lives in the bean and,
 * while the tour is in progress, is corrected from the menu's current section. The user's choice
 * to hide the welcome page is loaded lazily and written back through the internal facade when the
 * tour is closed or an import ends without redirecting.
 */
package com.tordarel.server.web.gui;

import com.tordarel.server.facade.api.misc.Operation;
import com.tordarel.server.license.ServerLicenseManager;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.User;
import com.tordarel.server.persistent.jaxb.ConfigurationImportOptions;
import com.tordarel.server.utils.ServerConfigurationUtils;
import com.tordarel.server.web.gui.MenuController.Section;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Resource;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

import org.apache.log4j.Logger;

public class TutorialController extends AbstractBean {
	
	private static Logger log = Logger.getLogger(TutorialController.class);

	public static final String OWNER_USERNAME_KEY = "ownerUsername";

	/**
	 * The example sandbox is reset, imported into, and checked for read access under this code.
	 */
	private static final String EXAMPLE_SANDBOX_CODE = "DWHExample";

	private static final String CONFIG_FILE_NAME = "sandbox_manual_configuration.xml";

	private static final String ADMIN_USERNAME_PROPERTY = "installer.adminuser.username";

	private ServerLicenseManager licenseBean;
	private SandboxController sandboxController;
	private MenuController menuController;
	private Properties installerProperties;
	
	private TutorialStep currentStep;
	private boolean closed;
	private boolean hideWelcomePageLoaded = false;
	private boolean hideWelcomePage;
	private boolean exampleImported = false;

	/**
	 * Resets the example sandbox, then imports its configuration with the installer's admin user
	 * name as owner. On success the tree is refreshed and the step advances, e.g. WELCOME_PAGE to
	 * MONITORING, and that step's view is returned unless the menu already shows the operations
	 * dashboard; that early return skips storing the hide flag. On failure the messages go to the
	 * welcome dialog.
	 */
	public String actionImportExample() {
		exampleImported = true;
		final String sessionToken = loginController.getSessionToken();
		
		serverFacadeInternal.resetBundledSandbox(sessionToken, EXAMPLE_SANDBOX_CODE);
		
		Map<String, String> environment = new HashMap<String, String>(1);
		environment.put(OWNER_USERNAME_KEY, installerProperties.getProperty(ADMIN_USERNAME_PROPERTY));
		ConfigurationImportOptions options = ServerConfigurationUtils.getSandboxConfigurationImportOptions(EXAMPLE_SANDBOX_CODE);
		
		Response restored = serverFacadeInternal.importSandboxConfiguration(sessionToken, EXAMPLE_SANDBOX_CODE, CONFIG_FILE_NAME, environment, options);
		if (restored.isOk()) {
			addCallbackParam("formValid", true);
			sandboxController.actionRefreshTree();
			advanceStep();
			if (menuController.getCurrentSection() != Section.monitoring_ops_dashboard) {
				return currentStep.getViewIdRedirect();
			}
		} else {
			messagesBean.addMessages(restored.getMessages());
			messagesBean.setMessageLocation("welcomePageDialogMsgLocation");
		}
		
		storeHideWelcomePage();
		return null;
	}

	public String actionClose() {
		closed = true;
		storeHideWelcomePage();
		return null;
	}
	
	/**
	 * Advances first, then redirects relative to the context path; a failed redirect is only
	 * logged, with the step already advanced.
	 */
	public void redirectNext() {
		try {
			advanceStep();
			
			ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext();
			ec.redirect(ec.getRequestContextPath() + currentStep.getViewIdRedirect());
		} catch (IOException e) {
			log.error("Cannot redirect to next page in tutorial", e);
		}
	}
	
	public void skipTutorial() {
		closed = true;
	}

	/**
	 * Get or detect current step of the tutorial.
	 * 
	 * The current step is by default welcome page. If current view {@see MenuController#getCurrentSection()} is somewhere
	 * during the tutorial, than the current step is detected from the view.
	 * 
	 * @return the current step of the tutorial
	 */
	public TutorialStep getCurrentStep() {
		if (currentStep == null) {
			currentStep = TutorialStep.WELCOME_PAGE;
		}
		// Between the first and last steps the section on screen overrides the stored step, so
		// opening the schedule page makes SCHEDULE current; sections without a step leave it
		// unchanged.
		if (currentStep != TutorialStep.WELCOME_PAGE && currentStep != TutorialStep.FINISHED) {
			TutorialStep step = detectStepFromSection();
			if (step != null) {
				currentStep = step;
			}
		}
		return currentStep;
	}

	public boolean isTutorialEnabled() {
		if (!licenseBean.isEvaluation()) {
			return false;
		}

		if (requestScopeController.isClusterEnabled()) {
			return false;
		}

		if (!loginController.isLoggedIn()) {
			return false;
		}
		User user = loginController.getLoggedUser();
		if (user == null) {
			return false;
		}
		// The user must hold every operation in the list.
		for (Operation operation: REQUIRED_PERMISSIONS) {
			if (!user.hasPermission(operation)) {
				return false;
			}
		}
		Sandbox sandbox = serverFacadeInternal.getCachedSandboxByCode(EXAMPLE_SANDBOX_CODE);
		// An existing example sandbox must be readable by the session; if it does not exist yet,
		// the user must be in the "all_users" group instead.
		if (sandbox != null) {
			if (!serverFacade.isReadPermission(loginController.getSessionToken(), sandbox)) {
				return false;
			}
		} else {
			if (!user.getGroupCodes().contains("all_users")) {
				return false;
			}
		}
		
		// A hidden welcome page still allows the tour once the example was imported in this bean,
		// unless the tour was closed.
		return !closed && (!isHideWelcomePage() || exampleImported);
	}

	public boolean isHideWelcomePage() {
		// The stored setting is read on the first call only; a value set through the setter before
		// that first read is replaced by the stored one.
		if (!hideWelcomePageLoaded) {
			User user = serverFacade.getUser(getSessionToken());
			hideWelcomePage = serverFacadeInternal.isTutorialHidden(user.getId());
			hideWelcomePageLoaded = true;
		}
		return hideWelcomePage;
	}

	public void setHideWelcomePage(boolean hideWelcomePage) {
		this.hideWelcomePage = hideWelcomePage;
	}
	
	public void resetClosed() {
		closed = false;
	}
	
	private void advanceStep() {
		currentStep = currentStep.getNextModuleStep();
	}

	private TutorialStep detectStepFromSection() {
		Section currentSection = menuController.getCurrentSection();
		switch (currentSection) {
		// The dashboard keeps MONITORING only while on that step; reached from any other step it
		// means the closing MONITORING_END.
		case monitoring_ops_dashboard:
			if (currentStep == TutorialStep.MONITORING) {
				return TutorialStep.MONITORING;
			} else {
				return TutorialStep.MONITORING_END;
			}
		case schedule:
			return TutorialStep.SCHEDULE;
		case sandboxes:
			return TutorialStep.SANDBOXES;
		case eventListeners:
			return TutorialStep.EVENT_LISTENERS;
		case dataServiceManagement_endpoints:
			return TutorialStep.DATA_SERVICES;
		case tasksHistory:
			return TutorialStep.TASK_HISTORY;
		case executions:
			return TutorialStep.EXECUTION_HISTORY;
		default:
			return null;
		}
	}

	private void storeHideWelcomePage() {
		User user = serverFacade.getUser(getSessionToken());
		serverFacadeInternal.setDwhExampleHide(user.getId(), hideWelcomePage);
	}

	@Resource
	public void setLicenseBean(ServerLicenseManager licenseBean) {
		this.licenseBean = licenseBean;
	}

	@Resource
	public void setLoginController(LoginController loginController) {
		this.loginController = loginController;
	}

	@Resource
	public void setSandboxController(SandboxController sandboxController) {
		this.sandboxController = sandboxController;
	}

	@Resource
	public void setMenuController(MenuController menuController) {
		this.menuController = menuController;
	}

	@Resource(name = "basicInstallerProperties")
	public void setInstallerProperties(Properties installerProperties) {
		this.installerProperties = installerProperties;
	}

	/**
	 * isTutorialEnabled checks these permissions one by one before anything else about the example
	 * sandbox.
	 */
	private static final Operation[] REQUIRED_PERMISSIONS = {
			Operation.operations_dashboard_read_only,
			Operation.data_service_list, Operation.data_service_execute,
			Operation.sandbox_list,
			Operation.scheduling_list_limited,
			Operation.file_listener_list_limited,
			Operation.task_log_all,
			Operation.run_record_list_limited
			};

	/**
	 * Steps of tutorial modules.
	 * 
	 * The enum uses ordinal. The order is sequential.
	 */
	private enum TutorialStep {
		/** Step for welcome page. */
		WELCOME_PAGE,
		MONITORING(Section.monitoring_ops_dashboard.getViewIdWithRedirect()),
		SCHEDULE(Section.schedule.getViewIdWithRedirect()),
		SANDBOXES(Section.sandboxes.getViewIdWithRedirect()),
		EVENT_LISTENERS(Section.eventListeners.getViewIdWithRedirect()),
		DATA_SERVICES(Section.dataServiceManagement_endpoints.getViewIdWithRedirect()),
		TASK_HISTORY(Section.tasksHistory.getViewIdWithRedirect()),
		EXECUTION_HISTORY(Section.executions.getViewIdWithRedirect()),
		MONITORING_END(Section.monitoring_ops_dashboard.getViewIdWithRedirect()),
		/** Step after the last tutorial module. */
		FINISHED;
		
		private final String viewId;
		
		/**
		 * Welcome and finished steps have no view, so their redirect target is null.
		 */
		private TutorialStep() {
			this.viewId = null;
		}
		private TutorialStep(String viewId) {
			this.viewId = viewId;
		}
		
		public TutorialStep getNextModuleStep() {
			TutorialStep[] values = TutorialStep.values();
			// Wraps around: with ten constants, FINISHED at ordinal 9 gives (9 + 1) % 10 = 0, i.e.
			// WELCOME_PAGE.
			int nextOrdinal = (ordinal() + 1) % values.length;
			return values[nextOrdinal];
		}
		
		public String getViewIdRedirect() {
			return viewId;
		}
	}
	
}
