/*
 * Routes each WS-JDBC adapter call to one of three places: an in-process adapter kept by the JDBC
 * helper, an adapter on the local worker process reached over HTTP on localhost, or the same
 * service on another cluster node. createAdapter decides where the adapter lives and returns a
 * handle string that holds node ID, worker port and adapter ID. Every later call parses that
 * string back and picks its target from it. Created handles are recorded per session token in a
 * map guarded by its own lock; getAdaptersStats reads that map and disposeUnusedAdapters prunes
 * it. Web service proxies are built on first use and cached per base URL until dispose clears
 * them.
 */
package com.tordarel.server.wsjdbc;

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
import com.tordarel.server.api.wsjdbc.generated.WsJdbcAdapterService;
import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.authority.JobConfigService;
import com.tordarel.server.authority.ServerAuthorityProxy;
import com.tordarel.server.execution.ExecutionHelper;
import com.tordarel.server.execution.TransformationGraphLoader;
import com.tordarel.server.facade.api.exceptions.CloverSecurityException;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.User;
import com.tordarel.server.sandbox.SandboxManager2;
import com.tordarel.server.security.SecurityService;
import com.tordarel.server.worker.WorkerOperations;
import com.tordarel.server.worker.WorkerManager;
import com.tordarel.server.worker.commons.wsjdbc.WebServiceJdbcHelper;
import com.tordarel.server.worker.commons.wsjdbc.WorkerAdapter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.StringTokenizer;

import javax.annotation.Resource;
import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.handler.MessageContext;

import org.apache.log4j.Logger;
import org.jetel.jobconfig.PropertyKey;
import org.jetel.util.file.FileUtils;

/**
 * Single WS service delegating the requests to WS-JDBC adapters on worker nodes.
 * <p>
 * It creates a pool of proxy WS-JDBC adapters (one proxy for each 
 * worker node) on a client side and for each request to the WS-JDBC adapter it 
 * obtains the target node ID from {@link AdapterHandle}, finds a correct proxy WS-JDBC 
 * adapter from the pool and calls the same method with the same parameters on the found
 * WS-JDBC adapter.
 */
public class WebServiceJdbcDelegate implements WsJdbcAdapter {
	private final static Logger LOGGER = Logger.getLogger(WebServiceJdbcDelegate.class);
	
	public final static String BEAN_NAME = "wsJdbcDelegateImpl";
	
	/**
	 * Keys read from the client's connection properties in createAdapter. They name the sandbox
	 * and job file whose worker_execution setting may change the global worker decision.
	 */
	private final static String SANDBOX_CODE_KEY = "sandboxCode";
	private final static String GRAPH_FILE_PATH_KEY = "graphFilePath";
	
	/**
	 * Map of active adapter handles grouped by session.
	 */
	private Map<String, Collection<AdapterHandle>> handlesBySession = new HashMap<>();
	
	/**
	 * Contains proxies to WS JDBC adapters running on cluster nodes.
	 */
	private Map<String, WsJdbcAdapter> adaptersByUrl = new HashMap<>();
	
	/**
	 * The collaborators below are injected through the setters at the end of the class and used
	 * without null checks, so each one that a call path touches must be set before the first
	 * service call.
	 */
	private ExecutionHelper executionHelper;
	private WebServiceJdbcHelper webServiceJdbcHelper;
	private SecurityService security;
	private ClusterInfoGatherer clusterInfoGatherer;
	private WorkerManager workerManager;
	private JobConfigService graphConfigManager;
	private ServerConfiguration configuration;
	private SandboxManager2 sandboxManager;
	private TransformationGraphLoader transformationGraphManager;
	
	/**
	 * Parsed address of one adapter. Its string form is "/node/port/adapterId", with '-' standing
	 * for a missing node ID or port. Equality and hashing cover all three fields, which lets
	 * handles be set members and be removed from the per-session lists by value.
	 */
	public static class AdapterHandle {
		
		private String nodeId;
		private String adapterId;
		/**
		 * -1 means the adapter runs in this server process rather than in a worker; hasWorkerPort
		 * treats every value of zero or below the same way.
		 */
		private int workerPort = -1;
		
		/**
		 * Only the adapter ID is checked for null; a null node ID marks a handle made while
		 * clustering is off.
		 */
		public static AdapterHandle newHandle(String nodeId, String adapterId, int workerPort) {
			Objects.requireNonNull(adapterId, "adapter ID");
			final AdapterHandle handle = new AdapterHandle();
			handle.nodeId = nodeId;
			handle.adapterId = adapterId;
			handle.workerPort = workerPort;
			return handle;
		}
		
		public static AdapterHandle newHandle(String nodeId, String adapterId) {
			return newHandle(nodeId, adapterId, -1);
		}
		
		/**
		 * Reads the format written by toString. Delimiters are returned as tokens, so each '/'
		 * advances the segment counter, and a '-' segment leaves its field at the default. For
		 * "/n1/8090/a7" this yields node "n1", port 8090 and adapter "a7", while "/-/-/a7" yields
		 * a null node and port -1. Text before the first slash, a fourth segment such as an
		 * adapter ID containing '/', or a non-numeric port raise IllegalArgumentException. Input
		 * with fewer segments is accepted and leaves the missing fields null or -1.
		 */
		public static AdapterHandle fromString(String s) {
			final AdapterHandle handle = new AdapterHandle();
			final StringTokenizer st = new StringTokenizer(s, "/", true);
			int tokenPos = 0;
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				if ("/".equals(token)) {
					tokenPos++;
					continue;
				}
				if ("-".equals(token)) {
					continue;
				}
				switch (tokenPos) {
				case 1: 
					handle.nodeId = token;
					break;
				case 2:
					try {
						handle.workerPort = Integer.parseInt(token);
					} catch (NumberFormatException e) {
						throw new IllegalArgumentException("Malformed adapter handle: " + s);
					}
					break;
				case 3:
					handle.adapterId = token;
					break;
				default:
					throw new IllegalArgumentException("Malformed adapter handle: " + s);
				}
			}
			return handle;
		}
		
		public String getNodeId() {
			return nodeId;
		}
		
		public String getAdapterId() {
			return adapterId;
		}
		
		public int getWorkerPort() {
			return workerPort;
		}
		
		/**
		 * A port of zero or below is written as '-', so fromString reads it back as -1.
		 */
		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder();
			sb.append('/');
			if (nodeId != null) {
				sb.append(nodeId);
			} else {
				sb.append('-');
			}
			sb.append('/');
			if (workerPort > 0) {
				sb.append(workerPort);
			} else {
				sb.append('-');
			}
			sb.append('/').append(adapterId);
			return sb.toString();
		}

		/**
		 * Combines the same three fields that equals compares, so two parsed copies of one handle
		 * string land in the same HashSet bucket.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((adapterId == null) ? 0 : adapterId.hashCode());
			result = prime * result + ((nodeId == null) ? 0 : nodeId.hashCode());
			result = prime * result + workerPort;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			AdapterHandle other = (AdapterHandle) obj;
			if (adapterId == null) {
				if (other.adapterId != null)
					return false;
			} else if (!adapterId.equals(other.adapterId))
				return false;
			if (nodeId == null) {
				if (other.nodeId != null)
					return false;
			} else if (!nodeId.equals(other.nodeId))
				return false;
			if (workerPort != other.workerPort)
				return false;
			return true;
		}
	}
	
	/**
	 * Drops only the cached proxies. Registered handles and the adapters they point to stay, and
	 * the next call for a URL builds a new proxy.
	 */
	public void dispose() {
		adaptersByUrl.clear();
	}

	/**
	 * Chooses the worker when the worker manager reports it enabled. If the properties name a
	 * cached sandbox and a job file, that job's worker_execution value then replaces the choice.
	 * Because this check only runs when the global switch is on, a job can turn worker use off but
	 * cannot turn it on. If the worker is chosen but not connected, the adapter is created in
	 * process instead. Any failure, including one from the worker proxy, is wrapped in
	 * SqlFault_Exception with the original as cause.
	 */
	@Override
	public String createAdapter(String sessionToken, Properties sqlConnectionProperties) throws SqlFault_Exception {
		try {
			boolean useWorker = workerManager.isWorkerEnabled();
			if (useWorker) {
				java.util.Properties connectionProperties = WebServiceJdbcHelper.toJavaProperties(sqlConnectionProperties);
				
				final Sandbox sandbox = sandboxManager.getCachedSandboxByCode(connectionProperties.getProperty(SANDBOX_CODE_KEY));
				final String graphFileUrl = connectionProperties.getProperty(GRAPH_FILE_PATH_KEY);
				
				if (sandbox != null && graphFileUrl != null) {
					final Boolean workerExecution = (Boolean) graphConfigManager.getPropertyValue(PropertyKey.worker_execution, sandbox.getCode(), graphFileUrl, true).getValue();
					// A null setting keeps the global choice.
					if (workerExecution != null) {
						useWorker = workerExecution.booleanValue();
					}
				}
			}
			if (useWorker) {
				WorkerOperations worker = workerManager.getLocalWorkerApi();
				if (worker.isConnected()) {
					int workerPort = worker.getApiPort();
					// The worker returns its own bare adapter ID. Wrapping it with this node's ID
					// and the worker port lets later calls find the worker again: for port 8090 on
					// node "n1" and worker ID "a7", the client receives "/n1/8090/a7".
					AdapterHandle handle = newLocalHandle(getWorkerAdapter(workerPort).createAdapter(sessionToken, sqlConnectionProperties), workerPort);
					registerHandle(sessionToken, handle);
					return handle.toString();
				}
			}
			// Reached when the worker is disabled, switched off for the job, or not connected.
			User user = security.getUserBySessionToken(sessionToken);
			// The in-process adapter gets an authority proxy bound to the session's user;
			// openJdbcConnection builds the same kind of proxy for in-process connections.
			ServerAuthorityProxy authorityProxy = (ServerAuthorityProxy) executionHelper.getAuthorityProxyInstance(null);
			authorityProxy.setUser(user);
			AdapterHandle handle = toLocalHandle(webServiceJdbcHelper.createAdapter(sqlConnectionProperties, authorityProxy));
			registerHandle(sessionToken, handle);
			return handle.toString();
		} catch (Exception e) {
			throw new SqlFault_Exception(e.getMessage(), null, e);
		}
	}
	
	/**
	 * Appends to the session's list and creates the list on first use. The lists allow duplicates
	 * and are plain ArrayLists, so every read or write of them goes through the handlesBySession
	 * monitor.
	 */
	private void registerHandle(String sessionToken, AdapterHandle handle) {
		synchronized (handlesBySession) {
			Collection<AdapterHandle> adapterIds = handlesBySession.get(sessionToken);
			if (adapterIds == null) {
				adapterIds = new ArrayList<>();
				adapterIds.add(handle);
				handlesBySession.put(sessionToken, adapterIds);
			} else {
				adapterIds.add(handle);
			}
		}
	}
	
	/**
	 * Removes the handle from every session's list without knowing which session owns it, one
	 * occurrence per list. A list left empty keeps its map entry until its session is found
	 * expired in disposeUnusedAdapters.
	 */
	private void unregisterHandle(AdapterHandle handle) {
		synchronized (handlesBySession) {
			for (Collection<AdapterHandle> adapterIds: handlesBySession.values()) {
				adapterIds.remove(handle);
			}
		}
	}

	/**
	 * Every adapter operation from here down follows one routing pattern. A handle of this node
	 * with a worker port goes to the worker proxy with only the bare adapter ID, because the
	 * worker knows nothing of nodes or ports. A handle of this node without a port goes to the
	 * in-process helper, which takes no session token. A handle of another node is forwarded with
	 * the full handle string unchanged, so the receiving node can route it again. Parse errors and
	 * cluster mismatches surface as unchecked IllegalArgumentException, not as SqlFault_Exception.
	 */
	@Override
	public List<String> getSchemas(String sessionToken, String adapterHandle, String schemaPattern) throws SqlFault_Exception {
		AdapterHandle handle = AdapterHandle.fromString(adapterHandle);
		if (isLocalHandle(handle)) {
			if (hasWorkerPort(handle)) {
				return getWorkerAdapterForHandle(handle).getSchemas(sessionToken, handle.getAdapterId(), schemaPattern);
			} else {
				return webServiceJdbcHelper.getSchemas(handle.getAdapterId(), schemaPattern);
			}
		}else {
			return getNodeAdapter(handle).getSchemas(sessionToken, adapterHandle, schemaPattern);
		}
	}

	@Override
	public QueryResult getTables(String sessionToken, String adapterHandle, String catalogName, String schemaPattern) throws SqlFault_Exception {
		AdapterHandle handle = AdapterHandle.fromString(adapterHandle);
		if (isLocalHandle(handle)) {
			if (hasWorkerPort(handle)) {
				return getWorkerAdapterForHandle(handle).getTables(sessionToken, handle.getAdapterId(), catalogName, schemaPattern);
			} else {
				return webServiceJdbcHelper.getTables(handle.getAdapterId(), catalogName, schemaPattern);
			}
		}else {
			return getNodeAdapter(handle).getTables(sessionToken, adapterHandle, catalogName, schemaPattern);
		}
	}

	@Override
	public QueryResultMetadata getColumns(String sessionToken, String adapterHandle, String catalogName, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SqlFault_Exception {
		AdapterHandle handle = AdapterHandle.fromString(adapterHandle);
		if (isLocalHandle(handle)) {
			if (hasWorkerPort(handle)) {
				return getWorkerAdapterForHandle(handle).getColumns(sessionToken, handle.getAdapterId(), catalogName, schemaPattern, tableNamePattern, columnNamePattern);
			} else {
				return webServiceJdbcHelper.getColumns(handle.getAdapterId(), catalogName, schemaPattern, tableNamePattern, columnNamePattern);
			}
		}else {
			return getNodeAdapter(handle).getColumns(sessionToken, adapterHandle, catalogName, schemaPattern, tableNamePattern, columnNamePattern);
		}
	}
	
	@Override
	public QueryResult getDatabaseColumns(String sessionToken, String adapterHandle, String catalogName,
			String schemaPattern, String tableNamePattern, String columnNamePattern, String scope)
			throws SqlFault_Exception {
		AdapterHandle handle = AdapterHandle.fromString(adapterHandle);
		if (isLocalHandle(handle)) {
			if (hasWorkerPort(handle)) {
				return getWorkerAdapterForHandle(handle).getDatabaseColumns(sessionToken, handle.getAdapterId(), catalogName, schemaPattern, tableNamePattern, columnNamePattern, scope);
			} else {
				return webServiceJdbcHelper.getDatabaseColumns(handle.getAdapterId(), catalogName, schemaPattern, tableNamePattern, columnNamePattern, scope);
			}
		}else {
			return getNodeAdapter(handle).getDatabaseColumns(sessionToken, adapterHandle, catalogName, schemaPattern, tableNamePattern, columnNamePattern, scope);
		}

	}

	@Override
	public List<QueryResult> getAllColumns(String sessionToken, String adapterHandle, String tablePattern) throws SqlFault_Exception {
		AdapterHandle handle = AdapterHandle.fromString(adapterHandle);
		if (isLocalHandle(handle)) {
			if (hasWorkerPort(handle)) {
				return getWorkerAdapterForHandle(handle).getAllColumns(sessionToken, handle.getAdapterId(), tablePattern);
			} else {
				return webServiceJdbcHelper.getAllColumns(handle.getAdapterId(), tablePattern);
			}
		}else {
			return getNodeAdapter(handle).getAllColumns(sessionToken, adapterHandle, tablePattern);
		}
	}

	/**
	 * The prepared query comes back from the chosen target as is; its statement IDs are meant for
	 * later calls with the same handle.
	 */
	@Override
	public PreparedQuery prepareQuery(String sessionToken, String adapterHandle, String sql, String queryOptions) throws SqlFault_Exception {
		AdapterHandle handle = AdapterHandle.fromString(adapterHandle);
		if (isLocalHandle(handle)) {
			if (hasWorkerPort(handle)) {
				return getWorkerAdapterForHandle(handle).prepareQuery(sessionToken, handle.getAdapterId(), sql, queryOptions);
			} else {
				return webServiceJdbcHelper.prepareQuery(handle.getAdapterId(), sql, queryOptions);
			}
		}else {
			return getNodeAdapter(handle).prepareQuery(sessionToken, adapterHandle, sql, queryOptions);
		}
	}

	@Override
	public QueryResult executeQuery(String sessionToken, String adapterHandle, String sql, String queryOptions) throws SqlFault_Exception {
		AdapterHandle handle = AdapterHandle.fromString(adapterHandle);
		if (isLocalHandle(handle)) {
			if (hasWorkerPort(handle)) {
				return getWorkerAdapterForHandle(handle).executeQuery(sessionToken, handle.getAdapterId(), sql, queryOptions);
			} else {
				return webServiceJdbcHelper.executeQuery(handle.getAdapterId(), sql, queryOptions);
			}
		}else {
			return getNodeAdapter(handle).executeQuery(sessionToken, adapterHandle, sql, queryOptions);
		}
	}

	/**
	 * connectionId and statementId come from earlier openJdbcConnection and prepareQuery calls and
	 * are passed through untouched; this class keeps no per-connection or per-statement state.
	 */
	@Override
	public QueryResult executePreparedQuery(String sessionToken, String adapterHandle, String connectionId, String statementId, List<QueryParameter> parameters) throws SqlFault_Exception {
		AdapterHandle handle = AdapterHandle.fromString(adapterHandle);
		if (isLocalHandle(handle)) {
			if (hasWorkerPort(handle)) {
				return getWorkerAdapterForHandle(handle).executePreparedQuery(sessionToken, handle.getAdapterId(), connectionId, statementId, parameters);
			} else {
				return webServiceJdbcHelper.executePreparedQuery(handle.getAdapterId(), connectionId, statementId, parameters);
			}
		}else {
			return getNodeAdapter(handle).executePreparedQuery(sessionToken, adapterHandle, connectionId, statementId, parameters);
		}
	}

	/**
	 * Result IDs come from an earlier execute call on the same adapter, and paging state lives
	 * entirely in the target adapter.
	 */
	@Override
	public QueryResultData fetchNextResultData(String sessionToken, String adapterHandle, String connectionId, String resultId) throws SqlFault_Exception {
		AdapterHandle handle = AdapterHandle.fromString(adapterHandle);
		if (isLocalHandle(handle)) {
			if (hasWorkerPort(handle)) {
				return getWorkerAdapterForHandle(handle).fetchNextResultData(sessionToken, handle.getAdapterId(), connectionId, resultId);
			} else {
				return webServiceJdbcHelper.fetchNextResultData(handle.getAdapterId(), connectionId, resultId);
			}
		}else {
			return getNodeAdapter(handle).fetchNextResultData(sessionToken, adapterHandle, connectionId, resultId);
		}
	}
	
	@Override
	public void disposeQueryResult(String sessionToken, String adapterHandle, String connectionId, String resultId) throws SqlFault_Exception {
		AdapterHandle handle = AdapterHandle.fromString(adapterHandle);
		if (isLocalHandle(handle)) {
			if (hasWorkerPort(handle)) {
				getWorkerAdapterForHandle(handle).disposeQueryResult(sessionToken, handle.getAdapterId(), connectionId, resultId);
			} else {
				webServiceJdbcHelper.disposeQueryResult(handle.getAdapterId(), connectionId, resultId);
			}
		}else {
			getNodeAdapter(handle).disposeQueryResult(sessionToken, adapterHandle, connectionId, resultId);
		}
	}

	/**
	 * Unlike the other operations, the in-process branch needs the caller's identity, so the user
	 * for the session token is bound to a fresh authority proxy. The worker and remote branches
	 * pass the session token on instead.
	 */
	@Override
	public String openJdbcConnection(String sessionToken, String adapterHandle) throws SqlFault_Exception {
		AdapterHandle handle = AdapterHandle.fromString(adapterHandle);
		if (isLocalHandle(handle)) {
			if (hasWorkerPort(handle)) {
				return getWorkerAdapterForHandle(handle).openJdbcConnection(sessionToken, handle.getAdapterId());
			} else {
				User user = security.getUserBySessionToken(sessionToken);
				ServerAuthorityProxy authorityProxy = (ServerAuthorityProxy) executionHelper.getAuthorityProxyInstance(null);
				authorityProxy.setUser(user);
				return webServiceJdbcHelper.openJdbcConnection(handle.getAdapterId(), authorityProxy);
			}
		}else {
			return getNodeAdapter(handle).openJdbcConnection(sessionToken, adapterHandle);
		}
	}

	@Override
	public void closeJdbcConnection(String sessionToken, String adapterHandle, String connectionId) throws SqlFault_Exception {
		AdapterHandle handle = AdapterHandle.fromString(adapterHandle);
		if (isLocalHandle(handle)) {
			if (hasWorkerPort(handle)) {
				getWorkerAdapterForHandle(handle).closeJdbcConnection(sessionToken, handle.getAdapterId(), connectionId);
			} else {
				webServiceJdbcHelper.closeJdbcConnection(handle.getAdapterId(), connectionId);
			}
		}else {
			getNodeAdapter(handle).closeJdbcConnection(sessionToken, adapterHandle, connectionId);
		}
	}
	
	@Override
	public void disposePreparedQuery(String sessionToken, String adapterHandle, String connectionId, String statementId) throws SqlFault_Exception {
		AdapterHandle handle = AdapterHandle.fromString(adapterHandle);
		if (isLocalHandle(handle)) {
			if (hasWorkerPort(handle)) {
				getWorkerAdapterForHandle(handle).disposePreparedQuery(sessionToken, handle.getAdapterId(), connectionId, statementId);
			} else {
				webServiceJdbcHelper.disposePreparedQuery(handle.getAdapterId(), connectionId, statementId);
			}
		}else {
			getNodeAdapter(handle).disposePreparedQuery(sessionToken, adapterHandle, connectionId, statementId);
		}
	}

	/**
	 * The registry entry is removed in a finally block, so a failed dispose still forgets the
	 * local handle and disposeUnusedAdapters will not try it again. For another node's handle the
	 * call is only forwarded, and this node's registry is not touched.
	 */
	@Override
	public void disposeAdapter(String sessionToken,String adapterHandle) throws SqlFault_Exception {
		AdapterHandle handle = AdapterHandle.fromString(adapterHandle);
		if (isLocalHandle(handle)) {
			try {
				if (hasWorkerPort(handle)) {
					getWorkerAdapterForHandle(handle).disposeAdapter(sessionToken, handle.getAdapterId());
				} else {
					webServiceJdbcHelper.disposeAdapter(handle.getAdapterId());
				}
			} finally {
				unregisterHandle(handle);
			}
		} else {
			getNodeAdapter(handle).disposeAdapter(sessionToken, adapterHandle);
		}
	}
	
	/**
	 * The value is an untyped Object handed on as is to whichever target the handle selects.
	 */
	@Override
	public void setJdbcConnectionProperty(String sessionToken, String adapterHandle, String connectionId, JdbcConnectionProperty property, Object value) throws SqlFault_Exception {
		AdapterHandle handle = AdapterHandle.fromString(adapterHandle);
		if (isLocalHandle(handle)) {
			if (hasWorkerPort(handle)) {
				getWorkerAdapterForHandle(handle).setJdbcConnectionProperty(sessionToken, handle.getAdapterId(), connectionId, property, value);
			} else {
				webServiceJdbcHelper.setJdbcConnectionProperty(handle.getAdapterId(), connectionId, property, value);
			}
		}else {
			getNodeAdapter(handle).setJdbcConnectionProperty(sessionToken, adapterHandle, connectionId, property, value);
		}
	}

	@Override
	public Object getJdbcConnectionProperty(String sessionToken, String adapterHandle, String connectionId, JdbcConnectionProperty property) throws SqlFault_Exception {
		AdapterHandle handle = AdapterHandle.fromString(adapterHandle);
		if (isLocalHandle(handle)) {
			if (hasWorkerPort(handle)) {
				return getWorkerAdapterForHandle(handle).getJdbcConnectionProperty(sessionToken, handle.getAdapterId(), connectionId, property);
			} else {
				return webServiceJdbcHelper.getJdbcConnectionProperty(handle.getAdapterId(), connectionId, property);
			}
		}else {
			return getNodeAdapter(handle).getJdbcConnectionProperty(sessionToken, adapterHandle, connectionId, property);
		}
	}
	
	@Override
	public DatabaseMetadataStaticInfo getDatabaseMetadataStaticInfo(String sessionToken, String adapterHandle, String connectionId) throws SqlFault_Exception {
		AdapterHandle handle = AdapterHandle.fromString(adapterHandle);
		if (isLocalHandle(handle)) {
			if (hasWorkerPort(handle)) {
				return getWorkerAdapterForHandle(handle).getDatabaseMetadataStaticInfo(sessionToken, handle.getAdapterId(), connectionId);
			} else {
				return webServiceJdbcHelper.getDatabaseMetadataStaticInfo(handle.getAdapterId(), connectionId);
			}
		}else {
			return getNodeAdapter(handle).getDatabaseMetadataStaticInfo(sessionToken, adapterHandle, connectionId);
		}
	}

	@Override
	public void setQueryResultProperty(String sessionToken, String adapterHandle, String connectionId, String resultId, QueryResultProperty property, Object value) throws SqlFault_Exception {
		AdapterHandle handle = AdapterHandle.fromString(adapterHandle);
		if (isLocalHandle(handle)) {
			if (hasWorkerPort(handle)) {
				getWorkerAdapterForHandle(handle).setQueryResultProperty(sessionToken, handle.getAdapterId(), connectionId, resultId, property, value);
			} else {
				webServiceJdbcHelper.setQueryResultProperty(handle.getAdapterId(), connectionId, resultId, property, value);
			}
		}else {
			getNodeAdapter(handle).setQueryResultProperty(sessionToken, adapterHandle, connectionId, resultId, property, value);
		}
	}

	@Override
	public boolean isAdapterReady(String sessionToken, String adapterHandle) throws SqlFault_Exception {
		AdapterHandle handle = AdapterHandle.fromString(adapterHandle);
		if (isLocalHandle(handle)) {
			if (hasWorkerPort(handle)) {
				return getWorkerAdapterForHandle(handle).isAdapterReady(sessionToken, handle.getAdapterId());
			} else {
				return webServiceJdbcHelper.isAdapterReady(handle.getAdapterId());
			}
		}else {
			return getNodeAdapter(handle).isAdapterReady(sessionToken, adapterHandle);
		}
	}
	
	/**
	 * Reports stats for this node's adapters. The handles are copied under the lock and the calls
	 * are made without it. In-process adapters report through the helper, and a null result is
	 * skipped. Each distinct worker port is queried once, and that worker reports all of its
	 * adapters, not only those in the copy. A failing worker is logged and skipped so that the
	 * other results still return.
	 */
	@Override
	public List<AdapterStats> getAdaptersStats(String sessionToken) throws SqlFault_Exception {
		try {
			// A set, so a handle registered under several sessions is counted once.
			Collection<AdapterHandle> allRegisteredHandles = new HashSet<>();
			synchronized (handlesBySession) {
				for (Collection<AdapterHandle> handles: handlesBySession.values()) {
					allRegisteredHandles.addAll(handles);
				}
			}
			List<AdapterStats> stats = new ArrayList<>(allRegisteredHandles.size());
			for (AdapterHandle handle: allRegisteredHandles) {
				if (isLocalHandle(handle) && !hasWorkerPort(handle)) {
					AdapterStats localStats = webServiceJdbcHelper.getAdapterStats(handle.getAdapterId());
					if (localStats != null) {
						stats.add(localStats);
					}
				}
			}
			
			for (Integer workerPort: getWorkerPorts(allRegisteredHandles)) {
				try {
					for (AdapterStats workerStats: getWorkerAdapter(workerPort).getAdaptersStats(sessionToken)) {
						// A worker reports "a7" for port 8090; the client sees "/n1/8090/a7" with
						// clustering on, or "/-/8090/a7" with it off, matching what createAdapter
						// returned.
						workerStats.setAdapterHandle(newLocalHandle(workerStats.getAdapterHandle(), workerPort).toString());
						stats.add(workerStats);
					}
				} catch (Exception e) {
					LOGGER.error("Could not fetch worker WS-JDBC adapters stats.", e);
				}
			}
			return stats;
		} catch (Exception e) {
			throw new SqlFault_Exception(e.getMessage(), null, e);
		}
	}

	/**
	 * Releases adapters whose session has expired or that have been idle longer than the security
	 * service's validity period, then prunes the registry. It works on a copy of the registry so
	 * that disposal calls, which may go over HTTP to a worker, run without the lock. Handles
	 * registered after the copy survive, except that removing an expired session drops that
	 * session's entire current list. Errors that escape the loops are logged as a warning and not
	 * thrown.
	 */
	public void disposeUnusedAdapters() {
		Map<String, Collection<AdapterHandle>> adaptersBySessionCopy = new HashMap<>();
		synchronized (handlesBySession) {
			for (Entry<String, Collection<AdapterHandle>> entry: handlesBySession.entrySet()) {
				adaptersBySessionCopy.put(entry.getKey(), new ArrayList<>(entry.getValue()));
			}
		}
		try {
			//split handles of this node into local adapters and worker adapters; handles of other nodes are left out
			Collection<String> expiredSessions = new ArrayList<>();
			Collection<AdapterHandle> disposedAdapters = new ArrayList<>();
			Collection<AdapterHandle> localAdapters = new HashSet<>();
			Collection<AdapterHandle> allWorkerAdapters = new HashSet<>();
			for (Collection<AdapterHandle> handles: adaptersBySessionCopy.values()) {
				for (AdapterHandle handle: handles) {
					if (isLocalHandle(handle)) {
						if (hasWorkerPort(handle)) {
							allWorkerAdapters.add(handle);
						} else {
							localAdapters.add(handle);
						}
					}
				}
			}
			//get worker WS-JDBC adapter stats
			Map<String, AdapterStats> adapterStatsMap = new HashMap<>();
			// Each worker is asked once, with a null session token. Its stats are keyed by the
			// handle it reports, which is the worker's bare adapter ID and matches the
			// getAdapterId lookup below. If a worker's call fails, its adapters get no entry here.
			for (Integer workerPort: getWorkerPorts(allWorkerAdapters)) {
				try {
					for (AdapterStats workerStats: getWorkerAdapter(workerPort).getAdaptersStats(null)) {
						adapterStatsMap.put(workerStats.getAdapterHandle(), workerStats);
					}
				} catch (Exception e) {
					LOGGER.error("Could not read worker's WS-JDBC adapter stats, worker port: " + workerPort, e);
				}
			}
			for (Entry<String, Collection<AdapterHandle>> entry: adaptersBySessionCopy.entrySet()) {
				// A null user and a CloverSecurityException are both treated as an expired
				// session.
				User user = null;
				try {
					user = security.getUserBySessionToken(entry.getKey());
				} catch (CloverSecurityException e) {
				}
				if (user == null) {
					// session expired
					expiredSessions.add(entry.getKey());
					// Adapters of an expired session are disposed but not added to
					// disposedAdapters, because the whole session entry is removed at the end. A
					// failure on one adapter is logged and the loop moves on to the next.
					for (AdapterHandle adapterHandle: entry.getValue()) {
						try {
							if (localAdapters.contains(adapterHandle)) {
								WorkerAdapter adapter = (WorkerAdapter) webServiceJdbcHelper.getAdapters().get(adapterHandle.getAdapterId());
								LOGGER.info("Disposing adapter due to expired session: " + adapter);
								webServiceJdbcHelper.doDisposeAdapter(adapterHandle.getAdapterId());
							} else if (allWorkerAdapters.contains(adapterHandle)) {
								// The worker dispose call also passes a null session token.
								getWorkerAdapter(adapterHandle.getWorkerPort()).disposeAdapter(null, adapterHandle.getAdapterId());
							} else {
								throw new IllegalStateException("Attempt to cleanup adapter from different node: " + adapterHandle.getNodeId()); 
							}
						} catch (Exception e) {
							LOGGER.error("Could not dispose WS-JDBC adapter", e);
						}
					}
				} else {
					// check adapter idle time
					for (AdapterHandle adapterHandle: entry.getValue()) {
						try {
							if (localAdapters.contains(adapterHandle)) {
								WorkerAdapter adapter = (WorkerAdapter) webServiceJdbcHelper.getAdapters().get(adapterHandle.getAdapterId());
								// An adapter the helper no longer knows is only dropped from the
								// registry; nothing is disposed.
								if (adapter == null) {
									disposedAdapters.add(adapterHandle);
								} else if (adapter.getIdleTime() > security.getValidityMillis()) {
									disposedAdapters.add(adapterHandle);
									LOGGER.info("Disposing adapter due to expired idle time: " + adapter);
									webServiceJdbcHelper.doDisposeAdapter(adapterHandle.getAdapterId());
								}
							} else if (allWorkerAdapters.contains(adapterHandle)) {
								AdapterStats adapterStats = adapterStatsMap.get(adapterHandle.getAdapterId());
								// A missing stats entry, including one caused by a failed stats
								// call for that worker above, drops the handle from the registry
								// without a dispose call to the worker.
								if (adapterStats == null) {
									disposedAdapters.add(adapterHandle);
								} else if (adapterStats.getIdleTime() > security.getValidityMillis()) {
									disposedAdapters.add(adapterHandle);
									getWorkerAdapter(adapterHandle.getWorkerPort()).disposeAdapter(null, adapterHandle.getAdapterId());
								}
							} else {
								throw new IllegalStateException("Attempt to cleanup adapter from different node: " + adapterHandle.getNodeId()); 
							}
						} catch (Exception e) {
							LOGGER.error("Could not dispose WS-JDBC adapter", e);
						}
					}
				}
			}
			// The registry is updated in one step under the lock; removeAll drops every occurrence
			// of a disposed handle from each list.
			if (!expiredSessions.isEmpty() || !disposedAdapters.isEmpty()) {
				synchronized (handlesBySession) {
					for (String expiredSessionToken: expiredSessions) {
						handlesBySession.remove(expiredSessionToken);
					}
					for (Collection<AdapterHandle> handles: handlesBySession.values()) {
						handles.removeAll(disposedAdapters);
					}
				}
			}
		} catch (Exception e) {
			LOGGER.warn("Error while disposing unused WS-JDBC adapters.", e);
		}
	}
	
	/**
	 * Workers are reached on localhost at their reported API port, through a cached proxy without
	 * gzip headers.
	 */
	private WsJdbcAdapter getWorkerAdapter(int workerPort) {
		return getAdapterProxy("http://localhost:" + workerPort, false);
	}
	
	private WsJdbcAdapter getWorkerAdapterForHandle(AdapterHandle handle) {
		return getWorkerAdapter(handle.getWorkerPort());
	}

	/**
	 * Looks up the other node's HTTP URL in cluster info on every call, then reuses the proxy
	 * cached for that URL.
	 */
	private WsJdbcAdapter getNodeAdapter(AdapterHandle handle) {
		return getAdapterProxy(clusterInfoGatherer.getNodeInfo(handle.getNodeId()).getHttpUrl(), true);
	}
	
	/**
	 * Builds at most one proxy per base URL and caches it. The lock is held during construction,
	 * which reads the WSDL from that URL's wsjdbc?wsdl address, so concurrent callers for any URL
	 * wait on it. A proxy whose creation throws is not cached and is built again on the next call.
	 */
	private WsJdbcAdapter getAdapterProxy(String cloverUrl, boolean compression) {
		synchronized (adaptersByUrl) {
			WsJdbcAdapter adapter = adaptersByUrl.get(cloverUrl);
			if (adapter == null) {
				try {
					URL wsdlLocation = new URL(FileUtils.appendSlash(cloverUrl).concat("wsjdbc?wsdl"));
					QName serviceName = new QName("http://server.tordarel.com/WsJdbcAdapter/", "WsJdbcAdapterService");
					WsJdbcAdapterService proxy = new WsJdbcAdapterService(wsdlLocation, serviceName);
					adapter = proxy.getWsJdbcAdapterPort();
					if (adapter instanceof BindingProvider) {
						BindingProvider bp = (BindingProvider) adapter;
						Map<String, Object> rc = bp.getRequestContext();
						//enable JAX-WS session support
						rc.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, true);
						// Both timeouts come from the cluster sync connection settings and apply
						// to worker proxies as well as node proxies; the property names are those
						// of the JAX-WS reference implementation.
						rc.put("com.sun.xml.ws.connect.timeout", configuration.getIntProperty("cluster.sync.connection.connectTimeout"));
						rc.put("com.sun.xml.ws.request.timeout", configuration.getIntProperty("cluster.sync.connection.readTimeout"));
						// Only node proxies ask for and send gzip bodies; calls to the worker stay
						// on localhost uncompressed.
						if (compression) {
							Map<String, List<String>> headers = new HashMap<>();
							headers.put("Accept-Encoding", Collections.singletonList("gzip"));
							headers.put("Content-Encoding", Collections.singletonList("gzip"));
							rc.put(MessageContext.HTTP_REQUEST_HEADERS, headers);
						}
					}
					adaptersByUrl.put(cloverUrl, adapter);
				} catch (MalformedURLException e) {
					// Wrapped in an unchecked exception because this method declares none. Outside
					// createAdapter and getAdaptersStats, which catch everything, it reaches
					// callers as something other than SqlFault_Exception.
					throw new CloverServerException(e);
				}
			}
			return adapter;
		}
	}
	
	/**
	 * With clustering off, every handle must lack a node ID and is always local. With clustering
	 * on, every handle must carry one and is local only when it equals this node's ID. Either
	 * mismatch raises IllegalArgumentException.
	 */
	private boolean isLocalHandle(AdapterHandle handle) {
		if (!clusterInfoGatherer.isClusterEnabled()) {
			if (handle.getNodeId() != null) {
				throw new IllegalArgumentException("Invalid adapter handle: cluster is disabled, but handle has node ID set.");
			}
			return true;
		} else {
			if (handle.getNodeId() == null) {
				throw new IllegalArgumentException("Invalid adapter handle: cluster is enabled, but handle has no node ID set.");
			}
			return handle.getNodeId().equals(clusterInfoGatherer.getNodeId());
		}
	}
	
	/**
	 * Ports of zero or below, including the -1 default that a '-' segment leaves in place, mean no
	 * worker.
	 */
	private boolean hasWorkerPort(AdapterHandle handle) {
		return handle.getWorkerPort() > 0;
	}
	
	private AdapterHandle toLocalHandle(String adapterId) {
		return newLocalHandle(adapterId, -1);
	}
	
	/**
	 * Sets the node ID only when clustering is on, so the handle passes isLocalHandle on this node
	 * under either setting.
	 */
	private AdapterHandle newLocalHandle(String adapterId, int workerPort) {
		return AdapterHandle.newHandle(clusterInfoGatherer.isClusterEnabled() ? clusterInfoGatherer.getNodeId() : null, adapterId, workerPort);
	}
	
	/**
	 * Collects the ports into a set so each worker is queried once, however many of its handles
	 * are registered.
	 */
	private Collection<Integer> getWorkerPorts(Collection<AdapterHandle> handles) {
		Collection<Integer> result = new HashSet<>();
		for (AdapterHandle handle: handles) {
			if (hasWorkerPort(handle)) {
				result.add(handle.getWorkerPort());
			}
		}
		return result;
	}
	
	@Resource
	public void setSecurity(SecurityService security) {
		this.security = security;
	}

	@Resource
	public void setExecutionHelper(ExecutionHelper executionHelper) {
		this.executionHelper = executionHelper;
	}

	@Resource
	public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
		this.clusterInfoGatherer = clusterInfoGatherer;
	}
	
	@Resource
	public void setWorkerManager(WorkerManager workerManager) {
		this.workerManager = workerManager;
	}
	
	@Resource
	public void setWebServiceJdbcHelper(WebServiceJdbcHelper webServiceJdbcHelper) {
		this.webServiceJdbcHelper = webServiceJdbcHelper;
	}
	
	@Resource
	public void setGraphConfigManager(JobConfigService graphConfigManager) {
		this.graphConfigManager = graphConfigManager;
	}

	@Resource
	public void setConfiguration(ServerConfiguration configuration) {
		this.configuration = configuration;
	}
	
	@Resource
	public void setSandboxManager(SandboxManager2 sandboxManager) {
		this.sandboxManager = sandboxManager;
	}

	@Resource
	public void setTransformationGraphManager(TransformationGraphLoader transformationGraphManager) {
		this.transformationGraphManager = transformationGraphManager;
	}
}
