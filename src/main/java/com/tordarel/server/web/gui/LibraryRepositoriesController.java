/*
 * Backs the library-repositories screen, where a user creates, edits, validates and deletes
 * library repositories, browses the libraries a selected repository offers, ticks some of them and
 * installs them into the server. Repository edits go through libraryRepositoryToModify and the
 * repositoryForm helper, which holds the URL, port and password state that the delegating
 * accessors expose. Changes are saved through serverFacadeInternal, and the shared repository
 * cache is then reset. Browsing loads the selected repository's library list into
 * librariesByRepository through libraryManager, and ticks land in checkMap keyed by sandbox code.
 * Installation runs in a fixed order: actionSetSelectedLibraries builds
 * libraryInstallationSettings from the ticks, then actionInstallLibraries checks permission,
 * validates the items and installs each one.
 */
package com.tordarel.server.web.gui;

import com.tordarel.server.cache.Cache;
import com.tordarel.server.facade.api.exceptions.CloverSecurityException;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.misc.Operation;
import com.tordarel.server.library.Library;
import com.tordarel.server.library.LibraryManager;
import com.tordarel.server.library.LibraryNameValidator;
import com.tordarel.server.library.LibraryUpload;
import com.tordarel.server.library.RemoteLibrary;
import com.tordarel.server.persistent.LibraryRepository;
import com.tordarel.server.persistent.Location;
import com.tordarel.server.persistent.User;
import com.tordarel.server.web.gui.tree.LibraryItem;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.faces.event.ActionEvent;
import javax.faces.model.SelectItem;

import org.apache.log4j.Logger;
import org.jetel.util.file.FileUtils;
import org.jetel.util.string.UnicodeBlanks;
import org.primefaces.PrimeFaces;
import org.primefaces.component.tabview.TabView;
import org.primefaces.event.SelectEvent;
import org.primefaces.event.TabChangeEvent;
import org.primefaces.event.UnselectEvent;

/**
 * Selection, loaded libraries, ticks, install items and the overwrite flag all persist on the
 * instance between calls until a discard, repository change or success path resets them.
 */
public class LibraryRepositoriesController extends BaseController implements LibraryListView, LibrarySelectionListener,
		AjaxCallbacks, TabViewHandler {

	final static Logger logger = Logger.getLogger(LibraryRepositoriesController.class);

	/**
	 * Message-location keys passed to messagesBean.setMessageLocation; this one is used when the
	 * new or edited repository dialog shows the messages.
	 */
	private final static String newRepositoryMessagesKey = "newLibrariesRepositoryMessages";
	private final static String repositoryMessagesKey = "librariesRepositoryMessages";
	private final static String nameLibrariesMessagesKey = "nameLibrariesMessages";
	/**
	 * Message key used when fetching a repository's library list throws.
	 */
	private final static String cannotLoadLibrariesKey = "error_can_not_load_libraries";
	private final static String libraryOverviewTabId = "libraryOverviewTab";
	/**
	 * Error key added once when two install items share the same library id and version.
	 */
	private final static String nonUniqueValuesKey = "MSG_LIBRARY_NON_UNIQUE_VALUES";
	/**
	 * Error key for one item whose installation throws; the item's name and version are its
	 * parameters.
	 */
	private final static String installationFailedKey = "library_installation_failed";
	/**
	 * Value the overwrite flag returns to whenever the ticked libraries are discarded.
	 */
	private final static boolean DEFAULT_OVERWRITE_FLAG = false;

	/**
	 * Filled by initClusterNodeSelection from the edited repository's node ids and the currently
	 * valid cluster node ids.
	 */
	private NodeSelectionModel clusterNodeSelection = new NodeSelectionModel();

	/**
	 * Repository being created or edited in the dialog; for an edit it is the same object as
	 * selectedLibraryRepository, not a copy.
	 */
	private transient LibraryRepository libraryRepositoryToModify;
	private transient LibraryRepository selectedLibraryRepository;
	// the currently selected library
	private transient Library selectedLibrary;
	// libraries available in each repository, with their download URIs
	private transient Map<LibraryRepository, Map<Library, URI>> librariesByRepository = new HashMap<>();
	/**
	 * Tick state of the library table, keyed by library sandbox code; entries mapped to false
	 * count as unticked.
	 */
	private transient Map<String, Boolean> checkMap = new HashMap<>();
	/**
	 * Install items built from the ticks by actionSetSelectedLibraries and consumed by
	 * actionInstallLibraries.
	 */
	private transient List<LibraryItem> libraryInstallationSettings = new ArrayList<>();

	/**
	 * Holds the host, port, account, URL, paste-URL and password state of the repository dialog;
	 * most accessors below delegate to it.
	 */
	private transient RemoteUrlHelper repositoryForm;

	// injected
	private transient LibraryManager libraryManager;
	/**
	 * Used only to close its edit form before libraries are installed.
	 */
	private transient LibraryController libraryController;
	/**
	 * Source of getRepositories; reset after every create, update and delete so the list shows the
	 * change.
	 */
	private transient Cache cache;

	/**
	 * Index and id of the active detail tab, kept consistent by onTabChange and selectDetailTab
	 * through the repositories tab panel.
	 */
	private int activeTabIndex;
	private String activeTabId;
	/**
	 * Passed to every installLibrary call for the current batch.
	 */
	private boolean overwrite = DEFAULT_OVERWRITE_FLAG;

	public LibraryRepositoriesController() {
		// The form helper is created with this controller as its owner, before any delegating
		// accessor can run.
		repositoryForm = new RemoteUrlHelper(this);
	}

	public void actionEditRepositoryDiscardChanges() {
		// Only forgets the edited repository; nothing is sent to the server.
		libraryRepositoryToModify = null;
	}

	public void actionDiscardChanges() {
		// Resets the selected library, every loaded library list, the repository, the install
		// items and the overwrite flag.
		clearLibrarySelection();
		clearSelectedRepository();
		actionDiscardCheckedLibraries();
	}

	@Override
	public void actionDiscardCheckedLibraries() {
		// A new list is assigned rather than the old one cleared, so a list already returned by
		// getLibraryInstallationSettings keeps its items.
		libraryInstallationSettings = new ArrayList<>();
		overwrite = DEFAULT_OVERWRITE_FLAG;
	}

	public void actionLibraryRepositoryChanged() {
		// clearLibrarySelection also empties librariesByRepository, so the not-yet-loaded check
		// below finds no entry and the selected repository's list is fetched again on each change.
		clearLibrarySelection();
		actionDiscardCheckedLibraries();
		// Ticks are keyed only by sandbox code, so they are dropped to keep one repository's ticks
		// from applying to another.
		checkMap.clear();

		// load libraries if they have not been loaded for the selected repository yet
		if (selectedLibraryRepository != null && librariesByRepository.get(selectedLibraryRepository) == null) {
			User loggedUser = loginController.getLoggedUser();

			// Browsing needs the libraries_administration permission; the progress dialog is
			// hidden here because the early return skips the hide at the end.
			if (!loggedUser.hasPermission(Operation.libraries_administration)) {
				CloverSecurityException e = new CloverSecurityException(
						"User does not have permission to use library repositories.");
				e.setUserId(loggedUser.getId());
				PrimeFaces.current().executeScript("PF('downloadLibrariesProgressDialog').hide()");
				logger.error("Error when reading library repository", e);
				messagesBean.addMessage(e);
				this.messagesBean.setMessageLocation(repositoryMessagesKey);
				return;
			}

			try {
				Response<Map<Library, URI>> libraries = libraryManager
						.getLibrariesInfosFromRemoteRepository(selectedLibraryRepository);
				// A non-ok response stores no entry, so getLibraries stays empty and
				// getCheckMapSize reports -1.
				if (libraries.isOk()) {
					librariesByRepository.put(selectedLibraryRepository, libraries.getBean());
				} else {
					messagesBean.setMessages(libraries.getMessages());
				}
			} catch (Exception e) {
				// A thrown exception is shown with the cannot-load key and also leaves no entry
				// for the repository.
				messagesBean.setMessages(Arrays.asList(Message.createKeyMsg(Response.MessageType.error,
						cannotLoadLibrariesKey, e)));
			}

			this.messagesBean.setMessageLocation(repositoryMessagesKey);
		}
		// Runs on every path that reaches it, including when no repository is selected or the list
		// was already loaded.
		PrimeFaces.current().executeScript("PF('downloadLibrariesProgressDialog').hide()");
	}

	@Override
	public void actionInstallLibraries() {
		// An open library edit form is finished on the overview tab before installing.
		if (libraryController.isEditFormOpen()) {
			libraryController.finishEditMode(libraryOverviewTabId);
		}
		// The server facade checks install permission for the session token; on denial every
		// selection is discarded and the repositories dialog closes.
		if(!serverFacadeInternal.isLibraryCreatePermissions(loginController.getSessionToken())) {
			CloverSecurityException e = new CloverSecurityException(
					"User does not have permission to install libraries.");
			e.setUserId(loginController.getLoggedUser().getId());
			logger.error("Error when installing libraries from library repository", e);
			messagesBean.addMessage(e);
			hideRepositoriesDialog();
			actionDiscardChanges();
			return;
		}

		// The installed libraries are passed to validation so that each item can be compared with
		// them.
		List<Library> libraries = libraryManager.findLibraries();

		Response<Void> response = validateInstallationSettings(libraryInstallationSettings, libraries);

		// On validation errors nothing is installed and the naming dialog stays open with its
		// messages.
		if (response.isError()) {
			messagesBean.addMessages(response);
			messagesBean.setMessageLocation(nameLibrariesMessagesKey);
			return;
		}

		// Items are installed one at a time and a failing item does not stop the rest, so an error
		// here can follow a partial installation.
		response = installSelectedLibraries(libraryInstallationSettings);

		if (response.isError()) {
			messagesBean.addMessages(response);
			messagesBean.setMessageLocation(nameLibrariesMessagesKey);
			return;
		}
		// Non-error messages from the installs are still shown before the state is reset.
		messagesBean.addMessages(response);
		// Tells the client-side Ajax handler that the form completed successfully.
		addCallbackParam("formValid", true);
		actionDiscardChanges();
		hideRepositoriesDialog();
	}

	@Override
	public void actionDisplayNewForm() {
		// A fresh repository is set first so initClusterNodeSelection has a non-null target.
		setLibraryRepositoryToModify(new LibraryRepository());
		initClusterNodeSelection();
	}

	public void actionDisplayEditForm() {
		// The edit works on the selected repository instance itself.
		setLibraryRepositoryToModify(this.selectedLibraryRepository);
		initClusterNodeSelection();
		// The password input starts blank; actionUpdateRepository encrypts a new one only when the
		// update-password flag is set.
		repositoryForm.setPassword(null);

		LibraryRepository originalRepository = this.selectedLibraryRepository;
		// getRemote may be null; Boolean.TRUE.equals treats null as not remote, so URL fields are
		// filled only for remote repositories.
		if (Boolean.TRUE.equals(originalRepository.getRemote())) {
			repositoryForm.fillVisualURLFieldsFromURL(originalRepository);
			repositoryForm.updateURLVisual(originalRepository, originalRepository.getPassword());
		}
	}

	public void actionDisplayRepositoriesForm() {
		// Opening the dialog starts with no library, repository, ticks or messages.
		clearLibrarySelection();
		clearSelectedRepository();
		checkMap.clear();
		messagesBean.setMessages(null);
	}

	public void actionCreateRepository() {
		// Location is set first so encryption errors also appear in the repository messages.
		messagesBean.setMessageLocation(repositoryMessagesKey);

		// A failed encryption stops creation; a blank password is stored as null instead of being
		// encrypted.
		if (!encryptRepositoryPassword(libraryRepositoryToModify)) {
			return;
		}

		createRepository(libraryRepositoryToModify, true);
	}

	public void actionUpdateRepository() {
		LibraryRepository libraryRepository = getLibraryRepositoryToModify();

		// The port is validated before any password is encrypted or settings are cleared.
		Message errorMessage = repositoryForm.validatePortValue(repositoryForm.getPort());
		if (errorMessage != null) {
			messagesBean.addMessage(errorMessage);
			return;
		}

		// Without the update-password flag the repository keeps its stored encrypted password.
		if (repositoryForm.isUpdatePassword() && !encryptRepositoryPassword(libraryRepository)) {
			return;
		}

		// a repository that is not remote keeps no remote URL and no credentials
		clearRemoteSettingsIfNotRemote(libraryRepository);

		try {
			Response<LibraryRepository> response = serverFacadeInternal.updateLibraryRepository(getSessionToken(),
					libraryRepository);

			if (response.isOk()) {
				// Temporary; replaced below by the bean the server returns.
				this.selectedLibraryRepository = getLibraryRepositoryToModify();

				if (repositoryForm.isUpdatePassword()) {
					repositoryForm.updateURLVisual(libraryRepository, libraryRepository.getPassword());
				}

				// if the update had no errors reset updatePassword flag
				if (!messagesBean.isHasError()) {
					repositoryForm.setUpdatePassword(false);
				}

				// The cache is reset so getRepositories returns the updated repository.
				this.cache.resetLibraryRepositoriesCache(true);
				clearLibrarySelection();
				// The server's bean becomes the selection, and this also clears the current
				// messages.
				setSelectedLibraryRepository(response.getBean());
				// hide dialog
				PrimeFaces.current().executeScript("PF('updateLibrariesRepositoryDialog').hide(); ");
				// Client-side callback parameter reporting whether the repository change
				// succeeded.
				addCallbackParam("libraryRepositoryChangedSuccesfullyChanged", true);
			} else {
				// On failure the dialog stays open and its messages are shown in the
				// new-repository location.
				messagesBean.addMessages(response.getMessages());
				this.messagesBean.setMessageLocation(newRepositoryMessagesKey);
				addCallbackParam("libraryRepositoryChangedSuccesfullyChanged", false);
			}
		} catch (Exception e) {
			// Exceptions are logged and shown, and the dialog stays open.
			logger.error("Error when updating library repository", e);
			messagesBean.addMessage(e);
		}
	}

	public void actionDeleteLibraryRepository() {
		try {
			// Deletes by the id of the currently selected repository.
			Response<?> response = serverFacadeInternal.deleteLibraryRepository(getSessionToken(),
					selectedLibraryRepository.getId());

			// Only an ok response drops the selection and refreshes the cached repository list.
			if (response.getType() == Response.ResponseType.ok) {
				clearLibrarySelection();
				selectedLibraryRepository = null;
				cache.resetLibraryRepositoriesCache(true);
			} else {
				messagesBean.addMessages(response);
			}
		} catch (Exception e) {
			logger.error("Error when deleting library repository", e);
			messagesBean.addMessage(e);
		}
	}

	@Override
	public void actionCloseDetail() {
		// Clears the selection on the server side and then every selected row in the client table.
		selectedLibrary = null;
		PrimeFaces.current().executeScript("PF('librariesTablesVar').unselectAllRows()");
	}

	public String actionPasteUrl() {
		// Delegates parsing of the pasted URL into the edited repository to repositoryForm, along
		// with the message bean and a component id from the new-repository dialog.
		return repositoryForm.actionPasteUrl(libraryRepositoryToModify, messagesBean,
				"newLibrariesRepositoryDialogForm:checkLocationContainer");
	}

	public void actionOpenPasteUrlDialog() {
		// Clears any previously pasted text before the dialog opens.
		repositoryForm.setPasteUrl(null);
	}

	/**
	 * @return "stay" if the password could not be encrypted, null otherwise
	 */
	public String actionValidateAccess() {
		// Same object as the edited repository, so an encrypted password is written onto it.
		LibraryRepository updatedLibraryRepository = libraryRepositoryToModify;

		// With a blank password input the repository is validated with whatever password it
		// already holds.
		if (!UnicodeBlanks.isBlank(repositoryForm.getPassword())) {
			String encrypedPassword = null;
			try {
				Response<String> serviceResponse = serverFacade.encryptText(loginController.getSessionToken(),
						repositoryForm.getPassword());
				if (serviceResponse.getType() != Response.ResponseType.ok) {
					this.messagesBean.addMessages(serviceResponse);
					return "stay";
				}
				encrypedPassword = serviceResponse.getBean();
				updatedLibraryRepository.setPassword(encrypedPassword);
				// The authentication type is recomputed after the password changes.
				repositoryForm.updateAuthType(updatedLibraryRepository);
			} catch(Exception e) {
				messagesBean.addMessage(
						Message.createTextMsg(Response.MessageType.error, "Password encryption failed", e));
				return "stay";
			}
		}

		try {
			// The validation messages are added whether or not they report success, and the method
			// returns null either way.
			Response<?> serviceResponse = serverFacadeInternal.validateLibraryRepositoryUrl(loginController.getSessionToken(), updatedLibraryRepository);
			this.messagesBean.addMessages(serviceResponse);
		} catch (Exception e) {
			messagesBean.addMessage(
				Message.createTextMsg(Response.MessageType.error, "Listener validation failed", e));
		}
		return null;
	}

	public void actionAddCloverDXMarketplace() {
		messagesBean.setMessageLocation(repositoryMessagesKey);
		// No new-repository dialog is open for this path, so hideDialog is false and messages stay
		// at repositoryMessagesKey.
		createRepository(libraryManager.createCloverDXMarketplace(), false);
	}

	public Map<String, Boolean> getCheckMap() {
		return checkMap;
	}

	/**
	 * Returns -1 when the selected repository has no loaded libraries, otherwise the count of true
	 * ticks; for example ticks {a:true, b:false, c:true} give 2.
	 */
	public long getCheckMapSize() {
		// no libraries loaded
		if(getLibraries().size() == 0)
			return -1;

		return checkMap.values().stream().filter(checked -> checked.equals(true)).count();
	}

	public boolean isDisabled() {
		// The install action is disabled both for -1 (nothing loaded) and for 0 (nothing ticked).
		if (getCheckMapSize() <= 0) {
			return true;
		}
		return false;
	}

	public void setSelectedLibraryRepository(LibraryRepository selectedLibraryRepository) {
		// Changing the selection clears every current message.
		this.messagesBean.setMessages(null);
		this.selectedLibraryRepository = selectedLibraryRepository;
	}

	public LibraryRepository getSelectedLibraryRepository() {
		return selectedLibraryRepository;
	}

	@Override
	public List<Library> getLibraries() {
		// Always returns a new list; its order follows the map's key set.
		if (selectedLibraryRepository == null) {
			return new ArrayList<>();
		} else if (librariesByRepository.get(selectedLibraryRepository) != null) {
			return new ArrayList<>(librariesByRepository.get(selectedLibraryRepository).keySet());
		} else {
			return new ArrayList<>();
		}
	}

	@Override
	public List<LibraryItem> getLibraryInstallationSettings() {
		return libraryInstallationSettings;
	}

	public void actionSetSelectedLibraries() {
		// The install items are rebuilt from scratch on each call.
		actionDiscardCheckedLibraries();
		if (selectedLibraryRepository != null && librariesByRepository.get(selectedLibraryRepository) != null) {
			Map<Library, URI> libraries = librariesByRepository.get(selectedLibraryRepository);

			Set<String> selectedIds = new HashSet<>();
			// Collects the sandbox codes whose tick is true.
			for (Map.Entry<String, Boolean> entry : checkMap.entrySet()) {
				if (entry.getValue()) {
					selectedIds.add(entry.getKey());
				}
			}

			// Matches by sandbox code: a tick {"x":true} and a library with code "x" give one item
			// carrying that library's download URI; ticked codes with no matching library are
			// ignored.
			for (Map.Entry<Library, URI> entry : libraries.entrySet()) {
				Library library = entry.getKey();
				URI uri = entry.getValue();

				if (selectedIds.contains(library.getSandboxCode())) {
					libraryInstallationSettings.add(new LibraryItem(library, uri));
				}
			}
		}

		// The naming dialog opens even when no item was built.
		PrimeFaces.current().executeScript("PF('nameLibrariesDialog').show()");
	}

	@Override
	public void setSelectedLibrary(Library selectedLibrary) {
		this.selectedLibrary = selectedLibrary;
	}

	@Override
	public Library getSelectedLibrary() {
		// replace library in selection with fully loaded library
		if (selectedLibrary instanceof RemoteLibrary && !((RemoteLibrary) selectedLibrary).isDocumentationLoaded()) {
			// Storing the loaded library means later calls reuse it; on failure the lazy one is
			// kept, so the next call loads again and adds its messages again.
			Response<Library> libraryResponse = libraryManager.loadLazyLibrary((RemoteLibrary) selectedLibrary);
			if (libraryResponse.isOk()) {
				selectedLibrary = libraryResponse.getBean();
			} else {
				messagesBean.addMessages(libraryResponse);
				this.messagesBean.setMessageLocation(repositoryMessagesKey);
			}
		}
		return selectedLibrary;
	}

	@Override
	public void onTabChange(TabChangeEvent<TabView> event) {
		activeTabId = event.getTab().getId();
		// The index is looked up from the new tab id in the repositories tab panel.
		activeTabIndex = GuiUtils.getTabIndexByTabIdSafe(requestScopeController.getRepositoriesTabPanel(), activeTabId);
	}

	private void selectDetailTab(String tabId) {
		// unselect tab if there is no documentation
		if (getSelectedLibrary().getDocumentation() == null) {
			activeTabId = libraryOverviewTabId;
			// Index 0 is used for the overview tab without a lookup.
			activeTabIndex = 0;
		} else {
			activeTabId = tabId;
			activeTabIndex = GuiUtils.getTabIndexByTabIdSafe(requestScopeController.getRepositoriesTabPanel(), activeTabId);
		}
	}

	@Override
	public void rowSelectListener(SelectEvent<Library> event) {
		// Always asks for the overview tab; the getSelectedLibrary call inside selectDetailTab may
		// trigger a lazy load.
		selectDetailTab(LibraryRepositoriesController.libraryOverviewTabId);
	}

	@Override
	public void rowUnselectListener(UnselectEvent<Library> event) {
		actionCloseDetail();
	}

	@Override
	public void onContextMenu(SelectEvent<Library> event) {
		// Sets the library directly, without a lazy load or a tab change.
		this.selectedLibrary = event.getObject();
	}

	public List<SelectItem> getRemoteProtocolsList() {
		return repositoryForm.getProtocolsList();
	}

	private void clearLibrarySelection() {
		selectedLibrary = null;
		// Drops the loaded lists of every repository, not just the selected one.
		librariesByRepository.clear();
	}

	private void clearSelectedRepository() {
		selectedLibraryRepository = null;
	}

	private Response<Void> installSelectedLibraries(List<LibraryItem> options) {
		Response<Void> response = new Response<>();
		for (LibraryItem option : options) {
			try {
				// Opens the library archive from its download URI, with no context URL.
				InputStream isLib = FileUtils.getInputStream(null, option.getUri().toString());
				// Builds an upload for the logged-in user from the downloaded stream.
				Response<LibraryUpload> libUploadResponse = libraryManager.getLibraryUpload(loginController.getLoggedUser(), isLib);

				LibraryUpload libUpload = libUploadResponse.getBean();

				// Installs only when the upload response has no error and carries a bean;
				// otherwise that response's messages are collected.
				if (!libUploadResponse.isError() && libUpload != null) {
					// Sends the item, with its user-chosen name, version and id, together with the
					// batch overwrite flag.
					response.addMessages((serverFacadeInternal.installLibrary(loginController.getSessionToken(), libUpload,
							option, overwrite)));
				} else {
					response.addMessages(libUploadResponse);
				}
			} catch (Exception e) {
				// Each failing item is logged and reported with its name and version, and the loop
				// goes on to the next item.
				logger.error("Cannot install library " + option.getName() + " " + option.getVersion(), e);
				response.addMessage(Message.createKeyMsg(Response.MessageType.error, installationFailedKey, e)
						.addParams(option.getName(), option.getVersion()));
			}
		}

		return response;
	}

	/**
	 * Returns false when the server refuses to encrypt or throws CloverServerException; other
	 * exceptions propagate to the caller.
	 */
	private boolean encryptRepositoryPassword(Location locationWithPassword) {
		try {
			// do not encrypt the password if it is blank, just clear it on the location
			if (UnicodeBlanks.isBlank(repositoryForm.getPassword())) {
				locationWithPassword.setPassword(null);
			} else {
				Response<String> serviceResponse = serverFacade.encryptText(loginController.getSessionToken(), repositoryForm.getPassword());
				if (serviceResponse.getType() == Response.ResponseType.ok) {
					locationWithPassword.setPassword(serviceResponse.getBean());
				} else {
					this.messagesBean.addMessages(serviceResponse);
					return false;
				}
			}
		} catch (CloverServerException e) {
			// reset the internal status after a failed encryption
			requestScopeController.resetInternalStatus();
			messagesBean.addMessage(e);
			return false;
		}

		return true;
	}

	/**
	 * Static, and depends only on its arguments.
	 */
	private static Response<Void> validateInstallationSettings(List<LibraryItem> options,
			List<Library> libraries) {
		Response<Void> response = new Response<>();

		Set<String> ids = new HashSet<>();
		int count = 0;

		for (LibraryItem libraryOptions : options) {
			Response<Void> validationResponse = LibraryNameValidator.validateLibraryAttributes(libraryOptions.getName(),
					libraryOptions.getVersion(), libraryOptions.getLibraryId(), libraries);

			if (validationResponse.isError()) {
				response.addMessages(validationResponse);
			}
			// Items with a blank id or version are left out of the uniqueness check.
			if (!UnicodeBlanks.isBlank(libraryOptions.getLibraryId())
					&& !UnicodeBlanks.isBlank(libraryOptions.getVersion())) {
				ids.add(libraryOptions.getLibraryId() + " " + libraryOptions.getVersion());
				count++;
			}
		}
		// A duplicate makes the counter pass the set size; for example two items "lib 1.0" give
		// count 2 and a set of 1, which adds one error.
		if (count != ids.size()) {
			response.addMessage(Message.createKeyMsg(Response.MessageType.error, nonUniqueValuesKey));
		}

		return response;
	}

	private void clearRemoteSettingsIfNotRemote(LibraryRepository libraryRepository) {
		// Clears the remote URL and all credentials, including the form's password and auth type.
		if (!libraryRepository.getRemote()) {
			libraryRepository.setRemoteUrl(null);
			clearCredentials(libraryRepository);
		}
	}

	private void clearCredentials(LibraryRepository libraryRepository) {
		libraryRepository.setUsername(null);
		// The form password is also cleared so a later encryption cannot put it back.
		repositoryForm.setPassword(null);
		libraryRepository.setPassword(null);
		repositoryForm.updateAuthType(libraryRepository);
	}

	private void initClusterNodeSelection() {
		// Does nothing until a repository to edit has been set.
		if (libraryRepositoryToModify != null) {
			clusterNodeSelection.init(libraryRepositoryToModify.getNodeIds(),
					getLocalInternalStatus().getValidClusterNodeIds());
		}
	}

	public LibraryRepository getLibraryRepositoryToModify() {
		return libraryRepositoryToModify;
	}

	public void setLibraryRepositoryToModify(LibraryRepository libraryRepositoryToModify) {
		this.libraryRepositoryToModify = libraryRepositoryToModify;
	}

	public void onProtocolChanged(ActionEvent event) {
		repositoryForm.onProtocolChanged(event, getLibraryRepositoryToModify());
	}

	public void onCredentialsChanged(ActionEvent event) {
		repositoryForm.onCredentialsChanged(event, getLibraryRepositoryToModify());
	}

	@Override
	public boolean isNewFormOpen() {
		return true;
	}

	public String getHost() {
		return repositoryForm.getHost();
	}

	public void setHost(String host) {
		repositoryForm.setHost(host);
	}

	public String getPort() {
		return repositoryForm.getPort();
	}

	public void setPort(String port) {
		repositoryForm.setPort(port);
	}

	public String getAccountName() {
		return repositoryForm.getAccountName();
	}

	public void setAccountName(String accountName) {
		repositoryForm.setAccountName(accountName);
	}

	public String getUrl() {
		return repositoryForm.getUrl();
	}

	public void setUrl(String url) {
		repositoryForm.setUrl(url);
	}

	public String getPasteUrl() {
		return repositoryForm.getPasteUrl();
	}

	public void setPasteUrl(String passedUrl) {
		repositoryForm.setPasteUrl(passedUrl);
	}

	public boolean isUpdatePassword() {
		return repositoryForm.isUpdatePassword();
	}

	public void setUpdatePassword(boolean replacePassword) {
		repositoryForm.setUpdatePassword(replacePassword);
	}

	public boolean isValidUrl() {
		return repositoryForm.isValidUrl();
	}

	public String getPasteUrlMessageLocation() {
		// Fixed message location for the paste-URL dialog.
		return "pasteUrlLocation";
	}

	public void updateURL() {
		// Rebuilds the edited repository's URL from the form fields.
		repositoryForm.updateURL(libraryRepositoryToModify);
	}

	public void updateURLVisual(String type) {
		// Acts on the selected repository, not the one held for editing.
		repositoryForm.updateURLVisual(selectedLibraryRepository, type);
	}

	public void setPassword(String password) {
		repositoryForm.setPassword(password);
	}

	public String getPassword() {
		return repositoryForm.getPassword();
	}

	public List<LibraryRepository> getRepositories() {
		// Served from the cache, which create, update and delete reset.
		return cache.getLibraryRepositories();
	}

	public boolean isCloverDXMarketplaceAdded() {
			// Detects the public marketplace by comparing each repository's remote URL with the
			// public marketplace URL; a repository with no remote URL never matches.
			return getRepositories().stream()
					.anyMatch(repository -> libraryManager.getPublicMarketplaceURL().equals(repository.getRemoteUrl()));
	}

	@Override
	public int getActiveTabIndex() {
		return activeTabIndex;
	}

	@Override
	public void setActiveTabIndex(int activeTabIndex) {
		this.activeTabIndex = activeTabIndex;
	}

	@Override
	public String getActiveTabId() {
		return activeTabId;
	}

	@Override
	public void setActiveTabId(String activeTabId) {
		this.activeTabId = activeTabId;
	}

	@Override
	public boolean getOverwrite() {
		return overwrite;
	}

	@Override
	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}

	private void createRepository(LibraryRepository repositoryToCreate, boolean hideDialog) {
		Response<LibraryRepository> response;
		try {
			response = serverFacadeInternal.createLibraryRepository(getSessionToken(),
					repositoryToCreate);
		} catch (Exception e) {
			logger.error("Error when creating library repository", e);
			messagesBean.addMessage(e);
			return;
		}

		if (response.isOk()) {
			// reset updatePassword flag
			this.repositoryForm.setUpdatePassword(false);
			clearLibrarySelection();
			this.cache.resetLibraryRepositoriesCache(true);
			setSelectedLibraryRepository(response.getBean());
			// Only the create-dialog path closes the dialog; the marketplace path passes false.
			if (hideDialog) {
				// hide dialog
				PrimeFaces.current().executeScript("PF('newLibrariesRepositoryDialog').hide();");
			}
			addCallbackParam("libraryRepositoryChangedSuccesfullyChanged", true);
		} else {
			messagesBean.addMessages(response.getMessages());
			// The message location is moved only when the dialog is open; otherwise the caller's
			// location stays in force.
			if (hideDialog) {
				messagesBean.setMessageLocation(newRepositoryMessagesKey);
			}
			addCallbackParam("libraryRepositoryChangedSuccesfullyChanged", false);
		}
	}

	private void hideRepositoriesDialog() {
		PrimeFaces.current().executeScript("PF('librariesRepositoriesDialog').hide()");
	}

	@Override
	public boolean isEditFormOpen() {
		return false;
	}

	@Override
	public String getIncompatibleMessage(Library library) {
		// A null result means no incompatibility, as getOverviewMessages reads it.
		return LibraryCompatibility.getIncompatibleMessage(library.getDescriptor().getMinProductVersion(),
				library.getDescriptor().getMaxProductVersion(), library.getLongLabel(), false);
	}

	@Override
	public List<Message> getOverviewMessages() {
		// Holds at most one warning, and only when a library is selected and found incompatible.
		List<Message> ret = new ArrayList<>();
		if (selectedLibrary != null) {
			String incompatibilityMessage = getIncompatibleMessage(selectedLibrary);
			if (incompatibilityMessage != null) {
				ret.add(Message.createTextMsg(Response.MessageType.warn, incompatibilityMessage));
			}
		}
		return ret;
	}

	@Override
	public String getCompatibilityInfo(Library library) {
		return LibraryCompatibility.getCompatibleInfo(library.getDescriptor().getMinProductVersion(),
				library.getDescriptor().getMaxProductVersion());
	}

	// --------------- injected ---------------

	@Resource
	public void setLoginController(LoginController loginController) {
		// Stores into the inherited loginController field, which this class uses for the session
		// token and logged user.
		this.loginController = loginController;
	}

	@Resource
	public void setLibraryManager(LibraryManager libraryManager) {
		this.libraryManager = libraryManager;
	}

	@Resource
	public void setLibraryController(LibraryController libraryController) {
		this.libraryController = libraryController;
	}

	@Resource
	public void setCache(Cache cache) {
		this.cache = cache;
	}

}
