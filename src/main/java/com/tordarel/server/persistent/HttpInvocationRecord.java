/*
 * Persists one handled HTTP call as a JPA entity and writes it to XML through JAXB; only the
 * getters marked @XmlElement are written, because field access is switched off. It keeps the
 * request method, URI, client address, response status, error text and the job parameters gathered
 * for the call. The run and user objects live only in transient fields, and their setters copy the
 * ids into the mapped run_record_id and user_id columns, so set the object form before the entity
 * is saved.
 */
package com.tordarel.server.persistent;

import com.tordarel.server.cluster.model.StartTimeRecord;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.hibernate.annotations.BatchSize;

@Entity
@Table(name = "http_invocation_record")
@XmlType(name = "httpInvocationRecord")
@XmlAccessorType(value = XmlAccessType.NONE)
public class HttpInvocationRecord extends StartTimeRecord {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;
	
	/**
	 * Parameters load eagerly with the record, in batches of 32 owners at a time, and the foreign
	 * key sits on each parameter's httpContextRecord field. Removing a parameter from this list
	 * deletes its row, because orphanRemoval is on.
	 */
	@OneToMany(cascade={CascadeType.ALL, CascadeType.REMOVE}, fetch=FetchType.EAGER, orphanRemoval=true, mappedBy="httpContextRecord")
	@BatchSize(size=32)
	private List<RestJobParameterRecord> restJobParameterRecord = new ArrayList<>();
	
	/** Do not use! Only for runId replacement in serialization! */
	@Transient
	private RunRecord runRecord;
	
	/**
	 * updatable=false means the run id is written only on insert, so later changes made through
	 * setRunId or setRunRecord stay in memory and are never flushed.
	 */
	@Column(name = "run_record_id", insertable=true, updatable=false)
	private Long runId;
	
	@Column(name = "status_code")
	private Integer statusCode;

	@Column(name = "reason_phrase", length = 64)
	private String reasonPhrase;

	@Column(name = "method", length = 8)
	private String method;

	@Column(name = "uri", length = 2048)
	private String uri;
	
	/**
	 * A nullable wrapper: isParametersParsed turns null into false, while
	 * getParametersParsedElement returns the raw value, so the XML can leave the element out.
	 */
	@Column(name = "parsed_parameters")
	private Boolean parametersParsed;
	
	@Column(name = "client_ip")
	private String clientIP;
	
	@Column(name = "save_run_record", nullable=true)
	@Enumerated(EnumType.STRING)
	private SaveRunRecord saveRunRecord;
	
	/** Can be null. */
	@Transient
	private User user;
	
	/**
	 * Holds a name set directly or copied in by setUser, and getUsername uses the live user object
	 * before it uses this field.
	 */
	@Transient
	private String userName;
	
	@XmlType(name = "saveRunRecord", namespace = "http://tordarel.com/server/data")
	public enum SaveRunRecord {
		UNUSED,
		ENABLED,
		DISABLED;
	}
	
	@Column(name = "user_id")
	private Long userId;
	
	@Column(name = "data_service_job_id")
	private Long dataServiceJobId;
	
	@Column(name = "job_executed")
	private boolean jobExecuted;

	@Column(name = "err_message", length = 1024)
	private String errMessage;

	/**
	 * Constructor
	 */
	public HttpInvocationRecord() {
		// New records start as UNUSED rather than null, so the column is filled unless a caller
		// clears it.
		this.saveRunRecord = SaveRunRecord.UNUSED;
	}
	
	/* GETTERS / SETTERS */
	
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@XmlTransient
	public Long getRunId() {
		return runId;
	}
	
	@XmlTransient
	@Deprecated
	public RunRecord getRunRecord() {
		return runRecord;
	}

	/**
	 * Keeps the id column in step with the object: a null run, or one whose id is zero or below
	 * (such as an unsaved run), clears runId, and a run with id 42 sets runId to 42.
	 */
	public void setRunRecord(RunRecord runRecord) {
		this.runRecord = runRecord;
		if (runRecord == null || runRecord.getId() <= 0) {
			this.runId = null;
		} else {
			this.runId = runRecord.getId();	
		}
	}

	public void setRunId(Long runId) {
		this.runId = runId;
	}

	@XmlElement
	public Integer getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(Integer statusCode) {
		this.statusCode = statusCode;
	}

	@XmlElement
	public String getReasonPhrase() {
		return reasonPhrase;
	}

	public void setReasonPhrase(String reasonPhrase) {
		this.reasonPhrase = reasonPhrase;
	}

	@XmlElement
	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	@XmlElement
	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}
	
	@XmlElement(name = "parameter")
	@XmlElementWrapper(name = "restJobParameters")
	public List<RestJobParameterRecord> getRestJobParameterRecord() {
		return restJobParameterRecord;
	}
	public void setRestJobParameterRecord(List<RestJobParameterRecord> restJobParameterRecord) {
		this.restJobParameterRecord = restJobParameterRecord;
	}

	/**
	 * The XML form goes through the Boolean element accessors below, which keep null apart from
	 * false.
	 */
	public boolean isParametersParsed() {
		/* If attribute is null, returned value is false. */
		return Boolean.TRUE.equals(parametersParsed);
	}

	public void setParametersParsed(boolean parametersParsed) {
		this.parametersParsed = parametersParsed;
	}

	@XmlElement(name = "parametersParsed")
	public Boolean getParametersParsedElement() {
		return parametersParsed;
	}

	public void setParametersParsedElement(Boolean parametersParsed) {
		this.parametersParsed = parametersParsed;
	}

	@XmlElement
	public String getClientIP() {
		return clientIP;
	}

	public void setClientIP(String clientIP) {
		this.clientIP = clientIP;
	}

	@XmlElement
	public SaveRunRecord getSaveRunRecord() {
		return saveRunRecord;
	}

	public void setSaveRunRecord(SaveRunRecord saveRunRecord) {
		this.saveRunRecord = saveRunRecord;
	}

	/**
	 * Example: if user's name is "a" and userName holds "b", this returns "a". With no user it
	 * returns "b", which may be null.
	 */
	@XmlElement
	public String getUsername() {
		if (user != null) {
			return user.getUsername();
		} else {
			return userName;
		}
	}

	/** Use {@link #setUser(User)} for setting user's ID and name. */
	public void setUsername(String userName) {
		this.userName = userName;
	}
	
	public User getUser() {
		return user;
	}

	/**
	 * Passing null clears only the transient object, and userId and userName keep their earlier
	 * values, so getUsername then returns the stored name.
	 */
	public void setUser(User user) {
		this.user = user;
		if (user != null) {
			this.userId = user.getId();
			this.userName = user.getUsername();
		}
	}
	
	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}
	
	public Long getDataServiceJobId() {
		return dataServiceJobId;
	}

	public void setDataServiceJobId(Long dataServiceJobId) {
		this.dataServiceJobId = dataServiceJobId;
	}

	@XmlElement
	public boolean isJobExecuted() {
		return jobExecuted;
	}

	public void setJobExecuted(boolean jobExecuted) {
		this.jobExecuted = jobExecuted;
	}
	
	@XmlElement
	public String getErrMessage() {
		return errMessage;
	}

	public void setErrMessage(String errMessage) {
		this.errMessage = errMessage;
	}

}
