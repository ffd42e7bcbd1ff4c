/*
 * Target-side connector: reports type TARGET and carries an optional reject-port flag. It is
 * identical only to another DataTarget with an equal path and equal group codes.
 */
package com.tordarel.server.library;

import com.tordarel.server.persistent.IdentitySupport;
import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Entity class representing data target connector in graph.
 * Based on {@link GraphParameter}, {@link DataRecordMetadata} and path
 *
 */
@XmlType(name = "dataTarget")
@XmlAccessorType(XmlAccessType.NONE)
public class DataTarget extends DataConnector {

    private static final long serialVersionUID = 1L;
    
    /**
     * flag is true if job has defined reject port
     */
    private Boolean hasRejectPort;

    @Override
    public DataConnectorType getDataConnectorType() {
        return DataConnectorType.TARGET;
    }
    
    @JsonIgnore
    @XmlTransient
    public Boolean getHasRejectPort() {
        return hasRejectPort;
    }

    public void setHasRejectPort(Boolean hasRejectPort) {
        this.hasRejectPort = hasRejectPort;
    }
    
    @Override
    public boolean isIdentic(IdentitySupport.IdentityTestSupport other) {
        if (!super.isIdentic(other)) {
    		return false;
    	}
    	
        // Needed because the superclass accepts any DataConnector; without it, a DataSource with
        // the same path and codes would match.
        if (!(other instanceof DataTarget)) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        // Prints only the path, leaving out the reject-port flag and permissions.
        return "DataTargetConnector{path: " + path + "}";
    }

}
