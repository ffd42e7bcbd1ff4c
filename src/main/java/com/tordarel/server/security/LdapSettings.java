/*
 * Exposes the LDAP configuration keys as a configuration category, reports whether LDAP login is
 * enabled and reachable, and saves edits to those keys. computeStatus reads the allowed
 * authentication domains and contacts the LDAP server through the injected authenticator only when
 * LDAP is among them. performUpdate encrypts the LDAP password before passing the property list to
 * the superclass. setLdapConnector must have supplied the authenticator before computeStatus runs
 * with LDAP enabled.
 */
package com.tordarel.server.security;

import com.tordarel.server.config.AbstractConfigurationCategory;
import com.tordarel.server.config.CommentedProperty;
import com.tordarel.server.config.ConfigurationCategoryType;
import com.tordarel.server.config.Status;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.jetel.util.string.UnicodeBlanks;

public class LdapSettings extends AbstractConfigurationCategory {

	/**
	 * Full key names, returned by getKeyPrefixes; the list is unmodifiable, so callers cannot
	 * change which keys this category owns.
	 */
	private static final List<String> ldapPropertyKeys = 
			Collections.unmodifiableList(Arrays.asList(new String[] {
				"security.authentication.allowed_domains",
				"security.ldap.user_autocreate",
				"security.ldap.default_user_group",
				"security.ldap.ctx_factory",
				"security.ldap.groups_search.attribute.group_code",
				"security.ldap.groups_search.base",
				"security.ldap.groups_search.filter",
				"security.ldap.groups_search.scope",
				"security.ldap.password",
				"security.ldap.records_limit",
				"security.ldap.referral",
				"security.ldap.ssl.enabled",
				"security.ldap.timeout",
				"security.ldap.url",
				"security.ldap.userDN",
				"security.ldap.user_dn_pattern",
				"security.ldap.user_search.attribute.email",
				"security.ldap.user_search.attribute.firstname",
				"security.ldap.user_search.attribute.groups",
				"security.ldap.user_search.attribute.lastname",
				"security.ldap.user_search.base",
				"security.ldap.user_search.filter",
				"security.ldap.user_search.scope",
	}));
	
	private LdapAuthenticator ldapConnector;
	
	@Override
	public ConfigurationCategoryType getType() {
		return ConfigurationCategoryType.LDAP;
	}

	@Override
	public String getName() {
		return "LDAP Settings";
	}

	@Override
	public boolean isServerRestartRequired() {
		return false;
	}

	@Override
	protected Map<String, String> getCurrentProperties() {
		return configuration.getUserProperties();
	}

	@Override
	public Status computeStatus(Map<String, String> properties) {
		Status status = new Status();
		
		boolean ldapEnabled = false;
		String allowedDomains = properties.get("security.authentication.allowed_domains");
		
		// A missing or blank domains value leaves ldapEnabled false, so the status ends as
		// NOT_CONFIGURED.
		if (!UnicodeBlanks.isBlank(allowedDomains)) {
			ldapEnabled = AuthType.parseList(allowedDomains).contains(AuthType.LDAP);
		}
		
		// If the domains include LDAP but hasChangedProperties returns false, the else branch
		// still reports NOT_CONFIGURED and the server is not contacted.
		if (hasChangedProperties(properties) && ldapEnabled) {
			Response response = ldapConnector.checkConnection();
			
			// A null bean leaves the status type as new Status() set it, but the connection
			// messages are still copied.
			if (response.getBean() != null) {
				status.setStatusType(((Boolean) response.getBean()) ? Status.StatusType.OK : Status.StatusType.ERROR);
			}
			status.getMessages().addAll(response.getMessages());
		} else {
			status.setStatusType(Status.StatusType.NOT_CONFIGURED);
		}
		
		return status;
	}

	@Override
	public void init() {
		// not needed
	}
	
	@Override
	public Response<Object> performUpdate(List<CommentedProperty> properties) {
		Response response = new Response();
		
		// the LDAP password is stored encrypted unless the default decryptor settings are in use
		if (!configuration.getPropertyDecryptor().isUsingDefaults()) {
			for (CommentedProperty property: properties) {
				if ("security.ldap.password".equals(property.getName())) {
					try {
						property.setValue(configuration.getPropertyDecryptor().encrypt(property.getValue()));
					} catch (Exception exception) {
						// If encryption fails, a warning is recorded, the value stays unencrypted,
						// and the update still goes ahead.
						response.addMessage(Message.createKeyMsg(Response.MessageType.warn, "MSG_COULD_NOT_ENCRYPT_PASSWORD", exception));
					}
					// Only the first property named security.ldap.password is encrypted.
					break;
				}
			}
		}
		
		// The superclass messages are added after any encryption warning.
		response.addMessages(super.performUpdate(properties));
		return response;
	}
	
	@Override
	protected List<String> getKeyPrefixes() {
		return ldapPropertyKeys;
	}
	
	/**
	 * The container injects the authenticator used by computeStatus.
	 */
	@Resource
	public void setLdapConnector(LdapAuthenticator ldapConnector) {
		this.ldapConnector = ldapConnector;
	}
}
