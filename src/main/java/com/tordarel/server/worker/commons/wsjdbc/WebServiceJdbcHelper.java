/*
 * Keeps a registry of JDBC adapters keyed by string handles and forwards remote web-service JDBC
 * calls to them. createAdapter builds a database connection inside a throwaway transformation
 * graph, wraps it in a WsJdbcAdapter and stores it under a handle obtained from the adapter. The
 * operation methods look the adapter up by that handle and run under the adapter's monitor, so
 * calls on one adapter are serialized while different adapters proceed concurrently. SQLExceptions
 * become SqlFault_Exception carrying a chained SqlFault, and dispose or disposeAdapter tear
 * adapters down and drop them from the map.
 */
package com.tordarel.server.worker.commons.wsjdbc;

import com.tordarel.server.api.wsjdbc.generated.AdapterStats;
import com.tordarel.server.api.wsjdbc.generated.DatabaseMetadataStaticInfo;
import com.tordarel.server.api.wsjdbc.generated.JdbcConnectionProperty;
import com.tordarel.server.api.wsjdbc.generated.PreparedQuery;
import com.tordarel.server.api.wsjdbc.generated.Properties;
import com.tordarel.server.api.wsjdbc.generated.Property;
import com.tordarel.server.api.wsjdbc.generated.QueryParameter;
import com.tordarel.server.api.wsjdbc.generated.QueryResult;
import com.tordarel.server.api.wsjdbc.generated.QueryResultData;
import com.tordarel.server.api.wsjdbc.generated.QueryResultMetadata;
import com.tordarel.server.api.wsjdbc.generated.QueryResultProperty;
import com.tordarel.server.api.wsjdbc.generated.SqlFault;
import com.tordarel.server.api.wsjdbc.generated.SqlFault_Exception;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.jetel.database.ConnectionFactory;
import org.jetel.database.sql.DBConnection;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.graph.ContextProvider;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.runtime.GraphRuntimeContext;
import org.jetel.graph.runtime.IAuthorityProxy;
import org.jetel.util.file.FileUtils;
import org.jetel.util.string.UnicodeBlanks;

public class WebServiceJdbcHelper {

	public static final String BEAN_NAME = "wsJdbcHelperImpl";
	private static final Logger LOG = Logger.getLogger(WebServiceJdbcHelper.class);
	
	/**
	 * Adapters by handle; a ConcurrentHashMap so lookups, inserts and removals from concurrent
	 * requests need no extra locking, while per-adapter work is guarded by synchronizing on the
	 * adapter itself.
	 */
	private Map<String, WsJdbcAdapter> adapters = new ConcurrentHashMap<String, WsJdbcAdapter>();
	
	/**
	 * Disposes every registered adapter, logging and skipping any failure so one broken adapter
	 * does not stop the rest, then empties the registry.
	 */
	public void dispose() {
		for (WsJdbcAdapter adapter : adapters.values()) {
			try {
				adapter.dispose();
			} catch (Exception e) {
				LOG.warn("Could not dispose JDBC adapter: " + adapter, e);
			}
		}
		adapters.clear();
	}
	
	/**
	 * Any failure while building the connection or adapter, checked or unchecked, is reported as
	 * SqlFault_Exception with only the message and cause and no SqlFault detail.
	 */
	public String createAdapter(Properties properties, IAuthorityProxy authorityProxy) throws SqlFault_Exception {
		try {
			DBConnection dbConnection = createConnection(properties, authorityProxy);
			WsJdbcAdapter adapter = new WsJdbcAdapter(dbConnection);
			// detach the connection from the temporary graph
			dbConnection.setGraph(null);
			// The adapter is put into the map only after it is constructed and its connection
			// detached, so a lookup by handle never finds a partly built adapter.
			String adapterHandle = adapter.newHandle();
			adapters.put(adapterHandle, adapter);
			return adapterHandle; 
		} catch (Exception e) {
			throw new SqlFault_Exception(e.getMessage(), null, e);
		}
	}
	
	/**
	 * Builds a JDBC DBConnection from the web-service properties: converts them, forces a fixed id
	 * and thread-safe mode, sets up a graph whose runtime context carries the authority proxy and
	 * optional context URL, then creates and initializes the connection while that graph is
	 * registered as the current context.
	 */
	private DBConnection createConnection(Properties properties, IAuthorityProxy authorityProxy) throws ComponentNotReadyException {
		java.util.Properties javaProperties = toJavaProperties(properties);
		
		// These two settings override any same-named properties sent by the caller, since
		// setProperty replaces an existing key.
		javaProperties.setProperty("id", "ID");
		javaProperties.setProperty("threadSafeConnection", "true");
		
		TransformationGraph graph = createGraph(authorityProxy);
		
		String contextUrl = javaProperties.getProperty("contextUrl");
		// A blank contextUrl leaves the graph's default context URL; a malformed one is logged and
		// ignored rather than failing adapter creation.
		if (!UnicodeBlanks.isBlank(contextUrl)) {
			try {
				URL url = FileUtils.getFileURL(contextUrl);
				graph.getRuntimeContext().setContextURL(url);
			} catch (MalformedURLException e) {
				LOG.warn("Failed to set context URL", e);
			}
		}
		
		// Creation and init run with the temporary graph registered as the current context, and
		// the finally block unregisters it even when createConnection or init throws, so no
		// registration is left behind.
		ContextProvider.Context context = ContextProvider.registerGraph(graph);
		try {
			DBConnection dbConnection = (DBConnection) ConnectionFactory.createConnection(null,
					"JDBC", javaProperties);
			dbConnection.init();
			dbConnection.setGraph(graph);
			return dbConnection;
		} finally {
			ContextProvider.unregister(context);
		}
	}

	/**
	 * Links the authority proxy and a fresh runtime context in both directions and installs that
	 * context as the new graph's initial context.
	 */
	private TransformationGraph createGraph(IAuthorityProxy authorityProxy) {
		TransformationGraph graph = new TransformationGraph();
		GraphRuntimeContext graphRuntimeContext = new GraphRuntimeContext();
		graphRuntimeContext.setAuthorityProxy(authorityProxy);
		authorityProxy.setGraphRuntimeContext(graphRuntimeContext);
		graph.setInitialRuntimeContext(graphRuntimeContext);
		return graph;
	}
	
	/**
	 * Like the other per-adapter operations below, looks the adapter up (an unknown handle gives
	 * IllegalStateException, which is not converted into a fault), holds the adapter's monitor for
	 * the whole call and translates SQLException into SqlFault_Exception with a chained SqlFault.
	 */
	public List<String> getSchemas(String adapterHandle, String catalogName) throws SqlFault_Exception {
		WsJdbcAdapter adapter = getAdapter(adapterHandle);
		synchronized (adapter) {
			try {
				return adapter.getSchemas2(catalogName);
			} catch (SQLException e) {
				throw new SqlFault_Exception(e.getMessage(), toSqlFault(e), e);
			}
		}
	}

	public QueryResult getTables(String adapterHandle, String catalogName, String schemaPattern) throws SqlFault_Exception {
		WsJdbcAdapter adapter = getAdapter(adapterHandle);
		synchronized (adapter) {
			try {
				return adapter.getTables2(catalogName, schemaPattern);
			} catch (SQLException e) {
				throw new SqlFault_Exception(e.getMessage(), toSqlFault(e), e);
			}
		}
	}

	public QueryResultMetadata getColumns(String adapterHandle, String catalogName, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SqlFault_Exception {
		WsJdbcAdapter adapter = getAdapter(adapterHandle);
		synchronized (adapter) {
			try {
				return adapter.getColumns2(catalogName, schemaPattern, tableNamePattern, columnNamePattern);
			} catch (SQLException e) {
				throw new SqlFault_Exception(e.getMessage(), toSqlFault(e), e);
			}
		}
	}
	
    public QueryResult getDatabaseColumns(String adapterHandle, String catalogName, String schemaPattern, String tableNamePattern, String columnNamePattern, String sql) throws SqlFault_Exception {
		WsJdbcAdapter adapter = getAdapter(adapterHandle);
		synchronized (adapter) {
			try {
				return adapter.getColumnsFromMetaData(catalogName, schemaPattern, tableNamePattern, columnNamePattern, sql);
			} catch (SQLException e) {
				throw new SqlFault_Exception(e.getMessage(), toSqlFault(e), e);
			}
		}
    }

	public List<QueryResult> getAllColumns(String adapterHandle, String query) throws SqlFault_Exception {
		WsJdbcAdapter adapter = getAdapter(adapterHandle);
		synchronized (adapter) {
			try {
				return adapter.getAllColumns(query);
			} catch (SQLException e) {
				throw new SqlFault_Exception(e.getMessage(), toSqlFault(e), e);
			}
		}
	}
	
	/**
	 * The connectionHandle is a value returned by openJdbcConnection for this same adapter.
	 */
	public PreparedQuery prepareQuery(String adapterHandle, String connectionHandle, String query) throws SqlFault_Exception {
		WsJdbcAdapter adapter = getAdapter(adapterHandle);
		synchronized (adapter) {
			try {
				return adapter.prepareQuery(connectionHandle, query);
			} catch (SQLException e) {
				throw new SqlFault_Exception(e.getMessage(), toSqlFault(e), e);
			}
		}
	}
	
	public QueryResult executePreparedQuery(String adapterHandle, String connectionHandle, String preparedQueryHandle, List<QueryParameter> queryParams) throws SqlFault_Exception {
		WsJdbcAdapter adapter = getAdapter(adapterHandle);
		synchronized (adapter) {
			try {
				return adapter.executePreparedQuery(connectionHandle, preparedQueryHandle, queryParams);
			} catch (SQLException e) {
				throw new SqlFault_Exception(e.getMessage(), toSqlFault(e), e);
			}
		}
	}
	
    public void disposePreparedQuery(String adapterHandle, String connectionHandle, String preparedQueryHandle) throws SqlFault_Exception {
		WsJdbcAdapter adapter = getAdapter(adapterHandle);
		synchronized (adapter) {
			try {
				adapter.closePreparedStatement(connectionHandle, preparedQueryHandle);
			} catch (SQLException e) {
				throw new SqlFault_Exception(e.getMessage(), toSqlFault(e), e);
			}
		}
    }
	
	/**
	 * Opening a connection needs a registered context just as creating the adapter does: a fresh
	 * graph gets the caller's authority proxy and the adapter's context URL, and is registered
	 * only for the duration of openConnection.
	 */
	public String openJdbcConnection(String adapterHandle, IAuthorityProxy authorityProxy) throws SqlFault_Exception {
		WsJdbcAdapter adapter = getAdapter(adapterHandle);
        TransformationGraph graph = createGraph(authorityProxy);
        graph.getRuntimeContext().setContextURL(adapter.getContextUrl());
        // Declared outside the try so the finally block can reach it; if registerGraph itself
        // throws, unregister is called with null.
        ContextProvider.Context context = null;
        try {
            context = ContextProvider.registerGraph(graph);
    		synchronized (adapter) {
    			try {
    				return adapter.openConnection();
    			} catch (SQLException e) {
    				throw new SqlFault_Exception(e.getMessage(), toSqlFault(e), e);
    			}
    		}
        } finally {
            ContextProvider.unregister(context);
        }
	}
	
	public void closeJdbcConnection(String adapterHandle, String connectionHandle) throws SqlFault_Exception {
		WsJdbcAdapter adapter = getAdapter(adapterHandle);
		synchronized (adapter) {
			try {
				adapter.closeConnection(connectionHandle);
			} catch (SQLException e) {
				throw new SqlFault_Exception(e.getMessage(), toSqlFault(e), e);
			}
		}
	}
	
	public QueryResult executeQuery(String adapterHandle, String connectionHandle, String query) throws SqlFault_Exception {
		WsJdbcAdapter adapter = getAdapter(adapterHandle);
		synchronized (adapter) {
			try {
				return adapter.executeStatement(connectionHandle, query);
			} catch (SQLException e) {
				throw new SqlFault_Exception(e.getMessage(), toSqlFault(e), e);
			}
		}
	}

	public QueryResultData fetchNextResultData(String adapterHandle, String connectionHandle, String resultHandle) throws SqlFault_Exception {
		WsJdbcAdapter adapter = getAdapter(adapterHandle);
		synchronized (adapter) {
			try {
				return adapter.fetchResultData(connectionHandle, resultHandle);
			} catch (SQLException e) {
				throw new SqlFault_Exception(e.getMessage(), toSqlFault(e), e);
			}
		}
	}

	public void disposeQueryResult(String adapterHandle, String connectionHandle, String resultHandle) throws SqlFault_Exception {
		WsJdbcAdapter adapter = getAdapter(adapterHandle);
		synchronized (adapter) {
			try {
				adapter.closeResult(connectionHandle, resultHandle);
			} catch (SQLException e) {
				throw new SqlFault_Exception(e.getMessage(), toSqlFault(e), e);
			}
		}
	}

	public void setJdbcConnectionProperty(String adapterHandle, String connectionHandle, JdbcConnectionProperty property, Object value) throws SqlFault_Exception {
		WsJdbcAdapter adapter = getAdapter(adapterHandle);
		synchronized (adapter) {
			try {
				adapter.setConnectionProperty(connectionHandle, property, value);
			} catch (SQLException e) {
				throw new SqlFault_Exception(e.getMessage(), toSqlFault(e), e);
			}
		}
	}
	
	public Object getJdbcConnectionProperty(String adapterHandle, String connectionHandle, JdbcConnectionProperty property) throws SqlFault_Exception {
		WsJdbcAdapter adapter = getAdapter(adapterHandle);
		synchronized (adapter) {
			try {
				return adapter.getConnectionProperty(connectionHandle, property);
			} catch (SQLException e) {
				throw new SqlFault_Exception(e.getMessage(), toSqlFault(e), e);
			}
		}
	}
	
	public void setQueryResultProperty(String adapterHandle, String connectionHandle, String resultHandle, QueryResultProperty property, Object value) throws SqlFault_Exception {
		WsJdbcAdapter adapter = getAdapter(adapterHandle);
		synchronized (adapter) {
			try {
				adapter.setResultSetProperty(connectionHandle, resultHandle, property, value);
			} catch (SQLException e) {
				throw new SqlFault_Exception(e.getMessage(), toSqlFault(e), e);
			}
		}
	}
	
	public DatabaseMetadataStaticInfo getDatabaseMetadataStaticInfo(String adapterHandle, String connectionHandle) throws SqlFault_Exception {
		WsJdbcAdapter adapter = getAdapter(adapterHandle);
		synchronized (adapter) {
			try {
				return adapter.getDatabaseMetadata(connectionHandle);
			} catch (SQLException e) {
				throw new SqlFault_Exception(e.getMessage(), toSqlFault(e), e);
			}
		}
	}

	/**
	 * Unlike the other operations this catches any Exception, not only SQLException, and reports
	 * it without SqlFault detail.
	 */
	public boolean isAdapterReady(String adapterHandle) throws SqlFault_Exception {
		WsJdbcAdapter adapter = getAdapter(adapterHandle);
		synchronized (adapter) {
			try {
				return adapter.isReady();
			} catch (Exception e) {
				throw new SqlFault_Exception(e.getMessage(), null, e);
			}
		}
	}

	/**
	 * Reads the map without locking any adapter, so the idle times form a snapshot that may miss
	 * adapters added or removed concurrently; iterating a ConcurrentHashMap never throws
	 * ConcurrentModificationException.
	 */
	public List<AdapterStats> getAdaptersStats() {
		List<AdapterStats> stats = new ArrayList<AdapterStats>(adapters.size());
		for (Map.Entry<String, WsJdbcAdapter> entry : adapters.entrySet()) {
			AdapterStats aStats = new AdapterStats();
			aStats.setAdapterHandle(entry.getKey());
			aStats.setIdleTime(entry.getValue().getIdleTime());
			stats.add(aStats);
		}
		return stats;
	}

	/**
	 * Returns null rather than throwing for an unknown handle, unlike the operations that go
	 * through getAdapter.
	 */
	public AdapterStats getAdapterStats(String adapterHandle) {
		WsJdbcAdapter adapter = adapters.get(adapterHandle);
		if (adapter != null) {
			AdapterStats stats = new AdapterStats();
			stats.setAdapterHandle(adapterHandle);
			stats.setIdleTime(adapter.getIdleTime());
			return stats;
		}
		return null;
	}

	/**
	 * Public wrapper for doDisposeAdapter that converts SQLException into SqlFault_Exception; an
	 * unknown handle still surfaces as IllegalStateException.
	 */
	public void disposeAdapter(String adapterHandle) throws SqlFault_Exception {
		try {
			doDisposeAdapter(adapterHandle);
		} catch (SQLException e) {
			throw new SqlFault_Exception(e.getMessage(), toSqlFault(e), e);
		}
	}
	
	public void doDisposeAdapter(String adapterHandle) throws SQLException {
		WsJdbcAdapter adapter = getAdapter(adapterHandle);
		synchronized (adapter) {
			try {
				adapter.dispose();
			} finally {
				// Removal is in finally so the handle is dropped even if dispose throws; the
				// SQLException still propagates to the caller.
				adapters.remove(adapterHandle);
			}
		}
	}

	/**
	 * Copies name/value pairs in list order, so for a duplicate name the last value wins;
	 * java.util.Properties rejects a null name or value with NullPointerException.
	 */
	public static java.util.Properties toJavaProperties(Properties properties) {
		java.util.Properties p = new java.util.Properties();
		for (Property property : properties.getProperties()) {
			p.setProperty(property.getName(), property.getValue());
		}
		return p;
	}

	/**
	 * Read-only view backed by the live map, so it reflects later additions and removals; callers
	 * cannot modify the registry through it.
	 */
	public Map<String, WsJdbcAdapter> getAdapters() {
		return Collections.unmodifiableMap(adapters);
	}

	/**
	 * Fails with the unchecked IllegalStateException for an unknown or already disposed handle;
	 * the callers' catch blocks do not cover it, so it is never converted into SqlFault_Exception.
	 */
	private WsJdbcAdapter getAdapter(String handle) throws IllegalStateException {
		WsJdbcAdapter adapter = adapters.get(handle);
		if (adapter == null) {
			throw new IllegalStateException("no adapter for handle: " + handle);
		}
		return adapter;
	}

    /**
     * Copies the message, vendor error code and SQLState, then recurses along getNextException, so
     * a chain of three SQLExceptions becomes three nested SqlFaults, the first holding the second
     * as its next fault and the second holding the third.
     */
    private SqlFault toSqlFault(SQLException e) {
        SqlFault fault = new SqlFault();
        fault.setMessage(e.getMessage());
        fault.setErrorCode(e.getErrorCode());
        fault.setState(e.getSQLState());
        if(e.getNextException() != null)
            fault.setNextFault(toSqlFault(e.getNextException()));
        return fault;
    }
    
}
