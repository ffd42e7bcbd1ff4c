/*
 * Controls the form for file event listeners. A new listener gets defaults: the FTP template URL,
 * no authentication, a 60-second check interval, appearance checks and wildcard matching. State
 * for the remote URL (host, port, account, password, pasted URL) lives in a RemoteUrlHelper, and
 * most URL properties delegate to it. The trigger count is kept as raw text in
 * checkIntervalCountText and parsed on reload or validation. Create and update run the same
 * cleanup and validation chain, then encrypt the entered password through the server facade before
 * the base class stores the listener.
 */
package com.tordarel.server.web.gui;

import com.tordarel.server.events.types.FileEvent;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.archivator.TaskProcessor;
import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.persistent.AbstractEventListener.EventSourceType;
import com.tordarel.server.persistent.FileEventListener;
import com.tordarel.server.persistent.FileEventListener.AuthType;
import com.tordarel.server.persistent.FileEventListener.FileCheckType;
import com.tordarel.server.persistent.FileEventListener.FileMatchType;
import com.tordarel.server.web.gui.ScriptVariable;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;
import com.tordarel.server.worker.commons.facade.api.Response.ResponseType;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.event.ActionEvent;
import javax.faces.model.SelectItem;

import org.jetel.util.string.UnicodeBlanks;

public class FileEventListenerController extends AbstractNodeListenerBean implements AjaxCallbacks {

	private static final long serialVersionUID = -5371250058174258885L;

	private static final String FILE_LISTENER_NAME = "FileEventListener";
	private static final String TRIGGER_COUNT_MSG = "MSG_FILE_LISTENER_TRIGGER_COUNT_POSITIVE_INTEGER";
	private static final String INTERVAL_MSG = "MSG_LISTENER_VALIDATION_SPECIFY_INTERVAL";
	private static final String CHECK_INTERVAL_MSG = "MSG_EVENT_LISTENER_CHECK_INTERVAL_POSITIVE_INTEGER";

	// view data
	private transient List<SelectItem> checkTypesList;

	/**
	 * Transient and lazily built, so after deserialization it is rebuilt on first access.
	 */
	private transient List<SelectItem> matchTypesList;

	private AbstractEventListener eventListenerForEmail;

	/** Text field for entering checkIntervalCount */
	private String checkIntervalCountText;

	private RemoteUrlHelper urlHelper;

	public FileEventListenerController() {
		this.urlHelper = new RemoteUrlHelper(this);
	}

	@Override
	AbstractEventListener createEventListener() {
		final FileEventListener res = new FileEventListener();
		initListener(res, FILE_LISTENER_NAME);

		// Assumes the helper's protocol map has an "FTP" entry; the new listener starts from that
		// protocol's template URL.
		res.setRemoteUrl(this.urlHelper.getProtocolsMap().get("FTP").templateUrl);
		res.setAuthType(AuthType.NONE);

		final int oneMinuteInSec = 60;
		res.setCheckInterval(oneMinuteInSec);

		res.setCheckType(FileCheckType.APPEARANCE);
		res.setMatchType(FileMatchType.WILDCARDS);
		return res;
	}

	@Override
	public EventSourceType getEventSourceType() {
		return EventSourceType.file;
	}

	@Override
	protected void initModifyForm() {
		super.initModifyForm();
		// Clears leftovers from a previously opened form: the typed password and the trigger count
		// text.
		urlHelper.setPassword(null);
		checkIntervalCountText = null;

		FileEventListener edited = this.getEventListenerToModify();

		if (edited.getCheckIntervalCount() != null) {
			checkIntervalCountText = edited.getCheckIntervalCount().toString();
		}

		// fill the fields showing the URL components from the stored URL
		if (Boolean.TRUE.equals(edited.getRemote())) {

			urlHelper.fillVisualURLFieldsFromURL(edited);
			urlHelper.updateURLVisual(edited, edited.getPassword());
		}
	}

	public String actionValidateAccess() {
		updateNodesList();

		// Checks access on a copy, so the encrypted password set below never reaches the listener
		// being edited. With a blank password, the copy keeps whatever password it already stores.
		FileEventListener listener = getEventListenerToModify().createCopy();

		if (!UnicodeBlanks.isBlank(urlHelper.getPassword())) {
			Response password = null;
			try {
				password = serverFacade.encryptText(loginController.getSessionToken(), urlHelper.getPassword());

				if (password.getType() != ResponseType.ok) {
					messagesBean.addMessages(password);
					return "stay";
				}
				listener.setPassword((String) password.getBean());
				urlHelper.updateAuthType(listener);
			} catch (Exception e) {
				messagesBean.addMessage(Message.createTextMsg(MessageType.error, "Password encryption failed", e));
				return "stay";
			}
		}

		try {
			Response resp = serverFacade.validateEventListener(loginController
					.getSessionToken(), listener);
			messagesBean.addMessages(resp);
		} catch (Exception e) {
			messagesBean.addMessage(Message.createTextMsg(MessageType.error, "Listener validation failed", e));
		}
		// A null outcome keeps the current view, with the validation result shown as messages.
		return null;
	}

	public String actionOpenPasteUrlDialog() {
		urlHelper.setPasteUrl(null);
		return null;
	}

	public String actionPasteUrl() {
		return urlHelper.actionPasteUrl(getEventListenerToModify(), this.messagesBean,
				"newListenerDialogForm:checkLocationContainer");
	}

	/**
	 * Runs checks in a fixed order: port, cleanup of fields the chosen types ignore, check
	 * interval, trigger count, password encryption, and finally removal of remote settings. The
	 * first failing step routes its messages to "newListenerMessages" and returns null, so the
	 * create dialog stays open.
	 */
	@Override
	public String actionCreateEventListenerRecord() {
		Message errMsg = this.urlHelper.validatePortValue(this.urlHelper.getPort());
		if (errMsg != null) {
			this.messagesBean.addMessage(errMsg);
			this.messagesBean.setMessageLocation("newListenerMessages");
			return null;
		}

		FileEventListener listener = this.getEventListenerToModify();

		this.clearIgnoreEmptyFilesForDisappearance(listener);
		this.clearGroupingEventsForExact(listener);

		if (!validateCheckInterval(listener)) {
			this.messagesBean.setMessageLocation("newListenerMessages");
			return null;
		}

		if (!validateChangeCount(listener)) {
			this.messagesBean.setMessageLocation("newListenerMessages");
			return null;
		}
		if (!encryptPassword(listener)) {
			this.messagesBean.setMessageLocation("newListenerMessages");
			return null;
		}

		clearRemoteSettingsIfLocal(listener);

		String outcome = super.actionCreateEventListenerRecord();
		if ("success".equals(outcome)) {
			// After a successful create, the password-update flag is cleared so later edits do not
			// re-encrypt unless the user asks.
			this.urlHelper.setUpdatePassword(false);
			return outcome;
		} else {
			this.messagesBean.setMessageLocation("newListenerMessages");
			return null;
		}
	}

	public void fillVisualURLFieldsFromURL() {
		this.urlHelper.fillVisualURLFieldsFromURL(getEventListenerToModify());
	}

	private boolean validateCheckInterval(FileEventListener listener) {
		if (listener.getCheckInterval() == null) {
			this.messagesBean.addMessage(Message.createKeyMsg(MessageType.error, INTERVAL_MSG));
			return false;
		} else if (listener.getCheckInterval() <= 0) {
			this.messagesBean.addMessage(Message.createKeyMsg(MessageType.error, CHECK_INTERVAL_MSG));
			return false;
		}
		return true;
	}

	/**
	 * Unlike create, this path encrypts only when the update-password flag is set; otherwise the
	 * listener's stored password is left as it is. It always returns null, so the view stays in
	 * place.
	 */
	@Override
	public String actionUpdateEventListenerRecord() {
		FileEventListener listener = this.getEventListenerToModify();

		Message errMsg = this.urlHelper.validatePortValue(this.urlHelper.getPort());
		if (errMsg != null) {
			this.messagesBean.addMessage(errMsg);
			return null;
		}

		this.clearIgnoreEmptyFilesForDisappearance(listener);
		this.clearGroupingEventsForExact(listener);

		if (!validateChangeCount(listener)) {
			return null;
		}
		if (this.urlHelper.isUpdatePassword() && !encryptPassword(listener)) {
			return null;
		}

		clearRemoteSettingsIfLocal(listener);

		String msg = super.actionUpdateEventListenerRecord();
		// After a successful save with a new password, the visual URL is rebuilt from the password
		// now held by the detail listener.
		if (this.urlHelper.isUpdatePassword() && "success".equals(msg)) {
			this.urlHelper.updateURLVisual(listener, ((FileEventListener) this.eventListenerController
					.getEventListenerToDetail()).getPassword());
		}
		// The flag is kept on error, so the user can retry with the password still marked for
		// update.
		if (!this.messagesBean.isHasError()) {
			this.urlHelper.setUpdatePassword(false);
		}
		return null;
	}

	@Override
	public List<ScriptVariable> getTaskVariables() {
		Map<String, String> autogenVars = new HashMap<>();
		// The key "USER" is mapped to the "file_listener_" value. The task's variables are the
		// reserved base keys built with this map, followed by the event variables.
		autogenVars.put("user".toUpperCase(), "file_listener_");

		List<ScriptVariable> vars = ScriptVariableUtils.createScriptVariables(TaskProcessor.baseReservedKeys,
				autogenVars);
		vars.addAll(getEventVariables());
		return vars;
	}

	/**
	 * Ignoring empty files is cleared when watching for disappearance. Grouping events, below, is
	 * cleared for exact matching.
	 */
	private void clearIgnoreEmptyFilesForDisappearance(FileEventListener listener) {
		if (FileCheckType.DISAPPEARANCE.equals(listener.getCheckType())) {
			listener.setIgnoreEmptyFiles(null);
		}
	}

	private void clearGroupingEventsForExact(FileEventListener listener) {
		if (FileMatchType.EXACT.equals(listener.getMatchType())) {
			listener.setGroupingEvents(null);
		}
	}

	/**
	 * Runs after validation so that failed input does not wipe the URL and credentials the user
	 * entered. It applies when the remote flag is false.
	 */
	private void clearRemoteSettingsIfLocal(FileEventListener listener) {
		// Remote url settings reset only after validation passes
		if (!listener.getRemote()) {
			listener.setRemoteUrl(null);
			// authentication
			clearCredentials(listener);
		}
	}

	/**
	 * A blank password field clears the stored password. Otherwise the text is encrypted by the
	 * server and the ciphertext is stored. Returns false after reporting a non-ok response or a
	 * CloverServerException; other exceptions propagate.
	 */
	private boolean encryptPassword(FileEventListener listener) {
		try {
			if (UnicodeBlanks.isBlank(this.urlHelper.getPassword())) {
				listener.setPassword(null);
			} else {
				Response response = serverFacade.encryptText(loginController.getSessionToken(),
						urlHelper.getPassword());
				if (response.getType() == ResponseType.ok) {
					listener.setPassword((String) response.getBean());
				} else {
					this.messagesBean.addMessages(response);
					return false;
				}
			}
			return true;
		} catch (CloverServerException e) {
			requestScopeController.resetInternalStatus();
			messagesBean.addMessage(e);
		}
		return false;
	}

	/** Remote URL with the username and a masked password */
	public String getDetailUrl() {
		FileEventListener listener = (FileEventListener) getEventListenerToDetail();

		if (listener == null || UnicodeBlanks.isBlank(listener.getRemoteUrl())) {
			return null;
		}

		final StringBuilder result = new StringBuilder(listener.getRemoteUrl());

		if (listener.getAuthType() == AuthType.USERNAME_PASSWORD) {
			String credentials = listener.getUsernameForURL();

			if (!UnicodeBlanks.isBlank(listener.getPassword())) {
				credentials += ":******";
			}
			credentials += '@';

			final int start = result.indexOf("://");
			if (start >= 0) {
				result.insert(start + 3, credentials);
			}
		}

		return result.toString();
	}

	/**
	 * Unparsable or null text, such as "" or "x", sets the count to null, because Integer.valueOf
	 * throws NumberFormatException in both cases.
	 */
	public void reloadCheckIntervalCount(ActionEvent tmp) {
		FileEventListener el = this.getEventListenerToModify();
		try {
			el.setCheckIntervalCount(Integer.valueOf(checkIntervalCountText));
		} catch (NumberFormatException exception) {
			el.setCheckIntervalCount(null);
		}
	}

	// bean properties

	public List<SelectItem> getRemoteProtocolsList() {
		return urlHelper.getProtocolsList();
	}

	public List<SelectItem> getCheckTypesList() {
		if (checkTypesList == null) {
			checkTypesList = new ArrayList<SelectItem>();
			for (FileCheckType type : FileCheckType.values()) {
				checkTypesList.add(new SelectItem(type, formatMessage("label_event_listener_check_type_" + type.name())));
			}
		}
		return checkTypesList;
	}

	public List<SelectItem> getMatchTypesList() {
		if (matchTypesList == null) {
			matchTypesList = new ArrayList<SelectItem>();
			for (FileMatchType type : FileMatchType.values()) {
				matchTypesList.add(new SelectItem(type, formatMessage("label_event_listener_match_type_" + type.name())));
			}
		}
		return matchTypesList;
	}

	public void onProtocolChanged(ActionEvent tmp) {
		this.urlHelper.onProtocolChanged(tmp, getEventListenerToModify());
	}

	public void onCredentialsChanged(ActionEvent tmp) {
		this.urlHelper.onCredentialsChanged(tmp, getEventListenerToModify());
	}

	public void updateURL() {
		final FileEventListener listener = this.getEventListenerToModify();
		this.urlHelper.updateURL(listener);
	}

	public void updateURLVisual(String password) {
		final FileEventListener listener = this.getEventListenerToModify();
		this.urlHelper.updateURLVisual(listener, password);
	}

	private void clearCredentials(FileEventListener listener) {
		listener.setUsername(null);
		this.urlHelper.setPassword(null);
		listener.setPassword(null);
		this.urlHelper.updateAuthType(listener);
	}

	/**
	 * Applies only when change checking is enabled. Blank, non-numeric or non-positive text such
	 * as "", "abc", "0" or "-3" adds an error and clears the text. Text like "5" stores 5 on the
	 * listener and passes.
	 */
	private boolean validateChangeCount(FileEventListener listener) {
		if (Boolean.TRUE.equals(listener.getChangeCheckEnabled())) {

			Integer value = null;

			if (UnicodeBlanks.isBlank(checkIntervalCountText)) {
				this.messagesBean.addMessage(Message.createKeyMsg(MessageType.error, TRIGGER_COUNT_MSG));
				this.checkIntervalCountText = null;
				return false;
			}

			try {
				value = Integer.valueOf(checkIntervalCountText);
				if (value > 0) {
					listener.setCheckIntervalCount(value);
					return true;
				}
				this.messagesBean.addMessage(Message.createKeyMsg(MessageType.error, TRIGGER_COUNT_MSG));
				this.checkIntervalCountText = null;
				return false;
			} catch (NumberFormatException e) {
				this.messagesBean.addMessage(Message.createKeyMsg(MessageType.error, TRIGGER_COUNT_MSG));
				this.checkIntervalCountText = null;
				return false;
			}

		}

		return true;
	}

	public boolean isValidUrl() {
		return this.urlHelper.isValidUrl();
	}

	public Message validateHost() {
		return this.urlHelper.validateHost();
	}

	public void checkSizeEnabledCheckBoxClick(ActionEvent event) {
		FileEventListener el = this.getEventListenerToModify();
		if (Boolean.TRUE.equals(el.getChangeCheckEnabled())) {
			// Turning change checking on defaults the count to 1. Turning it off sets empty text,
			// which reloadCheckIntervalCount turns into a null count.
			checkIntervalCountText = "1";
		} else {
			checkIntervalCountText = "";
		}
		reloadCheckIntervalCount(null);
	}

	public void setPassword(String pwd) {
		this.urlHelper.setPassword(pwd);
	}

	public String getPassword() {
		return this.urlHelper.getPassword();
	}

	@Override
	public List<String> getEventProperties() {
		return FileEvent.IMPLICIT_PROPERTIES;
	}

	@SuppressFBWarnings("BC_UNCONFIRMED_CAST")
	@Override
	public FileEventListener getEventListenerToModify() {
		return (FileEventListener) super.getEventListenerToModify();
	}

	public boolean isUpdatePassword() {
		return this.urlHelper.isUpdatePassword();
	}

	public void setUpdatePassword(boolean updatePassword) {
		this.urlHelper.setUpdatePassword(updatePassword);
	}

	@Override
	public boolean isFileEventListenerController() {
		return true;
	}

	public AbstractEventListener getEventListenerForEmail() {
		return this.eventListenerForEmail;
	}

	public void setEventListenerForEmail(AbstractEventListener eventListenerForEmail) {
		this.eventListenerForEmail = eventListenerForEmail;
	}

	public String getHost() {
		return this.urlHelper.getHost();
	}

	public void setHost(String host) {
		this.urlHelper.setHost(host);
	}

	public String getPort() {
		return this.urlHelper.getPort();
	}

	public void setPort(String port) {
		this.urlHelper.setPort(port);
	}

	public String getAccountName() {
		return urlHelper.getAccountName();
	}

	public void setAccountName(String accountName) {
		urlHelper.setAccountName(accountName);
	}

	public String getUrl() {
		return urlHelper.getUrl();
	}

	public void setUrl(String url) {
		this.urlHelper.setUrl(url);
	}

	public String getPasteUrl() {
		return this.urlHelper.getPasteUrl();
	}

	public void setPasteUrl(String pasteUrl) {
		this.urlHelper.setPasteUrl(pasteUrl);
	}

	public String getCheckIntervalCount() {
		return checkIntervalCountText;
	}

	public void setCheckIntervalCount(String checkIntervalCountText) {
		this.checkIntervalCountText = checkIntervalCountText;
	}

	public String getPasteUrlMessageLocation() {
		return "pasteUrlLocation";
	}

	public Message validatePastedPort() {
		return this.urlHelper.validatePastedPort();
	}

}
