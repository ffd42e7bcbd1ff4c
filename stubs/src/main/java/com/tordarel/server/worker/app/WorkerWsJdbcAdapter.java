/*
 * Stand-in for the worker program's WS-JDBC adapter: the SOAP service at
 * http://localhost:<apiPort>/wsjdbc (its WSDL at ?wsdl, JAX-WS RI) to which the server's
 * WebServiceJdbcDelegate hands the Designer's JDBC calls when jobs run on the worker. Each call
 * goes to the adapters of WebServiceJdbcHelper in this JVM, as the server's own WsJdbcAdapterImpl
 * does through its delegate when there is no worker; the server has checked the caller's session
 * before it calls. Adapters read sandbox files through an authority proxy of no run.
 */
package com.tordarel.server.worker.app;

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
import com.tordarel.server.worker.commons.wsjdbc.WebServiceJdbcHelper;

import java.io.IOException;
import java.util.List;

import javax.jws.WebService;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetel.graph.runtime.GraphRuntimeContext;
import org.jetel.graph.runtime.IAuthorityProxy;

import com.sun.xml.ws.api.BindingID;
import com.sun.xml.ws.api.server.InstanceResolver;
import com.sun.xml.ws.api.server.WSEndpoint;
import com.sun.xml.ws.binding.BindingImpl;
import com.sun.xml.ws.transport.http.servlet.ServletAdapterList;
import com.sun.xml.ws.transport.http.servlet.WSServletDelegate;

@WebService(endpointInterface = "com.tordarel.server.api.wsjdbc.generated.WsJdbcAdapter", serviceName = "WsJdbcAdapterService",
		portName = "WsJdbcAdapterPort", targetNamespace = "http://server.tordarel.com/WsJdbcAdapter/")
public class WorkerWsJdbcAdapter implements WsJdbcAdapter {

	public static final String PATH = "/wsjdbc";

	private final WebServiceJdbcHelper helper = new WebServiceJdbcHelper();
	private final WorkerJobs jobs;

	public WorkerWsJdbcAdapter(WorkerJobs jobs) {
		this.jobs = jobs;
	}

	private IAuthorityProxy authorityProxy() {
		return jobs.createAuthorityProxy(new GraphRuntimeContext());
	}

	/** Closes the connections of every adapter. */
	public void dispose() {
		helper.dispose();
	}

	@Override
	public String createAdapter(String sessionToken, Properties properties) throws SqlFault_Exception {
		return helper.createAdapter(properties, authorityProxy());
	}

	@Override
	public void disposeAdapter(String sessionToken, String adapterHandle) throws SqlFault_Exception {
		helper.disposeAdapter(adapterHandle);
	}

	@Override
	public String openJdbcConnection(String sessionToken, String adapterHandle) throws SqlFault_Exception {
		return helper.openJdbcConnection(adapterHandle, authorityProxy());
	}

	@Override
	public void closeJdbcConnection(String sessionToken, String adapterHandle, String connectionHandle) throws SqlFault_Exception {
		helper.closeJdbcConnection(adapterHandle, connectionHandle);
	}

	@Override
	public QueryResult executeQuery(String sessionToken, String adapterHandle, String connectionHandle, String query) throws SqlFault_Exception {
		return helper.executeQuery(adapterHandle, connectionHandle, query);
	}

	@Override
	public QueryResultData fetchNextResultData(String sessionToken, String adapterHandle, String connectionHandle, String queryResultHandle)
			throws SqlFault_Exception {
		return helper.fetchNextResultData(adapterHandle, connectionHandle, queryResultHandle);
	}

	@Override
	public void disposeQueryResult(String sessionToken, String adapterHandle, String connectionHandle, String queryResultHandle)
			throws SqlFault_Exception {
		helper.disposeQueryResult(adapterHandle, connectionHandle, queryResultHandle);
	}

	@Override
	public List<String> getSchemas(String sessionToken, String adapterHandle, String connectionHandle) throws SqlFault_Exception {
		return helper.getSchemas(adapterHandle, connectionHandle);
	}

	@Override
	public QueryResult getTables(String sessionToken, String adapterHandle, String connectionHandle, String schema) throws SqlFault_Exception {
		return helper.getTables(adapterHandle, connectionHandle, schema);
	}

	@Override
	public QueryResultMetadata getColumns(String sessionToken, String adapterHandle, String connectionHandle, String schema, String owner, String table)
			throws SqlFault_Exception {
		return helper.getColumns(adapterHandle, connectionHandle, schema, owner, table);
	}

	@Override
	public List<QueryResult> getAllColumns(String sessionToken, String adapterHandle, String connectionHandle) throws SqlFault_Exception {
		return helper.getAllColumns(adapterHandle, connectionHandle);
	}

	@Override
	public PreparedQuery prepareQuery(String sessionToken, String adapterHandle, String connectionHandle, String query) throws SqlFault_Exception {
		return helper.prepareQuery(adapterHandle, connectionHandle, query);
	}

	@Override
	public QueryResult executePreparedQuery(String sessionToken, String adapterHandle, String connectionHandle, String queryHandle,
			List<QueryParameter> parameters) throws SqlFault_Exception {
		return helper.executePreparedQuery(adapterHandle, connectionHandle, queryHandle, parameters);
	}

	@Override
	public void disposePreparedQuery(String sessionToken, String adapterHandle, String connectionHandle, String queryHandle) throws SqlFault_Exception {
		helper.disposePreparedQuery(adapterHandle, connectionHandle, queryHandle);
	}

	@Override
	public void setJdbcConnectionProperty(String sessionToken, String adapterHandle, String connectionHandle, JdbcConnectionProperty property,
			Object propertyValue) throws SqlFault_Exception {
		helper.setJdbcConnectionProperty(adapterHandle, connectionHandle, property, propertyValue);
	}

	@Override
	public Object getJdbcConnectionProperty(String sessionToken, String adapterHandle, String connectionHandle, JdbcConnectionProperty property)
			throws SqlFault_Exception {
		return helper.getJdbcConnectionProperty(adapterHandle, connectionHandle, property);
	}

	@Override
	public QueryResult getDatabaseColumns(String sessionToken, String adapterHandle, String connectionHandle, String catalog, String schemaPattern,
			String tablePattern, String columnPattern) throws SqlFault_Exception {
		return helper.getDatabaseColumns(adapterHandle, connectionHandle, catalog, schemaPattern, tablePattern, columnPattern);
	}

	@Override
	public void setQueryResultProperty(String sessionToken, String adapterHandle, String connectionHandle, String queryResultHandle,
			QueryResultProperty property, Object propertyValue) throws SqlFault_Exception {
		helper.setQueryResultProperty(adapterHandle, connectionHandle, queryResultHandle, property, propertyValue);
	}

	@Override
	public DatabaseMetadataStaticInfo getDatabaseMetadataStaticInfo(String sessionToken, String adapterHandle, String connectionHandle)
			throws SqlFault_Exception {
		return helper.getDatabaseMetadataStaticInfo(adapterHandle, connectionHandle);
	}

	@Override
	public boolean isAdapterReady(String sessionToken, String adapterHandle) throws SqlFault_Exception {
		return helper.isAdapterReady(adapterHandle);
	}

	/** The adapters of this worker; the server keeps which of them belong to which session. */
	@Override
	public List<AdapterStats> getAdaptersStats(String sessionToken) throws SqlFault_Exception {
		return helper.getAdaptersStats();
	}

	/** The servlet of the service: JAX-WS RI's servlet transport for this one endpoint. */
	public static class Servlet extends HttpServlet {

		private static final long serialVersionUID = 1L;

		private final transient WorkerWsJdbcAdapter adapter;
		private transient WSServletDelegate delegate;

		public Servlet(WorkerWsJdbcAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public void init() throws ServletException {
			ServletAdapterList adapters = new ServletAdapterList(getServletContext());
			WSEndpoint<WorkerWsJdbcAdapter> endpoint = WSEndpoint.create(WorkerWsJdbcAdapter.class, false,
					InstanceResolver.createSingleton(adapter).createInvoker(), null, null, null,
					BindingImpl.create(BindingID.parse(WorkerWsJdbcAdapter.class)), null, null, null, true);
			adapters.createAdapter("WsJdbcAdapter", PATH, endpoint);
			delegate = new WSServletDelegate(adapters, getServletContext());
		}

		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
			delegate.doGet(request, response, getServletContext());
		}

		@Override
		protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
			delegate.doPost(request, response, getServletContext());
		}

		@Override
		public void destroy() {
			if (delegate != null) {
				delegate.destroy();
			}
			adapter.dispose();
		}
	}
}
