package com.tordarel.server.events.types;

import com.tordarel.server.persistent.User;

import java.util.Map;

/**
 * Event asking to send an e-mail to a user; the values for the mail template are passed to the
 * task as additional data.
 */
public class UserSendEmailEvent extends AbstractServerEvent {

	private static final long serialVersionUID = 543663111137479997L;

	private final String subject;

	public UserSendEmailEvent(User recipient, String subject, Map<String, Object> templateValues) {
		this.subject = subject;
		// The recipient becomes the event's user, and the subject serves as the triggered-by name.
		setUser(recipient);
		setTriggeredByName(subject);
		addAdditionalData(templateValues);
	}

	public String getSubject() {
		return subject;
	}

	@Override
	public String getSourceDescription() {
		// A null recipient prints as "E-mail to null: <subject>".
		return "E-mail to " + (getUser() != null ? getUser().getUsername() : null) + ": " + subject;
	}
}
