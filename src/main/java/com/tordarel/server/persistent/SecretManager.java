/*
 * Persists the settings of an external secret store as a JPA entity and maps it to XML through
 * JAXB getters, passing property values through SecretManagerPasswordAdapter. Each manager has a
 * provider, an authentication type, an optional owner, and sets of key/value properties and group
 * permissions. Both sets are owned through their secretManager back-references and cascade with
 * the manager. The owner and the permissions also have transient XML forms: the owner object fills
 * ownerId and ownerUsername, and the permissions become a sorted list of group codes on first
 * read. equals rests on the database id alone, while isIdentic compares content field by field.
 */
package com.tordarel.server.persistent;

import com.tordarel.server.persistent.jaxb.SecretManagerPasswordAdapter;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetel.graph.runtime.secrets.SecretManagerUtils;

@Entity
@Table(name = "secret_manager")
@XmlRootElement(name = "secretManager")
@XmlType(name = "secretManager", propOrder = {
		"id",
		"name",
		"provider",
		"authenticationType",
		"ownerUsername",
		"properties",
		"permissionsCodes"})
@XmlAccessorType(XmlAccessType.NONE)
public final class SecretManager implements CopySupport<SecretManager>, IdentitySupport.IdentityTestSupport, Serializable {
	private static final long serialVersionUID = 1L;
	
	public static enum Provider {
		AZURE,
		AWS
	}
	
	public static enum AuthenticationType {
		IMPLICIT,
		CLIENT_SECRET,
		ACCESS_KEY;
		
		// Authentication types supported by each provider
		private static final Map<Provider, List<AuthenticationType>> byType = new HashMap<>();
		static {
			// Arrays.asList gives fixed-size lists, so callers can read them but cannot add or
			// remove types. IMPLICIT is offered for both providers.
			byType.put(Provider.AZURE, Arrays.asList(IMPLICIT, CLIENT_SECRET));
			byType.put(Provider.AWS, Arrays.asList(IMPLICIT, ACCESS_KEY));
		}

		
		/**
		 * Returns the shared list itself, or null for a null provider or one with no entry.
		 */
		public static List<AuthenticationType> getAuthenticationTypesByProvider(Provider provider) {
			return byType.get(provider);
		}
	}
	
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private long id;

	@Column(name = "name", length = 256, nullable = false)
	private String name;
	
	@Column(name = "provider", nullable = false)
	@Enumerated(EnumType.STRING)
	private Provider provider;
	
	@Column(name = "authentication_type", nullable = false)
	@Enumerated(EnumType.STRING)
	private AuthenticationType authenticationType;
	
	@Column(name = "owner_id", nullable = true)
	private Long ownerId;
	
	// Both sets load lazily, and getPropertyByKey, getPermissionsCodes, getPermissionByCode and
	// isIdentic all walk them, so the sets must be loaded before these calls.
	@OneToMany(mappedBy = "secretManager", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
	private Set<SecretManagerProperty> properties = new HashSet<>();
	
	@OneToMany(mappedBy = "secretManager", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
	private Set<SecretManagerPermission> permissions = new HashSet<>();
	
	@Transient
	@SuppressFBWarnings(value = "SE_TRANSIENT_FIELD_NOT_RESTORED")
	private transient User owner;
	
	@Transient
	private String ownerUsername;
	
	@Transient
	private List<String> permissionsCodes;
	

	// GETTERS / SETTERS
	
	@XmlElement
	public long getId() {
		return id;
	}

	// The same id in boxed form for callers that need a Long; an unsaved manager gives 0, not
	// null.
	public Long getLongId() {
		return id;
	}
	
	public void setId(long id) {
		this.id = id;
	}

	@XmlElement
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlElement
	public Provider getProvider() {
		return provider;
	}

	public void setProvider(Provider provider) {
		this.provider = provider;
	}

	public String getProviderName() {
		return getProvider() != null ? getProvider().name() : null;
	}
	
	@XmlElement
	public AuthenticationType getAuthenticationType() {
		return authenticationType;
	}

	public void setAuthenticationType(AuthenticationType authenticationType) {
		this.authenticationType = authenticationType;
	}
	
	@XmlElement(name = "property")
	@XmlElementWrapper(name = "properties")
	@XmlJavaTypeAdapter(value = SecretManagerPasswordAdapter.class)
	public Set<SecretManagerProperty> getProperties() {
		return properties;
	}
	
	public void setProperties(Set<SecretManagerProperty> properties) {
		this.properties = properties;
	}
	
	// A linear scan that compares enum constants by identity and returns the first match, or null
	// if the key is absent.
	public SecretManagerProperty getPropertyByKey(SecretManagerUtils.PropertyKey key) {
		for(SecretManagerProperty prop : properties) {
			if(prop.getKey() == key) {
				return prop;
			}
		}
		return null;
	}
	
	@XmlTransient
	public Long getOwnerId() {
		// The stored id wins. Otherwise an owner object's id counts only when it is positive, so
		// an unsaved owner gives null rather than 0.
		if(ownerId != null) {
			return ownerId;
		} else if (owner != null && owner.getId() > 0) {
			return owner.getId();
		}
		return null;
	}

	public void setOwnerId(Long ownerId) {
		this.ownerId = ownerId;
	}
	
	@XmlElement
	public String getOwnerUsername() {
		if(ownerUsername != null) {
			return ownerUsername;
		} else if (owner != null) {
			return owner.getUsername();
		}
		return null;
	}
	
	public void setOwnerUsername(String ownerUsername) {
		this.ownerUsername = ownerUsername;
	}
	
	public User getOwner() {
		return owner;
	}
	
	// Null clears both derived fields. An owner whose id is not yet positive keeps any earlier
	// ownerId but still replaces the name.
	public void setOwner(User owner) {
		this.owner = owner;
		if (owner != null) {
			if(owner.getId() > 0) {
				this.ownerId = owner.getId();
			}
			this.ownerUsername = owner.getUsername();
		} else {
			this.ownerId = null;
			this.ownerUsername = null;
		}
	}

	@XmlTransient
	public Set<SecretManagerPermission> getPermissions() {
		return permissions;
	}

	public void setPermissions(Set<SecretManagerPermission> permissions) {
		this.permissions = permissions;
	}
	
	// Built lazily and cached: the first call collects each permission's group code and sorts
	// them, so groups coded "b" and "a" give ["a", "b"]. Later calls return the same list even
	// after the permissions change, until setPermissionsCodes replaces it; passing null there
	// makes the next call rebuild the list.
	@XmlElementWrapper(name = "permissionsCodes")
	@XmlElement(name = "groupCode")
	public List<String> getPermissionsCodes() {
		if (permissionsCodes == null && permissions != null) {
			permissionsCodes = new ArrayList<>();
			for (SecretManagerPermission perm : permissions) {
				permissionsCodes.add(perm.getUserGroup().getCode());
			}
			Collections.sort(permissionsCodes);
		}
		return permissionsCodes;
	}
	
	public SecretManagerPermission getPermissionByCode(String code) {
		for(SecretManagerPermission perm : permissions) {
			if(perm.getUserGroup().getCode().equals(code)) {
				return perm;
			}
		}
		return null;
	}
	
	public void setPermissionsCodes(List<String> permissionsCodes) {
		this.permissionsCodes = permissionsCodes;
	}
	
	@Override
	public int hashCode() {
		// Narrows the id to int, and because equals compares only ids, equal managers share a
		// hash. Two unsaved managers, both with id 0, count as equal.
		return (int) this.id;
	}

	@Override
	public boolean equals(Object obj) {
		// self check
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// given object is of proper class?
		if (getClass() != obj.getClass())
			return false;
		SecretManager other = (SecretManager) obj;
		// compare persistent ids (unique)
		if (id != other.id)
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		return "SecretManager#" + this.id + "|" + "name: " + name + ", provider: " + provider + ", authenticationType: " + authenticationType + ", ownerId: " + ownerId;
	}
	
	@Override
	public SecretManager createCopy() {
		try {
			// The shallow clone shares the scalar fields, the owner and the cached
			// permissionsCodes list, and then gets the sets returned by CopyUtil.copySet in place
			// of the original set references.
			SecretManager mng = (SecretManager)super.clone();
			mng.properties = CopySupport.CopyUtil.copySet(properties);
			mng.permissions = CopySupport.CopyUtil.copySet(permissions);
			return mng;
		} catch (CloneNotSupportedException e) {
			// CloneNotSupportedException is rethrown unchecked, so callers need no checked
			// handler.
			throw new RuntimeException(e);
		}
	}

	// Unlike equals, this compares content: the id, the name, the owner name (taken from the owner
	// when it was never set), both enums by reference, and then both sets through IdentitySupport.
	@Override
	public boolean isIdentic(IdentitySupport.IdentityTestSupport obj) {
		if (!(obj instanceof SecretManager)) {
			return false;
		}
		SecretManager that = (SecretManager) obj;
		if (!IdentitySupport.areIdentic(this.getId(), that.getId())) {
			return false;
		}
		if (!IdentitySupport.areIdentic(this.getName(), that.getName())) {
			return false;
		}
		if (!IdentitySupport.areIdentic(this.getOwnerUsername(), that.getOwnerUsername())) {
			return false;
		}
		if(this.getProvider() != that.getProvider()) {
			return false;
		}
		if(this.getAuthenticationType() != that.getAuthenticationType()) {
			return false;
		}
		if (!IdentitySupport.areIdentic(this.getPermissions(), that.getPermissions())) {
			return false;
		}
		if (!IdentitySupport.areIdentic(this.getProperties(), that.getProperties())) {
			return false;
		}
		return true;
	}
}
