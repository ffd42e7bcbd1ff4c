/*
 * Hooks setup-page initialization into the JSF lifecycle: after each view restore it acts only for
 * SetupController.VIEW_ID, finds the login and setup beans by name and initializes the setup
 * controller with the logged-in user. Requests without a login bean or session token are skipped,
 * so categories load only once a logged-in user restores the page.
 */
package com.tordarel.server.web.gui.setup;

import com.tordarel.server.web.gui.GuiUtils;
import com.tordarel.server.web.gui.LoginController;
import com.tordarel.server.web.gui.login.AbstractPhaseListener;

import javax.faces.component.UIViewRoot;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;

/**
 * Initializes the setup page controller for a logged-in user when the setup view is restored.
 */
public class SetupPhaseListener extends AbstractPhaseListener {
	private static final long serialVersionUID = 1L;

	@Override
	public void afterPhase(PhaseEvent event) {
		UIViewRoot view = event.getFacesContext().getViewRoot();
		if (view != null && SetupController.VIEW_ID.equals(view.getViewId())) {
			LoginController loginController = (LoginController) GuiUtils.getJsfBean("loginCtrl", event.getFacesContext());
			if (loginController == null || loginController.getSessionToken() == null) {
				return;
			}
			SetupController setupController = (SetupController) GuiUtils.getJsfBean(SetupController.CONTROLLER_NAME, event.getFacesContext());
			if (setupController != null && !setupController.isInitialiazed()) {
				setupController.initController(loginController.getLoggedUser());
			}
		}
	}

	@Override
	public PhaseId getPhaseId() {
		// Running after RESTORE_VIEW loads the categories before the later phases of the same
		// request use them.
		return PhaseId.RESTORE_VIEW;
	}
}
