/*
 * Declares the client-side contract of a SOAP service through which JDBC calls run remotely, with
 * each method tied to a named operation, SOAP action, and request and response wrapper classes in
 * this package. Every method takes sessionToken as its first parameter. Calls follow handle order:
 * createAdapter yields an adapter handle and openJdbcConnection a connection handle. These are
 * then passed to executeQuery or to prepareQuery and executePreparedQuery, and to
 * fetchNextResultData for further rows. The matching dispose and close operations release query
 * results, prepared queries, connections and adapters.
 */
package com.tordarel.server.api.wsjdbc.generated;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * Port type of the WS-JDBC adapter service: JDBC access to the databases of the server, tunnelled
 * through SOAP. Every operation but GetAdaptersStats addresses an adapter by its handle, and the
 * connection, statement and result handles it has issued. SQL errors come back as SqlFault_Exception.
 */
@WebService(name = "WsJdbcAdapter", targetNamespace = "http://server.tordarel.com/WsJdbcAdapter/")
@XmlSeeAlso({
    // Listed so JAXB adds this class to its binding context even though no method signature names
    // it, letting instances of it be read and written where they appear in messages.
    DateDataField.class
})
public interface WsJdbcAdapter {

    /**
     * Creates an adapter for the JDBC connection described by the properties and returns its handle.
     */
    @WebMethod(operationName = "CreateAdapter", action = "http://server.tordarel.com/WsJdbcAdapter/CreateAdapter")
    @WebResult(name = "adapterHandle", targetNamespace = "")
    @RequestWrapper(localName = "CreateAdapter", targetNamespace = "http://server.tordarel.com/WsJdbcAdapter/", className = "com.tordarel.server.api.wsjdbc.generated.CreateAdapter")
    @ResponseWrapper(localName = "CreateAdapterResponse", targetNamespace = "http://server.tordarel.com/WsJdbcAdapter/", className = "com.tordarel.server.api.wsjdbc.generated.CreateAdapterResponse")
    public String createAdapter(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "properties", targetNamespace = "")
        Properties properties)
        throws SqlFault_Exception
    ;

    /**
     * Disposes the adapter with all its connections.
     */
    @WebMethod(operationName = "DisposeAdapter", action = "http://server.tordarel.com/WsJdbcAdapter/DisposeAdapter")
    @RequestWrapper(localName = "DisposeAdapter", targetNamespace = "http://server.tordarel.com/WsJdbcAdapter/", className = "com.tordarel.server.api.wsjdbc.generated.DisposeAdapter")
    @ResponseWrapper(localName = "DisposeAdapterResponse", targetNamespace = "http://server.tordarel.com/WsJdbcAdapter/", className = "com.tordarel.server.api.wsjdbc.generated.DisposeAdapterResponse")
    public void disposeAdapter(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "adapterHandle", targetNamespace = "")
        String adapterHandle)
        throws SqlFault_Exception
    ;

    /**
     * Opens a JDBC connection in the adapter and returns its handle.
     */
    @WebMethod(operationName = "OpenJdbcConnection", action = "http://server.tordarel.com/WsJdbcAdapter/OpenJdbcConnection")
    @WebResult(name = "connectionHandle", targetNamespace = "")
    @RequestWrapper(localName = "OpenJdbcConnection", targetNamespace = "http://server.tordarel.com/WsJdbcAdapter/", className = "com.tordarel.server.api.wsjdbc.generated.OpenJdbcConnection")
    @ResponseWrapper(localName = "OpenJdbcConnectionResponse", targetNamespace = "http://server.tordarel.com/WsJdbcAdapter/", className = "com.tordarel.server.api.wsjdbc.generated.OpenJdbcConnectionResponse")
    public String openJdbcConnection(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "adapterHandle", targetNamespace = "")
        String adapterHandle)
        throws SqlFault_Exception
    ;

    /**
     * Closes the JDBC connection.
     */
    @WebMethod(operationName = "CloseJdbcConnection", action = "http://server.tordarel.com/WsJdbcAdapter/CloseJdbcConnection")
    @RequestWrapper(localName = "CloseJdbcConnection", targetNamespace = "http://server.tordarel.com/WsJdbcAdapter/", className = "com.tordarel.server.api.wsjdbc.generated.CloseJdbcConnection")
    @ResponseWrapper(localName = "CloseJdbcConnectionResponse", targetNamespace = "http://server.tordarel.com/WsJdbcAdapter/", className = "com.tordarel.server.api.wsjdbc.generated.CloseJdbcConnectionResponse")
    public void closeJdbcConnection(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "adapterHandle", targetNamespace = "")
        String adapterHandle,
        @WebParam(name = "connectionHandle", targetNamespace = "")
        String connectionHandle)
        throws SqlFault_Exception
    ;

    /**
     * Executes an SQL statement.
     */
    @WebMethod(operationName = "ExecuteQuery", action = "http://server.tordarel.com/WsJdbcAdapter/ExecuteQuery")
    @WebResult(name = "result", targetNamespace = "")
    @RequestWrapper(localName = "ExecuteQuery", targetNamespace = "http://server.tordarel.com/WsJdbcAdapter/", className = "com.tordarel.server.api.wsjdbc.generated.ExecuteQuery")
    @ResponseWrapper(localName = "ExecuteQueryResponse", targetNamespace = "http://server.tordarel.com/WsJdbcAdapter/", className = "com.tordarel.server.api.wsjdbc.generated.ExecuteQueryResponse")
    public QueryResult executeQuery(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "adapterHandle", targetNamespace = "")
        String adapterHandle,
        @WebParam(name = "connectionHandle", targetNamespace = "")
        String connectionHandle,
        @WebParam(name = "query", targetNamespace = "")
        String query)
        throws SqlFault_Exception
    ;

    /**
     * Fetches the next batch of rows of a query result.
     */
    @WebMethod(operationName = "FetchNextResultData", action = "http://server.tordarel.com/WsJdbcAdapter/FetchNextResultData")
    @WebResult(name = "result", targetNamespace = "")
    @RequestWrapper(localName = "FetchNextResultData", targetNamespace = "http://server.tordarel.com/WsJdbcAdapter/", className = "com.tordarel.server.api.wsjdbc.generated.FetchNextResultData")
    @ResponseWrapper(localName = "FetchNextResultDataResponse", targetNamespace = "http://server.tordarel.com/WsJdbcAdapter/", className = "com.tordarel.server.api.wsjdbc.generated.FetchNextResultDataResponse")
    public QueryResultData fetchNextResultData(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "adapterHandle", targetNamespace = "")
        String adapterHandle,
        @WebParam(name = "connectionHandle", targetNamespace = "")
        String connectionHandle,
        @WebParam(name = "queryResultHandle", targetNamespace = "")
        String queryResultHandle)
        throws SqlFault_Exception
    ;

    /**
     * Closes a query result.
     */
    @WebMethod(operationName = "DisposeQueryResult", action = "http://server.tordarel.com/WsJdbcAdapter/DisposeQueryResult")
    @RequestWrapper(localName = "DisposeQueryResult", targetNamespace = "http://server.tordarel.com/WsJdbcAdapter/", className = "com.tordarel.server.api.wsjdbc.generated.DisposeQueryResult")
    @ResponseWrapper(localName = "DisposeQueryResultResponse", targetNamespace = "http://server.tordarel.com/WsJdbcAdapter/", className = "com.tordarel.server.api.wsjdbc.generated.DisposeQueryResultResponse")
    public void disposeQueryResult(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "adapterHandle", targetNamespace = "")
        String adapterHandle,
        @WebParam(name = "connectionHandle", targetNamespace = "")
        String connectionHandle,
        @WebParam(name = "queryResultHandle", targetNamespace = "")
        String queryResultHandle)
        throws SqlFault_Exception
    ;

    /**
     * Lists the schemas of the database.
     */
    @WebMethod(operationName = "GetSchemas", action = "http://server.tordarel.com/WsJdbcAdapter/GetSchemas")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "GetSchemas", targetNamespace = "http://server.tordarel.com/WsJdbcAdapter/", className = "com.tordarel.server.api.wsjdbc.generated.GetSchemas")
    @ResponseWrapper(localName = "GetSchemasResponse", targetNamespace = "http://server.tordarel.com/WsJdbcAdapter/", className = "com.tordarel.server.api.wsjdbc.generated.GetSchemasResponse")
    public List<String> getSchemas(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "adapterHandle", targetNamespace = "")
        String adapterHandle,
        @WebParam(name = "connectionHandle", targetNamespace = "")
        String connectionHandle)
        throws SqlFault_Exception
    ;

    /**
     * Lists the tables of a schema.
     */
    @WebMethod(operationName = "GetTables", action = "http://server.tordarel.com/WsJdbcAdapter/GetTables")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "GetTables", targetNamespace = "http://server.tordarel.com/WsJdbcAdapter/", className = "com.tordarel.server.api.wsjdbc.generated.GetTables")
    @ResponseWrapper(localName = "GetTablesResponse", targetNamespace = "http://server.tordarel.com/WsJdbcAdapter/", className = "com.tordarel.server.api.wsjdbc.generated.GetTablesResponse")
    public QueryResult getTables(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "adapterHandle", targetNamespace = "")
        String adapterHandle,
        @WebParam(name = "connectionHandle", targetNamespace = "")
        String connectionHandle,
        @WebParam(name = "schema", targetNamespace = "")
        String schema)
        throws SqlFault_Exception
    ;

    /**
     * Describes the columns of a table.
     */
    @WebMethod(operationName = "GetColumns", action = "http://server.tordarel.com/WsJdbcAdapter/GetColumns")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "GetColumns", targetNamespace = "http://server.tordarel.com/WsJdbcAdapter/", className = "com.tordarel.server.api.wsjdbc.generated.GetColumns")
    @ResponseWrapper(localName = "GetColumnsResponse", targetNamespace = "http://server.tordarel.com/WsJdbcAdapter/", className = "com.tordarel.server.api.wsjdbc.generated.GetColumnsResponse")
    public QueryResultMetadata getColumns(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "adapterHandle", targetNamespace = "")
        String adapterHandle,
        @WebParam(name = "connectionHandle", targetNamespace = "")
        String connectionHandle,
        @WebParam(name = "schema", targetNamespace = "")
        String schema,
        @WebParam(name = "owner", targetNamespace = "")
        String owner,
        @WebParam(name = "table", targetNamespace = "")
        String table)
        throws SqlFault_Exception
    ;

    /**
     * Lists the columns of all tables.
     */
    @WebMethod(operationName = "GetAllColumns", action = "http://server.tordarel.com/WsJdbcAdapter/GetAllColumns")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "GetAllColumns", targetNamespace = "http://server.tordarel.com/WsJdbcAdapter/", className = "com.tordarel.server.api.wsjdbc.generated.GetAllColumns")
    @ResponseWrapper(localName = "GetAllColumnsResponse", targetNamespace = "http://server.tordarel.com/WsJdbcAdapter/", className = "com.tordarel.server.api.wsjdbc.generated.GetAllColumnsResponse")
    public List<QueryResult> getAllColumns(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "adapterHandle", targetNamespace = "")
        String adapterHandle,
        @WebParam(name = "connectionHandle", targetNamespace = "")
        String connectionHandle)
        throws SqlFault_Exception
    ;

    /**
     * Prepares an SQL statement.
     */
    @WebMethod(operationName = "PrepareQuery", action = "http://server.tordarel.com/WsJdbcAdapter/PrepareQuery")
    @WebResult(name = "query", targetNamespace = "")
    @RequestWrapper(localName = "PrepareQuery", targetNamespace = "http://server.tordarel.com/WsJdbcAdapter/", className = "com.tordarel.server.api.wsjdbc.generated.PrepareQuery")
    @ResponseWrapper(localName = "PrepareQueryResponse", targetNamespace = "http://server.tordarel.com/WsJdbcAdapter/", className = "com.tordarel.server.api.wsjdbc.generated.PrepareQueryResponse")
    public PreparedQuery prepareQuery(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "adapterHandle", targetNamespace = "")
        String adapterHandle,
        @WebParam(name = "connectionHandle", targetNamespace = "")
        String connectionHandle,
        @WebParam(name = "query", targetNamespace = "")
        String query)
        throws SqlFault_Exception
    ;

    /**
     * Executes a prepared statement with the given parameters.
     */
    @WebMethod(operationName = "ExecutePreparedQuery", action = "http://server.tordarel.com/WsJdbcAdapter/ExecutePreparedQuery")
    @WebResult(name = "result", targetNamespace = "")
    @RequestWrapper(localName = "ExecutePreparedQuery", targetNamespace = "http://server.tordarel.com/WsJdbcAdapter/", className = "com.tordarel.server.api.wsjdbc.generated.ExecutePreparedQuery")
    @ResponseWrapper(localName = "ExecutePreparedQueryResponse", targetNamespace = "http://server.tordarel.com/WsJdbcAdapter/", className = "com.tordarel.server.api.wsjdbc.generated.ExecutePreparedQueryResponse")
    public QueryResult executePreparedQuery(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "adapterHandle", targetNamespace = "")
        String adapterHandle,
        @WebParam(name = "connectionHandle", targetNamespace = "")
        String connectionHandle,
        @WebParam(name = "queryHandle", targetNamespace = "")
        String queryHandle,
        @WebParam(name = "parameters", targetNamespace = "")
        List<QueryParameter> parameters)
        throws SqlFault_Exception
    ;

    /**
     * Closes a prepared statement.
     */
    @WebMethod(operationName = "DisposePreparedQuery", action = "http://server.tordarel.com/WsJdbcAdapter/DisposePreparedQuery")
    @RequestWrapper(localName = "DisposePreparedQuery", targetNamespace = "http://server.tordarel.com/WsJdbcAdapter/", className = "com.tordarel.server.api.wsjdbc.generated.DisposePreparedQuery")
    @ResponseWrapper(localName = "DisposePreparedQueryResponse", targetNamespace = "http://server.tordarel.com/WsJdbcAdapter/", className = "com.tordarel.server.api.wsjdbc.generated.DisposePreparedQueryResponse")
    public void disposePreparedQuery(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "adapterHandle", targetNamespace = "")
        String adapterHandle,
        @WebParam(name = "connectionHandle", targetNamespace = "")
        String connectionHandle,
        @WebParam(name = "queryHandle", targetNamespace = "")
        String queryHandle)
        throws SqlFault_Exception
    ;

    /**
     * Sets a property of the JDBC connection.
     */
    @WebMethod(operationName = "SetJdbcConnectionProperty", action = "http://server.tordarel.com/WsJdbcAdapter/SetJdbcConnectionProperty")
    @RequestWrapper(localName = "SetJdbcConnectionProperty", targetNamespace = "http://server.tordarel.com/WsJdbcAdapter/", className = "com.tordarel.server.api.wsjdbc.generated.SetJdbcConnectionProperty")
    @ResponseWrapper(localName = "SetJdbcConnectionPropertyResponse", targetNamespace = "http://server.tordarel.com/WsJdbcAdapter/", className = "com.tordarel.server.api.wsjdbc.generated.SetJdbcConnectionPropertyResponse")
    public void setJdbcConnectionProperty(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "adapterHandle", targetNamespace = "")
        String adapterHandle,
        @WebParam(name = "connectionHandle", targetNamespace = "")
        String connectionHandle,
        @WebParam(name = "property", targetNamespace = "")
        JdbcConnectionProperty property,
        @WebParam(name = "propertyValue", targetNamespace = "")
        Object propertyValue)
        throws SqlFault_Exception
    ;

    /**
     * Reads a property of the JDBC connection.
     */
    @WebMethod(operationName = "GetJdbcConnectionProperty", action = "http://server.tordarel.com/WsJdbcAdapter/GetJdbcConnectionProperty")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "GetJdbcConnectionProperty", targetNamespace = "http://server.tordarel.com/WsJdbcAdapter/", className = "com.tordarel.server.api.wsjdbc.generated.GetJdbcConnectionProperty")
    @ResponseWrapper(localName = "GetJdbcConnectionPropertyResponse", targetNamespace = "http://server.tordarel.com/WsJdbcAdapter/", className = "com.tordarel.server.api.wsjdbc.generated.GetJdbcConnectionPropertyResponse")
    public Object getJdbcConnectionProperty(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "adapterHandle", targetNamespace = "")
        String adapterHandle,
        @WebParam(name = "connectionHandle", targetNamespace = "")
        String connectionHandle,
        @WebParam(name = "property", targetNamespace = "")
        JdbcConnectionProperty property)
        throws SqlFault_Exception
    ;

    /**
     * Lists the columns matching the patterns, as DatabaseMetaData.getColumns does.
     */
    @WebMethod(operationName = "GetDatabaseColumns", action = "http://server.tordarel.com/WsJdbcAdapter/GetDatabaseColumns")
    @WebResult(name = "result", targetNamespace = "")
    @RequestWrapper(localName = "GetDatabaseColumns", targetNamespace = "http://server.tordarel.com/WsJdbcAdapter/", className = "com.tordarel.server.api.wsjdbc.generated.GetDatabaseColumns")
    @ResponseWrapper(localName = "GetDatabaseColumnsResponse", targetNamespace = "http://server.tordarel.com/WsJdbcAdapter/", className = "com.tordarel.server.api.wsjdbc.generated.GetDatabaseColumnsResponse")
    public QueryResult getDatabaseColumns(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "adapterHandle", targetNamespace = "")
        String adapterHandle,
        @WebParam(name = "connectionHandle", targetNamespace = "")
        String connectionHandle,
        @WebParam(name = "catalog", targetNamespace = "")
        String catalog,
        @WebParam(name = "schemaPattern", targetNamespace = "")
        String schemaPattern,
        @WebParam(name = "tablePattern", targetNamespace = "")
        String tablePattern,
        @WebParam(name = "columnPattern", targetNamespace = "")
        String columnPattern)
        throws SqlFault_Exception
    ;

    /**
     * Sets a property of a query result.
     */
    @WebMethod(operationName = "SetQueryResultProperty", action = "http://server.tordarel.com/WsJdbcAdapter/SetQueryResultProperty")
    @RequestWrapper(localName = "SetQueryResultProperty", targetNamespace = "http://server.tordarel.com/WsJdbcAdapter/", className = "com.tordarel.server.api.wsjdbc.generated.SetQueryResultProperty")
    @ResponseWrapper(localName = "SetQueryResultPropertyResponse", targetNamespace = "http://server.tordarel.com/WsJdbcAdapter/", className = "com.tordarel.server.api.wsjdbc.generated.SetQueryResultPropertyResponse")
    public void setQueryResultProperty(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "adapterHandle", targetNamespace = "")
        String adapterHandle,
        @WebParam(name = "connectionHandle", targetNamespace = "")
        String connectionHandle,
        @WebParam(name = "queryResultHandle", targetNamespace = "")
        String queryResultHandle,
        @WebParam(name = "property", targetNamespace = "")
        QueryResultProperty property,
        @WebParam(name = "propertyValue", targetNamespace = "")
        Object propertyValue)
        throws SqlFault_Exception
    ;

    /**
     * Reads the static information of the database metadata.
     */
    @WebMethod(operationName = "GetDatabaseMetadataStaticInfo", action = "http://server.tordarel.com/WsJdbcAdapter/GetDatabaseMetadataStaticInfo")
    @WebResult(name = "staticInfo", targetNamespace = "")
    @RequestWrapper(localName = "GetDatabaseMetadataStaticInfo", targetNamespace = "http://server.tordarel.com/WsJdbcAdapter/", className = "com.tordarel.server.api.wsjdbc.generated.GetDatabaseMetadataStaticInfo")
    @ResponseWrapper(localName = "GetDatabaseMetadataStaticInfoResponse", targetNamespace = "http://server.tordarel.com/WsJdbcAdapter/", className = "com.tordarel.server.api.wsjdbc.generated.GetDatabaseMetadataStaticInfoResponse")
    public DatabaseMetadataStaticInfo getDatabaseMetadataStaticInfo(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "adapterHandle", targetNamespace = "")
        String adapterHandle,
        @WebParam(name = "connectionHandle", targetNamespace = "")
        String connectionHandle)
        throws SqlFault_Exception
    ;

    /**
     * Tells whether the adapter is ready for use.
     */
    @WebMethod(operationName = "IsAdapterReady", action = "http://server.tordarel.com/WsJdbcAdapter/IsAdapterReady")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "IsAdapterReady", targetNamespace = "http://server.tordarel.com/WsJdbcAdapter/", className = "com.tordarel.server.api.wsjdbc.generated.IsAdapterReady")
    @ResponseWrapper(localName = "IsAdapterReadyResponse", targetNamespace = "http://server.tordarel.com/WsJdbcAdapter/", className = "com.tordarel.server.api.wsjdbc.generated.IsAdapterReadyResponse")
    public boolean isAdapterReady(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken,
        @WebParam(name = "adapterHandle", targetNamespace = "")
        String adapterHandle)
        throws SqlFault_Exception
    ;

    /**
     * Lists the adapters with their idle times.
     */
    @WebMethod(operationName = "GetAdaptersStats", action = "http://server.tordarel.com/WsJdbcAdapter/GetAdaptersStats")
    @WebResult(name = "out", targetNamespace = "")
    @RequestWrapper(localName = "GetAdaptersStats", targetNamespace = "http://server.tordarel.com/WsJdbcAdapter/", className = "com.tordarel.server.api.wsjdbc.generated.GetAdaptersStats")
    @ResponseWrapper(localName = "GetAdaptersStatsResponse", targetNamespace = "http://server.tordarel.com/WsJdbcAdapter/", className = "com.tordarel.server.api.wsjdbc.generated.GetAdaptersStatsResponse")
    public List<AdapterStats> getAdaptersStats(
        @WebParam(name = "sessionToken", targetNamespace = "")
        String sessionToken)
        throws SqlFault_Exception
    ;

}
