/*
 * Adds schedule-specific alert handling on top of the shared health-trigger controller. It offers
 * three failure detection choices with schedule-specific labels. It saves the edited trigger as a
 * Schedule through the alert-and-notification update and notifies the operation handler once the
 * save succeeds. It also sends a test email using the recipient and sender from the
 * configuration's email task.
 */
package com.tordarel.server.web.gui;

import com.tordarel.server.persistent.EmailTemplate;
import com.tordarel.server.persistent.HealthConfiguration;
import com.tordarel.server.persistent.Schedule;
import com.tordarel.server.persistent.ScheduleDetail;
import com.tordarel.server.persistent.Task;
import com.tordarel.server.persistent.TaskSendEmail;
import com.tordarel.server.persistent.Trigger;
import com.tordarel.server.resource.BrandingSupport;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.ArrayList;
import java.util.List;

import javax.faces.model.SelectItem;

import org.jetel.util.string.UnicodeBlanks;

public class ScheduleAlertController extends AbstractHealthTriggerController {


	private static final String SCHEDULE_WITHOUT_NAME_MSG_KEY = "MSG_SCHEDULE_WITHOUT_NAME";
	private static final String EVERY_ERROR_SCHEDULE_LABEL_KEY = "MSG_LABEL_EVERY_ERROR_SCHEDULE";
	private static final String CUSTOM_SCHEDULE_LABEL_KEY = "MSG_LABEL_CUSTOM_SCHEDULE";
	private static final String NO_FAILURE_SCHEDULE_LABEL_KEY = "MSG_LABEL_NO_FAILURE_SCHEDULE";

	/**
	 * Returns "failure" only when no schedule record is given; an unconfigured SMTP server, a
	 * blank recipient or a send error returns null after adding a message.
	 */
	public String actionSendTestEmail(ScheduleDetail scheduleRecord) {
		try {
			if (!smtpController.isConfigureSmtp()) {
				messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.error, "MSG_MAIL_NOT_CONFIGURED_SMTP"));
				return null;
			}
			if (scheduleRecord == null) {
				messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.error, SCHEDULE_WITHOUT_NAME_MSG_KEY));
				return "failure";
			}
			String to = null;
			String from = null;//mail sender
			// Recipient and sender come only from a TaskSendEmail task; any other task leaves both
			// null, which is then reported as a missing recipient.
			Task task = healthConfigurationToModify.getTask();
			if (task instanceof TaskSendEmail) {
				EmailTemplate template = ((TaskSendEmail) task).getEmailTemplate();
				to = template.getTo();
				from = template.getSender();
			}
			if (UnicodeBlanks.isBlank(to)) {
				messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.error, "MSG_ENTER_TEST_MAIL_RECIPIENT"));
				return null;
			}
			try {
				Response resp = sendTestMail(to, from,
						BrandingSupport.getShortProductName() + " - Schedules Alerts Test Email",
						"This is a test notification email for Schedule named '" + scheduleRecord.getSchedule().getDescription() +  "'.");
				messagesBean.addMessages(resp);
			} catch (Exception e) {
				messagesBean.addMessage(e);
			}
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
		return null;
	}


	/**
	 * The order of these items, NO_FAILURE, EVERY_ERROR, then CUSTOM, is the order in which the
	 * select list shows them.
	 */
	@Override
	public List<SelectItem> getFailureDetectionStrategy() {
		List<SelectItem> selectList = new ArrayList<>();
		selectList.add(new SelectItem(HealthConfiguration.FailureDetectionStrategy.NO_FAILURE,
				getMessage2(NO_FAILURE_SCHEDULE_LABEL_KEY)));
		selectList.add(new SelectItem(HealthConfiguration.FailureDetectionStrategy.EVERY_ERROR,
				getMessage2(EVERY_ERROR_SCHEDULE_LABEL_KEY)));
		selectList.add(new SelectItem(HealthConfiguration.FailureDetectionStrategy.CUSTOM,
				getMessage2(CUSTOM_SCHEDULE_LABEL_KEY)));
		return selectList;
	}

	protected Response<Schedule> saveSchedule(final Schedule scheduleToModify) {
		return serverFacadeInternal.updateAlertAndNotification(loginController.getSessionToken(), scheduleToModify);
	}

	/**
	 * Both this cast and the one in saveTrigger assume that the trigger being edited is a
	 * Schedule.
	 */
	@Override
	protected void onTriggerSaved() {
		getOperationHandler().onScheduleUpdated((Schedule) triggerToModify);
	}

	@Override
	protected Response<?> saveTrigger(final Trigger triggerToModify) {
		return saveSchedule((Schedule) triggerToModify);
	}

}
