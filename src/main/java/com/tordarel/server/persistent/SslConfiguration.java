/*
 * Persists an HTTPS connector setup: name, port, enabled flag, key and trust store paths with
 * optional sandboxes, and the store passwords. The XML form leaves out the passwords and
 * sandboxes, whose getters are XmlTransient, but includes enableFailed, which JPA never stores.
 * Each insert or update runs touch, which overwrites lastUpdated with the current time. Equals and
 * hashCode follow the Long id, null until stored.
 */
package com.tordarel.server.persistent;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * SSL (HTTPS) connector configuration for data services: the port and the key and trust stores. A change of the configuration is marked by lastUpdated.
 */
@Entity
@Table(name = "ssl_configuration")
@XmlRootElement(name = "sslConfiguration")
@XmlType(name = "sslConfiguration")
@XmlAccessorType(XmlAccessType.NONE)
public class SslConfiguration implements CopySupport<SslConfiguration>, IdentitySupport.IdentityTestSupport, Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	/**
	 * Unique and required, up to 255 characters.
	 */
	@Column(name = "name", length = 255, nullable = false, unique = true)
	private String name;

	/**
	 * A wrapper type, so the port may be null.
	 */
	@Column(name = "port")
	private Integer port;

	/**
	 * Stored as INT; a new configuration starts enabled.
	 */
	@Column(name = "enabled_switch", columnDefinition = "INT")
	private boolean enabled = true;

	/** the sandbox the key store path is relative to, null for an absolute path */
	@ManyToOne(optional = true)
	@JoinColumn(name = "key_store_sandbox_id", nullable = true)
	private Sandbox keyStoreSandbox;

	/** the sandbox the trust store path is relative to, null for an absolute path */
	@ManyToOne(optional = true)
	@JoinColumn(name = "trust_store_sandbox_id", nullable = true)
	private Sandbox trustStoreSandbox;

	@Column(name = "key_store_path", length = 1024)
	private String keyStorePath;

	/**
	 * The three password columns hold up to 512 characters each and are never exported to XML.
	 */
	@Column(name = "key_store_password", length = 512)
	private String keyStorePassword;

	@Column(name = "key_manager_password", length = 512)
	private String keyManagerPassword;

	@Column(name = "trust_store_path", length = 1024)
	private String trustStorePath;

	@Column(name = "trust_store_password", length = 512)
	private String trustStorePassword;

	/**
	 * Set only by touch on save; a value from setLastUpdated or from XML is replaced then.
	 */
	@Column(name = "last_updated")
	@Temporal(TemporalType.TIMESTAMP)
	private Date lastUpdated;

	@Transient
	private boolean enableFailed;

	/**
	 * @return the id, or null for a configuration that is not stored yet
	 */
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@XmlElement(name = "id")
	public Long getLongId() {
		return id;
	}

	public void setLongId(Long longId) {
		// Unlike Schedule, null stays null here and means not stored.
		this.id = longId;
	}

	@XmlElement
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlElement
	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	@XmlElement
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@XmlElement
	public String getKeyStorePath() {
		return keyStorePath;
	}

	public void setKeyStorePath(String keyStorePath) {
		this.keyStorePath = keyStorePath;
	}

	@XmlTransient
	public String getKeyStorePassword() {
		return keyStorePassword;
	}

	public void setKeyStorePassword(String keyStorePassword) {
		this.keyStorePassword = keyStorePassword;
	}

	@XmlTransient
	public String getKeyManagerPassword() {
		return keyManagerPassword;
	}

	public void setKeyManagerPassword(String keyManagerPassword) {
		this.keyManagerPassword = keyManagerPassword;
	}

	@XmlElement
	public String getTrustStorePath() {
		return trustStorePath;
	}

	public void setTrustStorePath(String trustStorePath) {
		this.trustStorePath = trustStorePath;
	}

	@XmlTransient
	public String getTrustStorePassword() {
		return trustStorePassword;
	}

	public void setTrustStorePassword(String trustStorePassword) {
		this.trustStorePassword = trustStorePassword;
	}

	@XmlElement
	public Date getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(Date lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	@XmlElement
	public boolean isEnableFailed() {
		return enableFailed;
	}

	public void setEnableFailed(boolean enableFailed) {
		this.enableFailed = enableFailed;
	}

	@PrePersist
	@PreUpdate
	protected void touch() {
		// Runs before each insert and each update, so lastUpdated records the latest save.
		lastUpdated = new Date();
	}

	/**
	 * Sets the key store path (the HTTP server gets the stores as paths).
	 */
	@XmlTransient
	public Sandbox getKeyStoreSandbox() {
		return keyStoreSandbox;
	}

	public void setKeyStoreSandbox(Sandbox keyStoreSandbox) {
		this.keyStoreSandbox = keyStoreSandbox;
	}

	@XmlTransient
	public Sandbox getTrustStoreSandbox() {
		return trustStoreSandbox;
	}

	public void setTrustStoreSandbox(Sandbox trustStoreSandbox) {
		this.trustStoreSandbox = trustStoreSandbox;
	}

	public void setKeyStore(String keyStore) {
		// Alias of setKeyStorePath; with XmlAccessType.NONE and no annotation, JAXB does not call
		// it.
		this.keyStorePath = keyStore;
	}

	public void setTrustStore(String trustStore) {
		// Alias of setTrustStorePath, likewise not used by JAXB.
		this.trustStorePath = trustStore;
	}

	@Override
	public SslConfiguration createCopy() {
		try {
			// Shallow: the copy shares both Sandbox entities and the lastUpdated Date object.
			return (SslConfiguration) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean isIdentic(IdentitySupport.IdentityTestSupport obj) {
		if (!(obj instanceof SslConfiguration)) {
			return false;
		}
		SslConfiguration other = (SslConfiguration) obj;
		// Compares the passwords and lastUpdated but not the sandboxes or enableFailed, so two
		// configurations with the same paths under different sandboxes count as identical.
		return IdentitySupport.areIdentic(name, other.name)
				&& IdentitySupport.areIdentic(port, other.port)
				&& enabled == other.enabled
				&& IdentitySupport.areIdentic(keyStorePath, other.keyStorePath)
				&& IdentitySupport.areIdentic(keyStorePassword, other.keyStorePassword)
				&& IdentitySupport.areIdentic(keyManagerPassword, other.keyManagerPassword)
				&& IdentitySupport.areIdentic(trustStorePath, other.trustStorePath)
				&& IdentitySupport.areIdentic(trustStorePassword, other.trustStorePassword)
				&& IdentitySupport.areIdentic(lastUpdated, other.lastUpdated);
	}

	@Override
	public int hashCode() {
		// Objects.hashCode gives 0 for a null id.
		return Objects.hashCode(id);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		// Two unsaved configurations both have null ids and compare equal.
		return Objects.equals(id, ((SslConfiguration) obj).id);
	}

	@Override
	public String toString() {
		// Only the id, so no path or password appears in this text.
		return "SslConfiguration#" + id;
	}
}
