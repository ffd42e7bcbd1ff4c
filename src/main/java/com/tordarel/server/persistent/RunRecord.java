/*
 * Holds one job run as a JPA entity mapped to run_record and as a JAXB element named execution, so
 * the same object is both stored in the database and written out as XML. Rich values such as the
 * tracking graph, wrangler tracking, input parameters and dictionaries sit in transient fields and
 * reach the database only through text columns of serialized, zipped, Base64-encoded bytes. The
 * getters decode those columns lazily through deserialize and cache the result, while
 * serializeTracking encodes tracking back before saving. Error texts are cut to their column
 * widths when set, identity rests on the generated id alone, and runs link into a tree through
 * parent and root ids plus an in-memory child list.
 */
package com.tordarel.server.persistent;

import com.tordarel.commons.crypt.Base64;
import com.tordarel.server.job.wrangler.WranglerTracking;
import com.tordarel.server.persistent.jaxb.JobParameterAdapter;
import com.tordarel.server.utils.LogUtils;
import com.tordarel.server.utils.Serialization;
import com.tordarel.server.utils.ZipUtils;
import com.tordarel.server.worker.commons.facade.api.IToStringComplete;
import com.tordarel.server.worker.commons.persistent.TrackingGraph;
import com.tordarel.server.worker.commons.persistent.jaxb.DatetimeAdapter;
import com.tordarel.server.worker.commons.persistent.jaxb.ResultAdapter;
import com.tordarel.server.worker.commons.utils.DateUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.log4j.Logger;
import org.hibernate.annotations.Type;
import org.jetel.graph.JobType;
import org.jetel.graph.Result;
import org.jetel.graph.dictionary.DictionaryValuesContainer;

/**
 * RunRecord
 *
 * Table that contains data about graph execution.
 * - start time, stop time & executed graph file
 * - data tracking of executed job encoded by Base64
 * - data of input parameters (job & graph)
 * - links to sandbox executed graph is stored at
 *
 */
@Entity
@Table(name = "run_record")
@XmlRootElement(name = "execution")
@XmlType(name = "execution")
@XmlAccessorType(XmlAccessType.NONE)
public final class RunRecord implements CopySupport<RunRecord>, IToStringComplete, Serializable {

	/**
	 * Stored by name in the execution_type column and exposed in XML under its own schema type.
	 */
	@XmlType(name = "executionType", namespace = "http://etl-vendor.example/server/data")
	public static enum ExecutionType {STANDALONE, MASTER, PARTITION_WORKER, UNKNOWN}

	private static final long serialVersionUID = -8188463461078560647L;

	/**
	 * Each error limit matches the length of its column, so truncate keeps values within what the
	 * database accepts.
	 */
	private static final int ERR_MSG_LENGTH = 1024;
	private static final int ERR_EXCEPTION_LENGTH = 32000;
	private static final int ERR_NODE_LENGTH = 128;
	private static final int ERR_NODE_TYPE_LENGTH = 128;

    /**
     * Shared by deserialize and serializeTracking, which log failures here instead of throwing
     * them.
     */
    private static Logger log = Logger.getLogger(RunRecord.class);

	/**
	 * The generator assigns the id on first save; until then it stays 0, which isPersistent and
	 * equals both depend on.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private long id;

	/**
	 * node that executes this run
	 */
	@Column(name = "node_id", updatable = false, length = 64, nullable = false)
	private String nodeId;
	
	@Column(name = "graph_id", updatable = false, length = 255)
	private String jobFile;
	
    @Column(name = "graph_version", length = 255)
    private String graphVersion;
    
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "submit_time", updatable = false, nullable = false)
    private Date submitTime;
	
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "start_time")
    private Date startTime;		// eventually store date_time when graph was actually started
	
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "stop_time")
    private Date stopTime;		// eventually store date_time when graph was actually stopped
	
    /**
     * Starts as N_A so a fresh record never has a null status, which the not-null column and
     * getStartTime both require.
     */
    @Column(name = "final_status", length = 24, nullable = false)
    @Enumerated(EnumType.STRING)
	private Result status = Result.N_A;		// intial status of graph 
	

	@Column(name = "log_location", length = 1024)
	private String logLocation;
	
	@Lob
	@Column(name = "err_exception", length = 32000)
	@Type(type = "org.hibernate.type.TextType")
	private String errException;
	
	@Column(name = "err_message", length = ERR_MSG_LENGTH)
	private String errMessage;
	
	@Column(name = "err_node", length = ERR_NODE_LENGTH)
	private String errNode;
	
	@Column(name = "err_node_type", length = ERR_NODE_TYPE_LENGTH)
	private String errNodeType;
	
	/**
	 * Only sandboxId is stored; the Sandbox object is set in memory by setSandbox and is null on a
	 * record loaded from the database until someone sets it.
	 */
	@Transient
	private Sandbox sandbox = null;

	@Column(name = "sandbox_id", nullable = true, updatable = false)
	private Long sandboxId = null;		// reference to Sandbox
	
	@Transient
	private TrackingGraph trackingGraph;	// tracking graph serialized during serialization
	
	@Transient
	private WranglerTracking wranglerTracking;	// wrangler tracking serialized during serialization
	
	/**
	 * One column serves both kinds of tracking: jobType decides whether it is read back as a
	 * TrackingGraph or a WranglerTracking.
	 */
	@Lob
	@Column(name = "tracking_binary", nullable = true, length = 64000)
	@Type(type="org.hibernate.type.TextType")
	private String trackingBinary;
	
	@Transient
	private Map<String, JobParameter> parametersIn;	// parameters (incoming) supplied when this run is executed
	
	@Lob
	@Column(name = "parameters_in_binary", nullable = true, length = 64000) 
	@Type(type="org.hibernate.type.TextType")
	private String parametersInBinary;	// incoming parameters - serialized, encoded

	@Transient
	private DictionaryValuesContainer dictionaryIn;	// dictionary supplied when this run is executed
	
	@Lob
	@Column(name = "dictionary_in_binary", nullable = true, length = 64000) 
	@Type(type="org.hibernate.type.TextType")
	private String	dictionaryInBinary;	// incoming dictionary - serialized, encoded
	
	@Transient
	private DictionaryValuesContainer dictionaryOut;	// dictionary with changes
	
	@Lob
	@Column(name = "dictionary_out_binary", nullable = true, length = 64000) 
	@Type(type="org.hibernate.type.TextType")
	private String	dictionaryOutBinary;	// outcoming dictionary - serialized, encoded
	
	/**
	 * The boolean is mapped onto an integer column, so it is stored as a number rather than a
	 * native boolean.
	 */
	@Column(name = "has_children", columnDefinition="INT", nullable = false)
	private boolean hasChildren = false;
	
	/**
	 * Kept in memory only; the database holds the tree through parentRunId and rootRunId on the
	 * child rows.
	 */
	@Transient
	private List<RunRecord> children = null;
	
	@Column(name = "parent_run_id", nullable = true, updatable = false)
	private Long parentRunId = null;
	
	@Column(name = "root_run_id", nullable = true, updatable = false)
	private Long rootRunId = null;
	
	@Column(name = "execution_type", length = 32)
	@Enumerated(EnumType.STRING)
	private ExecutionType executionType;

	@Column(name = "job_type", length = 32)
	@Enumerated(EnumType.STRING)
	private JobType jobType;
	
	@Column(name = "execution_group", nullable = true, updatable = false, length = 255)
	private String executionGroup;
	
	@Column(name = "execution_label", nullable = true, updatable = true, length = 255)
	private String executionLabel;
	
	@Column(name = "run_on_worker", nullable = false, updatable = true)
	private boolean runOnWorker;
	
	/**
	 * Transient for both JPA and Java serialization, so after either round trip only userId
	 * remains.
	 */
	@Transient
	private transient User user;	// nb: NOT PERSITENT
	
	@Column(name = "user_id", nullable = false, updatable = false)
	private Long userId;
	
	@Transient
	private HttpInvocationRecord httpInvocationRecord;

    @XmlElement(name = "runId")
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
	

	@XmlElement
	public String getJobFile() {
		return jobFile;
	}

	public void setJobFile(String jobFile) {
		this.jobFile = jobFile;
	}

	@Deprecated
	@XmlElement
	public String getGraphId() {
		return getJobFile();
	}

	@Deprecated
	public void setGraphId(String jobFile) {
		setJobFile(jobFile);
	}


	@XmlElement
	@Deprecated
	public String getGraphVersion() {
		return graphVersion;
	}

	@Deprecated
	public void setGraphVersion(String graphVersion) {
		this.graphVersion = graphVersion;
	}


	@XmlElement
    @XmlSchemaType(name = "dateTime")
    @XmlJavaTypeAdapter(DatetimeAdapter.class)
	public Date getSubmitTime() {
		return submitTime;
	}

	public void setSubmitTime(Date submitTime) {
		this.submitTime = submitTime;
	}
	

	@XmlElement
    @XmlSchemaType(name = "dateTime")
    @XmlJavaTypeAdapter(DatetimeAdapter.class)
	public Date getStartTime() {
		// A stored start time always wins; otherwise a stopped run shows its submit time, except
		// an UNKNOWN run with no input parameters, which yields null. For example, FINISHED_OK
		// with no start time returns submitTime.
		if (startTime != null) {
			return startTime;
		} else if (status.isStop() && (status != Result.UNKNOWN || getParametersIn() != null)) {		// stopped run without start time falls back to submit time
			return submitTime;
		} else {
			return null;
		}
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}
	
	/**
	 * @return raw start time, as stored in database
	 */
	public Date getStartTimeRaw() {
		return startTime;
	}

	@XmlElement
    @XmlSchemaType(name = "dateTime")
    @XmlJavaTypeAdapter(DatetimeAdapter.class)
	public Date getStopTime() {
		return stopTime;
	}

	@XmlElement
	public long getDuration() {
		// Uses getStartTime, not the raw field, so a stopped run without a start time is measured
		// from its submit time.
		return DateUtils.getDurationMs(getStartTime(), getStopTime());
	}

	@XmlElement
	public String getDurationString() {
		return DateUtils.getDurationString(getStartTime(), getStopTime());
	}
	
	public void setStopTime(Date stopTime) {
		this.stopTime = stopTime;
	}

	@XmlTransient
	@Deprecated
	public String getLogLocation() {
		return logLocation;
	}
	
	@Deprecated
	public void setLogLocation(String logLocation) {
		this.logLocation = logLocation;
	}

    @XmlElement
	public String getSandboxCode() {
		if (sandbox != null) {
			return sandbox.getCode();
		} else {
			return null;	// sandbox is not referenced
		}
	}

	@XmlTransient
	public Sandbox getSandbox() {
		return sandbox;
	}

	public void setSandbox(Sandbox sandbox) {
		this.sandbox = sandbox;
		// Keeps the stored id in step with the object; callers pass a non-null sandbox since its
		// id is read directly.
		this.sandboxId = sandbox.getId();
	}

	@XmlTransient
	public Long getSandboxId() {
		return sandboxId;
	}

	public void setSandboxId(Long sandboxId) {
		this.sandboxId = sandboxId;
	}
	
    @XmlElement(name = "tracking")
	public TrackingGraph getTrackingGraph() {
    	// Wrangler jobs share trackingBinary but hold a different type, so this getter returns
    	// null for them rather than casting.
    	if (jobType == JobType.WRANGLER_JOB) {
    		return null;
    	} else {
    		if (trackingGraph == null) {
    			// Decoded once and cached; if the column is empty or cannot be decoded, the result
    			// stays null and the next call tries again.
    			trackingGraph = (TrackingGraph)deserialize(trackingBinary);
    		}
    		return trackingGraph;
    	}
	}

	public void setTrackingGraph(TrackingGraph trackingGraph) {
		this.trackingGraph = trackingGraph;
	}

	public WranglerTracking getWranglerTracking() {
		// Any other job type, including a null jobType, is refused because trackingBinary would
		// then hold a TrackingGraph.
		if (jobType != JobType.WRANGLER_JOB) {
			throw new IllegalStateException("Wrangler tracking is only available for wrangler jobs");
		}
		if (wranglerTracking == null) {
			wranglerTracking = (WranglerTracking) deserialize(trackingBinary);
		}
		return wranglerTracking;
	}

	public void setWranglerTracking(WranglerTracking wranglerTracking) {
		this.wranglerTracking = wranglerTracking;
	}

	@XmlTransient
	public String getTrackingBinary() {
		return trackingBinary;
	}

    @Deprecated
    @XmlTransient
	public Result getFinalStatus() {
		return status;
	}

    @XmlElement
    @XmlJavaTypeAdapter(ResultAdapter.class)
    public Result getStatus() {
        return status;
    }


	public void setStatus(Result status) {
		this.status = status;
	}

	@XmlTransient
    public boolean isRunOnWorker() {
		return runOnWorker;
	}

	public void setRunOnWorker(boolean runOnWorker) {
		this.runOnWorker = runOnWorker;
	}

	@XmlElement(name = "runOnWorker") 
	public Boolean getRunOnWorkerElement() {
		return this.runOnWorker;
	}

	public void setRunOnWorkerElement(Boolean value) {
		// null values are ignored
		if (value != null) {
			this.runOnWorker = value.booleanValue();
		}
	}

	@XmlElement
	public String getErrException() {
		return errException;
	}

	public void setErrException(String exception) {
		// The suffix depends on jobType at the time of the call, so setting the job type first
		// gives the matching marker.
		this.errException = truncate(exception, ERR_EXCEPTION_LENGTH, LogUtils.getTruncatedMessage(jobType));
	}
	
	@XmlElement
	public String getErrNode() {
		return errNode;
	}

	public void setErrNode(String node) {
		this.errNode = truncate(node, ERR_NODE_LENGTH, "");
	}
	
	@XmlElement
	public String getErrNodeType() {
		return errNodeType;
	}

	public void setErrNodeType(String nodeType) {
		this.errNodeType = truncate(nodeType, ERR_NODE_TYPE_LENGTH, "");
	}
	
	@XmlElement
	public String getErrMessage() {
		return errMessage;
	}

	public void setErrMessage(String message) {
		this.errMessage = truncate(message, ERR_MSG_LENGTH, LogUtils.getTruncatedMessage(jobType));
	}

	/**
	 * Cuts over-long text to maxLength minus the suffix length minus one, then appends the suffix.
	 * For example 2000 characters, limit 1024 and a 10-character suffix keep 1013 characters and
	 * end at 1023; with an empty suffix and limit 128 the result is 127 characters. Null and short
	 * values pass through unchanged.
	 */
	private static String truncate(String value, int maxLength, String suffix) {
		if (value != null && value.length() > maxLength) {
			return value.substring(0, maxLength - (suffix != null ? suffix.length() : 0) - 1) + suffix;
		} else {
			return value;
		}
	}

    @XmlTransient
    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
        // Passing null clears the object but leaves the previous userId in place.
        if (user != null) {
        	this.userId = user.getId();
        }
    }
    
    @XmlTransient
    public Long getUserId() {
        return this.userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

	@XmlElement
	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}
	
	@XmlTransient
	public boolean isHasChildren() {
		return hasChildren;
	}

	public void setHasChildren(boolean hasChildren) {
		this.hasChildren = hasChildren;
	}
	
	@XmlElement
	public Long getParentRunId() {
		return parentRunId;
	}

	public void setParentRunId(Long parentRunId) {
		this.parentRunId = parentRunId;
	}

	@XmlElement
	public Long getRootRunId() {
		return rootRunId;
	}

	public void setRootRunId(Long rootRunId) {
		this.rootRunId = rootRunId;
	}


	@Override
	public String toString() {
		// Short form for logs; the sandbox appears through its own toString, and errors and times
		// are omitted.
		return "RunRecord#" + id + " " + jobType + " " + executionType + " " + status + " " + nodeId + "/" + sandbox + "/" + jobFile + " parent:" + parentRunId;
	}

	@Override
	public String toStringComplete() {
		return new ToStringBuilder(this)
				.append("id", id)
				.append("nodeId", nodeId)
				.append("jobFile", jobFile)
				.append("graphVersion", graphVersion)
				.append("submitTime", submitTime)
				.append("startTime", startTime)
				.append("stopTime", stopTime)
				.append("status", status)
				.append("errException", errException)
				.append("errMessage", errMessage)
				.append("errNode", errNode)
				.append("errNodeType", errNodeType)
				.append("sandboxId", sandboxId)
				.append("hasChildren", hasChildren)
				.append("parentRunId", parentRunId)
				.append("rootRunId", rootRunId)
				.append("executionType", executionType)
				.append("executionGroup", executionGroup)
				.append("executionLabel", executionLabel)
				.append("userId", userId)
				.append("runOnWorker", runOnWorker)
				.toString();
	}
	
    @XmlTransient
	public boolean isPersistent() {
		// True once the generator has assigned an id, since unsaved records keep the default 0.
		return id > 0;
	}

	@XmlElement
	public ExecutionType getExecutionType() {
		return executionType;
	}

	public void setExecutionType(ExecutionType executionType) {
		this.executionType = executionType;
	}

	@XmlTransient
	public JobType getJobType() {
		return jobType;
	}

	public void setJobType(JobType jobType) {
		this.jobType = jobType;
	}
	
    @XmlElement(name = "jobType")
	public String getJobTypeString() {
		JobType jobType = this.jobType;
		// XML exposes the job type as its enum name, while getJobType itself stays out of the
		// output.
		return (jobType == null ? null : jobType.name());
	}
	
	public void setJobTypeString(String jobTypeName) {
		// An unknown name throws IllegalArgumentException and a null name throws
		// NullPointerException, as Enum.valueOf does.
		this.jobType = JobType.valueOf(jobTypeName);
	}

	@XmlElement
	public String getExecutionGroup() {
		return executionGroup;
	}

	public void setExecutionGroup(String executionGroup) {
		this.executionGroup = executionGroup;
	}

	@XmlElement
	public String getExecutionLabel() {
		return executionLabel;
	}

	public void setExecutionLabel(String executionLabel) {
		this.executionLabel = executionLabel;
	}

    public void setChildren(List<RunRecord> children) {
		this.children = children;
	}
    
    public void addChild(RunRecord record) {
    	if (record == null) {
    		return;
    	}
    	
        // Locks the record only while the list is created, so two concurrent first calls cannot
        // each install their own list.
        synchronized (this) {
            if (children == null) {
                children = new ArrayList<>();   // initialize to std. list
            }
        }
        
        // Lookup and change happen under the list's lock. Since equality uses only id, two records
        // with the same id, including two unsaved ones at id 0, count as the same child and the
        // newer one takes its slot.
        synchronized (children) {
        	if (children.contains(record)) {	// replace the existing entry with the new one
        		int indexOf = children.indexOf(record);
        		children.set(indexOf, record);
        	} else {
        		children.add(record);
        	}
		}
	}

	@XmlTransient
	public List<RunRecord> getChildren() {
		return children;
	}
	
	@Override
	public RunRecord createCopy() {
		try {
			// Starts from a field-by-field clone, then replaces mutable parts below; sandbox,
			// user, the HTTP record and the encoded strings stay shared with the original.
			RunRecord record = (RunRecord) super.clone();
			
			if (trackingGraph != null) {
				record.setTrackingGraph(trackingGraph.createCopy());
			}
			if (wranglerTracking != null) {
				record.setWranglerTracking(wranglerTracking.createCopy());
			}
			
			record.setSubmitTime(CopyUtil.copyDate(submitTime));
			record.setStartTime(CopyUtil.copyDate(startTime));
			record.setStopTime(CopyUtil.copyDate(stopTime));
			
			// Calling the getter rather than reading the field forces lazy decoding first, so the
			// copy gets a duplicated container even when only the binary column was loaded.
			DictionaryValuesContainer dictionaryIn = getDictionaryIn();
			if (dictionaryIn != null) {
				record.setDictionaryIn(dictionaryIn.duplicate());
			}
			
			DictionaryValuesContainer dictionaryOut = getDictionaryOut();
			if (dictionaryOut != null) {
				record.setDictionaryOut(dictionaryOut.duplicate());
			}
			
			// The getter decodes parameters first, so the copy receives a decoded map rather than
			// having to decode the shared binary again.
			record.setParametersIn(CopyUtil.copyMap(getParametersIn()));
			record.setChildren(CopyUtil.copyList(children));
			
			return record;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}
	
	@XmlTransient
	public String getParametersInBinary() {
		return parametersInBinary;
	}

	public void setParametersInBinary(String parametersInBinary) {
		// Sizes of 64000 or more are refused up front to match the column length, so the largest
		// accepted value is 63999 characters.
		if (parametersInBinary != null && parametersInBinary.length() >= 64000) {
			throw new IllegalArgumentException("Parameters IN data cannot be stored in DB. Unsupported size:" + parametersInBinary.length());
		}
		this.parametersInBinary = parametersInBinary;
	}

	@XmlElement(name = "jobParameters")
	@XmlJavaTypeAdapter(JobParameterAdapter.class)
	@SuppressWarnings("unchecked")
	public Map<String, JobParameter> getParametersIn() {
		if (parametersIn == null) {
			Object deserialize = deserialize(parametersInBinary);
			Map<String, JobParameter> map = new HashMap<String, JobParameter>();
			// Older stored maps may hold plain values; each such value is wrapped into a
			// JobParameter using its toString as the value and default flags.
			if (deserialize != null && deserialize instanceof Map) {
				for (Map.Entry<String, Object> entry : ((Map<String, Object>)deserialize).entrySet()) {
					JobParameter value = null;
					if (entry.getValue() instanceof JobParameter) {
						value = (JobParameter) entry.getValue();
					} else {
						value = new JobParameter(entry.getKey(), entry.getValue().toString(), false, false, false, null, null);	// default value
					}
					map.put(entry.getKey(), value);
				}
			}
			// An empty result is not cached, so the field stays null and later calls decode the
			// column again; callers see null rather than an empty map.
			if (!map.isEmpty()) {
				this.parametersIn = map;
			}
		}

		return parametersIn;
	}

	public void setParametersIn(Map<String, JobParameter> parametersIn) {
		this.parametersIn = parametersIn;
	}


	@XmlTransient
	public String getDictionaryInBinary() {
		return dictionaryInBinary;
	}

	public void setDictionaryInBinary(String dictionaryInBinary) {
		if (dictionaryInBinary != null && dictionaryInBinary.length() >= 64000) {
			throw new IllegalArgumentException("Dictionary IN data cannot be stored in DB. Unsupported size:" + dictionaryInBinary.length());
		}
		this.dictionaryInBinary = dictionaryInBinary;
	}
	
	@XmlTransient
	public DictionaryValuesContainer getDictionaryIn() {
		// Decoded on first access and cached; a null or undecodable column leaves the field null,
		// so later calls try again.
		if (dictionaryIn == null) { // lazy init
			dictionaryIn = (DictionaryValuesContainer)deserialize(dictionaryInBinary);
		}
		return dictionaryIn;
	}

	public void setDictionaryIn(DictionaryValuesContainer dictionaryIn) {
		this.dictionaryIn = dictionaryIn;
	}


	@XmlTransient
	public String getDictionaryOutBinary() {
		return dictionaryOutBinary;
	}


	public void setDictionaryOutBinary(String dictionaryOutBinary) {
		if (dictionaryOutBinary != null && dictionaryOutBinary.length() >= 64000) {
			throw new IllegalArgumentException("Dictionary OUT data cannot be stored in DB. Unsupported size:" + dictionaryOutBinary.length());
		}
		this.dictionaryOutBinary = dictionaryOutBinary;
	}

	@XmlTransient
	public DictionaryValuesContainer getDictionaryOut() {
		if (dictionaryOut == null) { // lazy init
			dictionaryOut = (DictionaryValuesContainer)deserialize(dictionaryOutBinary);
		}
		return dictionaryOut;
	}

	public void setDictionaryOut(DictionaryValuesContainer dictionaryOut) {
		this.dictionaryOut = dictionaryOut;
	}

	@XmlElement
	public HttpInvocationRecord getHttpContextRecord() {
		return httpInvocationRecord;
	}

	public void setHttpContextRecord(HttpInvocationRecord httpInvocationRecord) {
		this.httpInvocationRecord = httpInvocationRecord;
	}

	/**
	 * Reverses the storage encoding: Base64 text to bytes, unzip, then Java deserialization. Null
	 * input gives null; an unzip failure is logged and the still-zipped bytes go on to
	 * deserialization, and a deserialization failure is logged and returns null, so callers never
	 * see an exception.
	 */
	private Object deserialize(String binary) {
        Serializable result = null;
        byte[] bytes = null;
        
        if (binary != null) {
            bytes = Base64.decode(binary);
        }
        
        if (bytes != null) {
            try {
                bytes = ZipUtils.unzipBytes(bytes);
            } catch (Exception e) {
                log.error("RunRecord #" + getId() + " cannot unzip data");
            }
            try {
                result = Serialization.toObject(bytes);
            } catch (Exception e) {
                log.error("RunRecord #" + getId() + " cannot deserialize data");
            }
        }
        
        return result;
	}
	
	/**
	 * serialize tracking (graph or wrangler) into trackingBinary
	 */
	public void serializeTracking() {
        // creating database tracking for the graph
        try {
        	Object tracked = null;
    		// When both kinds of tracking are set, the graph tracking wins and the wrangler
    		// tracking is not stored.
    		if (trackingGraph != null) {
    			tracked = trackingGraph;
    		} else if (wranglerTracking != null) {
    			tracked = wranglerTracking;
    		}

            // With no tracking in memory the existing trackingBinary is left as it is rather than
            // cleared.
            if (tracked != null) {
            	// Serializes, zips, then Base64-encodes, the exact reverse of deserialize, so the
            	// text column can hold binary data.
            	trackingBinary = Base64.encodeBytes(ZipUtils.zipBytes(Serialization.toByteArray((Serializable)tracked)));
            }
        } catch (Throwable e) {
            log.error("Cannot create tracking for RunRecord:" + getId(), e);
        }		
	}

	public boolean isWasStarted() {
		// No start time, even after the submit-time fallback, means the run never started.
		if (getStartTime() == null) {
			return false;
		} else if (getStopTime() != null) {
			// For a stopped run, only stored input parameters or a graph tracking count as
			// evidence that it started; a wrangler job contributes nothing here, since
			// getTrackingGraph returns null for it.
			return getParametersIn() != null || getTrackingGraph() != null;
		} else {
			// A run with a start time and no stop time is treated as started, that is still
			// running.
			return true;
		}
	}
	
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id into an int by XOR of its halves; for id 5 this gives 31 + 5 = 36,
        // so equal ids always hash equally.
        result = prime * result + (int) (id ^ (id >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof RunRecord))
            return false;
        RunRecord other = (RunRecord) obj;
        // Only the id decides equality, so a loaded copy and an in-memory copy of the same run are
        // equal whatever their other fields hold.
        if (id != other.id)
            return false;
        return true;
    }

}
