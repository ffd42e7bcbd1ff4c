/*
 * Persistent, XML-bound configuration of a listener that watches a directory, local or remote, and
 * is stored in its listener table under the discriminator "file". Because the accessor type is
 * NONE, only getters marked @XmlElement are written to XML, so the password is never exported. The
 * client id is kept in the username field, and getUsernameForURL combines it with the tenant.
 * getEventSourceDescription picks the remote URL or the local path depending on the remote flag.
 * isIdenticListener compares every setting declared here to tell an edited or imported listener
 * from the stored one.
 */
package com.tordarel.server.persistent;



import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;



/**
 * Listener watching a local or remote directory for files appearing, disappearing or changing.
 */
@Entity
@DiscriminatorValue("file")
@XmlType(name = "fileEventListener")
@XmlAccessorType(XmlAccessType.NONE)
public class FileEventListener extends AbstractEventListener implements Location, AbstractEventListener.NodeDependentEventListener, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Defaults to FALSE and is stored as an INT column; getEventSourceDescription treats only TRUE
	 * as remote, so a null value counts as local.
	 */
	@Column(name = "remote", columnDefinition = "INT")
	private Boolean remote = Boolean.FALSE;

	@Column(name = "protocol", length = 32)
	private String protocol;

	@Column(name = "remote_url", length = 1024)
	private String remoteUrl;

	/**
	 * Stored by constant name (EnumType.STRING), so renaming a constant of AuthType, FileCheckType
	 * or FileMatchType leaves existing rows unreadable.
	 */
	@Column(name = "auth_type", length = 32)
	@Enumerated(EnumType.STRING)
	private AuthType authType;

	@Column(name = "cert_path", length = 1024)
	private String certPath;

	@Column(name = "username", length = 255)
	private String username;

	@Column(name = "password", length = 512)
	private String password;

	@Column(name = "tenant_id", length = 1024)
	private String tenantId;

	@Column(name = "observed_file_path", length = 1024)
	private String observedFilePath;

	@Column(name = "observed_file_name_pattern", length = 1024)
	private String observedFileNamePattern;

	@Column(name = "check_interval")
	private Integer checkInterval;

	@Column(name = "check_type", length = 32)
	@Enumerated(EnumType.STRING)
	private FileCheckType checkType;

	/**
	 * New instances match with wildcards; a value loaded by JPA or set from XML replaces this
	 * default.
	 */
	@Column(name = "match_type", length = 32)
	@Enumerated(EnumType.STRING)
	private FileMatchType matchType = FileMatchType.WILDCARDS;

	/**
	 * The Boolean settings below use INT columns, like remote, and may be null when never set.
	 */
	@Column(name = "change_check_enabled", columnDefinition = "INT")
	private Boolean changeCheckEnabled;

	@Column(name = "check_interval_count")
	private Integer checkIntervalCount;

	@Column(name = "ignore_empty_files", columnDefinition = "INT")
	private Boolean ignoreEmptyFiles;

	@Column(name = "grouping_events", columnDefinition = "INT")
	private Boolean groupingEvents;

	@Column(name = "node_ids", length = 1024)
	private String nodeIds;

	@Override
	@XmlElement
	public Boolean getRemote() {
		return remote;
	}

	@Override
	public void setRemote(Boolean remote) {
		this.remote = remote;
	}

	@Override
	@XmlElement
	public String getProtocol() {
		return protocol;
	}

	@Override
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	@Override
	@XmlElement
	public String getRemoteUrl() {
		return remoteUrl;
	}

	@Override
	public void setRemoteUrl(String remoteUrl) {
		this.remoteUrl = remoteUrl;
	}

	@Override
	@XmlElement
	public AuthType getAuthType() {
		return authType;
	}

	@Override
	public void setAuthType(AuthType authType) {
		this.authType = authType;
	}

	@Override
	@XmlElement
	public String getCertPath() {
		return certPath;
	}

	public void setCertPath(String certPath) {
		this.certPath = certPath;
	}

	@Override
	@XmlElement
	public String getUsername() {
		return username;
	}

	@Override
	public void setUsername(String username) {
		this.username = username;
	}

	@Override
	@XmlTransient
	public String getPassword() {
		return password;
	}

	@Override
	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	@XmlElement
	public String getTenantId() {
		return tenantId;
	}

	@Override
	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	@Override
	@XmlElement
	public String getObservedFilePath() {
		return observedFilePath;
	}

	@Override
	public void setObservedFilePath(String observedFilePath) {
		this.observedFilePath = observedFilePath;
	}

	@XmlElement
	public String getObservedFileNamePattern() {
		return observedFileNamePattern;
	}

	public void setObservedFileNamePattern(String observedFileNamePattern) {
		this.observedFileNamePattern = observedFileNamePattern;
	}

	@XmlElement
	public Integer getCheckInterval() {
		return checkInterval;
	}

	public void setCheckInterval(Integer checkInterval) {
		this.checkInterval = checkInterval;
	}

	@XmlElement
	public FileCheckType getCheckType() {
		return checkType;
	}

	public void setCheckType(FileCheckType checkType) {
		this.checkType = checkType;
	}

	@XmlElement
	public FileMatchType getMatchType() {
		return matchType;
	}

	public void setMatchType(FileMatchType matchType) {
		this.matchType = matchType;
	}

	@XmlElement
	public Boolean getChangeCheckEnabled() {
		return changeCheckEnabled;
	}

	public void setChangeCheckEnabled(Boolean changeCheckEnabled) {
		this.changeCheckEnabled = changeCheckEnabled;
	}

	@XmlElement
	public Integer getCheckIntervalCount() {
		return checkIntervalCount;
	}

	public void setCheckIntervalCount(Integer checkIntervalCount) {
		this.checkIntervalCount = checkIntervalCount;
	}

	@XmlElement
	public Boolean getIgnoreEmptyFiles() {
		return ignoreEmptyFiles;
	}

	public void setIgnoreEmptyFiles(Boolean ignoreEmptyFiles) {
		this.ignoreEmptyFiles = ignoreEmptyFiles;
	}

	@XmlElement
	public Boolean getGroupingEvents() {
		return groupingEvents;
	}

	public void setGroupingEvents(Boolean groupingEvents) {
		this.groupingEvents = groupingEvents;
	}

	@XmlElement
	public String getNodeIds() {
		return nodeIds;
	}

	public void setNodeIds(String nodeIds) {
		this.nodeIds = nodeIds;
	}

	/**
	 * How a remote location is authenticated.
	 */
	@XmlType(name = "authType", namespace = "http://tordarel.com/server/data")
	public static enum AuthType {
		/**
		 * Stored and written to XML by name, so the constant names are part of the persisted
		 * format.
		 */
		NONE, USERNAME_PASSWORD, CERTIFICATE
	}

	/**
	 * What change of the observed files fires the event.
	 */
	@XmlType(name = "fileCheckType", namespace = "http://tordarel.com/server/data")
	public static enum FileCheckType {
		APPEARANCE, DISAPPEARANCE, SIZE
	}

	/**
	 * How the observed file name pattern is matched.
	 */
	@XmlType(name = "fileMatchType", namespace = "http://tordarel.com/server/data")
	public static enum FileMatchType {
		EXACT, WILDCARDS
	}

	/**
	 * @return the client id of a cloud location, stored as the user name
	 */
	@Override
	public String getClientId() {
		// The client id and the username are the same field, so setClientId overwrites the
		// username and the reverse.
		return getUsername();
	}

	@Override
	public void setClientId(String clientId) {
		setUsername(clientId);
	}

	/**
	 * @return the user part of the location URL: "tenant:clientId" when a tenant is set, the user
	 *         name otherwise
	 */
	@Override
	public String getUsernameForURL() {
		// With tenantId "t1" and username "c9" this gives "t1:c9"; with username null it gives
		// "t1:". An empty or null tenant returns the username unchanged, which may be null.
		if (tenantId != null && !tenantId.isEmpty()) {
			return tenantId + ":" + (username == null ? "" : username);
		}
		return username;
	}

	@Override
	public String getEventSourceDescription() {
		String location = Boolean.TRUE.equals(remote) ? remoteUrl : observedFilePath;
		return (checkType == null ? "" : checkType + " ") + (location == null ? "" : location)
				+ (observedFileNamePattern == null ? "" : "/" + observedFileNamePattern);
	}

	@Override
	public EventSourceType getEventSourceType() {
		return EventSourceType.file;
	}

	@Override
	protected boolean isIdenticListener(AbstractEventListener listener) {
		// A listener of another subclass, or null, never counts as identic.
		if (!(listener instanceof FileEventListener)) {
			return false;
		}
		FileEventListener other = (FileEventListener) listener;
		// Only fields declared in this class are compared, each through
		// IdentitySupport.areIdentic, so two nulls match. A new persisted field has to be added
		// here, or changes to it will not be seen as differences.
		return IdentitySupport.areIdentic(remote, other.remote)
				&& IdentitySupport.areIdentic(protocol, other.protocol)
				&& IdentitySupport.areIdentic(remoteUrl, other.remoteUrl)
				&& IdentitySupport.areIdentic(authType, other.authType)
				&& IdentitySupport.areIdentic(certPath, other.certPath)
				&& IdentitySupport.areIdentic(username, other.username)
				&& IdentitySupport.areIdentic(password, other.password)
				&& IdentitySupport.areIdentic(tenantId, other.tenantId)
				&& IdentitySupport.areIdentic(observedFilePath, other.observedFilePath)
				&& IdentitySupport.areIdentic(observedFileNamePattern, other.observedFileNamePattern)
				&& IdentitySupport.areIdentic(checkInterval, other.checkInterval)
				&& IdentitySupport.areIdentic(checkType, other.checkType)
				&& IdentitySupport.areIdentic(matchType, other.matchType)
				&& IdentitySupport.areIdentic(changeCheckEnabled, other.changeCheckEnabled)
				&& IdentitySupport.areIdentic(checkIntervalCount, other.checkIntervalCount)
				&& IdentitySupport.areIdentic(ignoreEmptyFiles, other.ignoreEmptyFiles)
				&& IdentitySupport.areIdentic(groupingEvents, other.groupingEvents)
				&& IdentitySupport.areIdentic(nodeIds, other.nodeIds);
	}

	/**
	 * Copy of this listener (with its own task and monitors), typed as a file event listener.
	 */
	@Override
	public FileEventListener createCopy() {
		// The cast relies on the superclass copy having this object's runtime class; otherwise it
		// throws ClassCastException.
		return (FileEventListener) super.createCopy();
	}
}
