/*
 * Backs the logged user's own profile page with two forms, an edit form and a password form. At
 * most one form is open at a time, because each action that opens a form first calls closeForms,
 * which also drops the edited copy and any typed passwords. Profile edits go to a copy of the
 * logged user, so nothing changes until the server facade accepts the update. After a successful
 * update, the logged user is reloaded through the login controller and the operation handler gets
 * the old and new user. Activating the section discards open forms and reloads the logged user.
 */
package com.tordarel.server.web.gui;

import com.tordarel.server.persistent.User;
import com.tordarel.server.utils.Utils;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

/**
 * Controller of the logged user's own profile page ({@code meCtrl}, {@code /gui/me.xml}): shows
 * the user's details and groups, lets the user edit the own names and e-mail and change the own
 * password, which needs the current password.
 */
public class MeController extends BaseController {

	private static final long serialVersionUID = 1L;

	public static final String BEAN_NAME = "meCtrl";

	/**
	 * Id of the page area where messages are shown when an update or password change fails.
	 */
	private static final String ME_MESSAGES_LOCATION = "meMessages";
	/**
	 * Message key reported when the new password and its confirmation differ, or when no new
	 * password was typed.
	 */
	private static final String PASSWORDS_DIFFER_MSG_KEY = "MSG_PASSWORDS_DO_NOT_MATCH";

	/** copy of the logged user in the edit form */
	private transient User editedUser;

	/**
	 * Bound to the password form and set to null again by closeForms, so typed passwords do not
	 * outlive the form.
	 */
	private String oldPassword;
	private String newPassword;
	private String newPasswordConfirmation;

	/**
	 * Only one of these two flags is true at a time, because both opening actions call closeForms
	 * first.
	 */
	private boolean editFormOpen;
	private boolean passwordFormOpen;

	/**
	 * Every lookup of the logged user goes through the injected login controller, so it must be
	 * set before any action or getter runs.
	 */
	@Resource
	public void setLoginController(LoginController loginController) {
		this.loginController = loginController;
	}

	@Override
	public void onSectionActivated() {
		// Closing the forms discards edits left over from an earlier visit; the refresh makes the
		// page show the user as currently stored.
		closeForms();
		loginController.refreshLoggedUser();
	}

	/**
	 * @return the logged user
	 */
	public User getUser() {
		// This may be null, and the actions check for that before using it.
		return loginController.getLoggedUser();
	}

	// ---------------------------------------------------------------- profile

	public String actionEditProfile() {
		User user = getUser();
		if (user == null) {
			return null;
		}
		closeForms();
		// Form fields write into this copy, so cancelling only needs to drop it and the logged
		// user object stays untouched.
		editedUser = user.createCopy();
		editFormOpen = true;
		return null;
	}

	public String actionUpdateProfile() {
		if (editedUser == null) {
			return null;
		}
		// The facade receives the whole edited copy with the session token and decides whether the
		// update is allowed and valid.
		Response<User> response = serverFacade.updateUser(getSessionToken(), editedUser);
		messagesBean.addMessages(response);
		if (!response.isOk()) {
			// On failure the form stays open with the typed values, and the messages go to this
			// page's area.
			messagesBean.setMessageLocation(ME_MESSAGES_LOCATION);
			return null;
		}
		// The user is captured before the refresh so that the handler can compare the state before
		// and after.
		User old = getUser();
		loginController.refreshLoggedUser();
		if (getOperationHandler() != null) {
			getOperationHandler().onUserChanged(old, response.getBean());
		}
		closeForms();
		return null;
	}

	public User getEditedUser() {
		return editedUser;
	}

	public boolean isEditFormOpen() {
		return editFormOpen;
	}

	// ---------------------------------------------------------------- password

	public String actionDisplayPasswordForm() {
		closeForms();
		passwordFormOpen = true;
		return null;
	}

	/**
	 * Changes the own password; the server checks the current one.
	 */
	public String actionChangePassword() {
		User user = getUser();
		if (user == null) {
			return null;
		}
		// This local check only compares the two new values; for example "abc" and "abc" pass,
		// while "abc" and null fail. The old password is checked by the server.
		if (newPassword == null || !newPassword.equals(newPasswordConfirmation)) {
			messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.error, PASSWORDS_DIFFER_MSG_KEY));
			messagesBean.setMessageLocation(ME_MESSAGES_LOCATION);
			return null;
		}
		HttpServletRequest request = GuiUtils.getRequest();
		// The client address is sent only when a current request exists, otherwise null.
		Response<User> response = serverFacade.updateUserPassword(getSessionToken(), user.getId(), oldPassword, newPassword,
				request != null ? Utils.getClientAddress(request) : null);
		messagesBean.addMessages(response);
		if (response.isOk()) {
			loginController.refreshLoggedUser();
			closeForms();
		} else {
			messagesBean.setMessageLocation(ME_MESSAGES_LOCATION);
		}
		return null;
	}

	public boolean isPasswordFormOpen() {
		return passwordFormOpen;
	}

	public String actionCancel() {
		closeForms();
		return null;
	}

	/**
	 * This clears every piece of form state, so any action that calls it loses unsaved edits and
	 * typed passwords.
	 */
	private void closeForms() {
		editFormOpen = false;
		passwordFormOpen = false;
		editedUser = null;
		oldPassword = null;
		newPassword = null;
		newPasswordConfirmation = null;
	}

	public String getOldPassword() {
		return oldPassword;
	}

	public void setOldPassword(String oldPassword) {
		this.oldPassword = oldPassword;
	}

	public String getNewPassword() {
		return newPassword;
	}

	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}

	public String getNewPasswordConfirmation() {
		return newPasswordConfirmation;
	}

	public void setNewPasswordConfirmation(String newPasswordConfirmation) {
		this.newPasswordConfirmation = newPasswordConfirmation;
	}

}
