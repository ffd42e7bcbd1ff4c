/*
 * Builds and sends one MIME e-mail for a send-email task, filling every address, subject and body
 * field by evaluating the task's e-mail template against a context built from the event and task.
 * The message is a mixed multipart. Its first part holds a plain-text and HTML alternative pair,
 * and for job events, when the task asks for it, a second part carries the job's log zipped in
 * memory. The mail session and transport come from the injected provider, and the SendMail object
 * is disposed once created, whether sending succeeds or fails. The outcome is written to the task
 * log as FINISHED_OK or ERROR instead of being thrown.
 */
package com.tordarel.server.archivator;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.server.events.types.JobServerEvent;
import com.tordarel.server.facade.api.misc.IServerEvent;
import com.tordarel.server.mail.SendMail;
import com.tordarel.server.mail.SendMailProvider;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.TaskLog;
import com.tordarel.server.persistent.TaskLog.Status;
import com.tordarel.server.persistent.TaskSendEmail;
import com.tordarel.server.utils.Utils;
import com.tordarel.server.utils.ZipUtils;
import com.tordarel.server.web.gui.HtmlTextConverter;
import com.tordarel.server.worker.commons.utils.DateUtils;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.annotation.Resource;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.log4j.Logger;
import org.jetel.util.string.UnicodeBlanks;

public class SendEmailProcessor extends TaskProcessor<TaskSendEmail> {

	private static Logger log = Logger.getLogger(SendEmailProcessor.class);

	/**
	 * Injected through the setter below; doProcess uses it without a null check, so it must be set
	 * before any task runs.
	 */
	private SendMailProvider sendMailProvider;

	@Override
	public void doProcess(IServerEvent event, TaskSendEmail task, TaskLog taskLog) throws Exception {

		log.info("Sending e-mail");
		taskLog.setResult(task.getTaskType() + ": ");
		Map<String, Object> context = buildContext(event, task);
		String bcc = null;
		String cc = null;
		String htmlContent = null;
		String sender = null;
		String subject = null;
		String textContent = null;
		String to = null;
		// Declared outside the try so the finally block can dispose it even when a later step
		// throws.
		SendMail sendMail = null;
		try {
			bcc = Utils.evaluateTemplate(context, "bcc", task.getEmailTemplate().getBcc());
			cc = Utils.evaluateTemplate(context, "cc", task.getEmailTemplate().getCc());
			htmlContent = Utils.evaluateTemplate(context, "html content", task.getEmailTemplate().getHtmlContent());
			sender = Utils.evaluateTemplate(context, "sender", task.getEmailTemplate().getSender());
			subject = Utils.evaluateTemplate(context, "subject", task.getEmailTemplate().getSubject());
			textContent = Utils.evaluateTemplate(context, "text content", task.getEmailTemplate().getTextContent());
			// A blank plain-text template falls back to text derived from the HTML content, so
			// both alternatives carry a body.
			if (UnicodeBlanks.isBlank(textContent)) {
				textContent = HtmlTextConverter.htmlToText(htmlContent);
			}
			to = Utils.evaluateTemplate(context, "to", task.getEmailTemplate().getTo());
			// Recipients are required; an empty 'to' fails here, before any mail session is
			// created, and ends as an ERROR log entry.
			if (StringUtils.isEmpty(to)) {
				throw new IllegalArgumentException("'To' field of email is empty");
			}
			sendMail = sendMailProvider.createSendMail();
			MimeMessage message = new MimeMessage(sendMail.getSession());

			message.setSubject(subject);

			// The sender is visible as the "From" field.
			// Additionally we set the "Sender" and "Reply To" fields to the intended sender.
			if (!StringUtils.isEmpty(sender)) {
				message.setFrom(sender);
				// Only the first parsed address becomes the Sender header, while every parsed
				// address becomes a Reply-To entry.
				message.setSender(InternetAddress.parse(sender)[0]);
				message.setReplyTo(InternetAddress.parse(sender));
			}

			// The false flag parses the address list in non-strict mode.
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to, false));

			if (cc != null && cc.trim().length() > 0) { // add CC (carbon copy = copy everyone knows)
				message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc, false));
			}

			if (bcc != null && bcc.trim().length() > 0) { // add BCC (blind copy = hidden from the other recipients)
				message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc, false));
			}

			Multipart mainMultipart = new MimeMultipart();

			MimeBodyPart mainBodyPart = new MimeBodyPart();
			// This first part of the outer multipart wraps the body alternatives; an attachment,
			// if any, is added after it.
			mainBodyPart.setDisposition(Part.INLINE);
			mainMultipart.addBodyPart(mainBodyPart);

			MimeMultipart bodyMultipart = new MimeMultipart("alternative");

			MimeBodyPart htmlBodyPart = new MimeBodyPart();
			htmlBodyPart.setText(htmlContent, "UTF-8");
			htmlBodyPart.setDisposition(Part.INLINE);
			// The header is set explicitly after setText, which would otherwise mark this part as
			// text/plain.
			htmlBodyPart.setHeader("Content-Type", "text/html; charset=UTF-8");

			MimeBodyPart textBodyPart = new MimeBodyPart();
			textBodyPart.setText(textContent, "UTF-8");

			// In a multipart/alternative, parts run from least to most preferred, so HTML-capable
			// clients show the HTML part and others fall back to plain text.
			bodyMultipart.addBodyPart(textBodyPart);
			bodyMultipart.addBodyPart(htmlBodyPart);

			mainBodyPart.setContent(bodyMultipart);

			// The log is attached only when the task asks for it and the event is a job event
			// carrying a run record.
			if (task.isAddGraphLog() && event instanceof JobServerEvent) {
				MimeBodyPart zipBodyPart = null;
				JobServerEvent jobEvent = (JobServerEvent) event;
				RunRecord runRecord = jobEvent.getRunRecord();
				Path logFile = runRecordHelper.getReadableLogFile(runRecord);
				// With no readable log file, or a path without a file name, the mail goes out with
				// no attachment.
				if (logFile != null && logFile.getFileName() != null) {
					String fileName = logFile.getFileName().toString();
					String zipFileName = fileName + ".zip";
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					ZipOutputStream zos = new ZipOutputStream(baos);
					ZipUtils.addZipEntry(zos, logFile.toFile(), fileName);
					// The zip stream must be closed before the buffer is read, so the archive's
					// closing records are written into the bytes.
					zos.close();
					byte[] bytes = baos.toByteArray();
					DataSource fds = new ByteArrayDataSource(bytes, "application/zip");
					zipBodyPart = new MimeBodyPart();
					zipBodyPart.setDataHandler(new DataHandler(fds));
					// Example: a log named run.log is attached as run.log.zip, which holds one
					// entry named run.log.
					zipBodyPart.setFileName(zipFileName);
					zipBodyPart.setDescription(zipFileName);
					mainMultipart.addBodyPart(zipBodyPart);
				}
			}

			message.setContent(mainMultipart);

			message.setSentDate(DateUtils.getCurrentTime());
			message.addHeader("X-Mailer", "CloverServer");
			Transport transport = sendMail.getTransport();
			// Delivers in a single call to every TO, CC and BCC address set above.
			transport.sendMessage(message, message.getAllRecipients());

			taskLog.setResult(taskLog.getResult() + " email sent");
			taskLog.setStatus(Status.FINISHED_OK);
		} catch (Exception e) {
			log.error("Could not send e-mail", e);
			taskLog.setResult(taskLog.getResult() + " not sent; " + e.getMessage());
			taskLog.setResultDescription(Utils.stackTraceToString(e));
			taskLog.setStatus(Status.ERROR);
		} finally {
			// Released whether or not sending succeeded; it is null only if the failure came
			// before the provider was asked for it.
			if (sendMail != null) {
				sendMail.dispose();
			}
		}

	}

	@Resource
	public void setSendMailProvider(SendMailProvider sendMailProvider) {
		this.sendMailProvider = sendMailProvider;
	}

}
