package com.tordarel.server.persistent;

import com.tordarel.server.worker.commons.facade.api.IToStringComplete;
import com.tordarel.server.worker.commons.utils.ToStringCompleteUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Sandbox entity.
 */
@Entity
@DiscriminatorValue("sandbox")
@XmlRootElement(name = "sandbox")
@XmlType(name = "sandbox", propOrder = { "longId", "code", "name", "rootPath", "ownerUsername", "distributionType", "permissions", "locations", "suspended", "healthCheckScheduleId" })
@XmlAccessorType(XmlAccessType.NONE)
public final class Sandbox extends Storage implements IToStringComplete, Serializable, Cloneable {

	private static final long serialVersionUID = -631141434748654361L;

	/** Name of the virtual folder for sandbox locations. */
	public static final String LOCATIONS_VIRTUAL_FOLDER = "_locations";

	/**
	 * sandbox distributionType
	 *
	 */
	@XmlType(name = "distributionType", namespace = "http://tordarel.com/server/data")
	public static enum DistributionType {
		/**
		 * Sandbox with locations on nodes.
		 */
		partitioned,
		/**
		 * Sandbox shared among all nodes.
		 */
		shared,
		/**
		 * Local sandbox that is available on a single node only.
		 */
		local,
		/**
		 * Library sandbox.
		 */
		library,
		/**
		 * Workspace sandbox
		 */
		workspace;
	}
	
	/** name of the storage, optional <b>updatable</b>, nullable, length 255 */
	@Column(name = "name")
	private String name;

    /** owner of the sandbox */
    @Transient
    private transient User owner;
    
    /**
     * username of the owner user
     */
    @Transient
    private String ownerUsername;
    
    /** id of the owner user, nullable, updatable */
    @Column(name = "owner_id", nullable = true)
    private Long ownerId;

    /** list of permissions for groups, can be empty */
    @OneToMany(cascade = { CascadeType.ALL, CascadeType.REMOVE }, mappedBy = "sandbox", fetch = FetchType.LAZY, orphanRemoval = true)
    private List<SandboxPermission> permissions;

    /** All sandbox locations. */
    @OneToMany(cascade = { CascadeType.ALL, CascadeType.REMOVE }, mappedBy = "sandbox", fetch = FetchType.LAZY)
    private List<SandboxLocation> locations;
    
    /** is this sandbox suspended (must NOT be used by worker) */
    @Column(name = "suspended", nullable = false)
    private boolean suspended;

    /** description of the sandbox, nullable */
    @Column(name = "description", nullable = true)
    private String description;
    
    /**
     * related data connector
     */
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "sandbox", fetch = FetchType.EAGER)
    private List<DataConnectorPersistence> dataConnectors;
    
    /** distribution type of the sandbox */
	@Column(name = "distribution_type", length = 32)
	@Enumerated(EnumType.STRING)
	private DistributionType distributionType = DistributionType.shared;

	/** sandbox health check schedule */
	@OneToOne(mappedBy = "Schedule", cascade = CascadeType.REMOVE)
	@Transient
	@SuppressFBWarnings("SE_TRANSIENT_FIELD_NOT_RESTORED")
	private transient Schedule healthCheckSchedule;
	
	/** internal id of schedule for health check */
	@Column(name = "healthcheck_schedule", nullable = true)
	private Long healthCheckScheduleId;

	@Override
	public StorageType getStorageType() {
		return StorageType.sandbox;
	}
	
	@Override
	@XmlElement
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlTransient
	public User getOwner() {
		return owner;
	}

	// Clearing the owner clears both cached fields. A new owner replaces ownerId only when its id
	// is positive, so an owner with no id yet leaves any earlier ownerId in place, while the
	// username is always taken from the new owner.
	public void setOwner(User owner) {
		this.owner = owner;
        if (owner != null) {
            if (owner.getId() > 0) {
                ownerId = owner.getId();
            }
            this.ownerUsername = owner.getUsername();
        } else {
        	ownerId = null;
        	ownerUsername = null;
        }
	}

	@XmlElement
	public String getOwnerUsername() {
		if (ownerUsername != null) {
			return ownerUsername;
		}
		if (owner != null) {
			return owner.getUsername();
		}
		return null;
	}
	
    public void setOwnerUsername(String ownerUsername) {
    	this.ownerUsername = ownerUsername;
	}

    @XmlTransient
	public Long getOwnerId() {
		if (ownerId != null) {
			return ownerId;
		}
		if (owner != null) {
			return owner.getId();
		}
		return null;
	}
	
    public void setOwnerId(Long ownerId) {
	    this.ownerId = ownerId;
    }
    
	@XmlElementWrapper(name="sandboxPermissions")
	@XmlElement(name="permission")
	public List<SandboxPermission> getPermissions() {
		// The created list is kept in the field, so items added to the returned list stay on the
		// sandbox. This getter never returns null.
		if (permissions == null) {
			permissions = new ArrayList<>();
		}
		return permissions;
	}

	// The relation is owned by the permission side (mappedBy "sandbox"), so each permission must
	// point back here before it is persisted.
	public void setPermissions(List<SandboxPermission> permissions) {
		if (permissions != null) {
			for (SandboxPermission permission: permissions) {
				permission.setSandbox(this);
			}
		}
		this.permissions = permissions;
	}

	/**
	 * Adds a permission to the sandbox. It does not try to avoid duplicities.
	 *
	 * @param permission
	 */
	public synchronized void addPermission(SandboxPermission permission) {
		List<SandboxPermission> opList;
		opList = getPermissions();
		if (opList == null) {
			opList = new ArrayList<>();
			setPermissions(opList);
		}
		opList.add(permission);
	}

	@XmlElement(name="location")
	public List<SandboxLocation> getLocations() {
		if (locations == null) {
			locations = new LinkedList<>();
		}
		return locations;
	}

	/**
	 * Returns true if two or more locations are on the same node.
	 * 
	 * @return
	 */
	public boolean hasMoreLocationsOnSingleNode() {
		// A null list answers false without creating one. Locations with a null node id count as
		// sharing one node.
		if (locations == null) {
			return false;
		}
		Set<String> nodeIds = new HashSet<>();
		for (SandboxLocation loc : locations) {
			if (nodeIds.contains(loc.getNodeId())) {
				return true;
			}
			nodeIds.add(loc.getNodeId());
		}
		return false;
	}
	
	// Unlike addLocation, this does not set each location's back reference to this sandbox.
	public void setLocations(List<SandboxLocation> locations) {
		this.locations = locations;
	}
	
	@XmlElement(required=true)
	public DistributionType getDistributionType() {
		return distributionType;
	}
	
	public void setDistributionType(DistributionType distributionType) {
		this.distributionType = distributionType;
	}
	
	/**
	 * Adds sandbox location into sandboxLocations. Also restores correct relations on other side (to avoid inconsistency of data).
	 * @param sandboxLocation
	 */
	public synchronized void addLocation(SandboxLocation sandboxLocation) {
		// The back reference is set first because the location side owns the relation.
		sandboxLocation.setSandbox(this);
		getLocations().add(sandboxLocation);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		Sandbox result = (Sandbox) super.clone();
		// clone permissions
		ArrayList<SandboxPermission> copy = new ArrayList<>(getPermissions().size());
		for (SandboxPermission permission: getPermissions()) {
			copy.add(permission.createCopy());
		}
		result.setPermissions((List<SandboxPermission>) copy.clone());
		// clone owner
		if (owner != null) {
			result.setOwner(owner.createCopy());
		}
		// clone locations
		result.setLocations(null); // clean the clone from the default implicit sandbox locations.
		if (!getLocations().isEmpty()) {
			for (SandboxLocation loc: getLocations()) {
				result.addLocation(loc.createCopy());
			}
		}
		return result;
	}

	// Turns the checked CloneNotSupportedException into an unchecked one so callers need no try
	// block.
	public Sandbox createCopy() {
		try {
			return (Sandbox) clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Returns {@link SandboxLocation} for specified node and this sandbox.
	 * @param nodeId
	 * @return corresponding {@link SandboxLocation} object or null if there is no such object.
	 */
	public SandboxLocation getStorageForNode(String nodeId) {
		for (SandboxLocation loc: getLocations()) {
			if (nodeId.equals(loc.getNodeId())) {
				return loc;
			}
		}
		return null;
	}

	@Override
	public String getNodeId() {
		List<SandboxLocation> locations = getLocations();
		if (locations.size() > 0) {
			return locations.get(0).getNodeId();
		} else {
			return null;
		}
	}

	/**
	 * Deletes a location from the list of locations
	 *
	 * @param location
	 */
	public void removeLocation(SandboxLocation location) {
		removeLocation(location.getCode());
	}

	/**
	 * Deletes a location from the list of locations.
	 *
	 * @param code code identifying the location to be removed
	 */
	public void removeLocation(String code) {
		List<SandboxLocation> list = getLocations();
		if (list.isEmpty()) {
			return;
		}
		int i = 0;
		for (SandboxLocation location: list) {
			if (code.equals(location.getCode())) {
				list.remove(i);
				return;
			}
			i++;
		}
	}

	@Override
	public String toString() {
		return "Sandbox#" + getId() + "#" + (getCode()) + ":" + getDistributionType();
	}
	
	@Override
	public String toStringComplete() {
		return new ToStringBuilder(this)
				.appendSuper(super.toString())
				.append("name", name)
				.append("owner", owner)
				.append("distributionType", distributionType)
				.append("locations", ToStringCompleteUtils.getObjectAsString(locations))
				.append("permissions", ToStringCompleteUtils.getObjectAsString(permissions))
				.toString();
	}

	@Override
	public Sandbox getSandbox() {
		return this;
	}

	@Override
	public long getSandboxId() {
		return getId();
	}

	/**
	 * get dataConnectors
	 * @return the dataConnectors
	 */
	public List<DataConnectorPersistence> getDataConnectors() {
		// The empty list returned here is not stored, so changes to it are lost until
		// setDataConnectors is called.
		if (dataConnectors == null) {
			return new ArrayList<>();
		}
		return dataConnectors;
	}



	/**
	 * set dataConnectors
	 * @param dataConnectors the dataConnectors to set
	 */
	public void setDataConnectors(List<DataConnectorPersistence> dataConnectors) {
		this.dataConnectors = dataConnectors;
	}

	/**
	 *
	 * @return TRUE if sandbox is suspended, i.e. MUST NOT be used by the runner. The sandbox at all nodes MUST NOT be modified!
	 */
	@XmlElement
	public Boolean isSuspended() {
		return suspended;
	}

	/**
	 *
	 * @return TRUE if sandbox is suspended, i.e. MUST NOT be used by the runner. The sandbox at all nodes MUST NOT be modified!
	 */
	@XmlElement
	public Boolean getSuspended() {
		return suspended;
	}

	/**
	 * @param value
	 */
	public void setSuspended(Boolean value) {
		// The column is a non-null primitive, so a null input is stored as false.
		if (value == null) {
			// NULL not allowed
			this.suspended = false;
		} else {
			this.suspended = value;
		}
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * Returns true if this sandbox is a library sandbox.
	 * @return
	 */
	public boolean isLibrary() {
		return distributionType == Sandbox.DistributionType.library;
	}

	/**
	 * For shared, library and workspace sandboxes returns true, otherwise returns true if sandbox location exists for the specified nodeId
	 *
	 * @param nodeId
	 * @return true if the sandbox location exists for specified nodeId, ignored in shared, library and workspace sandboxes
	 */
	public boolean isLocalOnNode(String nodeId) {
		// Shared, library and workspace sandboxes count as present on every node. Partitioned and
		// local sandboxes need a location on that node.
		return (distributionType == Sandbox.DistributionType.shared
				|| distributionType == Sandbox.DistributionType.library || distributionType == Sandbox.DistributionType.workspace)
				|| getStorageForNode(nodeId) != null;
	}

	/**
	 * Returns true if this sandbox is of shared type, i.e. physical location of files is shared among all nodes.
	 *
	 * @return true in case of shared and workspace types, otherwise false.
	 */
	public boolean isSharedDistribution() {
		
		// Library sandboxes are not counted here, although isLocalOnNode treats them as available
		// on every node.
		if(this.distributionType == DistributionType.shared) {
			return true;
		} else if(this.distributionType == DistributionType.workspace) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * @return the healthCheckSchedule
	 */
	@XmlTransient
	public Schedule getHealthCheckSchedule() {
		return healthCheckSchedule;
	}
	
	/**
	 * @param healthCheckSchedule the healthCheckSchedule to set
	 */
	public void setHealthCheckSchedule(Schedule healthCheckSchedule) {
		// Keeps the stored id in step with the schedule. A null schedule clears the id.
		this.healthCheckSchedule = healthCheckSchedule;
		if (healthCheckSchedule == null) {
			healthCheckScheduleId = null;
		} else {
			healthCheckScheduleId = healthCheckSchedule.getLongId();
		}
	}
	
	/**
	 * @return the healthCheckScheduleId
	 */
	public Long getHealthCheckScheduleId() {
		return healthCheckScheduleId;
	}
	
	/**
	 * @param healthCheckScheduleId the healthCheckScheduleId to set
	 */
	@XmlElement
	public void setHealthCheckScheduleId(Long healthCheckScheduleId) {
		this.healthCheckScheduleId = healthCheckScheduleId;
	}

	@Override
	public boolean isIdentic(IdentitySupport.IdentityTestSupport obj) {
		if (!super.isIdentic(obj)) {
			return false;
		}
		if (!(obj instanceof Sandbox)) {
			return false;
		}
		Sandbox other = (Sandbox) obj;
		if (distributionType != other.distributionType) {
			return false;
		}
		if (!IdentitySupport.areIdentic(name, other.name)) {
			return false;
		}
		if (!IdentitySupport.areIdentic(ownerUsername, other.ownerUsername)) {
			return false;
		}
		if (!IdentitySupport.areIdentic(getPermissions(), other.getPermissions())) {
			return false;
		}
		if (!IdentitySupport.areIdentic(getLocations(), other.getLocations())) {
			return false;
		}
		return true;
	}
	

}
