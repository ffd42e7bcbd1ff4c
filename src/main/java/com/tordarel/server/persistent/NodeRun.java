/*
 * Persists one run of a server node: which node it is, when it started, shut down and last passed
 * a self-check, its current status, the resources and software versions it reported, and its URLs.
 * Every field is marshalled to XML directly, while JPA handles the generated id, optimistic
 * locking through an integer version and the columns written only on insert. createCopy returns a
 * copy whose Date fields are independent of the original's.
 */
package com.tordarel.server.persistent;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Version;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@Entity
@Table(name = "node_run")
@XmlRootElement(name = "nodeRun")
@XmlType(name = "nodeRun")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class NodeRun implements Serializable, Cloneable {

	private static final long serialVersionUID = 7894463431078760647L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private long id;

	/**
	 * updatable=false makes the JPA provider write this column on insert and leave it out of
	 * updates; the same holds for the startup time, version strings, timezone, HTTP URL and
	 * cluster flag below.
	 */
	@Column(name = "node_id", updatable = false, length = 64)
	private String nodeId;

	@Column(name = "last_node_status_id")
	private Long lastNodeStatusId;

	/**
	 * Stored as the enum constant's name in at most 32 characters, so renaming a constant stops
	 * existing rows from being read back.
	 */
	@Column(name = "status", length = 32, nullable = false)
	@Enumerated(EnumType.STRING)
	private NodeStatus.Status status;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "selfcheck_time")
	private Date selfCheckTime;

	/**
	 * Required and written only on insert, so a later setStartupTime on a managed entity does not
	 * reach the database.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "startup_time", updatable = false, nullable = false)
	private Date startupTime;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "shutdown_time")
	private Date shutdownTime;

	/**
	 * The resource fields are boxed and nullable, so null stays distinct from a reported 0.
	 */
	@Column(name = "available_cpus", nullable = true)
	private Integer availableCpus;

	@Column(name = "available_memory_heap", nullable = true)
	private Long availableMemoryHeap;

	@Column(name = "available_memory_nonheap", nullable = true)
	private Long availableMemoryNonHeap;

	@Column(name = "available_tmpspace", nullable = true)
	private Long availableTmpSpace;

	@Column(name = "clover_version", updatable = false, length = 255)
	private String cloverVersion;

	@Column(name = "java_version", updatable = false, length = 255, nullable = false)
	private String javaVersion;

	@Column(name = "jdbc_driver_name", updatable = false, length = 255)
	private String jdbcDriverName;

	@Column(name = "jdbc_driver_version", updatable = false, length = 255)
	private String jdbcDriverVersion;

	@Column(name = "timezone", updatable = false, length = 64)
	private String timezone;

	@Column(name = "http_url", updatable = false, length = 255)
	private String httpUrl;

	/**
	 * Unlike httpUrl, this URL may change after insert.
	 */
	@Column(name = "async_url", length = 255)
	private String asyncUrl;

	@Column(name = "cluster_enabled", nullable = false, updatable = false)
	private boolean clusterEnabled;

	/**
	 * The JPA provider increments this on each update and rejects an update whose version no
	 * longer matches the row, so a copy holding an older version cannot overwrite newer data.
	 */
	@Version
	@Column(name = "optlock", updatable = true)
	private Integer version;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Long getLastNodeStatusId() {
		return lastNodeStatusId;
	}

	public void setLastNodeStatusId(Long lastNodeStatusId) {
		this.lastNodeStatusId = lastNodeStatusId;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public NodeStatus.Status getStatus() {
		return status;
	}

	public void setStatus(NodeStatus.Status status) {
		this.status = status;
	}

    public Date getSelfCheckTime() {
        return selfCheckTime;
    }

    public void setSelfCheckTime(Date date) {
        this.selfCheckTime = date;
    }

    public Date getStartupTime() {
        return startupTime;
    }

    public void setStartupTime(Date startupTime) {
        this.startupTime = startupTime;
    }

    public Date getShutdownTime() {
        return shutdownTime;
    }

    public void setShutdownTime(Date shutdownTime) {
        this.shutdownTime = shutdownTime;
    }

    public Integer getAvailableCpus() {
        return availableCpus;
    }

    public void setAvailableCpus(Integer availableCpus) {
        this.availableCpus = availableCpus;
    }

    public Long getAvailableMemoryHeap() {
        return availableMemoryHeap;
    }

    public void setAvailableMemoryHeap(Long availableMemoryHeap) {
        this.availableMemoryHeap = availableMemoryHeap;
    }

    public Long getAvailableMemoryNonHeap() {
        return availableMemoryNonHeap;
    }

    public void setAvailableMemoryNonHeap(Long availableMemoryNonHeap) {
        this.availableMemoryNonHeap = availableMemoryNonHeap;
    }

    public Long getAvailableTmpSpace() {
        return availableTmpSpace;
    }

    public void setAvailableTmpSpace(Long availableTmpSpace) {
        this.availableTmpSpace = availableTmpSpace;
    }

    public String getCloverVersion() {
        return cloverVersion;
    }

    public void setCloverVersion(String cloverVersion) {
        this.cloverVersion = cloverVersion;
    }

    public String getJavaVersion() {
        return javaVersion;
    }

    public void setJavaVersion(String javaVersion) {
        this.javaVersion = javaVersion;
    }

    public String getHttpUrl() {
        return httpUrl;
    }

    public void setHttpUrl(String httpUrl) {
        this.httpUrl = httpUrl;
    }

    public String getAsyncUrl() {
        return asyncUrl;
    }

    public void setAsyncUrl(String asyncUrl) {
        this.asyncUrl = asyncUrl;
    }

    public String getJdbcDriverName() {
        return jdbcDriverName;
    }

    public void setJdbcDriverName(String jdbcDriverName) {
        this.jdbcDriverName = jdbcDriverName;
    }

    public String getJdbcDriverVersion() {
        return jdbcDriverVersion;
    }

    public void setJdbcDriverVersion(String jdbcDriverVersion) {
        this.jdbcDriverVersion = jdbcDriverVersion;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public boolean isClusterEnabled() {
        return clusterEnabled;
    }

    public void setClusterEnabled(boolean clusterEnabled) {
        this.clusterEnabled = clusterEnabled;
    }

    public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

    @Override
    public String toString() {
        // For id 7, node n1 and no status or check time yet this gives NodeRun[#7 n1 null
        // checked:null].
        return "NodeRun[#" + id + " " + nodeId + " " + status + " checked:" + getSelfCheckTime() + "]";
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // super.clone() succeeds because the class is Cloneable; it copies field references, so
        // without the steps below the copy would share the original's Date objects.
        final NodeRun copy = (NodeRun) super.clone();
        // clone mutable fields
        if (getSelfCheckTime() != null) {
            copy.setSelfCheckTime(new Date(getSelfCheckTime().getTime()));
        }
        if (getStartupTime() != null) {
            copy.setStartupTime(new Date(getStartupTime().getTime()));
        }
        if (getShutdownTime() != null) {
            copy.setShutdownTime(new Date(getShutdownTime().getTime()));
        }
        return copy;
    }

    public NodeRun createCopy() {
        try {
            // Object.clone throws CloneNotSupportedException only for classes that are not
            // Cloneable, so the exception is wrapped and callers need no try block.
            return (NodeRun) clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

}
