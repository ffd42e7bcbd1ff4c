package com.tordarel.server.web.gui.task;

import com.tordarel.commons.utils.EmailUtils;
import com.tordarel.server.mail.SendMailProvider;
import com.tordarel.server.persistent.AbstractEventListener.EventSourceType;
import com.tordarel.server.persistent.EmailTemplate;
import com.tordarel.server.persistent.Task;
import com.tordarel.server.persistent.TaskSendEmail;
import com.tordarel.server.web.gui.HtmlTextConverter;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;

import org.jetel.util.string.UnicodeBlanks;

/**
 * Editor for the Send e-mail task. It offers stored e-mail patterns that fit the event source of
 * the current listener and fills the task's template from the chosen one.
 */
public class SendEmailTaskEditor extends TaskEditor {

	/**
	 * Maps a pattern name to the event source types it may be offered for. The notification
	 * patterns are registered with empty sets, and isEventSourceAllowed decides what an empty set
	 * means.
	 */
	private static Map<String, Set<EventSourceType>> eventSourceTypesByPattern = new HashMap<String, Set<EventSourceType>>();
	
	static {
		eventSourceTypesByPattern.put("graph finished", EnumSet.of(EventSourceType.graph, EventSourceType.jobflow));
		eventSourceTypesByPattern.put("task failed", EnumSet.of(EventSourceType.task));
		eventSourceTypesByPattern.put("dataServiceNotificationFailure", Collections.<EventSourceType>emptySet());
		eventSourceTypesByPattern.put("dataServiceNotificationSingleFailure", Collections.<EventSourceType>emptySet());
		eventSourceTypesByPattern.put("dataServiceNotificationWorking", Collections.<EventSourceType>emptySet());
		eventSourceTypesByPattern.put("scheduleListenerNotificationFailure", Collections.<EventSourceType>emptySet());
		eventSourceTypesByPattern.put("scheduleListenerNotificationSingleFailure", Collections.<EventSourceType>emptySet());
		eventSourceTypesByPattern.put("scheduleListenerNotificationWorking", Collections.<EventSourceType>emptySet());
		eventSourceTypesByPattern.put("userLockoutNotification", Collections.<EventSourceType>emptySet());
		eventSourceTypesByPattern.put("userWelcomeEmail", Collections.<EventSourceType>emptySet());
		eventSourceTypesByPattern.put("passwordChangedNotification", Collections.<EventSourceType>emptySet());
		eventSourceTypesByPattern.put("passwordChangeIsRequiredNotification", Collections.<EventSourceType>emptySet());

	}
	
	/**
	 * Only "graph finished" and "task failed" get a label here; any other matching pattern name
	 * maps to a null label in the combo.
	 */
	private Map<String, String> patternNames = new HashMap<String, String>();

	/**
	 * Creates new task (Send e-mail).
	 */
	@Override
	protected Task createTask() {
		return createSendEmailTask();
	}
	
	/**
	 * Creates new task (Send e-mail) and sets the first matching pattern.
	 */
	protected TaskSendEmail createSendEmailTask() {
		// Must come before patternId is set below, or the selection chosen for the new task would
		// be cleared again.
		resetState();

		TaskSendEmail task = new TaskSendEmail();

		EmailTemplate template;

		// select a matching pattern for the event
		List<EmailTemplate> matchingPatterns = getMatchingPatterns();
		if (!matchingPatterns.isEmpty()) {
			// there is at least one matching pattern - select the first one
			template = matchingPatterns.get(0).createCopy();

			// select the matching pattern in the combo
			this.patternId = template.getLongId();
		} else {
			// there is no matching pattern - create a new empty template
			template = new EmailTemplate();
		}

		// copy the template to the task
		task.setEmailTemplate(copyTemplate(null, template));

		// A graph log can only be attached for graph or jobflow events, so this default is false
		// for every other source.
		task.setAddGraphLog(isLogFileAvailable());

		return task;
	}

	/**
	 * Called when the user changes the pattern selection comboBox.
	 */
	public void emailPatternChanged(ValueChangeEvent e) {
		// A null value clears the selection without touching the template. Any value that is not a
		// Long is reported as an error and leaves both selection and template unchanged.
		if (e.getNewValue() == null) {
			this.patternId = null;
		} else if (e.getNewValue() instanceof Long) {
			this.patternId = (Long) e.getNewValue();
		} else {
			messagesBean.addMessage(Message.createTextMsg(MessageType.error, "Invalid value for email pattern ID of class: "
					+ e.getNewValue().getClass()));
			return;
		}

		// 0 is the "no template" entry that getEmailPatternsList puts first, so choosing it resets
		// the task to an empty template. An ID not among the matching patterns applies nothing.
		if (patternId != null && patternId != 0) {
			List<EmailTemplate> patterns = getMatchingPatterns();
			for (EmailTemplate pattern : patterns) {
				if (patternId == pattern.getId()) {
					applyTemplate(pattern);
					break;
				}
			}
		} else {
			applyTemplate(new EmailTemplate());
		}
	}
	
	/**
	 * Runs after the toggle has been flipped. Plain text is generated from the HTML only when the
	 * section is being shown and the text is blank, so text the user typed is kept.
	 */
	public String actionToggleTextContent() {
		if(textContentDisplayed) {
			TaskSendEmail task = (TaskSendEmail) currentTask;
			if(UnicodeBlanks.isBlank(task.getEmailTemplate().getTextContent())) {
				// populate the plain text content, if it is empty
				task.getEmailTemplate().setTextContent(HtmlTextConverter.htmlToText(task.getEmailTemplate().getHtmlContent()));
			}
		}
		
		return null;
	}
	
	/**
	 * Unlike the toggle, this always overwrites the plain text with text derived from the current
	 * HTML.
	 */
	public String actionParseHtml() {
		TaskSendEmail task = (TaskSendEmail) currentTask;
		task.getEmailTemplate().setTextContent(HtmlTextConverter.htmlToText(task.getEmailTemplate().getHtmlContent()));
		return null;
	}
	
	//----------------------------- PERSISTED STATE -------------------------
	
	/*
	 * The following properties belong to the persisted state of the backing bean.
	 * They are preserved in JSF session between requests.
	 * All other fields must not be set during handler method calls.
	 * All private fields NOT belonging to the persisted state must be transient.
	 */
	
	/**
	 * Id of the email pattern selected in the combo.
	 */
	private Long patternId;
	
	/**
	 * True, if the extended params of the message are shown.
	 */
	private boolean extendedParamsDisplayed;
	
	/**
	 * True, if the plain text content of the message is shown.
	 */
	private boolean textContentDisplayed;
	
	//----------------------------- SPRING FIELDS ---------------------------
	
	protected SendMailProvider sendMailProvider;
	
	//----------------------------- OTHER FIELDS ----------------------------
	
	private static String NO_TEMPLATE_LABEL = "label_task_email_notemplate";
	
	private static String JOB_TEMPLATE_LABEL = "label_task_email_template_job";
	
	private static String TASK_TEMPLATE_LABEL = "label_task_email_template_task";

	/**
	 * Cached List of available email patterns.
	 */
	private transient List<EmailTemplate> allEmailPatterns = null;
	
	//-----------------------------------------------------------------------
	
	public List<SelectItem> getEmailPatternsList() {
		if(patternNames.isEmpty()) {
			patternNames.put("graph finished", getMessage2(JOB_TEMPLATE_LABEL));
			patternNames.put("task failed", getMessage2(TASK_TEMPLATE_LABEL));
		}
		
		List<SelectItem> selectItemList = new ArrayList<SelectItem>();
		// Without an event source type nothing can match, so the list is empty and the "no
		// template" entry is not added either.
		if (controllerContext.getEventSourceType() == null) {
			return selectItemList;
		}
		List<EmailTemplate> patterns = getMatchingPatterns();
		for (EmailTemplate pattern : patterns) {
			String label = patternNames.get(pattern.getName());
			selectItemList.add(new SelectItem(pattern.getId(), label));
		}
		// The 0L entry is added only when at least one pattern matches. emailPatternChanged treats
		// ID 0 as "apply an empty template".
		if (!selectItemList.isEmpty()) {
			selectItemList.add(0, new SelectItem(0L, getMessage2(NO_TEMPLATE_LABEL)));
		}
		return selectItemList;
	}

	public List<EmailTemplate> getAllEmailPatterns() {
		// Fetched once and then reused. The field is transient, so the list is loaded again after
		// the bean is deserialized.
		if(allEmailPatterns == null) {
			allEmailPatterns = serverFacade.getEmailPatternsList(loginController.getSessionToken());
		}
		return allEmailPatterns;
	}

	public Long getEmailPatternId() {
		return patternId;
	}

	public void setEmailPatternId(Long patternId) {
		this.patternId = patternId;
	}

	public String getEmailHtmlContent() {
		TaskSendEmail task = (TaskSendEmail) currentTask;
		return task.getEmailTemplate().getHtmlContent();
	}

	public void setEmailHtmlContent(String emailHtmlContent) {
		TaskSendEmail task = (TaskSendEmail) currentTask;
		task.getEmailTemplate().setHtmlContent(emailHtmlContent);
	}

	public String getEmailTextContent() {
		TaskSendEmail task = (TaskSendEmail) currentTask;
		return task.getEmailTemplate().getTextContent();
	}

	public void setEmailTextContent(String emailTextContent) {
		TaskSendEmail task = (TaskSendEmail) currentTask;
		task.getEmailTemplate().setTextContent(emailTextContent);
	}

	/**
	 * @return the extendedParamsDisplayed
	 */
	public boolean isEmailExtendedParamsDisplayed() {
		return extendedParamsDisplayed;
	}

	/**
	 * @param extendedParamsDisplayed the extendedParamsDisplayed to set
	 */
	public void setEmailExtendedParamsDisplayed(boolean extendedParamsDisplayed) {
		this.extendedParamsDisplayed = extendedParamsDisplayed;
	}
	
	/**
	 * @return the textContentDisplayed
	 */
	public boolean isEmailTextContentDisplayed() {
		return textContentDisplayed;
	}

	/**
	 * @param textContentDisplayed the textContentDisplayed to set
	 */
	public void setEmailTextContentDisplayed(boolean textContentDisplayed) {
		this.textContentDisplayed = textContentDisplayed;
	}

	@Override
	public Response<Void> prepareTaskDataForPersistence() {
		Response<Void> response = super.prepareTaskDataForPersistence();

		TaskSendEmail task = (TaskSendEmail) currentTask;
		EmailTemplate template = task.getEmailTemplate();
		
		// The provider may adjust the sender based on the recipients. When it returns null, the
		// sender resolved earlier is kept.
		String sender = sendMailProvider.getEmailSender(template.getSender(), template.getTo());
		if (sender != null) {
			template.setSender(sender);
		}
		
		return response;
	}

	public boolean isLogFileAvailable() {
	    if (controllerContext.getEventSourceType() == null) {
	    	return false;
	    }
	    return	EventSourceType.graph == controllerContext.getEventSourceType() ||
	    		EventSourceType.jobflow == controllerContext.getEventSourceType();
	}
	
	/**
	 * @return all email patterns matching the event source type of the current event listener
	 */
	private List<EmailTemplate> getMatchingPatterns() {
		List<EmailTemplate> matchingPatterns = new ArrayList<EmailTemplate>();
		if (controllerContext.getEventSourceType() == null) {
			return matchingPatterns;
		}
		List<EmailTemplate> allPatterns = getAllEmailPatterns();
		for (EmailTemplate pattern : allPatterns) {
			if (matchesEventSource(pattern, controllerContext.getEventSourceType())) {
				matchingPatterns.add(pattern);
			}
		}
		return matchingPatterns;
	}
	
	private boolean matchesEventSource(EmailTemplate pattern, EventSourceType eventSource) {
		return isEventSourceAllowed(eventSourceTypesByPattern, pattern.getName(), eventSource);
	}

	/**
	 * Apply the supplied template to the current task.
	 */
	private void applyTemplate(EmailTemplate template) {
		EmailTemplate targetObj = ((TaskSendEmail) currentTask).getEmailTemplate();
		EmailTemplate newTemplate = copyTemplate(targetObj, template);
		
		// apply the new template to the task object
		((TaskSendEmail) currentTask).setEmailTemplate(newTemplate);
	}

	/**
	 * Copies applicable attributes of the given email template to its target.
	 * 
	 * @param targetObj template whose ID is kept, or null
	 * @param templateObj template to copy
	 * @return new object that reflects all changes
	 */
	private EmailTemplate copyTemplate(EmailTemplate targetObj, EmailTemplate templateObj) {
		// The result is always a new object. setPattern(false) keeps the task's copy from being
		// treated as a pattern itself. Keeping the target's ID means that saving updates the
		// task's existing template instead of adding a new one.
		EmailTemplate newObj = templateObj.createCopy();
		
		// resolve and set sender email
		newObj.setSender(resolveSender(templateObj));

		newObj.setPattern(false);
		
		if (targetObj != null) {
			// copy the ID from target, must not override this
			newObj.setId(targetObj.getId());
		} else {
			newObj.setId(0);
		}
		
		return newObj;
	}

	/**
	 * Falls back in this order: the template's own sender, then the configured clover.smtp.sender
	 * if it is a valid address, then the template's "to" address, and finally null if all of these
	 * are blank.
	 */
	private String resolveSender(EmailTemplate template) {
		// use the sender email from template if available
		if (! UnicodeBlanks.isBlank(template.getSender())) {
			return template.getSender();
		}
		
		// use the default email sender from configuration if available
		String defaultSenderEmail = serverFacade.getConfigProperties().get("clover.smtp.sender");
		if (! UnicodeBlanks.isBlank(defaultSenderEmail) && EmailUtils.validateEmail(defaultSenderEmail, false)) {
			return defaultSenderEmail;
		}

		// if all else fails, use the 'to' email
		return ! UnicodeBlanks.isBlank(template.getTo()) ? template.getTo() : null;
	}
	
	/**
	 * Resets all the persisted state fields of this backing bean.
	 */
	private void resetState() {
		// These fields live in the JSF session, so without this reset a new task would inherit the
		// combo selection and panel states of the last one edited.
		this.patternId = null;
		this.extendedParamsDisplayed = false;
		this.textContentDisplayed = false;
	}
	
	@Resource
	public void setSendMailProvider(SendMailProvider sendMailProvider) {
		this.sendMailProvider = sendMailProvider;
	}
	
}
