/*
 * Holds the source and target connectors for XML output and compares two such holders. With
 * XmlAccessType.NONE, only the annotated getters are mapped, producing the dataSources and
 * dataTargets wrappers. Call updateUserGroupCodes before comparing or writing, because the
 * connectors compare and serialize their group codes.
 */
package com.tordarel.server.library;

import com.tordarel.server.persistent.IdentitySupport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * Holder of a list of {@link DataSource} and a list of {@link DataTarget}. Used for XML serialization.
 * 
 */
@XmlType(name = "dataConnectors", propOrder = { "sources", "targets" })
@XmlAccessorType(XmlAccessType.NONE)
public class DataConnectors implements IdentitySupport.IdentityTestSupport, Serializable {

	private static final long serialVersionUID = 1L;

	private List<DataSource> sources = new ArrayList<DataSource>();
	private List<DataTarget> targets = new ArrayList<DataTarget>();

	public DataConnectors() {
	}
	
	/**
	 * @return concatenated list of sources and targets
	 */
	public List<DataConnector> getAllConnectors() {
		// Builds a new list on each call, with sources first and then targets. Null lists are
		// skipped instead of failing, and the result is read-only.
		final List<DataConnector> allConnectors = new ArrayList<>();
		
		if(sources != null) {
			allConnectors.addAll(sources);
		}
		if(targets != null) {
			allConnectors.addAll(targets);
		}
		
		return Collections.unmodifiableList(allConnectors);
	}

	@XmlElementWrapper(name = "dataSources")
	@XmlElement(name = "dataSource")
	public List<DataSource> getSources() {
		return sources;
	}

	public void setSources(List<DataSource> sources) {
		this.sources = sources;
	}

	@XmlElementWrapper(name = "dataTargets")
	@XmlElement(name = "dataTarget")
	public List<DataTarget> getTargets() {
		return targets;
	}

	public void setTargets(List<DataTarget> targets) {
		this.targets = targets;
	}
	
	public void updateUserGroupCodes() {
    	// Null lists are skipped, matching getAllConnectors.
    	if(sources != null) {
    		for(DataSource source : sources) {
    			source.updateUserGroupCodes();
    		}
    	}
    	if(targets != null) {
    		for(DataTarget target : targets) {
    			target.updateUserGroupCodes();
    		}
    	}
    }

	@Override
	public boolean isIdentic(IdentitySupport.IdentityTestSupport other) {
		if (!(other instanceof DataConnectors)) {
			return false;
		}
		DataConnectors otherConnectors = (DataConnectors)other;
		
		// Both lists go through IdentitySupport.areIdentic, sources first; the first mismatch ends
		// the check.
		if (!IdentitySupport.areIdentic(getSources(), otherConnectors.getSources())) {
			return false;
		}

		if (!IdentitySupport.areIdentic(getTargets(), otherConnectors.getTargets())) {
			return false;
		}

		return true;
	}
	
	@Override
	public String toString() {
		// Relies on each connector's toString, which prints only its type and path.
		return "DataConnectors{sources: " + sources + ", targets: " + targets + "}";
	}

}
