/*
 * Implements PersistenceService by forwarding most operations to a dedicated DAO, so callers get
 * one entry point for run records, sandboxes, users, listeners, schedules, node runs, dashboards
 * and other server entities. A few methods coordinate several DAOs. deleteSandbox removes
 * everything tied to a sandbox before the sandbox itself. updateNodeStatus keeps a node run's
 * last-status pointer in step with its status rows, and copyDashboard clones a dashboard together
 * with its monitors. The class also asks the database for its current time by trying a list of
 * native queries, and remembers in static fields the first one that works. Quartz calls go to a
 * QuartzManager, and configuration export and merge go to an import/export delegate.
 */
package com.tordarel.server.dao;

import com.tordarel.server.dataservice.JobInvocationInfo;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.exceptions.DashboardNotFoundException;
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
import com.tordarel.server.persistent.DateItem;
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
import com.tordarel.server.scheduling.QuartzManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.hibernate.engine.jdbc.spi.SqlExceptionHelper;
import org.quartz.Trigger;

/**
 * Apart from the static fields used by the datetime lookup, its fields are a logger, a name
 * format, the entity manager and the collaborators set through the setters at the end of the
 * class.
 */
public class PersistenceServiceImpl implements PersistenceService {

	private static Logger log = Logger.getLogger(PersistenceServiceImpl.class);

	/**
	 * Used once the plain "Copy of" name is taken: the number comes first and the original name
	 * second, so 2 and "Main" give "Copy 2 of Main".
	 */
	private static String CLONED_DASHBOARD_NAME = "Copy %d of %s";

	/**
	 * Serves run record create, update and lookup, the batch delete in deleteRunRecords and both
	 * queries in findRunRecordHierarchy.
	 */
	private RunRecordDao runRecordDao;
	private SandboxDao sandboxDao;
	private UserDao userDao;
	private UserGroupDao userGroupDao;
	private EventListenerDao eventListenerDao;
	private EventListenerDetailDao eventListenerDetailDao;
	private EventListenerStateDao eventListenerStateDao;
	private TaskLogDao taskLogDao;
	private TaskLogEventDao taskLogEventDao;
	private TaskDao taskDao;
	private EmailTemplateDao emailTemplateDao;
	private JmsMessageDao jmsMessageTemplateDao;
	private ScheduleDetailDao scheduleDetailDao;
	private ScheduleDao scheduleDao;
	private ScheduleStateDao scheduleStateDao;
	private GraphConfigDao graphConfigDao;
	/**
	 * Scheduler bridge; getQuartzActiveTriggers, initQuartzScheduler and startQuartzScheduler
	 * forward to it unchanged.
	 */
	private QuartzManager quartzManager;
	private ServerTempSpaceDao serverTempSpaceDao;
	private NodeRunDao nodeRunDao;
	private SettingsNodeDao settingsNodeDao;
	private SettingsUserDao settingsUserDao;
	private NodeStatusDao nodeStatusDao;
	private SecureParamPasswdDao secureParamPasswdDao;
	private CloverLicenseDao cloverLicensesDao;
	private DataServiceJobDao dataServiceJobDao;
	private DataServiceJobStateDao dataServiceJobStateDao;
	/**
	 * Backs the HTTP invocation record methods: creating, finding, aggregating and deleting
	 * records.
	 */
	private HttpInvocationRecordDao httpContextRecordDao;
	private SslConfigurationDao sslConfigurationDao;
	private DataServiceJobDetailDao dataServiceJobDetailDao;
	/**
	 * Receives the configuration export and merge calls unchanged.
	 */
	private ServerConfigurationImportExportDelegate importExportDelegate;
	private HealthConfigurationDao healthConfigurationDao;
	private MonitorDao monitorDao;
	private DashboardDao dashboardDao;
	private LibraryRepositoryDao libraryRepositoryDao;
	private SecretManagerDao secretManagerDao;
	private SmtpOAuth2TokensDao smtpOAuth2TokensDao;
	private WranglerJobLastRunDao wranglerJobLastRunDao;
	private DataSetDao dataSetDao;

	/**
	 * Only getTime uses the entity manager directly, to run the native datetime queries; all other
	 * data access goes through the DAOs.
	 */
	protected EntityManager em;

	@PersistenceContext
	public void setEntityManager(EntityManager em) {
		this.em = em;
	}

	@Override
	public RunRecord createRunRecord(RunRecord runRecord) {
		runRecordDao.create(runRecord);
		return runRecord;
	}

	@Override
	public RunRecord updateRunRecord(RunRecord runRecord) {
		runRecordDao.update(runRecord);
		return runRecord;
	}

	@Override
	public RunRecord updateRunRecordStatus(RunRecord runRecord) {
		runRecordDao.updateStatus(runRecord);
		return runRecord;
	}

	@Override
	public RunRecord findRunRecordByRunId(long runRecordId) {
		return runRecordDao.findById(runRecordId);
	}

	@Override
	public int deleteRunRecords(RunRecordFilter filter, int limit, boolean deleteLogFiles) {
		List<RunRecord> runRecords = runRecordDao.findRunRecords(filter, null, -1, limit);
		runRecordDao.deleteBatch(runRecords, deleteLogFiles);
		return runRecords.size();
	}

	@Override
	public int deleteTaskLogs(TaskLogFilter filter, int limit) {
		// The number returned is whatever the DAO reports for the filtered delete, bounded by
		// limit.
		return taskLogDao.delete(filter, limit);
	}

	@Override
	public void updateTaskLogAfterStart(TaskLog log) {
		taskLogDao.updateTaskLogAfterStart(log);
	}

	@Override
	public Sandbox findSandboxByCode(String code) {
		return sandboxDao.findByCode(code);
	}

	@Override
	public Storage findStorageByCode(String code) {
		// Storage lookups share the sandbox DAO.
		return sandboxDao.findStorageBycode(code);
	}

	@Override
	public Sandbox createSandbox(Sandbox sandbox) {
		sandboxDao.create(sandbox);
		return sandbox;
	}

	@Override
	public Sandbox updateSandbox(Sandbox sandbox) {
		return sandboxDao.update(sandbox);
	}

	@Override
	public List<Sandbox> getSandboxes() {
		return sandboxDao.getSandboxes();
	}

	@Override
	public List<RunRecord> findRunRecords(RunRecordFilter filter, RunRecordOrder order, int offset, int limit) {
		return runRecordDao.findRunRecords(filter, order, offset, limit);
	}

	@Override
	public List<RunRecordView> findRunRecordViews(RunRecordFilter filter, RunRecordOrder order) {
		return runRecordDao.findRunRecordViews(filter, order);
	}

	@Override
	public List<Long> findRunRecordIds(RunRecordFilter filter, RunRecordOrder order, int offset, int limit) {
		return runRecordDao.findRunRecordIds(filter, order, offset, limit);
	}

	@Override
	public int findRunRecordsCount(RunRecordFilter filter) {
		return runRecordDao.findRunRecordsCount(filter);
	}

	@Override
	public int findRunRecordIndex(RunRecordFilter filter, RunRecordOrder order, long id) {
		return this.runRecordDao.findRunRecordIndex(filter, order, id);
	}

	@Override
	public RunRecord findRunRecordHierarchy(long id) {
		RunRecord rr = this.runRecordDao.findById(id);
		if (rr == null) {
			return null;
		}
		// Keyed by run id so that each child can look up its parent by parentRunId in the second
		// pass.
		Map<Long, RunRecord> map = new LinkedHashMap<>();
		map.put(id, rr);
		Long rootId = rr.getRootRunId();
		// A record without a root id is itself the root, so its own id becomes the filter for the
		// children query.
		if (rootId == null) {
			rootId = id;
		} else {
			// The root is loaded separately so that children whose parent is the root find it in
			// the map.
			RunRecord root = this.runRecordDao.findById(rootId);
			map.put(rootId, root);
		}

		// try to get all children with one DB access
		RunRecordOrder order = new RunRecordOrder(RunRecordOrder.OrderBy.submitTime, false);
		RunRecordFilter filter = new RunRecordFilter();
		filter.setRootRunId(rootId);
		// Offset 0 and limit -1 with the rootRunId filter, ordered by submitTime.
		List<RunRecord> children = this.runRecordDao.findRunRecords(filter, order, 0, -1);
		// The first pass fills the map completely, so the second pass finds any parent regardless
		// of the order in which the children came back.
		for (RunRecord child : children) {
			map.put(child.getId(), child);
		}
		// For root 10 with child 11 (parent 10) and grandchild 12 (parent 11), asking for 10
		// attaches 11 to 10 and 12 to 11, and 10 is returned with two levels below it.
		for (RunRecord child : children) {
			// Each child's parent id must already be a key in the map, whether the requested
			// record, the root or another child, because the result of get is used without a
			// check.
			RunRecord parent = map.get(child.getParentRunId());
			parent.addChild(child);
		}

		return rr;
	}

	@Override
	public User findUserByUsername(String username) {
		return userDao.findUserByUsername(username);
	}

	@Override
	public AbstractEventListener findEventListener(long eventListenerId) {
		return eventListenerDao.findById(eventListenerId);
	}

	@Override
	public List<AbstractEventListener> findEventListeners(EventListenerFilter eventListenerFilter, int offset, int limit) {
		// Overload without ordering; passes a null order to the four-argument version.
		return findEventListeners(eventListenerFilter, null, offset, limit);
	}

	@Override
	public List<AbstractEventListener> findEventListeners(EventListenerFilter eventListenerFilter,
			EventListenerOrder eventListenerOrder, int offset, int limit) {
		return eventListenerDao.findEventListeners(eventListenerFilter, eventListenerOrder, offset, limit);
	}

	@Override
	public int findEventListenersCount(EventListenerFilter eventListenerFilter) {
		// Counts with the same filter semantics as findEventListeners, without paging.
		return eventListenerDao.findEventListenersCount(eventListenerFilter);
	}

	@Override
	public int findEventListenerFailingCount() {
		return eventListenerDao.findEventListenerFailingCount();
	}

	@Override
	public List<EventListenerDetail> findEventListenersDetail(EventListenerFilter eventListenerFilter,
			EventListenerDetailOrder eventListenerOrder, int offset, int limit) {
		// Returns detail rows rather than listener entities, with its own order type but the same
		// filter type.
		return eventListenerDetailDao.findEventListenersDetail(eventListenerFilter, eventListenerOrder, offset, limit);
	}

	@Override
	public User createUser(User user) {
		// Returns the DAO's created user, which may be a different instance from the argument.
		return userDao.create(user);
	}

	@Override
	public User updateUser(User user) {
		return userDao.update(user);
	}

	@Override
	public UserGroup createUserGroup(UserGroup userGroup) {
		return userGroupDao.create(userGroup);
	}

	@Override
	public UserGroup updateUserGroup(UserGroup userGroup) {
		return userGroupDao.update(userGroup);
	}

	@Override
	public User findUser(long userId) {
		return userDao.findById(userId);
	}

	@Override
	public Sandbox findSandbox(long sandboxId) {
		return sandboxDao.findById(sandboxId);
	}

	@Override
	public UserGroup findUserGroupByName(String groupName) {
		return userGroupDao.findByName(groupName);
	}

	@Override
	public UserGroup findUserGroupByCode(String code) {
		return userGroupDao.findByCode(code);
	}

	@Override
	public UserGroup findUserGroupById(long userGroupId) {
		return userGroupDao.findById(userGroupId);
	}

	@Override
	public List<UserGroup> getUserGroups() {
		return userGroupDao.getUserGroups();
	}

	@Override
	public List<UserGroup> findUserGroups(UserGroupFilter filter, UserGroupOrder order, int offset, int count) {
		return userGroupDao.findUserGroups(filter, order, offset, count);
	}

	@Override
	public int findUserGroupIndex(UserGroupFilter filter, UserGroupOrder order, String userGroupName) {
		// Position of the named group in the filtered, ordered group listing, computed by the DAO.
		return this.userGroupDao.findUserGroupIndex(filter, order, userGroupName);
	}

	@Override
	public void deleteUserGroup(UserGroup group) {
		// Removes only the group row through the DAO.
		this.userGroupDao.delete(group);
	}

	@Override
	public List<User> findUsers(UserFilter userFilter, int offset, int limit) {
		// Overload without ordering; passes a null user order to the four-argument version.
		return findUsers(userFilter, null, offset, limit);
	}

	@Override
	public List<User> findUsers(UserFilter userFilter, UserOrder userOrder, int offset, int limit) {
		return userDao.findUsers(userFilter, userOrder, offset, limit);
	}

	@Override
	public int findUsersCount(UserFilter userFilter) {
		return userDao.findUsersCount(userFilter);
	}

	@Override
	public int findUserIndex(UserFilter userFilter, UserOrder userOrder, String username) {
		// Position of the named user in the filtered, ordered listing.
		return userDao.findUserIndex(userFilter, userOrder, username);
	}

	@Override
	public DeletedSandboxResult deleteSandbox(Sandbox sandbox) {
		DeletedSandboxResult result = new DeletedSandboxResult();

		// Run records of the sandbox are removed without their log files (third argument false),
		// passing -1 as the limit.
		RunRecordFilter runRecordFilter = new RunRecordFilter();
		runRecordFilter.setSandboxId(sandbox.getId());
		this.deleteRunRecords(runRecordFilter, -1, false);

		// Schedules whose task runs in this sandbox are removed one at a time through
		// deleteSchedule.
		ScheduleFilter scheduleFilter = new ScheduleFilter();
		scheduleFilter.setTaskSandbox(sandbox);
		List<Schedule> schedules = this.findScheduleList(scheduleFilter, null);
		for (Schedule schedule : schedules) {
			this.deleteSchedule(schedule);
		}

		// delete listeners of the deleted sandbox
		EventListenerFilter eVanFilter = new EventListenerFilter();
		eVanFilter.setSandbox(sandbox);
		// Each listener defined in the sandbox is recorded in the result before it is deleted.
		List<AbstractEventListener> eventVanishListeners = this.eventListenerDao.findEventListeners(eVanFilter, null, -1, -1);
		for (AbstractEventListener abstractEventListener : eventVanishListeners) {
			result.addDeletedListeners(abstractEventListener);
			deleteEventListeners(abstractEventListener);
		}

		// delete listeners which are pointing to deleted sandbox
		EventListenerFilter listenerFilter = new EventListenerFilter();
		listenerFilter.setTaskSandbox(sandbox);
		List<AbstractEventListener> listeners = this.eventListenerDao.findEventListeners(listenerFilter, null, -1, -1);
		for (AbstractEventListener abstractEventListener : listeners) {
			// Here the listener is deleted first and recorded afterwards; the same object ends up
			// in the result either way.
			this.deleteEventListeners(abstractEventListener);
			result.addDeletedListeners(abstractEventListener);
		}

		// Job configuration properties for the sandbox are deleted in bulk through the filter,
		// without loading them.
		JobConfigFilter jobConfigFilter = new JobConfigFilter();
		jobConfigFilter.setSandbox(sandbox);
		graphConfigDao.deleteJobConfigProps(jobConfigFilter);

		DataServiceJobFilter dataServiceFilter = new DataServiceJobFilter();
		dataServiceFilter.setSandbox(sandbox);
		// For each data service job in the sandbox, listeners whose data source id equals the job
		// id are deleted first, then the job itself; these listeners are not added to the result.
		List<DataServiceJob> jobs = dataServiceJobDao.findDataServiceJobs(dataServiceFilter, null, -1, -1);
		for (DataServiceJob job : jobs) {
			EventListenerFilter filter = new EventListenerFilter();
			filter.setDataSourceId(job.getId());
			List<AbstractEventListener> jobListeners = this.eventListenerDao.findEventListeners(filter, null, -1, -1);
			for (AbstractEventListener abstractEventListener : jobListeners) {
				deleteEventListeners(abstractEventListener);
			}
			deleteDataServiceJob(job);
		}

		sandboxDao.delete(sandbox);
		return result;
	}

	@Override
	public List<Trigger> getQuartzActiveTriggers() {
		return quartzManager.getQuartzActiveTriggers();
	}

	@Override
	public void initQuartzScheduler() {
		quartzManager.initQuartzScheduler();
	}

	@Override
	public void startQuartzScheduler(List<Schedule> schedules) {
		// Passes the given schedules straight to the QuartzManager.
		quartzManager.startQuartzScheduler(schedules);
	}

	@Override
	public CloverLicense addCloverLicense(CloverLicense license) {
		return cloverLicensesDao.create(license);
	}

	@Override
	public void deleteCloverLicense(CloverLicense license) {
		cloverLicensesDao.delete(license);
	}

	@Override
	public int deleteAllCloverLicenses() {
		// Returns the number of licenses the DAO reports as removed.
		return this.cloverLicensesDao.deleteAll();
	}

	@Override
	public List<CloverLicense> getAllLicenses() {
		return cloverLicensesDao.getAllLicenses();
	}

	@Override
	public void createServerTempSpace(ServerTempSpace serverTempSpace) {
		serverTempSpaceDao.create(serverTempSpace);
	}

	@Override
	public void deleteServerTempSpace(ServerTempSpace serverTempSpace) {
		serverTempSpaceDao.delete(serverTempSpace);
	}

	@Override
	public void updateServerTempSpace(ServerTempSpace serverTempSpace) {
		serverTempSpaceDao.update(serverTempSpace);
	}

	@Override
	public ServerTempSpace findServerTempSpaceById(Long id) {
		// Looks up by the boxed id as given.
		return serverTempSpaceDao.findById(id);
	}

	@Override
	public List<ServerTempSpace> findServerTempSpace(ServerTempSpaceFilter serverTempSpaceFilter) {
		// Filter-only lookup with no order or paging.
		return serverTempSpaceDao.findByFilter(serverTempSpaceFilter);
	}

	@Override
	public NodeStatus createNodeStatus(NodeStatus nodeStatus) {
		return nodeStatusDao.create(nodeStatus);
	}

	@Override
	public NodeStatus findNodeStatusById(long id) {
		return nodeStatusDao.findById(id);
	}

	@Override
	public int findNodeStatusIndex(NodeStatusFilter filter, NodeStatusOrder order, Long nodeStatusId) {
		// Position of the status with the given id in the filtered, ordered listing.
		return this.nodeStatusDao.findNodeStatusIndex(filter, order, nodeStatusId);
	}

	@Override
	public List<NodeStatus> findNodeStatuses(NodeStatusFilter filter, NodeStatusOrder order, int offset, int limit,
			boolean loadNodeRun) {
		// loadNodeRun is passed to the DAO, which decides whether each status comes back with its
		// node run.
		return nodeStatusDao.findNodeStatuses(filter, order, offset, limit, loadNodeRun);
	}

	@Override
	public NodeStatus findLatestNodeStatus(long nodeRunId) {
		NodeRun nodeRun = nodeRunDao.findById(nodeRunId);
		NodeStatus status = null;
		if (nodeRun.getLastNodeStatusId() != null) {
			status = nodeStatusDao.findById(nodeRun.getLastNodeStatusId());
			status.setNodeRun(nodeRun);
		}

		return status;
	}

	@Override
	public int findNodeStatusesCount(NodeStatusFilter filter) {
		return this.nodeStatusDao.findNodeStatusesCount(filter);
	}

	@Override
	public NodeRun createNodeRun(NodeRun nodeRun) {
		return nodeRunDao.create(nodeRun);
	}

	@Override
	public int deleteNodeRuns(NodeRunFilter nodeRunFilter, int limit) {
		List<NodeRun> nodeRuns = nodeRunDao.findNodeRuns(nodeRunFilter, null, 0, limit);

		List<Long> nodeRunIds = new ArrayList<>();
		for (NodeRun nodeRun : nodeRuns) {
			nodeRunIds.add(nodeRun.getId());
		}

		// Statuses are removed in one call keyed by the collected run ids, before the runs they
		// belong to.
		NodeStatusFilter nodeStatusFilter = new NodeStatusFilter();
		nodeStatusFilter.setNodeRunIdsList(nodeRunIds);
		int removedRecordsCount = nodeStatusDao.deleteRecords(nodeStatusFilter);

		for (NodeRun nodeRun : nodeRuns) {
			nodeRunDao.delete(nodeRun);
			// Each run adds one to the count returned by the status delete.
			removedRecordsCount++;
		}

		return removedRecordsCount;
	}

	@Override
	public NodeStatus updateNodeStatus(NodeRun nodeRun, NodeStatus nodeStatus, boolean insert) {
		NodeStatus updatedNodeStatus = null;
		if (insert) {
			// Id 0, the current time and the owning run id are set here rather than trusted from
			// the caller, so the status is stored as a new row tied to this run.
			nodeStatus.setId(0);
			nodeStatus.setUpdateTime(new Date());
			nodeStatus.setNodeRunId(nodeRun.getId());
			updatedNodeStatus = nodeStatusDao.create(nodeStatus);

			// Points the run at the freshly generated status id, which is what
			// findLatestNodeStatus later follows.
			nodeRun.setLastNodeStatusId(updatedNodeStatus.getId());
			NodeRun updatedNodeRun = nodeRunDao.update(nodeRun);
			updatedNodeStatus.setNodeRun(updatedNodeRun);
		} else {
			// The update path leaves lastNodeStatusId as the caller set it on the node run.
			updatedNodeStatus = nodeStatusDao.update(nodeStatus);
			NodeRun updatedNodeRun = nodeRunDao.update(nodeRun);
			updatedNodeStatus.setNodeRun(updatedNodeRun);
		}
		return updatedNodeStatus;
	}

	@Override
	public void touchNodeRun(long nodeRunId) {
		// The DAO touches the node run by id, without loading it here.
		nodeRunDao.touch(nodeRunId);
	}

	@Override
	public List<NodeRun> findNodeRuns(NodeRunFilter filter, NodeRunOrder order, int offset, int limit) {
		return nodeRunDao.findNodeRuns(filter, order, offset, limit);
	}

	@Override
	public int findNodeRunsCount(NodeRunFilter filter) {
		return nodeRunDao.findNodeRunsCount(filter);
	}

	@Override
	public SecureParamPasswd findSecureParamPasswdById(String passwdId) {
		// Lookup key is a string id.
		return secureParamPasswdDao.findById(passwdId);
	}

	@Override
	public SecureParamPasswd createSecureParamPasswd(SecureParamPasswd passwd) {
		return secureParamPasswdDao.create(passwd);
	}

	@Override
	public SecureParamPasswd updateSecureParamPasswd(SecureParamPasswd passwd) {
		return secureParamPasswdDao.update(passwd);
	}

	@Override
	public void deleteSecureParamPasswd(SecureParamPasswd passwd) {
		secureParamPasswdDao.delete(passwd);
	}

	@Override
	public TaskLog createTaskLog(TaskLog taskLog) {
		return taskLogDao.create(taskLog);
	}

	@Override
	public TaskLog updateTaskLog(TaskLog taskLog) {
		return taskLogDao.update(taskLog);
	}

	@Override
	public TaskLog createOrUpdateTaskLogWithEvent(TaskLog taskLog, TaskLogEvent event) {
		TaskLog result = null;
		// Id 0 marks a log that has never been stored.
		if (taskLog.getId() == 0) {
			result = taskLogDao.create(taskLog);
		} else {
			// A non-zero id whose row no longer exists is handled by detaching the object,
			// resetting its id to 0 and replacing its events with an empty set. It is then
			// inserted as a new log, so the returned log can carry a different id from the one
			// passed in.
			if (!taskLogDao.isTaskLogPresent(taskLog.getId())) {
				taskLogDao.detach(taskLog);
				taskLog.setId(0);
				taskLog.setEvents(new HashSet<>());
				result = taskLogDao.create(taskLog);
			} else {
				result = taskLogDao.update(taskLog);
			}
		}
		// The event is linked only after the save, because a recreated log's id is known only
		// then.
		event.setTaskLogId(result.getId());
		taskLogEventDao.create(event);
		return result;
	}

	/**
	 * Set once every candidate query has failed; after that, getDateTimeOfPersistenceSystem
	 * returns null without querying. It is static, so all instances share it.
	 */
	static boolean noneOfDatetimeSelectsWorks = false;

	/**
	 * Index into datetimeSelects of the query that succeeded, or -1 before any success. In this
	 * class it is assigned only on success and never reset, and it is shared by all instances.
	 */
	static int workingDateTimeSelectIndex = -1;

	// candidate queries for the current time of the database; the first one that works is remembered
	static String[] datetimeSelects = { "SELECT CURRENT_TIMESTAMP AS DATE_TIME_VALUE",
			"SELECT CURRENT_TIMESTAMP AS DATE_TIME_VALUE FROM db_lock", "SELECT getdate() AS DATE_TIME_VALUE", };

	@Override
	public Date getDateTimeOfPersistenceSystem() {
		String selectQuery = null;
		if (workingDateTimeSelectIndex >= 0) {
			return this.getTime(datetimeSelects[workingDateTimeSelectIndex]);
		}
		if (noneOfDatetimeSelectsWorks) {
			return null;
		}

		// Records whether any candidate failed during this call; the finally block checks it.
		boolean doPlus = false;
		try {
			for (int selectIndex = 0; selectIndex < datetimeSelects.length; ++selectIndex) {
				try {
					selectQuery = datetimeSelects[selectIndex];

					Date time = tryToGetTime(selectQuery);
					workingDateTimeSelectIndex = selectIndex;
					return time;
				} catch (Throwable _t) {
					log.debug("Datetime select " + selectQuery + " failed ", _t);
					doPlus = true;
				}
			}
			noneOfDatetimeSelectsWorks = true;
			return null;
		} finally {
			if (doPlus) {
				if (noneOfDatetimeSelectsWorks) {
					throw new CloverServerException("All preconfigured datetime queries failed");
				}
				throw new CloverServerException("Some of preconfigured datetime failed, try again.");
			}
		}
	}

	/**
	 * Runs a candidate query while Hibernate's SqlExceptionHelper logger is raised to FATAL, so a
	 * failing candidate does not produce SQL error logging. The previous level is restored in
	 * finally, even when the query throws.
	 */
	private Date tryToGetTime(String selectQuery) {
		Logger l = Logger.getLogger(SqlExceptionHelper.class.getName());
		Level originalLevel = l.getLevel();
		l.setLevel(Level.FATAL);
		try {
			return getTime(selectQuery);
		} finally {
			l.setLevel(originalLevel);
		}
	}

	/**
	 * Maps the single-row native result onto DateItem and returns its date. Under JPA,
	 * getSingleResult throws when the query yields no row or more than one.
	 */
	private Date getTime(String select) {
		Query nativeQuery = em.createNativeQuery(select, DateItem.class);
		DateItem d = (DateItem) nativeQuery.getSingleResult();
		return d.getDate();
	}

	@Override
	public int solveUnresolvedTaskLogs(String nodeId) {
		// Returns the count the DAO reports for the given node id.
		return taskLogDao.solveUnresolvedTaskLogs(nodeId);
	}

	@Override
	public AbstractEventListener createEventListener(AbstractEventListener eventListener) {
		return eventListenerDao.create(eventListener);
	}

	@Override
	public AbstractEventListener updateEventListener(AbstractEventListener eventListener) throws EntityAlreadyDeletedException {
		// Goes through the DAO's checked update, which can raise EntityAlreadyDeletedException;
		// that exception passes on to the caller.
		return eventListenerDao.updateWithCheck(eventListener);
	}

	@Override
	public AbstractEventListener updateEventListenerData(Long eventListenerId, String newData) throws EntityAlreadyDeletedException {
		// Replaces only the data of the listener with the given id, through the same kind of
		// checked update.
		return eventListenerDao.updateDataWithCheck(eventListenerId, newData);
	}

	@Override
	public EventListenerState updateEventListenerState(EventListenerState eventListenerState, boolean checkCounters) {
		// checkCounters is forwarded unchanged to the state DAO.
		return eventListenerStateDao.updateState(eventListenerState, checkCounters);
	}

	@Override
	public void deleteEventListeners(AbstractEventListener eventListener) {
		eventListenerDao.delete(eventListener);
	}

	@Override
	public JmsMessageTemplate createJmsTemplate(JmsMessageTemplate template) {
		return jmsMessageTemplateDao.create(template);
	}

	@Override
	public Task createTask(Task task) {
		return taskDao.create(task);
	}

	@Override
	public JobConfig createJobConfig(JobConfig config) {
		return graphConfigDao.create(config);
	}

	@Override
	public List<JobConfig> findJobConfigPropsList(JobConfigFilter config) {
		return graphConfigDao.findJobConfigProperties(config);
	}

	@Override
	public void deleteJobConfig(JobConfig config) {
		graphConfigDao.delete(config);
	}

	@Override
	public JobConfig updateJobConfig(JobConfig config) {
		return graphConfigDao.update(config);
	}

	@Override
	public List<EmailTemplate> getEmailPatterns() {
		return emailTemplateDao.getEmailPatterns();
	}

	@Override
	public List<JmsMessageTemplate> getJmsMessagePatterns() {
		return jmsMessageTemplateDao.getJmsMessagePatterns();
	}

	@Override
	public List<Schedule> findScheduleList(ScheduleFilter filter) {
		// Single-argument form: passes a null order to the unpaged two-argument version.
		return findScheduleList(filter, null);
	}

	@Override
	public ScheduleDetail findScheduleDetail(Long id) {
		return scheduleDetailDao.findScheduleDetail(id);
	}

	@Override
	public int findSchedulesCount(ScheduleFilter filter) {
		// Counts with the same filter as the listing methods, without paging.
		return scheduleDao.findSchedulesCount(filter);
	}

	@Override
	public int findScheduleFailingCount() {
		return scheduleDao.findFailingSchedulesCount();
	}

	@Override
	public List<Schedule> findScheduleList(ScheduleFilter filter, ScheduleOrder scheduleOrder, int offset, int count) {
		return scheduleDao.findScheduleList(filter, scheduleOrder, offset, count);
	}

	@Override
	public List<Schedule> findScheduleList(ScheduleFilter filter, ScheduleOrder scheduleOrder) {
		return scheduleDao.findScheduleList(filter, scheduleOrder);
	}

	@Override
	public void updateScheduleStatus(long scheduleId, Schedule.Status scheduleStatus, String changeDescription) {
		// Writes status and change description by schedule id, without loading the schedule here.
		scheduleDao.updateStatus(scheduleId, scheduleStatus, changeDescription);
	}

	@Override
	public ScheduleState updateScheduleState(ScheduleState state, boolean checkCounters) {
		return scheduleStateDao.updateState(state, checkCounters);
	}

	@Override
	public Schedule createSchedule(Schedule schedule) {
		// The DAO result, not the argument, supplies the id written to the sandbox and is what the
		// caller receives.
		Schedule updated = scheduleDao.create(schedule);
		// a new health_check schedule is remembered in its sandbox
		if (schedule.getTask() != null && Task.TaskType.health_check == schedule.getTask().getTaskType()
				&& schedule.getTask().getSandbox() != null) {
			// The sandbox is reloaded by id rather than taken from the task, then saved through
			// updateSandbox with the new schedule's id.
			Sandbox sandbox = findSandbox(schedule.getTask().getSandbox().getId());
			sandbox.setHealthCheckScheduleId(updated.getId());
			updateSandbox(sandbox);
		}
		return updated;
	}

	@Override
	public void deleteSchedule(Schedule schedule) {
		scheduleDao.delete(schedule);
	}

	@Override
	public Schedule updateSchedule(Schedule schedule, boolean updateDates) throws EntityAlreadyDeletedException {
		// updateDates is forwarded unchanged; the DAO can raise EntityAlreadyDeletedException.
		return scheduleDao.update(schedule, updateDates);
	}

	@Override
	public Schedule findSchedule(long scheduleId) {
		return scheduleDao.findById(scheduleId);
	}

	@Override
	public List<TaskLog> findTaskLogs(TaskLogFilter filter, int offset, int limit) {
		return findTaskLogs(filter, null, offset, limit);
	}

	@Override
	public List<TaskLog> findTaskLogs(TaskLogFilter filter, TaskLogOrder order, int offset, int limit) {
		return taskLogDao.findTaskLogs(filter, order, offset, limit);
	}

	@Override
	public List<TaskLogUnique> findTaskLogsForHealthMonitor(TaskLogForHealthMonitorFilter filter, TaskLogOrder order, int offset, int limit) {
		return taskLogDao.findTaskLogsForHealthMonitor(filter, order, offset, limit);
	}

	@Override
	public int findTaskLogsCount(TaskLogFilter filter) {
		return taskLogDao.findTaskLogsCount(filter);
	}

	@Override
	public TaskLog findTaskLog(long taskLogId) {
		// Lookup by id; no filter or order is involved.
		return taskLogDao.findById(taskLogId);
	}

	@Override
	public TaskLog findLastTaskLogByTaskId(long taskId) {
		// The DAO picks the last log for the task id.
		return taskLogDao.findLastByTaskId(taskId);
	}

	@Override
	public int findTaskLogIndex(TaskLogFilter filter, TaskLogOrder orderBy, long taskLogId) {
		// Position of the log with the given id in the filtered, ordered listing.
		return taskLogDao.findTaskLogIndex(filter, orderBy, taskLogId);
	}

	@Override
	public int findEventListenerIndex(EventListenerFilter filter, EventListenerOrder orderBy, long eventListenerId) {
		// Position of the listener with the given id in the filtered, ordered listing.
		return eventListenerDao.findEventListenerIndex(filter, orderBy, eventListenerId);
	}

	@Override
	public CloverServerConfiguration getServerConfiguration(ConfigurationExportOptions exportOptions) {
		return this.importExportDelegate.getServerConfiguration(exportOptions);
	}

	@Override
	public ConfigurationImportRecord mergeServerConfiguration(CloverServerConfiguration serverConfiguration,
			ConfigurationImportOptions importOptions, ConfigurationImportRecord record) {
		// The record passed in is handed to the delegate, and the delegate's record is returned.
		return this.importExportDelegate.mergeServerConfiguration(serverConfiguration, importOptions, record);
	}

	@Override
	public DataServiceJob createDataServiceJob(DataServiceJob dataServiceJob) {
		return dataServiceJobDao.create(dataServiceJob);
	}

	@Override
	public DataServiceJob findDataServiceJob(long id) {
		return dataServiceJobDao.findById(id);
	}

	@Override
	public List<DataServiceJob> findDataServiceJobs(DataServiceJobFilter filter, DataServiceJobOrder order, int offset,
			int limit) {
		return this.dataServiceJobDao.findDataServiceJobs(filter, order, offset, limit);
	}

	@Override
	public Map<Long, JobInvocationInfo> findDataServiceJobInvocationInfos(HttpInvocationInfoFilter filter) {
		// Uses the detail DAO rather than the job DAO and returns info keyed by Long.
		return this.dataServiceJobDetailDao.findDataServiceJobInvocationInfos(filter);
	}

	@Override
	public int findDataServiceJobsCount(DataServiceJobFilter filter) {
		return this.dataServiceJobDao.findDataServiceJobsCount(filter);
	}

	@Override
	public void deleteDataServiceJob(DataServiceJob job) {
		dataServiceJobDao.delete(job);
	}

	@Override
	public DataServiceJob updateDataServiceJob(DataServiceJob dataServiceJob) {
		return dataServiceJobDao.update(dataServiceJob);
	}

	@Override
	public DataServiceJobState updateDataServiceJobState(DataServiceJobState state, boolean checkCounters) {
		return dataServiceJobStateDao.updateState(state, checkCounters);
	}

	@Override
	public List<HttpInvocationRecord> createHttpInvocationRecords(List<HttpInvocationRecord> contextRecords) {
		return httpContextRecordDao.create(contextRecords);
	}

	@Override
	public HttpInvocationRecord findHttpInvocationRecord(RunRecord runRecord) {
		// Lookup is by the run record object passed to the DAO.
		return this.httpContextRecordDao.findByRunRecordId(runRecord);
	}

	@Override
	public List<HttpInvocationRecord> findHttpInvocationRecords(HttpInvocationRecordFilter filter,
			HttpInvocationRecordOrder order, int offset, int limit) {
		return this.httpContextRecordDao.findHttpInvocationRecords(filter, order, offset, limit);
	}

	@Override
	public List<HttpInvocationLightRecord> findHttpInvocationLightRecords(HttpInvocationRecordFilter filter,
			HttpInvocationRecordOrder order, int offset, int limit) {
		return this.httpContextRecordDao.findHttpInvocationLightRecords(filter, order, offset, limit);
	}

	@Override
	public JobInvocationInfo findHttpInvocationInfo(HttpInvocationRecordFilter filter) {
		// Returns one aggregate for all records matching the filter.
		return this.httpContextRecordDao.findHttpInvocationAggregateInfo(filter);
	}

	@Override
	public int deleteHttpInvocationRecords(HttpInvocationRecordFilter filter) {
		// Returns the count the DAO reports for the filtered delete.
		return this.httpContextRecordDao.deleteHttpInvocationRecords(filter);
	}

	@Override
	public SslConfiguration updateSslConfiguration(SslConfiguration sslConfiguration) {
		return sslConfigurationDao.update(sslConfiguration);
	}

	@Override
	public SslConfiguration createSslConfiguration(SslConfiguration sslConfiguration) {
		return sslConfigurationDao.create(sslConfiguration);
	}

	@Override
	public SslConfiguration findSslConfiguration(long id) {
		return sslConfigurationDao.findById(id);
	}

	@Override
	public SslConfiguration findSslConfiguration(String name) {
		return sslConfigurationDao.findByName(name);
	}

	@Override
	public void deleteSslConfiguration(SslConfiguration sslConfiguration) {
		sslConfigurationDao.delete(sslConfiguration);
	}

	@Override
	public List<SslConfiguration> findSslConfigurations() {
		// Unfiltered form; the overload below adds filter, order and paging.
		return sslConfigurationDao.findAll();
	}

	@Override
	public List<SslConfiguration> findSslConfigurations(SslConfigurationFilter filter, SslConfigurationOrder order, int offset, int limit) {
		return sslConfigurationDao.find(filter, order, offset, limit);
	}

	@Override
	public int countSslConfigurations(SslConfigurationFilter filter) {
		return sslConfigurationDao.count(filter);
	}

	@Override
	public SettingsNode saveSettingsNode(SettingsNode settingsNode) {
		// Save and find go through settings DAO methods named for settings nodes; no separate
		// create or update is exposed.
		return settingsNodeDao.saveSettingsNode(settingsNode);
	}

	@Override
	public List<SettingsNode> findSettingsNode(SettingsNodeFilter filter) {
		return settingsNodeDao.findSettingsNode(filter);
	}

	@Override
	public SettingsUser saveSettingsUser(SettingsUser settingsUser) {
		return settingsUserDao.saveSettingsUser(settingsUser);
	}

	@Override
	public List<SettingsUser> findSettingsUser(SettingsUserFilter filter) {
		return settingsUserDao.findSettingsUser(filter);
	}

	@Override
	public HealthConfiguration createHealthConfiguration(HealthConfiguration healthConfiguration) {
		return healthConfigurationDao.create(healthConfiguration);
	}

	@Override
	public HealthConfiguration findHealthConfigurationById(Long healthConfigurationId) {
		return healthConfigurationDao.findHealthConfigurationById(healthConfigurationId);
	}

	@Override
	public HealthConfiguration updateHealthConfiguration(HealthConfiguration healthConfiguration) {
		return healthConfigurationDao.update(healthConfiguration);
	}

	@Override
	public void deleteHealthConfiguration(long id) {
		// The primitive id is boxed for the DAO's delete.
		healthConfigurationDao.delete(Long.valueOf(id));
	}

	@Override
	public Monitor createMonitor(Monitor monitor) {
		return monitorDao.create(monitor);
	}

	@Override
	public void deleteMonitor(Monitor monitor) {
		monitorDao.delete(monitor);
	}

	@Override
	public Monitor updateMonitor(Monitor monitor) {
		return monitorDao.update(monitor);
	}

	@Override
	public Monitor findMonitor(long id) {
		return monitorDao.findById(id);
	}

	@Override
	public List<Dashboard> findDashboards() {
		return dashboardDao.findAll();
	}

	@Override
	public Dashboard createDashboard(Dashboard dashboard) {
		return dashboardDao.create(dashboard);
	}

	@Override
	public Dashboard updateDashboard(Dashboard dashboard) {
		Dashboard oldDashboard = dashboardDao.findById(dashboard.getId());
		if (oldDashboard != null && oldDashboard.getIsDefault() && !dashboard.getIsDefault()) {
			throw new IllegalStateException(
					"Cannot set dashboard '" + dashboard.getName() + "' as non-default. Some dashboard must stay as default.");
		}
		return dashboardDao.update(dashboard);
	}

	@Override
	public void deleteDashboard(Dashboard dashboard) {
		if (dashboard.getIsDefault()) {
			// default dashboard cannot be deleted
			throw new IllegalArgumentException("Default dashboard cannot be deleted: '" + dashboard.getName() + "'");
		}
		dashboardDao.delete(dashboard);
	}

	@Override
	public Dashboard copyDashboard(long dashboardId) {
		Dashboard dashboard = dashboardDao.findById(dashboardId);
		if (dashboard == null) {
			throw new DashboardNotFoundException("Dashboard with id " + dashboardId + " does not exist.");
		}
		Dashboard copy = dashboard.createCopy();
		copy.setIsDefault(false);
		// The name is generated from the copy's name before insertion, comparing it with all
		// existing dashboards; the id is then cleared to 0.
		copy.setName(generateDashboardName(copy.getName()));
		copy.setId(0);
		copy = dashboardDao.create(copy);

		// let's copy dashboard monitors...
		for (int i = 0; i < dashboard.getMonitors().size(); i++) {
			// Each monitor copy gets id 0 and points to the new dashboard. The persisted monitor
			// then replaces the entry at the same index in the copy's list, so that list must
			// already hold at least as many entries as the source.
			Monitor monitor = dashboard.getMonitors().get(i).createCopy();
			monitor.setId(0L);
			monitor.setDashboard(copy);
			monitorDao.create(monitor);
			copy.getMonitors().set(i, monitor);
		}
		return copy;
	}

	private String generateDashboardName(String name) {
		// Picks the first name not already used, ignoring case: "Copy of X", then "Copy 2 of X",
		// "Copy 3 of X" and so on. If "Copy of Main" and "copy 2 of main" exist, the result is
		// "Copy 3 of Main".
		List<String> names = dashboardDao.findAll().stream().map(d -> d.getName().toLowerCase()).collect(Collectors.toList());
		String cloneName = "Copy of " + name;
		// Numbering starts at 2, because the unnumbered form counts as the first copy.
		int i = 2;
		while (names.contains(cloneName.toLowerCase())) {
			cloneName = String.format(CLONED_DASHBOARD_NAME, i, name);
			i++;
		}
		return cloneName;
	}

	@Override
	public EmailTemplate createEmailTemplate(EmailTemplate template) {
		return emailTemplateDao.create(template);
	}

	@Override
	public EmailTemplate updateEmailTemplate(EmailTemplate template) {
		return emailTemplateDao.update(template);
	}

	@Override
	public EmailTemplate findEmailTemplateByName(String name) {
		// Lookup by template name through the email template DAO.
		return emailTemplateDao.findByName(name);
	}

	@Override
	public LibraryRepository createLibraryRepository(LibraryRepository lr) {
		return libraryRepositoryDao.create(lr);
	}

	@Override
	public LibraryRepository updateLibraryRepository(LibraryRepository lr) {
		return libraryRepositoryDao.update(lr);
	}

	@Override
	public void deleteLibraryRepository(long id) {
		// Deletes by id without loading the repository here.
		libraryRepositoryDao.delete(id);
	}

	@Override
	public List<LibraryRepository> getLibraryRepositories() {
		return libraryRepositoryDao.findAll();
	}


	@Override
	public List<SecretManager> findSecretManagers(SecretManagerFilter filter, SecretManagerOrder order, int offset, int maxResults) {
		// maxResults is passed as the DAO's limit.
		return secretManagerDao.findSecretManagers(filter, order, offset, maxResults);
	}

	@Override
	public int findSecretManagersCount() {
		// Unlike the other count methods, takes no filter.
		return secretManagerDao.findSecretManagersCount();
	}

	@Override
	public int findSecretManagerIndex(SecretManagerFilter filter, SecretManagerOrder orderBy, String secretManagerName) {
		return secretManagerDao.findSecretManagerIndex(filter, orderBy, secretManagerName);
	}

	@Override
	public SecretManager createSecretManager(SecretManager manager) {
		return secretManagerDao.create(manager);
	}

	@Override
	public SecretManager updateSecretManager(SecretManager manager) throws EntityAlreadyDeletedException {
		// The DAO update can raise EntityAlreadyDeletedException, which passes to the caller.
		return secretManagerDao.update(manager);
	}

	@Override
	public void deleteSecretManager(SecretManager manager) {
		this.secretManagerDao.delete(manager);
	}

	@Override
	public SmtpOAuth2Tokens getSmtpOAuth2Tokens() {
		// No argument is needed: the DAO loads the tokens without a key.
		return this.smtpOAuth2TokensDao.load();
	}

	@Override
	public SmtpOAuth2Tokens updateSmtpOAuth2Tokens(SmtpOAuth2Tokens smtpOAuth2Tokens) {
		// Returns what the DAO's save produces.
		return this.smtpOAuth2TokensDao.save(smtpOAuth2Tokens);
	}

	@Override
	public List<WranglerJobLastRun> findWranglerJobsLastRuns(List<String> jobIds) {
		// Batch lookup for all given job ids in one DAO call.
		return this.wranglerJobLastRunDao.findByJobIds(jobIds);
	}

	@Override
	public WranglerJobLastRun saveWranglerJobLastRun(WranglerJobLastRun wranglerJobLastRun) {
		// Saving goes through the DAO's update call; no separate create exists here.
		return wranglerJobLastRunDao.update(wranglerJobLastRun);
	}

	@Override
	public DataSet createDataSet(DataSet dataSet) {
		return dataSetDao.create(dataSet);
	}

	@Override
	public DataSet updateDataSet(DataSet dataSet) {
		return dataSetDao.update(dataSet);
	}

	@Override
	public void deleteDataSet(DataSet dataSet) {
		this.dataSetDao.delete(dataSet);
	}

	@Override
	public List<DataSet> findDataSets(DataSetsFilter filter, DataSetOrder order, int offset, int limit) {
		// Filter, order and paging are forwarded unchanged.
		return this.dataSetDao.findDataSets(filter, order, offset, limit);
	}

	@Resource
	public void setRunRecordDao(RunRecordDao runRecordDao) {
		this.runRecordDao = runRecordDao;
	}

	@Resource
	public void setSandboxDao(SandboxDao sandboxDao) {
		this.sandboxDao = sandboxDao;
	}

	@Resource
	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	@Resource
	public void setUserGroupDao(UserGroupDao userGroupDao) {
		this.userGroupDao = userGroupDao;
	}

	@Resource
	public void setEventListenerDao(EventListenerDao eventListenerDao) {
		this.eventListenerDao = eventListenerDao;
	}

	@Resource
	public void setEventListenerDetailDao(EventListenerDetailDao eventListenerDetailDao) {
		this.eventListenerDetailDao = eventListenerDetailDao;
	}

	@Resource
	public void setEventListenerStateDao(EventListenerStateDao eventListenerStateDao) {
		this.eventListenerStateDao = eventListenerStateDao;
	}

	@Resource
	public void setTaskLogDao(TaskLogDao taskLogDao) {
		this.taskLogDao = taskLogDao;
	}

	@Resource
	public void setTaskLogEventDao(TaskLogEventDao taskLogEventDao) {
		this.taskLogEventDao = taskLogEventDao;
	}

	@Resource
	public void setTaskDao(TaskDao taskDao) {
		this.taskDao = taskDao;
	}

	@Resource
	public void setEmailTemplateDao(EmailTemplateDao emailTemplateDao) {
		this.emailTemplateDao = emailTemplateDao;
	}

	/**
	 * The parameter type is JmsMessageDao; it backs both JMS template creation and the pattern
	 * listing.
	 */
	@Resource
	public void setJmsMessageTemplateDao(JmsMessageDao jmsMessageTemplateDao) {
		this.jmsMessageTemplateDao = jmsMessageTemplateDao;
	}

	@Resource
	public void setScheduleDao(ScheduleDao scheduleDao) {
		this.scheduleDao = scheduleDao;
	}

	@Resource
	public void setScheduleDetailDao(ScheduleDetailDao scheduleDetailDao) {
		this.scheduleDetailDao = scheduleDetailDao;
	}

	@Resource
	public void setScheduleStateDao(ScheduleStateDao scheduleStateDao) {
		this.scheduleStateDao = scheduleStateDao;
	}

	@Resource
	public void setGraphConfigDao(GraphConfigDao graphConfigDao) {
		this.graphConfigDao = graphConfigDao;
	}

	/**
	 * Supplies the QuartzManager used by the three scheduler methods.
	 */
	@Resource
	public void setQuartzManager(QuartzManager quartzManager) {
		this.quartzManager = quartzManager;
	}

	@Resource
	public void setServerTempSpaceDao(ServerTempSpaceDao serverTempSpaceDao) {
		this.serverTempSpaceDao = serverTempSpaceDao;
	}

	@Resource
	public void setNodeRunDao(NodeRunDao nodeRunDao) {
		this.nodeRunDao = nodeRunDao;
	}

	@Resource
	public void setSettingsNodeDao(SettingsNodeDao settingsNodeDao) {
		this.settingsNodeDao = settingsNodeDao;
	}

	@Resource
	public void setSettingsUserDao(SettingsUserDao settingsUserDao) {
		this.settingsUserDao = settingsUserDao;
	}

	@Resource
	public void setNodeStatusDao(NodeStatusDao nodeStatusDao) {
		this.nodeStatusDao = nodeStatusDao;
	}

	@Resource
	public void setSecureParamPasswdDao(SecureParamPasswdDao secureParamPasswdDao) {
		this.secureParamPasswdDao = secureParamPasswdDao;
	}

	/**
	 * Fills the importExportDelegate field used by getServerConfiguration and
	 * mergeServerConfiguration.
	 */
	@Resource
	public void setServerConfigurationImportExportDelegate(ServerConfigurationImportExportDelegate importExportDelegate) {
		this.importExportDelegate = importExportDelegate;
	}

	@Resource
	public void setCloverLicensesDao(CloverLicenseDao cloverLicensesDao) {
		this.cloverLicensesDao = cloverLicensesDao;
	}

	@Resource
	public void setDataServiceJobDao(DataServiceJobDao dataServiceJobDao) {
		this.dataServiceJobDao = dataServiceJobDao;
	}

	@Resource
	public void setDataServiceJobStateDao(DataServiceJobStateDao dataServiceJobStateDao) {
		this.dataServiceJobStateDao = dataServiceJobStateDao;
	}

	/**
	 * Fills httpContextRecordDao, which serves the HTTP invocation record methods.
	 */
	@Resource
	public void setHttpContextRecordDao(HttpInvocationRecordDao httpContextRecordDao) {
		this.httpContextRecordDao = httpContextRecordDao;
	}

	@Resource
	public void setSslConfigurationDao(SslConfigurationDao sslConfigurationDao) {
		this.sslConfigurationDao = sslConfigurationDao;
	}

	@Resource
	public void setDataServiceJobDetailDao(DataServiceJobDetailDao dataServiceJobDetailDao) {
		this.dataServiceJobDetailDao = dataServiceJobDetailDao;
	}

	@Resource
	public void setHealthConfigurationDao(HealthConfigurationDao healthConfigurationDao) {
		this.healthConfigurationDao = healthConfigurationDao;
	}

	@Resource
	public void setMonitorDao(MonitorDao monitorDao) {
		this.monitorDao = monitorDao;
	}

	@Resource
	public void setDashboardDao(DashboardDao dashboardDao) {
		this.dashboardDao = dashboardDao;
	}

	@Resource
	public void setSecretManagerDao(SecretManagerDao secretManagerDao) {
		this.secretManagerDao = secretManagerDao;
	}

	@Resource
	public void setLibraryRepositoryDao(LibraryRepositoryDao libraryRepositoryDao) {
		this.libraryRepositoryDao = libraryRepositoryDao;
	}

	@Resource
	public void setSmtpOAuth2TokensDao(SmtpOAuth2TokensDao smtpOAuth2TokensDao) {
		this.smtpOAuth2TokensDao = smtpOAuth2TokensDao;
	}

	@Resource
	public void setWranglerJobLastRunDao(WranglerJobLastRunDao wranglerJobLastRunDao) {
		this.wranglerJobLastRunDao = wranglerJobLastRunDao;
	}

	/**
	 * Fills the DAO behind the data set create, update, delete and find methods.
	 */
	@Resource
	public void setDataSetDao(DataSetDao dataSetDao) {
		this.dataSetDao = dataSetDao;
	}
}
