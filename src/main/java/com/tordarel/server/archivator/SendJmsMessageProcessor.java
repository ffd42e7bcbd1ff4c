/*
 * Sends a JMS text message for a send-JMS task. The body comes from evaluating the task's JMS
 * template against a context built from the event and task, and a JmsMessageSender delivers it.
 * The sender is subclassed inline so that the stored connection password is resolved here, and the
 * task log records FINISHED_OK or ERROR.
 */
package com.tordarel.server.archivator;

import com.tordarel.commons.utils.ExceptionUtils;
import com.tordarel.server.facade.api.misc.IServerEvent;
import com.tordarel.server.persistent.TaskLog;
import com.tordarel.server.persistent.TaskLog.Status;
import com.tordarel.server.persistent.TaskSendJmsMessage;
import com.tordarel.server.security.DigestAuthorizersSupplier;
import com.tordarel.server.security.SecureParamEncryptorManager;
import com.tordarel.server.utils.Utils;
import com.tordarel.server.utils.jms.JmsMessageSender;

import java.util.Map;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.jetel.util.crypto.SecureParametersUtils;

public class SendJmsMessageProcessor extends TaskProcessor<TaskSendJmsMessage> {

	private static Logger log = Logger.getLogger(SendJmsMessageProcessor.class);

	private SecureParamEncryptorManager encryptor;

	@Override
	public void doProcess(IServerEvent event, TaskSendJmsMessage task, TaskLog taskLog) throws Exception {

		taskLog.setResult(task.getTaskType() + ": ");
		try {
			Map<String, Object> context = buildContext(event, task);
			String content = Utils.evaluateTemplate(context, "text content",
					task.getJmsMessageTemplate().getTextContent());

			JmsMessageSender connection = new JmsMessageSender() {
				// A password in encrypted form is decrypted with the injected encryptor; any other
				// value goes to the send-JMS digest authorizer's verifyToken, whose result is used
				// as the password.
				@Override
				protected String decryptPassword(String password) throws Exception {
					if (SecureParametersUtils.isEncryptedText(password))
						return encryptor.decrypt(password);
					else {
						return DigestAuthorizersSupplier.getTaskSendJmsMsgDigestAuthorizer().verifyToken(password);
					}
				}
			};
			
			connection.sendMessage(task, content);
			taskLog.setResult(taskLog.getResult() + " JMS Message sent");
			taskLog.setStatus(Status.FINISHED_OK);
		} catch (Throwable t) {
			// Throwable is caught so that any failure is written to the log, and it is first
			// passed to the thread-death handler.
			ExceptionUtils.handleThreadDeath(t);
			log.error("Could not send JMS message", t);
			taskLog.setResult(taskLog.getResult() + " JMS Message error");
			taskLog.setResultDescription(t.getMessage() + "\n" + Utils.stackTraceToString(t));
			taskLog.setStatus(Status.ERROR);
		}
	}

	/**
	 * Must be injected before an encrypted password is resolved, since the inline sender reads it
	 * at that point.
	 */
	@Resource
	public void setEncryptor(SecureParamEncryptorManager encryptor) {
		this.encryptor = encryptor;
	}
}
