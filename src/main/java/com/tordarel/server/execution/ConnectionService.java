/*
 * Validates connections defined in a graph and answers queries about a job's connections, its
 * OAuth2 connections and the .cfg connection files in a sandbox. Validation is an asynchronous
 * operation driven by the superclass: createOperation picks a worker-backed or in-process
 * operation, and getValidationStatus turns the stored outcome into a ValidateConnectionStatus.
 * OAuth2 listing and authorization-URL lookups all go through loadOAuth2Configs, which keeps
 * per-job results in connectionCache until cleanupCache, invalidateSandbox or a reload replaces
 * them. Queries on config files parse the file as Java Properties through
 * loadConnectionProperties. Graphs loaded for validation are freed in finally blocks whether
 * loading and validation succeed or not.
 */
package com.tordarel.server.execution;

import com.tordarel.commons.collections.TemporaryContainer;
import com.tordarel.server.authority.ServerAuthorityProxy;
import com.tordarel.server.facade.api.resp.SandboxItem;
import com.tordarel.server.library.connection.OAuth2Connection;
import com.tordarel.server.oauth2.OAuth2Manager;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.User;
import com.tordarel.server.utils.SandboxUtils;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;
import com.tordarel.server.worker.commons.utils.ValidateConnectionUtils;
import com.tordarel.server.worker.errors.WorkerShutdownException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Resource;

import org.jetel.database.IConnection;
import org.jetel.database.IConnection2;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.OAuth2ConnectionInfo;
import org.jetel.exception.ValidateConnectionStatus;
import org.jetel.exception.ValidateConnectionStatus.Status;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.modelview.impl.AsyncOperationResult;
import org.jetel.graph.runtime.GraphRuntimeContext;
import org.jetel.util.file.SandboxUrlUtils;
import org.jetel.util.string.StringUtils;

/**
 * The type arguments make the operation result a ValidateConnectionStatus and the operation
 * parameters a Properties object, whose "type" entry selects the validator.
 */
public class ConnectionService extends AsyncOperationManager<ValidateConnectionStatus, Properties> {
	
	/**
	 * Message keys for responses; the validate, not-found and worker-config keys are handed to the
	 * superclass in the constructor, the rest are used directly below.
	 */
	private static final String VALIDATE_ERROR_KEY           = "MSG_VALIDATE_CONNECTION_ERROR";
	private static final String VALIDATE_NOT_FOUND_KEY       = "MSG_VALIDATE_CONNECTION_RESULT_NOT_FOUND";
	private static final String LIST_FAILED_KEY              = "MSG_LIST_OF_CONNECTION_FAILED";
	private static final String LIST_PROPS_FAILED_KEY        = "MSG_LIST_OF_CONNECTION_PROPS_FAILED";
	private static final String LOAD_FAILED_KEY              = "MSG_LOAD_OF_CONNECTION_FAILED";
	private static final String LOAD_PATH_FAILED_KEY         = "MSG_LOAD_OF_CONNECTION_PATH_FAILED";
	private static final String NO_WORKER_KEY                = "MSG_NO_RUNNING_WORKER";
	private static final String WORKER_CONFIG_ERROR_KEY      = "MSG_CONFIG_ERROR_WORKER";
	
	/**
	 * Lists of OAuth2 connection configs keyed by the job's sandbox path (sandbox code plus job
	 * URL), created with a ten-minute lifetime expressed in milliseconds.
	 */
	private transient TemporaryContainer<String, List<Properties>> connectionCache = new TemporaryContainer<String, List<Properties>>(TimeUnit.MINUTES.toMillis(10));

	/**
	 * Injected through setOAuth2Manager; the OAuth2 listing and URL methods call it without a null
	 * check.
	 */
	private OAuth2Manager oauth2Manager;
	
	/**
	 * Registers the operation name and message keys that the superclass uses when it starts
	 * operations and reports their failures.
	 */
	public ConnectionService() {
		setOperationName("ValidateConnection");
		setErrorKey(VALIDATE_ERROR_KEY);
		setNotFoundKey(VALIDATE_NOT_FOUND_KEY);
		setWorkerErrorKey(WORKER_CONFIG_ERROR_KEY);
	}
	
	/**
	 * Runs the validation inside the server process by calling validateConnection when the
	 * superclass executes the operation.
	 */
	private class DirectValidation extends FutureOperation {

		public DirectValidation(long operationId) {
			super(operationId);
		}

		@Override
		Response<ValidateConnectionStatus> execute(User user, Sandbox sandbox, String jobFile, Properties params) {
			return validateConnection(user, sandbox, jobFile, params);
		}
		
	}
	
	/**
	 * Hands the validation to the local worker, keyed by operationId; fetchResult and abortWorker
	 * use the worker field that startWorker assigns, so startWorker has to succeed first.
	 */
	private class WorkerValidation extends WorkerOperation {

		public WorkerValidation(long operationId) {
			super(operationId);
		}

		@Override
		Response<Long> startWorker(User user, Sandbox sandbox, String jobFile, Properties params) {
			TransformationGraph graph = null;
			try {
				// The graph is loaded here only to pass its runtime context to the worker, and the
				// finally block frees it once the call has been submitted.
				graph = createGraph(user, sandbox, jobFile, null);
				
		        worker = workerManager.getLocalWorkerApi();
		        worker.validateConnection(operationId, sandbox, jobFile, params, graph.getRuntimeContext());
				return new Response<Long>(operationId);
			} catch (WorkerShutdownException e) {
				return errorResponse(NO_WORKER_KEY);
			} catch(Exception e) {
				return exceptionResponse(WORKER_CONFIG_ERROR_KEY, e);
			} finally {
				transformationGraphManager.freeGraph(graph);
			}
		}

		@Override
		Response<AsyncOperationResult<ValidateConnectionStatus>> fetchResult(Long timeout) throws TimeoutException {
			return worker.getValidateConnectionResult(operationId, timeout);
		}

		@Override
		Response<Object> abortWorker() {
			return worker.abortValidateConnection(operationId);
		}
		
	}

	
	/**
	 * Copies all messages from the stored result, then returns its real status when there is one;
	 * otherwise it builds a status where an expired timeout takes precedence over an abort, and
	 * anything else becomes a generic ERROR.
	 */
	public Response<ValidateConnectionStatus> getValidationStatus(long operationId, Long timeout) {
		
		Response<ValidateConnectionStatus> result = new Response<ValidateConnectionStatus>();
		Response<AsyncOperationResult<ValidateConnectionStatus>> resp = getOperationResult2(operationId, timeout);
		
		result.addMessages(resp.getMessages());
		
		// A missing bean yields only an error message and a response with no status bean.
		if (resp.getBean() == null) {
			result.addMessage(Message.createKeyMsg(MessageType.error, "Invalid response"));
		} else if (resp.getBean().getOperationResult() != null) {
			result.setBean(resp.getBean().getOperationResult());
		} else {
			ValidateConnectionStatus status = new ValidateConnectionStatus();
			if (resp.getBean().isTimeoutExpired()) {
				status.setStatus(Status.TIMEOUT);
				status.setErrorMessage("Operation timeout expired.");
			} else if (resp.getBean().isAborted()) {
				status.setStatus(Status.ABORTED);
				status.setErrorMessage("Operation was aborted.");
			} else {
				status.setStatus(Status.ERROR);
				status.setErrorMessage("Operation failed. Couldn't obtain result.");
			}
			
			result.setBean(status);
		}
		
		return result;
	}

	@Override
	protected Operation2<ValidateConnectionStatus, Properties> createOperation(long operationId, Sandbox sandbox, String jobFile) {
		Operation2<ValidateConnectionStatus, Properties> operation;
		
		// The superclass decides whether a worker handles this sandbox and job; otherwise
		// validation runs in the server process.
		if (isWorkerEnabledFor(sandbox, jobFile)) {
			operation = new WorkerValidation(operationId);
		} else {
			operation = new DirectValidation(operationId);
		}
		
		return operation;
	}

	/**
	 * Validate connection 
	 */
    protected Response<ValidateConnectionStatus> validateConnection(User user, Sandbox sandbox, String jobFile, Properties params) {
		TransformationGraph graph = null;
		try {
			// Unlike the worker path, exceptions here are not caught, so they reach the caller
			// while the graph is still freed.
			graph = createGraph(user, sandbox, jobFile, null);
			return ValidateConnectionUtils.validateConnection(graph, params.getProperty("type"), params);
		} finally {
			transformationGraphManager.freeGraph(graph);
		}
    }
    
	/**
	 * The runtime context is created from the sandbox and job URL, strict factorization is turned
	 * off for it, and the user is attached so that permission checks inside the graph run as that
	 * user.
	 */
	private TransformationGraph createGraph(User user, Sandbox sandbox, String jobUrl, GraphRuntimeContext parentContext) {
		GraphRuntimeContext runtimeContext = executionHelper.createGraphRuntimeContext(sandbox, jobUrl, parentContext);
		runtimeContext.setStrictGraphFactorization(false);
		
		//Set user for permission checks in graph
		ServerAuthorityProxy serverAuthorityProxy = (ServerAuthorityProxy) runtimeContext.getAuthorityProxy();
		// The cast requires the context's authority proxy to be a ServerAuthorityProxy and throws
		// ClassCastException otherwise.
		serverAuthorityProxy.setUser(user);
		
		return transformationGraphManager.loadGraphFromContent(sandbox, jobUrl, runtimeContext, null);
	}

	/**
	 * List connection names from given jobUrl
	 * 
	 * @param user
	 * @param sandboxCode
	 * @param jobFile
	 * @param type
	 * @return
	 */
	public Response<Map<String, String>> listConnectionNames(User user, String sandboxCode, String jobFile, String type) {
		// Any failure while loading the sandbox or graph leaves the bean unset and adds a single
		// LIST_FAILED_KEY error.
		Response<Map<String, String>> resp = new Response<Map<String, String>>();
		
		try {
			
			Sandbox sandbox = sandboxManager.getCachedSandboxByCode(sandboxCode);
			TransformationGraph graph = transformationGraphManager.loadGraphForUser(user, sandbox, jobFile);
			
			Map<String, String> connections = new HashMap<String, String>();
			
			Iterator<String> it = graph.getConnections();
			
			while (it.hasNext()) {
				IConnection con = graph.getConnection(it.next());
				// A null or empty type matches every connection; for example type "JDBC" keeps
				// only connections whose getType() equals "JDBC".
				if (StringUtils.isEmpty(type) || type.equals(con.getType())) {
					if (!StringUtils.isEmpty(con.getName())) {
						connections.put(con.getId(), con.getName());
					} else {
						// Connections without a name still appear, keyed by id, under a fixed
						// placeholder.
						connections.put(con.getId(), "Unknown name");
					}
				}
			}
			resp.setBean(connections);
		} catch (Exception e) {
			resp.addMessage(Message.createKeyMsg(MessageType.error, LIST_FAILED_KEY, e));
		}
		
		return resp;
	}

	/**
	 * List all OAuth2 connections defined in a given graph.
	 * 
	 * @param user
	 * @param sandbox
	 * @param jobUrl
	 * @param id optional ID of a connection to retrieve
	 * @param reload 
	 * @param withConfig when true, config string is return in the DTO
	 * @return
	 */
	public Response<List<OAuth2ConnectionInfo>> listOAuth2Connections(User user, Sandbox sandbox, String jobUrl, String id, boolean reload, boolean withConfig) {
		Response<List<OAuth2ConnectionInfo>> resp = new Response<List<OAuth2ConnectionInfo>>();
		
		try {
			// With ignoreLoadErrors false, a connection whose configuration can't be read makes
			// the whole listing fail, unless a cached list is returned first.
			List<Properties> connections = loadOAuth2Configs(user, sandbox, jobUrl, reload, false);
			List<OAuth2ConnectionInfo> results = new ArrayList<OAuth2ConnectionInfo>();
			
			for (Properties conn : connections) {
				// A non-null id narrows the result to that one connection, and if nothing matches
				// the result is an empty list.
				if (id != null && !conn.getProperty("id").equals(id)) {
					continue;
				}
				OAuth2ConnectionInfo info = new OAuth2ConnectionInfo();
				
				info.setId(conn.getProperty("id"));
				info.setName(conn.getProperty("name"));
				if (withConfig) {
					info.setConfig(conn.getProperty("config"));
				}
				// The authorization state is checked for every listed connection whether or not
				// the config string is included in the DTO.
				info.setAuthorized(oauth2Manager.isConnectionAuthorized(conn.getProperty("config"), conn).isAuthorized());
				
				results.add(info);
			}
			resp.setBean(results);
		} catch (Exception e) {
			resp.addMessage(Message.createKeyMsg(MessageType.error, LIST_FAILED_KEY, e));
		}
		
		return resp;
	}

	/**
	 * Get URL used for OAuth2 authorization. 
	 * 
	 * @param user
	 * @param sandbox
	 * @param jobUrl
	 * @param connectionId
	 * @return
	 */
	public Response<String> getAuthorizationUrlById(User user, Sandbox sandbox, String jobUrl, String connectionId) {
		Response<String> resp = new Response<String>();
		
		try {
			// Uses the cached configs without reloading; the first connection with a matching id
			// wins, and no match gives LOAD_FAILED_KEY with the id as a parameter.
			List<Properties> connections = loadOAuth2Configs(user, sandbox, jobUrl, false, false);
			
			for (Properties conn : connections) {
				if (conn.getProperty("id").equals(connectionId)) {
					String config = conn.getProperty("config");
					String url = oauth2Manager.generateAuthorizationUrl(config, conn);
					resp.setBean(url);
					return resp;
				}
			}
			resp.addMessage(Message.createKeyMsg(MessageType.error, LOAD_FAILED_KEY).addParam(connectionId));
		} catch (Exception e) {
			resp.addMessage(Message.createKeyMsg(MessageType.error, LIST_FAILED_KEY, e));
		}
		
		return resp;
	}

	/**
	 * Get a URL used for OAuth2 authorization.
	 * 	 
	 * @param user
	 * @param sandbox
	 * @param oac connection path + params
	 * @return
	 */
	public Response<String> getAuthorizationUrl(User user, Sandbox sandbox, OAuth2Connection oac) {
		Response<String> resp = new Response<String>();
		
		try {
			List<Properties> connections = loadOAuth2Configs(user, sandbox, oac.getJobPath(), false, true);
			
			for (Properties conn : connections) {
				String configUrl = conn.getProperty("config");
				if (configUrl.endsWith(oac.getPath())) {
					String config = conn.getProperty("config");
					String url = oauth2Manager.generateAuthorizationUrl(config, conn);
					resp.setBean(url);
					return resp;
				}
			}
			resp.addMessage(Message.createKeyMsg(MessageType.error, LOAD_PATH_FAILED_KEY).addParam(oac.getPath()));
		} catch (Exception e) {
			resp.addMessage(Message.createKeyMsg(MessageType.error, LIST_FAILED_KEY, e));
		}
		
		return resp;
	}
	
	/**
	 * Loads OAuth2 configs from cache or by loading graph.
	 */
	private List<Properties> loadOAuth2Configs(User user, Sandbox sandbox, String jobUrl, boolean reload, boolean ignoreLoadErrors) throws Exception {
		String jobPath = SandboxUrlUtils.getSandboxPath(sandbox.getCode(), jobUrl);
		
		List<Properties> connections = connectionCache.get(jobPath);
		// A cached list is returned as is unless reload is set, in which case the graph is read
		// again and the entry is overwritten.
		if (connections == null || reload) {
			
		    connections = new ArrayList<Properties>();
			TransformationGraph graph = transformationGraphManager.loadGraphForUser(user, sandbox, jobUrl);
			Iterator<String> it = graph.getConnections();
			while (it.hasNext()) {
				IConnection con = graph.getConnection(it.next());
				// Only connections of type "OAUTH2" are collected, and each is cast to
				// IConnection2 to read its configuration.
				if (con.getType().equals("OAUTH2")) {
					try {
						connections.add(((IConnection2) con).getConfiguration(IConnection2.Operation.READ));
					} catch (ComponentNotReadyException e) {
						// When errors are ignored the failing connection is left out, and that
						// shorter list is cached and served to later callers that pass false,
						// until a reload or expiry.
						if (!ignoreLoadErrors) {
							throw e;
						}
					}
				}
			}
			// The cache is written only after the loop finishes, so an exception leaves the
			// previous entry untouched.
			connectionCache.put(jobPath, connections);
		}
		
		return connections;
	}
	
	public void cleanupCache() {
		connectionCache.cleanup();
	}
	
	public void invalidateSandbox(String sandboxCode) {
		if (sandboxCode == null) {
			return;
		}
		connectionCache.getMap().keySet().stream()
				.filter(jobPath -> jobPath.startsWith("sandbox://" + sandboxCode))
				.forEach(jobPath -> connectionCache.remove(jobPath));
	}

	/* Connection configs */
	
	/**
	 * List all paths to connection configs in a given sandbox whose connection type matches the given one.
	 * 
	 * @param user
	 * @param sandboxCode
	 * @param connectionType connection type to be searched
	 * @return
	 */
	public Response<List<String>> listConnectionConfigs(User user, String sandboxCode, String connectionType) {
		// Finds the sandbox's .cfg files, sorts them with the shared sandbox item comparator, and
		// reads each file's type, keeping the paths whose type equals connectionType.
		Response<List<String>> resp = new Response<List<String>>();
		
		try {
			Sandbox sandbox = sandboxManager.getCachedSandboxByCode(sandboxCode);
			SandboxItem[] items = sandboxManager.getSandboxFiles(user, sandbox, ".cfg").getBean();
			
			Arrays.sort(items, SandboxUtils.SANDBOX_ITEM_COMPARATOR);
			List<String> cfgConn = new ArrayList<String>(items.length);
			
			for (SandboxItem item : items) {
				
				Properties connProp = null;
				Response<String> type = getConnectionType(user, sandboxCode, item.getPath());
				if (!type.isOk()){
					resp.addMessages(type.getMessages());
					// The first file whose type can't be read stops the scan; its messages are
					// added and the paths collected so far are still returned as the bean.
					break;
				}
				
				// Files with no or empty type are never listed.
				if (!StringUtils.isEmpty(type.getBean()) && type.getBean()
						.equals(connectionType)) {
					cfgConn.add(item.getPath());
				}
			}
			
			resp.setBean(cfgConn);
			return resp;
			
		} catch (Exception e) {
			resp.addMessage(Message.createKeyMsg(MessageType.error, LIST_FAILED_KEY, e));
		}
		
		return resp;
	}

	
	/**
	 * Get connection name of connection config 
	 * 
	 * @param user
	 * @param sandboxCode
	 * @param jobFile
	 * @return
	 */
	public Response<String> getConnectionName(User user, String sandboxCode, String jobFile) {

		// The bean is the "name" entry of the parsed config file, which is null if the key is
		// absent; load messages are copied in either case.
		Response<String> result = new Response<String>();
		
		Response<Properties> resp = loadConnectionProperties(user, sandboxCode, jobFile);
		
		if(resp.isOk()) {
			result.setBean(resp.getBean().getProperty("name"));
		}
		
		result.addMessages(resp);
		
		return result;
	}


	/**
	 * Get name of a connection defined in a given job file
	 * 
	 * @param user
	 * @param sandboxCode
	 * @param jobFile
	 * @param id
	 * @return
	 */
	public Response<String> getConnectionNameByKey(User user, String sandboxCode, String jobFile, String id) {

		Response<String> result = new Response<String>();
		
		// A null type lists every connection in the job, so the lookup covers all of them; an
		// unknown id leaves the bean null.
		Response<Map<String, String>> resp = listConnectionNames(user, sandboxCode, jobFile, null);
		
		if (resp.isOk()) {
			result.setBean(resp.getBean().get(id));
		}
		
		result.addMessages(resp);
		
		return result;
	}

	
	/**
	 * Get connection type of connection config 
	 * 
	 * @param user
	 * @param sandboxCode
	 * @param jobUrl
	 * @return
	 */
	public Response<String> getConnectionType(User user, String sandboxCode, String jobUrl) {

		Response<String> result = new Response<String>();
		// The bean is the "type" entry of the parsed config file, the value listConnectionConfigs
		// compares against.
		Response<Properties> resp = loadConnectionProperties(user, sandboxCode, jobUrl);
		
		if (resp.isOk()) {
			result.setBean(resp.getBean().getProperty("type"));
		}
		
		result.addMessages(resp);
		
		return result;
	}

	
	/**
	 * Loads connection properties directly from CFG file
	 */
	private Response<Properties> loadConnectionProperties(User user, String sandboxCode, String path) {
	
		// Reads the file through the sandbox manager as the given user and parses it as Java
		// Properties; the stream is closed by try-with-resources, and any failure gives
		// LIST_PROPS_FAILED_KEY with no bean.
		Response<Properties> result = new Response<Properties>();
		
		Properties properties = new Properties();
		try {
			try (InputStream is = sandboxManager.getFileContent(user,
					sandboxCode, path).getInputStream()) {
				properties.load(is);
			}
			result.setBean(properties);
		} catch (Exception e) {
			result.addMessage(Message.createKeyMsg(MessageType.error,
					LIST_PROPS_FAILED_KEY, e));
		}
		return result;
	}

	/**
	 * Setter injection of the OAuth2 manager used when building authorization URLs and checking
	 * authorization.
	 */
	@Resource
	public void setOAuth2Manager(OAuth2Manager oauth2Manager) {
		this.oauth2Manager = oauth2Manager;
	}
	
}
