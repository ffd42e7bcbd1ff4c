/*
 * Persists an e-mail task and exports it as XML. It holds an owned e-mail template plus a flag to
 * add the graph log, and the identity check compares both.
 */
package com.tordarel.server.persistent;

import java.io.Serializable;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Task sending an e-mail made from its e-mail template.
 */
@Entity
@DiscriminatorValue("email")
@XmlType(name = "taskSendEmail")
@XmlAccessorType(XmlAccessType.NONE)
public class TaskSendEmail extends Task {

	private static final long serialVersionUID = 1L;

	/**
	 * CascadeType.ALL with orphanRemoval makes the task own its template. The template is saved
	 * and deleted with the task, and a replaced template row is deleted.
	 */
	@OneToOne(optional = true, cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinColumn(name = "email_template_id", nullable = true)
	private EmailTemplate emailTemplate;

	/**
	 * The boolean maps to an INT column, so the database holds it as a number rather than as a
	 * boolean type.
	 */
	@Column(name = "add_graph_log", columnDefinition = "INT")
	private boolean addGraphLog;

	@XmlElement
	public EmailTemplate getEmailTemplate() {
		return emailTemplate;
	}

	public void setEmailTemplate(EmailTemplate emailTemplate) {
		this.emailTemplate = emailTemplate;
	}

	@XmlElement
	public boolean isAddGraphLog() {
		return addGraphLog;
	}

	public void setAddGraphLog(boolean addGraphLog) {
		this.addGraphLog = addGraphLog;
	}

	@Override
	public TaskType getTaskType() {
		return TaskType.email;
	}

	@Override
	protected boolean isIdenticTask(Task task) {
		if (!(task instanceof TaskSendEmail)) {
			return false;
		}
		TaskSendEmail other = (TaskSendEmail) task;
		// Templates are compared through IdentitySupport.areIdentic and the primitive flag with
		// ==.
		return IdentitySupport.areIdentic(emailTemplate, other.emailTemplate)
				&& addGraphLog == other.addGraphLog;
	}
}
