/*
 * Persistent entity for one node-specific location of a sandbox, stored in the Storage hierarchy
 * under the discriminator "sandbox_location". It adds a parent sandbox reference and a node id to
 * the inherited fields, and builds its display name from the parent's name and its own code. In
 * XML only code, nodeId and rootPath are written; the id and the parent are marked transient.
 * Copies come from clone(), and Sandbox.clone re-attaches each copied location to the new sandbox
 * through addLocation.
 */
package com.tordarel.server.persistent;

import com.tordarel.server.worker.commons.facade.api.IToStringComplete;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.builder.ToStringBuilder;

@Entity
@DiscriminatorValue("sandbox_location")
@XmlRootElement(name = "sandboxLocation")
@XmlType(name = "sandboxLocation", propOrder = { "code", "nodeId", "rootPath" })
@XmlAccessorType(XmlAccessType.NONE)
public final class SandboxLocation extends Storage implements CopySupport<SandboxLocation>, IToStringComplete, Serializable {

	private static final long serialVersionUID = 3148149109905685894L;

	/** parent sandbox */
	@ManyToOne(optional=true)
	@JoinColumn(name="parent_id", nullable=true, updatable=false)
	private Sandbox sandbox;
	
	@Column(name = "node_id", length = 64)
	private String nodeId;

	@Override
	public String toString() {
		return "SandboxLocation#" + getId() + " " + getCode();
	}
	
	// Overridden only to add @XmlTransient, which keeps the numeric id out of the exported XML.
	@Override
	@XmlTransient
	public Long getLongId() {
		return super.getLongId();
	}

	@Override
	public String toStringComplete() {
		return new ToStringBuilder(this)
				.appendSuper(super.toString())
				.append("nodeId", nodeId)
				.append("sandbox", sandbox)
				.toString();
	}
	
	@Override
	@XmlTransient
	public Sandbox getSandbox() {
		return sandbox;
	}

	@Override
	@XmlTransient
	public long getSandboxId() {
		// Needs a parent; the join column is optional, so a location not yet attached to a sandbox
		// has no id to return here.
		return sandbox.getId();
	}
	
	public void setSandbox(Sandbox sandbox) {
		this.sandbox = sandbox;
	}

	@Override
	@XmlElement
	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	@Override
	@XmlTransient
	public String getName() {
		// For example, a parent named "Main" and a location code "n1" give "Main n1"; like
		// getSandboxId it needs the parent set.
		return sandbox.getName() + " " + getCode();
	}

	@Override
	@XmlTransient
	public StorageType getStorageType() {
		return StorageType.sandbox_location;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return (Storage) super.clone();
	}

	@Override
	public SandboxLocation createCopy() {
		try {
			// The checked CloneNotSupportedException is wrapped, so callers of createCopy handle
			// nothing.
			return (SandboxLocation) clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

    @Override
    public boolean isIdentic(IdentitySupport.IdentityTestSupport obj) {
    	if (!super.isIdentic(obj)) {
    		return false;
    	}
    	if (!(obj instanceof SandboxLocation)) {
    		return false;
    	}
    	SandboxLocation other = (SandboxLocation) obj;
    	// Inherited fields are checked by super, then only the node id; the parent sandbox is not
    	// compared, so Sandbox.isIdentic can compare location lists without looping back into
    	// itself.
    	if (!IdentitySupport.areIdentic(nodeId, other.nodeId)) {
    		return false;
    	}
    	return true;
    }

	
}
