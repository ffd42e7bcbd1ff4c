/*
 * Turns the boot-time cluster properties into a settings category with a status for that
 * configuration. It reports the properties as loaded at startup, keeps stale keys, and always asks
 * for a server restart after a change. The status depends on whether the loaded properties differ
 * from the current ones, on the value of cluster.enabled, and on whether the license manager
 * allows clustering.
 */
package com.tordarel.server.cluster;

import com.tordarel.server.config.AbstractConfigurationCategory;
import com.tordarel.server.config.ConfigurationCategoryType;
import com.tordarel.server.config.Status;
import com.tordarel.server.license.ServerLicenseManager;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

public class ClusterSettingsCategory extends AbstractConfigurationCategory {
	
	private static final String LICENCE_ERROR_KEY = "MSG_CLUSTER_ENABLED_WITHOUT_LICENCE";
	/**
	 * Returned by getKeyPrefixes as the keys this category owns; three of them are the JGroups
	 * keys defined on JGroupsAsyncMessaging, so both classes refer to the same property names.
	 */
	private static final List<String> REQUIRED_PROPERTY_KEYS = Collections.unmodifiableList(Arrays.asList(
			"cluster.enabled",
			"cluster.node.id",
			"cluster.http.url",
			JGroupsAsyncMessaging.GROUP_NAME_KEY,
			JGroupsAsyncMessaging.BIND_ADDRESS_KEY,
			JGroupsAsyncMessaging.START_PORT_KEY
	));


	private ServerLicenseManager licenseBean;
	
	@Override
	public ConfigurationCategoryType getType() {
		return ConfigurationCategoryType.CLUSTER;
	}
	
	@Override
	public String getName() {
		return "Cluster Settings";
	}
	
	@Override
	public boolean isServerRestartRequired() {
		return true;
	}

	@Override
	protected Map<String, String> getCurrentProperties() {
		return configuration.getBootTimeProperties();
	}
	
	@Override
	protected boolean shouldRemoveStaleProperties() {
		return false;
	}
	
	@Override
	public Status computeStatus(Map<String, String> loadedProperties) {
		Status status = new Status();
		
		// Unchanged properties count as not configured even when the cluster is enabled in them.
		if (!hasChangedProperties(loadedProperties)) {
			status.setStatusType(Status.StatusType.NOT_CONFIGURED);
		} else if ("true".equals(loadedProperties.get("cluster.enabled"))) {
			status.setStatusType(Status.StatusType.OK);
			// An enabled cluster without a clustering license becomes ERROR with a keyed message
			// instead of OK.
			if (!licenseBean.isClustering()) {
				status.setStatusType(Status.StatusType.ERROR);
				status.getMessages().add(Message.createKeyMsg(MessageType.error, LICENCE_ERROR_KEY));
			}
		} else {
			status.setStatusType(Status.StatusType.NOT_CONFIGURED);
		}

		return status;
	}
	
	@Override
	public void init(){
		// nothing to do
	}

	@Override
	protected List<String> getKeyPrefixes() {
		return REQUIRED_PROPERTY_KEYS;
	}
	
	@Resource
	public void setLicenseBean(ServerLicenseManager licenseBean) {
		this.licenseBean = licenseBean;
	}
}
