/*
 * Holds everything known about one library: a descriptor supplying name, version, description and
 * initialization job, and a public interface listing its subgraphs, graphs, jobflows, REST jobs,
 * metadata and data connectors. It also holds connections, a health check and server-side settings
 * such as library id, label, sandbox and the suspended flag. The sandbox code is the identity key:
 * equals, hashCode, compareTo and toString all use it, and both sandbox URLs are built from it. It
 * is either set explicitly or built from name, version and library id. Most derived getters carry
 * @JsonIgnore, so Jackson leaves them out of the serialized form.
 */
package com.tordarel.server.library;

import com.tordarel.server.library.connection.Connections;
import com.tordarel.server.persistent.Sandbox;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.List;
import java.util.Objects;

import org.jetel.graph.GraphParameter;
import org.jetel.library.LibraryUtils;
import org.jetel.util.file.SandboxUrlUtils;
import org.jetel.util.string.UnicodeBlanks;

public class Library implements Serializable, Comparable<Library> {

	private static final long serialVersionUID = 1L;

	private Descriptor descriptor = new Descriptor();
	private PublicInterface publicInterface = new PublicInterface();
	private LibraryDocumentation documentation = null;
	private Connections connections;
	private HealthCheck healthCheck;
	
	/**
	 * Transient, so Java serialization drops them and they come back null; isConfigurable treats
	 * null the same as an empty list.
	 */
	private transient List<GraphParameter> dependencies = null;
	private transient List<GraphParameter> parameters = null;

	/**
	 * Explicit sandbox code; when null, the code is computed from name, version and library id
	 */
	private String sandboxCode = null;

	/**
	 * Used only to look up the owner; when null, getOwnerUsername returns null.
	 */
	private Sandbox sandbox = null;

	/**
	 * When blank, the "~id" suffix is left out of the computed sandbox code.
	 */
	private String libraryId = null;

	// library is suspended by default
	private boolean suspended = true;

	// custom label, used for the short and long labels
	private String label = null;
	// custom description, shown instead of the descriptor's description when not blank
	private String customDescription = null;

	public Library() {
	}

	@JsonIgnore
	public List<GraphParameter> getDependencies() {
		return dependencies;
	}
	
	public void setParameters(List<GraphParameter> parameters) {
		this.parameters = parameters;
	}

	@JsonIgnore
	public List<GraphParameter> getParameters() {
		return parameters;
	}

	public void setDependencies(List<GraphParameter> dependencies) {
		this.dependencies = dependencies;
	}

	public Connections getConnections() {
		// The empty fallback is not stored, so changes made to it are lost until setConnections is
		// called; isConfigurable reads the field directly and sees null.
		if (this.connections == null) {
			return new Connections();
		}
		
		return this.connections;
	}

	public void setConnections(Connections connections) {
		this.connections = connections;
	}

	public Descriptor getDescriptor() {
		return this.descriptor;
	}

	public void setDescriptor(Descriptor descriptor) {
		this.descriptor = descriptor;
	}

	@JsonIgnore
	public String getDisplayedDescription() {
		// Blank means null, empty or whitespace only, so a custom description of "  " falls back
		// to the descriptor's description.
		return UnicodeBlanks.isBlank(this.customDescription) ? getDescription() : this.customDescription;
	}

	@JsonIgnore
	public String getShortLabel() {
		return LibraryUtils.getShortLabel(label, libraryId, getName());
	}

	@JsonIgnore
	public String getLongLabel() {
		// Same inputs as the short label plus the descriptor version.
		return LibraryUtils.getLongLabel(label, libraryId, getName(), getVersion());
	}

	public PublicInterface getPublicInterface() {
		return this.publicInterface;
	}

	public void setPublicInterface(PublicInterface publicInterface) {
		this.publicInterface = publicInterface;
	}

	@JsonIgnore
	public String getVersion() {
		return getDescriptor().getVersion();
	}

	@JsonIgnore
	public String getSandboxCode() {
		// An explicit code wins. Otherwise the code is recomputed on every call, so changing the
		// descriptor or library id changes equals and hashCode, which would strand a Library
		// already stored in a hash set.
		if (this.sandboxCode != null) {
			return this.sandboxCode;
		}
		
		return getSandboxCode(getName(), getVersion(), getLibraryId());
	}

	@JsonIgnore
	public static String getSandboxCode(String name, String version, String libraryId) {
		// Example: name "crm", version "1.0", id "abc" gives "crm_1.0~abc"; with a blank version
		// and id it is just "crm".
		return name
				+ (UnicodeBlanks.isBlank(version) ? "" : "_" + version)
				+ (UnicodeBlanks.isBlank(libraryId) ? "" : "~" + libraryId);
	}

	@JsonIgnore
	public void setSandboxCode(String sandboxCode) {
		this.sandboxCode = sandboxCode;
	}

	@JsonIgnore
	public Sandbox getSandbox() {
		return sandbox;
	}

	@JsonIgnore
	public void setSandbox(Sandbox sandbox) {
		this.sandbox = sandbox;
	}

	@JsonIgnore
	public String getOwnerUsername() {
		String username = null;
		// Assumes a sandbox always has an owner.
		if (this.sandbox != null) {
			username = this.sandbox.getOwner().getUsername();
		}
		
		return username;
	}

	@JsonIgnore
	public String getName() {
		return getDescriptor().getName();
	}

	@JsonIgnore
	public String getDescription() {
		return getDescriptor().getDescription();
	}

	@JsonIgnore
	public String getDependencySandboxUrl() {
		return "sandbox://" + getSandboxCode();
	}

	@JsonIgnore
	public List<SubgraphInfo> getSubgraphs() {
		return getPublicInterface().getSubgraphs();
	}

	@JsonIgnore
	public List<GraphInfo> getGraphs() {
		return getPublicInterface().getGraphs();
	}

	@JsonIgnore
	public List<JobflowInfo> getJobflows() {
		return getPublicInterface().getJobflows();
	}

	@JsonIgnore
	public List<RestJobInfo> getRestJobs() {
		return getPublicInterface().getRestJobs();
	}

	@JsonIgnore
	public List<DataSource> getDataSourceConnectors() {
		return getPublicInterface().getDataConnectors().getSources();
	}

	@JsonIgnore
	public List<DataTarget> getDataTargetConnectors() {
		return getPublicInterface().getDataConnectors().getTargets();
	}

	@JsonIgnore
	public List<MetadataInfo> getMetadata() {
		return getPublicInterface().getMetadata();
	}

	@JsonIgnore
	public String getSandboxUrl() throws MalformedURLException {
		return SandboxUrlUtils.getSandboxUrl(getSandboxCode()).toString();
	}

	public String getSandboxUrl(SubgraphInfo subgraph) throws MalformedURLException {
		return SandboxUrlUtils.getSandboxUrl(getSandboxCode(), subgraph.getPath()).toString();
	}

	@JsonIgnore
	public LibraryDocumentation getDocumentation() {
		return this.documentation;
	}

	@JsonIgnore
	public String getInitializationJobPath() {
		return this.descriptor.getInitializationJob();
	}

	@JsonIgnore
	public String getInitizalitionJobDescription() {
		return this.descriptor.getInitializationJobDescription();
	}

	public void setDocumentation(LibraryDocumentation documentation) {
		this.documentation = documentation;
	}

	@JsonIgnore
	public String getLibraryId() {
		return this.libraryId;
	}

	public void setLibraryId(String libraryId) {
		this.libraryId = libraryId;
	}

	@JsonIgnore
	public boolean isSuspended() {
		return this.suspended;
	}

	public void setSuspended(boolean suspended) {
		this.suspended = suspended;
	}

	@JsonIgnore
	public String getLabel() {
		return this.label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@JsonIgnore
	public String getCustomDescription() {
		return customDescription;
	}

	public void setCustomDescription(String customDescription) {
		this.customDescription = customDescription;
	}

	public boolean isConfigurable() {
		List<?> oAuth2Connections = connections == null ? null : connections.getOAuth2Connections();
		// True as soon as any one of these exists: an initialization job, a health check job,
		// parameters, dependencies or OAuth2 connections. It reads the fields directly, so unset
		// lists and connections count as none.
		return hasInitializationJob() || hasHealthCheckJob()
				|| (parameters != null && !parameters.isEmpty()) || (dependencies != null && !dependencies.isEmpty())
				|| (oAuth2Connections != null && !oAuth2Connections.isEmpty());
	}

	@JsonIgnore
	public boolean isEnabled() {
		return !suspended;
	}

	public void setEnabled(boolean enabled) {
		this.suspended = !enabled;
	}

	public HealthCheck getHealthCheck() {
		// Unlike getConnections, the new HealthCheck is stored, so the hasHealthCheck methods and
		// getHealthCheckScheduleId never see null.
		if (this.healthCheck == null) {
			this.healthCheck = new HealthCheck();
		}

		return healthCheck;
	}

	public void setHealthCheck(HealthCheck healthCheck) {
		this.healthCheck = healthCheck;
	}

	/**
	 * Returns true if library has defined health check job
	 */
	public boolean hasHealthCheckJob() {
		return getHealthCheck().isJobDefined();
	}

	public boolean hasHealthCheckSchedule() {
		return getHealthCheck().getHealthCheckScheduleId() != null;
	}

	public boolean hasInitializationJob() {
		// Whitespace-only paths count as no initialization job.
		return !UnicodeBlanks.isBlank(getInitializationJobPath());
	}

	public Long getHealthCheckScheduleId() {
		return getHealthCheck().getHealthCheckScheduleId();
	}

	@Override
	public int hashCode() {
		// Hashes the same sandbox code that equals compares, keeping the two consistent.
		return Objects.hash(getSandboxCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class match, so a subclass instance never equals a plain Library.
		if (getClass() != obj.getClass()) {
			return false;
		}
		Library other = (Library) obj;
		return Objects.equals(this.getSandboxCode(), other.getSandboxCode());
	}
	
	@Override
	public int compareTo(Library other) {
		if (this == other) {
			return 0;
		} else if (other == null) {
			// A null argument sorts after this library rather than throwing.
			return -1;
		} else if (other.getSandboxCode() == null) {
			return -1;
		}
		
		// Ordinary string order of sandbox codes, for example "crm_1.0" before "crm_2.0".
		return this.getSandboxCode().compareTo(other.getSandboxCode());
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Library#");
		sb.append("sandboxCode: " + getSandboxCode() + ", ");

		return sb.toString();
	}
	
}
