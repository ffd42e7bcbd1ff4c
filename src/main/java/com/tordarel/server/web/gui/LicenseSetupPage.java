package com.tordarel.server.web.gui;

import com.tordarel.license.descriptor.LicenseDescriptor;
import com.tordarel.server.config.ConfigurationCategoryType;
import com.tordarel.server.license.ServerLicenseManager;
import com.tordarel.server.persistent.CloverLicense;
import com.tordarel.server.web.gui.setup.SetupController;
import com.tordarel.server.web.gui.setup.SetupPage;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.io.IOUtils;
import org.primefaces.event.FileUploadEvent;

/**
 * Controller for the license upload page in the Setup UI
 */
public class LicenseSetupPage extends BaseController implements SetupPage {
	
	public static final String LICENSE_CTRL_NAME = "licenseCtrl";
	public static final String LICENSE_PAGE_PATH = "/WEB-INF/gui_includes/setup/pages/license_page.xml";
	
	private static final String LOAD_ERROR_MSG_KEY = "MSG_ERROR_LICENSE_LOAD_FROM_FILE";
	private static final String UPLOAD_MESSAGE_LOCATION = "licenseUploadMessageLocation";

	private transient ServerLicenseManager licenseService;
	private TutorialController tutorialController;
	
	/**
	 * Currently uploaded license, modifiable by UI form
	 */
	private CloverLicense newLicense = new CloverLicense();
	
	/**
	 * Name of the file containing the uploaded licence
	 */
	private String uploadedFilename;
	
	/**
	 * Holds ids of licenses whose details are expanded; actionToggleDetail flips membership and
	 * showDetail reads it.
	 */
	private Set<Long> detailIds = new HashSet<>(); // for displaying license details
	
	/**
	 * Resets the upload form for a new license
	 */
	public String actionNewLicenseUpload() {
		uploadedFilename = null;
		newLicense = new CloverLicense();
		// A null outcome keeps JSF on the current view; every action here returns null except the
		// "success" outcome of actionActivateLicense.
		return null;
	}

	/**
	 * Performs upload of the currently displayed license
	 */
	public String actionUploadLicense() {
		touchUpdateTime(newLicense);
		try {
			Response response = serverFacade.storeLicense(loginController.getSessionToken(), newLicense, false);
			// A warning is treated like a failure: messages go to the upload location and the form
			// keeps the entered license so it can be corrected.
			if (response.getType() != Response.ResponseType.ok || response.hasWarningMessage()) {
				messagesBean.addMessages(response);
				messagesBean.setMessageLocation(UPLOAD_MESSAGE_LOCATION);
			} else {
				// Only a clean ok response clears the form and tells the client page through
				// "licenseValid" that a license was stored.
				uploadedFilename = null;
				newLicense = new CloverLicense();
				addCallbackParam("licenseValid", true);
				tutorialController.resetClosed();
				messagesBean.addMessages(response.getMessages());
			}
			// The setup controller is notified after both success and failure, but only when a
			// session token exists.
			if (loginController.getSessionToken() != null) { // if user is already logged in
				SetupController setupController = (SetupController) GuiUtils.getJsfBean("setupCtrl"); // notify the setup controller about the license change
				setupController.afterLicenceUpdated();
			}
		} catch (Exception e) {
			// Any exception, including one from the facade call or the bean lookup, becomes a
			// message instead of reaching JSF.
			messagesBean.addMessage(e);
		}
		return null;
	}

	/**
	 * Uploads the license; returns "success" if no error occurred
	 */
	public String actionActivateLicense() {
		touchUpdateTime(newLicense);
		actionUploadLicense();
		// Navigation to "success" happens only when messagesBean holds no error after the upload
		// attempt.
		return messagesBean.isHasError() ? null : "success";
	}

	/**
	 * Sets details of the given license visible/invisible
	 * 
	 * @param detailId
	 */
	public String actionToggleDetail(long detailId) {
		if (detailIds.contains(detailId)) {
			detailIds.remove(detailId);
		} else {
			detailIds.add(detailId);
		}
		return null;
	}

	/**
	 * Reloads the current license
	 */
	public String actionReloadLicense() {
		try {
			Response response = serverFacade.reloadLicense(loginController.getSessionToken());
			messagesBean.setMessages(response.getMessages());
			SetupController setupController = (SetupController) GuiUtils.getJsfBean("setupCtrl");
			// Expanded details are collapsed after a reload.
			detailIds.clear();
			setupController.afterLicenceUpdated();
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
		return null;
	}
	
	/**
	 * Removes license for given ID
	 * @param detailId
	 */
	public String actionRemoveLicense(long detailId) {
		try {
			Response response = serverFacade.removeLicense(loginController.getSessionToken(), detailId);
			messagesBean.setMessages(response.getMessages());
			// Reload and controller notification run only when the removal answered ok; otherwise
			// only the removal messages are shown.
			if (response.getType() == Response.ResponseType.ok) {
				serverFacade.reloadLicense(loginController.getSessionToken());
				messagesBean.setMessages(response.getMessages());
				SetupController setupController = (SetupController) GuiUtils.getJsfBean("setupCtrl");
				detailIds.clear();
				setupController.afterLicenceUpdated();
			}
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
		return null;
	}


	/**
	 * Returns list of all stored licenses, sorted
	 */
	public List<LicenseDescriptor> getAllSortedLicenses() {
		List<LicenseDescriptor> license = licenseService.getAllStoredLicenses();
		// Sorts the returned list in place by the natural order of LicenseDescriptor.
		Collections.sort(license);
		return license;
	}

	/**
	 * Gets feature status for the given feature code and id.
	 */
	public boolean getFeatureStatus(String featureCode, long featureId) {
		return licenseService.getFeatureStatus(featureCode, featureId);
	}
	
	/**
	 * Gets feature value for the given feature code and id.
	 */
	public int getFeatureValue(String featureCode, long featureId) {
		return licenseService.getFeatureValue(featureCode, featureId);
	}
	
	/**
	 * Gets feature text for the given feature code and id.
	 */
	public String getFeatureText(String featureCode, long featureId) {
		return licenseService.getFeatureText(featureCode, featureId);
	}
	
	/**
	 * Assigns the current system date to update time.
	 * 
	 * @param license
	 */
	private void touchUpdateTime(CloverLicense license) {
        license.setUpdateTime(new Date());
	}
	
	public void processUpload(FileUploadEvent event) {
		// The stream is closed by try-with-resources. The filename is recorded before reading, so
		// it stays set even when reading fails.
		try (InputStream is = event.getFile().getInputStream()) {
			uploadedFilename = event.getFile().getFileName();
			// The whole file is read as UTF-8 text into the form's license; nothing is checked
			// until actionUploadLicense stores it.
			String licenseData = IOUtils.toString(is, StandardCharsets.UTF_8);
			getNewLicense().setLicenseData(licenseData);
		} catch (Exception e) {
			messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.error, LOAD_ERROR_MSG_KEY, e), UPLOAD_MESSAGE_LOCATION);
        }
	}

	@Override
	public ConfigurationCategoryType getType() {
		return ConfigurationCategoryType.LICENCE;
	}

	@Override
	public void reloadSettings() {
		// Nothing to reload
	}

	@Override
	public String getViewPath() {
		return LICENSE_PAGE_PATH;
	}
	
	public CloverLicense getNewLicense() {
		return newLicense;
	}
	
	public void setNewLicense(CloverLicense newLicense) {
		this.newLicense = newLicense;
	}
	
	public String getUploadedFilename() {
      return uploadedFilename;
   }
	
	public void setUploadedFilename(String uploadedFilename) {
      this.uploadedFilename = uploadedFilename;
   }

	public boolean showDetail(long detailId) {
		return detailIds.contains(detailId);
	}
	
	@Resource
	public void setLoginController(LoginController loginController) {
		this.loginController = loginController;
	}

	@Resource
	public void setLi(ServerLicenseManager licenseService) {
		this.licenseService = licenseService;
	}
	
	@Resource
	public void setTutorialController(TutorialController tutorialController) {
		this.tutorialController = tutorialController;
	}

}
