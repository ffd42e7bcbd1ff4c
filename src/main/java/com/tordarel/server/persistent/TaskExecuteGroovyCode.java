/*
 * Persists a Groovy task that holds either inline source code or a sandbox file path with its
 * encoding. The sandbox is kept both as an entity link and as a transient code string, so a task
 * can name its sandbox by code before the entity is set. getSandboxCode prefers that string, and
 * setSandbox keeps the two in step. getCodeDescription gives a short label, and isIdenticTask
 * compares the source code, the path, the encoding and the sandbox code.
 */
package com.tordarel.server.persistent;

import java.io.Serializable;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.hibernate.annotations.Type;

/**
 * Task running Groovy code, given in the task or in a file of a sandbox.
 */
@Entity
@DiscriminatorValue("groovy")
@XmlType(name = "taskExecuteGroovyCode")
@XmlAccessorType(XmlAccessType.NONE)
public class TaskExecuteGroovyCode extends Task implements SandboxRelated, Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	@Column(name = "source_code")
	@Lob
	@Type(type = "org.hibernate.type.TextType")
	private String sourceCode;

	@Column(name = "file_path", length = 1024)
	private String filePath;

	/**
	 * This default holds only until a setter call; setFileEncoding(null) replaces it with null.
	 */
	@Column(name = "file_encoding", length = 64)
	private String fileEncoding = "UTF-8";

	@ManyToOne(optional = true)
	@JoinColumn(name = "sandbox_id", nullable = true)
	private Sandbox sandbox;

	/**
	 * Not stored in the database; it is only filled by setSandboxCode or setSandbox.
	 */
	@Transient
	private String sandboxCode;

	@XmlElement
	public String getSourceCode() {
		return sourceCode;
	}

	public void setSourceCode(String sourceCode) {
		this.sourceCode = sourceCode;
	}

	@XmlElement
	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	@XmlElement
	public String getFileEncoding() {
		return fileEncoding;
	}

	public void setFileEncoding(String fileEncoding) {
		this.fileEncoding = fileEncoding;
	}

	/**
	 * @return the explicitly set sandbox code (e.g. from XML), else the code of the sandbox
	 */
	@Override
	@XmlElement
	public String getSandboxCode() {
		if (sandboxCode != null) {
			return sandboxCode;
		}
		return sandbox != null ? sandbox.getCode() : null;
	}

	@Override
	public void setSandboxCode(String sandboxCode) {
		// Does not touch the sandbox link, so the code and the entity may differ until setSandbox
		// is called.
		this.sandboxCode = sandboxCode;
	}

	@Override
	@XmlTransient
	public Sandbox getSandbox() {
		return sandbox;
	}

	/**
	 * Sets the sandbox; the cached sandbox code follows it.
	 */
	public void setSandbox(Sandbox sandbox) {
		this.sandbox = sandbox;
		this.sandboxCode = sandbox == null ? null : sandbox.getCode();
	}

	/**
	 * @return what the task runs: the file path, or the first line of the code
	 */
	public String getCodeDescription() {
		// A non-empty path wins even when source code is also set; an empty path falls through to
		// the code.
		if (filePath != null && !filePath.isEmpty()) {
			return filePath;
		}
		if (sourceCode == null) {
			return "";
		}
		// Trimming first drops leading blank lines. For "\n  println 'a'\nprintln 'b'" the label
		// is "println 'a' ...", while a one-line script is returned whole, trimmed.
		String code = sourceCode.trim();
		int eol = code.indexOf('\n');
		return eol < 0 ? code : code.substring(0, eol).trim() + " ...";
	}

	@Override
	public TaskType getTaskType() {
		return TaskType.groovy;
	}

	@Override
	protected boolean isIdenticTask(Task task) {
		if (!(task instanceof TaskExecuteGroovyCode)) {
			return false;
		}
		TaskExecuteGroovyCode other = (TaskExecuteGroovyCode) task;
		// The sandbox is compared by code through getSandboxCode, so a task holding only a code
		// string matches one linked to a sandbox with that same code.
		return IdentitySupport.areIdentic(sourceCode, other.sourceCode)
				&& IdentitySupport.areIdentic(filePath, other.filePath)
				&& IdentitySupport.areIdentic(fileEncoding, other.fileEncoding)
				&& IdentitySupport.areIdentic(getSandboxCode(), other.getSandboxCode());
	}
}
