/*
 * Persistent user account with profile, login state, a password and its digest, and membership in
 * two kinds of group. Standard groups are persisted through a join table; auto-managed groups are
 * transient and supplied at runtime. Two lazy caches derive from the groups: sorted standard group
 * codes, exposed to XML, and the union of operations granted by all groups. Only the group
 * setters, addStandardGroup and the list getters' first-time creation reset those caches. Equality
 * and hashing use the id alone, while isIdentic compares content for detecting changes.
 */
package com.tordarel.server.persistent;

import com.tordarel.server.facade.api.misc.Operation;
import com.tordarel.server.persistent.jaxb.Password;
import com.tordarel.server.persistent.jaxb.PasswordHashAdapter;
import com.tordarel.server.worker.commons.facade.api.IToStringComplete;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.jetel.util.string.UnicodeBlanks;

@XmlRootElement(name="user")
@XmlType(name="user", propOrder={"longId","username","firstName","lastName","email","domain","passwordHolder","passwordA1Digest","standardGroupCodes","changePassword"})
@XmlAccessorType(XmlAccessType.NONE)
@Entity
@Table(name="users")
@NamedQueries({
		@NamedQuery(name="UserFindByUsername", query="SELECT r FROM User r WHERE username=:username") })

public final class User implements CopySupport<User>, IdentitySupport.IdentityTestSupport, IToStringComplete, Serializable {
	
	private static final long serialVersionUID = 7256260495133248554L;
	
	private static final String MSG_USER_HAS_NO_PERMISSIONS 	= "MSG_USER_HAS_NO_PERMISSIONS";
	private static final String MSG_USER_LOCKED_WITH_REASON 	= "MSG_USER_LOCKED_WITH_REASON";

	/**
	 * permissionsCache:
	 * 	
	 * Cache for calculated set of operations granted to the user
	 * based on the user's groups.
	 */
	@Transient
	private Set<Operation> permissionsCache = null;
	
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private long id;

	@Column(name= "domain", length=32)
	private String domain;
	
	@Column(name = "username", unique = true, length=64)
	private String username;

	@Column(name = "first_name", length=32)
	private String firstName;
	
	@Column(name = "last_name", length=32)
	private String lastName;
	
	@Column(name = "password", length=128)
	private String password;
	
	@Column(name = "password_a1_digest", length=255)
	private String passwordA1Digest;

	@Column(name = "email", length=128)
	private String email;

	@Column(name = "user_disabled")
	private boolean disabled;

	@Column(name = "last_login")
	private Date lastLogin;

	@Column(name = "user_locked")
	private boolean locked;
	
	// Kept non-null through its accessors, which turn null into FALSE in both directions.
	@Column(name = "change_password")
	private Boolean changePassword = Boolean.FALSE;

	@Column(name = "time_locked")
	private Date timeLocked;

	/**
	 * Automatically managed group(s) that this user belongs to (not persisted).
	 */
	@Transient
	private List<UserGroup> autoManagedGroups;
	
	
	/**
	 * Standard group(s) that this user belongs to.
	 */
	@ManyToMany (fetch = FetchType.EAGER)
	@JoinTable (name = "user_group_mapping",
	joinColumns = @JoinColumn(name="users_id"),
	inverseJoinColumns = @JoinColumn(name="groups_id")
	)
	private List<UserGroup> standardGroups;
	
	// Lazily filled from standardGroups by getStandardGroupCodes, or set directly from XML input;
	// null means not computed yet.
	@Transient 
	private List<String> standardGroupCodes; 
	
	@Transient
	private String sandboxWithUnlimitedAccess;
	
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}

	// Boxed view of the id for XML; an unsaved user reports 0.
	@XmlElement(name="id")
	public Long getLongId() {
		return id;
	}

	// Null is ignored, so XML without an id keeps the current value.
	public void setLongId(Long value) {
		if (value != null) {
			this.id = value.longValue();
		}
	}

	@XmlElement
	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	@XmlElement
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	
	@XmlElement
	public String getFirstName() {
		return firstName;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	@XmlElement
	public String getLastName() {
		return lastName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	
	// Both warnings can be returned, locked first; computing the second builds the permission
	// cache if it is empty.
	public List<Message> getMessages(){
		List<Message> ret = new ArrayList<Message>();
		if (this.isLocked()) {
			ret.add(Message.createKeyMsg(Response.MessageType.warn,MSG_USER_LOCKED_WITH_REASON));
		}
		if (this.getPermissions().isEmpty()) {
			ret.add(Message.createKeyMsg(Response.MessageType.warn,MSG_USER_HAS_NO_PERMISSIONS));
		}
		return ret;
	}
	
	// A space is added only when both names are non-blank, so "Ann" and "Lee" give "Ann Lee",
	// "Ann" with a blank last name gives "Ann", and two blank names give "".
	public String getFullName() {
		StringBuilder sb = new StringBuilder();
		if (! UnicodeBlanks.isBlank(firstName)) {
			sb.append(firstName);
		}
		if (! UnicodeBlanks.isBlank(firstName) && ! UnicodeBlanks.isBlank(lastName) ) {
			sb.append(" ");
		}
		if (! UnicodeBlanks.isBlank(lastName)) {
			sb.append(lastName);
		}
		return sb.toString();
	}
	
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	
	// Wraps the stored value in a Password holder so PasswordHashAdapter controls how it appears
	// in XML.
	@XmlElement(name="password")
	@XmlJavaTypeAdapter(PasswordHashAdapter.class)
	public Password getPasswordHolder() {
		final Password ret = new Password();
		ret.setPassword(password);
		return ret;
	}
	
	// A null holder leaves the current password unchanged.
	public void setPasswordHolder(Password password) {
		if (password != null ) {
			this.password = password.getPassword();
		}
	}
	
	@XmlElement
	public String getPasswordA1Digest() {
		return passwordA1Digest;
	}
	public void setPasswordA1Digest(String passwordA1Digest) {
		this.passwordA1Digest = passwordA1Digest;
	}
	
	@XmlElement
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	
	@XmlAttribute
	public boolean isDisabled() {
		return disabled;
	}
	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}
	public Date getLastLogin() {
		return lastLogin;
	}
	public void setLastLogin(Date lastLogin) {
		this.lastLogin = lastLogin;
	}
	public boolean isLocked() {
		return locked;
	}
	public void setLocked(boolean locked) {
		this.locked = locked;
	}
	// Returns FALSE when the field is null.
	@XmlElement(name="changePassword")
	public Boolean getChangePassword() {
		return (changePassword == null) ? Boolean.FALSE : changePassword;
	}
	public void setChangePassword(Boolean changePassword) {
		this.changePassword = (changePassword == null) ? Boolean.FALSE : changePassword;
	}
	public Date getTimeLocked() {
		return timeLocked;
	}
	public void setTimeLocked(Date timeLocked) {
		this.timeLocked = timeLocked;
	}
	
	/**
	 * @return unmodifiable list of the auto-managed and standard groups of the user
	 */
	@XmlTransient
	public List<UserGroup> getGroups() {
		// Auto-managed groups come before standard ones; the copy is read-only, but the groups in
		// it are the user's own objects.
		List<UserGroup> ret = new ArrayList<UserGroup>();
		ret.addAll(getAutoManagedGroups());
		ret.addAll(getStandardGroups());
		return Collections.unmodifiableList(ret);
	}
	
	@XmlTransient
	public List<UserGroup> getAutoManagedGroups() {
		// Created on first access so callers never see null; adding to the returned list directly
		// does not reset the permission cache.
		if (autoManagedGroups == null) {
			autoManagedGroups = new ArrayList<UserGroup>();
		}
		return autoManagedGroups;
	}
	
	// Resets the permission cache so the next check reflects the new groups.
	public void setAutoManagedGroups(List<UserGroup> autoManagedGroups) {
		this.autoManagedGroups = autoManagedGroups;
		permissionsCache = null;
	}
	
	@XmlTransient
	public List<UserGroup> getStandardGroups() {
		// When the list is first created, cached codes are dropped so they are rebuilt from the
		// empty list.
		if (standardGroups == null) {
			standardGroups = new ArrayList<UserGroup>();
			standardGroupCodes = null;
		}
		return standardGroups;
	}
	
	public void setStandardGroups(List<UserGroup> standardGroups) {
		this.standardGroups = standardGroups;
		//reset standard groups cache
		standardGroupCodes = null;
		permissionsCache = null;
	}
	
	// Synchronized so concurrent adds on one user do not both pass the contains check.
	public synchronized void addStandardGroup(UserGroup group) {
		final List<UserGroup> groups = getStandardGroups();
		// Duplicates are skipped using UserGroup.equals. Adding a group resets the cached codes
		// and permissions.
		if (!groups.contains(group)) {
			groups.add(group);
			standardGroupCodes = null;
			permissionsCache = null;
		}
	}
	
	@XmlTransient
	public List<String> getGroupCodes() {
		List<String> ret = new ArrayList<String>();
	
		{
			List<String> toBeSorted = new ArrayList<String>();
			// Auto-managed codes are sorted on their own and placed first; for auto {"b","a"} and
			// standard {"z","c"} the result is [a, b, c, z].
			toBeSorted.addAll(getAutoManagedGroups().stream().map(g -> g.getCode()).sorted().collect(Collectors.toList()));
			ret.addAll(toBeSorted);
		}
		
		// Adds nothing when standard codes were never set and no groups are loaded,
		// because the getter then returns null.
		final List<String> standardCodes = getStandardGroupCodes();
		if (standardCodes != null) {
			ret.addAll(standardCodes);
		}
		
		return ret;
	}
	
	/**
	 * Sorted {@link UserGroup#getCode() codes} of the standard groups, cached until the
	 * standard groups are replaced or added to. Provides the group codes to JAXB.
	 * 
	 * @return codes of the standard groups
	 */
	@XmlElementWrapper(name="userGroups")
	@XmlElement(name="groupCode")
	public List<String> getStandardGroupCodes() {
		
		// Recomputed only when no cached list exists and groups are present; codes set from XML
		// stay until the groups change.
		if(standardGroupCodes == null && standardGroups != null) {
			List<String> result = new ArrayList<String>();
			
			for (UserGroup userGroup: standardGroups) {
				result.add(userGroup.getCode());
			}
			Collections.sort(result);
			standardGroupCodes = result;
		}
		return standardGroupCodes;
	}
	
	// Does not touch standardGroups or the permission cache; the list is used as given.
	public void setStandardGroupCodes(List<String> standardGroupCodes) {
		this.standardGroupCodes = standardGroupCodes;
	}
	
	
	public String getSandboxWithUnlimitedAccess() {
		return sandboxWithUnlimitedAccess;
	}
	public void setSandboxWithUnlimitedAccess(String sandboxWithUnlimitedAccess) {
		this.sandboxWithUnlimitedAccess = sandboxWithUnlimitedAccess;
	}
	
	
	@Override
	public String toString() {
		return "User#"+this.id+":"+this.username;
	}

	@Override
	public String toStringComplete() {
		return new ToStringBuilder(this)
				.append("id", this.id)
				.append("domain", this.domain)
				.append("username", this.username)
				.append("firstName", this.firstName)
				.append("lastName", this.lastName)
				.append("email", this.email)
				.append("disabled", this.disabled)
				.append("groups", getGroupCodes())
				.toString();
	}
	

	@Override
	public Object clone() throws CloneNotSupportedException {
	
		@SuppressWarnings("unchecked")
		User u = (User)super.clone();
		
		{
			// Copies into a new list so adding or removing groups on the clone does not affect
			// this user; the UserGroup objects are shared.
			ArrayList<UserGroup> autoClone = new ArrayList<UserGroup>(this.getAutoManagedGroups().size());
			autoClone.addAll(this.getAutoManagedGroups());
			u.setAutoManagedGroups((List<UserGroup>)autoClone.clone());
		}

		{
			// The clone keeps its own list, separate from this user's standard groups.
			ArrayList<UserGroup> standardClone = new ArrayList<UserGroup>(this.getStandardGroups().size());
			standardClone.addAll(this.getStandardGroups());
			// Replacing the standard groups on the clone also resets its cached codes. The
			// permissions cache of the clone is reset as well.
			u.setStandardGroups((List<UserGroup>)standardClone.clone());
		}
		return u;
	}
	
	@Override
	public User createCopy() {
		try {
			// Starts from a shallow clone, then replaces the group lists through CopyUtil so the
			// copy does not share this user's lists.
			@SuppressWarnings("unchecked")
			final User u = (User)super.clone();
			
			{
				u.autoManagedGroups = CopySupport.CopyUtil.copyList(this.autoManagedGroups);
			}

			{
				// Cached codes are cleared so the copy rebuilds them from its own group list.
				u.standardGroups = CopySupport.CopyUtil.copyList(this.standardGroups);
				u.standardGroupCodes = null;
			}
			return u;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the high and low 32 bits of the id; for id 5 the hash is 31 * 1 + 5 = 36.
		result = prime * result + (int) (id ^ (id >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		User other = (User) obj;
		// Only the id decides equality, so two unsaved users, both with id 0, are equal.
		if (id != other.id)
			return false;
		return true;
	}

	// The first call computes the cache from every group; later calls reuse it until a group
	// setter resets it.
	public boolean hasPermission(Operation operation) {

		//update cache if is null
		return getPermissionCache().contains(operation);
	}
	
	public Set<Operation> getPermissions() {
		return Collections.unmodifiableSet(getPermissionCache());
	}
	
	private Set<Operation> loadPermissionsCache() {
		Set<Operation> permissions = new HashSet<>();
		
		// Union of the operations included by the auto-managed and standard groups; duplicates
		// collapse in the set.
		for (UserGroup group : getGroups()) {
			permissions.addAll(group.getPermissionsIncluded());
		}
		
		return permissions;
	}
	
	private Set<Operation> getPermissionCache() {
		// Built lazily and kept until setAutoManagedGroups, setStandardGroups or addStandardGroup
		// set it back to null.
		if (permissionsCache == null) {
			permissionsCache = loadPermissionsCache();
		}
		return permissionsCache;
	}

	@Override
	public boolean isIdentic(IdentitySupport.IdentityTestSupport other) {
		if (!(other instanceof User)) {
			return false;
		}
		
		final User otherUser = (User)other;
		
		// Compares content instead of identity: id, last login, lock state and auto-managed groups
		// are not checked.
		if (disabled != otherUser.disabled) {
			return false;
		}
		
		if (!IdentitySupport.areIdentic(username, otherUser.username)) {
			return false;
		}
		
		if (!IdentitySupport.areIdentic(domain, otherUser.domain)) {
			return false;
		}
		
		// Profile fields and password values are compared with the OrEmpty variant, while username
		// and domain above use strict comparison.
		if (!IdentitySupport.areIdenticOrEmpty(email, otherUser.email)) {
			return false;
		}
		
		if (!IdentitySupport.areIdenticOrEmpty(firstName, otherUser.firstName)) {
			return false;
		}
		
		if (!IdentitySupport.areIdenticOrEmpty(lastName, otherUser.lastName)) {
			return false;
		}
		
		if (!IdentitySupport.areIdenticOrEmpty(password, otherUser.password)) {
			return false;
		}
		
		if (!IdentitySupport.areIdenticOrEmpty(passwordA1Digest, otherUser.passwordA1Digest)) {
			return false;
		}
		
		// Compares standard group membership by code, using the sorted codes that each getter
		// builds when not cached.
		if (!IdentitySupport.areCollectionsIdentic(getStandardGroupCodes(), otherUser.getStandardGroupCodes())) {
			return false;
		}
		
		return true;
	}
}
