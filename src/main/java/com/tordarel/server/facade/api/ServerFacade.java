package com.tordarel.server.facade.api;

import com.tordarel.commons.ClasspathError;
import com.tordarel.license.descriptor.LicenseDescriptor;
import com.tordarel.server.api.webservice.generated.AWSCredentials;
import com.tordarel.server.config.CategoryStatus;
import com.tordarel.server.config.CommentedProperty;
import com.tordarel.server.config.ConfigurationCategoryType;
import com.tordarel.server.datamanager.DataSetWrapper;
import com.tordarel.server.dataservice.RestJobConfiguration;
import com.tordarel.server.dataservice.JobConfiguration;
import com.tordarel.server.dataservice.DataServicePublishInfo;
import com.tordarel.server.dataservice.RestJobConfiguration2;
import com.tordarel.server.dataservice.DataServiceSwaggerFile;
import com.tordarel.server.dataservice.RequestRoute;
import com.tordarel.server.dataservice.JobInvocationInfo;
import com.tordarel.server.events.ServerEventStore;
import com.tordarel.server.facade.api.commands.EdgeDebugOptions;
import com.tordarel.server.facade.api.commands.GraphExecutionCommand;
import com.tordarel.server.facade.api.commands.JobExecutionCommand;
import com.tordarel.server.facade.api.commands.JobFilter;
import com.tordarel.server.facade.api.commands.SuspendCommand;
import com.tordarel.server.facade.api.commands.ViewDataOptions;
import com.tordarel.server.facade.api.exceptions.SandboxItemException;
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
import com.tordarel.server.healthmonitor.HealthMonitorInfo;
import com.tordarel.server.library.Library;
import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.persistent.CloverLicense;
import com.tordarel.server.persistent.DataServiceJob;
import com.tordarel.server.persistent.DataSet;
import com.tordarel.server.persistent.EmailTemplate;
import com.tordarel.server.persistent.EventListenerDetail;
import com.tordarel.server.persistent.HealthConfiguration;
import com.tordarel.server.persistent.HttpInvocationRecord;
import com.tordarel.server.persistent.JmsMessageTemplate;
import com.tordarel.server.persistent.JobConfig;
import com.tordarel.server.persistent.JobParameter;
import com.tordarel.server.persistent.NodeStatus;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.RunRecordView;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.SandboxPermission;
import com.tordarel.server.persistent.Schedule;
import com.tordarel.server.persistent.ScheduleDetail;
import com.tordarel.server.persistent.ServerTempSpace;
import com.tordarel.server.persistent.SslConfiguration;
import com.tordarel.server.persistent.Storage;
import com.tordarel.server.persistent.Task;
import com.tordarel.server.persistent.TaskLog;
import com.tordarel.server.persistent.User;
import com.tordarel.server.persistent.UserDetail;
import com.tordarel.server.persistent.UserGroup;
import com.tordarel.server.persistent.jaxb.CloverServerConfiguration;
import com.tordarel.server.persistent.jaxb.ConfigurationExportOptions;
import com.tordarel.server.persistent.jaxb.ConfigurationImportOptions;
import com.tordarel.server.persistent.jaxb.ConfigurationImportRecord;
import com.tordarel.server.security.UserAccess;
import com.tordarel.server.worker.WorkerNodeStatus;
import com.tordarel.server.worker.commons.api.CheckConfigurationOperationResult;
import com.tordarel.server.worker.commons.cluster.TransformationPlan2;
import com.tordarel.server.worker.commons.debug.DataView;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.resp.JndiNode;
import com.tordarel.server.worker.manager.WorkerLifeCycleImpl;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.ConfigurationStatus;
import org.jetel.exception.GraphConfigurationException;
import org.jetel.exception.OAuth2ConnectionStatus;
import org.jetel.exception.ValidateConnectionStatus;
import org.jetel.exception.XMLConfigurationException;
import org.jetel.graph.JobType;
import org.jetel.graph.Result;
import org.jetel.graph.modelview.impl.AsyncOperationResult;
import org.jetel.graph.modelview.impl.MetadataPropagationResult;
import org.jetel.graph.runtime.secrets.Secret;
import org.jetel.metadata.DataRecordMetadata;
import org.quartz.Trigger;

/**
 * Interface with full server API (internal, external or web service calls).
 *
 */
public interface ServerFacade {

	/**
	 * Server facade bean name.
	 */
	public static final String BEAN_NAME = "serverFacade";

	/**
	 * By this constant should be replaced all <code>pageSize</code> parameters to indicate the we want all records.
	 */
	public static final int ALL_RECORDS = -1;

	/**
	 * By this constant should be replaced all <code>startRow</code> parameters to indicate the we want to get record from the first row.
	 */
	public static final int FIRST_RECORD = 0;

	public long getCurrentServerTime();

	/**
	 * Version string of the running server.
	 */
	public String getCloverVersion();

	/**
	 * Reports whether this node runs as part of a cluster.
	 */
	public boolean isCluster();

	/**
	 * Returns the full RunRecord. The deprecated executeGraphAndWait returns only a Long, so
	 * callers of that method must look up the run separately.
	 */
	public Response<RunRecord> executeGraphSync(String sessionToken, GraphExecutionCommand command) throws Exception;

	@Deprecated
	public Response<Long> executeGraphAndWait(String sessionToken, GraphExecutionCommand command) throws Exception;

	/**
	 * Async counterpart of executeGraphSync; it has the same argument and returns a RunRecord. The
	 * deprecated executeGraph returns only a Long.
	 */
	public Response<RunRecord> executeGraphAsync(String sessionToken, GraphExecutionCommand command) throws Exception;

	@Deprecated
	public Response<Long> executeGraph(String sessionToken, GraphExecutionCommand command) throws Exception;

	/**
	 * Runs an existing run again by its runId. The extra properties and parameters are passed as
	 * separate Properties objects, so job properties and job parameters are not merged into one
	 * map.
	 */
	public Response<RunRecord> restartJob(String sessionToken, long runId, Properties additionalJobProperties, Properties additionalJobParameters, String note) throws Exception;

	public Response<RunRecord> forceJobExecution(String sessionToken, long runId) throws Exception;

	public Map<String, String> getGraphDictionary(String sessionToken, String graphUrl, String clientData) throws XMLConfigurationException, GraphConfigurationException, ComponentNotReadyException;

	public List<String> getGraphDictionaryInputs(String sessionToken, String graphUrl, String clientData) throws XMLConfigurationException, GraphConfigurationException, ComponentNotReadyException;

	public Response<List<JobConfig>> getFileJobConfigProperties(String sessionToken, String graphUrl, String clientData);

	public List<JobParameter> getGraphParameters(String sessionToken, String sandboxCode, String fileUrl) throws XMLConfigurationException, GraphConfigurationException;

	@Deprecated
	public InputStream getFileContent(String sessionToken, String sandboxCode, String fileUrl);
	/**
	 * Returns a handler in place of a raw stream. The deprecated getFileContent with the same
	 * arguments hands back a bare InputStream.
	 */
	public InputStreamHandler getFileContentHandler(String sessionToken, String sandboxCode, String fileUrl);

	public void getFileContentZip(String sessionToken, Storage storage, String path, OutputStream outputStream);

	public void getStorageContentZip(String sessionToken, Storage storage, String path, OutputStream outputStream);

	/**
	 * Overload of the single-path variant that zips several paths into one output stream. The
	 * deprecated variant without a path argument takes the storage as a whole.
	 */
	public void getStorageContentZip(String sessionToken, Storage storage, List<String> paths, OutputStream outputStream);

	@Deprecated
	public void getStorageContentZip(String sessionToken, Storage storage, OutputStream outputStream);

	public SandboxItem[] getFolderContent(String sessionToken, String sandboxCode, String folderName) throws SandboxItemException;

	public Response<Object> checkFolderContent(String sessionToken, String sandboxCode, String folderName);

	public Response<SandboxItem[]> getSandboxContent(String sessionToken, String sandboxCode) throws SandboxItemException;

	public SandboxItem getSandboxItem(String sessionToken, Storage storage, String url);

	/**
	 * offset and limit page the directory listing. getSandboxItemNames returns only names for the
	 * same directory.
	 */
	public SandboxItem[] getSandboxItems(String sessionToken, Storage storage, String directory, int offset, int limit);

	public Collection<String> getSandboxItemNames(String sessionToken, Storage storage, String directory);

	@Deprecated
	public Response<SandboxItem[]> getSandboxGraphs(String sessionToken, String sandboxCode);

	public Response<SandboxItem[]> getSandboxFiles(String sessionToken, String sandboxCode, String... extensions);

	public SandboxItem getFile(String sessionToken, Storage storage, String fileUrl) throws SandboxItemException;

	public Response<Object> setLastModified(String sessionToken, Sandbox sandbox, String fileUrl, long timeStamp) throws SandboxItemException;

	/**
	 * Returns the list of RunRecords affected by the kill; killJobs reports only an Integer count.
	 */
	public Response<List<RunRecord>> killJob(String sessionToken, long runId);

	public Response<List<RunRecord>> killJobsByName(String sessionToken, String sandboxCode, String jobName);

	/**
	 * Kills every job matching the filter and returns the count.
	 */
	public Response<Integer> killJobs(String sessionToken, JobFilter jobFilter);

	@Deprecated
	public Response<Result> killGraph(String sessionToken, long runId);

	/**
	 * Gets URL to OAuth2 authorization page.
	 * @param sessionToken
	 * @param connectionID ID of connection, from which the OAuth2 configuration can be read (for loading pre-configured values)
	 * @param clientData passed to {@link ConnectionFactory#getConnection(String, Properties, org.jetel.graph.runtime.secrets.SecretsProvider, String, String)}
	 * @return
	 */
	public Response<String> generateOAuth2AuthorizationUrl(String sessionToken, String connectionID, Properties clientData);

	/**
	 * Checks status of {@link org.jetel.connection.oauth2.OAuth2Connection}.
	 * @param sessionToken
	 * @param connectionID ID of connection that should be checked
	 * @param clientData passed to {@link ConnectionFactory#getConnection(String, Properties, org.jetel.graph.runtime.secrets.SecretsProvider, String, String)}
	 * @return
	 */
	public Response<OAuth2ConnectionStatus> isOAuth2ConnectionAuthorized(String sessionToken, String connectionID, Properties clientData);

	public Response<String> generateOAuth2DefaultRedirectUrl(String sessionToken);

	/**
	 * Returns edge debug data as a raw stream wrapped in a Response, so the caller owns closing
	 * it.
	 */
	public Response<InputStream> getEdgeDebugData(String sessionToken, EdgeDebugOptions options);

	public Response<String> prepareDataView(String sessionToken, ViewDataOptions options);

	/**
	 * Works on a view created by prepareDataView, which returns the viewId. recordsCount is an int
	 * and offset is a long, so the offset can go past the int range. Pair each prepared view with
	 * disposeDataView.
	 */
	public Response<DataView> fetchDataView(String sessionToken, String viewId, int recordsCount, long offset);

	public void disposeDataView(String sessionToken, String viewId);

	public Response<ConfigurationStatus> getCheckConfigResult(String sessionToken, Sandbox sandbox, String graphUrl, String clientData);

	/**
	 * First step of a three-call protocol: start returns an operation id,
	 * getCheckConfigOperationResult polls it, and abortCheckConfigOperation cancels it.
	 * getCheckConfigResult is the single-call form.
	 */
	public Response<Long> startCheckConfigOperation(String sessionToken, Sandbox sandbox, String graphUrl, String clientData);

	/**
	 * timeout is a boxed Long, so the type permits null, unlike the primitive operationId.
	 */
	public Response<CheckConfigurationOperationResult> getCheckConfigOperationResult(String sessionToken, long operationId, Long timeout);

	public Response<Object> abortCheckConfigOperation(String sessionToken, long operationId);

	/**
	 * Follows the same start/poll/abort protocol as the check-config operation, keyed by the
	 * returned operation id.
	 */
	public Response<Long> startValidateConnectionOperation(String sessionToken, Sandbox sandbox, String connectionPath, Properties clientData);

	public Response<ValidateConnectionStatus> getValidateConnectionOperationResult(String sessionToken, long operationId, Long timeout);

	public Response<Object> abortValidateConnectionOperation(String sessionToken, long operationId);

	public Response<Map<String, String>> getGraphConnectionList(String sessionToken, String sandboxCode, String graphUrl, String connectionType);

	public Response<String> getConnectionName(String sessionToken, String sandboxCode, String graphUrl, String connectionId);

	public Response<String> getConnectionName(String sessionToken, String sandboxCode, String connectionId);

	public Response<List<String>> getSandboxConnectionFiles(String sessionToken, String sandboxCode, String connectionId);

	public Response<RunRecord> getExecutionCurrentStatus(String sessionToken, long runId);

	/**
	 * Overload for incremental polling: the caller passes the last state and message version it
	 * has seen, and includeNodesInfo controls whether per-node details are requested.
	 */
	public Response<RunRecord> getExecutionCurrentStatus(String sessionToken, long runId, Result state, boolean includeNodesInfo, long lastReceivedMessageVersion);

	/**
	 * offset is a long position into the log, so a caller can read only the part that follows the
	 * size already fetched. getExecutionLogSize gives that size.
	 */
	public InputStream getExecutionLogs(String sessionToken, long runId, long offset);

	/**
	 * Collect execution tree logs for specified job repeatedly, till a stable
	 * result is obtained. No filtering of logs is done.
	 */
	public Response<File> collectExecutionTreeLogs(String sessionToken, long runId);

	public long getExecutionLogSize(String sessionToken, long runId);

	public List<JobInfo> getRunningJobsInfo(String sessionToken);

	public List<Long> getRunningJobsIds(String sessionToken);

	public List<Sandbox> getSandboxesAndLibraries(String sessionToken);

	public List<Sandbox> getSandboxesList(String sessionToken);

	/**
	 * Narrows the sandbox list to those matching the given permission type; the single-argument
	 * overload takes no such filter.
	 */
	public List<Sandbox> getSandboxesList(String sessionToken, SandboxPermission.PermissionType permissionFilter);

	public Sandbox getSandbox(String sessionToken, String sandboxCode);

	/**
	 * Keyed by contextURL rather than a session token, like getStorage and the isPermission checks
	 * below.
	 */
	public String getSandboxRoot(String contextURL, String sandboxCode);

	public Storage getStorage(String contextURL, String fileUrl);

	public Response<Classpath> getClasspath(String sessionToken, String sandboxCode, String clientData);

	/**
	 * createLayout is a flag passed with the new sandbox; the sandbox is returned wrapped in a
	 * Response.
	 */
	public Response<Sandbox> createSandbox(String sessionToken, Sandbox sandbox, boolean createLayout);

	public Response<SandboxItem> createFile(String sessionToken, String sandboxCode, String fileUrl);

	public Response<SandboxItem> createSandboxFolder(String sessionToken, String sandboxCode, String folderUrl);

	public Response<Sandbox> updateSandbox(String sessionToken, Sandbox sandbox);

	/** For internal query of the local node status */
	public LocalInternalStatus getLocalInternalStatus();

	/** For internal use only: get cluster internal status - this call blocks till cluster status is ready! */
	public ClusterInternalStatus getClusterInternalStatus();

	/** Returns the most recently fetched cluster internal status */
	public ClusterInternalStatus getCachedClusterInternalStatus();

	/**
	 * Returns the total count for the same filter accepted by findRunRecords, so a caller can work
	 * out the number of pages without loading records.
	 */
	public int findRunRecordsCount(String sessionToken, RunRecordFilter filter);

	/**
	 * Returns the position of the record with the given id within the list that the same filter
	 * and order produce. Use this to find the page that holds a known record; the filter and order
	 * must match the listing call, or the index refers to a different sequence.
	 */
	public int findRunRecordIndex(String sessionToken, RunRecordFilter filter, RunRecordOrder order, long id);

	public RunRecord findRunRecordHierarchy(String sessionToken, long id);

	public RunRecord findRunRecord(String sessionToken, long id);

	/**
	 * startRow and pageSize page the result: pass FIRST_RECORD to begin at the first row and
	 * ALL_RECORDS as pageSize to get every matching record. The same pair is used by the other
	 * paged finders.
	 */
	public List<RunRecord> findRunRecords(String sessionToken, RunRecordFilter filter, RunRecordOrder order, int startRow, int pageSize);

	public List<RunRecordView> findRunRecordViews(String sessionToken, RunRecordFilter filter, RunRecordOrder order);

	public Response<AbstractEventListener> createEventListener(String sessionToken, AbstractEventListener eventListener);

	public Response<AbstractEventListener> updateEventListener(String sessionToken, AbstractEventListener eventListener);

	public Response<AbstractEventListener> validateEventListener(String sessionToken, AbstractEventListener eventListener);

	public Response<Object> deleteServerEventListener(String sessionToken, AbstractEventListener eventListener);

	@Deprecated
	public Response<List<AbstractEventListener>> findEventListeners(String sessionToken, EventListenerFilter filter, int startRow, int pageSize);

	/**
	 * This overload adds an explicit order. The deprecated form without an order takes the same
	 * filter and paging arguments.
	 */
	public Response<List<AbstractEventListener>> findEventListeners(String sessionToken, EventListenerFilter filter, EventListenerOrder eventListenerOrder, int startRow, int pageSize);

	public int findEventListenersCount(String sessionToken, EventListenerFilter filter);

	public Response<List<EventListenerDetail>> findEventListenersDetail(String sessionToken, EventListenerFilter filter, EventListenerDetailOrder order, int startRow, int pageSize);

	/**
	 * Returns the number of active event listeners with some error within the last 24 hours.
	 */
	public int findEventListenerFailingCount(String sessionToken);

	@Deprecated
	public Response<List<Schedule>> findScheduleList(String sessionToken);

	@Deprecated
	public Response<List<Schedule>> findScheduleList(String sessionToken, ScheduleFilter filter);

	public Response<List<Schedule>> findScheduleList(String sessionToken, ScheduleFilter filter, ScheduleOrder order);

	/**
	 * The full form with filter, order and paging. The deprecated overloads drop paging, or both
	 * order and paging; the overload above keeps the order but has no paging.
	 */
	public Response<List<Schedule>> findScheduleList(String sessionToken, ScheduleFilter filter, ScheduleOrder order, int startRow, int pageSize);

	public int findSchedulesCount(String sessionToken, ScheduleFilter filter);

	/**
	 * schedulerId is a boxed Long here and in findSchedule, but a primitive long in
	 * fireScheduleEventAndSaveScheduleState.
	 */
	public Response<ScheduleDetail> findScheduleDetail(String sessionToken, Long schedulerId);

	public Schedule findSchedule(String sessionToken, Long schedulerId);

	/**
	 * Returns the number of active schedules with some error within the last 24 hours.
	 */
	public int findScheduleFailingCount(String sessionToken);

	/**
	 * Cancel and delete a scheduler. Pause is no-op.
	 */
	public Response<Object> deleteSchedule(String sessionToken, Schedule schedule);

	public Response<Schedule> updateSchedule(String sessionToken, Schedule schedule);

	public Response<Schedule> createSchedule(String sessionToken, Schedule schedule);

	/**
	 * Fires schedule immediately and saves all actions performed by a listener associated with this schedule to schedule log without
	 * affecting {@link Schedule#getNextExecution()}.
	 * @param sessionToken
	 * @param schedulerId
	 * @see JobEvent.JobEventType
	 */
	public Response<Schedule> fireScheduleEventAndSaveScheduleState(String sessionToken, long schedulerId);

	/**
	 * Fires schedule immediately and saves all actions performed by a listener associated with this schedule to schedule log with
	 * or without affecting {@link Schedule#getNextExecution()}.
	 * @param sessionToken
	 * @param schedulerId
	 * @param incrementNextExecution
	 * @see JobEvent.JobEventType
	 */
	public Response<Schedule> fireScheduleEventAndSaveScheduleState(String sessionToken, long schedulerId, boolean incrementNextExecution);

	public Response<JobConfig> createJobConfig(String sessionToken, JobConfig jobConfig);

	public Response<List<JobConfig>> findJobConfigList(String sessionToken, JobConfigFilter filter);

	public Response<Object> deleteJobConfig(String sessionToken, JobConfig jobConfig);

	public Response<JobConfig> updateJobConfig(String sessionToken, JobConfig jobConfig);

	/**
	 * Returns the session token that the other methods take as their first argument. The
	 * deprecated overload without clientInfo has the same result type.
	 */
	public Response<String> login(String name, String password, String clientInfo);

	@Deprecated
	public Response<String> login(String name, String password);

	/**
	 * Logs in from the HTTP request itself, so no name or password arguments are passed.
	 */
	public Response<String> loginDigestAuthentication(HttpServletRequest request);

	public Response<Object> logout(String sessionToken);

	/**
	 * Same index-within-listing contract as findRunRecordIndex, but the group is identified by its
	 * code.
	 */
	public int findUserGroupIndex(String sessionToken, UserGroupFilter filter, UserGroupOrder order, String groupCode);

	public List<UserGroup> getUserGroupsList(String sessionToken);

	public Response<List<UserGroup>> findUserGroups(String sessionToken, UserGroupFilter filter, UserGroupOrder order, int startRow, int pageSize);

	public List<User> getUsersList(String sessionToken);

	@Deprecated
	public Response<List<User>> findUsers(String sessionToken, UserFilter filter);

	public Response<List<User>> findUsers(String sessionToken, UserFilter filter, UserOrder order, int startRow, int pageSize);

	public int findUsersCount(String sessionToken, UserFilter filter);

	public Response<List<UserDetail>> findUserDetails(String sessionToken, UserFilter filter, UserOrder order, int startRow, int pageSize);

	/**
	 * Locates a user by username within the ordered, filtered listing.
	 */
	public int findUserIndex(String sessionToken, UserFilter filter, UserOrder order, String userUsername);

	/**
	 * Takes no session token, as does findUserGroupByCode.
	 */
	public Response<UserDetail> findUserDetailByUsername(String username);

	public Response<UserGroup> findUserGroupByCode(String groupId);

	public Response<User> updateUser(String sessionToken, User user);

	public Response<User> createUser(String sessionToken, User user, String password, String clientInfo);

	public Response<User> disableUser(String sessionToken, User user);

	public Response<User> enableUser(String sessionToken, User user);

	public Response<User> unlockUser(String sessionToken, User user);

	@Deprecated
	public Response<User> updateUserPassword(String sessionToken, long userId, String oldPasswordMD5, String newPassword);

	/**
	 * The old password is passed under the name oldPasswordMD5. This overload adds clientInfo to
	 * the deprecated form.
	 */
	public Response<User> updateUserPassword(String sessionToken, long userId, String oldPasswordMD5, String newPassword, String clientInfo);

	public Response<Object> deleteSandbox(String sessionToken, Sandbox sandbox);

	/**
	 * removeFiles deletes the sandbox's files as well; the two-argument overload always does.
	 */
	public Response<Object> deleteSandbox(String sessionToken, Sandbox sandbox, boolean removeFiles);

	/**
	 * Delete library
	 * @param sessionToken
	 * @param sandbox
	 * @param changeParentClassLoader
	 */
	public Response<Object> deleteLibrary(String sessionToken, Sandbox sandbox, boolean changeParentClassLoader);

	public User getUser(String sessionToken);

	public User getUserByUsername(String sessionToken, String username);

	public Response<UserGroup> createUserGroup(String sessionToken, UserGroup userGroup);

	public Response<UserGroup> updateUserGroup(String sessionToken, UserGroup userGroup);

	public Response<Void> deleteUserGroup(String sessionToken, UserGroup userGroup);

	/**
	 * Checks given file permission against sandbox. To be used for sandbox and file binary web service resources.
	 * @param contextURL
	 * @param sandboxCode
	 * @param permissionType
	 * @return
	 */
	public boolean isPermission(String contextURL, String sandboxCode, SandboxPermission.PermissionType permissionType);

	/**
	 * These three checks are shortcuts over isPermission for read, write and execute, taking a
	 * Sandbox instead of a code.
	 */
	public boolean isReadPermission(String contextURL, Sandbox sandbox);

	public boolean isWritePermission(String contextURL, Sandbox sandbox);

	public boolean isExecutePermission(String contextURL, Sandbox sandbox);

	/**
	 * content is a String written with the named charset. For binary content, use
	 * uploadFileContent.
	 */
	public Response<SandboxItem> updateSandboxFile(String sessionToken, Storage storage, String fileUrl, String content, String charset);

	/**
	 * Feeds the OutputStream with a debug stream (Java serialized DebugData instances).
	 * Blocks till whole stream is fed to OutputStream or InterruptedException occurs.
	 * Can be cancelled by InterruptedException.
	 * To be used internally by {@link ViewDataServlet}.
	 */
	@Deprecated
	public void feedClusterDataStream(String sessionToken, long runId, long offset, String nodeId, OutputStream outputStream) throws InterruptedException;

	public Response<SandboxItem> copySandboxFile(String sessionToken, Storage sourceStorage, String sourceFilepath, Storage targetStorage, String targetFilepath);

	/**
	 * Returns a list of items rather than the single item that copySandboxFile returns.
	 */
	public Response<List<SandboxItem>> moveSandboxFile(String sessionToken, Storage sourceStorage, String sourceFilepath, Storage targetStorage, String targetFilepath);

	public Response<Object> deleteSandboxFile(String sessionToken, Storage storage, String filepath);

	/**
	 * The extra runId is a boxed Long, so the type permits null; the three-argument overload takes
	 * no runId.
	 */
	public Response<Object> deleteSandboxFile(String sessionToken, Storage storage, String filepath, Long runId);

	public Response<Object> deleteSandboxFolder(String sessionToken, Storage storage, String folder);

	/**
	 * overwrite and archive are passed as separate flags for the uploaded zip stream.
	 */
	public Response<Object> uploadZipIntoSandbox(String sessionToken, Storage storage, InputStream inputStream, boolean overwrite, boolean archive);

	public Response<SandboxItem> uploadFileContent(String sessionToken, Storage storage, String fileUrl, InputStream zipInputStream, boolean append);

	public Response<SandboxItem> uploadFileContent(String sessionToken, Storage storage, String fileUrl, InputStream zipInputStream, boolean append, Long lastModified);

	/**
	 * The most complete upload overload. The shorter forms drop overwrite, runId, or the backup
	 * flag.
	 */
	public Response<SandboxItem> uploadFileContent(String sessionToken, Storage storage, String fileUrl, InputStream zipInputStream, boolean backup, boolean overwrite, Long runId);

	public Response<SandboxItem> uploadFileContent(String sessionToken, Storage storage, String fileUrl, InputStream zipInputStream);

	public List<EmailTemplate> getEmailPatternsList(String sessionToken);

	public List<JmsMessageTemplate> getJmsMessagePatternsList(String sessionToken);

	/**
	 * Collect active Quartz Triggers into a list and return.
	 * @param sessionToken
	 * @return
	 */
	public List<Trigger> getActiveTriggers(String sessionToken);

	/**
	 * Count companion for findTaskLogs; it takes the same filter.
	 */
	public int findTaskLogsCount(String sessionToken, TaskLogFilter filter);

	public TaskLog findTaskLogById(String sessionToken, long taskLogId);

	@Deprecated
	public List<TaskLog> findTaskLogs(String sessionToken, TaskLogFilter filter, int startRow, int pageSize);

	/**
	 * Ordered, paged form; the deprecated overload has no order argument.
	 */
	public List<TaskLog> findTaskLogs(String sessionToken, TaskLogFilter filter, TaskLogOrder order, int startRow, int pageSize);

	/**
	 * Index of the given log id within the same filtered and ordered listing.
	 */
	public int findTaskLogIndex(String sessionToken, TaskLogFilter filter, TaskLogOrder order, long taskLogId);

	Response<Object> reloadLicense(String sessionToken);

	/**
	 * suspend and resume take the same SuspendCommand type, so one command object describes the
	 * scope in both directions.
	 */
	Response<Object> suspend(String sessionToken, SuspendCommand command);
	Response<Object> resume(String sessionToken, SuspendCommand command);

	/**
	 * Returns ObjectName representation for MBean enabling management of specified executing job. Only ObjectName is returned, no Managed Bean is created! Java class {@link ObjectName} is a wrapper of a JMX java string representation used to access the MBeans.
	 * @param sessionToken
	 * @param runId
	 * @return null, if no job in execution state with this runId is found
	 */
	String getExecutionMBeanName(String sessionToken, long runId);

	@Deprecated
	String verifyClusterToken(String authToken);

	TextMessageResolver getTextMessageResolver();

	String getNodeId();

	Map<String, String> getConfigProperties();

	List<CategoryStatus> getConfigurationStatus(String sessionToken);

	/**
	 * Replaces the properties of a single category and returns that category's resulting status.
	 */
	Response<CategoryStatus> updateConfigurationCategory(String sessionToken,
			ConfigurationCategoryType categoryType,
			List<CommentedProperty> properties);

	Response<CategoryStatus> updateConfigurationCategoryStatus(String sessionToken, ConfigurationCategoryType categoryType);

	/**
	 * previewLines and previewSize are separate int limits on the plain preview.
	 */
	InputStream getFilePreviewPlain(String sessionToken,
			String sandboxCode, String fileUrl, int previewLines, int previewSize);

	/**
	 * Parses the file with inMetadata and renders it with outMetadata; lines limits the preview.
	 */
	InputStream getStructuredFilePreview(String sessionToken,
			String sandboxCode, String fileUrl, DataRecordMetadata inMetadata,
			DataRecordMetadata outMetadata, int lines, String charset);

	/**
	 * This method is used to flush all internal server caches. It's used to refresh licenses and user rights immediately.
	 * Should be used only when server was already configured by WebGUI or WebGUI is used at the same time.
	 * @param sessionToken
	 * @return
	 */
	public Response<Object> resetCaches(String sessionToken);

	/**
	 * Processes a Task.
	 *
	 * @param sessionToken sessionToken
	 * @param task {@link Task}
	 * @param event {@link IServerEvent}
	 * @return {@link TaskLog}
	 */
	public Response<TaskLog> processTask(String sessionToken, Task task, IServerEvent event);


	/**
	 * Creates an {@link ServerTempSpace} with given {@code name} and {@code path}.
	 * @param sessionToken
	 * @param tempSpace
	 * @return {@code true} if an {@link ServerTempSpace} with given {@code name} has successfully been created.
	 */
	public Response<Boolean> createTempSpace(String sessionToken, ServerTempSpace tempSpace);

	/**
	 * Deletes or disables & keeps the record of an {@link ServerTempSpace} with given {@code name}.
	 * @param sessionToken
	 * @param tempSpace
	 * @param force
	 * @param deleteFiles
	 * @param deleteFromDatabase
	 * @return
	 * @throws TempspaceUsedException
	 */
	public Response<Boolean> deleteTempSpace(String sessionToken, ServerTempSpace tempSpace,
			boolean force, boolean deleteFiles, boolean deleteFromDatabase) throws TempspaceUsedException;

	/**
	 * Disables the record of an {@link ServerTempSpace} with given {@code name}. It is possible to delete files of a disabled temp space.
	 * @param sessionToken
	 * @param tempSpace
	 * @return
	 */
	public Response<Boolean> disableTempSpace(String sessionToken, ServerTempSpace tempSpace);

	/**
	 * (Re)enables an {@link ServerTempSpace} with given {@code name}.
	 * @param sessionToken
	 * @param tempSpace
	 * @return
	 */
	public Response<Boolean> enableTempSpace(String sessionToken, ServerTempSpace tempSpace);

	/**
	 * Returns all {@link TempSpaceInfo}s registered as tempspaces.
	 *
	 * @param sessionToken
	 *            sessionToken
	 * @return all {@link TempSpaceInfo}s registered as tempspaces.
	 */
	public List<TempSpaceInfo> getAllTempSpaces(String sessionToken);

	/**
	 * Returns ids of all running jobs using given {@link ServerTempSpace}.
	 *
	 * @param sessionToken
	 * @param tempSpace
	 * @return ids of all running jobs using given {@link ServerTempSpace}.
	 */
	public Response<Collection<Long>> getRunIdsUsingTempSpace(String sessionToken, ServerTempSpace tempSpace);

	/**
	 * Generic-job counterparts of executeGraphSync and executeGraphAsync, taking a
	 * JobExecutionCommand.
	 */
	public Response<RunRecord> executeJobSync(String sessionToken, JobExecutionCommand command) throws Exception;

	public Response<RunRecord> executeJobAsync(String sessionToken, JobExecutionCommand command) throws Exception;

	public List<EdgeDebugInfo> getEdgeDebugInfo(String sessionToken, long jobId, String type);

	public DataRecordMetadata getEdgeDebugMetadata(String sessionToken, EdgeDebugInfo info);

	public TransformationPlan2 analyseGraph(String sessionToken, String sandboxCode, String graphUrl);

	/**
	 * Returns the number of node statuses matching the given criteria.
	 *
	 * @param sessionToken
	 * @param filter
	 * @return
	 */
	public int findNodeStatusesCount(String sessionToken, NodeStatusFilter filter);

	/**
	 * Returns the node statuses matching given criteria, ordered and paged according to given parameters.
	 *
	 * @param sessionToken
	 * @param filter
	 * @param order
	 * @param offset for paging (pass 0 for the first page)
	 * @param numRows for paging
	 * @return
	 */
	public List<NodeStatus> findNodeStatuses(String sessionToken, NodeStatusFilter filter, NodeStatusOrder order, int offset, int numRows);

	/**
	 * Returns the node status with given ID.
	 *
	 * @param sessionToken
	 * @param nodeStatusId
	 * @return
	 */
	public Response<NodeStatus> findNodeStatusById(String sessionToken, Long nodeStatusId);

	/**
	 * nodeStatusId is a boxed Long, matching findNodeStatusById.
	 */
	public int findNodeStatusIndex(String sessionToken, NodeStatusFilter filter, NodeStatusOrder order, Long nodeStatusId);

	/**
	 * Returns true if current node is healthy enough for jobs.
	 */
	public Response<Boolean> isNodeHealthy();

	public Response<CloverServerConfiguration> getServerConfiguration(String sessionToken, ConfigurationExportOptions exportOptions);

	/**
	 * Counterpart of getServerConfiguration: the exported CloverServerConfiguration can be passed
	 * back here together with import options.
	 */
	public Response<ConfigurationImportRecord> applyServerConfiguration(String sessionToken, CloverServerConfiguration cloverServerConfiguration, ConfigurationImportOptions importOptions);

	public Response<String> getLogTail(String sessionToken, LogFilter filter);

	/**
	 * Setter paired with getLogTailSize for the same log filter.
	 */
	public Response<Object> setLogTailSize(String sessionToken, LogFilter logFilter, int tailSize);

	public Response<Integer> getLogTailSize(String sessionToken, LogFilter filter);

	/**
	 * Returns specified event listener details to be used in general operations.
	 * @param sessionToken
	 * @param listenerId
	 * @return
	 */
	public AbstractEventListener getEventListener(String sessionToken, long listenerId);

	public Response<Boolean> isSecureParamPasswdAvailable(String sessionToken);

	public Response<Boolean> isSecureMasterPasswordSet(String sessionToken);

	/**
	 * The getter, updater and clearer here act on the same secure parameter password that
	 * isSecureParamPasswdAvailable reports on.
	 */
	public Response<String> getSecureParamPasswd(String sessionToken);

	public Response<String> updateSecureParamPasswd(String sessionToken, String newPassword);

	public Response<Object> clearSecureParamPasswd(String sessionToken);

	/**
	 * encryptText and decryptText form a pair over String text.
	 */
	public Response<String> encryptText(String sessionToken, String text);

	public Response<String> decryptText(String sessionToken, String text);

	/**
	 * Stores offline license
	 */
	public Response<LicenseDescriptor> storeLicense(String sessionToken, CloverLicense offlineLicense, boolean overwrite);

	/**
	 * Removes the offline license with given id.
	 * @param sessionToken
	 * @param id {@link CloverLicense#getId()}
	 * @return
	 */
	public Response<LicenseDescriptor> removeLicense(String sessionToken, long id);

	/**
	 * Returns the history of users accesses matching to given filter.
	 * @param sessionToken
	 * @param filter
	 * @return
	 */
	public Response<List<UserAccess>> getUsersAccesses(String sessionToken, UserAccessFilter filter);

	/**
	 * Validates the classpath.<br>
	 * @param sessionToken required session token
	 * @param sandbox
	 * @return
	 */
	public Response<List<ClasspathError>> validateClasspath(String sessionToken, Sandbox sandbox);

	/**
	 * Compares the given sandboxItems with the storage under the file filter and returns the
	 * differences found.
	 */
	public Response<List<SandboxItemDifference>> synchronizeStorageIndex(String sessionToken, String sandboxCode, FileFilter filter, List<SandboxItem> sandboxItems);

	/**
	 * Starts an asynchronous operation which computes metadata propagation.
	 * This method does not expect JobType to be specified. It will return operationId for CLOVER job type.
	 *
	 * @param sessionToken
	 * @param sandbox
	 * @param graphUrl
	 * @param clientData
	 * @return id of the operation that can be used to retrieve actual state of the operation
	 */
	public Response<Long> startPropagateMetadataOperation(String sessionToken, Sandbox sandbox, String graphUrl, String clientData);

	/**
	 * Starts an asynchronous operation which starts computation of metadata propagation.
	 *
	 * @param sessionToken
	 * @param sandbox
	 * @param graphUrl
	 * @param clientData
	 * @param jobType
	 * @return id of the operation that can be used to retrieve actual state of the operation
	 */
	public Response<Long> startPropagateMetadataOperation(String sessionToken, Sandbox sandbox, String graphUrl, String clientData, JobType jobType);

	/**
	 * Polls on the passed {@code operationId} which {@link Response} wraps {@link AsyncOperationResult}.
	 *
	 * After hard or soft timeout passes, after given {@code timeout} is reached or the {@link AsyncOperationStatus#COMPLETED} is returned, it stops polling.
	 *
	 * If timeout is reached and the {@link MetadataPropagationResult} is still not available, the {@code response} contains message saying that
	 * {@code Operation is still running} and {@link AsyncOperationResult#getResult()} is null.
	 *
	 * If the operationId is not recognized, either because of wrong id or since the operation has been made complete sufficiently long time ago,
	 * the {@code response} contains message saying that it's {@code unable to determine operations id} and {@link AsyncOperationResult#getResult()} is null.
	 *
	 * @param sessionToken
	 * @param operationId
	 * @param timeout
	 * @return
	 */
	public Response<AsyncOperationResult<MetadataPropagationResult>> getPropagateMetadataOperationResult(String sessionToken, long operationId, Long timeout);

	/**
	 * Attempts to abort the acync operation with given operation id.
	 * @param sessionToken
	 * @param operationId
	 * @return
	 */
	public Response<Object> abortPropagateMetadataOperation(String sessionToken, long operationId);

	/**
	 * Return metadata propagation result of the provided graph. Unlike {@link #startPropagateMetadataOperation(String, Sandbox, String, String)},
	 * this call returns immediately with only passed metadata/phase boundaries and results.
	 */
	public Response<MetadataPropagationResult> getMetadataPropagationResult(String sessionToken, Sandbox sandbox, String graphUrl, String clientData);

	/**
	 * Fetches content of provided JNDI resource, rendered as node structure. If the resources uses OAuth2 connection to authorization,
	 * then the OAuth2 data must be provided in <code>clientData</code>.
	 */
	Response<JndiNode> fetchJndiTree(String sessionToken, String sandboxCode, String resourceName, String clientData, boolean detailedView);

	/**
	 * Defaults are returned as a Properties object wrapped in a Response.
	 */
	public Response<Properties> getDefaults(String sessionToken);

	public String getExecutionLogEncoding();

	public Response<List<ServerEventStore.NodeDependentListenerTaskEvent>> getListenerEvents(String sessionToken, AbstractEventListener listener);

	/**
	 * Paged like the other finders; findDataServiceJobsCount gives the total for the same filter.
	 */
	public Response<List<RestJobConfiguration>> findDataServiceJobs(String sessionToken, DataServiceJobFilter filter, DataServiceJobOrder order, int startRow, int pageSize);

	/**
	 * Returns DataService job with given {@code id}.
	 * @param sessionToken
	 * @param id
	 * @return
	 */
	public DataServiceJob findDataServiceJob(String sessionToken, long id);

	public int findDataServiceJobsCount(String sessionToken, DataServiceJobFilter filter);

	/**
	 * Saves given {@link DataServiceJob} to database and creates new {@link Message.Factory#createInfoMessage(String, String) info} message with given details.
	 * If the given {@link DataServiceJob} ID is not {@code null} the operation fails.
	 * @param sessionToken
	 * @param dataServiceJob
	 * @return
	 */
	public Response<DataServiceJob> createDataServiceJob(String sessionToken, DataServiceJob dataServiceJob);

	/**
	 * Deletes given {@link DataServiceJob} from database and creates new {@link Message.Factory#createInfoMessage(String, String) info} message with given details.
	 * @param sessionToken
	 * @param dataServiceJob
	 * @return
	 */
	public Response<DataServiceJob> deleteDataServiceJob(String sessionToken, DataServiceJob dataServiceJob);

	/**
	 * Updates given {@link DataServiceJob} in database and creates new {@link Message.Factory#createInfoMessage(String, String) info} message with given details.
	 * The given {@link DataServiceJob} ID must be not {@code null} otherwise the operation fails.
	 * @param sessionToken
	 * @param dataServiceJob
	 * @return
	 */
	public Response<DataServiceJob> updateDataServiceJob(String sessionToken, DataServiceJob dataServiceJob);

	/**
	 * The job is either created and executed, or an existing job config is updated and executed.
	 * @param httpServletRequest request from original http servlet (middle man)
	 * @param httpServletResponse response from original http servlet (middle man)
	 * @return
	 * @throws Exception
	 */
	public Response<RunRecord> executeDataService(String sessionToken, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws Exception;

	/**
	 * Builds the Swagger file from the incoming HTTP request rather than from an id argument.
	 */
	public DataServiceSwaggerFile getDataServiceSwaggerFile(String sessionToken, HttpServletRequest httpServletRequest);

	/**
	 * Finds DataServices that are called from the Detail Jobs of the given DataApp.
	 * @param sessionToken
	 * @param route {@link RequestRoute} with filled DataApp ID
	 * @return
	 */
	public Response<List<RestJobConfiguration>> findDataApps(String sessionToken, RequestRoute route);

	/**
	 * Finds the {@link RestJobConfiguration} for a Detail Job that has {@link DataServiceJob} with the given ID.
	 * @param sessionToken
	 * @param jobId
	 * @return
	 */
	public Response<RestJobConfiguration> findDataServiceJobDetailByJobId(String sessionToken, long jobId);

	/**
	 * Returns a plain boolean rather than a Response.
	 */
	boolean isOwnersPermissionsAppropriate(String sessionToken, DataServiceJob dsj);

	/**
	 * Returns {@code true} if there is a dataservice with the given name that has {@link DataServiceJob#isEnabled() isEnabled}
	 * @param sessionToken
	 * @param dataserviceName the dataservice name / urlName
	 * @return {@code true} if there is a dataservice
	 */
	public boolean isThereExecutableDataService(String sessionToken, String dataserviceName);

	/**
	 * Checks the configuration without publishing it; the result comes back as
	 * DataServicePublishInfo.
	 */
	DataServicePublishInfo checkRestJobPublishable(String sessionToken, RestJobConfiguration2 config);

	RestJobPathInfo getRestJobUrlInfo(String sessionToken, Long jobId);

	Response<DataServicesExamplesPublishResult> publishAllExampleJobs(String sessionToken);

	/**
	 * Takes a collection, so several configurations can be unpublished in one call.
	 */
	Response<Object> unpublishRestJobs(String sessionToken, Collection<RestJobConfiguration> restJobConfigurations);

	boolean isExampleJobsPublished(String sessionToken);

	/**
	 * Retrieves ID of the frontend HTTP connector of Data services example jobs if the frontend connector exists.
	 * If it doesn't exist, <code>null</code> is returned.
	 *
	 * @param sessionToken
	 */
	Long getExampleFrontendJobConnectorId(String sessionToken);

	Response<Integer> getCountOfFaultyDataServiceJobs(String sessionToken);

	Response<HttpInvocationRecord> findHttpInvocationRecord(String sessionToken, RunRecord runRecord);

	/**
	 * Paged with startRow and pageSize like the other finders.
	 */
	Response<List<HttpInvocationRecord>> findHttpInvocationRecords(String sessionToken, HttpInvocationRecordFilter filter, HttpInvocationRecordOrder order, int startRow, int pageSize);

	Response<JobInvocationInfo> findHttpInvocationAggregateInfo(String sessionToken, HttpInvocationRecordFilter filter);

	SslConfiguration findSslConfiguration(String sessionToken, long id);

	/**
	 * Here the paging pair is startRow and rowCount; countSslConfigurations gives the total for
	 * the same filter.
	 */
	List<SslConfiguration> findSslConfigurations(String sessionToken, SslConfigurationFilter filter, SslConfigurationOrder sort, int startRow, int rowCount);

	int countSslConfigurations(String sessionToken, SslConfigurationFilter filter);

	Response<SslConfiguration> createSslConfiguration(String sessionToken, SslConfiguration sslConfiguration);

	Response<SslConfiguration> updateSslConfiguration(String sessionToken, SslConfiguration sslConfiguration);

	Response<SslConfiguration> deleteSslConfiguration(String sessionToken, SslConfiguration sslConfiguration);

	/**
	 * The overload above has no checkEnabledFlag or jobId. jobId is a boxed Long, so the type
	 * permits null.
	 */
	Response<SslConfiguration> deleteSslConfiguration(String sessionToken, SslConfiguration sslConfiguration, boolean checkEnabledFlag, Long jobId);

	List<SslConfiguration> getSslConfigurations(String sessionToken);

	/**
	 * Checks if the given {@link SslConfiguration ssl configuration} is in use.
	 * @param sessionToken
	 * @param sslConfigurationId
	 * @return
	 */
	Response<Boolean> isSslConfigurationRunning(String sessionToken, Long sslConfigurationId);

	/**
	 * Paged listing of job details, using its own detail order type.
	 */
	Response<List<JobConfiguration>> findDataServiceJobDetails(String sessionToken, DataServiceJobFilter dataServiceJobFilter, DataServiceJobDetailOrder dataServiceJobDetailOrder, int startRow, int pageSize);

	/**
	 * Returns detailed invocation statistics (aggregated information from {@link HttpInvocationRecord}s related to {@link RunRecord}s) for passed {@link DataServiceJob}s.
	 * @param sessionToken
	 * @param filter {@link HttpInvocationInfoFilter} defining the DataServiceJobs which should be matched
	 * @return Key of the map is job id (equals to {@link RunRecord#getJobId()}, equals to {@code {@link HttpInvocationRecord}#getRunRecord().getJobId()}))
	 */
	Response<Map<Long, JobInvocationInfo>> findDataServiceJobInvocationInfos(String sessionToken, HttpInvocationInfoFilter filter);

	/**
	 * Returns the HealthMonitorInfo for {@link DataServiceJob}
	 *
	 * @param sessionToken session token to be used
	 * @param job data service for which we want to gather the info
	 * @return {@link HealthMonitorInfo}
	 */
	Response<HealthMonitorInfo> getDataServiceHealthInfo(String sessionToken, DataServiceJob job);

	/**
	 * Retrieves the credentials which should be used to connect to AWS
	 *
	 * @param sessionToken session token to be used
	 * @return credentials wrapped on {@link AWSCredentials}
	 */
	AWSCredentials getAWSCredentials(String sessionToken);

	/**
	 * Refreshes the credentials if needed. Updates the JMS connection URL accordingly
	 *
	 * @param sessionToken session token to be used
	 */
	void refreshAWSCredentials(String sessionToken);

	/**
	 * Starts a worker for given ID. If a worker with given ID is already running, an error is thrown.
	 * The action in progress is stored in {@link WorkerNodeStatus} for given worker.
	 *
	 * @param sessionToken
	 * @param nodeId node the worker runs on
	 * @param workerId id of the worker
	 * @return the result of the worker startup process
	 */
	public Response<WorkerLifeCycleImpl.WorkerState> startWorker(String sessionToken, String nodeId,
			long workerId);

	/**
	 * Restarts a worker for given ID. If a worker with given ID is not running, an error is thrown.
	 * The action in progress is stored in {@link WorkerNodeStatus} for given worker.
	 *
	 * @param sessionToken
	 * @param nodeId node the worker runs on
	 * @param workerId id of the worker
	 * @return the result of the worker startup process
	 */
	public Response<WorkerLifeCycleImpl.WorkerState> restartWorker(String sessionToken, String nodeId,
			long workerId);

	/**
	 * Restarts a worker for given ID immediately - in the same transaction. If a worker with given ID is not running, an error is thrown.
	 * The action in progress is stored in {@link WorkerNodeStatus} for given worker.
	 *
	 * @param sessionToken
	 * @param nodeId node the worker runs on
	 * @param workerId id of the worker
	 * @return the result of the worker startup process
	 */
	public Response<WorkerLifeCycleImpl.WorkerState> restartWorkerNow(String sessionToken, String nodeId,
			long workerId);

	/**
	 * Returns one WorkerNodeStatus per worker; the start and restart methods above record the
	 * action in progress there.
	 */
	Response<List<WorkerNodeStatus>> getWorkerNodeStatuses(String sessionToken);

	/**
	 * liveOnly is passed as a flag for the heap dump, which is written to the given file.
	 */
	Response<Object> saveWorkerHeapDump(String sessionToken, File dumpFile, boolean liveOnly);

	Response<Object> saveWorkerThreadDump(String sessionToken, File dumpFile);

	/**
	 * Data sets are keyed by submitId, both here and in getDataSetMetadata.
	 */
	DataSetWrapper getDataSet(String sessionToken, String submitId);

	/**
	 * List datasets which user has permission to view.
	 * @param sessionToken
	 * @return
	 */
	List<DataSetWrapper> getUserDataSets(String sessionToken);

	/**
	 * List all available datasets
	 * @param sessionToken
	 * @return
	 */
	List<DataSetWrapper> getAllDataSets(String sessionToken);

	/**
	 * Filtered and paged overload of getAllDataSets.
	 */
	List<DataSetWrapper> getAllDataSets(String sessionToken, DataSetsFilter filter, DataSetOrder order, int startRow,
			int pageSize);

	/**
	 * validDataOnly selects which metadata is returned for the data set.
	 */
	DataRecordMetadata getDataSetMetadata(String sessionToken, String submitId, boolean validDataOnly);

	DataSet deleteDataSet(String sessionToken, DataSet dataset);

	DataSetWrapper updateDataSet(String sessionToken, DataSet dataset);

	DataSetWrapper createDataSet(String sessionToken, DataSet dataset);

	/**
	 * These methods share the dismissed-message state: dismiss adds to it, filter removes
	 * dismissed messages from a list, and the remove and clear methods drop entries.
	 */
	Response<Object> dismissMessage(String sessionToken, Message message);

	Response<List<Message>> filterDismissedMessages(String sessionToken, List<Message> messages);

	/**
	 * Removes dismissed entries scoped by module name and message id.
	 */
	Response<Object> removeDismissedMessagesForModule(String sessionToken, String moduleName, String dismissedMessageId);

	Response<Object> clearDismissedMessages(String sessionToken);

	/**
	 * Collects support package for this node
	 * @param sessionToken
	 * @param options options passed from web-console
	 * @return
	 */
	Response<File> collectSupportPackage(String sessionToken, SupportPackageOptions options);

	/**
	 * Collects all support packages of this node and all remote nodes in a cluster.
	 * @param sessionToken
	 * @param options options passed from web-console
	 * @return
	 */
	Response<File> collectClusterSupportPackages(String sessionToken, SupportPackageOptions options);

	/**
	 * This method is used to set a custom value of system CPU load. The intended usage is testing.
	 * A user is responsible for setting null value after this method was called with non-null value.
	 * @param load System CPU load
	 */
	public void setForcedSystemCpuLoad(Double load);

	/**
	 * Updates the {@link HealthConfiguration}.
	 *
	 * @return {@link HealthConfiguration}
	 */
	Response<HealthConfiguration> updateHealthConfiguration(String sessionToken, HealthConfiguration configuration);

	/**
	 * Returns instance of {@link Secret} for given <code>name</code>. <code>parameters</code> define how the
	 * found Secret works with an expecting component. Component will use this info to create a thread safe
	 * instance specially for itself (details are up to underlying implementation). Server will cache these Secrets
	 * and thus it's highly recommended not to change parameters often.
	 *
	 * @param sessionToken
	 * @param name
	 * @param parameters
	 * @return
	 */
	Response<Secret> getSecret(String sessionToken, String name, String parameters);

	/**
	 * Returns all libraries (sandboxes of LIBRARY type)
	 *
	 * @param sessionToken
	 * @return
	 */
	Response<List<Library>> getLibraries(String sessionToken);

	/**
	 * Returns a library for given sandbox code
	 *
	 * @param sessionToken
	 * @param sandboxCode
	 * @return
	 */
	Response<Library> getLibraryBySandboxCode(String sessionToken, String sandboxCode) throws SandboxSecurityException;
}
