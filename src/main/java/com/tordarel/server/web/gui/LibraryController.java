package com.tordarel.server.web.gui;

import com.tordarel.server.library.EditableLibraryConfiguration;
import com.tordarel.server.library.Library;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;

/**
 * Controller of the installed libraries on the libraries page: the list of libraries, the detail
 * of the selected one and the form that edits its configuration (parameters, dependencies,
 * OAuth2 connections). It also sums up the configuration problems of all libraries for the
 * alert shown in the menu.
 */
public class LibraryController extends BaseController {

	private static final long serialVersionUID = 1L;

	private static final String LIBRARY_MESSAGES_LOCATION = "libraryMessages";

	private transient List<Library> libraries;
	private transient Library detailLibrary;
	private transient EditableLibraryConfiguration editedConfiguration;

	private boolean editFormOpen;
	/** tab of the libraries page shown after the edit form closes */
	private String activeTabId;

	@Resource
	public void setLoginController(LoginController loginController) {
		this.loginController = loginController;
	}

	@Override
	public void onSectionActivated() {
		// Activating the section drops the cached list, so the next getLibraries call reads from
		// the server again. The detail and any open edit form are dropped too, so no stale library
		// stays selected.
		libraries = null;
		detailLibrary = null;
		closeEditForm();
	}

	/**
	 * @return the installed libraries the logged user may see; read once until reset
	 */
	public List<Library> getLibraries() {
		if (libraries == null) {
			Response<List<Library>> response = serverFacade.getLibraries(getSessionToken());
			if (response.isOk() && response.getBean() != null) {
				// The list is copied and callers only get an unmodifiable view of it, so the
				// cached list changes only through a reset.
				libraries = new ArrayList<>(response.getBean());
			} else {
				messagesBean.addMessages(response);
				// On failure an empty list is cached, so the failed call is not repeated on every
				// render until the list is reset.
				libraries = new ArrayList<>();
			}
		}
		return Collections.unmodifiableList(libraries);
	}

	public void resetLibraries() {
		libraries = null;
	}

	/**
	 * @return the configuration problems of all libraries: missing required parameters,
	 *         dependencies not installed, connections not authorised
	 */
	public AlertIndicator getAlertIndicator() {
		AlertIndicator indicator = new AlertIndicator();
		List<Library> all = getLibraries();
		boolean masterPasswordSet = isMasterPasswordSet();
		for (Library library : all) {
			if (library.isConfigurable()) {
				// Each configuration is built with the whole list, as for the edit form, so its
				// messages are checked against all listed libraries.
				EditableLibraryConfiguration configuration = new EditableLibraryConfiguration(library, all);
				indicator.consumeAllMessages(configuration.getMessages(loginController.getLoggedUser(), masterPasswordSet));
			}
		}
		return indicator;
	}

	// ---------------------------------------------------------------- detail

	public void actionDetail(Library library) {
		// The edit form is closed before another library is shown, so the form never holds the
		// configuration of a library other than the detail one.
		closeEditForm();
		detailLibrary = library;
	}

	public Library getDetailLibrary() {
		return detailLibrary;
	}

	// ---------------------------------------------------------------- configuration

	public String actionEditConfiguration() {
		if (detailLibrary == null) {
			return null;
		}
		// A fresh configuration is built on every open, so unsaved edits from an earlier open are
		// not carried over.
		editedConfiguration = new EditableLibraryConfiguration(detailLibrary, getLibraries());
		editFormOpen = true;
		return null;
	}

	public String actionSaveConfiguration() {
		if (editedConfiguration == null || detailLibrary == null) {
			return null;
		}
		try {
			Response<Void> response = serverFacadeInternal.saveLibraryConfiguration(getSessionToken(), detailLibrary.getSandbox(), editedConfiguration);
			messagesBean.addMessages(response);
			if (response.isOk()) {
				// Only a successful save drops the cached list so it reloads with the stored
				// configuration. A failed save keeps the form open with its values.
				libraries = null;
				closeEditForm();
			} else {
				messagesBean.setMessageLocation(LIBRARY_MESSAGES_LOCATION);
			}
		} catch (Exception e) {
			messagesBean.addMessage(e);
			messagesBean.setMessageLocation(LIBRARY_MESSAGES_LOCATION);
		}
		return null;
	}

	public String actionDiscardConfiguration() {
		if (editedConfiguration != null) {
			editedConfiguration.discardChanges();
		}
		closeEditForm();
		return null;
	}

	public boolean isEditFormOpen() {
		return editFormOpen;
	}

	/**
	 * Leaves the edit form without saving and shows the given tab of the libraries page.
	 */
	public void finishEditMode(String tabId) {
		if (editedConfiguration != null) {
			editedConfiguration.discardChanges();
		}
		closeEditForm();
		activeTabId = tabId;
	}

	public String getActiveTabId() {
		return activeTabId;
	}

	public EditableLibraryConfiguration getEditedConfiguration() {
		return editedConfiguration;
	}

	private void closeEditForm() {
		editFormOpen = false;
		// With the configuration dropped, actionSaveConfiguration does nothing until the form is
		// opened again.
		editedConfiguration = null;
	}

}
