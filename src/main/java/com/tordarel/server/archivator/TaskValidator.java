package com.tordarel.server.archivator;

import com.tordarel.commons.utils.EmailUtils;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.facade.api.misc.Operation;
import com.tordarel.server.library.Library;
import com.tordarel.server.persistent.EmailTemplate;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.SandboxPermission.PermissionType;
import com.tordarel.server.persistent.Task;
import com.tordarel.server.persistent.TaskExecute;
import com.tordarel.server.persistent.TaskExecuteGroovyCode;
import com.tordarel.server.persistent.TaskExecuteShellCommand;
import com.tordarel.server.persistent.TaskSendEmail;
import com.tordarel.server.persistent.TaskSendJmsMessage;
import com.tordarel.server.persistent.User;
import com.tordarel.server.security.SecurityService;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.Objects;
import java.util.Optional;

import javax.annotation.Resource;

import org.jetel.util.string.UnicodeBlanks;

/**
 * Checks the task of a schedule or an event listener before it is stored: the task must be
 * there, a job task must name a job in a sandbox its owner may execute (or in the additional
 * library), an e-mail task valid addresses, a shell task a command line, a Groovy task code or
 * a file and an owner allowed to run Groovy, a JMS task a connection.
 */
public class TaskValidator {

	private SecurityService security;
	private PersistenceService persistenceService;

	/**
	 * @param additionalLibrary a library whose sandbox the task may use besides the owner's sandboxes
	 * @return a response with an error message per problem
	 */
	public Response<Void> validate(User owner, Task task, Optional<Library> additionalLibrary) {
		Response<Void> response = new Response<>();
		if (task == null) {
			error(response, "The task is missing");
			return response;
		}
		if (task instanceof TaskExecute) {
			validateExecute(response, owner, (TaskExecute) task, additionalLibrary);
		} else if (task instanceof TaskSendEmail) {
			validateEmail(response, ((TaskSendEmail) task).getEmailTemplate());
		} else if (task instanceof TaskExecuteShellCommand) {
			if (UnicodeBlanks.isBlank(((TaskExecuteShellCommand) task).getCommandLine())) {
				error(response, "The shell command line is empty");
			}
		} else if (task instanceof TaskExecuteGroovyCode) {
			TaskExecuteGroovyCode groovy = (TaskExecuteGroovyCode) task;
			if (UnicodeBlanks.isBlank(groovy.getSourceCode()) && UnicodeBlanks.isBlank(groovy.getFilePath())) {
				error(response, "The Groovy task has neither code nor a code file");
			}
			if (owner != null && !security.hasOperation(owner, Operation.execute_groovy)) {
				error(response, "User '" + owner.getUsername() + "' is not allowed to execute Groovy code");
			}
			if (!UnicodeBlanks.isBlank(groovy.getFilePath()) && groovy.getSandboxCode() != null && owner != null
					&& !security.hasSandboxPermission(PermissionType.read, owner,
							groovy.getSandbox() != null ? groovy.getSandbox() : persistenceService.findSandboxByCode(groovy.getSandboxCode()))) {
				error(response, "User '" + owner.getUsername() + "' may not read sandbox '" + groovy.getSandboxCode() + "'");
			}
		} else if (task instanceof TaskSendJmsMessage) {
			TaskSendJmsMessage jms = (TaskSendJmsMessage) task;
			if (UnicodeBlanks.isBlank(jms.getConnectionFactoryJndi()) || UnicodeBlanks.isBlank(jms.getDestinationJndi())) {
				error(response, "The JMS task needs a connection factory and a destination");
			}
		}
		return response;
	}

	/** Validation of a task of an event listener (no additional library). */
	public Response<Void> validateTask(User owner, Task task) {
		return validate(owner, task, Optional.empty());
	}

	private void validateExecute(Response<Void> response, User owner, TaskExecute task, Optional<Library> additionalLibrary) {
		if (UnicodeBlanks.isBlank(task.getJobFile())) {
			error(response, "The task names no job file");
		}
		Sandbox sandbox = task.getSandbox();
		if (sandbox == null && UnicodeBlanks.isBlank(task.getSandboxCode())) {
			error(response, "The task names no sandbox");
			return;
		}
		String code = sandbox != null ? sandbox.getCode() : task.getSandboxCode();
		boolean inLibrary = additionalLibrary.isPresent() && Objects.equals(additionalLibrary.get().getSandboxCode(), code);
		// a task naming its sandbox only by code is checked against the sandbox of that code; an unknown code fails the check
		if (!inLibrary && owner != null && !security.hasSandboxPermission(PermissionType.execute, owner,
				sandbox != null ? sandbox : persistenceService.findSandboxByCode(code))) {
			error(response, "User '" + owner.getUsername() + "' may not execute jobs of sandbox '" + code + "'");
		}
	}

	private void validateEmail(Response<Void> response, EmailTemplate template) {
		if (template == null) {
			error(response, "The e-mail task has no e-mail template");
			return;
		}
		if (!EmailUtils.validateMultipleEmails(template.getTo(), true)) {
			error(response, "Invalid e-mail recipient(s): " + template.getTo());
		}
		if (!UnicodeBlanks.isBlank(template.getCc()) && !EmailUtils.validateMultipleEmails(template.getCc(), true)) {
			error(response, "Invalid e-mail copy recipient(s): " + template.getCc());
		}
		if (!UnicodeBlanks.isBlank(template.getBcc()) && !EmailUtils.validateMultipleEmails(template.getBcc(), true)) {
			error(response, "Invalid e-mail blind copy recipient(s): " + template.getBcc());
		}
		if (!UnicodeBlanks.isBlank(template.getSender()) && !EmailUtils.validateEmail(template.getSender(), true)) {
			error(response, "Invalid e-mail sender: " + template.getSender());
		}
	}

	private static void error(Response<Void> response, String text) {
		response.addMessage(Message.createTextMsg(Response.MessageType.error, text));
	}

	@Resource(name = "persistenceService")
	public void setPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}

	@Resource
	public void setSecurity(SecurityService security) {
		this.security = security;
	}
}
