/*
 * Edits the health configuration of an event listener. It offers three failure detection
 * strategies and saves changes through the internal facade's alert-and-notification update. After
 * a save it notifies the operation handler with the updated listener. It can also send a test
 * email using the recipient and sender of the configured email task. saveTrigger and
 * onTriggerSaved override base class hooks, and both cast triggerToModify to
 * AbstractEventListener.
 */
package com.tordarel.server.web.gui;

import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.persistent.EmailTemplate;
import com.tordarel.server.persistent.HealthConfiguration;
import com.tordarel.server.persistent.Task;
import com.tordarel.server.persistent.TaskSendEmail;
import com.tordarel.server.persistent.Trigger;
import com.tordarel.server.resource.BrandingSupport;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;

import java.util.ArrayList;
import java.util.List;

import javax.faces.model.SelectItem;

import org.jetel.util.string.UnicodeBlanks;

public class EventListenerAlertController extends AbstractHealthTriggerController {

	private final static String msgEventListenerWithoutName 				= "MSG_EVENT_LISTENER_WITHOUT_NAME";
	
	private final static String msgLabelNoFailureEventListener  		= "MSG_LABEL_NO_FAILURE_EVENT_LISTENER";
	
	private final static String msgLabelEveryErrorEventListener   		= "MSG_LABEL_EVERY_ERROR_EVENT_LISTENER";
	
	private final static String msgLabelCustomEventListener   			= "MSG_LABEL_CUSTOM_EVENT_LISTENER";
	
	/**
	 * Checks in order: SMTP is configured, the listener is present, and a recipient exists. Only a
	 * null listener returns "failure"; every other path returns null and stays on the page with
	 * messages.
	 */
	@SuppressWarnings("unchecked")
	public String actionSendTestEmail(AbstractEventListener eventListener) {
		try {
			// if not configured SMTP, display error
			if (!smtpController.isConfigureSmtp()) {
				messagesBean.addMessage(Message.createKeyMsg(MessageType.error, "MSG_MAIL_NOT_CONFIGURED_SMTP"));
				return null;
			}
			
			// invalid event listener -> strange
			if (eventListener == null) {
				messagesBean.addMessage(Message.createKeyMsg(MessageType.error, msgEventListenerWithoutName));
				return "failure";
			}

			// event specific parameters such as target of e-mail or sender
			String to = null;
			String from = null;
			
			// A recipient and sender exist only when the task is a TaskSendEmail; any other task
			// leaves "to" null, which leads to the missing recipient error below.
			Task task = healthConfigurationToModify.getTask();
			if (task instanceof TaskSendEmail) {
				final TaskSendEmail sendEmailTask = (TaskSendEmail)task;

				final EmailTemplate emailTemplate = sendEmailTask.getEmailTemplate();

				to = emailTemplate.getTo();
				from = emailTemplate.getSender();
			}
			
			// no target to send e-mail => gui error 
			if (UnicodeBlanks.isBlank(to)) {
				messagesBean.addMessage(Message.createKeyMsg(MessageType.error, "MSG_ENTER_TEST_MAIL_RECIPIENT"));
				return null;
			}

			// send test e-mail itself
			try {
				final String subject = BrandingSupport.getShortProductName() + " - " + "Event Listener Alerts Test Email";
				final String text = "This is a test notification email for Event Listener named '" + eventListener.getName() + "'.";

				final Response<?> result = sendTestMail(to, from, subject, text);
				messagesBean.addMessages(result);
			} catch (Exception ex) {
				messagesBean.addMessage(ex);
			}   
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
				
		return null;
	}
	
	
	/**
	 * Offers the same three strategies as constants, with labels localized through formatMessage.
	 */
	@Override
	public List<SelectItem> getFailureDetectionStrategy() {
		final List<SelectItem> listItems = new ArrayList<>();
		listItems.add(new SelectItem(HealthConfiguration.FailureDetectionStrategy.NO_FAILURE, formatMessage(msgLabelNoFailureEventListener)));
		listItems.add(new SelectItem(HealthConfiguration.FailureDetectionStrategy.EVERY_ERROR, formatMessage(msgLabelEveryErrorEventListener)));
		listItems.add(new SelectItem(HealthConfiguration.FailureDetectionStrategy.CUSTOM, formatMessage(msgLabelCustomEventListener)));
		return listItems;
	}

	
	/**
	 * Updates the alert and notification of the given event listener.
	 * 
	 * @param modified
	 * @return response of the update
	 */
	protected Response<AbstractEventListener> updateEventListener(final AbstractEventListener modified) {
		return serverFacadeInternal.updateAlertAndNotification(loginController.getSessionToken(), modified);
	}
	
	/**
	 * Runs after a successful save so the operation handler sees the updated listener.
	 */
	@Override
	protected void onTriggerSaved() {
		getOperationHandler().onEventListenerUpdated((AbstractEventListener)triggerToModify);
	}
	
	/**
	 * Routes the generic trigger save to the event listener update; a trigger of another type
	 * fails the cast.
	 */
	@Override
	protected Response saveTrigger(Trigger triggerToModify) {
		return updateEventListener((AbstractEventListener)triggerToModify);
	}
}
