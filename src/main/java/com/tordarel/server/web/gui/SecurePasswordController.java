/*
 * Manages the master password that protects secure parameters, and offers a small tool that
 * encrypts a text through the server. The password is typed twice and compared before it is sent.
 * The result reaches the client as the formValid callback parameter. Status getters query the
 * server facade each time they are evaluated, while isSecureMasterPasswdSet reads the state held
 * by the request-scope controller, which the clear action resets.
 */
package com.tordarel.server.web.gui;

import com.tordarel.commons.utils.ObjectUtils;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.io.Serializable;

import javax.annotation.Resource;

import org.jetel.util.string.UnicodeBlanks;

public class SecurePasswordController extends BaseController implements Serializable {

	private static final long serialVersionUID = 4568403379282258666L;
	private static final String SECURE_PASS_UPDATE_LOCATION = "securePassUpdateLocation";
	private static final String SECURE_PARAMS_ERRORS_LOCATION = "secureParamsErrorsLocation";
	private static final String UPDATE_MASTER_PASSWD_DIALOG_ID = "updateMasterPasswdDialog";

	/**
	 * Plain text entered for encryption; encryptedMessage holds the server's result.
	 */
	private String message;
	private String encryptedMessage;

	private String pwd1;
	private String pwd2;

	public SecurePasswordController() {
	}

	@Resource
	public void setLoginController(LoginController loginCtrl) {
		this.loginController = loginCtrl;
	}

	/**
	 * Stores whatever bean the response carries; the response messages are not shown.
	 */
	public String actionEncrypt() {
		final Response<String> response = serverFacade.encryptText(loginController.getSessionToken(), message);
		encryptedMessage = response.getBean();
		return null;
	}

	public String actionUpdateSecurePasswd() {
		try {
			// A blank password or two differing entries, such as "abc" and "abd", is rejected
			// before any server call, with the error shown at the update location.
			if (UnicodeBlanks.isBlank(pwd1) || !ObjectUtils.equals(pwd1, pwd2)) {
				messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.error, "secure_passwd_password_mismatch"), SECURE_PASS_UPDATE_LOCATION);
				addCallbackParam("formValid", false);
				return null;
			}
			Response resp = serverFacade.updateSecureParamPasswd(loginController.getSessionToken(), String.valueOf(pwd1));
			messagesBean.setMessages(resp.getMessages());
			// Both entries are cleared after the server call, whatever the server reported, and
			// its messages replace the current ones.
			pwd1 = "";
			pwd2 = "";
			addCallbackParam("formValid", true);
			return null;
		} catch (Exception e) {
			messagesBean.addMessage(e);
			messagesBean.setMessageLocation(SECURE_PASS_UPDATE_LOCATION);
		}
		// Reached only after an exception, so the client treats the form as invalid.
		addCallbackParam("formValid", false);
		return null;
	}

	public String actionCloseDialog() {
		// Clears both entries so a reopened dialog does not show the earlier input.
		pwd1 = "";
		pwd2 = "";
		return null;
	}


	public String actionClearSecurePasswd() {
		try {
			Response resp = serverFacade.clearSecureParamPasswd(loginController.getSessionToken());
			// Resets the request-scope state that isSecureMasterPasswdSet reads, right after the
			// clear call.
			requestScopeController.resetMaterPasswordSetState();
			messagesBean.setMessages(resp.getMessages());
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
		return null;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getEncryptedMessage() {
		return encryptedMessage;
	}

	public void setEncryptedMessage(String encryptedMessage) {
		this.encryptedMessage = encryptedMessage;
	}

	/**
	 * A response without a bean counts as false; errors are added as unique messages because this
	 * getter is evaluated on every render.
	 */
	public boolean isSecureParamPasswdAvailable() {
		try {
			Response resp = serverFacade.isSecureParamPasswdAvailable(loginController.getSessionToken());
			messagesBean.addMessages(resp);
			if (resp.getBean() == null) {
				return false;
			}
			return (Boolean)resp.getBean();
		} catch (Exception e) {
			messagesBean.addUniqueMessage(e);
			return false;
		}
	}

	public boolean isSecureMasterPasswdSet() {
		return requestScopeController.isMasterPasswordSet();
	}

	public String getPwd1() {
		return pwd1;
	}

	public String getPwd2() {
		return pwd2;
	}

	public void setPwd1(final String pwd1) {
		this.pwd1 = pwd1;
	}

	public void setPwd2(final String pwd2) {
		this.pwd2 = pwd2;
	}

	public String getSecurePassUpdateLocation() {
		return SECURE_PASS_UPDATE_LOCATION;
	}

	public String getSecureParamsErrorLocation() {
		return SECURE_PARAMS_ERRORS_LOCATION;
	}

	public String getPasswordUpdateDialogId() {
		return UPDATE_MASTER_PASSWD_DIALOG_ID;
	}

	/**
	 * Unlike isSecureParamPasswdAvailable, this is true whenever the response type is ok, whatever
	 * its bean holds, and it replaces the current messages.
	 */
	public boolean isSecureParamSuccesfullyConfigured() {
		boolean secureParamSuccesfullyConfigured = false;
		try {
			Response resp = serverFacade.isSecureParamPasswdAvailable(loginController.getSessionToken());
			if (resp.getType() == Response.ResponseType.ok) {
				secureParamSuccesfullyConfigured = true;
			}
			messagesBean.setMessages(resp.getMessages());
		} catch (Exception e) {
			messagesBean.addUniqueMessage(e);
		}
		return secureParamSuccesfullyConfigured;
	}


}
