/*
 * Configuration category for the outgoing mail server: it owns a set of property keys, encrypts
 * the SMTP password before the update is stored, and derives a status by trying to build a mail
 * sender from the current properties. computeStatus and updateStatus validate with the start-up
 * flag set, and checkStatus validates with it cleared. All of these go through validateSettings
 * and store the result in the inherited currentStatus. The SendMailProvider must be injected
 * through setSendMailProvider before a status is computed for changed properties.
 */
package com.tordarel.server.mail;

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

import org.apache.log4j.Logger;

public class SmtpSettings extends AbstractConfigurationCategory {
	
	private static Logger log = Logger.getLogger(SmtpSettings.class);
	
	private SendMailProvider sendMailProvider;
	
	/**
	 * Returned by getKeyPrefixes; clover.smtp.additional. ends in a dot, unlike the other entries,
	 * so as a prefix it covers a family of keys rather than naming one key.
	 */
	public static final List<String> propertyNames = Collections.unmodifiableList(Arrays.asList("clover.smtp.authentication", "clover.smtp.authentication.method", "clover.smtp.host", "clover.smtp.password", "clover.smtp.port",
			"clover.smtp.timeout", "clover.smtp.sender", "clover.smtp.transport.protocol", "clover.smtp.transport.security", "clover.smtp.username", "clover.smtp.additional.", 
			"clover.smtp.oauth2.provider", "clover.smtp.oauth2.clientId", "clover.smtp.oauth2.clientSecret", "clover.smtp.oauth2.scopes", "clover.smtp.oauth2.tenantId", "clover.smtp.oauth2.usePKCE", 
			"clover.smtp.oauth2.promptConsent", "clover.smtp.oauth2.authorizationServerUrl", "clover.smtp.oauth2.tokenServerUrl", "clover.smtp.oauth2.redirectUrl"));
	
	/**
	 * Every entry here, and in oauth2PropertyNames below, also appears in propertyNames.
	 */
	public static final List<String> authPropertyNames = Collections.unmodifiableList(Arrays.asList("clover.smtp.authentication.method", "clover.smtp.oauth2.provider", "clover.smtp.oauth2.clientId", "clover.smtp.oauth2.clientSecret", 
			"clover.smtp.oauth2.scopes"));
	
	public static final List<String> oauth2PropertyNames = Collections.unmodifiableList(Arrays.asList("clover.smtp.oauth2.provider", "clover.smtp.oauth2.clientId", "clover.smtp.oauth2.clientSecret", 
			"clover.smtp.oauth2.scopes", "clover.smtp.oauth2.tenantId", "clover.smtp.oauth2.usePKCE", "clover.smtp.oauth2.promptConsent", "clover.smtp.oauth2.authorizationServerUrl", 
			"clover.smtp.oauth2.tokenServerUrl",  "clover.smtp.oauth2.redirectUrl"));

	@Override
	public ConfigurationCategoryType getType() {
		return ConfigurationCategoryType.SMTP;
	}

	@Override
	public String getName() {
		return "SMTP Settings";
	}

	@Override
	public boolean isServerRestartRequired() {
		return false;
	}

	@Override
	public void init() {
		//intentionally empty
	}

	@Override
	public Status computeStatus(Map<String, String> configProperties) {
		// Status computed by the category framework counts as start-up validation; checkStatus
		// passes false instead.
		return validateSettings(configProperties, true);
	}
	
	/**
	 * Builds a throwaway SendMail only to see whether the properties are usable, so the result is
	 * OK, ERROR or NOT_CONFIGURED and never reflects an actual delivery.
	 */
	public Status validateSettings(Map<String, String> configProperties, boolean isStartUp) {
		Status ret = new Status();
		
		// With nothing changed no sender is built, so an untouched category reports NOT_CONFIGURED
		// rather than ERROR.
		if (!hasChangedProperties(configProperties)) {			
			ret.setStatusType(Status.StatusType.NOT_CONFIGURED);			
		} else {
			SendMail sendMail = null;
			try {
				// Any exception from the provider, of any type, marks the settings as ERROR.
				sendMail = sendMailProvider.createSendMail(configProperties, isStartUp);
				
				// no exceptions thrown so far - this is enough to consider the settings correct
				ret.setStatusType(Status.StatusType.OK);
				
			} catch (Exception e) {
				ret.setStatusType(Status.StatusType.ERROR);
				// The exception text is added as the message parameter and is also logged.
				ret.getMessages().add(Message.createKeyMsg(Response.MessageType.error, "MSG_CONFIGURATION_ERROR_1", e).addParam(e.getMessage()));
				log.error("SMTP configuration error: " + e.getMessage());
			} finally {
				// sendMail stays null when creation threw, so only a sender that was actually
				// built is disposed.
				if (sendMail != null) {
					sendMail.dispose();
				}
			}
		}
		
		return ret;
	}
	
	@Override
	public Response<Object> performUpdate(List<CommentedProperty> content) {
		Response response = new Response();
		
		// With default decryptor settings the password is stored exactly as entered.
		if (!configuration.getPropertyDecryptor().isUsingDefaults()) {
			for (CommentedProperty p : content) {
				if ("clover.smtp.password".equals(p.getName())) {
					try {
						// The list element is changed in place, so the encrypted value is what
						// super.performUpdate receives; this step must stay before that call.
						p.setValue(configuration.getPropertyDecryptor().encrypt(p.getValue()));
					} catch (Exception e) {
						// On failure the value is left as given and the update still proceeds,
						// with a warning added to the response.
						response.addMessage(Message.createKeyMsg(Response.MessageType.warn, "MSG_COULD_NOT_ENCRYPT_PASSWORD", e));
					}
					// Only the first password entry in the list is processed.
					break;
				}
			}
		}
		
		response.addMessages(super.performUpdate(content));
		return response;
	}
	
	@Override
	public Response<Status> updateStatus() {
		// Writes to currentStatus are serialised on this instance, shared with checkStatus.
		synchronized (this) {
			currentStatus = computeStatus(getCurrentProperties());
		}
		return new Response<Status>(currentStatus);
	}
	
	@Override
	public Response<Status> checkStatus() {		
		synchronized (this) {
			currentStatus = validateSettings(getCurrentProperties(), false);
		}
		return new Response<Status>(currentStatus);

	}
	
	@Override
	protected List<String> getKeyPrefixes() {
		return propertyNames;
	}
	
	@Resource
	public void setSendMailProvider(SendMailProvider sendMailProvider) {
		this.sendMailProvider = sendMailProvider;
	}
	
	
	
}
