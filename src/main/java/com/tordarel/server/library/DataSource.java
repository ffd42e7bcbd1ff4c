/*
 * Source-side connector: reports type SOURCE and is identical only to another DataSource with an
 * equal path and equal group codes.
 */
package com.tordarel.server.library;

import com.tordarel.server.persistent.IdentitySupport;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Entity class representing data source connector in graph.
 * Based on {@link GraphParameter}, {@link DataRecordMetadata} and path
 *
 */
@XmlType(name = "dataSource")
@XmlAccessorType(XmlAccessType.NONE)
public class DataSource extends DataConnector {

    private static final long serialVersionUID = 1L;

    @Override
    public DataConnectorType getDataConnectorType() {
        return DataConnectorType.SOURCE;
    }
    
    @Override
    public boolean isIdentic(IdentitySupport.IdentityTestSupport other) {
        if (!super.isIdentic(other)) {
    		return false;
    	}

        // The superclass accepts any DataConnector. This check keeps a DataTarget with the same
        // path and codes from matching.
        if (!(other instanceof DataSource)) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        return "DataSourceConnector{path: " + path + "}";
    }

}
