/*
 * Reports license health as a configuration category. buildStatus runs the license manager's
 * checks in order: server license, CPUs, wrangler users, data manager users. The first exception
 * ends the checks and gives an ERROR status carrying its message. If every check passes, the
 * status is WARNING with the days left when the license expires soon, otherwise OK.
 * getCurrentStatus caches the first result, and updateStatus or checkStatus rebuild it and replace
 * the cache.
 */
package com.tordarel.server.license;

import com.tordarel.server.config.CommentedProperty;
import com.tordarel.server.config.ConfigurationCategory;
import com.tordarel.server.config.ConfigurationCategoryType;
import com.tordarel.server.config.Status;
import com.tordarel.server.facade.api.exceptions.CloverLicenseException;
import com.tordarel.server.facade.api.exceptions.NumberOfDataManagerUsersExceededException;
import com.tordarel.server.facade.api.exceptions.NumberOfWranglerUsersExceededException;
import com.tordarel.server.resource.BrandingSupport;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.List;

import javax.annotation.Resource;

public class LicenseConfigurationCategory implements ConfigurationCategory {
	
	/**
	 * Message key for the expiry warning; the number of days to expiration is added as its
	 * parameter.
	 */
	private static final String EXPIRE_SOON_MSG_KEY = "MSG_KEY_LICENSE_EXPIRE_SOON";

	private ServerLicenseManager licenseChecker;
	
	private Status status;

	@Override
	public ConfigurationCategoryType getType() {
		return ConfigurationCategoryType.LICENCE;
	}

	@Override
	public String getName() {
		return BrandingSupport.getShortProductName() + " Licence";
	}

	@Override
	public boolean isServerRestartRequired() {
		return false;
	}

	@Override
	public boolean isServerRestartAwaited() {
		return false;
	}

	@Override
	public boolean isWorkerRestartRequired() {
		return false;
	}

	@Override
	public boolean isWorkerRestartAwaited() {
		return false;
	}

	@Override
	public void setWorkerRestartAwaited(boolean flag) {
	}

	@Override
	public boolean isUsingDefaults() {
		return false;
	}

	@Override
	public boolean dependsOn(ConfigurationCategory c) {
		return false;
	}

	@Override
	public Status getCurrentStatus() {
		// Built lazily once; later calls return the cached status until updateStatus replaces it.
		if (status == null) {
			status = buildStatus();
		}
		return status;
	}

	@Override
	public Response<Status> updateStatus() {
		Status status = buildStatus();
		this.status = status;
		return new Response<Status>(status);
	}

	@Override
	public Response<Status> checkStatus() {
		return updateStatus();
	}

	@Override
	public void init() {
	}

	@Override
	public Response<Object> performUpdate(List<CommentedProperty> props) {
		// Property updates are ignored; an empty response is always returned.
		return new Response<Object>();
	}
	
	private Status buildStatus() {
		Status status = new Status();
		try {
			licenseChecker.checkServerLicense();
			licenseChecker.checkCpus();
			licenseChecker.checkWranglerUsers();
			licenseChecker.checkDataManagerUsers();
			if (licenseChecker.isExpiringSoon()) {
				status.setStatusType(Status.StatusType.WARNING);
				status.getMessages().add(Message.createKeyMsg(Response.MessageType.warn, EXPIRE_SOON_MSG_KEY)
						.addParam(licenseChecker.getDaysToLicenseExpiration()));
			} else {
				status.setStatusType(Status.StatusType.OK);
			}
		} catch (NumberOfWranglerUsersExceededException | NumberOfDataManagerUsersExceededException e2) {
			status.getMessages().add(Message.createTextMsg(Response.MessageType.error, e2.getMessage()));
			status.setStatusType(Status.StatusType.ERROR);
		} catch (CloverLicenseException e1) {
			status.getMessages().add(Message.createTextMsg(Response.MessageType.error, e1.getMessage()));
			status.setStatusType(Status.StatusType.ERROR);
		} catch (Exception e) {
			// Any other exception is attached to the message together with its text, keeping the
			// cause available.
			status.getMessages().add(Message.createTextMsg(Response.MessageType.error, e.getMessage(), e));
			status.setStatusType(Status.StatusType.ERROR);
		}
		return status;
	}

	@Resource
	public void setLicenseBean(ServerLicenseManager license) {
		this.licenseChecker = license;
	}

}
