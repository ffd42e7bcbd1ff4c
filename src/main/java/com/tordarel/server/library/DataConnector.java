/*
 * Models a graph connector that reads or writes data, identified by its path, along with the user
 * groups allowed to read and execute it. Permissions exist in two forms: UserGroup objects, and
 * the code strings derived from them. The code strings are what gets written to XML and what
 * isIdentic compares. updateUserGroupCodes rebuilds the codes from the groups, so it must run
 * after the groups change and before serializing or comparing. DataSource and DataTarget fix the
 * connector type and narrow identity to their own class.
 */
package com.tordarel.server.library;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.server.persistent.IdentitySupport;
import com.tordarel.server.persistent.UserGroup;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.jetel.graph.GraphParameter;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.util.file.FileUtils;

/**
 * Entity class representing data source or target connector in graph.
 * Based on {@link GraphParameter}, {@link DataRecordMetadata} and path
 *
 */
@XmlSeeAlso({DataSource.class, DataTarget.class})
@XmlType(propOrder={"readGroupCodes", "executeGroupCodes"})
public abstract class DataConnector extends SubgraphInfo implements IdentitySupport.IdentityTestSupport {
	
	private static final long serialVersionUID = 1L;
	
	// Group lists are created empty on first get. Code lists stay null until they are set or until
	// updateUserGroupCodes fills them.
	private List<UserGroup> executeGroups;
	private List<String> executeGroupCodes;
	private List<UserGroup> readGroups;
	private List<String> readGroupCodes;
	
	// Transient, so Java serialization drops the parameters and a deserialized connector reports
	// them as not loaded (null).
	private transient List<GraphParameter> parameters = null; // parameters not loaded yet
	private DataRecordMetadata metadata;

	public DataConnector() {
	}
	
	/**
	 * @return enum that determines what connector is (source or target)
	 */
	public abstract DataConnectorType getDataConnectorType();
	
	@JsonIgnore
	@XmlTransient
	public List<UserGroup> getExecuteGroups() {
		// Creating the list here lets callers add groups to the returned list directly, and those
		// additions stay visible in this object.
		if (executeGroups == null) {
			executeGroups = new ArrayList<>();
		}
		return executeGroups;
	}

	@JsonIgnore //DTO
	@XmlElementWrapper(name="executePermissions")
	@XmlElement(name="userGroupCode")
	public List<String> getExecuteGroupCodes() {
		// Not created on demand: this stays null until setExecuteGroupCodes or
		// updateUserGroupCodes runs.
		return executeGroupCodes;
	}

	@JsonIgnore
	@XmlTransient
	public List<UserGroup> getReadGroups() {
		if (readGroups == null) {
			readGroups = new ArrayList<>();
		}
		return readGroups;
	}

	@JsonIgnore //DTO
	@XmlElementWrapper(name="readPermissions")
	@XmlElement(name="userGroupCode")
	public List<String> getReadGroupCodes() {
		return readGroupCodes;
	}

	public void setExecuteGroups(List<UserGroup> executeGroups) {
		this.executeGroups = executeGroups;
	}

	public void setExecuteGroupCodes(List<String> executeGroupCodes) {
		this.executeGroupCodes = executeGroupCodes;
	}

	public void setReadGroups(List<UserGroup> readGroups) {
		this.readGroups = readGroups;
	}

	public void setReadGroupCodes(List<String> readGroupCodes) {
		this.readGroupCodes = readGroupCodes;
	}

	@JsonIgnore
	@XmlTransient
	public List<GraphParameter> getParameters() {
		return parameters;
	}

	@JsonIgnore
	@XmlTransient
	public DataRecordMetadata getMetadata() {
		return metadata;
	}
	
	public void setParameters(List<GraphParameter> parameters) {
		this.parameters = parameters;
	}

	public void setMetadata(DataRecordMetadata metadata) {
		this.metadata = metadata;
	}

	@JsonIgnore
	@XmlTransient
    @Override
    public String getName() {
        // The name is not stored but derived from the inherited path via FileUtils.getBaseName, so
        // it follows any change of path.
        return FileUtils.getBaseName(path);
    }
	
	// Replaces both code lists with freshly built sorted lists. A null group list yields an empty
	// code list, not null.
	public void updateUserGroupCodes() {
    	applySortedGroupCodes(this.executeGroups, this::setExecuteGroupCodes);
    	applySortedGroupCodes(this.readGroups, this::setReadGroupCodes);
    }
	
	@Override
	public boolean isIdentic(IdentitySupport.IdentityTestSupport other) {
		if (!(other instanceof DataConnector)) {
			return false;
		}
		DataConnector otherConnector = (DataConnector)other;
		
		// Identity covers only the path and both code lists. Metadata, parameters and the
		// UserGroup objects are ignored, so codes not refreshed since the groups changed give an
		// outdated result.
		if (!IdentitySupport.areIdentic(getPath(), otherConnector.getPath())) {
			return false;
		}
		
		if (!IdentitySupport.areCollectionsIdentic(getReadGroupCodes(), otherConnector.getReadGroupCodes())) {
			return false;
		}
		
		if (!IdentitySupport.areCollectionsIdentic(getExecuteGroupCodes(), otherConnector.getExecuteGroupCodes())) {
			return false;
		}
		return true;
	}
	
	/**
	 * Extracts {@link UserGroup} code from each user group in list and stores them into sorted list.
	 * Stored list is forwarded to given consumer method.
	 * @param groups user groups, may be null
	 * @param setter this consumer receives the sorted codes
	 */
	private static void applySortedGroupCodes(List<UserGroup> groups, Consumer<List<String>> setter){
		// A new list is built on each call, so the setter never receives the caller's group list.
		// Duplicate codes are kept, and sorting makes the result independent of the group order.
		List<String> groupCodes = new ArrayList<>();
    	if (groups != null) {
    		for (UserGroup group: groups) {
    			groupCodes.add(group.getCode());
    		}
    	}
    	
    	groupCodes.sort(StringUtils.DEFAULT_COMPARATOR);
    	setter.accept(groupCodes);
	}
}
