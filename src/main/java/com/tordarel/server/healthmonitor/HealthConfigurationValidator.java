/*
 * Checks a health-monitor configuration and collects every problem as an error message in one
 * Response rather than stopping at the first. Custom thresholds are checked only when the CUSTOM
 * strategy is selected. Failure status codes are parsed first and then validated. E-mail addresses
 * are checked only for an enabled send-email task. As a side effect, a status-code string that
 * passes both steps is written back into the passed configuration in its formatted form, so
 * callers must expect their object to change.
 */
package com.tordarel.server.healthmonitor;

import com.tordarel.commons.utils.EmailUtils;
import com.tordarel.server.dataservice.StatusCodeParser;
import com.tordarel.server.dataservice.StatusCodeValidator;
import com.tordarel.server.persistent.EmailTemplate;
import com.tordarel.server.persistent.HealthConfiguration;
import com.tordarel.server.persistent.TaskSendEmail;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.List;

import org.jetel.util.string.UnicodeBlanks;

public class HealthConfigurationValidator {

	/**
	 * These are message keys handed to Message.createKeyMsg, not the displayed text, so renaming
	 * one breaks the lookup of its message.
	 */
	private static final String KEY_NULL_CONFIGURATION = "MSG_DATA_SOURCE_HEALTH_NULL";
	private static final String KEY_INVALID_EMAIL_TO = "MSG_DATA_SOURCE_HEALTH_INVALID_EMAIL_TO";
	private static final String KEY_INVALID_EMAIL_SENDER = "MSG_DATA_SOURCE_HEALTH_INVALID_EMAIL_SENDER";
	private static final String KEY_INVALID_PERCENT = "MSG_DATA_SOURCE_HEALTH_INVALID_PERCENT";
	private static final String KEY_INVALID_INTERVAL = "MSG_DATA_SOURCE_HEALTH_INVALID_INTERVAL";
	private static final String KEY_INVALID_CONSECUTIVE_INTERVAL = "MSG_DATA_SOURCE_HEALTH_INVALID_CONSECUTIVE_INTERVAL";
	private static final String KEY_NO_CUSTOM_STRATEGY = "MSG_DATA_SOURCE_HEALTH_NO_CUSTOM_STRATEGY";
	
	/**
	 * Validates health configuration (creates error response)
	 * 
	 * @param healthConfiguration
	 * @return {@link Response} object with error messages, without error messages if validation passes.
	 * If the failure status codes are valid, they are replaced by their formatted form in the passed healthConfiguration.
	 */
	public Response<HealthConfiguration> validate(HealthConfiguration healthConfiguration) {
		Response<HealthConfiguration> response = new Response<HealthConfiguration>();
		if (healthConfiguration != null) {
			
			if (HealthConfiguration.FailureDetectionStrategy.CUSTOM.equals(healthConfiguration.getFailureDetectionStrategy())) {
				
				if (healthConfiguration.isUseFailureRatio()) {
					// The percent must lie in 1..100 inclusive: null, 0 and 101 each add the same
					// error, while 1 and 100 pass.
					if (healthConfiguration.getFailureRatioPercent() == null || healthConfiguration.getFailureRatioPercent() <= 0 || healthConfiguration.getFailureRatioPercent() > 100) {
						response.addMessage(Message.createKeyMsg(Response.MessageType.error, KEY_INVALID_PERCENT));
					}
					
					// Only a positive interval is accepted; the interval unit is not checked here.
					if (healthConfiguration.getFailureRatioInterval() == null || healthConfiguration.getFailureRatioInterval() <= 0) { 
						response.addMessage(Message.createKeyMsg(Response.MessageType.error, KEY_INVALID_INTERVAL));
					}
				}
				
				if (healthConfiguration.isUseConsecutiveFailures()) {
					// A null, zero or negative count adds an error, so at least one failure must
					// be required before the check can trigger.
					if (healthConfiguration.getConsecutiveFailureCount() == null || healthConfiguration.getConsecutiveFailureCount() <= 0) {
						response.addMessage(Message.createKeyMsg(Response.MessageType.error, KEY_INVALID_CONSECUTIVE_INTERVAL));
					}
				}
				
				// CUSTOM with both checks switched off would leave nothing to detect a failure, so
				// it is rejected even when every individual value is valid.
				if (!healthConfiguration.isUseConsecutiveFailures() && !healthConfiguration.isUseFailureRatio()) {
					response.addMessage(Message.createKeyMsg(Response.MessageType.error, KEY_NO_CUSTOM_STRATEGY));
				}	
			}
			
			
			//validate and evaluate status codes - final status codes string will be updated in healthConfiguration if valid
			String statusCodes = healthConfiguration.getFailureStatusCodes(); 
			// A blank string skips all status-code checks and leaves the configured value
			// unchanged.
			if (!UnicodeBlanks.isBlank(statusCodes)) {
				
				Response parseResponse = StatusCodeParser.parseStatusCodes(statusCodes);
				
				if (parseResponse.isOk()) {
					//list of intervals successfully parsed - do further validation
					List intervalList = (List) parseResponse.getBean();
					
					Response validationResponse = StatusCodeValidator.validateStatusCodes(intervalList);
					if (validationResponse.isOk()) {
						// The input is replaced only after both parsing and validation succeed, so
						// the user's original text is kept whenever any message is produced.
						statusCodes = StatusCodeParser.formatStatusCodes(intervalList);
						healthConfiguration.setFailureStatusCodes(statusCodes);
					} else {
						response.addMessages(validationResponse.getUniqueMessages());
					}
					
				} else {
					
					// Parse errors are added first, and the partial list is still validated below
					// so any further messages are reported in the same response.
					response.addMessages(parseResponse.getUniqueMessages());
					
					//since parsing failed, the list of intervals is a partially parsed list - also do validation, maybe some warning messages will be gained
					List intervalList = (List) parseResponse.getBean();
					
					// The bean may be null when parsing produced nothing usable, in which case no
					// validation is attempted.
					if (intervalList != null) {
						Response validationResponse = StatusCodeValidator.validateStatusCodes((List) parseResponse.getBean());
						if (!validationResponse.isOk()) {
							response.addMessages(validationResponse.getUniqueMessages());	
						}
					}
				}
			}
			
			// E-mail fields are checked only when the task is enabled and is a TaskSendEmail;
			// other task types pass with no e-mail checks.
			if (healthConfiguration.getTaskEnabled() && healthConfiguration.getTask() instanceof TaskSendEmail) {
				TaskSendEmail taskSendEmail = (TaskSendEmail) healthConfiguration.getTask();
				EmailTemplate emailTemplate = taskSendEmail.getEmailTemplate();
				
				//validate emails		
				if (!EmailUtils.validateMultipleEmails(emailTemplate.getTo(), true)) {
					response.addMessage(Message.createKeyMsg(Response.MessageType.error, KEY_INVALID_EMAIL_TO));
				}		
				// The sender is optional: a blank sender is accepted, and only a non-blank one
				// must be a valid address.
				if ((!UnicodeBlanks.isBlank(emailTemplate.getSender())) && !EmailUtils.validateEmail(emailTemplate.getSender(), true)) {
					response.addMessage(Message.createKeyMsg(Response.MessageType.error, KEY_INVALID_EMAIL_SENDER));
				}
			}
			
		} else {
			// A null configuration gets a single error and returns at once, since no other check
			// can read its fields.
			response.addMessage(Message.createKeyMsg(Response.MessageType.error, KEY_NULL_CONFIGURATION));
			return response;
		}
		
		return response;
	}
	
}
