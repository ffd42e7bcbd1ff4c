/*
 * Stand-in for the ETL engine's WTarget: the definition of a data target of wrangler jobs, with
 * how records the target rejects are handled and where they are written.
 */
package org.jetel.wrangler.job.model.target;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlTransient
public abstract class WTarget extends WTargetReference {

	private static final long serialVersionUID = 1L;

	/** What a record the target cannot take does to the job. */
	public enum ErrorHandling {
		/** The job fails. */
		FAIL_JOB,
		/** The record is left out and written to the rejects file. */
		SKIP_INVALID_RECORD,
		/** The record is left out silently. */
		IGNORE_ERRORS
	}

	/** Directory of rejects files of targets that are not files themselves. */
	static final String REJECTS_DIR = "data-out/";
	static final String REJECTS_SUFFIX = "_rejects.csv";

	@XmlAttribute
	private String name;
	@XmlAttribute
	private ErrorHandling errorHandling = ErrorHandling.FAIL_JOB;

	protected WTarget() {
	}

	protected WTarget(String name) {
		this.name = name;
	}

	@Override
	public boolean isLoaded() {
		return true;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ErrorHandling getErrorHandling() {
		return errorHandling;
	}

	public void setErrorHandling(ErrorHandling errorHandling) {
		this.errorHandling = errorHandling;
	}

	/** Whether the target writes a file (then {@link #asFileTarget()} gives it). */
	public boolean isFileBased() {
		return this instanceof WFileTarget;
	}

	/** This target as a file target, or null when it is not one. */
	public WFileTarget asFileTarget() {
		return isFileBased() ? (WFileTarget) this : null;
	}

	/** The path of the file rejected records are written to, relative to the sandbox. */
	public String getRawRejectsFilePath() {
		return REJECTS_DIR + name + REJECTS_SUFFIX;
	}
}
