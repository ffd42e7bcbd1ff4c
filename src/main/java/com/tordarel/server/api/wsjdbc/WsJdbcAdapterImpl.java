/*
 * Exposes a SOAP JDBC service. Each operation first asks the server facade for the session's user,
 * then forwards the same arguments unchanged to a delegate bean that does the database work.
 * createAdapter returns an adapter id and openJdbcConnection a connection id. Later calls pass
 * these ids back, together with query result or prepared query ids, and each handle has a matching
 * dispose or close call. Both collaborators are looked up by bean name from the Spring web
 * application context on every call, reached through the injected web service context, so the
 * endpoint holds no other state.
 */
package com.tordarel.server.api.wsjdbc;

import com.tordarel.server.api.wsjdbc.generated.AdapterStats;
import com.tordarel.server.api.wsjdbc.generated.DatabaseMetadataStaticInfo;
import com.tordarel.server.api.wsjdbc.generated.JdbcConnectionProperty;
import com.tordarel.server.api.wsjdbc.generated.PreparedQuery;
import com.tordarel.server.api.wsjdbc.generated.Properties;
import com.tordarel.server.api.wsjdbc.generated.QueryParameter;
import com.tordarel.server.api.wsjdbc.generated.QueryResult;
import com.tordarel.server.api.wsjdbc.generated.QueryResultData;
import com.tordarel.server.api.wsjdbc.generated.QueryResultMetadata;
import com.tordarel.server.api.wsjdbc.generated.QueryResultProperty;
import com.tordarel.server.api.wsjdbc.generated.SqlFault_Exception;
import com.tordarel.server.api.wsjdbc.generated.WsJdbcAdapter;
import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.wsjdbc.WebServiceJdbcDelegate;

import java.util.List;

import javax.annotation.Resource;
import javax.jws.HandlerChain;
import javax.jws.WebService;
import javax.servlet.ServletContext;
import javax.xml.ws.WebServiceContext;

import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * The endpoint interface and WSDL fix the operation contract, and handlers.xml adds a handler
 * chain around the calls.
 */
@WebService(endpointInterface = "com.tordarel.server.api.wsjdbc.generated.WsJdbcAdapter", wsdlLocation = "/WEB-INF/wsdl/WsJdbcAdapter.wsdl")
@HandlerChain(file = "handlers.xml")
public class WsJdbcAdapterImpl implements WsJdbcAdapter {

	/**
	 * Injected by the JAX-WS runtime; getBean reads the servlet context from its message context,
	 * which is only available while a request is being served, so every operation depends on it.
	 */
	@Resource
	private WebServiceContext webServiceContext;

	/**
	 * The returned user is ignored. The call matters only for what the facade does with the token,
	 * and it runs before the delegate so that check comes ahead of any adapter work; every method
	 * below repeats this pattern.
	 */
	@Override
	public String createAdapter(String sessionToken, Properties properties) throws SqlFault_Exception {
		getServerFacade().getUser(sessionToken); // check if still logged in
		return getJdbcDelegate().createAdapter(sessionToken, properties);
	}

	@Override
	public void disposeAdapter(String sessionToken, String adapterId) throws SqlFault_Exception {
		getServerFacade().getUser(sessionToken); // check if still logged in
		getJdbcDelegate().disposeAdapter(sessionToken, adapterId);
	}

	/**
	 * The returned connection id is what the connection-scoped methods below take, always together
	 * with the same adapter id.
	 */
	@Override
	public String openJdbcConnection(String sessionToken, String adapterId) throws SqlFault_Exception {
		getServerFacade().getUser(sessionToken); // check if still logged in
		return getJdbcDelegate().openJdbcConnection(sessionToken, adapterId);
	}

	@Override
	public void closeJdbcConnection(String sessionToken, String adapterId, String connectionId) throws SqlFault_Exception {
		getServerFacade().getUser(sessionToken); // check if still logged in
		getJdbcDelegate().closeJdbcConnection(sessionToken, adapterId, connectionId);
	}

	/**
	 * The returned result is paired with fetchNextResultData and disposeQueryResult, which take a
	 * queryResultId alongside the adapter and connection ids.
	 */
	@Override
	public QueryResult executeQuery(String sessionToken, String adapterId, String connectionId, String sql) throws SqlFault_Exception {
		getServerFacade().getUser(sessionToken); // check if still logged in
		return getJdbcDelegate().executeQuery(sessionToken, adapterId, connectionId, sql);
	}

	@Override
	public QueryResultData fetchNextResultData(String sessionToken, String adapterId, String connectionId, String queryResultId) throws SqlFault_Exception {
		getServerFacade().getUser(sessionToken); // check if still logged in
		return getJdbcDelegate().fetchNextResultData(sessionToken, adapterId, connectionId, queryResultId);
	}

	@Override
	public void disposeQueryResult(String sessionToken, String adapterId, String connectionId, String queryResultId) throws SqlFault_Exception {
		getServerFacade().getUser(sessionToken); // check if still logged in
		getJdbcDelegate().disposeQueryResult(sessionToken, adapterId, connectionId, queryResultId);
	}

	@Override
	public List<String> getSchemas(String sessionToken, String adapterId, String connectionId) throws SqlFault_Exception {
		getServerFacade().getUser(sessionToken); // check if still logged in
		return getJdbcDelegate().getSchemas(sessionToken, adapterId, connectionId);
	}

	@Override
	public QueryResult getTables(String sessionToken, String adapterId, String connectionId, String schema) throws SqlFault_Exception {
		getServerFacade().getUser(sessionToken); // check if still logged in
		return getJdbcDelegate().getTables(sessionToken, adapterId, connectionId, schema);
	}

	@Override
	public QueryResultMetadata getColumns(String sessionToken, String adapterId, String connectionId, String schemaName, String tableName, String columnPattern)
			throws SqlFault_Exception {
		getServerFacade().getUser(sessionToken); // check if still logged in
		return getJdbcDelegate().getColumns(sessionToken, adapterId, connectionId, schemaName, tableName, columnPattern);
	}

	@Override
	public List<QueryResult> getAllColumns(String sessionToken, String adapterId, String connectionId) throws SqlFault_Exception {
		getServerFacade().getUser(sessionToken); // check if still logged in
		return getJdbcDelegate().getAllColumns(sessionToken, adapterId, connectionId);
	}

	/**
	 * Prepared queries follow their own cycle: prepareQuery, then executePreparedQuery with a
	 * preparedQueryId and parameter list, then disposePreparedQuery.
	 */
	@Override
	public PreparedQuery prepareQuery(String sessionToken, String adapterId, String connectionId, String sql) throws SqlFault_Exception {
		getServerFacade().getUser(sessionToken); // check if still logged in
		return getJdbcDelegate().prepareQuery(sessionToken, adapterId, connectionId, sql);
	}

	@Override
	public QueryResult executePreparedQuery(String sessionToken, String adapterId, String connectionId, String preparedQueryId, List<QueryParameter> parameters)
			throws SqlFault_Exception {
		getServerFacade().getUser(sessionToken); // check if still logged in
		return getJdbcDelegate().executePreparedQuery(sessionToken, adapterId, connectionId, preparedQueryId, parameters);
	}

	@Override
	public void disposePreparedQuery(String sessionToken, String adapterId, String connectionId, String preparedQueryId) throws SqlFault_Exception {
		getServerFacade().getUser(sessionToken); // check if still logged in
		getJdbcDelegate().disposePreparedQuery(sessionToken, adapterId, connectionId, preparedQueryId);
	}

	/**
	 * The value is untyped here; it is passed through as received, and matching it to the property
	 * is left to the delegate.
	 */
	@Override
	public void setJdbcConnectionProperty(String sessionToken, String adapterId, String connectionId, JdbcConnectionProperty property, Object value) throws SqlFault_Exception {
		getServerFacade().getUser(sessionToken); // check if still logged in
		getJdbcDelegate().setJdbcConnectionProperty(sessionToken, adapterId, connectionId, property, value);
	}

	@Override
	public QueryResult getDatabaseColumns(String sessionToken, String adapterId, String connectionId, String catalog, String schemaNamePattern, String tableNamePattern,
			String columnNamePattern) throws SqlFault_Exception {
		getServerFacade().getUser(sessionToken); // check if still logged in
		return getJdbcDelegate().getDatabaseColumns(sessionToken, adapterId, connectionId, catalog, schemaNamePattern, tableNamePattern, columnNamePattern);
	}

	/**
	 * Uses the same pattern as the connection property setter, but scoped to one query result by
	 * resultId.
	 */
	@Override
	public void setQueryResultProperty(String sessionToken, String adapterId, String connectionId, String resultId, QueryResultProperty property, Object value)
			throws SqlFault_Exception {
		getServerFacade().getUser(sessionToken); // check if still logged in
		getJdbcDelegate().setQueryResultProperty(sessionToken, adapterId, connectionId, resultId, property, value);
	}

	@Override
	public Object getJdbcConnectionProperty(String sessionToken, String adapterId, String connectionId, JdbcConnectionProperty property) throws SqlFault_Exception {
		getServerFacade().getUser(sessionToken); // check if still logged in
		return getJdbcDelegate().getJdbcConnectionProperty(sessionToken, adapterId, connectionId, property);
	}

	@Override
	public DatabaseMetadataStaticInfo getDatabaseMetadataStaticInfo(String sessionToken, String adapterId, String connectionId) throws SqlFault_Exception {
		getServerFacade().getUser(sessionToken); // check if still logged in
		return getJdbcDelegate().getDatabaseMetadataStaticInfo(sessionToken, adapterId, connectionId);
	}

	/**
	 * Takes only the adapter id, so it can be asked before any connection is opened.
	 */
	@Override
	public boolean isAdapterReady(String sessionToken, String adapterId) throws SqlFault_Exception {
		getServerFacade().getUser(sessionToken); // check if still logged in
		return getJdbcDelegate().isAdapterReady(sessionToken, adapterId);
	}

	/**
	 * This method provides information about web service adapters.
	 * 
	 * @param sessionToken
	 *            valid session token
	 * @return list of web service adapters
	 */
	@Override
	public List<AdapterStats> getAdaptersStats(String sessionToken) throws SqlFault_Exception {
		getServerFacade().getUser(sessionToken); // check if still logged in
		return getJdbcDelegate().getAdaptersStats(sessionToken);
	}

	/**
	 * Resolved on each call rather than cached; the cast fails with ClassCastException if the bean
	 * under this name has another type.
	 */
	private WebServiceJdbcDelegate getJdbcDelegate() {
		return (WebServiceJdbcDelegate) getBean("wsJdbcDelegateImpl");
	}

	private ServerFacade getServerFacade() {
		return (ServerFacade) getBean("serverFacade");
	}

	/**
	 * getRequiredWebApplicationContext throws IllegalStateException when no root context is
	 * registered, and Spring's getBean throws when no bean has the given name; the servlet context
	 * is read under the standard JAX-WS servlet-context key.
	 */
	private Object getBean(String beanName) {
		return WebApplicationContextUtils.getRequiredWebApplicationContext((ServletContext) webServiceContext.getMessageContext().get("javax.xml.ws.servlet.context"))
				.getBean(beanName);
	}
}
