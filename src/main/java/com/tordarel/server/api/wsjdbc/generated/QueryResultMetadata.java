/*
 * Holds the metadata of each column of a query result as a list, reached only through
 * getColumnsMetadata.
 */
package com.tordarel.server.api.wsjdbc.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Metadata of the columns of a query result.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "QueryResultMetadata", propOrder = {
    "columnsMetadata"
})
public class QueryResultMetadata {

    protected List<ColumnMetadata> columnsMetadata;

    public List<ColumnMetadata> getColumnsMetadata() {
        // Creates the list on first use, so a result with no columns gives an empty list rather
        // than null.
        if (columnsMetadata == null) {
            columnsMetadata = new ArrayList<ColumnMetadata>();
        }
        return this.columnsMetadata;
    }

}
