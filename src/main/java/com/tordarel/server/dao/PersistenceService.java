/*
 * Declares the server's persistence operations, grouped by entity: run records and task logs,
 * sandboxes, users and groups, event listeners and schedules, node runs and statuses, data service
 * jobs and their HTTP invocation records, SSL and secret manager settings, dashboards and
 * monitors, templates, licenses, and configuration import and export. Most listings share one
 * shape: a filter object, an optional order object and an offset and limit pair, often with a
 * count method taking the same filter and an index method that finds one item's position in the
 * filtered, ordered list. Quartz triggers and scheduler start-up are exposed here as well.
 */
package com.tordarel.server.dao;

import com.tordarel.server.dataservice.JobInvocationInfo;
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
import com.tordarel.server.facade.api.listing.NodeRunFilter;
import com.tordarel.server.facade.api.listing.NodeRunOrder;
import com.tordarel.server.facade.api.listing.NodeStatusFilter;
import com.tordarel.server.facade.api.listing.NodeStatusOrder;
import com.tordarel.server.facade.api.listing.RunRecordFilter;
import com.tordarel.server.facade.api.listing.RunRecordOrder;
import com.tordarel.server.facade.api.listing.ScheduleFilter;
import com.tordarel.server.facade.api.listing.ScheduleOrder;
import com.tordarel.server.facade.api.listing.SecretManagerFilter;
import com.tordarel.server.facade.api.listing.SecretManagerOrder;
import com.tordarel.server.facade.api.listing.ServerTempSpaceFilter;
import com.tordarel.server.facade.api.listing.SettingsNodeFilter;
import com.tordarel.server.facade.api.listing.SettingsUserFilter;
import com.tordarel.server.facade.api.listing.SslConfigurationFilter;
import com.tordarel.server.facade.api.listing.SslConfigurationOrder;
import com.tordarel.server.facade.api.listing.TaskLogFilter;
import com.tordarel.server.facade.api.listing.TaskLogForHealthMonitorFilter;
import com.tordarel.server.facade.api.listing.TaskLogOrder;
import com.tordarel.server.facade.api.listing.UserFilter;
import com.tordarel.server.facade.api.listing.UserGroupFilter;
import com.tordarel.server.facade.api.listing.UserGroupOrder;
import com.tordarel.server.facade.api.listing.UserOrder;
import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.persistent.CloverLicense;
import com.tordarel.server.persistent.Dashboard;
import com.tordarel.server.persistent.DataServiceJob;
import com.tordarel.server.persistent.DataServiceJobState;
import com.tordarel.server.persistent.DataSet;
import com.tordarel.server.persistent.EmailTemplate;
import com.tordarel.server.persistent.EventListenerDetail;
import com.tordarel.server.persistent.EventListenerState;
import com.tordarel.server.persistent.HealthConfiguration;
import com.tordarel.server.persistent.HttpInvocationLightRecord;
import com.tordarel.server.persistent.HttpInvocationRecord;
import com.tordarel.server.persistent.JmsMessageTemplate;
import com.tordarel.server.persistent.JobConfig;
import com.tordarel.server.persistent.LibraryRepository;
import com.tordarel.server.persistent.Monitor;
import com.tordarel.server.persistent.NodeRun;
import com.tordarel.server.persistent.NodeStatus;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.RunRecordView;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.Schedule;
import com.tordarel.server.persistent.ScheduleDetail;
import com.tordarel.server.persistent.ScheduleState;
import com.tordarel.server.persistent.SecretManager;
import com.tordarel.server.persistent.SecureParamPasswd;
import com.tordarel.server.persistent.ServerTempSpace;
import com.tordarel.server.persistent.SettingsNode;
import com.tordarel.server.persistent.SettingsUser;
import com.tordarel.server.persistent.SmtpOAuth2Tokens;
import com.tordarel.server.persistent.SslConfiguration;
import com.tordarel.server.persistent.Storage;
import com.tordarel.server.persistent.Task;
import com.tordarel.server.persistent.TaskLog;
import com.tordarel.server.persistent.TaskLogEvent;
import com.tordarel.server.persistent.TaskLogUnique;
import com.tordarel.server.persistent.User;
import com.tordarel.server.persistent.UserGroup;
import com.tordarel.server.persistent.WranglerJobLastRun;
import com.tordarel.server.persistent.jaxb.CloverServerConfiguration;
import com.tordarel.server.persistent.jaxb.ConfigurationExportOptions;
import com.tordarel.server.persistent.jaxb.ConfigurationImportOptions;
import com.tordarel.server.persistent.jaxb.ConfigurationImportRecord;
import org.quartz.Trigger;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The server's persistence operations over the JPA entities. Implemented by
 * {@link PersistenceServiceImpl}, which hands on to the DAOs, and by
 * {@link PersistenceServiceReferenceInjector}, which delegates to it and fills the references of
 * the returned objects.
 */
public interface PersistenceService {

	/**
	 * Create, full update and status-only update of run records each take a RunRecord and return
	 * one.
	 */
	RunRecord createRunRecord(RunRecord runRecord);

	RunRecord updateRunRecord(RunRecord runRecord);

	RunRecord updateRunRecordStatus(RunRecord runRecord);

	RunRecord findRunRecordByRunId(long runRecordId);

	/**
	 * Both of these deletes take a limit as well as the filter, the run-record delete also a flag
	 * about log files, and both return an int.
	 */
	int deleteRunRecords(RunRecordFilter filter, int limit, boolean deleteLogFiles);

	int deleteTaskLogs(TaskLogFilter filter, int limit);

	void updateTaskLogAfterStart(TaskLog log);

	Sandbox findSandboxByCode(String code);

	Storage findStorageByCode(String code);

	Sandbox createSandbox(Sandbox sandbox);

	Sandbox updateSandbox(Sandbox sandbox);

	List<Sandbox> getSandboxes();

	/**
	 * Run records can be read over the same filter as entities with offset and limit, as views
	 * with no offset or limit, as ids only, or as a count; findRunRecordIndex gives one record's
	 * position in the filtered, ordered list.
	 */
	List<RunRecord> findRunRecords(RunRecordFilter filter, RunRecordOrder order, int offset, int limit);

	List<RunRecordView> findRunRecordViews(RunRecordFilter filter, RunRecordOrder order);

	List<Long> findRunRecordIds(RunRecordFilter filter, RunRecordOrder order, int offset, int limit);

	int findRunRecordsCount(RunRecordFilter filter);

	int findRunRecordIndex(RunRecordFilter filter, RunRecordOrder order, long id);

	RunRecord findRunRecordHierarchy(long id);

	User findUserByUsername(String username);

	AbstractEventListener findEventListener(long eventListenerId);

	/**
	 * Event listeners can be listed with or without an order; the detail listing takes its own
	 * EventListenerDetailOrder and returns EventListenerDetail objects instead of listeners.
	 */
	List<AbstractEventListener> findEventListeners(EventListenerFilter eventListenerFilter, int offset, int limit);

	List<AbstractEventListener> findEventListeners(EventListenerFilter eventListenerFilter, EventListenerOrder eventListenerOrder, int offset, int limit);

	int findEventListenersCount(EventListenerFilter eventListenerFilter);

	/**
	 * Takes no filter, unlike findEventListenersCount; findScheduleFailingCount has the same shape
	 * for schedules.
	 */
	int findEventListenerFailingCount();

	List<EventListenerDetail> findEventListenersDetail(EventListenerFilter eventListenerFilter, EventListenerDetailOrder eventListenerOrder, int offset, int limit);

	User createUser(User user);

	User updateUser(User user);

	UserGroup createUserGroup(UserGroup userGroup);

	UserGroup updateUserGroup(UserGroup userGroup);

	User findUser(long userId);

	Sandbox findSandbox(long sandboxId);

	UserGroup findUserGroupByName(String groupName);

	UserGroup findUserGroupByCode(String code);

	UserGroup findUserGroupById(long userGroupId);

	List<UserGroup> getUserGroups();

	/**
	 * findUserGroupIndex locates a group by its name and findUserIndex a user by username, not by
	 * id, within the filtered, ordered list.
	 */
	List<UserGroup> findUserGroups(UserGroupFilter filter, UserGroupOrder order, int offset, int count);

	int findUserGroupIndex(UserGroupFilter filter, UserGroupOrder order, String userGroupName);

	void deleteUserGroup(UserGroup group);

	List<User> findUsers(UserFilter userFilter, int offset, int limit);

	List<User> findUsers(UserFilter userFilter, UserOrder userOrder, int offset, int limit);

	int findUsersCount(UserFilter userFilter);

	int findUserIndex(UserFilter userFilter, UserOrder userOrder, String username);

	/**
	 * Returns a DeletedSandboxResult rather than nothing, unlike most of the other deletes
	 * declared here.
	 */
	DeletedSandboxResult deleteSandbox(Sandbox sandbox);

	/**
	 * Trigger here is org.quartz.Trigger, not the server's persistent Trigger that
	 * HealthConfigurationCreator works with.
	 */
	List<Trigger> getQuartzActiveTriggers();

	/**
	 * Quartz set-up is split into two calls, init and start, and start receives a list of
	 * schedules.
	 */
	void initQuartzScheduler();

	void startQuartzScheduler(List<Schedule> schedules);

	CloverLicense addCloverLicense(CloverLicense license);

	void deleteCloverLicense(CloverLicense license);

	int deleteAllCloverLicenses();

	List<CloverLicense> getAllLicenses();

	void createServerTempSpace(ServerTempSpace serverTempSpace);

	void deleteServerTempSpace(ServerTempSpace serverTempSpace);

	void updateServerTempSpace(ServerTempSpace serverTempSpace);

	ServerTempSpace findServerTempSpaceById(Long id);

	List<ServerTempSpace> findServerTempSpace(ServerTempSpaceFilter serverTempSpaceFilter);

	/**
	 * Node status reads mirror the signatures of NodeStatusDao's list, count and index methods,
	 * with loadNodeRun deciding whether each status's node run is filled in.
	 */
	NodeStatus createNodeStatus(NodeStatus nodeStatus);

	NodeStatus findNodeStatusById(long id);

	int findNodeStatusIndex(NodeStatusFilter filter, NodeStatusOrder order, Long nodeStatusId);

	List<NodeStatus> findNodeStatuses(NodeStatusFilter filter, NodeStatusOrder order, int offset, int limit, boolean loadNodeRun);

	NodeStatus findLatestNodeStatus(long nodeRunId);

	int findNodeStatusesCount(NodeStatusFilter filter);

	NodeRun createNodeRun(NodeRun nodeRun);

	int deleteNodeRuns(NodeRunFilter nodeRunFilter, int limit);

	NodeStatus updateNodeStatus(NodeRun nodeRun, NodeStatus nodeStatus, boolean insert);

	/**
	 * Same single-id shape as NodeRunDao.touch, which sets the run's self-check time to the
	 * current time through a bulk update.
	 */
	void touchNodeRun(long nodeRunId);

	List<NodeRun> findNodeRuns(NodeRunFilter filter, NodeRunOrder order, int offset, int limit);

	int findNodeRunsCount(NodeRunFilter filter);

	/**
	 * Secure parameter passwords are keyed by a String id, whereas most entities here are found by
	 * a numeric id.
	 */
	SecureParamPasswd findSecureParamPasswdById(String passwdId);

	SecureParamPasswd createSecureParamPasswd(SecureParamPasswd passwd);

	SecureParamPasswd updateSecureParamPasswd(SecureParamPasswd passwd);

	void deleteSecureParamPasswd(SecureParamPasswd passwd);

	TaskLog createTaskLog(TaskLog taskLog);

	TaskLog updateTaskLog(TaskLog taskLog);

	/**
	 * Takes a TaskLogEvent alongside the TaskLog and returns a TaskLog.
	 */
	TaskLog createOrUpdateTaskLogWithEvent(TaskLog taskLog, TaskLogEvent event);

	Date getDateTimeOfPersistenceSystem();

	int solveUnresolvedTaskLogs(String nodeId);

	AbstractEventListener createEventListener(AbstractEventListener eventListener);

	/**
	 * updateEventListener, updateEventListenerData, updateSchedule and updateSecretManager declare
	 * the checked EntityAlreadyDeletedException, so callers must catch or rethrow it.
	 */
	AbstractEventListener updateEventListener(AbstractEventListener eventListener) throws EntityAlreadyDeletedException;

	AbstractEventListener updateEventListenerData(Long eventListenerId, String newData) throws EntityAlreadyDeletedException;

	/**
	 * State updates for event listeners, schedules and data service jobs all take a checkCounters
	 * flag next to the state object.
	 */
	EventListenerState updateEventListenerState(EventListenerState eventListenerState, boolean checkCounters);

	void deleteEventListeners(AbstractEventListener eventListener);

	JmsMessageTemplate createJmsTemplate(JmsMessageTemplate template);

	Task createTask(Task task);

	JobConfig createJobConfig(JobConfig config);

	/**
	 * Takes a JobConfigFilter, the same type GraphConfigDao.findJobConfigProperties uses; that
	 * method orders by job file and then property key.
	 */
	List<JobConfig> findJobConfigPropsList(JobConfigFilter config);

	void deleteJobConfig(JobConfig config);

	JobConfig updateJobConfig(JobConfig config);

	List<EmailTemplate> getEmailPatterns();

	List<JmsMessageTemplate> getJmsMessagePatterns();

	/**
	 * Schedules can be listed by filter alone, with an order, or with an order plus offset and
	 * count; findScheduleDetail takes a boxed Long id while findSchedule takes a primitive long.
	 */
	List<Schedule> findScheduleList(ScheduleFilter filter);

	ScheduleDetail findScheduleDetail(Long id);

	int findSchedulesCount(ScheduleFilter filter);

	int findScheduleFailingCount();

	List<Schedule> findScheduleList(ScheduleFilter filter, ScheduleOrder scheduleOrder, int offset, int count);

	List<Schedule> findScheduleList(ScheduleFilter filter, ScheduleOrder scheduleOrder);

	void updateScheduleStatus(long scheduleId, Schedule.Status scheduleStatus, String changeDescription);

	ScheduleState updateScheduleState(ScheduleState state, boolean checkCounters);

	Schedule createSchedule(Schedule schedule);

	void deleteSchedule(Schedule schedule);

	Schedule updateSchedule(Schedule schedule, boolean updateDates) throws EntityAlreadyDeletedException;

	Schedule findSchedule(long scheduleId);

	List<TaskLog> findTaskLogs(TaskLogFilter filter, int offset, int limit);

	List<TaskLog> findTaskLogs(TaskLogFilter filter, TaskLogOrder order, int offset, int limit);

	/**
	 * Takes a TaskLogForHealthMonitorFilter and returns TaskLogUnique objects, yet shares
	 * TaskLogOrder with the other task-log listings.
	 */
	List<TaskLogUnique> findTaskLogsForHealthMonitor(TaskLogForHealthMonitorFilter filter, TaskLogOrder order, int offset, int limit);

	int findTaskLogsCount(TaskLogFilter filter);

	TaskLog findTaskLog(long taskLogId);

	TaskLog findLastTaskLogByTaskId(long taskId);

	int findTaskLogIndex(TaskLogFilter filter, TaskLogOrder orderBy, long taskLogId);

	int findEventListenerIndex(EventListenerFilter filter, EventListenerOrder orderBy, long eventListenerId);

	CloverServerConfiguration getServerConfiguration(ConfigurationExportOptions exportOptions);

	ConfigurationImportRecord mergeServerConfiguration(CloverServerConfiguration serverConfiguration, ConfigurationImportOptions importOptions, ConfigurationImportRecord record);

	DataServiceJob createDataServiceJob(DataServiceJob dataServiceJob);

	DataServiceJob findDataServiceJob(long id);

	List<DataServiceJob> findDataServiceJobs(DataServiceJobFilter filter, DataServiceJobOrder order, int offset, int limit);

	/**
	 * Returns a map keyed by Long; each JobInvocationInfo, as HttpInvocationRecordDao builds it,
	 * holds an invocation count, a failure count and a latest start time.
	 */
	Map<Long, JobInvocationInfo> findDataServiceJobInvocationInfos(HttpInvocationInfoFilter filter);

	int findDataServiceJobsCount(DataServiceJobFilter filter);

	void deleteDataServiceJob(DataServiceJob job);

	DataServiceJob updateDataServiceJob(DataServiceJob dataServiceJob);

	DataServiceJobState updateDataServiceJobState(DataServiceJobState state, boolean checkCounters);

	/**
	 * The HTTP invocation operations match the signatures of HttpInvocationRecordDao: batch
	 * create, lookup by run record, full and light listings, an aggregate and a filtered delete.
	 */
	List<HttpInvocationRecord> createHttpInvocationRecords(List<HttpInvocationRecord> contextRecords);

	HttpInvocationRecord findHttpInvocationRecord(RunRecord runRecord);

	List<HttpInvocationRecord> findHttpInvocationRecords(HttpInvocationRecordFilter filter, HttpInvocationRecordOrder order, int offset, int limit);

	List<HttpInvocationLightRecord> findHttpInvocationLightRecords(HttpInvocationRecordFilter filter, HttpInvocationRecordOrder order, int offset, int limit);

	/**
	 * Returns one JobInvocationInfo for the whole filter, whereas
	 * findDataServiceJobInvocationInfos returns a map of them.
	 */
	JobInvocationInfo findHttpInvocationInfo(HttpInvocationRecordFilter filter);

	int deleteHttpInvocationRecords(HttpInvocationRecordFilter filter);

	SslConfiguration updateSslConfiguration(SslConfiguration sslConfiguration);

	SslConfiguration createSslConfiguration(SslConfiguration sslConfiguration);

	SslConfiguration findSslConfiguration(long id);

	/**
	 * SSL configurations can be found by numeric id or by name; one listing takes no arguments,
	 * the other a filter, an order and offset and limit, with countSslConfigurations for its
	 * total.
	 */
	SslConfiguration findSslConfiguration(String name);

	void deleteSslConfiguration(SslConfiguration sslConfiguration);

	List<SslConfiguration> findSslConfigurations();

	List<SslConfiguration> findSslConfigurations(SslConfigurationFilter filter, SslConfigurationOrder order, int offset, int limit);

	int countSslConfigurations(SslConfigurationFilter filter);

	SettingsNode saveSettingsNode(SettingsNode settingsNode);

	List<SettingsNode> findSettingsNode(SettingsNodeFilter filter);

	SettingsUser saveSettingsUser(SettingsUser settingsUser);

	List<SettingsUser> findSettingsUser(SettingsUserFilter filter);

	/**
	 * Lookup takes a boxed Long, the same as HealthConfigurationDao.findHealthConfigurationById,
	 * which returns null for a null id; the delete here takes a primitive long.
	 */
	HealthConfiguration createHealthConfiguration(HealthConfiguration healthConfiguration);

	HealthConfiguration findHealthConfigurationById(Long healthConfigurationId);

	HealthConfiguration updateHealthConfiguration(HealthConfiguration healthConfiguration);

	void deleteHealthConfiguration(long id);

	/**
	 * Monitor and dashboard writes return the entity; copyDashboard takes only the id of the
	 * dashboard to copy.
	 */
	Monitor createMonitor(Monitor monitor);

	void deleteMonitor(Monitor monitor);

	Monitor updateMonitor(Monitor monitor);

	Monitor findMonitor(long id);

	List<Dashboard> findDashboards();

	Dashboard createDashboard(Dashboard dashboard);

	Dashboard updateDashboard(Dashboard dashboard);

	void deleteDashboard(Dashboard dashboard);

	Dashboard copyDashboard(long dashboardId);

	EmailTemplate createEmailTemplate(EmailTemplate template);

	EmailTemplate updateEmailTemplate(EmailTemplate template);

	EmailTemplate findEmailTemplateByName(String name);

	LibraryRepository createLibraryRepository(LibraryRepository lr);

	LibraryRepository updateLibraryRepository(LibraryRepository lr);

	void deleteLibraryRepository(long id);

	List<LibraryRepository> getLibraryRepositories();

	/**
	 * Unlike the other count methods declared here, findSecretManagersCount takes no filter.
	 */
	List<SecretManager> findSecretManagers(SecretManagerFilter filter, SecretManagerOrder order, int offset, int maxResults);

	int findSecretManagersCount();

	int findSecretManagerIndex(SecretManagerFilter filter, SecretManagerOrder orderBy, String secretManagerName);

	SecretManager createSecretManager(SecretManager manager);

	SecretManager updateSecretManager(SecretManager manager) throws EntityAlreadyDeletedException;

	void deleteSecretManager(SecretManager manager);

	/**
	 * Tokens are read with no argument, so these two methods deal with a single SmtpOAuth2Tokens
	 * object.
	 */
	SmtpOAuth2Tokens getSmtpOAuth2Tokens();

	SmtpOAuth2Tokens updateSmtpOAuth2Tokens(SmtpOAuth2Tokens smtpOAuth2Tokens);

	/**
	 * Takes a list of String job ids and returns WranglerJobLastRun rows.
	 */
	List<WranglerJobLastRun> findWranglerJobsLastRuns(List<String> jobIds);

	WranglerJobLastRun saveWranglerJobLastRun(WranglerJobLastRun wranglerJobLastRun);

	/**
	 * Data sets have create, update, delete and an ordered listing with offset and limit, but no
	 * count method is declared for them.
	 */
	DataSet createDataSet(DataSet dataSet);

	DataSet updateDataSet(DataSet dataSet);

	void deleteDataSet(DataSet dataSet);

	List<DataSet> findDataSets(DataSetsFilter filter, DataSetOrder order, int offset, int limit);

}
