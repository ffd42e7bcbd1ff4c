/*
 * Describes where libraries are read from: either a local observed file path or a remote URL with
 * protocol, auth type and credentials. It is stored as a JPA entity in library_repository and
 * bound to XML through JAXB. It implements Location, mapping client id onto the username column
 * and building URL credentials from tenant id and client id. Equality and hashing rest on the
 * generated id alone, while isIdentic compares content fields.
 */
package com.tordarel.server.persistent;

import com.tordarel.server.persistent.jaxb.Password;
import com.tordarel.server.persistent.jaxb.PasswordEncryptAdapter;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetel.util.string.StringUtils;
import org.jetel.util.string.UnicodeBlanks;

/**
 * EJB3 entity class for library repositories.
 */
@Entity
@Table(name="library_repository")
@XmlRootElement(name="libraryRepository")
@XmlType(name = "libraryRepository", propOrder = {"id", "observedFilePath", "protocol", "remote", "remoteUrl", "authType", "certPath", "username", "passwordHolder", "tenantId", "name"})
@XmlAccessorType(XmlAccessType.NONE)
public class LibraryRepository implements CopySupport<LibraryRepository>, IdentitySupport.IdentityTestSupport, Location, Serializable {

	private static final long serialVersionUID = 1L;

	// Set by the persistence provider; until then it holds the primitive default 0, which equals
	// and hashCode treat like any other id.
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private long id;

	// Primitive, so getRemote never returns null; setRemote turns null into false.
	@Column(name="remote", nullable=false)
	private boolean remote;

	@Column(name="protocol", length=32)
	private String protocol;

	@Column(name="remote_url", length=1024)
	private String remoteUrl;

	@Column(name="auth_type", length=32)
	@Enumerated(EnumType.STRING)
	private FileEventListener.AuthType authType;

	@Column(name="username", length=64)
	private String username;

	// In XML this travels only through getPasswordHolder and PasswordEncryptAdapter, because
	// getPassword carries no XmlElement.
	@Column(name="password", length=512)
	private String password;

	@Column(name="observed_file", length=1024)
	private String observedFilePath;

	@Column(name="tenant_id", length=1024)
	private String tenantId;

	@Column(name="name", length=128)
	private String name;

	// Transient and unannotated for XML, so it is neither persisted nor written to XML.
	@Transient
	private String nodeIds;

	/**
	 * For JAXB
	 */
	public LibraryRepository() {
		super();
	}

	@XmlElement(name="id")
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Long getLongId() {
		return Long.valueOf(id);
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
	public FileEventListener.AuthType getAuthType() {
		return authType;
	}

	@Override
	public void setAuthType(FileEventListener.AuthType authType) {
		this.authType = authType;
	}

	@Override
	@XmlElement
	public String getCertPath() {
		return null;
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
	public String getPassword() {
		return password;
	}

	@Override
	public void setPassword(String password) {
		this.password = password;
	}

	@XmlElement(name="password")
	@XmlJavaTypeAdapter(PasswordEncryptAdapter.class)
	public Password getPasswordHolder() {
		Password password = new Password();
		password.setPassword(this.password);
		return password;
	}

	public void setPasswordHolder(Password password) {
		// A null holder leaves the current password unchanged rather than clearing it.
		if (password != null) {
			this.password = password.getPassword();
		}
	}

	@Override
	@XmlElement
	public Boolean getRemote() {
		return remote;
	}

	@Override
	public void setRemote(Boolean remote) {
		if (remote == null) {
			this.remote = false;
		} else {
			this.remote = remote;
		}
	}

	@Override
	@XmlElement(name="path")
	public String getObservedFilePath() {
		return observedFilePath;
	}

	@Override
	public void setObservedFilePath(String observedFilePath) {
		this.observedFilePath = observedFilePath;
	}

	@Override
	public String getUsernameForURL() {
		// With a non-empty tenant id, the URL user becomes the tenant and client credentials; for
		// example, tenant t1 and username app give t1:app. Without a tenant id, the plain username
		// is returned.
		if (!StringUtils.isEmpty(getTenantId())) {
			return getClientSecretCredentialsForURL();
		} else {
			return getUsername();
		}
	}

	// An empty client id with tenant t1 yields t1:, and when both are empty the result is the
	// empty string.
	public String getClientSecretCredentialsForURL() {
		String credentials = "";
		if (!StringUtils.isEmpty(getTenantId())) {
			credentials = credentials + getTenantId() + ":";
		}
		if (!StringUtils.isEmpty(getClientId())) {
			credentials = credentials + getClientId();
		}
		return credentials;
	}

	@Override
	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	@XmlElement
	@Override
	public String getTenantId() {
		return tenantId;
	}

	@Override
	public String getClientId() {
		return getUsername();
	}

	@Override
	public void setClientId(String clientId) {
		setUsername(clientId);
	}

	@Override
	public User getOwner() {
		return null;
	}

	public String getNodeIds() {
		return nodeIds;
	}

	public void setNodeIds(String value) {
		this.nodeIds = value;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlElement
	public String getName() {
		return name;
	}

	public String getDisplayName() {
		// A blank name falls back to the remote URL for remote repositories and to the observed
		// file path otherwise, and either of these may itself be null.
		if (UnicodeBlanks.isBlank(name)) {
			if (getRemote()) {
				return getRemoteUrl();
			} else {
				return getObservedFilePath();
			}
		} else {
			return name;
		}
	}

	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder()
				.append("LibraryRepository[#").append(id)
				.append(" ").append(id)
				.append(", url: ").append(remoteUrl)
				.append("]");
		return b.toString();
	}

	@Override
	public LibraryRepository createCopy() {
		try {
			// A shallow copy that keeps the same id, so the copy equals the original and has the
			// same hash code.
			return (LibraryRepository)super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public int hashCode() {
		// Uses only the id, matching equals; unsaved instances still at id 0 therefore compare
		// equal.
		return Long.hashCode(id);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		LibraryRepository other = (LibraryRepository) obj;
		if (id != other.id) {
			return false;
		}
		return true;
	}

	@Override
	public boolean isIdentic(IdentitySupport.IdentityTestSupport obj) {
		// Compares id, remote URL, observed path, username, tenant id and name, and stops at the
		// first difference; protocol, auth type, password and the remote flag are not compared.
		if (!(obj instanceof LibraryRepository)) {
			return false; // other type
		}

		LibraryRepository other = (LibraryRepository) obj;
		if (!IdentitySupport.areIdentic(Long.valueOf(this.getId()), Long.valueOf(other.getId()))) {
			return false;
		}

		if (!IdentitySupport.areIdentic(this.getRemoteUrl(), other.getRemoteUrl())) {
			return false;
		}

		if (!IdentitySupport.areIdentic(this.getObservedFilePath(), other.getObservedFilePath())) {
			return false;
		}

		if (!IdentitySupport.areIdentic(this.getUsername(), other.getUsername())) {
			return false;
		}

		if (!IdentitySupport.areIdentic(this.getTenantId(), other.getTenantId())) {
			return false;
		}

		if (!IdentitySupport.areIdentic(this.getName(), other.getName())) {
			return false;
		}

		return true;
	}
}
