/*
 * Configures alert notifications for a data service job on top of the shared health trigger logic,
 * supplying its own strategy labels and saving through the server facade. Saving goes through
 * saveTrigger, which casts the edited trigger to a DataServiceJob and sends it to
 * updateAlertAndNotification. After that, onTriggerSaved tells the operation handler about the
 * updated job. actionSendTestEmail lets the user check the email task before saving.
 */
package com.tordarel.server.web.gui;

import com.tordarel.server.dataservice.RestJobConfiguration;
import com.tordarel.server.persistent.DataServiceJob;
import com.tordarel.server.persistent.EmailTemplate;
import com.tordarel.server.persistent.HealthConfiguration;
import com.tordarel.server.persistent.Task;
import com.tordarel.server.persistent.TaskSendEmail;
import com.tordarel.server.persistent.Trigger;
import com.tordarel.server.resource.BrandingSupport;
import com.tordarel.server.utils.dataservicejob.DataServiceJobUtils;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.ArrayList;
import java.util.List;

import javax.faces.model.SelectItem;

import org.jetel.util.string.UnicodeBlanks;

public class DataServiceAlertBean extends AbstractHealthTriggerController {

	private static final String MSG_DATA_SERVICE_PUBLISHED_NOT_FOUND = "MSG_DATA_SERVICE_PUBLISHED_NOT_FOUND";
	private static final String MSG_LABEL_EVERY_ERROR_DATA_SERVICE = "MSG_LABEL_EVERY_ERROR_DATA_SERVICE";
	private static final String MSG_LABEL_CUSTOM_DATA_SERVICE = "MSG_LABEL_CUSTOM_DATA_SERVICE";
	private static final String MSG_LABEL_NO_FAILURE_DATA_SERVICE = "MSG_LABEL_NO_FAILURE_DATA_SERVICE";


	/**
	 * Returns null to stay on the page for SMTP and recipient problems, but "failure" when the
	 * configuration or its job is missing; each outcome is reported through messagesBean.
	 */
	public String actionSendTestEmail(RestJobConfiguration configuration) {
		try {
			if (!smtpController.isConfigureSmtp()) {
				messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.error, "MSG_MAIL_NOT_CONFIGURED_SMTP"));
				return null;
			}
			if (configuration == null || (configuration.getJob() == null)) {
				messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.error, MSG_DATA_SERVICE_PUBLISHED_NOT_FOUND));
				return "failure";
			}

			// Only a TaskSendEmail task yields a recipient and sender; any other task leaves
			// recipient null and ends with the missing recipient message.
			Task task = healthConfigurationToModify.getTask();

			String recipient = null;
			String sender = null;
			if (task instanceof TaskSendEmail) {
				EmailTemplate emailTemplate = ((TaskSendEmail) task).getEmailTemplate();
				recipient = emailTemplate.getTo();
				sender = emailTemplate.getSender();
			}
			if (UnicodeBlanks.isBlank(recipient)) {
				messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.error, "MSG_ENTER_TEST_MAIL_RECIPIENT"));
				return null;
			}

			try {
				String subject = BrandingSupport.getShortProductName() + " - Data Services Alerts Test Email";

				String endpointName = configuration.getSettings().getEndpointName();
				// Uses the endpoint name if it is set, otherwise the job's default title, giving
				// for example "...endpoint named 'orders'.".
				String test =
						"This is a test notification email for Data Service endpoint named '"
								+ (UnicodeBlanks.isBlank(endpointName) ? DataServiceJobUtils.getDefaultRestJobTitle(configuration.getJob()) : endpointName) + "'.";
				Response response = sendTestMail(recipient, sender, subject, test);
				messagesBean.addMessages(response);
			} catch (Exception e) {
				messagesBean.addMessage(e);
			}
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
		return null;
	}

	@Override
	public List<SelectItem> getFailureDetectionStrategy() {
		List<SelectItem> list = new ArrayList<>();
		list.add(new SelectItem(HealthConfiguration.FailureDetectionStrategy.NO_FAILURE, formatMessage(MSG_LABEL_NO_FAILURE_DATA_SERVICE)));
		list.add(new SelectItem(HealthConfiguration.FailureDetectionStrategy.EVERY_ERROR, formatMessage(MSG_LABEL_EVERY_ERROR_DATA_SERVICE)));
		list.add(new SelectItem(HealthConfiguration.FailureDetectionStrategy.CUSTOM, formatMessage(MSG_LABEL_CUSTOM_DATA_SERVICE)));
		return list;
	}

	protected Response<DataServiceJob> updateJobAlert(DataServiceJob job) {
		return serverFacadeInternal.updateAlertAndNotification(loginController.getSessionToken(), job);
	}

	@Override
	protected void onTriggerSaved() {
		getOperationHandler().onDataServiceJobUpdated((DataServiceJob) triggerToModify);
	}

	@Override
	protected Response saveTrigger(Trigger trigger) {
		return updateJobAlert((DataServiceJob) trigger);
	}

}
