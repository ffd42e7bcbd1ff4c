/*
 * Wraps the QueryResult of an ExecutePreparedQuery call as the single required child element of
 * the reply.
 */
package com.tordarel.server.api.wsjdbc.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper of the ExecutePreparedQuery operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "result"
})
@XmlRootElement(name = "ExecutePreparedQueryResponse")
public class ExecutePreparedQueryResponse {

    // Marked required in the schema, and read and written directly through FIELD access.
    @XmlElement(required = true)
    protected QueryResult result;

    public QueryResult getResult() {
        return result;
    }

    public void setResult(QueryResult value) {
        this.result = value;
    }

}
