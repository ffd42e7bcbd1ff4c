/*
 * Implements the facade that the remote, web and file-serving layers call into. Each method that
 * takes a session token first turns it into a User through the private user helpers, checks an
 * Operation or a sandbox permission, and then hands the work to one of the injected managers or to
 * persistenceService. The sandbox helper resolves a code through the cached sandbox lookup and
 * checks one permission, and most file, job and configuration calls go through it. The
 * runRecordFilter, scheduleFilter and listenerFilter helpers narrow list queries to what the
 * caller may read, so counts, indexes and pages agree. Results are mostly wrapped in Response
 * objects by ok and error, while calls that return wrappers turn failed responses into exceptions
 * through throwOnError. Collaborators arrive through the @Resource setters, and the cluster status
 * and AWS credentials are cached in volatile fields shared by all request threads.
 */
package com.tordarel.server.facade;

import com.tordarel.commons.ClasspathError;
import com.tordarel.license.descriptor.LicenseDescriptor;
import com.tordarel.server.api.datacatalog.generated.v1.model.CatalogContent;
import com.tordarel.server.api.inspector.generated.v1.model.JobContent;
import com.tordarel.server.api.inspector.generated.v1.model.PropagationResponse;
import com.tordarel.server.api.webservice.generated.AWSCredentials;
import com.tordarel.server.config.CategoryStatus;
import com.tordarel.server.config.CommentedProperty;
import com.tordarel.server.config.ConfigurationCategoryType;
import com.tordarel.server.datamanager.DataSetSearchResult;
import com.tordarel.server.datamanager.DataSetWrapper;
import com.tordarel.server.datamanager.OrderByBuilder;
import com.tordarel.server.datamanager.ReferenceDataManagerCache;
import com.tordarel.server.datamanager.RowFilter;
import com.tordarel.server.dataservice.DataServicePublishInfo;
import com.tordarel.server.dataservice.DataServiceSwaggerFile;
import com.tordarel.server.dataservice.JobConfiguration;
import com.tordarel.server.dataservice.JobInvocationInfo;
import com.tordarel.server.dataservice.RequestRoute;
import com.tordarel.server.dataservice.RestJobConfiguration2;
import com.tordarel.server.dataservice.RestJobConfiguration;
import com.tordarel.server.events.ServerEventStore;
import com.tordarel.server.facade.api.commands.EdgeDebugOptions;
import com.tordarel.server.facade.api.commands.GraphExecutionCommand;
import com.tordarel.server.facade.api.commands.JobExecutionCommand;
import com.tordarel.server.facade.api.commands.JobFilter;
import com.tordarel.server.facade.api.commands.SuspendCommand;
import com.tordarel.server.facade.api.commands.ViewDataOptions;
import com.tordarel.server.facade.api.exceptions.CloverSecurityException;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.exceptions.DashboardException;
import com.tordarel.server.facade.api.exceptions.DashboardNotFoundException;
import com.tordarel.server.monitor.MonitorWrapper;
import com.tordarel.server.facade.api.exceptions.DashboardException;
import com.tordarel.server.facade.api.exceptions.DataSetRecordModificationNotAllowedException;
import com.tordarel.server.facade.api.exceptions.SandboxItemException;
import com.tordarel.server.facade.api.exceptions.SandboxNotFoundException;
import com.tordarel.server.facade.api.exceptions.SandboxSecurityException;
import com.tordarel.server.facade.api.exceptions.TempspaceUsedException;
import com.tordarel.server.facade.api.listing.DataServiceJobDetailOrder;
import com.tordarel.server.facade.api.listing.DataServiceJobFilter;
import com.tordarel.server.facade.api.listing.DataServiceJobOrder;
import com.tordarel.server.facade.api.listing.DataSetOrder;
import com.tordarel.server.facade.api.listing.DataSetsFilter;
import com.tordarel.server.facade.api.listing.EventListenerDetailOrder;
import com.tordarel.server.facade.api.listing.EventListenerFilter;
import com.tordarel.server.facade.api.listing.EventListenerOrder;
import com.tordarel.server.facade.api.listing.HttpInvocationInfoFilter;
import com.tordarel.server.facade.api.listing.HttpInvocationRecordFilter;
import com.tordarel.server.facade.api.listing.HttpInvocationRecordOrder;
import com.tordarel.server.facade.api.listing.JobConfigFilter;
import com.tordarel.server.facade.api.listing.LogFilter;
import com.tordarel.server.facade.api.listing.NodeStatusFilter;
import com.tordarel.server.facade.api.listing.NodeStatusOrder;
import com.tordarel.server.facade.api.listing.RunRecordFilter;
import com.tordarel.server.facade.api.listing.RunRecordOrder;
import com.tordarel.server.facade.api.listing.ScheduleFilter;
import com.tordarel.server.facade.api.listing.ScheduleOrder;
import com.tordarel.server.facade.api.listing.SecretManagerFilter;
import com.tordarel.server.facade.api.listing.SecretManagerOrder;
import com.tordarel.server.facade.api.listing.SslConfigurationFilter;
import com.tordarel.server.facade.api.listing.SslConfigurationOrder;
import com.tordarel.server.facade.api.listing.TaskLogFilter;
import com.tordarel.server.facade.api.listing.TaskLogOrder;
import com.tordarel.server.facade.api.listing.UserAccessFilter;
import com.tordarel.server.facade.api.listing.UserFilter;
import com.tordarel.server.facade.api.listing.UserGroupFilter;
import com.tordarel.server.facade.api.listing.UserGroupOrder;
import com.tordarel.server.facade.api.listing.UserOrder;
import com.tordarel.server.facade.api.misc.FileFilter;
import com.tordarel.server.facade.api.misc.IServerEvent;
import com.tordarel.server.facade.api.misc.JobInfo;
import com.tordarel.server.facade.api.misc.Operation;
import com.tordarel.server.facade.api.misc.IRuntimeEnvironment;
import com.tordarel.server.facade.api.misc.TempSpaceInfo;
import com.tordarel.server.facade.api.resp.Classpath;
import com.tordarel.server.facade.api.resp.ClusterInternalStatus;
import com.tordarel.server.facade.api.resp.DataServicesExamplesPublishResult;
import com.tordarel.server.facade.api.resp.EdgeDebugInfo;
import com.tordarel.server.facade.api.resp.InputStreamHandler;
import com.tordarel.server.facade.api.resp.LocalInternalStatus;
import com.tordarel.server.facade.api.resp.RestJobPathInfo;
import com.tordarel.server.facade.api.resp.SandboxItem;
import com.tordarel.server.facade.api.resp.SandboxItemDifference;
import com.tordarel.server.facade.api.resp.SupportPackageOptions;
import com.tordarel.server.facade.api.resp.WranglerDataset;
import com.tordarel.server.healthmonitor.HealthMonitorInfo;
import com.tordarel.server.healthmonitor.TriggerKey;
import com.tordarel.server.library.DataConnectors;
import com.tordarel.server.library.EditableLibraryConfiguration;
import com.tordarel.server.library.Library;
import com.tordarel.server.library.LibraryUpload;
import com.tordarel.server.library.connection.OAuth2Connection;
import com.tordarel.server.monitor.MonitorWrapper;
import com.tordarel.server.monitor.TriggerWrapper;
import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.persistent.CloverLicense;
import com.tordarel.server.persistent.Dashboard;
import com.tordarel.server.persistent.DataServiceJob;
import com.tordarel.server.persistent.DataSet;
import com.tordarel.server.persistent.EmailTemplate;
import com.tordarel.server.persistent.EventListenerDetail;
import com.tordarel.server.persistent.HealthConfiguration;
import com.tordarel.server.persistent.HttpInvocationRecord;
import com.tordarel.server.persistent.JmsMessageTemplate;
import com.tordarel.server.persistent.JobConfig;
import com.tordarel.server.persistent.JobParameter;
import com.tordarel.server.persistent.LibraryRepository;
import com.tordarel.server.persistent.Monitor;
import com.tordarel.server.persistent.NodeStatus;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.RunRecordView;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.SandboxPermission;
import com.tordarel.server.persistent.Schedule;
import com.tordarel.server.persistent.ScheduleDetail;
import com.tordarel.server.persistent.SecretManager;
import com.tordarel.server.persistent.ServerTempSpace;
import com.tordarel.server.persistent.SslConfiguration;
import com.tordarel.server.persistent.Storage;
import com.tordarel.server.persistent.Task;
import com.tordarel.server.persistent.TaskLog;
import com.tordarel.server.persistent.Trigger;
import com.tordarel.server.persistent.User;
import com.tordarel.server.persistent.UserDetail;
import com.tordarel.server.persistent.UserGroup;
import com.tordarel.server.persistent.jaxb.CloverServerConfiguration;
import com.tordarel.server.persistent.jaxb.ConfigurationExportOptions;
import com.tordarel.server.persistent.jaxb.ConfigurationImportOptions;
import com.tordarel.server.persistent.jaxb.ConfigurationImportRecord;
import com.tordarel.server.security.UserAccess;
import com.tordarel.server.web.gui.tree.LibraryItem;
import com.tordarel.server.worker.WorkerNodeStatus;
import com.tordarel.server.worker.commons.api.CheckConfigurationOperationResult;
import com.tordarel.server.worker.commons.cluster.TransformationPlan2;
import com.tordarel.server.worker.commons.debug.DataView;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.resp.JndiNode;
import com.tordarel.server.worker.manager.WorkerLifeCycleImpl;
import com.tordarel.server.wrangler.FunctionSignature;
import com.tordarel.server.wrangler.SourceItem;
import com.tordarel.server.wrangler.TargetItem;
import com.tordarel.server.wrangler.WranglerService;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.ConfigurationStatus;
import org.jetel.exception.GraphConfigurationException;
import org.jetel.exception.OAuth2ConnectionInfo;
import org.jetel.exception.OAuth2ConnectionStatus;
import org.jetel.exception.ValidateConnectionStatus;
import org.jetel.exception.XMLConfigurationException;
import org.jetel.graph.JobType;
import org.jetel.graph.Result;
import org.jetel.graph.modelview.impl.AsyncOperationResult;
import org.jetel.graph.modelview.impl.MetadataPropagationResult;
import org.jetel.graph.runtime.secrets.Secret;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.wrangler.job.model.WJob;
import org.jetel.wrangler.job.model.WranglerCheckConfig;
import org.jetel.wrangler.job.model.source.WSource;
import org.jetel.wrangler.job.model.target.WTarget;
import org.jetel.wrangler.job.persistence.step.StepDescriptor;
import com.tordarel.server.CloverVersionInfo;
import com.tordarel.server.Msg;
import com.tordarel.server.facade.api.ServerFacadeInternal;
import com.tordarel.server.facade.api.TextMessageResolver;
import com.tordarel.server.facade.api.resp.NodeInfo;
import com.tordarel.server.facade.api.resp.NodeInfoHolder;
import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.cluster.ClusterProxy;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.execution.JobRegistry;
import com.tordarel.server.facade.api.exceptions.CloverSecurityException;
import com.tordarel.server.facade.api.exceptions.DigestAuthSecurityException;
import com.tordarel.server.facade.api.exceptions.RunRecordNotFoundException;
import com.tordarel.server.facade.api.exceptions.SandboxNotFoundException;
import com.tordarel.server.facade.api.misc.Operation;
import com.tordarel.server.facade.api.misc.IRuntimeEnvironment;
import com.tordarel.server.job.JobExecutor;
import com.tordarel.server.job.JobKiller;
import com.tordarel.server.job.JobManager;
import com.tordarel.server.persistent.SandboxPermission.PermissionType;
import com.tordarel.server.sandbox.SandboxManager2;
import com.tordarel.server.security.SecurityService;
import com.tordarel.server.security.SystemUsers;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import javax.annotation.Resource;
import com.tordarel.server.commons.system.OperatingSystemBean;
import org.apache.log4j.Logger;

/**
 * The server facade: the Spring bean "serverFacade" behind the REST, SOAP, simple HTTP, WebDAV
 * and GUI layers. Each method resolves the caller's session token to a user (SecurityService),
 * checks the permission the operation needs and hands on to the server's managers and DAOs.
 */
public class ServerFacadeImpl implements ServerFacadeInternal {

	/**
	 * Records refused logins, user creations, password changes, schedule firings and run-related
	 * file writes; the run-related debug lines are built only when debug logging is on.
	 */
	private static final Logger log = Logger.getLogger(ServerFacadeImpl.class);

	/**
	 * Resolves session tokens and the thread's current user, and answers the operation, sandbox
	 * and secret manager permission checks made throughout this class.
	 */
	private SecurityService security;
	private OperatingSystemBean operatingSystemBean;
	private PersistenceService persistenceService;
	/**
	 * Server configuration, read here for the Basic realm, the job log encoding, cluster.http.url
	 * and the public and default property sets.
	 */
	private ServerConfiguration configuration;
	private ClusterInfoGatherer clusterInfoGatherer;
	private ClusterProxy clusterProxy;
	/**
	 * Starts jobs for a resolved user, synchronously or asynchronously, and restarts finished
	 * runs; this class checks the sandbox permission before handing a command over.
	 */
	private JobExecutor jobExecutor;
	/**
	 * Finds run records (null for an unknown id, which runRecord turns into an exception) and
	 * serves execution status, logs, log sizes and the running job list.
	 */
	private JobManager executionManager;
	private JobKiller jobKiller;
	/**
	 * Registry of jobs running on this node, keyed by run id, also used to read dictionaries,
	 * parameters, metadata propagation and JNDI trees of job files.
	 */
	private JobRegistry localExecutionManager;
	/**
	 * Sandbox and file access: the cached sandbox and storage lookups behind every permission
	 * check, the readable sandbox lists used to narrow filters, and all file operations.
	 */
	private SandboxManager2 sandboxManager;
	private CloverVersionInfo cloverVersionInfo;
	private com.tordarel.server.mail.SendMailProvider sendMailProvider;
	private com.tordarel.server.catalog.DataCatalogManager dataCatalog;
	private com.tordarel.server.wrangler.WranglerService wranglerManager;
	private com.tordarel.server.connection.JobContentService jobContentService;
	private com.tordarel.server.datamanager.DataSetManager dataSetManager;
	private com.tordarel.server.datamanager.ReferenceDataLookupService referenceDataLookupService;
	private com.tordarel.server.debug.MiniGraphDataViewer viewDataSupplier;
	private com.tordarel.server.debug.EdgeDebugService serverEdgeDebugger;
	private com.tordarel.server.allocation.GraphAllocationAnalyzer transformationAnalyser;
	private com.tordarel.server.execution.MetadataPropagationOperation metadataPropagationManager;
	private com.tordarel.server.oauth2.OAuth2Manager oauth2Manager;
	private com.tordarel.server.execution.ConnectionService validateConnectionManager;
	private com.tordarel.server.execution.CheckConfigManager checkConfigManager;
	private com.tordarel.server.authority.SecretRegistry secretResolver;
	private com.tordarel.server.monitor.MonitorManager monitorManager;
	private com.tordarel.server.healthmonitor.HealthConfigurationManager healthConfigurationManager;
	private com.tordarel.server.security.SecureParamEncryptorManager secureParamEncryptor;
	private com.tordarel.server.tempmgr.TempSpaceManager tempSpaceManager;
	private com.tordarel.server.library.LibraryManager libraryManager;
	/**
	 * Last gathered cluster state; volatile so a snapshot written by one request thread is seen by
	 * threads calling getCachedClusterInternalStatus, without any locking.
	 */
	private volatile ClusterInternalStatus cachedClusterInternalStatus;
	private com.tordarel.server.DismissedMessagesManager dismissedMessagesManager;
	private com.tordarel.server.worker.WorkerManager workerManager;
	private com.tordarel.server.DiagnosticInformationProvider diagnosticInformationProvider;
	private com.tordarel.server.logging.LogsCollector logsCollector;
	private com.tordarel.server.cluster.NodeStatusManager nodeStatusManager;
	private com.tordarel.server.authority.SuspensionManager suspensionManager;
	/**
	 * General server cache, reset wholesale by resetCaches and, for dashboards and their monitors,
	 * after every monitor change.
	 */
	private com.tordarel.server.cache.Cache cache;
	private org.springframework.context.MessageSource messageSource;
	private com.tordarel.server.config.ServerConfigurationImportExport serverConfigurationImportExport;
	private com.tordarel.server.config.ConfigurationService configurationManager;
	private com.tordarel.server.dataservice.security.HttpServerManager httpServerManager;
	private com.tordarel.server.dataservice.security.SslConfigurationValidator sslConfigurationValidator;
	private com.tordarel.server.healthmonitor.HealthMonitor healthMonitor;
	private com.tordarel.server.dataservice.DataServiceJobValidator dataServiceJobValidator;
	private com.tordarel.server.dataservice.DataServiceJobManager dataServiceJobManager;
	private com.tordarel.server.events.ServerEventStore serverEventStore;
	private com.tordarel.server.events.EventListenerManager eventListenerManager;
	/**
	 * Fires schedules on demand, both for the manual firing of a schedule and for a library's
	 * health check schedule.
	 */
	private com.tordarel.server.events.producers.ScheduleTriggerListener scheduleTriggerListener;
	private com.tordarel.server.scheduling.ScheduleManager scheduleManager;
	private com.tordarel.server.license.ServerLicenseManager licenseManager;
	private com.tordarel.server.installer.SandboxInstallationSupport sandboxInstallerFactory;
	private com.tordarel.server.authority.ClasspathCollector classpathCollector;
	private com.tordarel.server.authority.JobConfigService graphConfigManager;
	/**
	 * Used only to force a queued run to start.
	 */
	private com.tordarel.server.job.queue.JobQueue jobQueue;

	// ---------------------------------------------------------------- helpers

	/** @return the user of the session token; throws CloverSecurityException for an invalid token */
	private User user(String sessionToken) {
		// Token-based entry points funnel through here, so an invalid token fails before any
		// lookup or change is made.
		return security.getUserBySessionToken(sessionToken);
	}

	/** @return the user of the session token, after checking that the user may perform the operation */
	private User user(String sessionToken, Operation operation) {
		// The user is resolved first so an invalid token fails before the operation check; the
		// check then refuses a user who lacks the operation.
		User user = user(sessionToken);
		security.checkOperation(user, operation);
		return user;
	}

	/** @return the sandbox of the code, after checking the user's permission for it */
	private Sandbox sandbox(User user, String sandboxCode, PermissionType permission) {
		// Uses the cached sandbox of the code; an unknown code ends the call here with
		// SandboxNotFoundException before any permission is looked at.
		Sandbox sandbox = sandboxManager.getCachedSandboxByCode(sandboxCode);
		if (sandbox == null) {
			throw new SandboxNotFoundException(sandboxCode, "Sandbox '" + sandboxCode + "' not found");
		}
		// The sandbox is handed back only after this check, so callers that use the returned
		// sandbox always hold a permission-checked one.
		security.checkSandboxPermission(permission, user, sandbox);
		return sandbox;
	}

	/**
	 * Builds a response with no bean and one error message; the type parameter lets each caller
	 * return it as whatever Response type it declares.
	 */
	private static <T> Response<T> error(String text) {
		Response<T> response = new Response<>();
		response.addMessage(Message.createTextMsg(MessageType.error, text));
		return response;
	}

	private static <T> Response<T> error(Exception e) {
		Response<T> response = new Response<>();
		// Keeps the exception along with its message, so the response carries the cause as well as
		// the text.
		response.addMessage(Message.createTextMsg(MessageType.error, e.getMessage(), e));
		return response;
	}

	private static <T> Response<T> ok(T bean) {
		// A response holding the bean and no messages, which callers treat as success.
		return new Response<>(bean);
	}

	// ---------------------------------------------------------------- server

	@Override
	public long getCurrentServerTime() {
		// Wall-clock milliseconds since the epoch, from this JVM's clock; no token is needed.
		return System.currentTimeMillis();
	}

	@Override
	public String getCloverVersion() {
		return cloverVersionInfo.getVersion();
	}

	@Override
	public boolean isCluster() {
		return clusterInfoGatherer.isClusterEnabled();
	}

	@Override
	public String getNodeId() {
		return clusterInfoGatherer.getNodeId();
	}

	// ---------------------------------------------------------------- login, session

	/** message key of a refused login; its parameter is the reason */
	static final String LOGIN_REFUSED_KEY = "MSG_LOGIN_REFUSED";

	@Override
	public Response<String> login(String name, String password, String clientInfo) {
		try {
			// The security service returns the session token, which becomes the bean of a
			// successful response.
			return ok(security.login(name, password, clientInfo));
		} catch (CloverSecurityException e) {
			// Only the name and the refusal reason are logged; the password is not.
			log.info("Login of '" + name + "' refused: " + e.getMessage());
			// a key message (the reason as its parameter): its callers look the text up by the key
			Response<String> response = new Response<>();
			response.addMessage(Message.createKeyMsg(MessageType.error, LOGIN_REFUSED_KEY).addParam(e.getMessage()));
			return response;
		}
	}

	@Override
	@Deprecated
	public Response<String> login(String name, String password) {
		// Same login with no client info, so the security service receives null for it.
		return login(name, password, null);
	}

	/**
	 * Logs in with the credentials of the request's Authorization header. The server keeps only
	 * password hashes, so a client is asked (by the exception's authenticate header) to send its
	 * credentials in the Basic scheme, which are then checked like a form login.
	 */
	@Override
	public Response<String> loginDigestAuthentication(HttpServletRequest request) {
		// The challenge carries the configured realm, server when unset, and announces UTF-8, the
		// charset the credentials are decoded with below.
		String realm = "Basic realm=\"" + configuration.getProperty("security.basic_authentication.realm", "server") + "\", charset=\"UTF-8\"";
		String header = request.getHeader("Authorization");
		// regionMatches with ignoreCase accepts Basic, basic or BASIC as the scheme; a missing
		// header or any other scheme is answered with the challenge instead of a login.
		if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
			throw new DigestAuthSecurityException("Authentication required", realm);
		}
		String credentials;
		try {
			// Skips the six characters of "Basic " and trims the rest; a body that is not valid
			// Base64 throws IllegalArgumentException, answered with the same challenge.
			credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new DigestAuthSecurityException("Malformed Authorization header", realm);
		}
		// Splits at the first colon only, so a password may itself contain colons: for name:pa:ss
		// the name is name and the password pa:ss.
		int colon = credentials.indexOf(':');
		// Decoded text without any colon has no name/password pair and is refused with the
		// challenge.
		if (colon < 0) {
			throw new DigestAuthSecurityException("Malformed Authorization header", realm);
		}
		// The caller's remote address becomes the client info recorded with the login.
		return login(credentials.substring(0, colon), credentials.substring(colon + 1), request.getRemoteAddr());
	}

	@Override
	public Response<Object> logout(String sessionToken) {
		// The session of the token is ended by the security service; the answer is an empty
		// response.
		security.logout(sessionToken);
		return new Response<>();
	}

	@Override
	public Response<String> loginWithoutCheckChangePassword(String username, String password, String clientInfo) {
		// Delegates to the normal login; nothing about the change-password flag is handled in this
		// class.
		return login(username, password, clientInfo);
	}

	@Override
	@Deprecated
	public String verifyClusterToken(String authToken) {
		return security.verifyClusterToken(authToken);
	}

	@Override
	public void checkOperationPermission(String spyUser, Operation operation) throws CloverSecurityException {
		// Resolves the user and checks the operation; the user is discarded, only a thrown
		// exception tells the caller the answer.
		user(spyUser, operation);
	}

	// ---------------------------------------------------------------- users

	@Override
	public User getUser(String sessionToken) {
		return user(sessionToken);
	}

	@Override
	public User getUserByUsername(String sessionToken, String username) {
		// Looking up one's own account needs no operation; another user's account needs user_list.
		// The user is then read fresh from the store.
		User user = user(sessionToken);
		if (!user.getUsername().equals(username)) {
			security.checkOperation(user, Operation.user_list);
		}
		return persistenceService.findUserByUsername(username);
	}

	@Override
	public List<User> getUsersList(String sessionToken) {
		// The plain listing comes from the security service, while the filtered and paged listings
		// below read the store.
		user(sessionToken, Operation.user_list);
		return security.getUsersList();
	}

	@Override
	@Deprecated
	public Response<List<User>> findUsers(String sessionToken, UserFilter filter) {
		user(sessionToken, Operation.user_list);
		// Deprecated unpaged form: start row 0 and Integer.MAX_VALUE rows fetch every match of the
		// filter.
		return ok(persistenceService.findUsers(filter, 0, Integer.MAX_VALUE));
	}

	@Override
	public Response<List<User>> findUsers(String sessionToken, UserFilter filter, UserOrder order, int startRow, int pageSize) {
		user(sessionToken, Operation.user_list);
		// limit turns a negative page size into no limit before the store is asked.
		return ok(persistenceService.findUsers(filter, order, startRow, limit(pageSize)));
	}

	@Override
	public int findUsersCount(String sessionToken, UserFilter filter) {
		user(sessionToken, Operation.user_list);
		return persistenceService.findUsersCount(filter);
	}

	@Override
	public Response<List<UserDetail>> findUserDetails(String sessionToken, UserFilter filter, UserOrder order, int startRow, int pageSize) {
		user(sessionToken, Operation.user_list);
		// One detail per user of the requested page; each detail scans all current accesses, so
		// the work grows with page size times access count.
		List<UserDetail> details = new ArrayList<>();
		for (User user : persistenceService.findUsers(filter, order, startRow, limit(pageSize))) {
			details.add(userDetail(user));
		}
		return ok(details);
	}

	/**
	 * @return the user with the number of clients the user has accessed the server from recently
	 *         (the security service's record of accesses) and the last login
	 */
	private UserDetail userDetail(User user) {
		// A set, so several accesses from the same client on the same node count once: two
		// sessions from client A on node n1 and one from A on n2 give 2.
		Set<String> clients = new HashSet<>();
		for (UserAccess access : security.getUserAccesses()) {
			if (access.getUserId() == user.getId()) {
				clients.add(access.getClientInfo() + "@" + access.getNodeId());
			}
		}
		// The detail holds the user, the number of distinct client and node pairs, and the user's
		// last login.
		return new UserDetail(user, clients.size(), user.getLastLogin());
	}

	@Override
	public int findUserIndex(String sessionToken, UserFilter filter, UserOrder order, String userUsername) {
		user(sessionToken, Operation.user_list);
		return persistenceService.findUserIndex(filter, order, userUsername);
	}

	@Override
	public Response<UserDetail> findUserDetailByUsername(String username) {
		// A user missing from the store becomes an error response rather than an exception; no
		// token is taken by this method.
		User user = persistenceService.findUserByUsername(username);
		if (user == null) {
			return error("User '" + username + "' not found");
		}
		return ok(userDetail(user));
	}

	@Override
	public Response<User> updateUser(String sessionToken, User user) {
		User caller = user(sessionToken);
		// Editing one's own record needs user_edit or, failing that, user_edit_me; editing any
		// other user needs user_edit.
		if (caller.getId() == user.getId()) {
			if (!security.hasOperation(caller, Operation.user_edit)) {
				security.checkOperation(caller, Operation.user_edit_me);
			}
		} else {
			security.checkOperation(caller, Operation.user_edit);
		}
		// The stored copy supplies the fields the caller may not change; an unknown id is reported
		// as not found.
		User stored = persistenceService.findUser(user.getId());
		if (stored == null) {
			return error("User '" + user.getUsername() + "' not found");
		}
		if (!security.hasOperation(caller, Operation.user_assign_groups)) {
			// group membership stays as stored unless the caller may assign groups
			user.setStandardGroups(stored.getStandardGroups());
		}
		// The password is always taken from the stored user, so this call never changes it;
		// passwords change through updateUserPassword.
		user.setPassword(stored.getPassword());
		// The caller's object, with groups possibly and password always overwritten from the
		// store, is what gets saved and returned.
		return ok(persistenceService.updateUser(user));
	}

	@Override
	public Response<User> createUser(String sessionToken, User user, String password, String clientInfo) {
		User caller = user(sessionToken, Operation.user_create);
		// Logged before creation, so the line appears even when the security service then refuses
		// the new user.
		log.info("User '" + user.getUsername() + "' created by '" + caller.getUsername() + "' (" + clientInfo + ")");
		return security.createUser(user, password, password);
	}

	@Override
	public Response<User> disableUser(String sessionToken, User user) {
		// Disabling and enabling share the user_delete operation.
		user(sessionToken, Operation.user_delete);
		return setUserDisabled(user, true);
	}

	@Override
	public Response<User> enableUser(String sessionToken, User user) {
		user(sessionToken, Operation.user_delete);
		return setUserDisabled(user, false);
	}

	/**
	 * Changes only the disabled flag of the stored user; everything else in the caller's object is
	 * ignored.
	 */
	private Response<User> setUserDisabled(User user, boolean disabled) {
		User stored = persistenceService.findUser(user.getId());
		if (stored == null) {
			return error("User '" + user.getUsername() + "' not found");
		}
		stored.setDisabled(disabled);
		// The saved stored user is the bean of the response.
		return ok(persistenceService.updateUser(stored));
	}

	@Override
	public Response<User> unlockUser(String sessionToken, User user) {
		// Unlocking needs user_unlock; only the lock state of the stored user changes, the rest of
		// the caller's object is ignored.
		user(sessionToken, Operation.user_unlock);
		User stored = persistenceService.findUser(user.getId());
		if (stored == null) {
			return error("User '" + user.getUsername() + "' not found");
		}
		stored.setLocked(false);
		stored.setTimeLocked(null);
		return ok(persistenceService.updateUser(stored));
	}

	@Override
	@Deprecated
	public Response<User> updateUserPassword(String sessionToken, long userId, String oldPasswordMD5, String newPassword) {
		// Deprecated form without client info, which the newer form only uses in its log line.
		return updateUserPassword(sessionToken, userId, oldPasswordMD5, newPassword, null);
	}

	/**
	 * Users change their own password giving the current one (My profile), or without it in their
	 * logged-in session (the login page's /changepwd gives null); users allowed to edit passwords
	 * set another user's password without it (Users page).
	 */
	@Override
	public Response<User> updateUserPassword(String sessionToken, long userId, String oldPasswordMD5, String newPassword, String clientInfo) {
		User caller = user(sessionToken);
		// The target is looked up before any permission check, so an unknown id yields not found
		// for any caller with a valid token.
		User target = persistenceService.findUser(userId);
		if (target == null) {
			return error("User " + userId + " not found");
		}
		Response<User> response = new Response<>();
		// Own password with the old one given: the security service checks the old password and
		// stores the new one, and its messages become this response's. Example: caller 5 changing
		// user 5 with the old password goes here.
		if (caller.getId() == userId && oldPasswordMD5 != null) {
			response.addMessages(security.changePassword(target, oldPasswordMD5, newPassword));
		} else {
			// Own password without the old one needs no operation; another user's password needs
			// user_edit_password whether or not an old one was sent.
			if (caller.getId() != userId) {
				security.checkOperation(caller, Operation.user_edit_password);
			}
			// In this branch a null or empty password is refused before anything is stored.
			if (newPassword == null || newPassword.isEmpty()) {
				return error("The password must not be empty");
			}
			// The new password is hashed with the registry's current password hasher, and the hash
			// is what the user record keeps.
			target.setPassword(com.tordarel.server.security.HashAlgorithmRegistry.getInstance().getPasswordHasher().hashPassword(newPassword.toCharArray()));
			// Set by someone else means the user is flagged to change it; set by oneself clears
			// the flag. Caller 1 setting user 5's password gives true, caller 5 setting their own
			// gives false.
			target.setChangePassword(caller.getId() != userId);
			target = persistenceService.updateUser(target);
			log.info("Password of '" + target.getUsername() + "' set by '" + caller.getUsername() + "' (" + clientInfo + ")");
		}
		// Re-read from the store so the bean reflects whichever branch ran.
		response.setBean(persistenceService.findUser(userId));
		return response;
	}

	@Override
	public Response<List<UserAccess>> getUsersAccesses(String sessionToken, UserAccessFilter filter) {
		// Listing accesses is part of the monitoring section.
		user(sessionToken, Operation.monitoring_section);
		List<UserAccess> accesses = new ArrayList<>();
		// In a cluster, a filter naming another node sends the query to that node through the
		// proxy and returns its answer as it comes; otherwise this node's accesses are returned
		// whole.
		if (clusterInfoGatherer.isClusterEnabled() && filter != null && filter.getNodeId() != null
				&& !filter.getNodeId().equals(clusterInfoGatherer.getNodeId())) {
			return clusterProxy.getUsersAccesses(filter.getNodeId());
		}
		accesses.addAll(security.getUserAccesses());
		return ok(accesses);
	}

	// ---------------------------------------------------------------- groups

	@Override
	public List<UserGroup> getUserGroupsList(String sessionToken) {
		user(sessionToken, Operation.group_list);
		return security.getUserGroupsList();
	}

	@Override
	public int findUserGroupIndex(String sessionToken, UserGroupFilter filter, UserGroupOrder order, String groupCode) {
		user(sessionToken, Operation.group_list);
		return persistenceService.findUserGroupIndex(filter, order, groupCode);
	}

	@Override
	public Response<List<UserGroup>> findUserGroups(String sessionToken, UserGroupFilter filter, UserGroupOrder order, int startRow, int pageSize) {
		user(sessionToken, Operation.group_list);
		return ok(persistenceService.findUserGroups(filter, order, startRow, limit(pageSize)));
	}

	@Override
	public Response<UserGroup> findUserGroupByCode(String groupId) {
		// No token is taken; an unknown code becomes an error response.
		UserGroup group = persistenceService.findUserGroupByCode(groupId);
		return group != null ? ok(group) : error("Group '" + groupId + "' not found");
	}

	@Override
	public Response<UserGroup> createUserGroup(String sessionToken, UserGroup userGroup) {
		user(sessionToken, Operation.group_create);
		// Creation, including its checks and messages, is left to the security service once
		// group_create is confirmed.
		return security.createUserGroup(userGroup);
	}

	@Override
	public Response<UserGroup> updateUserGroup(String sessionToken, UserGroup userGroup) {
		user(sessionToken, Operation.group_edit);
		// The caller's group object is saved as given once group_edit is confirmed.
		return ok(persistenceService.updateUserGroup(userGroup));
	}

	/** message key of a deleted group, as the managers answer for schedules and listeners; its parameter is the code */
	static final String GROUP_DELETED_KEY = "MSG_GROUP_DELETED";

	@Override
	public Response<Void> deleteUserGroup(String sessionToken, UserGroup userGroup) {
		user(sessionToken, Operation.group_delete);
		// The administrators' and all-users groups are refused by code, whatever the caller's
		// operations.
		if (SecurityService.ADMIN_GROUP_CODE.equals(userGroup.getCode()) || SecurityService.ALL_USERS_GROUP_CODE.equals(userGroup.getCode())) {
			return error("Group '" + userGroup.getCode() + "' cannot be deleted");
		}
		persistenceService.deleteUserGroup(userGroup);
		Response<Void> response = new Response<>();
		// An info message by key with the group code as its parameter, so the caller resolves the
		// text for its own locale.
		response.addMessage(Message.createKeyMsg(MessageType.info, GROUP_DELETED_KEY).addParam(userGroup.getCode()));
		return response;
	}

	/** @return the page size for a DAO: ALL_RECORDS (or any negative size) means no limit */
	private static int limit(int pageSize) {
		// Example: -1 becomes Integer.MAX_VALUE; 0 stays 0 and 20 stays 20.
		return pageSize < 0 ? Integer.MAX_VALUE : pageSize;
	}

	// ---------------------------------------------------------------- job execution

	/** Checks that the user may execute jobs of the command's sandbox (when it names one). */
	private void checkExecute(User user, JobExecutionCommand command) {
		// Commands without a sandbox code skip the check; with one, execute permission on that
		// sandbox is all that is required here.
		if (command.getSandboxCode() != null) {
			sandbox(user, command.getSandboxCode(), PermissionType.execute);
		}
	}

	@Override
	public Response<RunRecord> executeGraphSync(String sessionToken, GraphExecutionCommand command) throws Exception {
		return executeJobSync(sessionToken, command);
	}

	@Override
	@Deprecated
	public Response<Long> executeGraphAndWait(String sessionToken, GraphExecutionCommand command) throws Exception {
		// Deprecated form that keeps only the run id of the started run, together with all
		// messages.
		return runIdOf(executeJobSync(sessionToken, command));
	}

	@Override
	public Response<RunRecord> executeGraphAsync(String sessionToken, GraphExecutionCommand command) throws Exception {
		return executeJobAsync(sessionToken, command);
	}

	@Override
	@Deprecated
	public Response<Long> executeGraph(String sessionToken, GraphExecutionCommand command) throws Exception {
		return runIdOf(executeJobAsync(sessionToken, command));
	}

	/**
	 * Messages are copied even when there is no bean, so a failed start still says why; the id is
	 * set only when a run record came back.
	 */
	private static Response<Long> runIdOf(Response<RunRecord> response) {
		Response<Long> result = new Response<>();
		result.addMessages(response);
		if (response.getBean() != null) {
			result.setBean(response.getBean().getId());
		}
		return result;
	}

	@Override
	public Response<RunRecord> executeJobSync(String sessionToken, JobExecutionCommand command) throws Exception {
		// The sandbox check precedes execution, and the executor receives the resolved user rather
		// than the token.
		User user = user(sessionToken);
		checkExecute(user, command);
		return jobExecutor.executeJobSync(user, command);
	}

	@Override
	public Response<RunRecord> executeJobAsync(String sessionToken, JobExecutionCommand command) throws Exception {
		// Same checks as the synchronous start; only the executor call differs.
		User user = user(sessionToken);
		checkExecute(user, command);
		return jobExecutor.executeJobAsync(user, command);
	}

	/**
	 * Runs a finished run again with its stored input dictionary; the additional job properties
	 * are given to the new run, the additional parameters go to it as its incoming parameters, the note names
	 * the execution group the new run is placed in.
	 */
	@Override
	public Response<RunRecord> restartJob(String sessionToken, long runId, Properties additionalJobProperties, Properties additionalJobParameters, String note) throws Exception {
		User user = user(sessionToken);
		// The permission is checked against the stored run's sandbox, not anything the caller
		// sends; an unknown run id throws RunRecordNotFoundException.
		RunRecord record = runRecord(runId);
		sandbox(user, record.getSandboxCode(), PermissionType.execute);
		return jobExecutor.restartJob(user, record, additionalJobProperties, additionalJobParameters, note);
	}

	@Override
	public Response<RunRecord> forceJobExecution(String sessionToken, long runId) throws Exception {
		User user = user(sessionToken);
		RunRecord record = runRecord(runId);
		sandbox(user, record.getSandboxCode(), PermissionType.execute);
		// Forcing a queued run needs the same execute permission on its sandbox as starting it.
		return jobQueue.forceJobExecution(record);
	}

	/** @return the stored run record; RunRecordNotFoundException when there is none */
	private RunRecord runRecord(long runId) {
		// A null record, the manager's answer for an unknown id, becomes an exception, so callers
		// of this helper never receive null.
		RunRecord record = executionManager.tryToFindRunRecord(runId);
		if (record == null) {
			throw new RunRecordNotFoundException(runId);
		}
		return record;
	}

	// ---------------------------------------------------------------- killing jobs

	@Override
	public Response<List<RunRecord>> killJob(String sessionToken, long runId) {
		// No permission is checked here beyond the token; the user is handed to the killer with
		// the run id.
		return jobKiller.killJob(user(sessionToken), runId, false);
	}

	@Override
	public Response<List<RunRecord>> killJobsByName(String sessionToken, String sandboxCode, String jobName) {
		// Builds a filter from the sandbox code and job file, so killing by name reuses the
		// filter-based kill.
		JobFilter filter = new JobFilter();
		filter.setSandboxCode(sandboxCode);
		filter.setJobFile(jobName);
		return jobKiller.killJobs(user(sessionToken), filter, false);
	}

	@Override
	public Response<Integer> killJobs(String sessionToken, JobFilter jobFilter) {
		Response<List<RunRecord>> killed = jobKiller.killJobs(user(sessionToken), jobFilter, false);
		Response<Integer> response = new Response<>();
		response.addMessages(killed);
		// Only the number of killed runs is returned, with the killer's messages; a null list
		// counts as 0.
		response.setBean(killed.getBean() == null ? 0 : killed.getBean().size());
		return response;
	}

	@Override
	@Deprecated
	public Response<Result> killGraph(String sessionToken, long runId) {
		// Takes the status of the run with the requested id from the killed list; the bean stays
		// null when that run is not in it.
		Response<List<RunRecord>> killed = killJob(sessionToken, runId);
		Response<Result> response = new Response<>();
		response.addMessages(killed);
		if (killed.getBean() != null) {
			for (RunRecord record : killed.getBean()) {
				if (record.getId() == runId) {
					response.setBean(record.getStatus());
				}
			}
		}
		return response;
	}

	// ---------------------------------------------------------------- status, logs

	@Override
	public Response<RunRecord> getExecutionCurrentStatus(String sessionToken, long runId) {
		// Defaults: no expected state, nodes info left out, message version 0.
		return getExecutionCurrentStatus(sessionToken, runId, null, false, 0);
	}

	@Override
	public Response<RunRecord> getExecutionCurrentStatus(String sessionToken, long runId, Result state, boolean includeNodesInfo, long lastReceivedMessageVersion) {
		User user = user(sessionToken);
		checkRunRead(user, runRecord(runId));
		// The manager takes the opposite flag, so includeNodesInfo true is passed as false and the
		// default false as true.
		return executionManager.getExecutionCurrentStatus(user, runId, state, !includeNodesInfo, lastReceivedMessageVersion);
	}

	/** Users see runs of sandboxes they may read, or all runs with unlimited run record listing. */
	private void checkRunRead(User user, RunRecord record) {
		// Unlimited run listing short-circuits every other check.
		if (security.hasOperation(user, Operation.run_record_list_unlimited)) {
			return;
		}
		// A run that names a sandbox needs read permission on it, and an unknown sandbox code
		// throws SandboxNotFoundException.
		if (record.getSandboxCode() != null) {
			sandbox(user, record.getSandboxCode(), PermissionType.read);
		} else if (record.getUserId() == null || record.getUserId() != user.getId()) {
			security.checkOperation(user, Operation.run_record_list_unlimited);
		}
	}

	@Override
	public InputStream getExecutionLogs(String sessionToken, long runId, long offset) {
		User user = user(sessionToken);
		checkRunRead(user, runRecord(runId));
		// The read check runs on the stored record before the log stream is opened at the offset.
		return executionManager.getExecutionLogs(user, runId, offset);
	}

	@Override
	public Response<File> collectExecutionTreeLogs(String sessionToken, long runId) {
		User user = user(sessionToken);
		checkRunRead(user, runRecord(runId));
		// The run record filter, narrowed to what the user may list, goes to the collector along
		// with the run id.
		return executionManager.collectExecutionTreeLogs(user, runId, runRecordFilter(user, new RunRecordFilter()));
	}

	@Override
	public long getExecutionLogSize(String sessionToken, long runId) {
		User user = user(sessionToken);
		checkRunRead(user, runRecord(runId));
		// The size is read by run id only, after the same read check.
		return executionManager.getExecutionLogSize(runId);
	}

	@Override
	public List<JobInfo> getRunningJobsInfo(String sessionToken) {
		User user = user(sessionToken);
		List<JobInfo> jobs = executionManager.getRunningJobsInfo();
		// With unlimited listing every running job the manager reports is returned.
		if (security.hasOperation(user, Operation.running_jobs_list_unlimited)) {
			return jobs;
		}
		// Otherwise the limited operation is required, and only jobs started by this user remain;
		// jobs without a user id are dropped.
		security.checkOperation(user, Operation.running_jobs_list_limited);
		List<JobInfo> own = new ArrayList<>();
		for (JobInfo job : jobs) {
			if (job.getUserId() != null && job.getUserId() == user.getId()) {
				own.add(job);
			}
		}
		return own;
	}

	@Override
	public List<Long> getRunningJobsIds(String sessionToken) {
		// Reuses the permission filtering of getRunningJobsInfo, so the ids are limited the same
		// way.
		List<Long> ids = new ArrayList<>();
		for (JobInfo job : getRunningJobsInfo(sessionToken)) {
			ids.add(job.getRunId());
		}
		return ids;
	}

	@Override
	public String getExecutionMBeanName(String sessionToken, long runId) {
		User user = user(sessionToken);
		// Only jobs in this node's registry are found; any other run id gives null before the read
		// check.
		IRuntimeEnvironment environment = localExecutionManager.getRunningJobsUnmodifiable().get(runId);
		if (environment == null) {
			return null;
		}
		checkRunRead(user, environment.getRunRecord());
		// The name of the MBean of the running job, given after the read check on its run record.
		return environment.getMBeanName();
	}

	@Override
	public String getExecutionLogEncoding() {
		// Encoding of job log files from configuration, UTF-8 when the property is unset.
		return configuration.getProperty("logging.appender.jobs.encoding", StandardCharsets.UTF_8.name());
	}

	// ---------------------------------------------------------------- run records

	/**
	 * Limits a run record filter to what the user may list: everything with unlimited listing,
	 * else the runs of sandboxes the user may read.
	 */
	private RunRecordFilter runRecordFilter(User user, RunRecordFilter filter) {
		// A null filter becomes an empty one so the permission restriction can still be attached.
		if (filter == null) {
			filter = new RunRecordFilter();
		}
		if (!security.hasOperation(user, Operation.run_record_list_unlimited)) {
			// Without unlimited listing the limited operation is required, and the caller's filter
			// object itself is narrowed to the sandboxes the user can read.
			security.checkOperation(user, Operation.run_record_list_limited);
			filter.setSandboxesPerm(sandboxManager.getSandboxes(user, PermissionType.read));
		}
		return filter;
	}

	@Override
	public int findRunRecordsCount(String sessionToken, RunRecordFilter filter) {
		// Count, index and pages all use the same narrowed filter, so they agree on what the user
		// sees.
		return persistenceService.findRunRecordsCount(runRecordFilter(user(sessionToken), filter));
	}

	@Override
	public int findRunRecordIndex(String sessionToken, RunRecordFilter filter, RunRecordOrder order, long id) {
		return persistenceService.findRunRecordIndex(runRecordFilter(user(sessionToken), filter), order, id);
	}

	@Override
	public RunRecord findRunRecordHierarchy(String sessionToken, long id) {
		User user = user(sessionToken);
		// The hierarchy is read from the store; a null result skips the check and is returned as
		// null.
		RunRecord record = persistenceService.findRunRecordHierarchy(id);
		if (record != null) {
			checkRunRead(user, record);
		}
		return record;
	}

	@Override
	public RunRecord findRunRecord(String sessionToken, long id) {
		User user = user(sessionToken);
		// Uses the execution manager's lookup, unlike the hierarchy variant, and returns null for
		// unknown ids instead of throwing.
		RunRecord record = executionManager.tryToFindRunRecord(id);
		if (record != null) {
			checkRunRead(user, record);
		}
		return record;
	}

	@Override
	public List<RunRecord> findRunRecords(String sessionToken, RunRecordFilter filter, RunRecordOrder order, int startRow, int pageSize) {
		return persistenceService.findRunRecords(runRecordFilter(user(sessionToken), filter), order, startRow, limit(pageSize));
	}

	@Override
	public List<RunRecordView> findRunRecordViews(String sessionToken, RunRecordFilter filter, RunRecordOrder order) {
		return persistenceService.findRunRecordViews(runRecordFilter(user(sessionToken), filter), order);
	}

	// ---------------------------------------------------------------- job configurations

	@Override
	public Response<List<JobConfig>> getFileJobConfigProperties(String sessionToken, String graphUrl, String clientData) {
		User user = user(sessionToken);
		// The graph URL is split into its storage and the path inside it; read permission on that
		// storage's sandbox is required.
		SandboxManager2.StorageAndPath location = sandboxManager.translateSandboxUriToStorageAndPath(java.net.URI.create(graphUrl));
		Sandbox sandbox = sandbox(user, location.storage.getSandboxCode(), PermissionType.read);
		return graphConfigManager.getFileJobConfigProperties(sandbox, location.path);
	}

	@Override
	public Response<JobConfig> createJobConfig(String sessionToken, JobConfig jobConfig) {
		User user = user(sessionToken);
		// Creating, deleting and updating a job configuration all need write permission on the
		// sandbox the configuration names.
		sandbox(user, jobConfig.getSandbox().getCode(), PermissionType.write);
		return graphConfigManager.createJobConfig(jobConfig);
	}

	@Override
	public Response<List<JobConfig>> findJobConfigList(String sessionToken, JobConfigFilter filter) {
		User user = user(sessionToken);
		// The manager lists without regard to the user; configurations of sandboxes the user
		// cannot read are removed, while those with no sandbox are kept.
		Response<List<JobConfig>> found = graphConfigManager.findJobConfigList(filter);
		if (found.getBean() != null) {
			List<JobConfig> readable = new ArrayList<>();
			for (JobConfig config : found.getBean()) {
				if (config.getSandbox() == null || security.hasSandboxPermission(PermissionType.read, user, config.getSandbox())) {
					readable.add(config);
				}
			}
			// The manager's response object is reused, so its messages survive the filtering.
			found.setBean(readable);
		}
		return found;
	}

	@Override
	public Response<Object> deleteJobConfig(String sessionToken, JobConfig jobConfig) {
		User user = user(sessionToken);
		sandbox(user, jobConfig.getSandbox().getCode(), PermissionType.write);
		return graphConfigManager.deleteJobConfig(jobConfig);
	}

	@Override
	public Response<JobConfig> updateJobConfig(String sessionToken, JobConfig jobConfig) {
		User user = user(sessionToken);
		sandbox(user, jobConfig.getSandbox().getCode(), PermissionType.write);
		return graphConfigManager.updateJobConfig(jobConfig);
	}

	// ---------------------------------------------------------------- job file information

	/** @return the sandbox of a sandbox URL, read permission checked, and the path in it */
	private SandboxManager2.StorageAndPath readableLocation(User user, String fileUrl) {
		// Translates the URL, then checks read on its sandbox; the location is returned only after
		// the check passes.
		SandboxManager2.StorageAndPath location = sandboxManager.translateSandboxUriToStorageAndPath(java.net.URI.create(fileUrl));
		sandbox(user, location.storage.getSandboxCode(), PermissionType.read);
		return location;
	}

	@Override
	public Map<String, String> getGraphDictionary(String sessionToken, String graphUrl, String clientData) throws XMLConfigurationException, GraphConfigurationException, ComponentNotReadyException {
		SandboxManager2.StorageAndPath location = readableLocation(user(sessionToken), graphUrl);
		// The sandbox is looked up again by code after the check, which already proved it exists.
		return localExecutionManager.getGraphDictionaryEntryTypes(sandboxManager.getCachedSandboxByCode(location.storage.getSandboxCode()), location.path);
	}

	@Override
	public List<String> getGraphDictionaryInputs(String sessionToken, String graphUrl, String clientData) throws XMLConfigurationException, GraphConfigurationException, ComponentNotReadyException {
		SandboxManager2.StorageAndPath location = readableLocation(user(sessionToken), graphUrl);
		return localExecutionManager.getGraphDictionaryInputs(sandboxManager.getCachedSandboxByCode(location.storage.getSandboxCode()), location.path);
	}

	@Override
	public List<JobParameter> getGraphParameters(String sessionToken, String sandboxCode, String fileUrl) throws XMLConfigurationException, GraphConfigurationException {
		// Read permission on the named sandbox, then the parameters of the job file in it.
		Sandbox sandbox = sandbox(user(sessionToken), sandboxCode, PermissionType.read);
		return localExecutionManager.getGraphParameters(sandbox, fileUrl);
	}


	// ---------------------------------------------------------------- sandboxes

	@Override
	public List<Sandbox> getSandboxesAndLibraries(String sessionToken) {
		// Everything readable, libraries and workspaces included.
		return sandboxManager.getSandboxes(user(sessionToken), PermissionType.read);
	}

	@Override
	public List<Sandbox> getSandboxesList(String sessionToken) {
		return getSandboxesList(sessionToken, PermissionType.read);
	}

	/** @return the sandboxes (not libraries, not workspaces) the user has the permission for */
	@Override
	public List<Sandbox> getSandboxesList(String sessionToken, SandboxPermission.PermissionType permissionFilter) {
		List<Sandbox> sandboxes = new ArrayList<>();
		for (Sandbox sandbox : sandboxManager.getSandboxes(user(sessionToken), permissionFilter)) {
			// Libraries and workspaces are left out: a readable library, a readable workspace and
			// a readable plain sandbox give only the plain one.
			if (!sandbox.isLibrary() && sandbox.getDistributionType() != Sandbox.DistributionType.workspace) {
				sandboxes.add(sandbox);
			}
		}
		return sandboxes;
	}

	@Override
	public List<Sandbox> getSandboxes(String spyUser) {
		// Same as getSandboxesList with read permission.
		return getSandboxesList(spyUser);
	}

	@Override
	public List<Sandbox> getLibrarySandboxes(String spyUser) {
		List<Sandbox> libraries = new ArrayList<>();
		for (Sandbox sandbox : sandboxManager.getSandboxes(user(spyUser), PermissionType.read)) {
			// Only libraries the user can read.
			if (sandbox.isLibrary()) {
				libraries.add(sandbox);
			}
		}
		return libraries;
	}

	@Override
	public List<Sandbox> getWorkspaceSandboxes(String spyUser) {
		List<Sandbox> workspaces = new ArrayList<>();
		for (Sandbox sandbox : sandboxManager.getSandboxes(user(spyUser), PermissionType.read)) {
			if (sandbox.getDistributionType() == Sandbox.DistributionType.workspace) {
				workspaces.add(sandbox);
			}
		}
		return workspaces;
	}

	@Override
	public Sandbox getWorkspaceSandbox(String spyUser, String sandboxCode) {
		// The workspace helper also reports a readable sandbox that is no workspace as not found.
		return workspace(user(spyUser), sandboxCode, PermissionType.read);
	}

	@Override
	public Sandbox getSandbox(String sessionToken, String sandboxCode) {
		return sandbox(user(sessionToken), sandboxCode, PermissionType.read);
	}

	@Override
	public Sandbox getCachedSandboxByCode(String sandboxCode) {
		// The raw cached lookup, with no token and no permission check.
		return sandboxManager.getCachedSandboxByCode(sandboxCode);
	}

	/** The user of calls keyed by a context URL is the current user of the thread (set when a session token was resolved). */
	private User contextUser() {
		// No current user on the thread means the call carries no resolved credentials, so it is
		// refused.
		User user = security.getCurrentUser();
		if (user == null) {
			throw new CloverSecurityException("No user for this call");
		}
		return user;
	}

	@Override
	public String getSandboxRoot(String contextURL, String sandboxCode) {
		// The root path is given only after read on the sandbox is confirmed for the thread's
		// user.
		return sandboxManager.getSandboxRootPath(sandbox(contextUser(), sandboxCode, PermissionType.read));
	}

	/**
	 * @return the storage of a file URL: a sandbox URL (sandbox://code/path) or a storage code;
	 *         null for an unknown storage code (SandboxFileServlet answers its own 400 for it)
	 */
	@Override
	public Storage getStorage(String contextURL, String fileUrl) {
		if (fileUrl != null && fileUrl.contains("://")) {
			return sandboxManager.translateSandboxUriToStorageAndPath(java.net.URI.create(fileUrl)).storage;
		}
		return sandboxManager.getCachedStorageByCode(fileUrl);
	}

	/** @return the storage a caller got from {@link #getStorage}; SandboxNotFoundException when that found none */
	private static Storage existing(Storage storage) {
		if (storage == null) {
			// The exception carries no code, since the storage was never found.
			throw new SandboxNotFoundException(null, "Sandbox not found");
		}
		return storage;
	}

	@Override
	public boolean isPermission(String contextURL, String sandboxCode, SandboxPermission.PermissionType permissionType) {
		// An unknown code answers false rather than throwing; the permission is checked for the
		// thread's current user.
		Sandbox sandbox = sandboxManager.getCachedSandboxByCode(sandboxCode);
		return sandbox != null && security.hasSandboxPermission(permissionType, security.getCurrentUser(), sandbox);
	}

	@Override
	public boolean isReadPermission(String contextURL, Sandbox sandbox) {
		// These ask about the thread's current user, not a token; the contextURL argument is not
		// consulted.
		return security.hasSandboxPermission(PermissionType.read, security.getCurrentUser(), sandbox);
	}

	@Override
	public boolean isWritePermission(String contextURL, Sandbox sandbox) {
		return security.hasSandboxPermission(PermissionType.write, security.getCurrentUser(), sandbox);
	}

	@Override
	public boolean isExecutePermission(String contextURL, Sandbox sandbox) {
		return security.hasSandboxPermission(PermissionType.execute, security.getCurrentUser(), sandbox);
	}

	/**
	 * Creates the sandbox owned by the caller; with createLayout its folder structure (the
	 * project's standard folders) is created too.
	 */
	@Override
	public Response<Sandbox> createSandbox(String sessionToken, Sandbox sandbox, boolean createLayout) {
		User user = user(sessionToken, Operation.sandbox_create);
		// The caller becomes owner unless the sandbox already names one.
		if (sandbox.getOwner() == null) {
			sandbox.setOwner(user);
		}
		Response<Sandbox> response = sandboxManager.createSandbox(sandbox, true, false);
		// The folder layout is created only when asked for and only after creation succeeded; its
		// messages are added to the creation response.
		if (createLayout && response.isOk() && response.getBean() != null) {
			response.addMessages(sandboxManager.restoreSandboxStructure(response.getBean(), false));
		}
		return response;
	}

	@Override
	public Response<Sandbox> createWorkspace(String spyUser, Sandbox sandbox) {
		// Needs the wrangler operation and passes a licence seat check before anything is created.
		User user = user(spyUser, Operation.wrangler);
		licenseManager.checkWranglerUsers(true);
		if (sandbox.getOwner() == null) {
			sandbox.setOwner(user);
		}
		Response<Sandbox> response = sandboxManager.createSandbox(sandbox, true, false);
		// Unlike createSandbox, the folder layout is restored whenever creation succeeds.
		if (response.isOk() && response.getBean() != null) {
			response.addMessages(sandboxManager.restoreSandboxStructure(response.getBean(), false));
		}
		return response;
	}

	@Override
	public Response<Object> deleteWorkspace(String spyUser, Sandbox sandbox) {
		User user = user(spyUser, Operation.wrangler);
		// Write permission on the stored sandbox is required, and only workspaces may be deleted
		// this way, together with their files.
		Sandbox stored = sandbox(user, sandbox.getCode(), PermissionType.write);
		if (stored.getDistributionType() != Sandbox.DistributionType.workspace) {
			return error("'" + sandbox.getCode() + "' is not a workspace");
		}
		return sandboxManager.deleteSandbox(stored, true);
	}

	@Override
	public Response<Sandbox> updateSandbox(String sessionToken, Sandbox sandbox) {
		// Needs both the sandbox_edit operation and write on the stored sandbox of that code; the
		// caller's object is what goes to the manager.
		User user = user(sessionToken, Operation.sandbox_edit);
		sandbox(user, sandbox.getCode(), PermissionType.write);
		return sandboxManager.updateSandbox(sandbox);
	}

	@Override
	public Response<Object> deleteSandbox(String sessionToken, Sandbox sandbox) {
		// The default also removes the sandbox's files.
		return deleteSandbox(sessionToken, sandbox, true);
	}

	/** Deletes the sandbox record; removeFiles deletes its files as well. */
	@Override
	public Response<Object> deleteSandbox(String sessionToken, Sandbox sandbox, boolean removeFiles) {
		User user = user(sessionToken, Operation.sandbox_delete);
		// Needs sandbox_delete and write permission; the stored sandbox, not the caller's object,
		// is deleted.
		Sandbox stored = sandbox(user, sandbox.getCode(), PermissionType.write);
		return sandboxManager.deleteSandbox(stored, removeFiles);
	}

	/** Deletes a bundled sandbox and installs it again from the web application. */
	@Override
	public Response<Void> resetBundledSandbox(String spyUser, String sandboxCode) {
		// Needs both the delete and the create operation, since the reset does both.
		User user = user(spyUser, Operation.sandbox_delete);
		security.checkOperation(user, Operation.sandbox_create);
		Response<Void> response = new Response<>();
		Sandbox existing = sandboxManager.getCachedSandboxByCode(sandboxCode);
		// Only an existing sandbox is deleted first, with its files; a failed delete ends the
		// reset before anything is installed again.
		if (existing != null) {
			response.addMessages(sandboxManager.deleteSandbox(existing, true));
			if (!response.isOk()) {
				return response;
			}
		}
		// The installer builder reinstalls the sandbox marked as bundled and with permissions for
		// all groups, as the calling user.
		response.addMessages(sandboxInstallerFactory.createBuilder(sandboxCode, user).setBundledSandbox(true).addAllGroupPermission(true).install());
		return response;
	}

	/** Imports the server configuration file of the sandbox (the caller's arguments: sandbox code, file name in it, connection mapping, options). */
	@Override
	public Response<Void> importSandboxConfiguration(String spyUser, String workerNodeId, String targetLocation, Map<String, String> headers, ConfigurationImportOptions importOptions) {
		User user = user(spyUser, Operation.server_config_import);
		// The second argument is taken as the sandbox code and needs write permission; the third
		// names the file in it.
		Sandbox sandbox = sandbox(user, workerNodeId, PermissionType.write);
		Response<Void> response = new Response<>();
		response.addMessages(sandboxManager.importSandboxConfiguration(sandbox, targetLocation, headers, importOptions));
		return response;
	}

	@Override
	public Response<Classpath> getClasspath(String sessionToken, String sandboxCode, String clientData) {
		Sandbox sandbox = sandbox(user(sessionToken), sandboxCode, PermissionType.read);
		// Without client data both extra classpaths stay null; otherwise the job configuration's
		// classpath and compile classpath values for that sandbox and client data are read and
		// turned into text.
		Object runtimeCp = clientData == null ? null : graphConfigManager.getPropertyValue(org.jetel.jobconfig.PropertyKey.classpath, sandboxCode, clientData);
		Object compileCp = clientData == null ? null : graphConfigManager.getPropertyValue(org.jetel.jobconfig.PropertyKey.compile_classpath, sandboxCode, clientData);
		return ok(classpathCollector.buildClasspath(sandbox, runtimeCp == null ? null : runtimeCp.toString(), compileCp == null ? null : compileCp.toString()));
	}

	@Override
	public Response<List<ClasspathError>> validateClasspath(String sessionToken, Sandbox sandbox) {
		// The code of the caller's sandbox decides the read check, and the caller's object is what
		// gets validated.
		sandbox(user(sessionToken), sandbox.getCode(), PermissionType.read);
		return classpathCollector.validateClasspath(sandbox);
	}

	// ---------------------------------------------------------------- sandbox content

	/** @return the storage of the sandbox code, read permission checked */
	private Storage storage(User user, String sandboxCode) {
		// A sandbox is itself the Storage returned, after the read check.
		return sandbox(user, sandboxCode, PermissionType.read);
	}

	@Override
	@Deprecated
	public InputStream getFileContent(String sessionToken, String sandboxCode, String fileUrl) {
		return getFileContentHandler(sessionToken, sandboxCode, fileUrl).getInputStream();
	}

	@Override
	public InputStreamHandler getFileContentHandler(String sessionToken, String sandboxCode, String fileUrl) {
		// No check is made here beyond the token; the user and sandbox code go to the sandbox
		// manager.
		return sandboxManager.getFileContent(user(sessionToken), sandboxCode, fileUrl);
	}

	@Override
	public void getFileContentZip(String sessionToken, Storage storage, String path, OutputStream outputStream) {
		// existing turns a null storage, which getStorage gives for unknown codes, into
		// SandboxNotFoundException before the manager is called.
		sandboxManager.getFileContentZip(user(sessionToken), existing(storage), path, outputStream);
	}

	@Override
	public void getStorageContentZip(String sessionToken, Storage storage, String path, OutputStream outputStream) {
		sandboxManager.getStorageContentZip(user(sessionToken), existing(storage), path, outputStream);
	}

	@Override
	public void getStorageContentZip(String sessionToken, Storage storage, List<String> paths, OutputStream outputStream) {
		sandboxManager.getStorageContentZip(user(sessionToken), existing(storage), paths, outputStream);
	}

	@Override
	@Deprecated
	public void getStorageContentZip(String sessionToken, Storage storage, OutputStream outputStream) {
		// An empty path stands for the whole storage.
		sandboxManager.getStorageContentZip(user(sessionToken), existing(storage), "", outputStream);
	}

	@Override
	public SandboxItem[] getFolderContent(String sessionToken, String sandboxCode, String folderName) throws SandboxItemException {
		User user = user(sessionToken);
		// Read on the sandbox is required before its folder is listed.
		return sandboxManager.getFolderContent(user, storage(user, sandboxCode), folderName, false);
	}

	@Override
	public Response<Object> checkFolderContent(String sessionToken, String sandboxCode, String folderName) {
		User user = user(sessionToken);
		return sandboxManager.checkFolderContent(user, storage(user, sandboxCode), folderName);
	}

	@Override
	public Response<SandboxItem[]> getSandboxContent(String sessionToken, String sandboxCode) throws SandboxItemException {
		User user = user(sessionToken);
		return sandboxManager.getStorageContent(user, storage(user, sandboxCode), null);
	}

	@Override
	public SandboxItem getSandboxItem(String sessionToken, Storage storage, String url) {
		return sandboxManager.getSandboxItem(user(sessionToken), existing(storage), url);
	}

	@Override
	public SandboxItem[] getSandboxItems(String sessionToken, Storage storage, String directory, int offset, int limit) {
		return sandboxManager.getSandboxItems(user(sessionToken), storage, directory, offset, limit);
	}

	@Override
	public Collection<String> getSandboxItemNames(String sessionToken, Storage storage, String directory) {
		return sandboxManager.getSandboxItemNames(user(sessionToken), storage, directory);
	}

	@Override
	@Deprecated
	public Response<SandboxItem[]> getSandboxGraphs(String sessionToken, String sandboxCode) {
		// Lists only files with the grf extension.
		return getSandboxFiles(sessionToken, sandboxCode, "grf");
	}

	/** @param extensions the file name extensions of the files to list */
	@Override
	public Response<SandboxItem[]> getSandboxFiles(String sessionToken, String sandboxCode, String... extensions) {
		User user = user(sessionToken);
		// Read on the sandbox is required; the manager then lists the files with the given
		// extensions.
		return sandboxManager.getSandboxFiles(user, sandbox(user, sandboxCode, PermissionType.read), extensions);
	}

	@Override
	public SandboxItem getFile(String sessionToken, Storage storage, String fileUrl) throws SandboxItemException {
		return sandboxManager.getSandboxItem(user(sessionToken), storage, fileUrl);
	}

	@Override
	public Response<Object> setLastModified(String sessionToken, Sandbox sandbox, String fileUrl, long timeStamp) throws SandboxItemException {
		User user = user(sessionToken);
		// Write is checked on the stored sandbox of that code, while the caller's Sandbox object
		// is what goes to the manager.
		sandbox(user, sandbox.getCode(), PermissionType.write);
		return sandboxManager.setLastModified(user, sandbox, fileUrl, timeStamp);
	}

	@Override
	public Response<SandboxItem> createFile(String sessionToken, String sandboxCode, String fileUrl) {
		User user = user(sessionToken);
		// The storage is the read-checked sandbox; the user also goes to the manager with the new
		// file's path.
		return sandboxManager.createSandboxFile(user, storage(user, sandboxCode), fileUrl);
	}

	@Override
	public Response<SandboxItem> createSandboxFolder(String sessionToken, String sandboxCode, String folderUrl) {
		User user = user(sessionToken);
		return sandboxManager.createSandboxFolder(user, storage(user, sandboxCode), folderUrl);
	}

	@Override
	public Response<SandboxItem> updateSandboxFile(String sessionToken, Storage storage, String fileUrl, String content, String charset) {
		return sandboxManager.updateSandboxFile(user(sessionToken), storage, fileUrl, content, charset);
	}

	@Override
	public Response<SandboxItem> copySandboxFile(String sessionToken, Storage sourceStorage, String sourceFilepath, Storage targetStorage, String targetFilepath) {
		return sandboxManager.copySandboxFile(user(sessionToken), sourceStorage, sourceFilepath, targetStorage, targetFilepath, false);
	}

	@Override
	public Response<List<SandboxItem>> moveSandboxFile(String sessionToken, Storage sourceStorage, String sourceFilepath, Storage targetStorage, String targetFilepath) {
		return sandboxManager.moveSandboxFile(user(sessionToken), sourceStorage, sourceFilepath, targetStorage, targetFilepath, false);
	}

	@Override
	public Response<Object> deleteSandboxFile(String sessionToken, Storage storage, String filepath) {
		return sandboxManager.deleteSandboxFile(user(sessionToken), storage, filepath);
	}

	/** @param runId the run on whose behalf the file is deleted (logged), or null */
	@Override
	public Response<Object> deleteSandboxFile(String sessionToken, Storage storage, String filepath, Long runId) {
		// The run id is only written to the debug log; the deletion itself is the same as without
		// it.
		if (runId != null && log.isDebugEnabled()) {
			log.debug("Run " + runId + " deletes " + storage.getCode() + ":" + filepath);
		}
		return deleteSandboxFile(sessionToken, storage, filepath);
	}

	@Override
	public Response<Object> deleteSandboxFolder(String sessionToken, Storage storage, String folder) {
		return sandboxManager.deleteSandboxFolder(user(sessionToken), storage, folder);
	}

	/**
	 * Unpacks the zip into the storage; archive means the zip is the archive of the whole
	 * sandbox, so files missing from it are deleted (which needs its own permission).
	 */
	@Override
	public Response<Object> uploadZipIntoSandbox(String sessionToken, Storage storage, InputStream inputStream, boolean overwrite, boolean archive) {
		User user = user(sessionToken);
		// Archive mode deletes files absent from the zip, so it needs its own operation on top of
		// a valid token.
		if (archive) {
			security.checkOperation(user, Operation.sandbox_zip_upload_delete_missing_files);
		}
		return sandboxManager.uploadZipIntoSandbox(user, existing(storage), inputStream, overwrite, archive);
	}

	/** @param append as its callers (the upload servlets) pass it: the stream is appended to the file */
	@Override
	public Response<SandboxItem> uploadFileContent(String sessionToken, Storage storage, String fileUrl, InputStream zipInputStream, boolean append) {
		// A null lastModified leaves the file with the time the write gives it.
		return uploadFileContent(sessionToken, storage, fileUrl, zipInputStream, append, (Long) null);
	}

	/**
	 * Writes or appends the stream to the file; lastModified is the time to give the file (null: now).
	 */
	@Override
	public Response<SandboxItem> uploadFileContent(String sessionToken, Storage storage, String fileUrl, InputStream zipInputStream, boolean append, Long lastModified) {
		User user = user(sessionToken);
		Response<SandboxItem> response = sandboxManager.updateSandboxFile(user, existing(storage), fileUrl, zipInputStream, append);
		// The timestamp is applied only after a successful write, and its messages join those of
		// the write.
		if (response.isOk() && lastModified != null) {
			response.addMessages(sandboxManager.setLastModified(storage, fileUrl, new java.util.Date(lastModified)));
		}
		return response;
	}

	/**
	 * Writes the stream to the file. backup keeps the previous content as a copy with the
	 * suffix ".bak"; without overwrite an existing file is refused.
	 */
	@Override
	public Response<SandboxItem> uploadFileContent(String sessionToken, Storage storage, String fileUrl, InputStream zipInputStream, boolean backup, boolean overwrite, Long runId) {
		User user = user(sessionToken);
		SandboxItem existing = sandboxManager.getSandboxItem(user, storage, fileUrl);
		// An existing file is refused without overwrite; with backup its content is first copied
		// next to it, so data/in.csv is kept as data/in.csv.bak.
		if (existing != null && existing.exists()) {
			if (!overwrite) {
				return error("File '" + storage.getCode() + ":" + fileUrl + "' already exists");
			}
			if (backup) {
				Response<SandboxItem> copied = sandboxManager.copySandboxFile(user, storage, fileUrl, storage, fileUrl + ".bak", true);
				// A failed backup ends the upload before the old content is replaced; only the
				// copy's messages are returned.
				if (!copied.isOk()) {
					Response<SandboxItem> response = new Response<>();
					response.addMessages(copied);
					return response;
				}
			}
		}
		if (runId != null && log.isDebugEnabled()) {
			log.debug("Run " + runId + " writes " + storage.getCode() + ":" + fileUrl);
		}
		// A file that does not yet exist is written directly, so backup and overwrite play no part
		// for it.
		return sandboxManager.updateSandboxFile(user, storage, fileUrl, zipInputStream);
	}

	@Override
	public Response<SandboxItem> uploadFileContent(String sessionToken, Storage storage, String fileUrl, InputStream zipInputStream) {
		// Defaults: no backup, overwrite allowed, no run id.
		return uploadFileContent(sessionToken, storage, fileUrl, zipInputStream, false, true, null);
	}

	@Override
	public InputStream getFilePreviewPlain(String sessionToken, String sandboxCode, String fileUrl, int previewLines, int previewSize) {
		// The preview is limited by both a line count and a size, as the manager applies them.
		return sandboxManager.getFilePreviewPlain(user(sessionToken), sandboxCode, fileUrl, previewLines, previewSize);
	}

	@Override
	public InputStream getStructuredFilePreview(String sessionToken, String sandboxCode, String fileUrl, DataRecordMetadata inMetadata, DataRecordMetadata outMetadata, int lines, String charset) {
		return sandboxManager.getStructuredFilePreview(user(sessionToken), sandboxCode, fileUrl, inMetadata, outMetadata, lines, charset);
	}

	@Override
	public Response<List<SandboxItemDifference>> synchronizeStorageIndex(String sessionToken, String sandboxCode, FileFilter filter, List<SandboxItem> sandboxItems) {
		// Read on the sandbox is checked; the index is then synchronised from the code and the
		// client's item list.
		sandbox(user(sessionToken), sandboxCode, PermissionType.read);
		return sandboxManager.synchronizeSandboxIndex(sandboxCode, filter, sandboxItems);
	}


	// ---------------------------------------------------------------- schedules

	/**
	 * Limits a schedule filter to what the user may list: all schedules with unlimited listing,
	 * else those whose task runs in a sandbox the user may read (or in none).
	 */
	private ScheduleFilter scheduleFilter(User user, ScheduleFilter filter) {
		// Same pattern as runRecordFilter: null becomes an empty filter, unlimited listing leaves
		// it alone, and limited listing narrows the caller's object in place to readable
		// sandboxes.
		if (filter == null) {
			filter = new ScheduleFilter();
		}
		if (!security.hasOperation(user, Operation.scheduling_list_unlimited)) {
			security.checkOperation(user, Operation.scheduling_list_limited);
			filter.setSandboxesPerm(sandboxManager.getSandboxes(user, PermissionType.read));
		}
		return filter;
	}

	/** Users see a schedule with unlimited listing, or when they may read the sandbox of its task. */
	private void checkScheduleRead(User user, Schedule schedule) {
		// With limited listing, a schedule whose task names no sandbox passes on the operation
		// alone.
		if (!security.hasOperation(user, Operation.scheduling_list_unlimited)) {
			security.checkOperation(user, Operation.scheduling_list_limited);
			Optional<Sandbox> sandbox = schedule.getSandboxOfTask();
			if (sandbox.isPresent()) {
				security.checkSandboxPermission(PermissionType.read, user, sandbox.get());
			}
		}
	}

	@Override
	@Deprecated
	public Response<List<Schedule>> findScheduleList(String sessionToken) {
		// A null filter, which scheduleFilter replaces with an empty one.
		return findScheduleList(sessionToken, null);
	}

	@Override
	@Deprecated
	public Response<List<Schedule>> findScheduleList(String sessionToken, ScheduleFilter filter) {
		return ok(persistenceService.findScheduleList(scheduleFilter(user(sessionToken), filter)));
	}

	@Override
	public Response<List<Schedule>> findScheduleList(String sessionToken, ScheduleFilter filter, ScheduleOrder order) {
		return ok(persistenceService.findScheduleList(scheduleFilter(user(sessionToken), filter), order));
	}

	@Override
	public Response<List<Schedule>> findScheduleList(String sessionToken, ScheduleFilter filter, ScheduleOrder order, int startRow, int pageSize) {
		// Paged form; a negative page size means every schedule the filter allows.
		return ok(persistenceService.findScheduleList(scheduleFilter(user(sessionToken), filter), order, startRow, limit(pageSize)));
	}

	@Override
	public int findSchedulesCount(String sessionToken, ScheduleFilter filter) {
		return persistenceService.findSchedulesCount(scheduleFilter(user(sessionToken), filter));
	}

	@Override
	public Response<ScheduleDetail> findScheduleDetail(String sessionToken, Long schedulerId) {
		User user = user(sessionToken);
		ScheduleDetail detail = persistenceService.findScheduleDetail(schedulerId);
		// Both a missing detail and a detail without a schedule count as not found; the read check
		// runs only on an existing schedule.
		if (detail == null || detail.getSchedule() == null) {
			return error("Schedule " + schedulerId + " not found");
		}
		checkScheduleRead(user, detail.getSchedule());
		return ok(detail);
	}

	@Override
	public Schedule findSchedule(String sessionToken, Long schedulerId) {
		User user = user(sessionToken);
		// A schedule missing from the store is returned as null without any read check.
		Schedule schedule = persistenceService.findSchedule(schedulerId);
		if (schedule != null) {
			checkScheduleRead(user, schedule);
		}
		return schedule;
	}

	@Override
	public Schedule getCachedScheduleById(String sandboxCode, Long scheduleId) throws CloverSecurityException {
		// No user is involved: a given sandbox code must match the sandbox of the schedule's task.
		// A schedule of sandbox A asked with code B throws, with A or null it is returned; a task
		// with no sandbox fails any code.
		Schedule schedule = scheduleManager.getCachedScheduleById(scheduleId);
		if (schedule != null && sandboxCode != null) {
			Optional<Sandbox> sandbox = schedule.getSandboxOfTask();
			if (!sandbox.isPresent() || !sandboxCode.equals(sandbox.get().getCode())) {
				throw new CloverSecurityException("Schedule " + scheduleId + " does not belong to sandbox '" + sandboxCode + "'");
			}
		}
		return schedule;
	}

	@Override
	public int findScheduleFailingCount(String sessionToken) {
		// Any valid token may read the number of failing schedules; no listing restriction
		// applies.
		user(sessionToken);
		return persistenceService.findScheduleFailingCount();
	}

	/** The user must be allowed the operation and may use the sandbox of the schedule's task. */
	private User checkScheduleChange(String sessionToken, Schedule schedule, Operation operation) {
		// Needs the operation and read, not write or execute, on the task's sandbox; a task
		// without a sandbox needs only the operation.
		User user = user(sessionToken, operation);
		Optional<Sandbox> sandbox = schedule.getSandboxOfTask();
		if (sandbox.isPresent()) {
			security.checkSandboxPermission(PermissionType.read, user, sandbox.get());
		}
		return user;
	}

	@Override
	public Response<Object> deleteSchedule(String sessionToken, Schedule schedule) {
		checkScheduleChange(sessionToken, schedule, Operation.scheduling_delete);
		return scheduleManager.deleteSchedule(schedule);
	}

	@Override
	public Response<Schedule> updateSchedule(String sessionToken, Schedule schedule) {
		checkScheduleChange(sessionToken, schedule, Operation.scheduling_edit);
		return scheduleManager.updateSchedule(schedule);
	}

	@Override
	public Response<Schedule> createSchedule(String sessionToken, Schedule schedule) {
		User user = checkScheduleChange(sessionToken, schedule, Operation.scheduling_create);
		// The caller becomes owner unless the schedule already names one.
		if (schedule.getOwner() == null) {
			schedule.setOwner(user);
		}
		return scheduleManager.createSchedule(schedule);
	}

	@Override
	public Response<Schedule> fireScheduleEventAndSaveScheduleState(String sessionToken, long schedulerId) {
		// Fires with false, the flag the longer form only logs.
		return fireScheduleEventAndSaveScheduleState(sessionToken, schedulerId, false);
	}

	/**
	 * Fires the schedule now (a manual firing, which leaves the stored next firing time as it
	 * is). The flag is what the GUI passes (the user's confirmation to run on a suspended node);
	 * it is logged.
	 */
	@Override
	public Response<Schedule> fireScheduleEventAndSaveScheduleState(String sessionToken, long schedulerId, boolean incrementNextExecution) {
		// Firing needs scheduling_edit, and checkScheduleRead then adds the listing and read
		// checks on the stored schedule.
		User user = user(sessionToken, Operation.scheduling_edit);
		Schedule schedule = persistenceService.findSchedule(schedulerId);
		if (schedule == null) {
			return error("Schedule " + schedulerId + " not found");
		}
		checkScheduleRead(user, schedule);
		log.debug("Schedule " + schedulerId + " fired by '" + user.getUsername() + "' (" + incrementNextExecution + ")");
		// The schedule is fired by its id, and the listener's response, with the updated schedule,
		// is returned.
		return scheduleTriggerListener.fireScheduleEventAndUpdateScheduleState(schedulerId, true);
	}

	@Override
	public Response<Schedule> updateAlertAndNotification(String spyUser, Schedule schedule) {
		User user = checkScheduleChange(spyUser, schedule, Operation.scheduling_edit);
		// The manager receives the user with the schedule whose alerts and notifications change.
		return scheduleManager.updateAlertsAndNotification(schedule, user);
	}

	@Override
	public List<org.quartz.Trigger> getActiveTriggers(String sessionToken) {
		// Quartz triggers of all schedules, so unlimited schedule listing is required.
		user(sessionToken, Operation.scheduling_list_unlimited);
		return scheduleManager.getQuartzActiveTriggers();
	}

	@Override
	public TriggerWrapper findScheduleWrapper(String spyUser, Long triggerId) {
		// Goes through findSchedule, so the same read check applies and null means not found.
		Schedule schedule = findSchedule(spyUser, triggerId);
		return schedule == null ? null : scheduleManager.wrap(schedule);
	}

	@Override
	public List<TriggerWrapper> findScheduleWrappers(String spyUser, ScheduleFilter filter, ScheduleOrder order) throws CloverServerException {
		List<TriggerWrapper> wrappers = new ArrayList<>();
		// Each schedule of the narrowed, ordered list is wrapped by the schedule manager.
		for (Schedule schedule : findScheduleList(spyUser, filter, order).getBean()) {
			wrappers.add(scheduleManager.wrap(schedule));
		}
		return wrappers;
	}

	@Override
	public TriggerWrapper enableSchedule(String spyUser, long scheduleWrapperId, boolean enabled) throws NoSuchElementException, CloverSecurityException {
		// The schedule is loaded before the token is checked, so an unknown id throws
		// NoSuchElementException for any caller.
		Schedule schedule = persistenceService.findSchedule(scheduleWrapperId);
		if (schedule == null) {
			throw new NoSuchElementException("Schedule " + scheduleWrapperId + " not found");
		}
		checkScheduleChange(spyUser, schedule, Operation.scheduling_edit);
		// Only the enabled flag of the stored schedule changes before it is saved.
		schedule.setEnabled(enabled);
		Response<Schedule> response = scheduleManager.updateSchedule(schedule);
		// A failed update becomes a CloverServerException instead of a wrapper.
		throwOnError(response);
		return scheduleManager.wrap(response.getBean());
	}

	@Override
	public TriggerWrapper resetScheduleHealthState(String spyUser, TriggerKey triggerKey) throws CloverServerException {
		// Resetting any health state needs reset_error_state.
		User user = user(spyUser, Operation.reset_error_state);
		// null for an unknown schedule: its callers answer their own "not found"
		if (persistenceService.findSchedule(triggerKey.getJobId()) == null) {
			return null;
		}
		// The reset is done by id with the user handed to the manager; a failed reset throws.
		Response<Schedule> response = scheduleManager.resetJobHealthStatus(triggerKey.getJobId(), user);
		throwOnError(response);
		return scheduleManager.wrap(response.getBean());
	}

	/** @throws CloverServerException with the response's error messages when it is not ok */
	private static void throwOnError(Response<?> response) {
		// Joins every error message as plain text separated by "; ", so errors A and B give "A;
		// B"; a response that is ok returns without throwing.
		if (!response.isOk()) {
			StringBuilder text = new StringBuilder();
			for (Message message : response.getErrorMessages()) {
				if (text.length() > 0) {
					text.append("; ");
				}
				text.append(Msg.getPlainMsg(message));
			}
			throw new CloverServerException(text.toString());
		}
	}

	// ---------------------------------------------------------------- event listeners

	/**
	 * Limits a listener filter to the kinds of listener the user may list: all of a kind with its
	 * unlimited listing operation, those of readable sandboxes with the limited one.
	 */
	private EventListenerFilter listenerFilter(User user, EventListenerFilter filter) {
		if (filter == null) {
			filter = new EventListenerFilter();
		}
		// event_listener_all leaves the filter unrestricted.
		if (security.hasOperation(user, Operation.event_listener_all)) {
			return filter;
		}
		// Per event source type: a null value means every listener of that type, a sandbox list
		// means those whose task runs in one of the sandboxes, and a type left out is one the user
		// has neither listing operation for.
		Map<AbstractEventListener.EventSourceType, List<Sandbox>> perm = new java.util.EnumMap<>(AbstractEventListener.EventSourceType.class);
		List<Sandbox> readable = null;
		for (AbstractEventListener.EventSourceType type : AbstractEventListener.EventSourceType.values()) {
			if (security.hasOperation(user, type.operationListUnlimited)) {
				perm.put(type, null);
			} else if (security.hasOperation(user, type.operationListLimited)) {
				// The readable sandboxes are fetched at most once, for the first type that needs
				// them, and that one list is shared by all limited types.
				if (readable == null) {
					readable = sandboxManager.getSandboxes(user, PermissionType.read);
				}
				perm.put(type, readable);
			}
		}
		// A user who may list no type at all is refused as lacking event_listener_list. Example:
		// unlimited on type A and limited on type B gives A with null and B with the readable
		// sandboxes.
		if (perm.isEmpty()) {
			throw new com.tordarel.server.facade.api.exceptions.OperationSecurityException(Operation.event_listener_list, user.getId());
		}
		filter.setEventSourceTypePerm(perm);
		return filter;
	}

	/** The user may list listeners of the kind, and read the sandbox of its task with limited listing. */
	private void checkListenerRead(User user, AbstractEventListener listener) {
		AbstractEventListener.EventSourceType type = listener.getEventSourceType();
		// The all-listeners operation or the type's unlimited listing allows any listener of that
		// type.
		if (security.hasOperation(user, Operation.event_listener_all) || security.hasOperation(user, type.operationListUnlimited)) {
			return;
		}
		// Otherwise the type's limited listing is needed, plus read on the task's sandbox when the
		// task names one.
		security.checkOperation(user, type.operationListLimited);
		Optional<Sandbox> sandbox = listener.getSandboxOfTask();
		if (sandbox.isPresent()) {
			security.checkSandboxPermission(PermissionType.read, user, sandbox.get());
		}
	}

	/** The user must be allowed the operation for listeners of the kind (or all listener operations). */
	private User checkListenerChange(String sessionToken, AbstractEventListener listener, Operation operation) {
		User user = user(sessionToken);
		// The type's all-operations grant stands in for the specific operation; the sandbox read
		// check applies either way, even with that grant.
		if (!security.hasOperation(user, listener.getEventSourceType().operationAll)) {
			security.checkOperation(user, operation);
		}
		Optional<Sandbox> sandbox = listener.getSandboxOfTask();
		if (sandbox.isPresent()) {
			security.checkSandboxPermission(PermissionType.read, user, sandbox.get());
		}
		return user;
	}

	@Override
	public Response<AbstractEventListener> createEventListener(String sessionToken, AbstractEventListener eventListener) {
		User user = checkListenerChange(sessionToken, eventListener, eventListener.getEventSourceType().operationCreate);
		// The caller becomes owner unless the listener already names one.
		if (eventListener.getOwner() == null) {
			eventListener.setOwner(user);
		}
		return eventListenerManager.createEventListener(eventListener);
	}

	@Override
	public Response<AbstractEventListener> updateEventListener(String sessionToken, AbstractEventListener eventListener) {
		checkListenerChange(sessionToken, eventListener, eventListener.getEventSourceType().operationEdit);
		return eventListenerManager.updateEventListener(eventListener);
	}

	@Override
	public Response<AbstractEventListener> validateEventListener(String sessionToken, AbstractEventListener eventListener) {
		// Validating a listener needs only a valid token.
		user(sessionToken);
		return eventListenerManager.validateEventListener(eventListener);
	}

	@Override
	public Response<Object> deleteServerEventListener(String sessionToken, AbstractEventListener eventListener) {
		checkListenerChange(sessionToken, eventListener, eventListener.getEventSourceType().operationDelete);
		return eventListenerManager.deleteServerEventListener(eventListener);
	}

	@Override
	public Response<AbstractEventListener> updateAlertAndNotification(String spyUser, AbstractEventListener listener) {
		User user = checkListenerChange(spyUser, listener, listener.getEventSourceType().operationEdit);
		return eventListenerManager.updateAlertsAndNotification(listener, user);
	}

	@Override
	@Deprecated
	public Response<List<AbstractEventListener>> findEventListeners(String sessionToken, EventListenerFilter filter, int startRow, int pageSize) {
		// Every listing variant passes through listenerFilter, so counts, indexes and pages match.
		return ok(persistenceService.findEventListeners(listenerFilter(user(sessionToken), filter), startRow, limit(pageSize)));
	}

	@Override
	public Response<List<AbstractEventListener>> findEventListeners(String sessionToken, EventListenerFilter filter, EventListenerOrder eventListenerOrder, int startRow, int pageSize) {
		return ok(persistenceService.findEventListeners(listenerFilter(user(sessionToken), filter), eventListenerOrder, startRow, limit(pageSize)));
	}

	@Override
	public int findEventListenersCount(String sessionToken, EventListenerFilter filter) {
		return persistenceService.findEventListenersCount(listenerFilter(user(sessionToken), filter));
	}

	@Override
	public Response<List<EventListenerDetail>> findEventListenersDetail(String sessionToken, EventListenerFilter filter, EventListenerDetailOrder order, int startRow, int pageSize) {
		return ok(persistenceService.findEventListenersDetail(listenerFilter(user(sessionToken), filter), order, startRow, limit(pageSize)));
	}

	@Override
	public int findEventListenerFailingCount(String sessionToken) {
		// Any valid token may read the number of failing listeners.
		user(sessionToken);
		return persistenceService.findEventListenerFailingCount();
	}

	@Override
	public int findEventListenerIndex(String spyUser, EventListenerFilter filter, EventListenerOrder order, long eventListenerId) {
		return persistenceService.findEventListenerIndex(listenerFilter(user(spyUser), filter), order, eventListenerId);
	}

	@Override
	public AbstractEventListener getEventListener(String sessionToken, long listenerId) {
		User user = user(sessionToken);
		// A listener missing from the store is returned as null without a read check.
		AbstractEventListener listener = persistenceService.findEventListener(listenerId);
		if (listener != null) {
			checkListenerRead(user, listener);
		}
		return listener;
	}

	@Override
	public Response<List<ServerEventStore.NodeDependentListenerTaskEvent>> getListenerEvents(String sessionToken, AbstractEventListener listener) {
		// The listener object the caller passes is checked, not a stored copy.
		checkListenerRead(user(sessionToken), listener);
		return serverEventStore.getAllListenerEvents(listener);
	}

	private TriggerWrapper wrap(AbstractEventListener listener) {
		// The name is the manager's trigger description rather than a field of the listener, and
		// the last error also comes from the manager.
		TriggerWrapper wrapper = new TriggerWrapper(listener);
		wrapper.setName(eventListenerManager.getTriggerDescription(listener));
		wrapper.setErrorMessage(eventListenerManager.getListenerLastErrorMessage(listener));
		return wrapper;
	}

	@Override
	public TriggerWrapper findEventListenerWrapper(String spyUser, long eventListenerWrapperId) {
		// Goes through getEventListener, so its read checks apply and null means not found.
		AbstractEventListener listener = getEventListener(spyUser, eventListenerWrapperId);
		return listener == null ? null : wrap(listener);
	}

	@Override
	public List<TriggerWrapper> findEventListenerWrappers(String spyUser, EventListenerFilter filter, EventListenerOrder order, int offset, int limit) throws CloverServerException {
		List<TriggerWrapper> wrappers = new ArrayList<>();
		for (AbstractEventListener listener : findEventListeners(spyUser, filter, order, offset, limit).getBean()) {
			wrappers.add(wrap(listener));
		}
		return wrappers;
	}

	@Override
	public TriggerWrapper enableListener(String spyUser, long eventListenerWrapperId, boolean enabled) {
		// An unknown id throws IllegalArgumentException here, where the schedule variant throws
		// NoSuchElementException.
		AbstractEventListener listener = persistenceService.findEventListener(eventListenerWrapperId);
		if (listener == null) {
			throw new IllegalArgumentException("Event listener " + eventListenerWrapperId + " not found");
		}
		// Only the enabled flag of the stored listener changes, after the edit check for its type.
		checkListenerChange(spyUser, listener, listener.getEventSourceType().operationEdit);
		listener.setEnabled(enabled);
		Response<AbstractEventListener> response = eventListenerManager.updateEventListener(listener);
		throwOnError(response);
		return wrap(response.getBean());
	}

	@Override
	public TriggerWrapper resetListenerHealthState(String spyUser, TriggerKey triggerKey) throws CloverServerException {
		User user = user(spyUser, Operation.reset_error_state);
		// An unknown listener gives null, as the schedule reset does.
		if (persistenceService.findEventListener(triggerKey.getJobId()) == null) {
			return null;
		}
		Response<AbstractEventListener> response = eventListenerManager.resetJobHealthStatus(triggerKey.getJobId(), user);
		throwOnError(response);
		return wrap(response.getBean());
	}

	// ---------------------------------------------------------------- task logs, templates, tasks

	@Override
	public int findTaskLogsCount(String sessionToken, TaskLogFilter filter) {
		// Every task log query needs task_log_all; there is no limited variant.
		user(sessionToken, Operation.task_log_all);
		return persistenceService.findTaskLogsCount(filter);
	}

	@Override
	public TaskLog findTaskLogById(String sessionToken, long taskLogId) {
		user(sessionToken, Operation.task_log_all);
		return persistenceService.findTaskLog(taskLogId);
	}

	@Override
	@Deprecated
	public List<TaskLog> findTaskLogs(String sessionToken, TaskLogFilter filter, int startRow, int pageSize) {
		user(sessionToken, Operation.task_log_all);
		return persistenceService.findTaskLogs(filter, startRow, limit(pageSize));
	}

	@Override
	public List<TaskLog> findTaskLogs(String sessionToken, TaskLogFilter filter, TaskLogOrder order, int startRow, int pageSize) {
		user(sessionToken, Operation.task_log_all);
		return persistenceService.findTaskLogs(filter, order, startRow, limit(pageSize));
	}

	@Override
	public int findTaskLogIndex(String sessionToken, TaskLogFilter filter, TaskLogOrder order, long taskLogId) {
		user(sessionToken, Operation.task_log_all);
		return persistenceService.findTaskLogIndex(filter, order, taskLogId);
	}

	@Override
	public List<EmailTemplate> getEmailPatternsList(String sessionToken) {
		// E-mail and JMS templates are listed for any valid token.
		user(sessionToken);
		return persistenceService.getEmailPatterns();
	}

	@Override
	public List<JmsMessageTemplate> getJmsMessagePatternsList(String sessionToken) {
		user(sessionToken);
		return persistenceService.getJmsMessagePatterns();
	}

	/** Runs a task by hand (the manual task execution page) on this node, the event as its trigger. */
	@Override
	public Response<TaskLog> processTask(String sessionToken, Task task, IServerEvent event) {
		// The task runs by hand on this node, named by its own id, through the cluster proxy with
		// the given event.
		user(sessionToken, Operation.manual_task_execution);
		return clusterProxy.processTask(clusterInfoGatherer.getNodeId(), event, task, null);
	}


	// ---------------------------------------------------------------- data services

	/** The user may list data services (the manager narrows the list to accessible ones). */
	private User dataServiceUser(String sessionToken) {
		// data_service_all includes listing; otherwise data_service_list is required. Narrowing to
		// accessible data services is left to the callers and the manager.
		User user = user(sessionToken);
		if (!security.hasOperation(user, Operation.data_service_all)) {
			security.checkOperation(user, Operation.data_service_list);
		}
		return user;
	}

	/** The user may change data services and use the job's sandbox. */
	private User dataServiceChange(String sessionToken, DataServiceJob job) {
		// Every change needs data_service_all, and read on the job's sandbox when it has one.
		User user = user(sessionToken, Operation.data_service_all);
		if (job.getSandbox() != null) {
			security.checkSandboxPermission(PermissionType.read, user, job.getSandbox());
		}
		return user;
	}

	@Override
	public Response<List<RestJobConfiguration>> findDataServiceJobs(String sessionToken, DataServiceJobFilter filter, DataServiceJobOrder order, int startRow, int pageSize) {
		User user = dataServiceUser(sessionToken);
		// The manager narrows the filter for the user before listing.
		return dataServiceJobManager.listJobs(dataServiceJobManager.filterForUser(user, filter), order, startRow, limit(pageSize));
	}

	@Override
	public DataServiceJob findDataServiceJob(String sessionToken, long id) {
		User user = dataServiceUser(sessionToken);
		DataServiceJob job = persistenceService.findDataServiceJob(id);
		// Read on the job's sandbox is checked unless the user has unlimited sandbox access; a
		// missing job is returned as null.
		if (job != null && job.getSandbox() != null && !security.hasOperation(user, Operation.sandbox_unlimited_access)) {
			security.checkSandboxPermission(PermissionType.read, user, job.getSandbox());
		}
		return job;
	}

	@Override
	public int findDataServiceJobsCount(String sessionToken, DataServiceJobFilter filter) {
		User user = dataServiceUser(sessionToken);
		return dataServiceJobManager.findDataServiceJobsCount(dataServiceJobManager.filterForUser(user, filter));
	}

	@Override
	public Response<List<JobConfiguration>> findDataServiceJobDetails(String sessionToken, DataServiceJobFilter dataServiceJobFilter, DataServiceJobDetailOrder dataServiceJobDetailOrder, int startRow, int pageSize) {
		User user = dataServiceUser(sessionToken);
		return dataServiceJobManager.listJobDetails(dataServiceJobManager.filterForUser(user, dataServiceJobFilter), dataServiceJobDetailOrder, startRow, limit(pageSize));
	}

	@Override
	public int findDataServiceJobIndex(String spyUser, DataServiceJobFilter filter, DataServiceJobDetailOrder order, long eventListenerId) {
		User user = dataServiceUser(spyUser);
		return dataServiceJobManager.indexOfJob(dataServiceJobManager.filterForUser(user, filter), order, eventListenerId);
	}

	@Override
	public Response<RestJobConfiguration> findDataServiceJobDetailByJobId(String sessionToken, long jobId) {
		// The manager receives the user and the id; no sandbox check is made here.
		return dataServiceJobManager.getJobConfig(dataServiceUser(sessionToken), jobId);
	}

	@Override
	public Response<DataServiceJob> createDataServiceJob(String sessionToken, DataServiceJob dataServiceJob) {
		User user = dataServiceChange(sessionToken, dataServiceJob);
		// The caller becomes owner unless the data service already names one.
		if (dataServiceJob.getOwner() == null) {
			dataServiceJob.setOwner(user);
		}
		return dataServiceJobManager.createJob(dataServiceJob);
	}

	@Override
	public Response<DataServiceJob> deleteDataServiceJob(String sessionToken, DataServiceJob dataServiceJob) {
		dataServiceChange(sessionToken, dataServiceJob);
		return dataServiceJobManager.deleteJob(dataServiceJob);
	}

	@Override
	public Response<DataServiceJob> updateDataServiceJob(String sessionToken, DataServiceJob dataServiceJob) {
		dataServiceChange(sessionToken, dataServiceJob);
		return dataServiceJobManager.updateJob(dataServiceJob);
	}

	@Override
	public Response<DataServiceJob> updateAlertAndNotification(String spyUser, DataServiceJob dataServiceJob) {
		User user = dataServiceChange(spyUser, dataServiceJob);
		return dataServiceJobManager.updateJobHealthConfiguration(dataServiceJob, user);
	}

	/**
	 * Runs the data service endpoint the request addresses, as the token's user, and waits for
	 * it; a request no published endpoint matches gets 404.
	 */
	@Override
	public Response<RunRecord> executeDataService(String sessionToken, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception {
		User user = user(sessionToken);
		// The manager maps the HTTP request to a command for the user; null means no endpoint
		// matched and is answered with 404 on the servlet response as well as an error response.
		GraphExecutionCommand command = dataServiceJobManager.createExecutionCommand(user, null, httpServletRequest, httpServletResponse);
		if (command == null) {
			httpServletResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
			return error("No data service for " + httpServletRequest.getMethod() + " " + httpServletRequest.getRequestURI());
		}
		// Runs synchronously, so the call returns when the job ends.
		return jobExecutor.executeJobSync(user, command);
	}

	@Override
	public DataServiceSwaggerFile getDataServiceSwaggerFile(String sessionToken, HttpServletRequest httpServletRequest) {
		return dataServiceJobManager.getSwaggerSpec(user(sessionToken), httpServletRequest);
	}

	@Override
	public Response<List<RestJobConfiguration>> findDataApps(String sessionToken, RequestRoute route) {
		return ok(dataServiceJobManager.listJobsForRequest(user(sessionToken), route));
	}

	/** @return true when the owner of the data service may execute jobs of its sandbox */
	@Override
	public boolean isOwnersPermissionsAppropriate(String sessionToken, DataServiceJob dsj) {
		user(sessionToken);
		// The owner is read again by id when the job carries one, so an owner disabled since the
		// job was loaded makes the answer false.
		User owner = dsj.getOwnerId() != null ? persistenceService.findUser(dsj.getOwnerId()) : dsj.getOwner();
		// True only for an existing, enabled owner with execute on the job's sandbox; a job
		// without a sandbox gives false.
		return owner != null && !owner.isDisabled() && dsj.getSandbox() != null
				&& security.hasSandboxPermission(PermissionType.execute, owner, dsj.getSandbox());
	}

	/** @return true when a valid, published data service of the name is one the user may execute */
	@Override
	public boolean isThereExecutableDataService(String sessionToken, String dataserviceName) {
		User user = user(sessionToken);
		// Scans every REST job: the name must match exactly and the job be valid, published, in a
		// sandbox and executable by the caller; the first such job answers true.
		for (RestJobConfiguration config : dataServiceJobManager.getAllRestJobs()) {
			DataServiceJob job = config.getJob();
			if (job != null && dataserviceName.equals(job.getName()) && config.isValid() && config.isPublished()
					&& job.getSandbox() != null && security.hasSandboxPermission(PermissionType.execute, user, job.getSandbox())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public DataServicePublishInfo checkRestJobPublishable(String sessionToken, RestJobConfiguration2 config) {
		dataServiceUser(sessionToken);
		// Checking for publish conflicts needs only data service listing rights.
		return dataServiceJobValidator.checkPublishConflicts(config);
	}

	/**
	 * @param jobId the id of the HTTPS connector (SSL configuration) the data services are
	 *        published on; null for the server's own HTTP port
	 */
	@Override
	public RestJobPathInfo getRestJobUrlInfo(String sessionToken, Long jobId) {
		dataServiceUser(sessionToken);
		String docPath = com.tordarel.server.api.dataservice.RestJobDocumentationServlet.SERVLET_PATH;
		String servletPath = com.tordarel.server.api.dataservice.RestJobDispatcherServlet.SERVLET_PATH;
		// A connector id gives an https address on the connector's port, 443 when it has none,
		// with the bare servlet paths.
		if (jobId != null) {
			SslConfiguration ssl = persistenceService.findSslConfiguration(jobId);
			if (ssl == null) {
				throw new NoSuchElementException("HTTPS connector " + jobId + " not found");
			}
			return new RestJobPathInfo("https", ssl.getPort() == null ? 443 : ssl.getPort(), servletPath, docPath);
		}
		java.net.URL url;
		try {
			url = new java.net.URL(configuration.getProperty("cluster.http.url", "http://localhost:8083/clover"));
		} catch (java.net.MalformedURLException e) {
			throw new CloverServerException("Invalid cluster.http.url", e);
		}
		// Trailing slashes of the context path are stripped so it joins the servlet path with one
		// slash: /clover// becomes /clover.
		String contextPath = url.getPath() == null ? "" : url.getPath().replaceAll("/+$", "");
		return new RestJobPathInfo(url.getProtocol(), url.getPort() < 0 ? url.getDefaultPort() : url.getPort(), contextPath + servletPath, contextPath + docPath);
	}

	@Override
	public Response<DataServicesExamplesPublishResult> publishAllExampleJobs(String sessionToken) {
		// Publishing the examples needs data_service_all; the manager receives the user.
		return dataServiceJobManager.publishExamples(user(sessionToken, Operation.data_service_all));
	}

	@Override
	public Response<Object> unpublishRestJobs(String sessionToken, Collection<RestJobConfiguration> restJobConfigurations) {
		// Each job is checked separately, so a job the caller may not change stops the loop after
		// earlier ones were already unpublished.
		Response<Object> response = new Response<>();
		for (RestJobConfiguration config : restJobConfigurations) {
			dataServiceChange(sessionToken, config.getJob());
			response.addMessages(dataServiceJobManager.unpublishJob(config.getJob()));
		}
		return response;
	}

	@Override
	public boolean isExampleJobsPublished(String sessionToken) {
		dataServiceUser(sessionToken);
		return dataServiceJobManager.isExamplesPublished();
	}

	@Override
	public Long getExampleFrontendJobConnectorId(String sessionToken) {
		dataServiceUser(sessionToken);
		return dataServiceJobManager.getExamplesSslConfigId();
	}

	/** @return the number of data services the user can see that are failing */
	@Override
	public Response<Integer> getCountOfFaultyDataServiceJobs(String sessionToken) {
		User user = dataServiceUser(sessionToken);
		// Counts enabled jobs in the FAILING state whose sandbox the user can read, or that have
		// none; failing jobs that are disabled are not counted.
		int count = 0;
		for (RestJobConfiguration config : dataServiceJobManager.getAllRestJobs()) {
			DataServiceJob job = config.getJob();
			if (job != null && job.isEnabled() && job.getState() == com.tordarel.server.persistent.Trigger.State.FAILING
					&& (job.getSandbox() == null || security.hasSandboxPermission(PermissionType.read, user, job.getSandbox()))) {
				count++;
			}
		}
		return ok(count);
	}

	@Override
	public Response<HealthMonitorInfo> getDataServiceHealthInfo(String sessionToken, DataServiceJob job) {
		dataServiceUser(sessionToken);
		// Health info is keyed by the data service trigger key of the job id; no sandbox check is
		// made.
		return ok(healthMonitor.getFailureInfo(TriggerKey.createDataService(job.getId())));
	}

	private TriggerWrapper wrap(DataServiceJob job) {
		// The name is the job's own name, and the last error comes from the data service manager.
		TriggerWrapper wrapper = new TriggerWrapper(job);
		wrapper.setName(job.getName());
		wrapper.setErrorMessage(dataServiceJobManager.getLastError(job));
		return wrapper;
	}

	@Override
	public TriggerWrapper findDataServiceJobWrapper(String spyUser, long dsId) {
		// Goes through findDataServiceJob, so its read check applies and null means not found.
		DataServiceJob job = findDataServiceJob(spyUser, dsId);
		return job == null ? null : wrap(job);
	}

	@Override
	public List<TriggerWrapper> findDataServiceJobWrappers(String spyUser, DataServiceJobFilter filter, DataServiceJobOrder order, int offset, int limit) {
		List<TriggerWrapper> wrappers = new ArrayList<>();
		for (RestJobConfiguration config : findDataServiceJobs(spyUser, filter, order, offset, limit).getBean()) {
			wrappers.add(wrap(config.getJob()));
		}
		return wrappers;
	}

	@Override
	public TriggerWrapper enableDataService(String spyUser, long dataServiceId, boolean enabled) {
		// Besides the change rights, switching a data service on or off needs
		// data_service_change_status.
		DataServiceJob job = persistenceService.findDataServiceJob(dataServiceId);
		if (job == null) {
			throw new IllegalArgumentException("Data service " + dataServiceId + " not found");
		}
		User user = dataServiceChange(spyUser, job);
		security.checkOperation(user, Operation.data_service_change_status);
		// Only the enabled flag of the stored job changes before it is saved; a failed update
		// throws.
		job.setEnabled(enabled);
		Response<DataServiceJob> response = dataServiceJobManager.updateJob(job);
		throwOnError(response);
		return wrap(response.getBean());
	}

	@Override
	public TriggerWrapper enableDataApp(String spyUser, long dataAppId, boolean enabled) {
		// Switching the data app flag needs only the change rights, not
		// data_service_change_status.
		DataServiceJob job = persistenceService.findDataServiceJob(dataAppId);
		if (job == null) {
			throw new IllegalArgumentException("Data app " + dataAppId + " not found");
		}
		dataServiceChange(spyUser, job);
		job.setDataAppEnabled(enabled);
		Response<DataServiceJob> response = dataServiceJobManager.updateJob(job);
		throwOnError(response);
		return wrap(response.getBean());
	}

	@Override
	public TriggerWrapper resetDataServiceHealthState(String spyUser, TriggerKey triggerKey) throws CloverServerException {
		User user = user(spyUser, Operation.reset_error_state);
		// An unknown data service gives null, as the schedule and listener resets do.
		if (persistenceService.findDataServiceJob(triggerKey.getJobId()) == null) {
			return null;
		}
		Response<DataServiceJob> response = dataServiceJobManager.resetJobHealthStatus(triggerKey.getJobId(), user);
		throwOnError(response);
		return wrap(response.getBean());
	}

	/** Resets the health state of a schedule, listener or data service, by the kind of the key. */
	@Override
	public Response<? extends Trigger> resetHealthState(String spyUser, TriggerKey triggerKey) {
		// Schedule and listener keys go to their managers, and any other key is treated as a data
		// service. Unlike the wrapper variants, unknown ids are not pre-checked and the response
		// is returned, not thrown.
		User user = user(spyUser, Operation.reset_error_state);
		if (triggerKey.isSchedule()) {
			return scheduleManager.resetJobHealthStatus(triggerKey.getJobId(), user);
		} else if (triggerKey.isListener()) {
			return eventListenerManager.resetJobHealthStatus(triggerKey.getJobId(), user);
		}
		return dataServiceJobManager.resetJobHealthStatus(triggerKey.getJobId(), user);
	}

	// ---------------------------------------------------------------- HTTP invocation records

	@Override
	public Response<HttpInvocationRecord> findHttpInvocationRecord(String sessionToken, RunRecord runRecord) {
		// Read is checked against the run record the caller passes in.
		User user = dataServiceUser(sessionToken);
		checkRunRead(user, runRecord);
		return ok(persistenceService.findHttpInvocationRecord(runRecord));
	}

	@Override
	public Response<List<HttpInvocationRecord>> findHttpInvocationRecords(String sessionToken, HttpInvocationRecordFilter filter, HttpInvocationRecordOrder order, int startRow, int pageSize) {
		// Invocation records and statistics need only data service listing rights; the filters are
		// passed on unchanged.
		dataServiceUser(sessionToken);
		return ok(persistenceService.findHttpInvocationRecords(filter, order, startRow, limit(pageSize)));
	}

	@Override
	public Response<JobInvocationInfo> findHttpInvocationAggregateInfo(String sessionToken, HttpInvocationRecordFilter filter) {
		dataServiceUser(sessionToken);
		return ok(persistenceService.findHttpInvocationInfo(filter));
	}

	@Override
	public Response<Map<Long, JobInvocationInfo>> findDataServiceJobInvocationInfos(String sessionToken, HttpInvocationInfoFilter filter) {
		dataServiceUser(sessionToken);
		return ok(persistenceService.findDataServiceJobInvocationInfos(filter));
	}

	// ---------------------------------------------------------------- HTTPS connectors (SSL configurations)

	@Override
	public SslConfiguration findSslConfiguration(String sessionToken, long id) {
		// Reading HTTPS connectors needs only data service listing rights.
		dataServiceUser(sessionToken);
		return persistenceService.findSslConfiguration(id);
	}

	@Override
	public List<SslConfiguration> findSslConfigurations(String sessionToken, SslConfigurationFilter filter, SslConfigurationOrder sort, int startRow, int rowCount) {
		dataServiceUser(sessionToken);
		return persistenceService.findSslConfigurations(filter, sort, startRow, limit(rowCount));
	}

	@Override
	public int countSslConfigurations(String sessionToken, SslConfigurationFilter filter) {
		dataServiceUser(sessionToken);
		return persistenceService.countSslConfigurations(filter);
	}

	@Override
	public List<SslConfiguration> getSslConfigurations(String sessionToken) {
		dataServiceUser(sessionToken);
		return persistenceService.findSslConfigurations();
	}

	/** Checks and stores the connector and starts its HTTPS server when it is enabled. */
	@Override
	public Response<SslConfiguration> createSslConfiguration(String sessionToken, SslConfiguration sslConfiguration) {
		// Managing connectors needs data_service_https_connectors; a name already in use is
		// refused first.
		user(sessionToken, Operation.data_service_https_connectors);
		if (persistenceService.findSslConfiguration(sslConfiguration.getName()) != null) {
			return error("HTTPS connector '" + sslConfiguration.getName() + "' already exists");
		}
		// A failed validation is returned as the validator gave it, before anything is stored.
		Response<SslConfiguration> checked = sslConfigurationValidator.checkConfiguration(sslConfiguration);
		if (!checked.isOk()) {
			return checked;
		}
		SslConfiguration created = persistenceService.createSslConfiguration(sslConfiguration);
		// Only an enabled connector gets its server started, and then the start response is
		// returned rather than the stored object alone.
		if (created.isEnabled()) {
			return httpServerManager.startServer(created);
		}
		return ok(created);
	}

	/** Stores the connector and restarts its HTTPS server (stopped when disabled). */
	@Override
	public Response<SslConfiguration> updateSslConfiguration(String sessionToken, SslConfiguration sslConfiguration) {
		user(sessionToken, Operation.data_service_https_connectors);
		// Stored first; a running server is stopped and started again only when the updated
		// connector is enabled, so a disabled one ends stopped.
		SslConfiguration updated = persistenceService.updateSslConfiguration(sslConfiguration);
		Response<SslConfiguration> response = new Response<>(updated);
		if (httpServerManager.isServerRunning(updated.getId())) {
			response.addMessages(httpServerManager.stopServer(updated.getId()));
		}
		if (updated.isEnabled()) {
			response.addMessages(httpServerManager.startServer(updated));
		}
		return response;
	}

	@Override
	public Response<SslConfiguration> deleteSslConfiguration(String sessionToken, SslConfiguration sslConfiguration) {
		// The default refuses enabled connectors and allows no data service to use the connector.
		return deleteSslConfiguration(sessionToken, sslConfiguration, true, null);
	}

	/**
	 * Deletes a connector no data service uses (but the one of jobId); with checkEnabledFlag an
	 * enabled connector is refused.
	 */
	@Override
	public Response<SslConfiguration> deleteSslConfiguration(String sessionToken, SslConfiguration sslConfiguration, boolean checkEnabledFlag, Long jobId) {
		user(sessionToken, Operation.data_service_https_connectors);
		// With the flag, an enabled connector must be disabled first.
		if (checkEnabledFlag && sslConfiguration.isEnabled()) {
			return error("HTTPS connector '" + sslConfiguration.getName() + "' is enabled; disable it first");
		}
		// Any data service using the connector blocks deletion except the one of jobId: a
		// connector used only by job 4 is deleted with jobId 4 and refused with jobId null.
		for (RestJobConfiguration config : dataServiceJobManager.getJobsForSslConfig(sslConfiguration.getId())) {
			if (config.getJob() != null && (jobId == null || config.getJob().getId() != jobId.longValue())) {
				return error("HTTPS connector '" + sslConfiguration.getName() + "' is used by data service '" + config.getJob().getName() + "'");
			}
		}
		Response<SslConfiguration> response = new Response<>(sslConfiguration);
		// A running server is stopped before the record is removed.
		if (httpServerManager.isServerRunning(sslConfiguration.getId())) {
			response.addMessages(httpServerManager.stopServer(sslConfiguration.getId()));
		}
		persistenceService.deleteSslConfiguration(sslConfiguration);
		return response;
	}

	@Override
	public Response<Boolean> isSslConfigurationRunning(String sessionToken, Long sslConfigurationId) {
		dataServiceUser(sessionToken);
		return ok(httpServerManager.isServerRunning(sslConfigurationId));
	}


	// ---------------------------------------------------------------- configuration

	@Override
	public Map<String, String> getConfigProperties() {
		// Public properties only, and no token is required.
		return configuration.getPropertiesPublic();
	}

	@Override
	public Response<Properties> getDefaults(String sessionToken) {
		user(sessionToken);
		// Copied into a new Properties so the caller gets its own object.
		Properties defaults = new Properties();
		defaults.putAll(configuration.getDefaultProperties());
		return ok(defaults);
	}

	@Override
	public List<CategoryStatus> getConfigurationStatus(String sessionToken) {
		// Reading and changing configuration categories needs configuration_all.
		user(sessionToken, Operation.configuration_all);
		return configurationManager.getConfigurationStatus();
	}

	@Override
	public Response<CategoryStatus> updateConfigurationCategory(String sessionToken, ConfigurationCategoryType categoryType, List<CommentedProperty> properties) {
		user(sessionToken, Operation.configuration_all);
		return configurationManager.updateCategory(categoryType, properties);
	}

	@Override
	public Response<CategoryStatus> updateConfigurationCategoryStatus(String sessionToken, ConfigurationCategoryType categoryType) {
		user(sessionToken, Operation.configuration_all);
		return configurationManager.updateCategoryStatus(categoryType);
	}

	@Override
	public Response<CloverServerConfiguration> getServerConfiguration(String sessionToken, ConfigurationExportOptions exportOptions) {
		// Export needs server_config_export and receives the user; import needs
		// server_config_import.
		User user = user(sessionToken, Operation.server_config_export);
		return serverConfigurationImportExport.getServerConfiguration(user, exportOptions);
	}

	@Override
	public Response<ConfigurationImportRecord> applyServerConfiguration(String sessionToken, CloverServerConfiguration cloverServerConfiguration, ConfigurationImportOptions importOptions) {
		user(sessionToken, Operation.server_config_import);
		return serverConfigurationImportExport.applyServerConfiguration(cloverServerConfiguration, importOptions);
	}

	@Override
	public TextMessageResolver getTextMessageResolver() {
		// Adapts the Spring MessageSource: the first form throws when the key is unknown, the
		// second falls back to the given default text.
		return new TextMessageResolver() {
			@Override
			public String getMessage(String key, Object[] params, Locale locale) {
				return messageSource.getMessage(key, params, locale);
			}

			@Override
			public String getMessage(String key, Object[] params, String defaultMessage, Locale locale) {
				return messageSource.getMessage(key, params, defaultMessage, locale);
			}
		};
	}

	@Override
	public Response<Object> resetCaches(String sessionToken) {
		user(sessionToken, Operation.reset_caches);
		// Resets the general cache and then the sandbox manager's caches, in that order.
		cache.reset(true);
		sandboxManager.invalidateCaches();
		return new Response<>();
	}

	// ---------------------------------------------------------------- licence

	@Override
	public Response<Object> reloadLicense(String sessionToken) {
		// Reloading needs license_reload; storing and removing licences need license_upload.
		user(sessionToken, Operation.license_reload);
		return licenseManager.reloadAllNodesLicense();
	}

	@Override
	public Response<LicenseDescriptor> storeLicense(String sessionToken, CloverLicense offlineLicense, boolean overwrite) {
		user(sessionToken, Operation.license_upload);
		return licenseManager.storeLicense(offlineLicense, overwrite);
	}

	@Override
	public Response<LicenseDescriptor> removeLicense(String sessionToken, long id) {
		user(sessionToken, Operation.license_upload);
		return licenseManager.removeLicense(id);
	}

	/** Used by the installer (no session yet): deletes all stored licences and reloads them on all nodes. */
	@Override
	public Response<Object> deleteAllLicenses() {
		// No token is taken; the manager deletes the licences and reloads them on every node.
		return licenseManager.deleteAllLicensesAndReloadNodes();
	}

	@Override
	public void checkDataManagerLicenseSeats() {
		// No token is taken; only the licence's data manager seat check runs.
		licenseManager.checkDataManagerUsers();
	}

	// ---------------------------------------------------------------- suspension

	@Override
	public Response<Object> suspend(String sessionToken, SuspendCommand command) {
		// The operation required depends on what the command names; suspendOperation chooses it.
		return suspensionManager.suspend(user(sessionToken, suspendOperation(command)), command);
	}

	@Override
	public Response<Object> resume(String sessionToken, SuspendCommand command) {
		return suspensionManager.resume(user(sessionToken, suspendOperation(command)), command);
	}

	/** @return the operation needed to suspend or resume what the command names */
	private static Operation suspendOperation(SuspendCommand command) {
		// A sandbox code wins; a node id without the all-nodes flag means one node; anything else
		// suspends the whole server. Node n1 with all nodes false needs suspend_cluster_node, with
		// all nodes true suspend_server.
		if (command.getSandboxCode() != null) {
			return Operation.suspend_sandbox;
		}
		if (command.getClusterNodeId() != null && !command.isAllNodes()) {
			return Operation.suspend_cluster_node;
		}
		return Operation.suspend_server;
	}

	// ---------------------------------------------------------------- cluster and node status

	@Override
	public Collection<String> getNodeIds() {
		// Ids of the known nodes; a server with an empty node list still reports its own id, so
		// the result is never empty.
		List<String> ids = new ArrayList<>();
		for (NodeInfo node : clusterInfoGatherer.getNodesInfoList()) {
			ids.add(node.getNodeId());
		}
		if (ids.isEmpty()) {
			ids.add(clusterInfoGatherer.getNodeId());
		}
		return ids;
	}

	@Override
	public LocalInternalStatus getLocalInternalStatus() {
		// No token is taken; the status is assembled from the cluster info gatherer alone.
		LocalInternalStatus status = new LocalInternalStatus();
		status.setClusterNodeId(clusterInfoGatherer.getNodeId());
		status.setClusterGroupName(clusterInfoGatherer.getClusterGroupName());
		status.setLocalNodeInfo(clusterInfoGatherer.getCurrentNodeInfo());
		status.setClusterNodesInfoList(new ArrayList<>(clusterInfoGatherer.getNodesInfoList()));
		status.setPartitioningEnabled(clusterInfoGatherer.isPartitioningEnabled());
		status.setNodeRun(clusterInfoGatherer.getNodeRun());
		return status;
	}

	/** Asks every accessible node for its state (synchronously) and lists the running jobs. */
	@Override
	public ClusterInternalStatus getClusterInternalStatus() {
		// Asks the nodes, passing true, and stores the result as the new cached status, which the
		// cached getter then returns.
		ClusterInternalStatus status = clusterInternalStatus(clusterInfoGatherer.getAllAccessibleNodesInfo(true));
		cachedClusterInternalStatus = status;
		return status;
	}

	/** @return the state of the nodes as last gathered (no calls to the nodes) */
	@Override
	public ClusterInternalStatus getCachedClusterInternalStatus() {
		// Read once into a local so a concurrent refresh cannot change it between the check and
		// the return; only when nothing is cached is it gathered, passing false.
		ClusterInternalStatus cached = cachedClusterInternalStatus;
		if (cached == null) {
			cached = clusterInternalStatus(clusterInfoGatherer.getAllAccessibleNodesInfo(false));
			cachedClusterInternalStatus = cached;
		}
		return cached;
	}

	private ClusterInternalStatus clusterInternalStatus(List<NodeInfoHolder> nodes) {
		ClusterInternalStatus status = new ClusterInternalStatus();
		status.setClusterNodeId(clusterInfoGatherer.getNodeId());
		status.setClusterNodes(nodes);
		// The running jobs come from the execution manager, alongside the nodes given.
		status.setRunningJobsList(executionManager.getRunningJobsInfo());
		return status;
	}

	@Override
	public int findNodeStatusesCount(String sessionToken, NodeStatusFilter filter) {
		// Node status queries need the monitoring section operation.
		user(sessionToken, Operation.monitoring_section);
		return persistenceService.findNodeStatusesCount(filter);
	}

	@Override
	public List<NodeStatus> findNodeStatuses(String sessionToken, NodeStatusFilter filter, NodeStatusOrder order, int offset, int numRows) {
		user(sessionToken, Operation.monitoring_section);
		return persistenceService.findNodeStatuses(filter, order, offset, limit(numRows), true);
	}

	@Override
	public Response<NodeStatus> findNodeStatusById(String sessionToken, Long nodeStatusId) {
		user(sessionToken, Operation.monitoring_section);
		NodeStatus status = persistenceService.findNodeStatusById(nodeStatusId);
		return status != null ? ok(status) : error("Node status " + nodeStatusId + " not found");
	}

	@Override
	public int findNodeStatusIndex(String sessionToken, NodeStatusFilter filter, NodeStatusOrder order, Long nodeStatusId) {
		user(sessionToken, Operation.monitoring_section);
		return persistenceService.findNodeStatusIndex(filter, order, nodeStatusId);
	}

	/** @return true when this node is neither stopped nor suspended */
	@Override
	public Response<Boolean> isNodeHealthy() {
		// No token is taken: healthy means the status manager does not report stopped and this
		// node is not suspended.
		return ok(!nodeStatusManager.isStatusStopped() && !suspensionManager.isSuspendedNode());
	}

	// ---------------------------------------------------------------- logs, diagnostics

	@Override
	public Response<String> getLogTail(String sessionToken, LogFilter filter) {
		// Log tails and their sizes need the monitoring section operation.
		user(sessionToken, Operation.monitoring_section);
		return logsCollector.getLogTail(filter);
	}

	@Override
	public Response<Object> setLogTailSize(String sessionToken, LogFilter logFilter, int tailSize) {
		user(sessionToken, Operation.monitoring_section);
		return logsCollector.setSize(logFilter, tailSize);
	}

	@Override
	public Response<Integer> getLogTailSize(String sessionToken, LogFilter filter) {
		user(sessionToken, Operation.monitoring_section);
		Response<Integer> response = logsCollector.getSize(filter);
		if (response.getBean() == null) {
			// no size for a log without its collector (the collector's message says why): 0, as
			// for a node that cannot be asked; the callers read the size
			response.setBean(0);
		}
		return response;
	}

	@Override
	public Response<File> collectSupportPackage(String sessionToken, SupportPackageOptions options) {
		user(sessionToken, Operation.monitoring_section);
		// Support packages need the monitoring section; the cluster variant also hands the user to
		// the provider.
		return diagnosticInformationProvider.collectSupportPackage(options);
	}

	@Override
	public Response<File> collectClusterSupportPackages(String sessionToken, SupportPackageOptions options) {
		User user = user(sessionToken, Operation.monitoring_section);
		return diagnosticInformationProvider.collectClusterSupportPackages(options, user);
	}

	// ---------------------------------------------------------------- workers

	@Override
	public Response<WorkerLifeCycleImpl.WorkerState> startWorker(String sessionToken, String nodeId, long workerId) {
		// Any failure of the proxy call becomes an error response rather than an exception.
		user(sessionToken, Operation.monitoring_section);
		try {
			return ok(clusterProxy.startWorker(nodeId, workerId));
		} catch (Exception e) {
			return error(e);
		}
	}

	@Override
	public Response<WorkerLifeCycleImpl.WorkerState> restartWorker(String sessionToken, String nodeId, long workerId) {
		user(sessionToken, Operation.monitoring_section);
		try {
			// For this node the local manager's stopWorker state is returned; other nodes are
			// asked through the proxy.
			if (isThisNode(nodeId)) {
				// what the node API does on the node: the worker restarts when idle
				return ok(workerManager.stopWorker(workerId));
			}
			return ok(clusterProxy.restartWorker(nodeId, workerId));
		} catch (Exception e) {
			return error(e);
		}
	}

	@Override
	public Response<WorkerLifeCycleImpl.WorkerState> restartWorkerNow(String sessionToken, String nodeId, long workerId) {
		User user = user(sessionToken, Operation.monitoring_section);
		try {
			// For this node the local manager creates the worker of that id for the user; other
			// nodes are asked through the proxy.
			if (isThisNode(nodeId)) {
				return ok(workerManager.createWorker(workerId, user));
			}
			return ok(clusterProxy.restartWorkerNow(nodeId, workerId, user));
		} catch (Exception e) {
			return error(e);
		}
	}

	/** @return true for this node's id (and for none given) */
	private boolean isThisNode(String nodeId) {
		// A null node id counts as this node, so restartWorker without an id acts locally.
		return nodeId == null || nodeId.equals(clusterInfoGatherer.getNodeId());
	}

	/** @return the workers of this node */
	@Override
	public Response<List<WorkerNodeStatus>> getWorkerNodeStatuses(String sessionToken) {
		user(sessionToken, Operation.monitoring_section);
		// Statuses of this node's workers, tagged with its id.
		return ok(WorkerNodeStatus.create(workerManager.getWorkerStatuses(), clusterInfoGatherer.getNodeId()));
	}

	// ---------------------------------------------------------------- messages

	@Override
	public Response<Object> dismissMessage(String sessionToken, Message message) {
		// Dismissed messages need only a valid token.
		user(sessionToken);
		dismissedMessagesManager.addDismissedMessageId(message);
		return new Response<>();
	}

	@Override
	public Response<List<Message>> filterDismissedMessages(String sessionToken, List<Message> messages) {
		user(sessionToken);
		return ok(dismissedMessagesManager.filterDismissedMessages(messages));
	}

	@Override
	public Response<Object> removeDismissedMessagesForModule(String sessionToken, String moduleName, String dismissedMessageId) {
		user(sessionToken);
		dismissedMessagesManager.removeDismissedMessagesForModule(dismissedMessageId, moduleName);
		return new Response<>();
	}

	@Override
	public Response<Object> clearDismissedMessages(String sessionToken) {
		user(sessionToken);
		dismissedMessagesManager.clearDismissedMessages();
		return new Response<>();
	}


	// ---------------------------------------------------------------- libraries

	@Override
	public Response<List<Library>> getLibraries(String sessionToken) {
		// Libraries without a sandbox are always listed; the others only with read permission.
		User user = user(sessionToken);
		List<Library> libraries = new ArrayList<>();
		for (Library library : libraryManager.findLibraries()) {
			if (library.getSandbox() == null || security.hasSandboxPermission(PermissionType.read, user, library.getSandbox())) {
				libraries.add(library);
			}
		}
		return ok(libraries);
	}

	@Override
	public Response<Library> getLibraryBySandboxCode(String sessionToken, String sandboxCode) throws SandboxSecurityException {
		User user = user(sessionToken);
		// An unknown code is answered with an error before the permission check, which throws for
		// a known but unreadable sandbox; a readable sandbox that is no library also gives not
		// found.
		if (sandboxManager.getCachedSandboxByCode(sandboxCode) == null) {
			return error("Library '" + sandboxCode + "' not found");
		}
		sandbox(user, sandboxCode, PermissionType.read);
		Library library = libraryManager.findLibraryBySandboxCode(sandboxCode);
		return library != null ? ok(library) : error("Library '" + sandboxCode + "' not found");
	}

	@Override
	public boolean isLibraryCreatePermissions(String spyUser) {
		// Creating libraries needs libraries_administration only.
		return security.hasOperation(user(spyUser), Operation.libraries_administration);
	}

	@Override
	public boolean isLibraryDeletePermissions(String spyUser, Library library) {
		User user = user(spyUser);
		// Deletion needs library administration and, for a library with a sandbox, write on it.
		return security.hasOperation(user, Operation.libraries_administration)
				&& (library.getSandbox() == null || security.hasSandboxPermission(PermissionType.write, user, library.getSandbox()));
	}

	@Override
	public boolean isLibraryUpdatePermissions(String spyUser, Library library) {
		// Updating uses the same rule as deletion.
		return isLibraryDeletePermissions(spyUser, library);
	}

	/** @return the library's sandbox, after checking library administration and write permission */
	private User libraryAdmin(String sessionToken, Sandbox library) {
		// A null library skips the write check, leaving only the operation.
		User user = user(sessionToken, Operation.libraries_administration);
		if (library != null) {
			sandbox(user, library.getCode(), PermissionType.write);
		}
		return user;
	}

	/** Deletes the library; with the flag (as with deleteSandbox) its files go too. */
	@Override
	public Response<Object> deleteLibrary(String sessionToken, Sandbox sandbox, boolean changeParentClassLoader) {
		libraryAdmin(sessionToken, sandbox);
		return libraryManager.deleteLibrary(sandbox, changeParentClassLoader);
	}

	@Override
	public Response<Sandbox> updateLibrary(String user, Sandbox sandbox) throws CloverSecurityException, UnsupportedOperationException {
		libraryAdmin(user, sandbox);
		// Listeners are notified after the update whatever its outcome.
		Response<Sandbox> response = sandboxManager.updateSandbox(sandbox);
		libraryManager.notifyLibraryListeners(sandbox);
		return response;
	}

	@Override
	public Response<Sandbox> setLibrarySuspend(String user, Sandbox sandbox, boolean suspend) throws CloverSecurityException {
		User caller = libraryAdmin(user, sandbox);
		// Also needs suspend_sandbox; the command targets the library's code.
		security.checkOperation(caller, Operation.suspend_sandbox);
		SuspendCommand command = SuspendCommand.createCommandSandbox(sandbox.getCode(), true);
		Response<Object> result = suspend ? suspensionManager.suspend(caller, command) : suspensionManager.resume(caller, command);
		libraryManager.notifyLibraryListeners(sandbox);
		// The bean is the sandbox read again from the cache after the change, with the suspend or
		// resume messages attached.
		Response<Sandbox> response = new Response<>(sandboxManager.getCachedSandboxByCode(sandbox.getCode()));
		response.addMessages(result);
		return response;
	}

	@Override
	public Response<Void> saveLibraryConfiguration(String spyUser, Sandbox sandbox, EditableLibraryConfiguration configuration) throws CloverSecurityException {
		User user = libraryAdmin(spyUser, sandbox);
		// The manager receives the user with the library and its configuration.
		return libraryManager.saveLibraryConfiguration(user, sandbox, configuration);
	}

	@Override
	public Response<Void> saveLibraryDataConnectors(String spyUser, DataConnectors dataConnectors, Sandbox sandbox) throws CloverSecurityException {
		User user = libraryAdmin(spyUser, sandbox);
		return libraryManager.saveDataConnectors(user, dataConnectors, sandbox);
	}

	@Override
	public Response<LibraryUpload> uploadLibrary(String spyUser, InputStream fileUploadStream) throws CloverSecurityException {
		// Uploads and installs need libraries_administration; the manager receives the user.
		return libraryManager.getLibraryUpload(user(spyUser, Operation.libraries_administration), fileUploadStream);
	}

	/** Installs the library the Designer sends, enabled, in one step. */
	@Override
	public Response<LibraryUpload> uploadLibraryFromDesigner(String spyUser, InputStream libraryContentStream) throws CloverSecurityException {
		return libraryManager.createLibraryFromClibFile(user(spyUser, Operation.libraries_administration), libraryContentStream, true);
	}

	@Override
	public Response<LibraryUpload> installLibrary(String spyUser, LibraryUpload workspaceLibrary, LibraryItem installOptions, boolean overwrite) throws CloverSecurityException {
		return libraryManager.createLibraryFromClibFile(user(spyUser, Operation.libraries_administration), workspaceLibrary, installOptions, overwrite);
	}

	@Override
	public Response<Library> addHealthCheckSchedule(String spyUser, Library library) throws CloverSecurityException {
		User user = libraryAdmin(spyUser, library.getSandbox());
		// Adding a health check schedule also needs scheduling_create.
		security.checkOperation(user, Operation.scheduling_create);
		return scheduleManager.createHealthCheckSchedule(user, library);
	}

	/** Fires the health check schedule of the library now. */
	@Override
	public Response<Schedule> fireHealthCheckSchedule(String spyUser, String sandboxCode, boolean libraryDevelopment) throws CloverSecurityException {
		// Execute on the library is always required; scheduling_edit is required only outside
		// library development.
		User user = user(spyUser);
		Sandbox sandbox = sandbox(user, sandboxCode, PermissionType.execute);
		if (!libraryDevelopment) {
			security.checkOperation(user, Operation.scheduling_edit);
		}
		// A library without a health check schedule id gets an error response.
		Long scheduleId = sandbox.getHealthCheckScheduleId();
		if (scheduleId == null) {
			return error("Library '" + sandboxCode + "' has no health check schedule");
		}
		// Fired through the same listener as a manual schedule firing, by the stored schedule id.
		return scheduleTriggerListener.fireScheduleEventAndUpdateScheduleState(scheduleId, true);
	}

	@Override
	public Response<SandboxItem[]> getPublicLibraryFiles(String spyUser, String sandboxCode, String... extensions) {
		// Same as getSandboxFiles, with its read check.
		return getSandboxFiles(spyUser, sandboxCode, extensions);
	}

	@Override
	public Response<Object> validateLibraryRepositoryUrl(String spyUser, LibraryRepository url) {
		// Changing repositories needs libraries_administration.
		user(spyUser, Operation.libraries_administration);
		return libraryManager.validateLibraryRepository(url);
	}

	@Override
	public Response<LibraryRepository> createLibraryRepository(String spyUser, LibraryRepository url) {
		user(spyUser, Operation.libraries_administration);
		return libraryManager.createLibraryRepository(url);
	}

	@Override
	public Response<LibraryRepository> updateLibraryRepository(String spyUser, LibraryRepository repository) {
		user(spyUser, Operation.libraries_administration);
		return libraryManager.updateLibraryRepository(repository);
	}

	@Override
	public Response<Object> deleteLibraryRepository(String spyUser, long id) {
		user(spyUser, Operation.libraries_administration);
		return libraryManager.deleteLibraryRepository(id);
	}

	@Override
	public Response<List<LibraryRepository>> getLibraryRepositories(String spyUser) {
		// Listing repositories needs only a valid token.
		user(spyUser);
		return libraryManager.getLibraryRepositories();
	}

	// ---------------------------------------------------------------- temp spaces

	@Override
	public Response<Boolean> createTempSpace(String sessionToken, ServerTempSpace tempSpace) {
		// Every temp space call needs temp_space_management.
		user(sessionToken, Operation.temp_space_management);
		return tempSpaceManager.createTempSpace(tempSpace);
	}

	/**
	 * @param force delete even when finished jobs still use it
	 * @param deleteFromDatabase false only checks that the temp space can be deleted
	 */
	@Override
	public Response<Boolean> deleteTempSpace(String sessionToken, ServerTempSpace tempSpace, boolean force, boolean deleteFiles, boolean deleteFromDatabase) throws TempspaceUsedException {
		user(sessionToken, Operation.temp_space_management);
		// The negation is passed, so deleteFromDatabase false reaches the manager as true; force
		// and deleteFiles also follow in a different order than in this method.
		return tempSpaceManager.deleteTempSpace(tempSpace, !deleteFromDatabase, force, deleteFiles);
	}

	@Override
	public Response<Boolean> disableTempSpace(String sessionToken, ServerTempSpace tempSpace) {
		user(sessionToken, Operation.temp_space_management);
		return tempSpaceManager.disableTempSpace(tempSpace);
	}

	@Override
	public Response<Boolean> enableTempSpace(String sessionToken, ServerTempSpace tempSpace) {
		user(sessionToken, Operation.temp_space_management);
		return tempSpaceManager.enableTempSpace(tempSpace);
	}

	@Override
	public List<TempSpaceInfo> getAllTempSpaces(String sessionToken) {
		user(sessionToken, Operation.temp_space_management);
		return tempSpaceManager.allTempSpacesInfo();
	}

	@Override
	public Response<Collection<Long>> getRunIdsUsingTempSpace(String sessionToken, ServerTempSpace tempSpace) {
		user(sessionToken, Operation.temp_space_management);
		return tempSpaceManager.getRunIdsUsingTempSpace(tempSpace);
	}

	// ---------------------------------------------------------------- secure parameters

	@Override
	public Response<Boolean> isSecureParamPasswdAvailable(String sessionToken) {
		user(sessionToken);
		// Any valid token may ask whether secure parameters are available.
		return secureParamEncryptor.isSecureParamFunctionalityAvailable();
	}

	@Override
	public Response<Boolean> isSecureMasterPasswordSet(String sessionToken) {
		user(sessionToken, Operation.secure_params_admin);
		return secureParamEncryptor.isMasterPasswordSet();
	}

	/** Sets the master password of secure parameters; the bean is a confirmation text. */
	@Override
	public Response<String> updateSecureParamPasswd(String sessionToken, String newPassword) {
		user(sessionToken, Operation.secure_params_admin);
		try {
			// A failure to set the password becomes an error response; on success the bean is a
			// fixed confirmation text.
			secureParamEncryptor.setMasterPassword(newPassword);
		} catch (CloverServerException e) {
			return error(e);
		}
		return ok("The master password has been set");
	}

	@Override
	public Response<Object> clearSecureParamPasswd(String sessionToken) {
		user(sessionToken, Operation.secure_params_admin);
		// Clearing the master password needs secure_params_admin.
		secureParamEncryptor.clearMasterPassword();
		return new Response<>();
	}

	@Override
	public Response<String> encryptText(String sessionToken, String text) {
		// Encrypting needs only secure_params; decrypting needs secure_params_admin.
		user(sessionToken, Operation.secure_params);
		try {
			return ok(secureParamEncryptor.encrypt(text));
		} catch (CloverServerException e) {
			return error(e);
		}
	}

	@Override
	public Response<String> decryptText(String sessionToken, String text) {
		user(sessionToken, Operation.secure_params_admin);
		try {
			return ok(secureParamEncryptor.decrypt(text));
		} catch (CloverServerException e) {
			return error(e);
		}
	}

	// ---------------------------------------------------------------- health configurations

	@Override
	public Response<HealthConfiguration> findHealthConfigurationById(String spyUser, Long propertySetId) {
		user(spyUser);
		// Any valid token may read a health configuration; an unknown id becomes an error
		// response.
		HealthConfiguration configuration = persistenceService.findHealthConfigurationById(propertySetId);
		return configuration != null ? ok(configuration) : error("Health configuration " + propertySetId + " not found");
	}

	@Override
	public Response<HealthConfiguration> updateHealthConfiguration(String sessionToken, HealthConfiguration configuration) {
		// Changing health configurations needs full dashboard access.
		user(sessionToken, Operation.operations_dashboard_full_access);
		// validates, saves and resets the caches of the schedules, listeners and data services that use it
		return healthConfigurationManager.updateHealthConfiguration(configuration);
	}

	// ---------------------------------------------------------------- dashboards and monitors

	private MonitorWrapper wrap(Monitor monitor) {
		// Adds the last error of each schedule, listener and data service the monitor watches,
		// keyed by their ids.
		MonitorWrapper wrapper = new MonitorWrapper(monitor);
		for (Schedule schedule : monitor.getSchedules()) {
			wrapper.addScheduleErrorMessage(schedule.getId(), scheduleManager.getScheduleLastErrorMessage(schedule));
		}
		for (AbstractEventListener listener : monitor.getListeners()) {
			wrapper.addListenerErrorMessage(listener.getId(), eventListenerManager.getListenerLastErrorMessage(listener));
		}
		for (DataServiceJob job : monitor.getDataServices()) {
			wrapper.addDataServiceErrorMessage(job.getId(), dataServiceJobManager.getLastError(job));
		}
		return wrapper;
	}

	private User dashboardRead(String sessionToken) {
		// Full access includes reading; otherwise the read-only dashboard operation is required.
		User user = user(sessionToken);
		if (!security.hasOperation(user, Operation.operations_dashboard_full_access)) {
			security.checkOperation(user, Operation.operations_dashboard_read_only);
		}
		return user;
	}

	/** @throws DashboardException when the monitor operation failed */
	private static void monitorOrThrow(Response<Monitor> response) throws DashboardException {
		// A missing bean counts as failure even when the response is ok; the first error's text,
		// or Monitor not found when there is none, becomes the message.
		if (!response.isOk() || response.getBean() == null) {
			Message error = response.getErrorMessages().isEmpty() ? null : response.getErrorMessages().get(0);
			throw new DashboardException(error == null ? "Monitor not found" : Msg.getPlainMsg(error));
		}
	}

	@Override
	public MonitorWrapper createMonitor(String spyUser, Monitor monitor) throws DashboardException {
		// The dashboards cache is reset only after a successful create.
		user(spyUser, Operation.operations_dashboard_full_access);
		Response<Monitor> response = monitorManager.createMonitor(monitor);
		monitorOrThrow(response);
		monitorsChanged();
		return wrap(response.getBean());
	}

	@Override
	public MonitorWrapper deleteMonitor(String user, long dashboardId, long monitorId) throws CloverServerException {
		user(user, Operation.operations_dashboard_full_access);
		// Only a monitor of this dashboard is deleted; any mismatch returns null.
		Monitor monitor = monitorOfDashboard(dashboardId, monitorId);
		if (monitor == null) {
			return null;
		}
		Response<Monitor> response = monitorManager.deleteMonitor(monitor);
		throwOnError(response);
		monitorsChanged();
		// The returned wrapper is built from the deleted monitor, without error messages.
		return new MonitorWrapper(monitor);
	}

	@Override
	public MonitorWrapper updateMonitor(String spyUser, Monitor monitor) throws DashboardException {
		user(spyUser, Operation.operations_dashboard_full_access);
		// null for an unknown monitor: its callers answer their own "not found"
		if (monitorManager.getMonitor(monitor.getId()).getBean() == null) {
			return null;
		}
		// Only a successful update resets the dashboards cache.
		Response<Monitor> response = monitorManager.updateMonitor(monitor);
		monitorOrThrow(response);
		monitorsChanged();
		return wrap(response.getBean());
	}

	/**
	 * The monitors are cached with their dashboards, and no lifecycle handler of monitors resets
	 * that cache (the dashboards' handler takes dashboards only): a monitor change resets it here.
	 */
	private void monitorsChanged() {
		// Passes true to the cache's dashboards reset.
		cache.resetDashboardsCache(true);
	}

	@Override
	public MonitorWrapper findMonitor(String user, long dashboardId, long monitorId) throws CloverServerException {
		// Reading a monitor needs dashboard read rights.
		dashboardRead(user);
		Monitor monitor = monitorOfDashboard(dashboardId, monitorId);
		return monitor == null ? null : wrap(monitor);
	}

	/** @return the monitor of the dashboard, null when the dashboard has no such monitor (its callers answer their own "not found") */
	private Monitor monitorOfDashboard(long dashboardId, long monitorId) {
		// Also null when the monitor belongs to another dashboard: monitor 5 of dashboard 2 asked
		// under dashboard 3 gives null.
		Response<Monitor> response = monitorManager.getMonitor(monitorId);
		Monitor monitor = response.getBean();
		if (monitor == null || monitor.getDashboard() == null || monitor.getDashboard().getId() != dashboardId) {
			return null;
		}
		return monitor;
	}

	@Override
	public List<MonitorWrapper> findMonitors(String spyUser, long dashboardId) throws CloverServerException {
		dashboardRead(spyUser);
		// null for an unknown dashboard, as its callers expect
		if (findDashboard(spyUser, dashboardId) == null) {
			return null;
		}
		// A failed listing throws; otherwise each monitor is wrapped with its error messages.
		Response<List<Monitor>> response = monitorManager.getMonitorsInDashboard(dashboardId);
		throwOnError(response);
		List<MonitorWrapper> monitors = new ArrayList<>();
		for (Monitor monitor : response.getBean()) {
			monitors.add(wrap(monitor));
		}
		return monitors;
	}

	private Dashboard findDashboardById(long dashboardId) {
		// Scans all dashboards for the id; none matching throws DashboardNotFoundException.
		for (Dashboard dashboard : persistenceService.findDashboards()) {
			if (dashboard.getId() == dashboardId) {
				return dashboard;
			}
		}
		throw new DashboardNotFoundException("Dashboard " + dashboardId + " not found");
	}

	@Override
	public Dashboard createDashboard(String spyUser, Dashboard dashboard) throws DashboardException {
		user(spyUser, Operation.operations_dashboard_full_access);
		// Creating dashboards needs full dashboard access.
		return persistenceService.createDashboard(dashboard);
	}

	@Override
	public Dashboard updateDashboard(String spyUser, Dashboard dashboard) throws DashboardException {
		user(spyUser, Operation.operations_dashboard_full_access);
		// Only checks that the dashboard exists; the caller's object is what gets saved.
		findDashboardById(dashboard.getId());
		return persistenceService.updateDashboard(dashboard);
	}

	@Override
	public Dashboard deleteDashboard(String spyUser, long id) throws DashboardException {
		user(spyUser, Operation.operations_dashboard_full_access);
		// null for an unknown dashboard, as its callers expect
		Dashboard dashboard = findDashboard(spyUser, id);
		if (dashboard != null) {
			// Deletes the stored dashboard found above, not the caller's id alone.
			persistenceService.deleteDashboard(dashboard);
		}
		return dashboard;
	}

	@Override
	public Dashboard findDashboard(String spyUser, long dashboardId) throws CloverServerException {
		dashboardRead(spyUser);
		// a lookup: its callers take null for a dashboard that does not exist
		try {
			return findDashboardById(dashboardId);
		} catch (DashboardNotFoundException e) {
			return null;
		}
	}

	@Override
	public List<Dashboard> findDashboards(String spyUser) throws CloverServerException {
		dashboardRead(spyUser);
		// All dashboards, for anyone with dashboard read rights.
		return persistenceService.findDashboards();
	}

	@Override
	public Dashboard copyDashboard(String sessionId, long dashboardId) throws CloverServerException {
		user(sessionId, Operation.operations_dashboard_full_access);
		// null for an unknown dashboard, as its callers expect
		if (findDashboard(sessionId, dashboardId) == null) {
			return null;
		}
		// The store copies the dashboard by id after it was found.
		return persistenceService.copyDashboard(dashboardId);
	}

	// ---------------------------------------------------------------- secret managers

	@Override
	public Response<List<SecretManager>> findSecretManagers(String spyUser, SecretManagerFilter filter, SecretManagerOrder order, int offset, int limit) {
		User user = user(spyUser);
		List<SecretManager> visible = new ArrayList<>();
		// Paging is applied in the store before the access filter, so a page can hold fewer
		// managers than asked: 10 fetched with 3 inaccessible returns 7.
		for (SecretManager manager : persistenceService.findSecretManagers(filter, order, offset, limit(limit))) {
			if (canUseSecretManager(user, manager)) {
				visible.add(manager);
			}
		}
		return ok(visible);
	}

	/**
	 * Turns the throwing access check into a yes or no answer.
	 */
	private boolean canUseSecretManager(User user, SecretManager manager) {
		try {
			security.checkSecretManagerAccess(user, manager.getName());
			return true;
		} catch (CloverSecurityException e) {
			return false;
		}
	}

	@Override
	public Response<List<SecretManager>> findSecretManagers(String spyUser, SecretManagerFilter filter, SecretManagerOrder order) {
		// FIRST_RECORD and ALL_RECORDS ask for everything; the limit helper turns ALL_RECORDS into
		// no limit.
		return findSecretManagers(spyUser, filter, order, FIRST_RECORD, ALL_RECORDS);
	}

	@Override
	public Response<List<SecretManager>> findSecretManagers(String spyUser) {
		return findSecretManagers(spyUser, new SecretManagerFilter(), null, FIRST_RECORD, ALL_RECORDS);
	}

	@Override
	public Response<SecretManager> findSecretManager(String spyUser, Long profileId) {
		// Searches only managers the user may access, so an existing but inaccessible id answers
		// not found; a null id never matches.
		for (SecretManager manager : findSecretManagers(spyUser).getBean()) {
			if (profileId != null && profileId == manager.getId()) {
				return ok(manager);
			}
		}
		return error("Secret manager " + profileId + " not found");
	}

	@Override
	public Response<Integer> findSecretManagersCount(String spyUser) {
		// Counts the accessible managers by listing them all.
		return ok(findSecretManagers(spyUser).getBean().size());
	}

	@Override
	public int findSecretManagerIndex(String user, SecretManagerFilter filter, SecretManagerOrder order, String search) {
		user(user);
		// Needs only a valid token.
		return persistenceService.findSecretManagerIndex(filter, order, search);
	}

	@Override
	public Response<SecretManager> createSecretManager(String spyUser, SecretManager secretManager) {
		// Creation needs secret_managers_unlimited; the caller becomes owner unless one is named.
		User user = user(spyUser, Operation.secret_managers_unlimited);
		if (secretManager.getOwner() == null) {
			secretManager.setOwner(user);
		}
		return ok(persistenceService.createSecretManager(secretManager));
	}

	@Override
	public Response<SecretManager> updateSecretManager(String spyUser, SecretManager secretManager) {
		User user = user(spyUser);
		// Changes need the permission on the manager's name; after a successful save the secret
		// cache is cleared.
		security.checkSecretManagerPermission(user, secretManager.getName());
		try {
			Response<SecretManager> response = ok(persistenceService.updateSecretManager(secretManager));
			secretResolver.clearCache();
			return response;
		} catch (com.tordarel.server.dao.EntityAlreadyDeletedException e) {
			// A manager deleted in the meantime gives an error response.
			return error(e);
		}
	}

	@Override
	public Response<Object> deleteSecretManager(String spyUser, SecretManager secretManager) {
		User user = user(spyUser);
		// The permission check on the name precedes deletion, and the secret cache is cleared
		// after it.
		security.checkSecretManagerPermission(user, secretManager.getName());
		persistenceService.deleteSecretManager(secretManager);
		secretResolver.clearCache();
		return new Response<>();
	}

	@Override
	public Response<Void> clearCachedSecrets(String spyUser) {
		user(spyUser, Operation.secret_managers_unlimited);
		// Clearing cached secrets needs secret_managers_unlimited.
		secretResolver.clearCache();
		return new Response<>();
	}

	@Override
	public Response<Boolean> validateSecretManager(String spyUser, SecretManager secretManager) {
		user(spyUser);
		// Any failure of validation becomes an error response whose bean is false; success gives
		// true.
		try {
			secretResolver.validateSecretManager(secretManager);
			return ok(true);
		} catch (Exception e) {
			Response<Boolean> response = error(e);
			response.setBean(false);
			return response;
		}
	}

	/** @return the secrets of the secret managers the user may use (the sandbox is the context the caller asks for, read permission checked) */
	@Override
	public Response<List<Secret>> getCachedSecrets(String spyUser, String sandboxCode) {
		User user = user(spyUser);
		// The sandbox code only adds a read check; the secrets listed are those of every manager
		// the user may access.
		if (sandboxCode != null) {
			sandbox(user, sandboxCode, PermissionType.read);
		}
		List<Secret> secrets = new ArrayList<>();
		for (SecretManager manager : findSecretManagers(spyUser).getBean()) {
			secrets.addAll(secretResolver.listSecrets(manager.getName()));
		}
		return ok(secrets);
	}

	/** @param name the secret manager; parameters the name of the secret in it */
	@Override
	public Response<Secret> getSecret(String sessionToken, String name, String parameters) {
		User user = user(sessionToken);
		// Access to the named manager is checked before the secret is fetched.
		security.checkSecretManagerAccess(user, name);
		return ok(secretResolver.getSecret(name, parameters));
	}


	// ---------------------------------------------------------------- checks, connections, metadata

	@Override
	public Response<ConfigurationStatus> getCheckConfigResult(String sessionToken, Sandbox sandbox, String graphUrl, String clientData) {
		User user = user(sessionToken);
		// Read on the stored sandbox of the caller's code is checked, and the stored sandbox is
		// passed on.
		return checkConfigManager.checkConfigDispatch(user, sandbox(user, sandbox.getCode(), PermissionType.read), graphUrl, clientData);
	}

	@Override
	public Response<Long> startCheckConfigOperation(String sessionToken, Sandbox sandbox, String graphUrl, String clientData) {
		User user = user(sessionToken);
		return checkConfigManager.startOperation(user, sandbox(user, sandbox.getCode(), PermissionType.read), graphUrl, clientData);
	}

	@Override
	public Response<CheckConfigurationOperationResult> getCheckConfigOperationResult(String sessionToken, long operationId, Long timeout) {
		// Result and abort calls need only a valid token.
		user(sessionToken);
		return checkConfigManager.getCheckResult(operationId, timeout);
	}

	@Override
	public Response<Object> abortCheckConfigOperation(String sessionToken, long operationId) {
		user(sessionToken);
		return checkConfigManager.abortOperation(operationId);
	}

	@Override
	public Response<Long> startValidateConnectionOperation(String sessionToken, Sandbox sandbox, String connectionPath, Properties clientData) {
		User user = user(sessionToken);
		// Read on the stored sandbox, then the connection check starts with the user and the
		// client data.
		return validateConnectionManager.startOperation(user, sandbox(user, sandbox.getCode(), PermissionType.read), connectionPath, clientData);
	}

	@Override
	public Response<ValidateConnectionStatus> getValidateConnectionOperationResult(String sessionToken, long operationId, Long timeout) {
		// The status is looked up by operation id, optionally waiting up to the timeout.
		user(sessionToken);
		return validateConnectionManager.getValidationStatus(operationId, timeout);
	}

	@Override
	public Response<Object> abortValidateConnectionOperation(String sessionToken, long operationId) {
		user(sessionToken);
		return validateConnectionManager.abortOperation(operationId);
	}

	@Override
	public Response<Map<String, String>> getGraphConnectionList(String sessionToken, String sandboxCode, String graphUrl, String connectionType) {
		User user = user(sessionToken);
		// Connection lookups need read on the sandbox; the user and code go to the connection
		// service.
		sandbox(user, sandboxCode, PermissionType.read);
		return validateConnectionManager.listConnectionNames(user, sandboxCode, graphUrl, connectionType);
	}

	@Override
	public Response<String> getConnectionName(String sessionToken, String sandboxCode, String graphUrl, String connectionId) {
		User user = user(sessionToken);
		sandbox(user, sandboxCode, PermissionType.read);
		return validateConnectionManager.getConnectionNameByKey(user, sandboxCode, graphUrl, connectionId);
	}

	/** @param connectionId the connection file (.cfg) in the sandbox */
	@Override
	public Response<String> getConnectionName(String sessionToken, String sandboxCode, String connectionId) {
		User user = user(sessionToken);
		sandbox(user, sandboxCode, PermissionType.read);
		return validateConnectionManager.getConnectionName(user, sandboxCode, connectionId);
	}

	/** @param connectionId the connection type whose connection files are listed */
	@Override
	public Response<List<String>> getSandboxConnectionFiles(String sessionToken, String sandboxCode, String connectionId) {
		User user = user(sessionToken);
		sandbox(user, sandboxCode, PermissionType.read);
		return validateConnectionManager.listConnectionConfigs(user, sandboxCode, connectionId);
	}

	/** A null connectionId lists all connections. */
	@Override
	public Response<List<OAuth2ConnectionInfo>> getGraphOAuth2ConnectionsList(String spyUser, String sandboxCode, String jobPath, String connectionId, boolean reload, boolean withConfig) throws SandboxSecurityException, SandboxNotFoundException {
		User user = user(spyUser);
		// Read on the sandbox, which the service receives resolved.
		Sandbox sandbox = sandbox(user, sandboxCode, PermissionType.read);
		return validateConnectionManager.listOAuth2Connections(user, sandbox, jobPath, connectionId, reload, withConfig);
	}

	@Override
	public Response<String> getGraphOAuth2ConnectionAuthUrl(String spyUser, String sandboxCode, String jobPath, String connectionId) {
		User user = user(spyUser);
		Sandbox sandbox = sandbox(user, sandboxCode, PermissionType.read);
		return validateConnectionManager.getAuthorizationUrlById(user, sandbox, jobPath, connectionId);
	}

	@Override
	public Response<String> getLibraryOAuth2ConnectionAuthUrl(String spyUser, String userId, OAuth2Connection connection) throws SandboxSecurityException, SandboxNotFoundException {
		User user = user(spyUser);
		// the connection's job path is the sandbox URL of the library's job that defines it
		String libraryCode = sandboxManager.translateSandboxUriToStorageAndPath(java.net.URI.create(connection.getJobPath())).storage.getSandboxCode();
		// Read on the library named by the connection's job path is checked before the address is
		// built.
		Sandbox sandbox = sandbox(user, libraryCode, PermissionType.read);
		return validateConnectionManager.getAuthorizationUrl(user, sandbox, connection);
	}

	@Override
	public Response<String> generateOAuth2AuthorizationUrl(String sessionToken, String connectionID, Properties clientData) {
		user(sessionToken);
		try {
			// A NoSuchAlgorithmException from the manager becomes an error response.
			return ok(oauth2Manager.generateAuthorizationUrl(connectionID, clientData));
		} catch (java.security.NoSuchAlgorithmException e) {
			return error(e);
		}
	}

	@Override
	public Response<OAuth2ConnectionStatus> isOAuth2ConnectionAuthorized(String sessionToken, String connectionID, Properties clientData) {
		user(sessionToken);
		// Needs only a valid token.
		return ok(oauth2Manager.isConnectionAuthorized(connectionID, clientData));
	}

	@Override
	public Response<String> generateOAuth2DefaultRedirectUrl(String sessionToken) {
		user(sessionToken);
		return ok(oauth2Manager.generateDefaultRedirectUrl());
	}

	@Override
	public Response<Long> startPropagateMetadataOperation(String sessionToken, Sandbox sandbox, String graphUrl, String clientData) {
		// Uses the default job type.
		return startPropagateMetadataOperation(sessionToken, sandbox, graphUrl, clientData, JobType.DEFAULT);
	}

	/** @param clientData the content of the job (the Designer's unsaved state) */
	@Override
	public Response<Long> startPropagateMetadataOperation(String sessionToken, Sandbox sandbox, String graphUrl, String clientData, JobType jobType) {
		User user = user(sessionToken);
		// Read on the stored sandbox; the client data and job type travel as one propagation
		// request.
		return metadataPropagationManager.startOperation(user, sandbox(user, sandbox.getCode(), PermissionType.read), graphUrl,
				new com.tordarel.server.execution.PropagationRequest(clientData, jobType));
	}

	@Override
	public Response<AsyncOperationResult<MetadataPropagationResult>> getPropagateMetadataOperationResult(String sessionToken, long operationId, Long timeout) {
		user(sessionToken);
		// Results and aborts need only a valid token.
		return metadataPropagationManager.getOperationResult2(operationId, timeout);
	}

	@Override
	public Response<Object> abortPropagateMetadataOperation(String sessionToken, long operationId) {
		user(sessionToken);
		return metadataPropagationManager.abortOperation(operationId);
	}

	@Override
	public Response<MetadataPropagationResult> getMetadataPropagationResult(String sessionToken, Sandbox sandbox, String graphUrl, String clientData) {
		User user = user(sessionToken);
		// Read on the stored sandbox before the registry propagates metadata for the job.
		return localExecutionManager.getMetadataPropagationResult(user, sandbox(user, sandbox.getCode(), PermissionType.read), graphUrl, clientData);
	}

	/**
	 * Arguments as the callers (SOAP fetchJndiTree) pass them: the JNDI context to start at, the
	 * sandbox and the job whose configuration decides where the tree is read, one level only.
	 */
	@Override
	public Response<JndiNode> fetchJndiTree(String sessionToken, String startingContext, String sandboxCode, String jobFile, boolean singleDepth) {
		User user = user(sessionToken);
		// Read on the sandbox before the JNDI tree is read.
		return localExecutionManager.fetchJndiTree(startingContext, sandbox(user, sandboxCode, PermissionType.read), jobFile, singleDepth);
	}

	@Override
	public TransformationPlan2 analyseGraph(String sessionToken, String sandboxCode, String graphUrl) {
		User user = user(sessionToken);
		// Read on the sandbox is enough for the analysis.
		return transformationAnalyser.createPlanForSandbox(user, sandbox(user, sandboxCode, PermissionType.read), graphUrl, true);
	}

	// ---------------------------------------------------------------- edge debugging, data views

	@Override
	public Response<InputStream> getEdgeDebugData(String sessionToken, EdgeDebugOptions options) {
		// No check here beyond the token; the debugger receives the user with the options.
		return serverEdgeDebugger.getEdgeDebugData(user(sessionToken), options);
	}

	/** @param type the node whose debug files are listed (null: the node the job ran on) */
	@Override
	public List<EdgeDebugInfo> getEdgeDebugInfo(String sessionToken, long jobId, String type) {
		User user = user(sessionToken);
		// Unknown runs throw IllegalArgumentException; the read check follows for known ones.
		RunRecord record = executionManager.tryToFindRunRecord(jobId);
		if (record == null) {
			// the callers answer their "not found" for an IllegalArgumentException
			throw new IllegalArgumentException("Run " + jobId + " not found");
		}
		checkRunRead(user, record);
		return serverEdgeDebugger.listEdgeDebugInfo(record, type);
	}

	@Override
	public DataRecordMetadata getEdgeDebugMetadata(String sessionToken, EdgeDebugInfo info) {
		return serverEdgeDebugger.getEdgeMetadata(user(sessionToken), info);
	}

	@Override
	public Response<String> prepareDataView(String sessionToken, ViewDataOptions options) {
		User user = user(sessionToken);
		// Read on the options' sandbox before a component view is started; later calls take a view
		// id.
		sandbox(user, options.getSandbox().getCode(), PermissionType.read);
		return viewDataSupplier.startViewData(user, options, com.tordarel.server.worker.commons.debug.DataViewMode.COMPONENT_VIEW);
	}

	/** @param offset how long to wait for the records, in milliseconds (as the callers pass it) */
	@Override
	public Response<DataView> fetchDataView(String sessionToken, String viewId, int recordsCount, long offset) {
		user(sessionToken);
		// Fetching and disposing a view need only a valid token.
		return viewDataSupplier.fetchDataView(viewId, recordsCount, offset);
	}

	@Override
	public void disposeDataView(String sessionToken, String viewId) {
		viewDataSupplier.stopViewData(user(sessionToken), viewId);
	}

	@Override
	@Deprecated
	public void feedClusterDataStream(String sessionToken, long runId, long offset, String nodeId, OutputStream outputStream) throws InterruptedException {
		// Read is checked on the stored run before streaming.
		User user = user(sessionToken);
		checkRunRead(user, runRecord(runId));
		// Copies the run's log stream from the offset into the caller's stream; the input is
		// closed by try-with-resources, the output stays open.
		try (InputStream in = executionManager.getExecutionLogs(user, runId, offset)) {
			org.apache.commons.io.IOUtils.copy(in, outputStream);
		} catch (java.io.IOException e) {
			// I/O failures become CloverServerException; the node id appears only in its message.
			throw new CloverServerException("Cannot stream the data of run " + runId + " from node " + nodeId, e);
		}
	}

	// ---------------------------------------------------------------- data manager lookups

	/** @param sessionId the session token */
	@Override
	public List<String> findLookupNames(String sessionId) {
		// Reading lookups needs data_sets_access and resetting the cache data_sets_manage; server
		// data-set administrators pass both.
		dataSetsUser(sessionId, Operation.data_sets_access);
		return referenceDataLookupService.getLookupNames();
	}

	@Override
	public ReferenceDataManagerCache.LookupTable getLookupContent(String sessionId, String lookupName) {
		dataSetsUser(sessionId, Operation.data_sets_access);
		return referenceDataLookupService.getLookupData(lookupName);
	}

	@Override
	public void resetLookupCache(String sessionId) {
		dataSetsUser(sessionId, Operation.data_sets_manage);
		referenceDataLookupService.invalidateCache();
	}


	// ---------------------------------------------------------------- data sets (data manager)

	/**
	 * Checks a Data Manager operation: the server's data-set administrators (data_sets_server_admin,
	 * which the administrators' group has) may perform every one of them.
	 */
	private void checkDataSets(User user, Operation operation) {
		// data_sets_server_admin stands in for every Data Manager operation.
		if (!security.hasOperation(user, Operation.data_sets_server_admin)) {
			security.checkOperation(user, operation);
		}
	}

	/** @return the user of the session token, after checking the Data Manager operation */
	private User dataSetsUser(String sessionToken, Operation operation) {
		User user = user(sessionToken);
		checkDataSets(user, operation);
		return user;
	}

	/** The user may access data sets, and the licence has a data manager seat for the user. */
	private User dataSetUser(String sessionToken) {
		// The seat check runs after the operation check, so an unauthorised user fails on
		// permissions first.
		User user = dataSetsUser(sessionToken, Operation.data_sets_access);
		licenseManager.checkDataManagerUsers();
		return user;
	}

	@Override
	public DataSetWrapper getDataSet(String sessionToken, String submitId) {
		// The manager receives the checked user and looks the data set up by code.
		return dataSetManager.getDataSetByCode(dataSetUser(sessionToken), submitId);
	}

	@Override
	public List<DataSetWrapper> getUserDataSets(String sessionToken) {
		return dataSetManager.listAccessibleDataSets(dataSetUser(sessionToken));
	}

	@Override
	public List<DataSetWrapper> getAllDataSets(String sessionToken) {
		User user = dataSetUser(sessionToken);
		// Listing every data set needs the server admin operation itself.
		security.checkOperation(user, Operation.data_sets_server_admin);
		return dataSetManager.listAllDataSets();
	}

	@Override
	public List<DataSetWrapper> getAllDataSets(String sessionToken, DataSetsFilter filter, DataSetOrder order, int startRow, int pageSize) {
		User user = dataSetUser(sessionToken);
		security.checkOperation(user, Operation.data_sets_server_admin);
		return dataSetManager.findDataSets(filter, order, startRow, limit(pageSize));
	}

	/** @param validDataOnly the metadata of the data only, without the data manager's own fields */
	@Override
	public DataRecordMetadata getDataSetMetadata(String sessionToken, String submitId, boolean validDataOnly) {
		// The lookup for the user runs first and its result is discarded; only the metadata is
		// returned.
		dataSetManager.getDataSetByCode(dataSetUser(sessionToken), submitId);
		return dataSetManager.getDataSetMetadata(submitId, validDataOnly);
	}

	@Override
	public DataSet deleteDataSet(String sessionToken, DataSet dataset) {
		User user = dataSetUser(sessionToken);
		// Changing data sets needs data_sets_manage on top of access.
		checkDataSets(user, Operation.data_sets_manage);
		dataSetManager.deleteDataSet(user, dataset);
		return dataset;
	}

	@Override
	public DataSetWrapper updateDataSet(String sessionToken, DataSet dataset) {
		User user = dataSetUser(sessionToken);
		checkDataSets(user, Operation.data_sets_manage);
		return dataSetManager.updateDataSet(user, dataset);
	}

	@Override
	public DataSetWrapper createDataSet(String sessionToken, DataSet dataset) {
		User user = dataSetUser(sessionToken);
		checkDataSets(user, Operation.data_sets_manage);
		return dataSetManager.createDataSet(user, dataset);
	}

	@Override
	public DataSetSearchResult searchDataSetRecords(String spyUser, String dataSetCode, RowFilter filter, OrderByBuilder order, Long offset, Integer limit) {
		return dataSetManager.searchRecords(dataSetUser(spyUser), dataSetCode, filter, order, offset, limit);
	}

	@Override
	public void updateDataSetRecordValue(String user, DataSet dataSet, long recordId, String fieldName, Serializable newValue) throws DataSetRecordModificationNotAllowedException {
		// The disabled check runs on the caller's object before the token is resolved.
		checkDataSetEnabled(dataSet);
		dataSetManager.updateCell(dataSetUser(user), dataSet, recordId, fieldName, newValue);
	}

	@Override
	public void approveAllEditedRecordsInDataSet(String user, DataSet dataSet) throws DataSetRecordModificationNotAllowedException {
		checkDataSetEnabled(dataSet);
		dataSetManager.approveAllRecords(dataSetUser(user), dataSet);
	}

	@Override
	public void approveRecordsInDataSet(String user, DataSet dataSet, List<Long> recordIds) throws DataSetRecordModificationNotAllowedException {
		checkDataSetEnabled(dataSet);
		dataSetManager.approveRecords(dataSetUser(user), dataSet, recordIds);
	}

	@Override
	public void deleteRecordsInDataSet(String user, DataSet dataSet, List<Long> recordIds) throws DataSetRecordModificationNotAllowedException {
		checkDataSetEnabled(dataSet);
		dataSetManager.markRecordsDeleted(dataSetUser(user), dataSet, recordIds);
	}

	@Override
	public void undeleteRecordsInDataSet(String user, DataSet dataSet, List<Long> recordIds) {
		checkDataSetEnabled(dataSet);
		dataSetManager.restoreRecords(dataSetUser(user), dataSet, recordIds);
	}

	@Override
	public void editRecordsInDataSet(String user, DataSet dataSet, List<Long> recordIds) throws DataSetRecordModificationNotAllowedException {
		checkDataSetEnabled(dataSet);
		dataSetManager.markRecordsEdited(dataSetUser(user), dataSet, recordIds);
	}

	/** Records of a disabled data set are not changed. */
	private static void checkDataSetEnabled(DataSet dataSet) {
		// A disabled data set throws DataSetDisabledException with its code.
		if (!dataSet.isEnabled()) {
			throw new com.tordarel.server.facade.api.exceptions.DataSetDisabledException(dataSet.getCode());
		}
	}


	// ---------------------------------------------------------------- job content (job inspector)

	@Override
	public Response<JobContent> getJobContent(String spyUser, String userId, String id) {
		User user = user(spyUser);
		// The second argument is used as the sandbox code, checked for read, and passed with the
		// third to the loader.
		sandbox(user, userId, PermissionType.read);
		return ok(jobContentService.loadJobContent(user, userId, id));
	}

	@Override
	public Response<JobContent> getJobContent(String spyUser, long jobContentId) {
		User user = user(spyUser);
		// The id is a run id, so the run's read check applies.
		RunRecord record = runRecord(jobContentId);
		checkRunRead(user, record);
		return ok(jobContentService.loadJobContentForRun(user, record));
	}

	@Override
	public Response<PropagationResponse> getPropagationMetadata(String spyUser, String sandboxCode, String jobPath) {
		User user = user(spyUser);
		sandbox(user, sandboxCode, PermissionType.read);
		// Read on the sandbox before metadata of the job path is propagated.
		return ok(jobContentService.propagateMetadata(user, sandboxCode, jobPath));
	}

	// ---------------------------------------------------------------- wrangler

	/** The user may use the wrangler, and the licence has a wrangler seat. */
	private User wranglerUser(String sessionToken) {
		// Wrangler use needs the operation and a licence seat check without argument, unlike
		// createWorkspace, which passes true.
		User user = user(sessionToken, Operation.wrangler);
		licenseManager.checkWranglerUsers();
		return user;
	}

	/** @return the workspace, with the permission checked; a sandbox that is no workspace is not found */
	private Sandbox workspace(User user, String sandboxCode, PermissionType permission) {
		// A readable sandbox that is no workspace is reported as not found rather than as a
		// permission problem.
		Sandbox sandbox = sandbox(user, sandboxCode, permission);
		if (sandbox.getDistributionType() != Sandbox.DistributionType.workspace) {
			throw new SandboxNotFoundException(sandboxCode, "Workspace '" + sandboxCode + "' not found");
		}
		return sandbox;
	}

	/** @return the workspace of the code (the callers pass a workspace id), all workspaces the user may read when none is given */
	private List<Sandbox> workspaces(User user, String sandboxCode) {
		// null lists all readable workspaces; a code gives a one-element list after the workspace
		// check.
		return sandboxCode == null ? workspaces(user) : Collections.singletonList(workspace(user, sandboxCode, PermissionType.read));
	}

	/** @return the workspaces the user may read */
	private List<Sandbox> workspaces(User user) {
		// Readable sandboxes of the workspace distribution type.
		List<Sandbox> workspaces = new ArrayList<>();
		for (Sandbox sandbox : sandboxManager.getSandboxes(user, PermissionType.read)) {
			if (sandbox.getDistributionType() == Sandbox.DistributionType.workspace) {
				workspaces.add(sandbox);
			}
		}
		return workspaces;
	}

	@Override
	public WranglerDataset getWranglerSourcePreview(String user, String sandboxCode, String sourceId, int limit) {
		User u = wranglerUser(user);
		// Previews and reads need read on the workspace.
		return wranglerManager.previewSourceByName(u, workspace(u, sandboxCode, PermissionType.read), sourceId, limit);
	}

	@Override
	public WranglerDataset getWranglerSourcePreview(String user, String sandboxCode, WSource source, int limit) {
		User u = wranglerUser(user);
		return wranglerManager.previewSource(u, workspace(u, sandboxCode, PermissionType.read), source, limit);
	}

	@Override
	public SourceItem createWranglerSource(String user, String sandboxCode, WSource source) {
		User u = wranglerUser(user);
		// Creating, updating and deleting wrangler sources, targets and jobs need write on the
		// workspace.
		return wranglerManager.createSource(u, workspace(u, sandboxCode, PermissionType.write), source);
	}

	@Override
	public SourceItem getWranglerSource(String user, String sandboxCode, String sourceId) {
		User u = wranglerUser(user);
		return wranglerManager.reloadSource(u, workspace(u, sandboxCode, PermissionType.read), sourceId);
	}

	@Override
	public Map<Sandbox, List<SourceItem>> listWranglerSources(String user, String workspaceId) {
		User u = wranglerUser(user);
		// Listings cover one workspace or all readable ones, grouped by workspace.
		return wranglerManager.listSources(u, workspaces(u, workspaceId));
	}

	@Override
	public SourceItem updateWranglerSource(String user, String sandboxCode, WSource source) {
		User u = wranglerUser(user);
		return wranglerManager.updateSource(u, workspace(u, sandboxCode, PermissionType.write), source, false);
	}

	@Override
	public WSource deleteWranglerSource(String user, String sandboxCode, String sourceId) {
		User u = wranglerUser(user);
		return wranglerManager.deleteSource(u, workspace(u, sandboxCode, PermissionType.write), sourceId);
	}

	@Override
	public TargetItem createWranglerTarget(String user, String sandboxCode, WTarget target) {
		User u = wranglerUser(user);
		return wranglerManager.createTarget(u, workspace(u, sandboxCode, PermissionType.write), target);
	}

	@Override
	public TargetItem getWranglerTarget(String user, String sandboxCode, String targetId) {
		User u = wranglerUser(user);
		return wranglerManager.loadTarget(u, workspace(u, sandboxCode, PermissionType.read), targetId);
	}

	@Override
	public Map<Sandbox, List<TargetItem>> listWranglerTargets(String user, String workspaceId) {
		User u = wranglerUser(user);
		return wranglerManager.listTargets(u, workspaces(u, workspaceId));
	}

	@Override
	public TargetItem updateWranglerTarget(String user, String sandboxCode, WTarget target) {
		User u = wranglerUser(user);
		return wranglerManager.updateTarget(u, workspace(u, sandboxCode, PermissionType.write), target, false);
	}

	@Override
	public WTarget deleteWranglerTarget(String user, String sandboxCode, String targetId) {
		User u = wranglerUser(user);
		return wranglerManager.deleteTarget(u, workspace(u, sandboxCode, PermissionType.write), targetId);
	}

	/**
	 * Previews the job's data after a step: limit records after step stepNumber of stage
	 * stageNumber.
	 */
	@Override
	public WranglerDataset getWranglerJobPreview(String user, String sandboxCode, String jobId, int stepNumber, int limit, int stageNumber) {
		User u = wranglerUser(user);
		// The manager takes the stage before the step, so the arguments are reordered.
		return wranglerManager.previewStep(u, workspace(u, sandboxCode, PermissionType.read), jobId, stageNumber, stepNumber, limit);
	}

	@Override
	public WranglerCheckConfig getWranglerCheckConfig(String user, String sandboxCode, String jobId) {
		User u = wranglerUser(user);
		return wranglerManager.checkJobConfig(u, workspace(u, sandboxCode, PermissionType.read), jobId);
	}

	@Override
	public List<FunctionSignature> getWranglerCTLFunctions(String user) {
		// Function and step catalogues need only wrangler access.
		wranglerUser(user);
		return wranglerManager.getWranglerFunctions();
	}

	@Override
	public WJob createWranglerJob(String user, String sandboxCode, WJob job) {
		User u = wranglerUser(user);
		return wranglerManager.createJob(u, workspace(u, sandboxCode, PermissionType.write), job);
	}

	@Override
	public WJob getWranglerJob(String user, String sandboxCode, String jobId) {
		User u = wranglerUser(user);
		return wranglerManager.loadJob(u, workspace(u, sandboxCode, PermissionType.read), jobId);
	}

	@Override
	public Map<Sandbox, List<WJob>> listWranglerJobs(String user, String workspaceId) {
		User u = wranglerUser(user);
		return wranglerManager.listJobs(u, workspaces(u, workspaceId));
	}

	@Override
	public WJob updateWranglerJob(String user, String sandboxCode, WJob job) {
		User u = wranglerUser(user);
		return wranglerManager.updateJob(u, workspace(u, sandboxCode, PermissionType.write), job);
	}

	@Override
	public WJob deleteWranglerJob(String user, String sandboxCode, String jobId) {
		User u = wranglerUser(user);
		return wranglerManager.deleteJob(u, workspace(u, sandboxCode, PermissionType.write), jobId);
	}

	@Override
	public Response<WJob> importWranglerJob(String user, String sandboxCode, InputStream zippedJobStream, boolean force) {
		User u = wranglerUser(user);
		// Importing needs write on the workspace; force goes to the manager as given.
		return wranglerManager.importJob(u, workspace(u, sandboxCode, PermissionType.write), zippedJobStream, force);
	}

	@Override
	public void exportWranglerJob(String user, String sandboxCode, WJob job, OutputStream outputStream, boolean includeUsedSourcesAndTargets) {
		User u = wranglerUser(user);
		// Exporting needs read; the flag decides whether the used sources and targets go with the
		// job.
		wranglerManager.exportJob(u, workspace(u, sandboxCode, PermissionType.read), job, includeUsedSourcesAndTargets, outputStream);
	}

	@Override
	public List<StepDescriptor> listWranglerStepDescriptors(String user) {
		wranglerUser(user);
		return wranglerManager.getStepDescriptors();
	}

	@Override
	public Map<Sandbox, Map<WJob, RunRecord>> listWranglerJobsLastRuns(String user, String workspaceId) {
		User u = wranglerUser(user);
		// Lists the jobs of the chosen workspaces first, then finds each job's last run.
		return wranglerManager.lastRunRecords(u, wranglerManager.listJobs(u, workspaces(u, workspaceId)));
	}

	@Override
	public WranglerService.JobLookupResult getWranglerJobLastRun(String user, String sandboxCode, String jobId) {
		User u = wranglerUser(user);
		// Same workspace selection as the workspaces helper with a code.
		List<Sandbox> sandboxes = sandboxCode == null ? workspaces(u) : Collections.singletonList(workspace(u, sandboxCode, PermissionType.read));
		return wranglerManager.findJobInSandboxes(u, sandboxes, jobId);
	}

	@Override
	public CatalogContent getDataCatalogContent(String user) {
		// The catalogue needs wrangler access and the seat check.
		return dataCatalog.getCatalogContent(wranglerUser(user));
	}

	@Override
	public InputStream getArchivedWranglerSubgraph(String user, long runRecordId) {
		User u = user(user);
		// Read is checked on the stored run before the archived subgraph is opened.
		checkRunRead(u, runRecord(runRecordId));
		return executionManager.getArchivedWranglerSubgraph(u, runRecordId);
	}


	// ---------------------------------------------------------------- the rest

	/** Runs the library's initialization job as the user, through the job executor. */
	@Override
	public Response<RunRecord> initializeLibrary(String spyUser, String sandboxCode) throws Exception {
		User user = user(spyUser);
		// Execute on the library is checked first; an unknown library or one without an
		// initialization job gives an error.
		sandbox(user, sandboxCode, PermissionType.execute);
		Library library = libraryManager.findLibraryBySandboxCode(sandboxCode);
		if (library == null) {
			return error("Library '" + sandboxCode + "' not found");
		}
		if (!library.hasInitializationJob()) {
			return error("Library '" + sandboxCode + "' has no initialization job");
		}
		GraphExecutionCommand command = new GraphExecutionCommand("Library initialization", null, sandboxCode, library.getInitializationJobPath());
		// Started asynchronously, so the run record comes back before the job finishes.
		return jobExecutor.executeJobAsync(user, command);
	}

	/** Key of the user setting that hides the tutorial (welcome page with the example). */
	private static final String TUTORIAL_HIDDEN_KEY = "tutorial.hidden";

	@Override
	public boolean isTutorialHidden(Long spyUserId) {
		// The first setting with the key decides; none means not hidden. No token is taken.
		for (com.tordarel.server.persistent.SettingsUser setting : persistenceService.findSettingsUser(new com.tordarel.server.facade.api.listing.SettingsUserFilter(spyUserId, TUTORIAL_HIDDEN_KEY))) {
			if (TUTORIAL_HIDDEN_KEY.equals(setting.getKey())) {
				return Boolean.parseBoolean(setting.getValue());
			}
		}
		return false;
	}

	@Override
	public void setDwhExampleHide(Long spyUserId, boolean hidden) {
		com.tordarel.server.persistent.SettingsUser setting = null;
		// The last matching setting is updated, or a new one created, and saved with the value as
		// true or false text.
		for (com.tordarel.server.persistent.SettingsUser s : persistenceService.findSettingsUser(new com.tordarel.server.facade.api.listing.SettingsUserFilter(spyUserId, TUTORIAL_HIDDEN_KEY))) {
			if (TUTORIAL_HIDDEN_KEY.equals(s.getKey())) {
				setting = s;
			}
		}
		if (setting == null) {
			setting = new com.tordarel.server.persistent.SettingsUser(spyUserId, TUTORIAL_HIDDEN_KEY, Boolean.toString(hidden));
		} else {
			setting.setValue(Boolean.toString(hidden));
		}
		persistenceService.saveSettingsUser(setting);
	}

	/**
	 * Sends the stored e-mail template of the name to the user (the template's subject and text,
	 * its sender if it names one).
	 */
	@Override
	public Response<Void> sendTemplateEmail(String spyUser, User user, String mailTemplate) {
		// Needs user_edit; the template must exist and the user must have an e-mail address.
		user(spyUser, Operation.user_edit);
		EmailTemplate template = persistenceService.findEmailTemplateByName(mailTemplate);
		if (template == null) {
			return error("E-mail template '" + mailTemplate + "' not found");
		}
		if (user.getEmail() == null || user.getEmail().isEmpty()) {
			return error("User '" + user.getUsername() + "' has no e-mail address");
		}
		Map<com.tordarel.server.mail.SendMail.EmailField, String> email = new java.util.EnumMap<>(com.tordarel.server.mail.SendMail.EmailField.class);
		// The provider chooses the sender from the template's sender and the user's address.
		email.put(com.tordarel.server.mail.SendMail.EmailField.SENDER, sendMailProvider.getEmailSender(template.getSender(), user.getEmail()));
		email.put(com.tordarel.server.mail.SendMail.EmailField.RECIPIENT, user.getEmail());
		email.put(com.tordarel.server.mail.SendMail.EmailField.SUBJECT, template.getSubject());
		email.put(com.tordarel.server.mail.SendMail.EmailField.MESSAGE, template.getTextContent());
		Response<Void> response = new Response<>();
		com.tordarel.server.mail.SendMail sendMail = null;
		// Send errors become an error message; the mail object is disposed in finally whether
		// sending succeeded or not.
		try {
			sendMail = sendMailProvider.createSendMail();
			response.addMessages(sendMail.send(email));
		} catch (javax.mail.MessagingException e) {
			response.addMessage(Message.createTextMsg(MessageType.error, "Cannot send the e-mail: " + e.getMessage(), e));
		} finally {
			if (sendMail != null) {
				sendMail.dispose();
			}
		}
		return response;
	}


	// ---------------------------------------------------------------- AWS credentials

	/** The server's AWS credentials, read once from the environment or system properties (until refreshed). */
	private volatile AWSCredentials awsCredentials;

	/**
	 * @return the AWS credentials of the server process, as AWS clients find them: the variables
	 *         AWS_ACCESS_KEY_ID, AWS_SECRET_ACCESS_KEY, AWS_SESSION_TOKEN, else the system
	 *         properties aws.accessKeyId, aws.secretAccessKey, aws.sessionToken (no expiration)
	 */
	@Override
	public AWSCredentials getAWSCredentials(String sessionToken) {
		// Loaded on first use; concurrent first calls may each load, and the last write stays.
		user(sessionToken);
		AWSCredentials credentials = awsCredentials;
		if (credentials == null) {
			credentials = loadAWSCredentials();
			awsCredentials = credentials;
		}
		return credentials;
	}

	@Override
	public void refreshAWSCredentials(String sessionToken) {
		user(sessionToken);
		// A failed load throws before the assignment, so the previously cached credentials stay.
		awsCredentials = loadAWSCredentials();
	}

	private static AWSCredentials loadAWSCredentials() {
		// Environment first; both key id and secret must be there, or all three system properties
		// are used instead, session token included. Only AWS_ACCESS_KEY_ID set falls back to the
		// properties entirely.
		String accessKey = System.getenv("AWS_ACCESS_KEY_ID");
		String secretKey = System.getenv("AWS_SECRET_ACCESS_KEY");
		String token = System.getenv("AWS_SESSION_TOKEN");
		if (accessKey == null || secretKey == null) {
			accessKey = System.getProperty("aws.accessKeyId");
			secretKey = System.getProperty("aws.secretAccessKey");
			token = System.getProperty("aws.sessionToken");
		}
		if (accessKey == null || secretKey == null) {
			throw new CloverServerException("The server has no AWS credentials (AWS_ACCESS_KEY_ID/AWS_SECRET_ACCESS_KEY or aws.accessKeyId/aws.secretAccessKey)");
		}
		AWSCredentials credentials = new AWSCredentials();
		credentials.setAccessKeyId(accessKey);
		credentials.setSecretAccessKey(secretKey);
		credentials.setSessionToken(token);
		// An expiration of 0 is set.
		credentials.setExpiration(0L);
		return credentials;
	}

	// ---------------------------------------------------------------- master password of secure parameters

	/**
	 * @return the master password of secure parameters (stored encrypted like the encryptor
	 *         manager stores it); an error when none is set
	 */
	@Override
	public Response<String> getSecureParamPasswd(String sessionToken) {
		// Needs secure_params_admin; a missing record or value is an error response.
		user(sessionToken, Operation.secure_params_admin);
		com.tordarel.server.persistent.SecureParamPasswd passwd = persistenceService.findSecureParamPasswdById(com.tordarel.server.security.SecureParamEncryptorManager.MASTER_PASSWORD_ID);
		if (passwd == null || passwd.getPasswd() == null) {
			return error("The master password is not set");
		}
		try {
			// Decryption failures become error responses.
			return ok(new com.tordarel.secure.config.SecureEncryptor(null, null).decrypt(passwd.getPasswd()));
		} catch (java.security.GeneralSecurityException e) {
			return error(e);
		}
	}

	// ---------------------------------------------------------------- worker dumps

	/** @return a JMX connection to this node's worker (JMXMP on its JMX port on this host, as JmxClient) */
	private javax.management.remote.JMXConnector connectWorkerJmx() throws java.io.IOException {
		// Connects to the first worker status reporting a positive JMX port, through JMXMP on
		// localhost; when there is none, it throws.
		for (com.tordarel.server.worker.WorkerStatus status : workerManager.getWorkerStatuses()) {
			if (status.getJmxPort() > 0) {
				javax.management.remote.JMXServiceURL url = new javax.management.remote.JMXServiceURL("service:jmx:jmxmp://localhost:" + status.getJmxPort());
				return javax.management.remote.JMXConnectorFactory.connect(url);
			}
		}
		throw new CloverServerException("No worker with a JMX port runs on this node");
	}

	/** Writes a heap dump of the worker's JVM to the file (which must not exist yet). */
	@Override
	public Response<Object> saveWorkerHeapDump(String sessionToken, File dumpFile, boolean liveOnly) {
		// Heap dumps need the heap_dump operation; the connector is closed by try-with-resources.
		user(sessionToken, Operation.heap_dump);
		try (javax.management.remote.JMXConnector connector = connectWorkerJmx()) {
			com.sun.management.HotSpotDiagnosticMXBean diagnostic = java.lang.management.ManagementFactory.newPlatformMXBeanProxy(
					connector.getMBeanServerConnection(), "com.sun.management:type=HotSpotDiagnostic", com.sun.management.HotSpotDiagnosticMXBean.class);
			if (dumpFile.exists() && dumpFile.length() == 0) {
				// the JVM refuses to overwrite; an empty placeholder file is replaced
				dumpFile.delete();
			}
			// liveOnly true dumps only objects still reachable; any failure, connection included,
			// becomes an error response.
			diagnostic.dumpHeap(dumpFile.getAbsolutePath(), liveOnly);
			return new Response<>();
		} catch (Exception e) {
			return error(e);
		}
	}

	/** Appends the stack traces of all threads of the worker's JVM to the file (after the caller's header). */
	@Override
	public Response<Object> saveWorkerThreadDump(String sessionToken, File dumpFile) {
		// Thread dumps need the same heap_dump operation.
		user(sessionToken, Operation.heap_dump);
		try (javax.management.remote.JMXConnector connector = connectWorkerJmx()) {
			java.lang.management.ThreadMXBean threads = java.lang.management.ManagementFactory.newPlatformMXBeanProxy(
					connector.getMBeanServerConnection(), java.lang.management.ManagementFactory.THREAD_MXBEAN_NAME, java.lang.management.ThreadMXBean.class);
			// Opened in append mode so the caller's header stays in front; written as UTF-8.
			try (java.io.Writer out = new java.io.OutputStreamWriter(new java.io.FileOutputStream(dumpFile, true), StandardCharsets.UTF_8)) {
				// Monitors and synchronizers are both requested; each thread becomes a line of
				// name, id, state and lock, then a tab-indented line per frame, then a blank line.
				for (java.lang.management.ThreadInfo info : threads.dumpAllThreads(true, true)) {
					out.write('"' + info.getThreadName() + "\" id=" + info.getThreadId() + " " + info.getThreadState());
					if (info.getLockName() != null) {
						out.write(" on " + info.getLockName());
					}
					out.write('\n');
					for (StackTraceElement element : info.getStackTrace()) {
						out.write("\tat " + element + '\n');
					}
					out.write('\n');
				}
			}
			return new Response<>();
		} catch (Exception e) {
			return error(e);
		}
	}


	// ---------------------------------------------------------------- collaborators

	@Resource
	public void setSecurity(SecurityService security) {
		// Spring injects the collaborators through these setters, by the name an @Resource gives
		// or else by property name or type.
		this.security = security;
	}

	@Resource(name = "persistenceService")
	public void setPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}

	@Resource
	public void setConfiguration(ServerConfiguration configuration) {
		this.configuration = configuration;
	}

	@Resource
	public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
		this.clusterInfoGatherer = clusterInfoGatherer;
	}

	@Resource
	public void setClusterProxy(ClusterProxy clusterProxy) {
		this.clusterProxy = clusterProxy;
	}

	@Resource
	public void setJobExecutor(JobExecutor jobExecutor) {
		this.jobExecutor = jobExecutor;
	}

	@Resource
	public void setExecutionManager(JobManager executionManager) {
		this.executionManager = executionManager;
	}

	@Resource
	public void setJobKiller(JobKiller jobKiller) {
		this.jobKiller = jobKiller;
	}

	@Resource
	public void setLocalExecutionManager(JobRegistry localExecutionManager) {
		this.localExecutionManager = localExecutionManager;
	}

	@Resource
	public void setSandboxManager(SandboxManager2 sandboxManager) {
		this.sandboxManager = sandboxManager;
	}

	@Resource
	public void setCloverVersionInfo(CloverVersionInfo cloverVersionInfo) {
		this.cloverVersionInfo = cloverVersionInfo;
	}

	@Resource
	public void setJobQueue(com.tordarel.server.job.queue.JobQueue jobQueue) {
		this.jobQueue = jobQueue;
	}

	@Resource
	public void setGraphConfigManager(com.tordarel.server.authority.JobConfigService graphConfigManager) {
		this.graphConfigManager = graphConfigManager;
	}

	@Resource
	public void setClasspathCollector(com.tordarel.server.authority.ClasspathCollector classpathCollector) {
		this.classpathCollector = classpathCollector;
	}

	@Resource
	public void setSandboxInstallerFactory(com.tordarel.server.installer.SandboxInstallationSupport sandboxInstallerFactory) {
		this.sandboxInstallerFactory = sandboxInstallerFactory;
	}

	@Resource(name = "li")
	public void setLicenseManager(com.tordarel.server.license.ServerLicenseManager licenseManager) {
		this.licenseManager = licenseManager;
	}

	@Resource
	public void setScheduleManager(com.tordarel.server.scheduling.ScheduleManager scheduleManager) {
		this.scheduleManager = scheduleManager;
	}

	@Resource(name = "scheduleEventProducerTriggerListener")
	public void setScheduleTriggerListener(com.tordarel.server.events.producers.ScheduleTriggerListener scheduleTriggerListener) {
		this.scheduleTriggerListener = scheduleTriggerListener;
	}

	@Resource
	public void setEventListenerManager(com.tordarel.server.events.EventListenerManager eventListenerManager) {
		this.eventListenerManager = eventListenerManager;
	}

	@Resource
	public void setServerEventStore(com.tordarel.server.events.ServerEventStore serverEventStore) {
		this.serverEventStore = serverEventStore;
	}

	@Resource
	public void setDataServiceJobManager(com.tordarel.server.dataservice.DataServiceJobManager dataServiceJobManager) {
		this.dataServiceJobManager = dataServiceJobManager;
	}

	@Resource
	public void setDataServiceJobValidator(com.tordarel.server.dataservice.DataServiceJobValidator dataServiceJobValidator) {
		this.dataServiceJobValidator = dataServiceJobValidator;
	}

	@Resource
	public void setHealthMonitor(com.tordarel.server.healthmonitor.HealthMonitor healthMonitor) {
		this.healthMonitor = healthMonitor;
	}

	@Resource
	public void setHttpServerManager(com.tordarel.server.dataservice.security.HttpServerManager httpServerManager) {
		this.httpServerManager = httpServerManager;
	}

	@Resource
	public void setSslConfigurationValidator(com.tordarel.server.dataservice.security.SslConfigurationValidator sslConfigurationValidator) {
		this.sslConfigurationValidator = sslConfigurationValidator;
	}

	@Resource
	public void setConfigurationManager(com.tordarel.server.config.ConfigurationService configurationManager) {
		this.configurationManager = configurationManager;
	}

	@Resource
	public void setServerConfigurationImportExport(com.tordarel.server.config.ServerConfigurationImportExport serverConfigurationImportExport) {
		this.serverConfigurationImportExport = serverConfigurationImportExport;
	}

	@Resource(name = "resourceBundleMessageSource")
	public void setMessageSource(org.springframework.context.MessageSource messageSource) {
		this.messageSource = messageSource;
	}

	@Resource
	public void setCache(com.tordarel.server.cache.Cache cache) {
		this.cache = cache;
	}

	@Resource
	public void setSuspensionManager(com.tordarel.server.authority.SuspensionManager suspensionManager) {
		this.suspensionManager = suspensionManager;
	}

	@Resource
	public void setNodeStatusManager(com.tordarel.server.cluster.NodeStatusManager nodeStatusManager) {
		this.nodeStatusManager = nodeStatusManager;
	}

	@Resource
	public void setLogsCollector(com.tordarel.server.logging.LogsCollector logsCollector) {
		this.logsCollector = logsCollector;
	}

	@Resource
	public void setDiagnosticInformationProvider(com.tordarel.server.DiagnosticInformationProvider diagnosticInformationProvider) {
		this.diagnosticInformationProvider = diagnosticInformationProvider;
	}

	@Resource
	public void setWorkerManager(com.tordarel.server.worker.WorkerManager workerManager) {
		this.workerManager = workerManager;
	}

	@Resource
	public void setDismissedMessagesManager(com.tordarel.server.DismissedMessagesManager dismissedMessagesManager) {
		this.dismissedMessagesManager = dismissedMessagesManager;
	}

	@Resource
	public void setLibraryManager(com.tordarel.server.library.LibraryManager libraryManager) {
		this.libraryManager = libraryManager;
	}

	@Resource
	public void setTempSpaceManager(com.tordarel.server.tempmgr.TempSpaceManager tempSpaceManager) {
		this.tempSpaceManager = tempSpaceManager;
	}

	@Resource(name = "secureParamEncryptor")
	public void setSecureParamEncryptor(com.tordarel.server.security.SecureParamEncryptorManager secureParamEncryptor) {
		this.secureParamEncryptor = secureParamEncryptor;
	}

	@Resource
	public void setHealthConfigurationManager(com.tordarel.server.healthmonitor.HealthConfigurationManager healthConfigurationManager) {
		this.healthConfigurationManager = healthConfigurationManager;
	}

	@Resource
	public void setMonitorManager(com.tordarel.server.monitor.MonitorManager monitorManager) {
		this.monitorManager = monitorManager;
	}

	@Resource
	public void setSecretResolver(com.tordarel.server.authority.SecretRegistry secretResolver) {
		this.secretResolver = secretResolver;
	}

	@Resource
	public void setCheckConfigManager(com.tordarel.server.execution.CheckConfigManager checkConfigManager) {
		this.checkConfigManager = checkConfigManager;
	}

	@Resource
	public void setValidateConnectionManager(com.tordarel.server.execution.ConnectionService validateConnectionManager) {
		this.validateConnectionManager = validateConnectionManager;
	}

	@Resource(name = "OAuth2Manager")
	public void setOauth2Manager(com.tordarel.server.oauth2.OAuth2Manager oauth2Manager) {
		this.oauth2Manager = oauth2Manager;
	}

	@Resource
	public void setMetadataPropagationManager(com.tordarel.server.execution.MetadataPropagationOperation metadataPropagationManager) {
		this.metadataPropagationManager = metadataPropagationManager;
	}

	@Resource
	public void setTransformationAnalyser(com.tordarel.server.allocation.GraphAllocationAnalyzer transformationAnalyser) {
		this.transformationAnalyser = transformationAnalyser;
	}

	@Resource
	public void setServerEdgeDebugger(com.tordarel.server.debug.EdgeDebugService serverEdgeDebugger) {
		this.serverEdgeDebugger = serverEdgeDebugger;
	}

	@Resource
	public void setViewDataSupplier(com.tordarel.server.debug.MiniGraphDataViewer viewDataSupplier) {
		this.viewDataSupplier = viewDataSupplier;
	}

	@Resource
	public void setReferenceDataLookupService(com.tordarel.server.datamanager.ReferenceDataLookupService referenceDataLookupService) {
		this.referenceDataLookupService = referenceDataLookupService;
	}

	@Resource
	public void setDataSetManager(com.tordarel.server.datamanager.DataSetManager dataSetManager) {
		this.dataSetManager = dataSetManager;
	}

	@Resource
	public void setJobContentService(com.tordarel.server.connection.JobContentService jobContentService) {
		this.jobContentService = jobContentService;
	}

	@Resource
	public void setWranglerManager(com.tordarel.server.wrangler.WranglerService wranglerManager) {
		this.wranglerManager = wranglerManager;
	}

	@Resource
	public void setDataCatalog(com.tordarel.server.catalog.DataCatalogManager dataCatalog) {
		this.dataCatalog = dataCatalog;
	}

	@Resource
	public void setSendMailProvider(com.tordarel.server.mail.SendMailProvider sendMailProvider) {
		this.sendMailProvider = sendMailProvider;
	}
	@Override
	public void setForcedSystemCpuLoad(Double load) {
		// Passes the forced CPU load to the operating system bean without a token or any check.
		operatingSystemBean.setForcedSystemCpuLoad(load);
	}

	@Resource
	public void setOperatingSystemBean(OperatingSystemBean operatingSystemBean) {
		this.operatingSystemBean = operatingSystemBean;
	}
}
