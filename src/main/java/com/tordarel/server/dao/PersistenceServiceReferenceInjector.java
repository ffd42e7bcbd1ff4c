/*
 * Forwards each PersistenceService call to a wrapped endpoint and, for some entity types, fills in
 * object references that the endpoint returns only as ids. It fills run-record users and
 * sandboxes, sandbox owners and permission groups, and the owners of schedules, event listeners
 * and data service jobs, plus task-log users, all looked up in the shared Cache. Each enriching
 * method takes the endpoint's result, mutates it in place through a private inject helper, and
 * returns that same instance. Most other methods are plain pass-throughs. Both the endpoint and
 * the cache must be set before any call, since neither has a default.
 */
package com.tordarel.server.dao;

import com.tordarel.server.cache.Cache;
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
import com.tordarel.server.persistent.SandboxPermission;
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

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.quartz.Trigger;

/**
 * Wrapper for {@link PersistenceService} that injects relationships between objects.
 */
public class PersistenceServiceReferenceInjector implements PersistenceService {

    /**
     * Target of every delegated call. It stays null until setPersistenceServiceEndPoint runs, so
     * any interface method called before that throws NullPointerException.
     */
    private PersistenceService persistenceServiceEndPoint = null;
    
    /**
     * Source of every id-to-object lookup in the inject helpers. Pass-through methods never touch
     * it, so they work without it, but any enriching method needs it set.
     */
    private Cache cache;

    /**
     * Annotated for container injection on the setter. This is the only way the cache gets a value
     * in this class.
     */
    @Resource
    public void setCache(Cache cache) {
        this.cache = cache;
    }

    /**
     * Carries no injection annotation, unlike setCache, so whatever assembles this wrapper must
     * call it explicitly before first use.
     */
    public void setPersistenceServiceEndPoint(PersistenceService persistenceServiceEndPoint) {
        this.persistenceServiceEndPoint = persistenceServiceEndPoint;
    }

    
    /*
     * inject relationships methods 
     */
    private void injectRunRecordRelations(RunRecord runRecord) {
        // The null guard lets callers pass an endpoint result straight in, and it ends the
        // recursion when a child slot is null.
        if (runRecord == null)  return;
        // Unlike the other helpers, this one overwrites user and sandbox without checking whether
        // they are already set. For example, a record with userId 7 always gets
        // cache.getUserById(7), replacing any user the endpoint loaded.
        runRecord.setUser(cache.getUserById(runRecord.getUserId()));
        // Map.get returns null for an absent key, so a record whose sandboxId (say 12) is not in
        // the cached map ends up with a null sandbox.
        runRecord.setSandbox(cache.getCachedSandboxesMap().get(runRecord.getSandboxId()));
        // Walks the whole child tree depth first, applying the same lookups to each descendant.
        // The children must form a tree, because a record reachable from itself would recurse
        // without end.
        if (runRecord.getChildren() != null) {
            for (RunRecord child : runRecord.getChildren()) {
                injectRunRecordRelations(child);
            }
        }
    }

    private void injectSandboxRelations(Sandbox sandbox) {
        // Null returns are common for find-by-id and find-by-code results, so the guard keeps
        // every caller from needing its own check.
        if (sandbox == null)    return;
        // Fills the owner only when it is absent. An owner the endpoint already attached is kept
        // rather than replaced by the cache's instance.
        if (sandbox.getOwner() == null) {
            sandbox.setOwner(cache.getUserById(sandbox.getOwnerId()));
        }
        
        // The list is iterated in place, so the permission objects inside the sandbox itself are
        // mutated and no copy is made. A null list is skipped.
        List<SandboxPermission> permissions = sandbox.getPermissions();
        if (permissions != null) {
            for (SandboxPermission p : permissions) {
                // Each permission is resolved from its own getUserGroupId independently. One
                // already carrying a group is left untouched, so a partly loaded list is completed
                // rather than rebuilt.
                if (p.getUserGroup() == null) {
                    p.setUserGroup(cache.getGroupById(p.getUserGroupId()));
                }
            }
        }
    }

    private void injectStorageRelations(Storage storage) {
        // The instanceof test is false for null and for any Storage that is not a Sandbox. Those
        // return unchanged, so only sandboxes get owner and permission injection.
        if (storage instanceof Sandbox) {
            injectSandboxRelations((Sandbox) storage);
        }
    }

    private void injectScheduleRelations(Schedule schedule) {
        // Lets createSchedule, updateSchedule and findSchedule pass a possibly null result without
        // checking it first.
        if (schedule == null)   return;
        // Only fills a missing owner, matching the sandbox and listener helpers rather than the
        // unconditional run-record helper.
        if (schedule.getOwner() == null) {
            schedule.setOwner(cache.getUserById(schedule.getOwnerId()));
        }
    }

    @Override
    public Date getDateTimeOfPersistenceSystem() {
        // Forwarded unchanged. The wrapper adds nothing to time values.
        return persistenceServiceEndPoint.getDateTimeOfPersistenceSystem();
    }

    private void injectTaskLogRelations(TaskLog entity) {
        // Guards all the single-result task-log paths, including findLastTaskLogByTaskId when no
        // log exists.
        if (entity == null) return;
        // Resolves the user from getUserId only when none is attached. Run records, by contrast,
        // are always overwritten.
        if (entity.getUser() == null) {
            entity.setUser(cache.getUserById(entity.getUserId()));
        }
    }

    private void injectAbstractEventListenerRelations(AbstractEventListener entity) {
        // Shared by the listener list, create and update paths, so any change to owner resolution
        // applies to all of them at once.
        if (entity == null) return;
        if (entity.getOwner() == null) {
            entity.setOwner(cache.getUserById(entity.getOwnerId()));
        }
    }

    private void injectEventListenerDetailRelations(EventListenerDetail entity) {
        // The detail gets no reference of its own. Only its wrapped listener's owner is filled,
        // and a null listener stops at the guard inside the called helper.
        if (entity == null) return;
        injectAbstractEventListenerRelations(entity.getEventListener());
    }

    private void injectDataServiceJobRelations(DataServiceJob entity) {
        // Null and already-owned jobs are both skipped in one condition, so lookups happen only
        // for jobs still missing an owner.
        if (entity != null && entity.getOwner() == null) {
            entity.setOwner(cache.getUserById(entity.getOwnerId()));
        }
    }
    
    @Override
    public RunRecord createRunRecord(RunRecord record) {
        // The endpoint persists the record, and the instance it returns is the one enriched and
        // handed back. That instance need not be the argument object.
        RunRecord result = persistenceServiceEndPoint.createRunRecord(record);
        injectRunRecordRelations(result);
        return result;
    }

    @Override
    public RunRecord updateRunRecord(RunRecord record) {
        // Same pattern as creation. User and sandbox are re-resolved from the ids on the returned
        // record, even if the argument already carried them.
        RunRecord result = persistenceServiceEndPoint.updateRunRecord(record);
        injectRunRecordRelations(result);
        return result;
    }

    @Override
    public RunRecord updateRunRecordStatus(RunRecord record) {
        // Even a status-only update gets full relation injection on its result, so callers can
        // read user and sandbox straight away.
        RunRecord result = persistenceServiceEndPoint.updateRunRecordStatus(record);
        injectRunRecordRelations(result);
        return result;
    }

    @Override
    public RunRecord findRunRecordByRunId(long recordId) {
        // A missing id yields null from the endpoint, which passes through the helper's guard and
        // is returned as null.
        RunRecord result = persistenceServiceEndPoint.findRunRecordByRunId(recordId);
        injectRunRecordRelations(result);
        return result;
    }

    @Override
    public int findRunRecordIndex(RunRecordFilter filter, RunRecordOrder order, long runRecordId) {
        // Returns a position in an ordered listing, so there is no entity to enrich.
        return persistenceServiceEndPoint.findRunRecordIndex(filter, order, runRecordId);
    }
    
    @Override
    public int deleteRunRecords(RunRecordFilter filter, int maxDeleted, boolean deleteLogFiles) {
        // Both the cap on deletions and the log-file flag reach the endpoint unchanged, and its
        // count is returned as is.
        return persistenceServiceEndPoint.deleteRunRecords(filter, maxDeleted, deleteLogFiles);
    }

    @Override
    public Sandbox findSandboxByCode(String sandboxCode) {
        Sandbox result = persistenceServiceEndPoint.findSandboxByCode(sandboxCode);
        // This outer check and the helper's own guard both skip injection for an unknown code.
        if (result != null) {
            injectSandboxRelations(result);
        }
        return result;
    }

    @Override
    public Storage findStorageByCode(String storageCode) {
        // May return a non-sandbox storage, which injectStorageRelations leaves unchanged.
        Storage result = persistenceServiceEndPoint.findStorageByCode(storageCode);
        injectStorageRelations(result);
        return result;
    }

    @Override
    public Sandbox createSandbox(Sandbox sandbox) {
        // The created sandbox comes back with its owner and permission groups resolved from the
        // cache.
        Sandbox result = persistenceServiceEndPoint.createSandbox(sandbox);
        if (result != null) {
            injectSandboxRelations(result);
        }
        return result;
    }

    @Override
    public Sandbox updateSandbox(Sandbox sandbox) {
        Sandbox result = persistenceServiceEndPoint.updateSandbox(sandbox);
        // No outer null check is needed, because injectSandboxRelations returns early on null.
        injectSandboxRelations(result);
        return result;
    }

    @Override
    public List<Sandbox> getSandboxes() {
        // A null list is returned as null. Otherwise each sandbox in the same list is enriched in
        // place before the list is returned.
        List<Sandbox> result = persistenceServiceEndPoint.getSandboxes();
        if (result != null) {
            for (Sandbox sandbox : result) {
                injectSandboxRelations(sandbox);
            }
        }
        return result;
    }

    @Override
    public int findRunRecordsCount(RunRecordFilter runRecordFilter) {
        // A count carries no entities, so nothing needs enriching.
        return persistenceServiceEndPoint.findRunRecordsCount(runRecordFilter);
    }

    @Override
    public List<RunRecord> findRunRecords(RunRecordFilter runRecordFilter, RunRecordOrder runRecordOrder,
            int offset, int limit) {
        // Offset and limit are forwarded untouched, so paging is entirely the endpoint's job.
        List<RunRecord> result = persistenceServiceEndPoint.findRunRecords(
                runRecordFilter, runRecordOrder, offset, limit);
        // Injection runs only when the filter asks for relations. runRecordFilter must be non-null
        // whenever the endpoint returns a list, since it is dereferenced here. With the flag off,
        // records keep whatever user and sandbox the endpoint set.
        if (result != null && runRecordFilter.isLoadRelations()) {
            for (RunRecord record : result) {
                injectRunRecordRelations(record);
            }
        }
        return result;
    }
    
    @Override
    public List<RunRecordView> findRunRecordViews(RunRecordFilter runRecordFilter, RunRecordOrder runRecordOrder) {
        // Views are returned without any relation injection, whatever the filter's load-relations
        // flag.
        return persistenceServiceEndPoint.findRunRecordViews(runRecordFilter, runRecordOrder);
    }
    
    @Override
    public List<Long> findRunRecordIds(RunRecordFilter runRecordFilter, RunRecordOrder runRecordOrder, int offset, int limit) {
        // Only ids come back, so the cache is not consulted.
        return persistenceServiceEndPoint.findRunRecordIds(runRecordFilter, runRecordOrder, offset, limit);
    }

    @Override
    public RunRecord findRunRecordHierarchy(long recordId) {
        // Because the helper recurses into children, one call here enriches every record in the
        // returned hierarchy.
        RunRecord result = persistenceServiceEndPoint.findRunRecordHierarchy(recordId);
        injectRunRecordRelations(result);
        return result;
    }

    @Override
    public User findUserByUsername(String username) {
        // User lookups and edits are forwarded as is. No helper here handles User itself, only
        // references to it from other entities.
        return persistenceServiceEndPoint.findUserByUsername(username);
    }

    @Override
    public User createUser(User user) {
        return persistenceServiceEndPoint.createUser(user);
    }

    @Override
    public User updateUser(User user) {
        return persistenceServiceEndPoint.updateUser(user);
    }

    @Override
    public UserGroup createUserGroup(UserGroup userGroup) {
        // User-group creation and lookup also pass through, leaving any group state as the
        // endpoint builds it.
        return persistenceServiceEndPoint.createUserGroup(userGroup);
    }

    @Override
    public UserGroup updateUserGroup(UserGroup userGroup) {
        return persistenceServiceEndPoint.updateUserGroup(userGroup);
    }

    @Override
    public User findUser(long userId) {
        return persistenceServiceEndPoint.findUser(userId);
    }

    @Override
    public List<UserGroup> getUserGroups() {
        return persistenceServiceEndPoint.getUserGroups();
    }

    @Override
    public UserGroup findUserGroupByName(String name) {
        return persistenceServiceEndPoint.findUserGroupByName(name);
    }
    
    @Override
    public UserGroup findUserGroupByCode(String code) {
        return persistenceServiceEndPoint.findUserGroupByCode(code);
    }

    @Override
    public UserGroup findUserGroupById(long groupId) {
        return persistenceServiceEndPoint.findUserGroupById(groupId);
    }

    @Override
    public List<UserGroup> findUserGroups(UserGroupFilter userGroupFilter, UserGroupOrder userGroupOrder, int offset,
            int limit) {
        // Filter, order, offset and limit reach the endpoint unchanged, and the groups come back
        // without cache lookups.
        return persistenceServiceEndPoint.findUserGroups(userGroupFilter, userGroupOrder, offset, limit);
    }

    @Override
    public int findUserGroupIndex(UserGroupFilter userGroupFilter, UserGroupOrder userGroupOrder, String userGroupName) {
        // The group name identifies which row's position the endpoint should report within the
        // filtered, ordered listing.
        return persistenceServiceEndPoint.findUserGroupIndex(userGroupFilter, userGroupOrder, userGroupName);
    }
    
    @Override
    public DeletedSandboxResult deleteSandbox(Sandbox sandbox) {
        // The endpoint's DeletedSandboxResult is returned untouched. The wrapper does no cleanup
        // of its own.
        return persistenceServiceEndPoint.deleteSandbox(sandbox);
    }

    @Override
    public List<User> findUsers(UserFilter userFilter, int offset, int limit) {
        // This overload without an order and the one below both forward directly. Users are
        // returned without enrichment.
        return persistenceServiceEndPoint.findUsers(userFilter, offset, limit);
    }
    
    @Override
    public List<User> findUsers(UserFilter userFilter, UserOrder userOrder, int offset, int limit) {
        return persistenceServiceEndPoint.findUsers(userFilter, userOrder, offset, limit);
    }

    @Override
    public int findUsersCount(UserFilter userFilter) {
        return persistenceServiceEndPoint.findUsersCount(userFilter);
    }

    @Override
    public int findUserIndex(UserFilter userFilter, UserOrder userOrder, String username) {
        // Locates a username's position in the ordered listing, with nothing to inject.
        return persistenceServiceEndPoint.findUserIndex(userFilter, userOrder, username);
    }
    
    @Override
    public void deleteUserGroup(UserGroup userGroup) {
        // Deletion returns nothing, so there is no result to enrich.
        persistenceServiceEndPoint.deleteUserGroup(userGroup);
    }

    @Override
    public Sandbox findSandbox(long sandboxId) {
        // Enriched the same way as findSandboxByCode, relying on the helper's own null guard.
        Sandbox result = persistenceServiceEndPoint.findSandbox(sandboxId);
        injectSandboxRelations(result);
        return result;
    }

    @Override
    public AbstractEventListener findEventListener(long listenerId) {
        // This single-listener lookup returns the endpoint's object with no owner injection,
        // unlike the listing, create and update listener methods.
        return persistenceServiceEndPoint.findEventListener(listenerId);
    }

    @Override
    public List<AbstractEventListener> findEventListeners(EventListenerFilter eventListenerFilter, int offset, int limit) {
        // Each listener in the page gets its owner filled if missing. A null list is passed back
        // as is.
        List<AbstractEventListener> result = persistenceServiceEndPoint.findEventListeners(eventListenerFilter, offset, limit);
        if (result != null) {
            for (AbstractEventListener abstractEventListener : result) {
                injectAbstractEventListenerRelations(abstractEventListener);
            }
        }
        return result;
    }

    @Override
    public List<AbstractEventListener> findEventListeners(EventListenerFilter eventListenerFilter, EventListenerOrder eventListenerOrder, int offset, int limit) {
        // Same injection as the overload without ordering. Only the endpoint's query differs.
        List<AbstractEventListener> result = persistenceServiceEndPoint.findEventListeners(eventListenerFilter, eventListenerOrder, offset, limit);
        if (result != null) {
            for (AbstractEventListener abstractEventListener : result) {
                injectAbstractEventListenerRelations(abstractEventListener);
            }
        }
        return result;
    }
    
    @Override
    public int findEventListenersCount(EventListenerFilter eventListenerFilter) {
        // Counting passes straight through, as do the failing-listener count and index lookups
        // below.
        return persistenceServiceEndPoint.findEventListenersCount(eventListenerFilter);
    }

    @Override
    public int findEventListenerFailingCount() {
        return persistenceServiceEndPoint.findEventListenerFailingCount();
    }
    
    @Override
    public List<EventListenerDetail> findEventListenersDetail(EventListenerFilter eventListenerFilter,
            EventListenerDetailOrder eventListenerDetailOrder, int offset, int limit) {
        // Each detail's inner listener gets its owner filled. A detail with a null listener is
        // left alone.
        List<EventListenerDetail> result = persistenceServiceEndPoint.findEventListenersDetail(eventListenerFilter, eventListenerDetailOrder, offset, limit);
        if (result != null) {
            for (EventListenerDetail item : result) {
                injectEventListenerDetailRelations(item);
            }
        }
        return result;
    }

    @Override
    public TaskLog createTaskLog(TaskLog taskLog) {
        // The stored task log comes back with its user filled from the cache when the endpoint
        // left it empty.
        TaskLog result = persistenceServiceEndPoint.createTaskLog(taskLog);
        injectTaskLogRelations(result);
        return result;
    }

    @Override
    public TaskLog updateTaskLog(TaskLog taskLog) {
        // Updates enrich their result the same way as creation.
        TaskLog result = persistenceServiceEndPoint.updateTaskLog(taskLog);
        injectTaskLogRelations(result);
        return result;
    }

    @Override
    public TaskLog createOrUpdateTaskLogWithEvent(TaskLog log, TaskLogEvent event) {
        // The log and event are handed over together so the endpoint decides between insert and
        // update. Whichever log it returns is enriched.
        TaskLog result = persistenceServiceEndPoint.createOrUpdateTaskLogWithEvent(log, event);
        injectTaskLogRelations(result);
        return result;
    }
    
    @Override
    public EmailTemplate createEmailTemplate(EmailTemplate emailPattern) {
        // Templates have no references resolved here, so create, update and list calls pass
        // through.
        return persistenceServiceEndPoint.createEmailTemplate(emailPattern);
    }

    @Override
    public EmailTemplate updateEmailTemplate(EmailTemplate source) {
        return persistenceServiceEndPoint.updateEmailTemplate(source);
    }

    @Override
    public JmsMessageTemplate createJmsTemplate(JmsMessageTemplate jmsMessageTemplate) {
        return persistenceServiceEndPoint.createJmsTemplate(jmsMessageTemplate);
    }

    @Override
    public Task createTask(Task persistentObject) {
        // Tasks pass through with no injection.
        return persistenceServiceEndPoint.createTask(persistentObject);
    }

    @Override
    public AbstractEventListener createEventListener(AbstractEventListener persistentObject) {
        // The new listener's owner is filled from getOwnerId when the endpoint returned it without
        // one.
        AbstractEventListener result = persistenceServiceEndPoint.createEventListener(persistentObject);
        injectAbstractEventListenerRelations(result);
        return result;
    }

    @Override
    public AbstractEventListener updateEventListener(AbstractEventListener persistentObject)
            throws EntityAlreadyDeletedException {
        // If the endpoint throws EntityAlreadyDeletedException, the exception propagates and
        // injection is never reached.
        AbstractEventListener result = persistenceServiceEndPoint.updateEventListener(persistentObject);
        injectAbstractEventListenerRelations(result);
        return result;
    }
    
    @Override
    public AbstractEventListener updateEventListenerData(Long eventListenerId, String newData)
            throws EntityAlreadyDeletedException {
        // Updating only the listener's data still returns a listener whose owner is resolved.
        AbstractEventListener result = persistenceServiceEndPoint.updateEventListenerData(eventListenerId, newData);
        injectAbstractEventListenerRelations(result);
        return result;
    }

    @Override
    public EventListenerState updateEventListenerState(EventListenerState eventListenerState, boolean checkCounters) {
        // The counter-check flag is forwarded unchanged. State objects carry no references filled
        // here.
        return persistenceServiceEndPoint.updateEventListenerState(eventListenerState, checkCounters);
    }

    @Override
    public void deleteEventListeners(AbstractEventListener eventListener) {
        // Removal is fully delegated, and no cache entries are touched by the wrapper.
        persistenceServiceEndPoint.deleteEventListeners(eventListener);
    }

    @Override
    public List<EmailTemplate> getEmailPatterns() {
        return persistenceServiceEndPoint.getEmailPatterns();
    }

    @Override
    public List<JmsMessageTemplate> getJmsMessagePatterns() {
        return persistenceServiceEndPoint.getJmsMessagePatterns();
    }

    @Override
    public ScheduleDetail findScheduleDetail(Long scheduleId) {
        // Schedule details are returned without owner injection, unlike the Schedule lookups.
        return persistenceServiceEndPoint.findScheduleDetail(scheduleId);
    }

    @Override
    public List<Schedule> findScheduleList(ScheduleFilter scheduleFilter) {
        // The endpoint's list must be non-null here, because it is iterated without a check. Each
        // schedule then gets a missing owner filled.
        List<Schedule> result = persistenceServiceEndPoint.findScheduleList(scheduleFilter);
        for (Schedule schedule : result) {
            injectScheduleRelations(schedule);
        }
        return result;
    }

    @Override
    public List<Schedule> findScheduleList(ScheduleFilter scheduleFilter, ScheduleOrder orderBy) {
        // Same non-null requirement and owner filling as the overload without ordering.
        List<Schedule> result = persistenceServiceEndPoint.findScheduleList(scheduleFilter, orderBy);
        for (Schedule schedule : result) {
            injectScheduleRelations(schedule);
        }
        return result;
    }

    @Override
    public List<Schedule> findScheduleList(ScheduleFilter scheduleFilter, ScheduleOrder orderBy, int offset, int limit) {
        // The paged variant keeps the same contract. Only the endpoint query takes offset and
        // limit.
        List<Schedule> result = persistenceServiceEndPoint.findScheduleList(scheduleFilter, orderBy, offset, limit);
        for (Schedule schedule : result) {
            injectScheduleRelations(schedule);
        }
        return result;
    }

    @Override
    public int findSchedulesCount(ScheduleFilter scheduleFilter) {
        // Counts need no relations.
        return persistenceServiceEndPoint.findSchedulesCount(scheduleFilter);
    }

    @Override
    public int findScheduleFailingCount() {
        return persistenceServiceEndPoint.findScheduleFailingCount();
    }

    @Override
    public void updateScheduleStatus(long scheduleId, Schedule.Status status, String message) {
        // Returns nothing, so no schedule object is available to enrich.
        persistenceServiceEndPoint.updateScheduleStatus(scheduleId, status, message);
    }

    @Override
    public Schedule createSchedule(Schedule schedule) {
        // The created schedule's owner is resolved before it reaches the caller.
        Schedule result = persistenceServiceEndPoint.createSchedule(schedule);
        injectScheduleRelations(result);
        return result;
    }

    @Override
    public Schedule updateSchedule(Schedule schedule, boolean updateDates) throws EntityAlreadyDeletedException {
        // The updateDates flag is forwarded unchanged. EntityAlreadyDeletedException from the
        // endpoint skips injection.
        Schedule result = persistenceServiceEndPoint.updateSchedule(schedule, updateDates);
        injectScheduleRelations(result);
        return result;
    }

    @Override
    public void deleteSchedule(Schedule schedule) {
        // Deletion is delegated with no local state change.
        persistenceServiceEndPoint.deleteSchedule(schedule);
    }

    @Override
    public Schedule findSchedule(long scheduleId) {
        // Null for an unknown id flows through the helper's guard.
        Schedule result = persistenceServiceEndPoint.findSchedule(scheduleId);
        injectScheduleRelations(result);
        return result;
    }

    @Override
    public ScheduleState updateScheduleState(ScheduleState scheduleState, boolean checkCounters) {
        // As with listeners, the counter-check flag reaches the endpoint unchanged.
        return persistenceServiceEndPoint.updateScheduleState(scheduleState, checkCounters);
    }

    @Override
    public List<TaskLog> findTaskLogs(TaskLogFilter filter, int offset, int limit) {
        List<TaskLog> result = persistenceServiceEndPoint.findTaskLogs(filter, offset, limit);
        // Injection depends on the filter's load-relations flag, so filter must be non-null
        // whenever a list is returned.
        if (result != null && filter.isLoadRelations()) {
            for (TaskLog taskLog : result) {
                injectTaskLogRelations(taskLog);
            }
        }
        return result;
    }

    @Override
    public List<TaskLog> findTaskLogs(TaskLogFilter filter, TaskLogOrder order, int offset, int limit) {
        List<TaskLog> result = persistenceServiceEndPoint.findTaskLogs(filter, order, offset, limit);
        // This ordered overload checks no load-relations flag. It enriches every task log in a
        // non-null list regardless of the filter.
        if (result != null) {
            for (TaskLog taskLog : result) {
                injectTaskLogRelations(taskLog);
            }
        }
        return result;
    }

    @Override
    public List<TaskLogUnique> findTaskLogsForHealthMonitor(TaskLogForHealthMonitorFilter filter, TaskLogOrder order, int offset, int limit) {
        // Health-monitor rows are of a different type and are returned without injection.
        return persistenceServiceEndPoint.findTaskLogsForHealthMonitor(filter, order, offset, limit);
    }

    @Override
    public int findTaskLogsCount(TaskLogFilter filter) {
        return persistenceServiceEndPoint.findTaskLogsCount(filter);
    }
    
    @Override
    public TaskLog findTaskLog(long taskLogId) {
        // A single task log fetched by id gets its user resolved if absent.
        TaskLog result = persistenceServiceEndPoint.findTaskLog(taskLogId);
        injectTaskLogRelations(result);
        return result;
    }


    @Override
    public TaskLog findLastTaskLogByTaskId(long taskId) {
        // When the task has no log, the null result is returned after the helper's guard.
        TaskLog result = persistenceServiceEndPoint.findLastTaskLogByTaskId(taskId);
        injectTaskLogRelations(result);
        return result;
    }

    @Override
    public int findTaskLogIndex(TaskLogFilter filter, TaskLogOrder order, long taskLogId) {
        // Position lookup only, so there is nothing to enrich.
        return persistenceServiceEndPoint.findTaskLogIndex(filter, order, taskLogId);
    }
    
    @Override
    public int deleteTaskLogs(TaskLogFilter filter, final int maxDeleted) {
        // The endpoint applies maxDeleted. The wrapper only relays the count.
        return persistenceServiceEndPoint.deleteTaskLogs(filter, maxDeleted);
    }
    
    @Override
    public JobConfig createJobConfig(JobConfig persistentObject) {
        // Job configs pass through with no references resolved.
        return persistenceServiceEndPoint.createJobConfig(persistentObject);
    }

    @Override
    public List<JobConfig> findJobConfigPropsList(JobConfigFilter jobConfigFilter) {
        return persistenceServiceEndPoint.findJobConfigPropsList(jobConfigFilter);
    }

    @Override
    public void deleteJobConfig(JobConfig jobConfig) {
         persistenceServiceEndPoint.deleteJobConfig(jobConfig);
    }

    @Override
    public JobConfig updateJobConfig(JobConfig jobConfig) {
        return persistenceServiceEndPoint.updateJobConfig(jobConfig);
    }

    @Override
    public void initQuartzScheduler() {
        // Scheduler setup is delegated entirely, and the wrapper imposes no ordering of its own
        // between init and start.
        persistenceServiceEndPoint.initQuartzScheduler();
    }

    @Override
    public void startQuartzScheduler(List<Schedule> loadedSchedules) {
        // The given schedules are forwarded as they are, with no owner injection on this path.
        persistenceServiceEndPoint.startQuartzScheduler(loadedSchedules);
    }

    @Override
    public List<Trigger> getQuartzActiveTriggers() {
        // Triggers come back as the endpoint gives them.
        return persistenceServiceEndPoint.getQuartzActiveTriggers();
    }

    @Override
    public void createServerTempSpace(ServerTempSpace serverTempSpace) {
        // Temp-space operations are pure delegation, with no entities enriched.
        persistenceServiceEndPoint.createServerTempSpace(serverTempSpace);
    }

    @Override
    public void deleteServerTempSpace(ServerTempSpace serverTempSpace) {
        persistenceServiceEndPoint.deleteServerTempSpace(serverTempSpace);
    }

    @Override
    public void updateServerTempSpace(ServerTempSpace serverTempSpace) {
        persistenceServiceEndPoint.updateServerTempSpace(serverTempSpace);
    }

    @Override
    public ServerTempSpace findServerTempSpaceById(Long id) {
        // The id is a boxed Long forwarded as is, including null.
        return persistenceServiceEndPoint.findServerTempSpaceById(id);
    }

    @Override
    public List<ServerTempSpace> findServerTempSpace(ServerTempSpaceFilter serverTempSpaceFilter) {
        return persistenceServiceEndPoint.findServerTempSpace(serverTempSpaceFilter);
    }

    @Override
    public NodeStatus createNodeStatus(NodeStatus nodeStatus) {
        // Node status and node run methods all pass through, leaving any references to the
        // endpoint.
        return persistenceServiceEndPoint.createNodeStatus(nodeStatus);
    }
    
    @Override
    public NodeStatus findNodeStatusById(long nodeStatusId) {
        return persistenceServiceEndPoint.findNodeStatusById(nodeStatusId);
    }
    
    @Override
    public List<NodeStatus> findNodeStatuses(NodeStatusFilter filter, NodeStatusOrder order, int offset, int limit, boolean loadNodeRun) {
        // The loadNodeRun flag tells the endpoint whether to attach runs. The wrapper adds nothing
        // either way.
        return persistenceServiceEndPoint.findNodeStatuses(filter, order, offset, limit, loadNodeRun);
    }
    
    @Override
    public NodeStatus findLatestNodeStatus(long nodeRunId) {
        return persistenceServiceEndPoint.findLatestNodeStatus(nodeRunId);
    }

    @Override
    public int findNodeStatusesCount(NodeStatusFilter filter) {
        return persistenceServiceEndPoint.findNodeStatusesCount(filter);
    }
    
    @Override
    public int findNodeStatusIndex(NodeStatusFilter filter, NodeStatusOrder order, Long nodeStatusId) {
        return persistenceServiceEndPoint.findNodeStatusIndex(filter, order, nodeStatusId);
    }
    
    @Override
    public int deleteNodeRuns(NodeRunFilter filter, final int maxDeleted) {
        // Deletion cap and count are relayed unchanged.
        return persistenceServiceEndPoint.deleteNodeRuns(filter, maxDeleted);
    }
    
    @Override
    public NodeRun createNodeRun(NodeRun nodeRun) {
        return persistenceServiceEndPoint.createNodeRun(nodeRun);
    }
    
    @Override
    public NodeStatus updateNodeStatus(NodeRun nodeRun, NodeStatus nodeStatus, boolean insert) {
        // The insert flag is passed through, so whether a row is inserted or updated is decided by
        // the endpoint.
        return persistenceServiceEndPoint.updateNodeStatus(nodeRun, nodeStatus, insert);
    }
    
    @Override
    public void touchNodeRun(long nodeRunId) {
        // Returns nothing, so there is no result to process.
        persistenceServiceEndPoint.touchNodeRun(nodeRunId);
    }
    
    @Override
    public List<NodeRun> findNodeRuns(NodeRunFilter filter, NodeRunOrder order, int offset, int limit) {
        return persistenceServiceEndPoint.findNodeRuns(filter, order, offset, limit);
    }
    
    @Override
    public int findNodeRunsCount(NodeRunFilter filter) {
        return persistenceServiceEndPoint.findNodeRunsCount(filter);
    }

    @Override
    public SecureParamPasswd findSecureParamPasswdById(String id) {
        // Secure parameter records are forwarded without inspection or enrichment.
        return persistenceServiceEndPoint.findSecureParamPasswdById(id);
    }

    @Override
    public SecureParamPasswd createSecureParamPasswd(SecureParamPasswd secureParamPasswd) {
        return persistenceServiceEndPoint.createSecureParamPasswd(secureParamPasswd);
    }

    @Override
    public SecureParamPasswd updateSecureParamPasswd(SecureParamPasswd secureParamPasswd) {
        return persistenceServiceEndPoint.updateSecureParamPasswd(secureParamPasswd);
    }

    @Override
    public void deleteSecureParamPasswd(SecureParamPasswd secureParamPasswd) {
        persistenceServiceEndPoint.deleteSecureParamPasswd(secureParamPasswd);
    }

    @Override
    public CloverServerConfiguration getServerConfiguration(ConfigurationExportOptions options) {
        // Export options are passed as given, and the assembled configuration is returned
        // untouched.
        return persistenceServiceEndPoint.getServerConfiguration(options);
    }

    @Override
    public ConfigurationImportRecord mergeServerConfiguration(CloverServerConfiguration cloverServerConfiguration,
            ConfigurationImportOptions importOptions, ConfigurationImportRecord importRecord) {
        // The import record is handed to the endpoint and whatever record it returns comes back to
        // the caller.
        return persistenceServiceEndPoint.mergeServerConfiguration(cloverServerConfiguration, importOptions, importRecord);
    }

    @Override
    public List<CloverLicense> getAllLicenses() {
        // License methods delegate directly.
        return persistenceServiceEndPoint.getAllLicenses();
    }

    @Override
    public CloverLicense addCloverLicense(CloverLicense cloverLicense) {
        return persistenceServiceEndPoint.addCloverLicense(cloverLicense);
    }

    @Override
    public void deleteCloverLicense(CloverLicense cloverLicense) {
        persistenceServiceEndPoint.deleteCloverLicense(cloverLicense);
    }
    
    @Override
    public int deleteAllCloverLicenses() {
        // Returns the endpoint's count of removed licenses.
        return persistenceServiceEndPoint.deleteAllCloverLicenses();
    }

    @Override
    public List<DataServiceJob> findDataServiceJobs(DataServiceJobFilter jobFilter, DataServiceJobOrder jobOrder,
            int offset, int limit) {
        // Each job in a non-null page gets its owner resolved when missing.
        List<DataServiceJob> result = persistenceServiceEndPoint.findDataServiceJobs(jobFilter, jobOrder, offset, limit);
        if (result != null) {
            for (DataServiceJob dataServiceJob : result) {
                injectDataServiceJobRelations(dataServiceJob);
            }
        }
        return result;
    }

    @Override
    public int findDataServiceJobsCount(DataServiceJobFilter jobFilter) {
        return persistenceServiceEndPoint.findDataServiceJobsCount(jobFilter);
    }

    @Override
    public DataServiceJob findDataServiceJob(long jobId) {
        // Single job lookup and creation return the endpoint's objects with no owner injection,
        // unlike listing and update.
        return persistenceServiceEndPoint.findDataServiceJob(jobId);
    }

    @Override
    public DataServiceJob createDataServiceJob(DataServiceJob job) {
        return persistenceServiceEndPoint.createDataServiceJob(job);
    }

    @Override
    public void deleteDataServiceJob(DataServiceJob job) {
        persistenceServiceEndPoint.deleteDataServiceJob(job);
    }

    @Override
    public DataServiceJob updateDataServiceJob(DataServiceJob job) {
        // The updated job's owner is filled from getOwnerId if the endpoint left it empty.
        DataServiceJob result = persistenceServiceEndPoint.updateDataServiceJob(job);
        injectDataServiceJobRelations(result);
        return result;
    }

    @Override
    public DataServiceJobState updateDataServiceJobState(DataServiceJobState jobState, boolean force) {
        // The force flag is relayed unchanged. Job state carries no injected references.
        return persistenceServiceEndPoint.updateDataServiceJobState(jobState, force);
    }

    @Override
    public HttpInvocationRecord findHttpInvocationRecord(RunRecord runRecord) {
        // HTTP invocation data is passed straight through in every method of this group.
        return persistenceServiceEndPoint.findHttpInvocationRecord(runRecord);
    }

    @Override
    public List<HttpInvocationRecord> findHttpInvocationRecords(
            HttpInvocationRecordFilter httpInvocationRecordFilter, HttpInvocationRecordOrder httpInvocationRecordOrder,
            int offset, int limit) {
        // Paging and ordering arguments reach the endpoint untouched.
        return persistenceServiceEndPoint.findHttpInvocationRecords(httpInvocationRecordFilter, httpInvocationRecordOrder, offset, limit);
    }

    @Override
    public List<HttpInvocationLightRecord> findHttpInvocationLightRecords(
            HttpInvocationRecordFilter httpInvocationRecordFilter, HttpInvocationRecordOrder httpInvocationRecordOrder,
            int offset, int limit) {
        return persistenceServiceEndPoint.findHttpInvocationLightRecords(httpInvocationRecordFilter, httpInvocationRecordOrder, offset, limit);
    }

    @Override
    public JobInvocationInfo findHttpInvocationInfo(HttpInvocationRecordFilter filter) {
        return persistenceServiceEndPoint.findHttpInvocationInfo(filter);
    }

    @Override
    public int deleteHttpInvocationRecords(HttpInvocationRecordFilter httpInvocationRecordFilter) {
        return persistenceServiceEndPoint.deleteHttpInvocationRecords(httpInvocationRecordFilter);
    }

    @Override
    public List<HttpInvocationRecord> createHttpInvocationRecords(List<HttpInvocationRecord> httpInvocationRecords) {
        // The whole list is forwarded in one call, and the endpoint's returned list is handed
        // back.
        return persistenceServiceEndPoint.createHttpInvocationRecords(httpInvocationRecords);
    }

    @Override
    public SslConfiguration updateSslConfiguration(SslConfiguration sslConfiguration) {
        // SSL configuration methods all delegate directly, with no cache lookups.
        return persistenceServiceEndPoint.updateSslConfiguration(sslConfiguration);
    }

    @Override
    public SslConfiguration createSslConfiguration(SslConfiguration sslConfiguration) {
        return persistenceServiceEndPoint.createSslConfiguration(sslConfiguration);
    }

    @Override
    public SslConfiguration findSslConfiguration(long sslConfigurationId) {
        return persistenceServiceEndPoint.findSslConfiguration(sslConfigurationId);
    }

    @Override
    public SslConfiguration findSslConfiguration(String sslConfigurationCode) {
        return persistenceServiceEndPoint.findSslConfiguration(sslConfigurationCode);
    }

    @Override
    public void deleteSslConfiguration(SslConfiguration sslConfiguration) {
        persistenceServiceEndPoint.deleteSslConfiguration(sslConfiguration);
    }

    @Override
    public List<SslConfiguration> findSslConfigurations() {
        // This overload takes no filter or paging. The filtered variant below forwards all four
        // arguments.
        return persistenceServiceEndPoint.findSslConfigurations();
    }

    @Override
    public List<SslConfiguration> findSslConfigurations(SslConfigurationFilter sslConfigurationFilter,
            SslConfigurationOrder sslConfigurationOrder, int offset, int limit) {
        return persistenceServiceEndPoint.findSslConfigurations(sslConfigurationFilter, sslConfigurationOrder, offset, limit);
    }

    @Override
    public int countSslConfigurations(SslConfigurationFilter sslConfigurationFilter) {
        // Counting passes straight through.
        return persistenceServiceEndPoint.countSslConfigurations(sslConfigurationFilter);
    }
    
    @Override
    public Map<Long, JobInvocationInfo> findDataServiceJobInvocationInfos(HttpInvocationInfoFilter httpInvocationInfoFilter) {
        // The map from job id to invocation info is returned exactly as the endpoint builds it.
        return persistenceServiceEndPoint.findDataServiceJobInvocationInfos(httpInvocationInfoFilter);
    }

    @Override
    public int solveUnresolvedTaskLogs(String nodeId) {
        // The node id scopes which task logs the endpoint resolves, and its count is returned.
        return persistenceServiceEndPoint.solveUnresolvedTaskLogs(nodeId);
    }

    @Override
    public SettingsNode saveSettingsNode(SettingsNode node) {
        // Settings are saved and found by delegation only.
        return persistenceServiceEndPoint.saveSettingsNode(node);
    }

    @Override
    public List<SettingsNode> findSettingsNode(SettingsNodeFilter filter) {
        return persistenceServiceEndPoint.findSettingsNode(filter);
    }

    @Override
    public SettingsUser saveSettingsUser(SettingsUser user) {
        return persistenceServiceEndPoint.saveSettingsUser(user);
    }

    @Override
    public List<SettingsUser> findSettingsUser(SettingsUserFilter filter) {
        return persistenceServiceEndPoint.findSettingsUser(filter);
    }
    
    @Override
    public HealthConfiguration createHealthConfiguration(HealthConfiguration healthConfiguration) {
        // Health configurations pass through unchanged.
        return persistenceServiceEndPoint.createHealthConfiguration(healthConfiguration);
    }
    
    @Override
    public HealthConfiguration findHealthConfigurationById(Long healthConfigurationId) {
        return persistenceServiceEndPoint.findHealthConfigurationById(healthConfigurationId);
    }
    
    @Override
    public HealthConfiguration updateHealthConfiguration(HealthConfiguration healthConfiguration) {
        return persistenceServiceEndPoint.updateHealthConfiguration(healthConfiguration);
    }

    @Override
    public void deleteHealthConfiguration(long healthConfigurationId) {
        // Deletion by id only, so no entity object is needed.
        persistenceServiceEndPoint.deleteHealthConfiguration(healthConfigurationId);
    }

    @Override
    public Monitor createMonitor(Monitor monitor) {
        // Monitor methods delegate without enrichment.
        return persistenceServiceEndPoint.createMonitor(monitor);
    }

    @Override
    public void deleteMonitor(Monitor monitor) {
        persistenceServiceEndPoint.deleteMonitor(monitor);
    }
    
    @Override
    public Monitor updateMonitor(Monitor monitor) {
        return persistenceServiceEndPoint.updateMonitor(monitor);
    }
    
    @Override
    public Monitor findMonitor(long monitorId) {
        return persistenceServiceEndPoint.findMonitor(monitorId);
    }

    @Override
    public List<Dashboard> findDashboards() {
        // Dashboard operations are plain delegation, including the copy by id.
        return persistenceServiceEndPoint.findDashboards();
    }

    @Override
    public Dashboard createDashboard(Dashboard dashboard) {
        return persistenceServiceEndPoint.createDashboard(dashboard);
    }

    @Override
    public Dashboard updateDashboard(Dashboard dashboard) {
        return persistenceServiceEndPoint.updateDashboard(dashboard);
    }

    @Override
    public void deleteDashboard(Dashboard dashboard) {
        persistenceServiceEndPoint.deleteDashboard(dashboard);
    }

    @Override
    public Dashboard copyDashboard(long dashboardId) {
        return persistenceServiceEndPoint.copyDashboard(dashboardId);
    }

    @Override
    public int findEventListenerIndex(EventListenerFilter filter, EventListenerOrder order, long listenerId) {
        // Listener position lookup needs no cache access.
        return persistenceServiceEndPoint.findEventListenerIndex(filter, order, listenerId);
    }

    @Override
    public void updateTaskLogAfterStart(TaskLog taskLog) {
        // Returns nothing, so no user is injected into the log here.
        persistenceServiceEndPoint.updateTaskLogAfterStart(taskLog);
    }

    @Override
    public List<SecretManager> findSecretManagers(SecretManagerFilter secretManagerFilter,
            SecretManagerOrder secretManagerOrder, int offset, int limit) {
        // Secret managers pass through with filter, order and paging unchanged.
        return persistenceServiceEndPoint.findSecretManagers(secretManagerFilter, secretManagerOrder, offset, limit);
    }

    @Override
    public int findSecretManagersCount() {
        // This count takes no filter and simply relays the endpoint's number.
        return persistenceServiceEndPoint.findSecretManagersCount();
    }

    @Override
    public int findSecretManagerIndex(SecretManagerFilter secretManagerFilter, SecretManagerOrder secretManagerOrder, String id) {
        return persistenceServiceEndPoint.findSecretManagerIndex(secretManagerFilter, secretManagerOrder, id);
    }

    @Override
    public SecretManager createSecretManager(SecretManager secretManager) {
        return persistenceServiceEndPoint.createSecretManager(secretManager);
    }

    @Override
    public SecretManager updateSecretManager(SecretManager secretManager) throws EntityAlreadyDeletedException {
        // EntityAlreadyDeletedException from the endpoint propagates unchanged.
        return persistenceServiceEndPoint.updateSecretManager(secretManager);
    }
    
    @Override
    public void deleteSecretManager(SecretManager secretManager) {
        persistenceServiceEndPoint.deleteSecretManager(secretManager);
    }

    @Override
    public EmailTemplate findEmailTemplateByName(String name) {
        // Template lookup by name is forwarded directly.
        return persistenceServiceEndPoint.findEmailTemplateByName(name);
    }

    @Override
    public SmtpOAuth2Tokens getSmtpOAuth2Tokens() {
        // Token storage and update are handled entirely by the endpoint.
        return persistenceServiceEndPoint.getSmtpOAuth2Tokens();
    }

    @Override
    public SmtpOAuth2Tokens updateSmtpOAuth2Tokens(SmtpOAuth2Tokens smtpOAuth2Tokens) {
        return persistenceServiceEndPoint.updateSmtpOAuth2Tokens(smtpOAuth2Tokens);
    }

    @Override
    public LibraryRepository createLibraryRepository(LibraryRepository library) {
        // Library repository methods delegate without enrichment.
        return persistenceServiceEndPoint.createLibraryRepository(library);
    }

    @Override
    public LibraryRepository updateLibraryRepository(LibraryRepository library) {
        return persistenceServiceEndPoint.updateLibraryRepository(library);
    }

    @Override
    public void deleteLibraryRepository(long libraryId) {
        persistenceServiceEndPoint.deleteLibraryRepository(libraryId);
    }

    @Override
    public List<LibraryRepository> getLibraryRepositories() {
        return persistenceServiceEndPoint.getLibraryRepositories();
    }
    
    @Override
    public List<WranglerJobLastRun> findWranglerJobsLastRuns(List<String> wranglerJobFileNames) {
        // The file-name list is forwarded as given. Last-run records come back untouched.
        return persistenceServiceEndPoint.findWranglerJobsLastRuns(wranglerJobFileNames);
    }
    
    @Override
    public WranglerJobLastRun saveWranglerJobLastRun(WranglerJobLastRun wranglerJobLastRun) {
        return persistenceServiceEndPoint.saveWranglerJobLastRun(wranglerJobLastRun);
    }

    @Override
    public DataSet createDataSet(DataSet dataSet) {
        // Data set operations all pass straight through.
        return persistenceServiceEndPoint.createDataSet(dataSet);
    }

    @Override
    public DataSet updateDataSet(DataSet dataSet) {
        return persistenceServiceEndPoint.updateDataSet(dataSet);
    }

    @Override
    public void deleteDataSet(DataSet dataSet) {
        persistenceServiceEndPoint.deleteDataSet(dataSet);
    }

    @Override
    public List<DataSet> findDataSets(DataSetsFilter dataSetsFilter, DataSetOrder dataSetOrder, int offset, int limit) {
        // Filter, order, offset and limit go to the endpoint unchanged, and no data set is
        // enriched.
        return persistenceServiceEndPoint.findDataSets(dataSetsFilter, dataSetOrder, offset, limit);
    }
    
}
