/*
 * Archivator task entity, stored under discriminator "archivator", holding the settings for
 * deleting or archiving old records: an age threshold, an output path, and flags for including run
 * records, task logs, temp files and server run history, some with a status or task-type filter.
 * The sandbox is a nullable many-to-one link, shadowed by a non-persistent sandboxCode that
 * setSandbox keeps in step; getSandboxCode prefers that code and falls back to the linked sandbox.
 * includeProfilerRuns and includeJobLogFiles are not persisted. isIdenticTask compares every
 * persisted setting and matches sandboxes by code.
 */
package com.tordarel.server.persistent;

import com.tordarel.server.worker.commons.persistent.jaxb.ResultAdapter;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.jetel.graph.Result;

@Entity
@DiscriminatorValue("archivator")
@XmlType(name = "taskArchivator")
@XmlRootElement(name = "taskArchivator")
@XmlAccessorType(XmlAccessType.NONE)
public final class TaskArchivator extends Task implements SandboxRelated, Serializable, Cloneable {
	private static final long serialVersionUID = -3749670681739963602L;

    @XmlType(name = "archiveType", namespace = "http://tordarel.com/server/data")
    public enum ArchiveType { delete, archive };

    /**
     * The default is 60 * 24 = 1440.
     */
    @Column(name = "older_then")
    private int archiveOlderThen = 60 * 24;

    /**
     * Stored as the constant's name; the default is delete.
     */
    @Column(name = "archive_type", length = 16)
    @Enumerated(EnumType.STRING)
    private ArchiveType archiveType = ArchiveType.delete;

    @Column(name = "output_path", length = 255)
    private String outputPath;

	/**
	 * If true, runrecords are included in action.
	 */
    @Column(name = "include_runrecords", columnDefinition = "INT")
	private boolean includeRunRecords;

    /**
     * Stored by name; toString prints it only when includeRunRecords is true.
     */
    @Column(name = "runrecord_status", length = 16)
    @Enumerated(EnumType.STRING)
	private Result runRecordStatus;

	/**
	 * If true, task logs are included in action.
	 */
    @Column(name = "include_tasklogs", columnDefinition = "INT")
	private boolean includeTaskLogs;

    /**
     * toString prints this filter only when includeTaskLogs is true.
     */
    @Column(name = "task_type_to_archive", length = 16)
    @Enumerated(EnumType.STRING)
	private TaskType taskTypeToArchive;

	/**
	 * Nullable, so a task can exist without a sandbox.
	 */
	@ManyToOne
	@JoinColumn(name = "sandbox_id", nullable = true, updatable = true)
	private Sandbox sandbox;

	// this is not JPA column
	@Transient
	private String sandboxCode;

	/**
	 * Despite the column name, this holds the job file path, which setJobFile normalizes to
	 * forward slashes.
	 */
	@Column(name = "graph_id", updatable = true, length = 255)
	private String jobFile;
	
	@Column(name = "include_temp_files")
	private boolean includeTempFiles;
		
	/**
	 * Not persisted, and not compared in isIdenticTask; it is carried only through the accessors
	 * and XML.
	 */
	@Deprecated(since = "6.5")
	@Transient
	private Boolean includeProfilerRuns;
	
	@Column(name = "temp_files_runrecord_status", length = 16)
	@Enumerated(EnumType.STRING)
	private Result tempFilesRunRecordStatus;
	
	@Column(name = "include_server_run_history")
	private boolean includeServerRunHistory;
	
	/**
	 * Neither persisted nor exported to XML, and not compared in isIdenticTask.
	 */
	@Transient
	private boolean includeJobLogFiles;
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Example: id 7 with the defaults and only includeRunRecords set, with no status, gives
		// "TaskArchivator#7:delete:1440:runRecordStatus=null".
		sb.append("TaskArchivator#" + getId() + ":" + archiveType + ":" + archiveOlderThen);
		
		if (includeRunRecords) {
			sb.append(":runRecordStatus=" + runRecordStatus);
		}
		if (includeTaskLogs) {
			sb.append(":taskType=" + taskTypeToArchive);
		}
		if (includeTempFiles) {
			sb.append(":tempFilesRunRecordStatus=" + tempFilesRunRecordStatus);
		}
		
		return sb.toString();
	}

	@Override
    public TaskType getTaskType() {
	    return TaskType.archivator;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // This class declares Cloneable, so Object.clone succeeds here and Task.createCopy can
        // copy it.
        return super.clone();
    }

    /**
     * @return the archiveType
     */
    @XmlElement(required = true)
    public ArchiveType getArchiveType() {
	    // Marked required in the XML mapping.
	    return archiveType;
    }

    /**
     * @param archiveType the archiveType to set
     */
    public void setArchiveType(ArchiveType archiveType) {
	    this.archiveType = archiveType;
    }

    /**
     * @return the outputPath
     */
    @XmlElement
    public String getOutputPath() {
    	return outputPath;
    }

	/**
     * @param outputPath the outputPath to set
     */
    public void setOutputPath(String outputPath) {
    	this.outputPath = outputPath;
    }

    /**
     * @return the includeRunRecords
     */
    @XmlElement
    public boolean isIncludeRunRecords() {
    	return includeRunRecords;
    }

	/**
     * @param includeRunRecords the includeRunRecords to set
     */
    public void setIncludeRunRecords(boolean includeRunRecords) {
    	this.includeRunRecords = includeRunRecords;
    }

    /**
     * @return the runrecordStatus
     */
    @XmlElement
    @XmlJavaTypeAdapter(ResultAdapter.class)
    public Result getRunRecordStatus() {
    	// Converted for XML by ResultAdapter, as is tempFilesRunRecordStatus.
    	return runRecordStatus;
    }

	/**
     * @param runrecordStatus the runrecordStatus to set
     */
    public void setRunRecordStatus(Result runrecordStatus) {
    	this.runRecordStatus = runrecordStatus;
    }

    /**
     * @return the includeTaskLogs
     */
    @XmlElement
    public boolean isIncludeTaskLogs() {
    	return includeTaskLogs;
    }

	/**
     * @param includeTaskTypes the includeTaskLogs to set
     */
    public void setIncludeTaskLogs(boolean includeTaskTypes) {
    	this.includeTaskLogs = includeTaskTypes;
    }
    
	// empty method, always returns null
	@Deprecated
	@XmlElement(required = false)
	public String getTaskResult() {
		// Deprecated placeholder: always exports null, and setTaskResult discards what it is
		// given.
		return null;
	}

	// empty method, the value is ignored
	@Deprecated
	public void setTaskResult(String minResult) {
		// do nothing
	}

	/**
     * @return the sandboxCode
     */
    @Override
    @XmlElement
    public String getSandboxCode() {
		// An explicitly set code wins over the linked sandbox's code; if neither is present, the
		// result is null.
		if (sandboxCode != null) {
			return sandboxCode;
		}
		if (sandbox != null) {
			return sandbox.getCode();
		} else {
			return null;
		}
    }

	/**
     * @param sandboxCode the sandboxCode to set
     */
    @Override
    public void setSandboxCode(String sandboxCode) {
		// Only the transient code changes here; the sandbox link is left as it was.
		this.sandboxCode = sandboxCode;
    }

	/**
	 * @return the sandbox
	 */
	@Override
	@XmlTransient
	public Sandbox getSandbox() {
		return sandbox;
	}

	/**
	 * @param sandbox the sandbox to set
	 */
	public void setSandbox(Sandbox sandbox) {
		this.sandbox = sandbox;
		
		// Keeps the transient code matching the link: clearing the sandbox clears the code too.
		if (sandbox == null) {
			sandboxCode = null;
		} else {
			sandboxCode = sandbox.getCode();
		}
	}

	/**
	 * @return the jobFile
	 */
	@XmlElement
    public String getJobFile() {
		return jobFile;
	}

	/**
	 * @param jobFile the jobFile to set
	 */
	public void setJobFile(String jobFile) {
		if (jobFile != null) {
			// Backslashes become forward slashes; for example, "graph\a.grf" is stored as
			// "graph/a.grf".
			jobFile = jobFile.replace('\\', '/');
		}
		this.jobFile = jobFile;
	}

	/**
     * @return the archiveOlderThen
     */
    @XmlElement
    public int getArchiveOlderThen() {
    	return archiveOlderThen;
    }

	/**
     * @param archiveOlderThen the archiveOlderThen to set
     */
    public void setArchiveOlderThen(int archiveOlderThen) {
    	this.archiveOlderThen = archiveOlderThen;
    }

    /**
     * @return the taskTypeToArchive
     */
    @XmlElement
    public TaskType getTaskTypeToArchive() {
    	return taskTypeToArchive;
    }

	/**
     * @param taskTypeToArchive the taskTypeToArchive to set
     */
    public void setTaskTypeToArchive(TaskType taskTypeToArchive) {
    	this.taskTypeToArchive = taskTypeToArchive;
    }

	/**
     * @return the includeProfilerRuns
     */
    @Deprecated
    @XmlElement
    public Boolean isIncludeProfilerRuns() {
    	return includeProfilerRuns;
    }

	/**
     * @param includeProfilerRuns the includeProfilerRuns to set
     */
    @Deprecated
    public void setIncludeProfilerRuns(Boolean includeProfilerRuns) {
    	this.includeProfilerRuns = includeProfilerRuns;
    }

	/**
	 * @return the includeTempFiles
	 */
	@XmlElement
	public boolean isIncludeTempFiles() {
		return includeTempFiles;
	}

	/**
	 * @param includeTempFiles the includeTempFiles to set
	 */
	public void setIncludeTempFiles(boolean includeTempFiles) {
		this.includeTempFiles = includeTempFiles;
	}

    /**
     * @return the tempFilesRunrecordStatus
     */
    @XmlElement
    @XmlJavaTypeAdapter(ResultAdapter.class)
    public Result getTempFilesRunRecordStatus() {
    	return tempFilesRunRecordStatus;
    }

	/**
     * @param tempFilesRunRecordStatus the tempFilesRunRecordStatus to set
     */
    public void setTempFilesRunRecordStatus(Result tempFilesRunRecordStatus) {
    	this.tempFilesRunRecordStatus = tempFilesRunRecordStatus;
    }

	/**
	 * @return the includeServerRunHistory
	 */
	@XmlElement
	public boolean isIncludeServerRunHistory() {
		return includeServerRunHistory;
	}

	/**
	 * @param includeServerRunHistory the includeServerRunHistory to set
	 */
	public void setIncludeServerRunHistory(boolean includeServerRunHistory) {
		this.includeServerRunHistory = includeServerRunHistory;
	}

	@XmlTransient
	public boolean isIncludeJobLogFiles() {
		return includeJobLogFiles;
	}

	public void setIncludeJobLogFiles(boolean includeJobLogFiles) {
		this.includeJobLogFiles = includeJobLogFiles;
	}

	@Override
	protected boolean isIdenticTask(Task object) {
		if (!(object instanceof TaskArchivator)) {
			return false;
		}
		TaskArchivator task = (TaskArchivator) object;
		// Enums and Result values are compared by identity, primitives by value.
		if (archiveType != task.archiveType) {
			return false;
		}
		if (includeRunRecords != task.includeRunRecords) {
			return false;
		}
		if (includeServerRunHistory != task.includeServerRunHistory) {
			return false;
		}
		if (includeTaskLogs != task.includeTaskLogs) {
			return false;
		}
		if (includeTempFiles != task.includeTempFiles) {
			return false;
		}
		if (archiveOlderThen != task.archiveOlderThen) {
			return false;
		}
		if (runRecordStatus != task.runRecordStatus) {
			return false;
		}
		if (tempFilesRunRecordStatus != task.tempFilesRunRecordStatus) {
			return false;
		}
		if (taskTypeToArchive != task.taskTypeToArchive) {
			return false;
		}
		if (!IdentitySupport.areIdentic(outputPath, task.outputPath)) {
			return false;
		}
		if (!IdentitySupport.areIdentic(jobFile, task.jobFile)) {
			return false;
		}
		// Sandboxes match when both are null, or when both are present and their codes match; ids
		// are not compared.
		if (sandbox == null) {
			if (task.sandbox != null) {
				return false;
			}
		} else if (task.sandbox == null) {
			return false;
		} else {
			if (!IdentitySupport.areIdentic(sandbox.getCode(), task.sandbox.getCode())) {
				return false;
			}
		}

		return true;
	}

	@Override
	public String toStringComplete() {
		// appendSuper adds the base id, properties and nodeIds; includeProfilerRuns,
		// includeJobLogFiles and sandboxCode are left out.
		return new ToStringBuilder(this)
			.appendSuper(super.toStringComplete())
			.append("archiveOlderThen", archiveOlderThen)
			.append("archiveType", archiveType)
			.append("outputPath", outputPath)
			.append("includeRunRecords", includeRunRecords)
			.append("runRecordStatus", runRecordStatus)
			.append("includeTaskLogs", includeTaskLogs)
			.append("taskTypeToArchive", taskTypeToArchive)
			.append("includeTempFiles", includeTempFiles)
			.append("tempFilesRunRecordStatus", tempFilesRunRecordStatus)
			.append("includeServerRunHistory", includeServerRunHistory)
			.append("jobFile", jobFile)
			.append("sandbox", sandbox)
			.toString();
	}
}
