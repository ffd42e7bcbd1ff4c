/*
 * Persists a shell command task and exports it as XML. It holds a command line, a working
 * directory and a timeout, and the identity check compares all three.
 */
package com.tordarel.server.persistent;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Task running an operating system command; the timeout is in milliseconds (0 = none).
 */
@Entity
@DiscriminatorValue("shell_command")
@XmlType(name = "taskExecuteShellCommand")
@XmlAccessorType(XmlAccessType.NONE)
public class TaskExecuteShellCommand extends Task {

	private static final long serialVersionUID = 1L;

	/**
	 * The column allows 4000 characters; the setter stores the value as given, without cutting it.
	 */
	@Column(name = "command_line", length = 4000)
	private String commandLine;

	@Column(name = "working_directory", length = 1024)
	private String workingDirectory;

	/**
	 * A primitive long, so a new task starts at 0 and the value can never be null.
	 */
	@Column(name = "timeout")
	private long timeout;

	@XmlElement
	public String getCommandLine() {
		return commandLine;
	}

	public void setCommandLine(String commandLine) {
		this.commandLine = commandLine;
	}

	@XmlElement
	public String getWorkingDirectory() {
		return workingDirectory;
	}

	public void setWorkingDirectory(String workingDirectory) {
		this.workingDirectory = workingDirectory;
	}

	@XmlElement
	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	@Override
	public TaskType getTaskType() {
		return TaskType.shell_command;
	}

	@Override
	protected boolean isIdenticTask(Task task) {
		if (!(task instanceof TaskExecuteShellCommand)) {
			return false;
		}
		TaskExecuteShellCommand other = (TaskExecuteShellCommand) task;
		// Strings are compared through IdentitySupport.areIdentic and the timeout with ==, since a
		// primitive cannot be null.
		return IdentitySupport.areIdentic(commandLine, other.commandLine)
				&& IdentitySupport.areIdentic(workingDirectory, other.workingDirectory)
				&& timeout == other.timeout;
	}
}
