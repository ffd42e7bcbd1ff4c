/*
 * Holds a library's descriptive fields, parameters, dependencies, data connectors, permissions and
 * connections as a plain object bound to XML through JAXB. Because the access type is NONE, only
 * the annotated getters are bound, and propOrder fixes the element order. Labels are built by
 * LibraryUtils from label, libraryId, name and version. createCopy delegates to clone, which
 * deep-copies the permission list and the OAuth2 connections, and isIdentic compares most fields
 * one by one.
 */
package com.tordarel.server.persistent;

import com.tordarel.server.library.DataConnectors;
import com.tordarel.server.library.connection.Connections;
import com.tordarel.server.library.connection.OAuth2Connection;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.jetel.library.LibraryUtils;

/**
 * JAXB binding for web service
 *
 * DAO object for database library.
 *
 *
 */
@XmlRootElement(name = "library")
@XmlType(name = "library", propOrder = { "name", "version", "ownerUsername", "libraryId", "label", "customDescription",
	"parameters", "dependencies", "dataConnectors", "suspended", "permissions", "connections" })
@XmlAccessorType(XmlAccessType.NONE)
public final class Library implements CopySupport<Library>, IdentitySupport.IdentityTestSupport, Serializable {

	private static final long serialVersionUID = 1l;

	private String label;
	private String name;
	private String version;
	private String customDescription;
	private String ownerUsername;

	/**
	 * A unique ID of the library that identifies its contents.
	 */
	private String libraryId;

	private String parameters;

	private String dependencies;

	private DataConnectors dataConnectors;

	// Starts as true, and setSuspended maps null back to true, so a library with no suspended
	// value given is treated as suspended.
	private boolean suspended = true;

	// May be null, in which case clone leaves the copy's list null instead of creating an empty
	// one.
	private List<SandboxPermission> permissions;

	// Of this holder, clone copies only the OAuth2 connection list, into a fresh Connections
	// object.
	private Connections connections;


	/**
	 * @see {@link LibraryUtils#getLongLabel(String, String, String, String)}
	 */
	@XmlElement
	public String getLabel() {
		return label;
	}

	/**
	 *
	 * @return full {@link LibraryUtils#getLongLabel(String, String, String, String) descriptive name} of the library
	 */
	public String getLongLabel() {
		// Passes all four naming fields to LibraryUtils, so the result changes when any of label,
		// libraryId, name or version changes; toString returns this value.
		return LibraryUtils.getLongLabel(label, libraryId, name, version);
	}

	// Unlike the long label, this leaves the version out of the inputs handed to LibraryUtils.
	public String getShortLabel() {
		return LibraryUtils.getShortLabel(label, libraryId, name);
	}

	@XmlElement
	public String getName() {
		return name;
	}

	@XmlElement
	public String getVersion() {
		return version;
	}

	@XmlElement
	public String getCustomDescription() {
		return customDescription;
	}

	@XmlElement
	public String getOwnerUsername() {
		return ownerUsername;
	}

	@XmlElement
	public String getLibraryId() {
		return libraryId;
	}

	@XmlElement
	public String getParameters() {
		return parameters;
	}

	/**
	 *
	 * @return a list of {@link SandboxPermission}
	 */
	@XmlElementWrapper(name = "permissions")
	@XmlElement(name = "permission")
	public List<SandboxPermission> getPermissions() {
		return permissions;
	}

	@XmlElement
	public String getDependencies() {
		return dependencies;
	}

	@XmlElement
	public DataConnectors getDataConnectors() {
		return dataConnectors;
	}

	@XmlElement
	public Connections getConnections() {
		return connections;
	}

	public void setConnections(Connections connections) {
		this.connections = connections;
	}

	public void setDependencies(String value) {
		this.dependencies = value;
	}

	public void setParameters(String parameters) {
		this.parameters = parameters;
	}

	public void setPermissions(List<SandboxPermission> permissions) {
		this.permissions = permissions;
	}

	public void setLibraryId(String libraryId) {
		this.libraryId = libraryId;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setCustomDescription(String customDescription) {
		this.customDescription = customDescription;
	}

	public void setOwnerUsername(String ownerUsername) {
		this.ownerUsername = ownerUsername;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setDataConnectors(DataConnectors dataConnectors) {
		this.dataConnectors = dataConnectors;
	}

	// Both isSuspended and getSuspended expose the same primitive field boxed as Boolean, so
	// neither ever returns null.
	@XmlElement
	public Boolean isSuspended() {
		return suspended;
	}

	@XmlElement
	public Boolean getSuspended() {
		return suspended;
	}

	public void setSuspended(Boolean suspended) {
		// Null falls back to true, matching the field's default; any other value is unboxed and
		// stored.
		if (suspended == null)
			this.suspended = true;
		else
			this.suspended = suspended;
	}

	@Override
	public Library createCopy() {
		// Wraps the checked CloneNotSupportedException in a RuntimeException, so callers get
		// either a copy or an unchecked failure.
		try {
			return clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public Library clone() throws CloneNotSupportedException {
		// Object.clone gives a field-by-field shallow copy, so the strings, dataConnectors and
		// other references are shared with the original until they are replaced below.
		Library object = (Library) super.clone();

		// clone permissions
		object.permissions = getPermissions() == null ? null :
				getPermissions().stream().map(SandboxPermission::createCopy).collect(Collectors.toList());

		// clone connections
		object.connections = getConnections() == null ? null : new Connections();

		// Each OAuth2 connection is copied through its own createCopy, so the copy's list does not
		// share entries with the original's.
		if (object.connections != null) {
			object.connections.setOAuth2Connections(getConnections().getOAuth2Connections().stream()
					.map(OAuth2Connection::createCopy).collect(Collectors.toList()));
		}

		return object;
	}

	@Override
	public boolean isIdentic(IdentitySupport.IdentityTestSupport obj) {
		// Returns false for null or any non-Library, since instanceof fails on both. Otherwise it
		// checks name, libraryId, label, version, description, owner, suspended, permissions, data
		// connectors and connections in turn, and stops at the first difference. Parameters and
		// dependencies are not compared, so two libraries that differ only there count as identic.
		if (!(obj instanceof Library)) {
			return false; // other type
		}

		Library other = (Library) obj;
		if (!IdentitySupport.areIdentic(this.getName(), other.getName())) {
			return false;
		}

		if (!IdentitySupport.areIdentic(this.getLibraryId(), other.getLibraryId())) {
			return false;
		}

		if (!IdentitySupport.areIdentic(this.getLabel(), other.getLabel())) {
			return false;
		}

		if (!IdentitySupport.areIdentic(this.getVersion(), other.getVersion())) {
			return false;
		}

		if (!IdentitySupport.areIdentic(this.getCustomDescription(), other.getCustomDescription())) {
			return false;
		}

		if (!IdentitySupport.areIdentic(this.getOwnerUsername(), other.getOwnerUsername())) {
			return false;
		}

		if (!IdentitySupport.areIdentic(this.isSuspended(), other.isSuspended())) {
			return false;
		}

		if (!IdentitySupport.areIdentic(this.getPermissions(), other.getPermissions())) {
			return false;
		}

		if (!IdentitySupport.areIdentic(this.getDataConnectors(), other.getDataConnectors())) {
			return false;
		}

		if (!IdentitySupport.areIdentic(this.getConnections(), other.getConnections())) {
			return false;
		}

		return true;
	}

	@Override
	public String toString() {
		return getLongLabel();
	}
}
