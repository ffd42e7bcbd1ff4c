/*
 * Persistent and XML-bound data service: a sandbox job file with an owner, access switches, an SSL
 * configuration and a health configuration, plus the health-monitor state it exposes through
 * Trigger. Several references are held twice, as a stored id or entity and as a transient name
 * used in XML (sandbox code, owner username, SSL config name). setSandbox and setOwner keep each
 * pair in step, and the getters fall back from the name to the object. isFailing and hasWarning
 * derive status from enabled, state and changeToFailure. isIdentic compares content by these
 * names, while equals and hashCode use the id only.
 */
package com.tordarel.server.persistent;

import com.tordarel.server.healthmonitor.TriggerKey;
import com.tordarel.server.worker.commons.facade.api.IToStringComplete;

import java.io.Serializable;
import java.time.Instant;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Data service: a job file (.rjob) of a sandbox published as an HTTP endpoint. It is a
 * {@link Trigger} watched by the health monitor; the name of a data service is its job file.
 */
@Entity
@Table(name = "data_service_job")
@XmlRootElement(name = "dataService")
@XmlType(name = "dataService", propOrder = { "longId", "sandboxCode", "jobFile", "ownerUsername", "enabled", "publicAccess", "saveRunRecord",
		"dataAppEnabled", "sslConfigName", "healthConfiguration", "alertLevel" })
@XmlAccessorType(XmlAccessType.NONE)
public class DataServiceJob implements CopySupport<DataServiceJob>, IdentitySupport.IdentityTestSupport, Trigger, SandboxRelated, IToStringComplete, Serializable, Cloneable {

	private static final long serialVersionUID = 2204383906419117251L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private long id;

	@ManyToOne(optional = false)
	@JoinColumn(name = "sandbox_id", nullable = false)
	private Sandbox sandbox;

	// Transient XML value. It is set on its own by setSandboxCode, or derived from the sandbox by
	// setSandbox.
	@Transient
	private String sandboxCode;

	@Column(name = "graph_id", length = 255, nullable = false)
	private String jobFile;

	@Column(name = "owner_id")
	private Long ownerId;

	// Neither stored nor serialized. Only ownerId is persisted; the User object is set through
	// setOwner.
	@Transient
	private transient User owner;

	@Transient
	private String ownerUsername;

	// This and the next three switches are stored as INT. A new data service starts enabled, with
	// the other switches off.
	@Column(name = "enabled_switch", columnDefinition = "INT", nullable = false)
	private boolean enabled = true;

	@Column(name = "public_access", columnDefinition = "INT", nullable = false)
	private boolean publicAccess;

	@Column(name = "save_run_record", columnDefinition = "INT", nullable = false)
	private boolean saveRunRecord;

	@Column(name = "data_app_enabled", columnDefinition = "INT", nullable = false)
	private boolean dataAppEnabled;

	@Column(name = "ssl_config_id")
	private Long sslConfigId;

	/** name of the SSL configuration, for XML (ids differ between servers) */
	@Transient
	private String sslConfigName;

	// Together with changeToSuccess, resetTime and state, this is the health state the Trigger
	// interface reads and writes.
	@Column(name = "change_to_failure")
	private Instant changeToFailure;

	@Column(name = "change_to_success")
	private Instant changeToSuccess;

	@Column(name = "reset_time")
	private Instant resetTime;

	// New data services start WORKING, so they are neither failing nor warned about until the
	// state is changed.
	@Column(name = "state", nullable = false)
	@Enumerated(EnumType.STRING)
	private State state = State.WORKING;

	/** written on insert; later changes go through the health state update, see DataServiceJobState */
	@Column(name = "optlock", insertable = true, updatable = false)
	private long version;

	// One configuration per data service, loaded with it and deleted when replaced or when the
	// data service is deleted.
	@OneToOne(optional = false, cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
	@JoinColumn(name = "health_configuration_id", nullable = false)
	private HealthConfiguration healthConfiguration;

	// Inverse side: the monitors own the link through their dataServices field, so changing this
	// set alone is not written to the database.
	@ManyToMany(mappedBy = "dataServices")
	private Set<Monitor> monitors;

	// New data services start at MEDIUM.
	@Column(name = "alert_level", length = 32, nullable = false)
	@Enumerated(EnumType.STRING)
	private AlertLevel alertLevel = AlertLevel.MEDIUM;

	@Override
	public long getId() {
		return id;
	}

	@Override
	public void setId(long id) {
		this.id = id;
	}

	@XmlElement(name = "id")
	public Long getLongId() {
		return id;
	}

	public void setLongId(Long longId) {
		this.id = longId == null ? 0 : longId;
	}

	@Override
	@XmlTransient
	public Sandbox getSandbox() {
		return sandbox;
	}

	public void setSandbox(Sandbox sandbox) {
		// Keeps the code in step so getSandboxCode and XML agree. A null sandbox clears the code
		// as well.
		this.sandbox = sandbox;
		this.sandboxCode = sandbox == null ? null : sandbox.getCode();
	}

	@Override
	@XmlElement
	public String getSandboxCode() {
		// A code set directly wins over the sandbox's code, and with neither the result is null.
		// Example: after setSandboxCode("a") on a job whose sandbox has code "b", this returns
		// "a".
		if (sandboxCode != null) {
			return sandboxCode;
		}
		return sandbox != null ? sandbox.getCode() : null;
	}

	@Override
	public void setSandboxCode(String sandboxCode) {
		this.sandboxCode = sandboxCode;
	}

	@XmlElement
	public String getJobFile() {
		return jobFile;
	}

	/**
	 * Backslashes become forward slashes.
	 */
	public void setJobFile(String jobFile) {
		// Example: reports\sales.rjob is stored as reports/sales.rjob, so the same path written
		// with either separator gives the same name and the same isIdentic result.
		this.jobFile = jobFile != null ? jobFile.replace('\\', '/') : null;
	}

	/**
	 * @return the job file, which names the data service
	 */
	@Override
	public String getName() {
		// Same value as getJobFile. setName goes through setJobFile, so names get the same slash
		// conversion.
		return jobFile;
	}

	public void setName(String name) {
		setJobFile(name);
	}

	public Long getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(Long ownerId) {
		this.ownerId = ownerId;
	}

	@XmlTransient
	public User getOwner() {
		return owner;
	}

	/**
	 * Sets the owner together with the persisted owner id and the owner name used in XML.
	 */
	public void setOwner(User owner) {
		this.owner = owner;
		// A null owner clears only the User object; ownerId and ownerUsername keep their previous
		// values.
		if (owner != null) {
			this.ownerId = owner.getId();
			this.ownerUsername = owner.getUsername();
		}
	}

	@XmlElement
	public String getOwnerUsername() {
		// Falls back to the owner's own username when no name was set. Returns null when neither
		// is present.
		if (ownerUsername == null && owner != null) {
			return owner.getUsername();
		}
		return ownerUsername;
	}

	public void setOwnerUsername(String ownerUsername) {
		this.ownerUsername = ownerUsername;
	}

	@Override
	@XmlElement
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@XmlElement
	public boolean isPublicAccess() {
		return publicAccess;
	}

	public void setPublicAccess(boolean publicAccess) {
		this.publicAccess = publicAccess;
	}

	@XmlElement
	public boolean isSaveRunRecord() {
		return saveRunRecord;
	}

	public void setSaveRunRecord(boolean saveRunRecord) {
		this.saveRunRecord = saveRunRecord;
	}

	@XmlElement
	public boolean isDataAppEnabled() {
		return dataAppEnabled;
	}

	public void setDataAppEnabled(boolean dataAppEnabled) {
		this.dataAppEnabled = dataAppEnabled;
	}

	public Long getSslConfigId() {
		return sslConfigId;
	}

	public void setSslConfigId(Long sslConfigId) {
		this.sslConfigId = sslConfigId;
	}

	@XmlElement
	public String getSslConfigName() {
		return sslConfigName;
	}

	public void setSslConfigName(String sslConfigName) {
		this.sslConfigName = sslConfigName;
	}

	@Override
	public TriggerKey getTriggerKey() {
		// Derived from the id alone; no other field of the data service affects the key.
		return TriggerKey.createDataService(id);
	}

	@Override
	public Instant getChangeToFailure() {
		return changeToFailure;
	}

	@Override
	public void setChangeToFailure(Instant changeToFailure) {
		this.changeToFailure = changeToFailure;
	}

	@Override
	public Instant getChangeToSuccess() {
		return changeToSuccess;
	}

	@Override
	public void setChangeToSuccess(Instant changeToSuccess) {
		this.changeToSuccess = changeToSuccess;
	}

	@Override
	public Instant getResetTime() {
		return resetTime;
	}

	@Override
	public void setResetTime(Instant resetTime) {
		this.resetTime = resetTime;
	}

	@Override
	public State getState() {
		return state;
	}

	@Override
	public void setState(State state) {
		this.state = state;
	}

	/**
	 * @return true when the data service is enabled and its health state is failing
	 */
	public boolean isFailing() {
		// Disabled data services never count as failing, whatever their stored state. Example:
		// enabled=false with state FAILING gives false.
		return isEnabled() && State.FAILING == getState();
	}

	@Override
	public boolean hasWarning() {
		// A warning means the state is still WORKING but a change to failure has been recorded.
		// Once the state is FAILING, this returns false. Unlike isFailing, the enabled switch is
		// not checked.
		return State.WORKING == getState() && getChangeToFailure() != null;
	}

	@Override
	@XmlElement
	public HealthConfiguration getHealthConfiguration() {
		return healthConfiguration;
	}

	@Override
	public void setHealthConfiguration(HealthConfiguration healthConfiguration) {
		this.healthConfiguration = healthConfiguration;
	}

	@Override
	public long getVersion() {
		return version;
	}

	@Override
	public void setVersion(long version) {
		this.version = version;
	}

	@Override
	public boolean isTaskInExecutionHistory() {
		// Run records go into the execution history only when saveRunRecord is on.
		return saveRunRecord;
	}

	@Override
	public Set<Monitor> getMonitors() {
		if (monitors == null) {
			// Created on first access so callers can add without a null check. It is a HashSet, so
			// monitors are kept by their own equals and hashCode.
			monitors = new HashSet<>();
		}
		return monitors;
	}

	public void setMonitors(Set<Monitor> monitors) {
		this.monitors = monitors;
	}

	@Override
	public Optional<Sandbox> getSandboxOfTask() {
		return Optional.ofNullable(sandbox);
	}

	@Override
	@XmlElement
	public AlertLevel getAlertLevel() {
		return alertLevel;
	}

	@Override
	public void setAlertLevel(AlertLevel alertLevel) {
		this.alertLevel = alertLevel;
	}

	/**
	 * Shallow copy; the health configuration, owner, sandbox and monitors are shared.
	 */
	@Override
	public DataServiceJob createCopy() {
		try {
			// Object.clone copies each field as is. Only the monitor set then gets a new
			// container, so adding or removing monitors on the copy leaves the original's set
			// unchanged. A null set stays null.
			DataServiceJob copy = (DataServiceJob) super.clone();
			copy.monitors = CopyUtil.copySet(monitors);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean isIdentic(IdentitySupport.IdentityTestSupport obj) {
		if (!(obj instanceof DataServiceJob)) {
			return false;
		}
		DataServiceJob o = (DataServiceJob) obj;
		// Compares content by names rather than ids: sandbox code, owner username and SSL
		// configuration name stand in for their ids. The id, state, health timestamps, version and
		// monitors are left out, so two instances with different ids can be identic.
		return IdentitySupport.areIdentic(getSandboxCode(), o.getSandboxCode())
				&& IdentitySupport.areIdentic(jobFile, o.jobFile)
				&& IdentitySupport.areIdentic(getOwnerUsername(), o.getOwnerUsername())
				&& enabled == o.enabled && publicAccess == o.publicAccess && saveRunRecord == o.saveRunRecord
				&& dataAppEnabled == o.dataAppEnabled
				&& IdentitySupport.areIdenticOrEmpty(sslConfigName, o.sslConfigName)
				&& IdentitySupport.areIdentic(healthConfiguration, o.healthConfiguration)
				&& alertLevel == o.alertLevel;
	}

	@Override
	public int hashCode() {
		// Based on the id only, matching equals.
		return Long.hashCode(id);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		return id == ((DataServiceJob) obj).id;
	}

	@Override
	public String toString() {
		// Example: id 5 in sandbox code "s1" with job file "a/b.rjob" gives
		// "DataServiceJob#5#s1:a/b.rjob".
		return "DataServiceJob#" + id + "#" + getSandboxCode() + ":" + jobFile;
	}

	@Override
	public String toStringComplete() {
		// Unlike toString, this lists most persisted fields. The owner and SSL configuration
		// appear by id, not by name.
		return new ToStringBuilder(this).append("id", id).append("sandbox", getSandboxCode()).append("jobFile", jobFile)
				.append("ownerId", ownerId).append("enabled", enabled).append("publicAccess", publicAccess)
				.append("saveRunRecord", saveRunRecord).append("dataAppEnabled", dataAppEnabled).append("sslConfigId", sslConfigId)
				.append("state", state).toString();
	}
}
