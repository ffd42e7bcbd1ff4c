/*
 * Abstract JPA entity for a scheduled task, stored in the single "task" table, where the task_type
 * discriminator picks the concrete subclass; for XML, only annotated members are exported, in
 * alphabetical order. The raw properties text is kept as one string and parsed only on request,
 * either into java.util.Properties through PropertiesUtils or into a TaskProperties of key/value
 * pairs plus bare lines. Copies start from a shallow clone; createTransientCopy then zeroes the id
 * and runs the makeFieldsTransient hook that subclasses may override. equals and hashCode depend
 * on the id alone, while isIdentic compares the type, node ids and properties text before handing
 * off to the subclass's isIdenticTask.
 */
package com.tordarel.server.persistent;

import com.tordarel.server.worker.commons.facade.api.IToStringComplete;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.log4j.Logger;
import org.jetel.util.property.PropertiesUtils;

@Entity
@Table(name = "task")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "task_type", discriminatorType = DiscriminatorType.STRING, length = 32)
@XmlAccessorType(XmlAccessType.NONE)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
@XmlSeeAlso({TaskArchivator.class, TaskDataManagerMaintenance.class, TaskExecute.class, TaskExecuteGroovyCode.class, TaskExecuteShellCommand.class,
    TaskHealthCheck.class, TaskKillJob.class, TaskSendEmail.class, TaskSendJmsMessage.class})
public abstract class Task implements CopySupport<Task>, IdentitySupport.IdentityTestSupport, IToStringComplete, Serializable {
	private static final long serialVersionUID = -6218843471562765437L;
	
	// Used only by getPropertiesData, to log a properties text that fails to parse.
	private static Logger log = Logger.getLogger(Task.class);
	
    @XmlType(name="taskType", namespace="http://tordarel.com/server/data")
    public enum TaskType {
        /**
         * Constants given arguments set the job and deprecated flags explicitly; here graph and
         * jobflow execution are marked as jobs and not deprecated.
         */
        email, shell_command, execute_graph(true, false),
        execute_jobflow(true, false), health_check(true, false), @Deprecated 
        execute_profiler(true, true), // deprecated, left out of getValues()
        kill_job, archivator, data_manager_maintenance, jms_message,
        groovy;
    	
    	private final boolean job;
    	private final boolean deprecated;

    	/**
    	 * Constants declared without arguments go through here, so they are neither jobs nor
    	 * deprecated.
    	 */
    	private TaskType() {
    		this(false, false);
    	}
    	
    	private TaskType(boolean job, boolean deprecated) {
    		this.job = job;
    		this.deprecated = deprecated;
    	}
    	
    	public boolean isJob() {
    		return job;
    	}
    	
    	public boolean isDeprecated() {
    		return deprecated;
    	}
    	
    	/**
    	 * Returns a new list in declaration order, without deprecated types: ten of the eleven
    	 * constants, with execute_profiler left out.
    	 */
    	public static List<TaskType> getValues() {
			return Arrays.stream(values())
    				.filter(type -> !type.isDeprecated())
    				.collect(Collectors.toList());
    	}
    }

    // Result of parsing the properties text: "key=value" lines go into the map, and lines without
    // '=' are kept whole in passedProps.
    public static class TaskProperties {
		/**
		 * A LinkedHashMap keeps keys in first-seen order; a repeated key keeps its first position
		 * but takes the later value.
		 */
		private Map<String, String> props = new LinkedHashMap<>(4);
		private List<String> passedProps = new LinkedList<>();

		public TaskProperties() {
		}

		public Map<String, String> getProperties() {
			return props;
		}

		public void setProperties(Map<String, String> props) {
			this.props = props;
		}

		public List<String> getPassedProperties() {
			return passedProps;
		}

		public void setPassedProperties(List<String> passedProps) {
			this.passedProps = passedProps;
		}

		/**
		 * Returns null, not an empty object, for null or blank text. Example: "a =
		 * 1\n#c\nFOO\nb=x=y" gives properties {a=1, b=x=y} and passed properties [FOO].
		 */
		public static TaskProperties fromString(String propertiesString) {
			if (propertiesString == null || propertiesString.trim().isEmpty())
				return null;
			
			TaskProperties tskProps = new TaskProperties();
			// The pattern splits on CRLF, a lone CR or a lone LF, so text from any platform yields
			// the same lines.
			for (String line : propertiesString.split("\\r\\n?|\\n")) {
				line = line.trim();
				// Lines are trimmed before this test, so an indented "#" still marks a comment.
				if (line.startsWith("#") || line.isEmpty()) {
					continue;
				}
				// Only the first '=' splits the line, so values may contain '='; a line "=v" gives
				// an empty key.
				int keyEnd = line.indexOf('=');
				if (keyEnd >= 0) {
					String name = line.substring(0, keyEnd).trim();
					String value = line.substring(keyEnd + 1).trim();
					tskProps.getProperties().put(name, value);
				} else {
					tskProps.getPassedProperties().add(line);
				}
			}
			return tskProps;
		}
	}

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private long id;

    /**
     * Properties text, one entry per line
     */
    @Column(name = "props", length = 1024)
    private String properties;

	/**
	 * node id if this task should be executed on particular node, null for node independent tasks
	 */
    @Column(name = "node_id", length = 64)
	private String nodeIds;

	// Read-only mirror of the discriminator column; the insertable and updatable flags leave
	// writing it to the inheritance mapping.
	@Column(name = "task_type", insertable = false, updatable = false)
	private String taskType;
	
	// Logs are joined through their task_id column and fetched lazily; this side never writes the
	// join.
	@OneToMany(fetch = FetchType.LAZY)
	@JoinColumn(name = "task_id", insertable = false, updatable = false)
	private List<TaskLog> taskLogs;

	@Override
	public String toString() {
		// hashCode is derived from the id alone, so both parts of the output change only with the
		// id.
		return "Task#" + id + "#" + hashCode();
	}
	
	@Override
	public String toStringComplete() {
		return new ToStringBuilder(this)
			.append("id", id)
			.append("properties", properties)
			.append("nodeIds", nodeIds)
			.toString();
	}

	public Task() {
    }

	public long getId() {
    	return id;
    }

	public void setId(long id) {
    	this.id = id;
    }

	/**
	 * @deprecated prefer using PropertiesUtils directly providing it with {@link #properties}
	 */
	@XmlTransient
	@Deprecated
	public Properties getPropertiesData() {
		if (properties == null)
			return null;
		// Created before the try, so a parse failure returns an empty Properties after logging,
		// while null text returns null.
		Properties props = new Properties();
		try {
			props = PropertiesUtils.parseProperties(properties);
		} catch (Exception e) {
			log.error("cannot load properties of task " + id, e);
		}
		return props;
	}

	public TaskProperties getTaskProperties() {
		// Parses the text again on every call, and yields null when the text is null or blank.
		return TaskProperties.fromString(properties);
	}

	@XmlElement
	public String getProperties() {
    	return properties;
    }

	public void setProperties(String properties) {
    	this.properties = properties;
    }

	@XmlElement
	public String getNodeIds() {
    	return nodeIds;
    }

	public void setNodeIds(String nodeIds) {
    	this.nodeIds = nodeIds;
    }

	// The type is fixed by each subclass; setTaskType below ignores its argument.
	@XmlAttribute
	abstract public TaskType getTaskType();

	/**
	 * Does nothing, the task type is given by the subclass.
	 */
	public void setTaskType(TaskType taskType) {
		// do nothing
	}

	@Override
    public Task createCopy() {
		try {
			// This is a shallow clone: collections such as taskLogs and referenced entities are
			// shared with the original. A CloneNotSupportedException is rethrown unchecked.
			return (Task) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
    }
	
	/**
	 * 
	 * @return Created copy of this object with transient identification (id set to 0) and with its "child" entities' identities 
	 * 		(or identifications) set transient.
	 */
	public Task createTransientCopy() {
		Task copy = createCopy();
		// The id is zeroed on the copy only, after cloning, so the original keeps its id.
		copy.setId(0);
		makeFieldsTransient(copy);
		return copy;
	}
	
	/**
	 * Makes identifications of all this objects (or its children's) entities transient. 
	 */
	protected void makeFieldsTransient(Task target) {
	}

	/**
     * @return the taskLogs
     */
	public List<TaskLog> getTaskLogs() {
    	return taskLogs;
    }

	/**
     * @param taskLogs the taskLogs to set
     */
	public void setTaskLogs(List<TaskLog> taskLogs) {
    	this.taskLogs = taskLogs;
    }
	
	/**
	 * @return the sandbox this task is pinned to
	 */
	public Sandbox getSandbox() {
    	// The base task has no sandbox; subclasses tied to one override this and getSandboxCode.
    	return null;
    }
	
	/**
	 * Get sandbox code of sandbox this job works with.
	 * 
	 * @return the sandbox code this task works with
	 */
	public String getSandboxCode() {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the high and low 32 bits of the id together; for example, id 5 gives 31 * 1 + 5 =
		// 36.
		result = prime * result + (int) (id ^ (id >>> 32));
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The exact class must match, so tasks of different subclasses are never equal even when
		// their ids are equal.
		if (getClass() != obj.getClass())
			return false;
		Task other = (Task) obj;
		if (id != other.id)
			return false;
		return true;
	}

	@Override
	public boolean isIdentic(IdentitySupport.IdentityTestSupport obj) {
		if (!(obj instanceof Task)) {
			return false;
		}
		Task object = (Task) obj;
		// Enum constants are compared by identity.
		if (getTaskType() != object.getTaskType()) {
			return false;
		}
		if (!IdentitySupport.areIdentic(nodeIds, object.nodeIds)) {
			return false;
		}
		if (!IdentitySupport.areIdentic(properties, object.properties)) {
			return false;
		}

		// Only after the shared fields match does the subclass compare its own settings.
		return isIdenticTask(object);
	}

	protected abstract boolean isIdenticTask(Task object);
}
