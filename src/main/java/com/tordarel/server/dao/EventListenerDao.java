/*
 * Persists event listeners through the JPA EntityManager and builds the JPQL that lists, counts
 * and locates them. create and update keep each Monitor's listeners collection in step with the
 * listener's monitors. delete also removes task listeners triggered by the deleted listener, and a
 * task change on update deletes the old task. The query methods share one assembly path:
 * getClassName picks the entity in FROM, addJoins adds the health configuration joins and the
 * aliases t, et and emt, appendWhereConditions adds the filter conditions with their named
 * parameters, and appendOrderBy adds the sort keys. Listeners returned by create, the update
 * methods and findEventListeners pass through loadLazyRelations, so these calls need an open
 * EntityManager.
 */
package com.tordarel.server.dao;

import com.tordarel.server.Msg;
import com.tordarel.server.facade.api.listing.EventListenerFilter;
import com.tordarel.server.facade.api.listing.EventListenerOrder;
import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.persistent.AbstractEventListener.EventSourceType;
import com.tordarel.server.persistent.AbstractJobEventListener;
import com.tordarel.server.persistent.FileEventListener;
import com.tordarel.server.persistent.ListenerEventTrigger;
import com.tordarel.server.persistent.Monitor;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.Task;
import com.tordarel.server.persistent.TaskEventListener;
import com.tordarel.server.persistent.Trigger;
import com.tordarel.server.security.SystemUsers;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Resource;
import javax.persistence.CacheStoreMode;
import javax.persistence.EntityNotFoundException;
import javax.persistence.Query;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetel.util.string.UnicodeBlanks;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Event listener dao.
 */
public class EventListenerDao extends AbstractDao<AbstractEventListener> {

	private static final Logger log = LogManager.getLogger("EventListenerDao");
	
	/** dependencies */
	private UserDao userDao;
	
	/**
	 * Removes the task listeners whose ListenerEventTrigger points at this listener first, then
	 * the listener itself. The dependants are found with an event source type task filter and
	 * eventSourceListenerId, which makes findEventListeners query that type's class and inner join
	 * el.eventTrigger as et. Paging from 0 to Integer.MAX_VALUE returns all of them. Candidates
	 * that are not TaskEventListener, or whose trigger is another kind, are left in place.
	 */
	@Override
	public void delete(AbstractEventListener eventListener) {
		//first get all secondary listeners that are depending on this one and delete them as well
		EventListenerFilter filter = new EventListenerFilter();
		filter.setEventSourceType(EventSourceType.task);
		filter.setEventSourceListenerId(eventListener.getLongId());
		List<AbstractEventListener> listeners = findEventListeners(filter, null, 0, Integer.MAX_VALUE);
		for (AbstractEventListener l : listeners) {
			if (l instanceof TaskEventListener) {
				TaskEventListener listener = (TaskEventListener) l;
				if (listener.getEventTrigger() instanceof ListenerEventTrigger) {
					getEntityManager().remove(listener);
				}
			}
		}
		//find listener to be deleted again by id, obtained instance may be a different one 
		AbstractEventListener listenerToDelete = findById(eventListener.getId());
		// A null result means no row with this id remains, so the deletion is only logged and is
		// not an error.
		if (null == listenerToDelete) {
			log.info("Listener already deleted: {}", eventListener);
		} else {
			getEntityManager().remove(listenerToDelete);
		}
	}
	
	/**
	 * Fails with a RuntimeException before anything is persisted when the health configuration is
	 * missing. After persist, updateMonitors adds the listener to each of its monitors' listener
	 * collections, and loadLazyRelations sets the owner before the same instance is returned.
	 */
	@Override
	public AbstractEventListener create(AbstractEventListener listener) {
		if (listener.getHealthConfiguration() == null) {
			throw new RuntimeException("HealtConfiguration can not be null");
		}

		getEntityManager().persist(listener);
		updateMonitors(listener);
		loadLazyRelations(listener);
		return listener;
	}

	/**
	 * A listener with an id of 0 or less, or whose id has no row, is merged as new, with no
	 * monitor diff and no orphaned-task handling; updateWithCheck rejects the missing-row case
	 * instead.
	 */
	@Override
	public AbstractEventListener update(AbstractEventListener listener) {
		AbstractEventListener originalListener = loadListener(listener);
		return update(listener, originalListener);
	}

	public AbstractEventListener updateWithCheck(AbstractEventListener listener) throws EntityAlreadyDeletedException {
		AbstractEventListener originalListener = loadListener(listener);
		
		// An id of 0 or less marks a listener not yet stored, so only a positive id with no row
		// counts as deleted.
		if ((originalListener == null) && (listener.getId() > 0)) {
			throw new EntityAlreadyDeletedException();
		}
		return update(listener, originalListener);
	}
	
	/**
	 * Rewrites only the data column with a bulk JPQL update, so no other field and no monitor link
	 * changes. Zero affected rows means no listener has this id. The listener is then read back
	 * with find and its lazy relations are loaded.
	 */
	public AbstractEventListener updateDataWithCheck(Long listenerId, String newData) throws EntityAlreadyDeletedException {
		Query query = getEntityManager().createQuery("update AbstractEventListener l set l.data = :paramData where l.id = :paramId");
		query.setParameter("paramId", listenerId);
		query.setParameter("paramData", newData);
		int count = query.executeUpdate();
		
		if (count <= 0) {
			throw new EntityAlreadyDeletedException();
		}
		
		AbstractEventListener listener = getEntityManager().find(AbstractEventListener.class, listenerId);
		loadLazyRelations(listener);
		return listener;
	}
	
	/**
	 * Returns the stored listener for a positive id, or null for a new listener (id 0 or less) or
	 * for an id with no row.
	 */
	private AbstractEventListener loadListener(AbstractEventListener listener) {
		AbstractEventListener originalListener = null;
		if (listener.getId() > 0) {
			originalListener = getEntityManager().find(AbstractEventListener.class, listener.getId());
		}
		return originalListener;
	}
	
	/**
	 * Shared by update and updateWithCheck. For a stored listener it compares the old and new
	 * monitor sets and changes only the monitors that appear in one set and not the other.
	 * Example: old {A, B} and new {B, C} remove the listener from A, add it to C and leave B
	 * untouched.
	 */
	private AbstractEventListener update(AbstractEventListener listener, AbstractEventListener originalListener) {
		if (originalListener != null) {
			Set<Monitor> newMonitors = listener.getMonitors();
			Set<Monitor> oldMonitors = originalListener.getMonitors();
			Set<Monitor> allMonitors = new HashSet<>(oldMonitors);
			allMonitors.addAll(newMonitors);
			
			for (Monitor m : allMonitors) {
				if (oldMonitors.contains(m) && (!newMonitors.contains(m))) {
					//this monitor has to be removed
					m.getListeners().remove(listener);
				} else if (!oldMonitors.contains(m) && (newMonitors.contains(m))) {
					//adding the new monitor
					m.getListeners().add(listener);
				}
			}
		}
		// When the task id changes, the old task is copied before merge, because merge copies the
		// incoming state onto the managed originalListener, after which its getTask() returns the
		// new task.
		Task orphandedTask = null;
		if (originalListener != null && (originalListener.getTask().getId() != listener.getTask().getId())) {
			orphandedTask = originalListener.getTask().createCopy();
		}
		// merge returns the managed instance; the steps below work on updated, not on the
		// argument.
		AbstractEventListener updated = getEntityManager().merge(listener);
		// Adds the listener to every monitor in the merged set, including the ones the diff above
		// already handled.
		updateMonitors(updated);
		if (orphandedTask != null) {
			// The old task is deleted only after the merge, once the listener no longer refers to
			// it.
			taskDao.delete(orphandedTask);
		}
		loadLazyRelations(updated);
		return updated;
	}

	


	/**
	 * <p>Finds event listeners specified by a given filter and order. This method fetches not only the 
	 * event listeners themselves, but also their task entity. This method fetches also the health 
	 * configuration (including its task and email template) and the email template of the task.</p> 
	 * 
	 * 
	 * @param filter see {@link EventListenerFilter}. Null means no condition.
	 * @param order see {@link EventListenerOrder}. Null means no specific order.
	 * @param firstResult position (zero-based) of the first returned object
	 * @param maxResults max number of objects to return
	 * @return list of found EventListeners
	 */
	public List<AbstractEventListener> findEventListeners(EventListenerFilter filter, EventListenerOrder order, int firstResult, int maxResults) {
	
		// FROM names the subclass for the filter's event source type, or AbstractEventListener
		// when the filter sets none.
		String className = getClassName(filter);
		StringBuilder queryBuilder = new StringBuilder("select el from " + className + " as el");
		// withFetch true fetch-joins the health configuration chain, the task as t and its email
		// template as emt, so these come back loaded. The task join is inner, so listeners without
		// a task are not returned.
		addJoins(queryBuilder, filter, order, true);
		
		// The WHERE clause has to follow all joins because its conditions use their aliases.
		Map<String, Object> parameters = appendWhereConditions(filter, queryBuilder);
		if (order != null) {
			appendOrderBy(order, queryBuilder);
		}
			
		Query q = getEntityManager().createQuery(queryBuilder.toString());
		// Any negative firstResult or maxResults leaves that bound unset, so -1 means no paging.
		if (firstResult > -1) {
			q.setFirstResult(firstResult);
		}
		if (maxResults > -1) {
			q.setMaxResults(maxResults);
		}
		DaoHelper.addQueryParams(q, parameters);
		
		//perform the query
		List<AbstractEventListener> result = null;
		
		try {
			result = q.getResultList();
		} catch (EntityNotFoundException e) {
			//retry the query bypassing the cache by providing javax.persistence.cache.storeMode=REFRESH hint
			
			q.setHint("javax.persistence.cache.storeMode", CacheStoreMode.REFRESH);
			// This second attempt is not caught, so a repeated EntityNotFoundException reaches the
			// caller.
			result = q.getResultList();			
		}
		
		//load and fill all dependent objects (owner, monitors)
		for (AbstractEventListener listener : result) {
			// Runs once per listener, so each listener with an owner id costs one
			// userDao.findById.
			loadLazyRelations(listener);
		}
		
		return result;
	
	}	
	
	/**
	 * Counts with the same FROM class and WHERE clause as findEventListeners, but without fetch
	 * joins or ORDER BY. withFetch false and a null order add the task, trigger and email template
	 * joins only when the filter's conditions use t, et or emt.
	 */
	public int findEventListenersCount(EventListenerFilter filter) {

		String className = getClassName(filter);

		StringBuilder queryBuilder = new StringBuilder("select count(*) from " + className + " as el ");
		
		addJoins(queryBuilder, filter, null, false);
		
		Map<String, Object> parameters = appendWhereConditions(filter, queryBuilder);
		
		Query q = getEntityManager().createQuery(queryBuilder.toString());
		DaoHelper.addQueryParams(q, parameters);
		
		// A count query returns a single row, so index 0 exists; a non-Number value yields 0.
		List<?> resultList = q.getResultList();
		Object result = resultList.get(0);
		if (result instanceof Number) {
			return ((Number) result).intValue();
		} else {
			return 0;
		}
	}
 
	/**
	 * Counts enabled listeners in the FAILING state across all listener types; the inner join to
	 * the task leaves out listeners without one.
	 */
	public int findEventListenerFailingCount() {
		String className = getClassName();

		StringBuilder queryBuilder = new StringBuilder("select count(*) from " + className + " as el ");
		queryBuilder.append(" inner join el.task as t ");
		queryBuilder.append(" where (el.enabled = :paramEnabled and el.state = :paramState)");

		Map<String, Object> parameters = new HashMap<>();
		parameters.put("paramEnabled", true);
		parameters.put("paramState", Trigger.State.FAILING);
		
		Query q = getEntityManager().createQuery(queryBuilder.toString());
		DaoHelper.addQueryParams(q, parameters);
		
		List<?> resultList = q.getResultList();
		Object result = resultList.get(0);
		if (result instanceof Number) {
			return ((Number) result).intValue();
		} else {
			return 0;
		}
	}
	
	
	/**
	 * Appends to specified query string the WHERE clause defined by given filter.
	 * @param filter see {@link EventListenerFilter}. Null means no condition is appended.
	 * @param queryBuilder
	 * @return parameters to be inserted into query
	 */
	protected Map<String, Object> appendWhereConditions(EventListenerFilter filter, StringBuilder queryBuilder) {
		// Each named parameter appended here must have a matching key in params, which
		// DaoHelper.addQueryParams binds later. Conditions on t, et or emt depend on addJoins
		// having added those aliases. taskJoinNeeded, eventTriggerJoinNeeded and
		// taskEmailTemplateJoinNeeded list exactly the filter fields that use them, so a new
		// condition on these aliases needs a matching entry there.
		Map<String, Object> params = new HashMap<> ();
		// A null filter returns an empty map and appends no WHERE at all.
		if (null != filter) {
			// Basic syntax which guarantees that following conditions begin with AND 
			queryBuilder.append(" WHERE 1=1 ");
			
			if (null != filter.getDataSourceId()) {
				queryBuilder.append("and el.id = :dataSourceId ");
				params.put("dataSourceId", filter.getDataSourceId());
			}
			
			if (null != filter.getName()) {
				queryBuilder.append("and el.name = :paramName ");
				params.put("paramName", filter.getName());
			}
			
			if (null != filter.getEnabled()) {
				queryBuilder.append("and el.enabled=:paramEnabled ");
				params.put("paramEnabled", filter.getEnabled());
			}
	
			if (null != filter.getTaskSandbox()) {
				queryBuilder.append("and t.sandbox=:paramTaskSandbox ");
				params.put("paramTaskSandbox", filter.getTaskSandbox());
			}
			
			if (null != filter.getSandbox()) {
				queryBuilder.append("and el.sandbox=:paramSandbox ");
				params.put("paramSandbox", filter.getSandbox());
			}

			if (filter.getSandboxIsEmpty() != null) {
				if (filter.getSandboxIsEmpty()) {
					queryBuilder.append("and el.sandbox is null ");
				} else {
					queryBuilder.append("and el.sandbox is not null ");
				}
			}
			
			if (null != filter.getExportSandbox()) {
				//matches the sandbox of either the listener or its task
				queryBuilder.append("and (el.sandbox=:paramExportSandbox or t.sandbox=:paramExportSandbox) ");
				params.put("paramExportSandbox", filter.getExportSandbox());
			}
			
			// A blank job file adds no condition; a non-blank one is bound as given, without
			// trimming.
			if (filter.getJobFile() != null && filter.getJobFile().trim().length() > 0) {
				queryBuilder.append("and el.jobFile=:paramJobFile ");
				params.put("paramJobFile", filter.getJobFile());
			}
			
			// Empty means either null or the empty string, which is bound through paramEmpty in
			// both branches.
			if (filter.getJobFileIsEmpty() != null) {
				if (filter.getJobFileIsEmpty()) {
					queryBuilder.append("and (el.jobFile is null or el.jobFile=:paramEmpty) ");
					params.put("paramEmpty", "");
				} else {
					queryBuilder.append("and (el.jobFile is not null and el.jobFile!=:paramEmpty) ");
					params.put("paramEmpty", "");
				}
			}

			if (filter.getTimeout() != null) {
				queryBuilder.append("and el.timeout=:paramTimeout ");
				params.put("paramTimeout", filter.getTimeout());
			}
			
			// Empty id lists add no condition, so an empty IdsNotIn excludes nothing and an empty
			// Ids does not restrict the result.
			if (null != filter.getIdsNotIn() && !filter.getIdsNotIn().isEmpty()) {
				queryBuilder.append("and el.id NOT in (:paramIdsNotList) ");
				params.put("paramIdsNotList", filter.getIdsNotIn());
			}

			if (null != filter.getIds() && !filter.getIds().isEmpty()) {
				queryBuilder.append("and el.id in (:paramIds) ");
				params.put("paramIds", filter.getIds());
			}

			// Builds one bracketed group per map entry and joins the groups with OR, so a listener
			// passes when it matches any type together with that type's sandbox permission. The
			// loop counter suffixes every parameter name to keep the entries apart. For example,
			// two entries give paramSourceEventType0 with idListPerm0/idListPermTask0 and
			// paramSourceEventType1 with idListPerm1/idListPermTask1. Types are bound as name()
			// strings.
			if (null != filter.getEventSourceTypePerm()) {
				int i = 0;
				queryBuilder.append("and (");
				for (Entry<EventSourceType, List<Sandbox>> entry : filter.getEventSourceTypePerm().entrySet()) {
					if (i > 0) {
						queryBuilder.append(" or ");
					}
					queryBuilder.append("(el.eventSourceType=:paramSourceEventType" + i + " ");
					params.put("paramSourceEventType" + i, entry.getKey().name());

					// Sandboxes are not checked when no sandbox list is given
					appendSandboxesPermissionCondition(filter, entry.getValue(), params, queryBuilder, i);

					queryBuilder.append(") ");
					i++;
				}
				queryBuilder.append(")");
			}
			
			// Uses et from the inner join to the event trigger, so listeners without a trigger are
			// excluded here.
			if (null != filter.getEventSourceListenerId()) {
				queryBuilder.append("and et.eventSourceListener.id=:eventSourceListenerId ");
				params.put("eventSourceListenerId", filter.getEventSourceListenerId());
			}
			
			// The task type is bound as its enum name.
			if (null != filter.getTaskType()) {
				queryBuilder.append("and t.taskType=:taskType ");
				params.put("taskType", filter.getTaskType().name());
			}
			
			// Source types are compared as name() strings, the same way as in the permission
			// groups.
			if (filter.getExcludedSourceTypes() != null && ! filter.getExcludedSourceTypes().isEmpty()) {
				queryBuilder.append(" and el.eventSourceType not in (:excludedTypes) ");
				List<String> excludedTypes = new ArrayList<>(filter.getExcludedSourceTypes().size());
				for (EventSourceType excludedType : filter.getExcludedSourceTypes()) {
					excludedTypes.add(excludedType.name());
				}
				params.put("excludedTypes", excludedTypes);
			}
			
			if (filter.getIncludedSourceTypes() != null && ! filter.getIncludedSourceTypes().isEmpty()) {
				queryBuilder.append(" and el.eventSourceType in (:includedTypes) ");
				List<String> includedTypes = new ArrayList<>(filter.getIncludedSourceTypes().size());
				for (EventSourceType includedType : filter.getIncludedSourceTypes()) {
					includedTypes.add(includedType.name());
				}
				params.put("includedTypes", includedTypes);
			}
			
			// Unlike the source and task types, the state is bound as the enum value itself.
			if (filter.getState() != null) {
				queryBuilder.append(" and el.state = :paramState ");
				params.put("paramState", filter.getState());
			}
			
			// Every full-text term below is ORed inside one bracket, so a listener matches when
			// any term does. The trimmed text is wrapped in % for a case-insensitive substring
			// match.
			if (!UnicodeBlanks.isBlank(filter.getFullText())) {
				String fullText = filter.getFullText().trim();
				
				queryBuilder.append(" and (");
				queryBuilder.append("lower(el.name) like lower(:paramFullTextElNameLike) ");
				params.put("paramFullTextElNameLike", "%" + fullText + "%");
				
				queryBuilder.append(" or lower(el.eventSourceType) like lower(:paramFullTextElEventSourceTypeLike) ");
				params.put("paramFullTextElEventSourceTypeLike", "%" + fullText + "%");
				
				// The subquery yields a row only when the listener's id belongs to
				// AbstractJobEventListener, so the sandbox/jobFile path is compared only for job
				// listeners. For other listeners it is null and the comparison does not match.
				queryBuilder.append(" or (select concat(lower(el.sandbox.name), '/', lower(el.jobFile)) from " + AbstractJobEventListener.class.getSimpleName() + " as el2 where el2.id = el.id) like lower(:paramFullTextElPathLike) ");
				params.put("paramFullTextElPathLike", "%" + fullText + "%");
				
				// Same pattern for FileEventListener, joining the observed path and the file name
				// pattern with a slash.
				queryBuilder.append(" or (select concat(lower(el.observedFilePath), '/', lower(el.observedFileNamePattern)) from " + FileEventListener.class.getSimpleName() + " as el2 where el2.id = el.id) like lower(:paramFullTextElFilePathLike) ");
				params.put("paramFullTextElFilePathLike", "%" + fullText + "%");
				
				queryBuilder.append(" or lower(t.taskType) like lower(:paramFullTextTaskTypeLike) ");
				params.put("paramFullTextTaskTypeLike", "%" + fullText + "%");
				
				queryBuilder.append(" or (select concat(lower(t.sandbox.name), '/', lower(t.jobFile)) from Task as t2 where t2.id = t.id) like lower(:paramFullTextTaskPathLike) ");
				params.put("paramFullTextTaskPathLike", "%" + fullText + "%");
				
				// emt comes from a left join, so listeners whose task has no email template can
				// still match through the other terms.
				queryBuilder.append(" or lower(emt.to) like lower(:paramFullTextTaskEmailToLike) ");
				params.put("paramFullTextTaskEmailToLike", "%" + fullText + "%");
				
				// Only one of the keywords applies, and enabled is checked first.
				if (match(fullText, "enabled")) {
					queryBuilder.append(" or el.enabled = :paramFullTextEnabled ");
					params.put("paramFullTextEnabled", true);
				} else if (match(fullText, "disabled")) {
					queryBuilder.append(" or el.enabled = :paramFullTextEnabled ");
					params.put("paramFullTextEnabled", false);
				}
				
				// Each pattern is tried in turn, and only a pattern that parses the whole text
				// adds a finish-time term. Example: text in yyyy-MM-dd HH form covers the span
				// from the start of that hour to one millisecond before the next hour.
				processFulltextDate(queryBuilder, params, fullText, "yyyy", time -> time.plusYears(1));
				processFulltextDate(queryBuilder, params, fullText, "yyyy-MM", time -> time.plusMonths(1));
				processFulltextDate(queryBuilder, params, fullText, "yyyy-MM-dd", time -> time.plusDays(1));
				processFulltextDate(queryBuilder, params, fullText, "yyyy-MM-dd HH", time -> time.plusHours(1));
				processFulltextDate(queryBuilder, params, fullText, "yyyy-MM-dd HH:mm", time -> time.plusMinutes(1));
				processFulltextDate(queryBuilder, params, fullText, "yyyy-MM-dd HH:mm:ss", time -> time.plusSeconds(1));
				
				queryBuilder.append(")");
			}
		}
		return params;
	}
	
	/**
	 * Maps the parsed start of the searched period to the start of the next period at the
	 * pattern's precision.
	 */
	@FunctionalInterface
	private interface DateToProvider {
		
		public DateTime getDateTime(DateTime time);
		
	}
	
	/**
	 * Adds an OR term for listeners whose task's latest TaskLog finish time falls in the period
	 * named by the text. An IllegalArgumentException from parsing means the text does not fit this
	 * pattern, and nothing is appended.
	 */
	private void processFulltextDate(StringBuilder queryBuilder, Map<String, Object> params, String fullText, String dateTimePattern, final DateToProvider dateToProvider) {
		try {
			// parsed in the default (local) time zone
			DateTime time = DateTimeFormat.forPattern(dateTimePattern).parseDateTime(fullText);
			// max(finished) is taken per task, so only the most recent run is compared.
			queryBuilder.append(" or ((select max(tl2.finished) from TaskLog tl2 where t.id=tl2.taskId) >= :paramFullTextTaskFinishedFrom and (select max(tl2.finished) from TaskLog tl2 where t.id=tl2.taskId) < :paramFullTextTaskFinishedTo)");
			params.put("paramFullTextTaskFinishedFrom", time.toDate());
			// end of the interval given by the precision of the pattern
			params.put("paramFullTextTaskFinishedTo", dateToProvider.getDateTime(time).minusMillis(1).toDate());
		} catch (IllegalArgumentException e) {
			// the text is not a date in this pattern
		}
	}
	
	/**
	 * A null list means this type is not restricted by sandbox. Otherwise the task sandbox must be
	 * null or among the permitted ids, and for job listener types the listener sandbox must be
	 * too; with an empty list, only null sandboxes pass. Example with eventTypeNum 1 and a
	 * non-empty list: and (el.sandbox is null or el.sandbox.id in (:idListPerm1)) and (t.sandbox
	 * is null or t.sandbox.id in (:idListPermTask1)).
	 */
	private void appendSandboxesPermissionCondition(EventListenerFilter filter, List<Sandbox> permSandboxes, Map<String, Object> params, StringBuilder queryBuilder, int eventTypeNum) {
		// Sandboxes are not checked when permSandboxes == null
		if (permSandboxes != null) {
			List<Long> permSandboxIds = new ArrayList<>();
			if (!permSandboxes.isEmpty()) {
				for (Sandbox sb : permSandboxes) {
					permSandboxIds.add(sb.getLongId());
				}
			}
			// Only for concrete job event, event listener can have sandbox
			if (existsSandboxProperty(filter)) {
				queryBuilder.append("and (el.sandbox is null ");
				if (!permSandboxIds.isEmpty()) {
					queryBuilder.append("or el.sandbox.id in (:idListPerm" + eventTypeNum + ")");
					
					params.put("idListPerm" + eventTypeNum, permSandboxIds);
				}
				queryBuilder.append(") ");
			}
			
			queryBuilder.append("and (t.sandbox is null ");
			if (!permSandboxIds.isEmpty()) {
				queryBuilder.append("or t.sandbox.id in (:idListPermTask" + eventTypeNum + ")");
				params.put("idListPermTask" + eventTypeNum, permSandboxIds);
			}
			queryBuilder.append(") ");
		}
	}
	
	/**
	 * True when the filter has no event source type. Otherwise true only when that type's
	 * persistent class is an AbstractJobEventListener subclass.
	 */
	private boolean existsSandboxProperty(EventListenerFilter filter) {
		if (filter == null || filter.getEventSourceType() == null) {
			return true;
		}
		
		return AbstractJobEventListener.class.isAssignableFrom(filter.getEventSourceType().getPersistentClass());
	}
	
	
	/**
	 * Fills out the references to dependencies - owner is loaded and monitors are initialized.
	 * Should be run within a session (EntityManager).
	 * 
	 * @param listener
	 */
	@Override
	@SuppressFBWarnings("RV_RETURN_VALUE_IGNORED_NO_SIDE_EFFECT")
	protected void loadLazyRelations(AbstractEventListener listener) {
		// A listener without an owner id gets SystemUsers.SYSTEM_DUMMY_USER as owner instead of
		// null.
		if (null != listener.getOwnerId()) {
			listener.setOwner(userDao.findById(listener.getOwnerId()));
		} else { 
			listener.setOwner(SystemUsers.SYSTEM_DUMMY_USER);
		}
		
		// accessing monitors to ensure they are initialized
		listener.getMonitors().size();
	}
	
	
	//  //////////////////////////////////
	//  //////// helper methods     //////
	//  //////////////////////////////////

	private void addJoins(StringBuilder queryBuilder, EventListenerFilter filter, EventListenerOrder order, boolean withFetch) {
		// Order matters here: the email template join uses alias t, so the task join must be
		// appended before it.
		addHealthConfigurationJoinIfNeeded(queryBuilder, withFetch);
		addTaskJoinIfNeeded(queryBuilder, filter, order, withFetch);
		addEventTriggerJoinIfNeeded(queryBuilder, filter);
		addTaskEmailTemplateJoinIfNeeded(queryBuilder, filter, withFetch);
	}
	/**
	 * Appends the left join statement to <code>EventListener.healthConfiguration</code> to the supplied query, if it should be included in the
	 * query. The join is included iff <code>withFetch=true</code>.
	 * 
	 * @param queryBuilder
	 *            The query statement that is extended with the additional join statement.
	 * @param withFetch
	 *            If true, then the join to health configuration is fetched.
	 */
	protected void addHealthConfigurationJoinIfNeeded(StringBuilder queryBuilder, boolean withFetch) {
		// Only list queries fetch the health configuration chain; no condition or sort key uses
		// hc, hct or hcet.
		if (withFetch) {
			queryBuilder.append(" left outer join fetch el.healthConfiguration hc ");
			queryBuilder.append(" left outer join fetch hc.task hct ");
			queryBuilder.append(" left outer join fetch hct.emailTemplate hcet ");
		}
	}

	/**
	 * Appends the inner join statement to <code>EventListener.task</code> to the supplied query, if it should be included in the query. Under usual
	 * circumstances, the join is included, unless <code>withFetch=false</code> and the order or the filter do not require the join.
	 * 
	 * @param queryBuilder
	 *            The query statement that is extended with the additional join statement.
	 * @param filter
	 *            The filter that restricts the list of fetched event listeners.
	 * @param order
	 *            The order of the fetched event listeners.
	 * @param withFetch
	 *            If true, then the join to task is fetched.
	 */
	protected void addTaskJoinIfNeeded(StringBuilder queryBuilder, EventListenerFilter filter, EventListenerOrder order, boolean withFetch) {
		if (withFetch) {
			// The fetched task join is inner, so list queries skip listeners that have no task.
			queryBuilder.append(" inner join fetch el.task as t ");
		} else {
			// Count and index queries join the task only when the filter or the order refers to t.
			boolean joinNeeded = taskJoinNeeded(filter, order);
			if (joinNeeded) {
				queryBuilder.append(" inner join el.task as t ");
			}
		}
	}

	protected void addEventTriggerJoinIfNeeded(StringBuilder queryBuilder, EventListenerFilter filter) {
		if (eventTriggerJoinNeeded(filter)) {
			// Appended without a trailing space; every fragment added after it begins with a
			// space.
			queryBuilder.append(" inner join el.eventTrigger as et");
		}
	}

	protected void addTaskEmailTemplateJoinIfNeeded(StringBuilder queryBuilder, EventListenerFilter filter, boolean withFetch) {
		if (withFetch) {
			// In list queries the task join always comes before this one, so t is defined. In
			// count queries this join is added only for full-text search, which also forces the
			// task join.
			queryBuilder.append(" left join fetch t.emailTemplate as emt ");
		} else if (taskEmailTemplateJoinNeeded(filter)) {
			queryBuilder.append(" left join t.emailTemplate as emt ");
		}
	}

	/**
	 * Walks the whole order chain, because any key, not only the first, may sort by a task
	 * property.
	 */
	private boolean taskJoinNeeded(EventListenerFilter filter, EventListenerOrder order) {
		boolean filterTaskProperties = taskJoinNeeded(filter);

		if (filterTaskProperties) {
			return true;
		}

		if (order != null) {
			EventListenerOrder nextOrder = order;
			while (nextOrder != null) {
				if (nextOrder.getOrderBy().isTaskProperty()) {
					// task property => we have to order by it
					return true;
				}
				nextOrder = nextOrder.getNextOrder();
			}
		}
		return false;
	}

	/**
	 * These are exactly the filter fields whose conditions refer to alias t.
	 */
	private boolean taskJoinNeeded(EventListenerFilter filter) {

		if (filter != null) {
			if (!UnicodeBlanks.isBlank(filter.getFullText())) {
				return true;
			}

			if (null != filter.getTaskSandbox()) {
				return true;
			}

			if (null != filter.getExportSandbox()) {
				return true;
			}

			if (null != filter.getEventSourceTypePerm()) {
				return true;
			}

			if (null != filter.getTaskType()) {
				return true;
			}
		}

		return false;
	}

	private boolean eventTriggerJoinNeeded(EventListenerFilter filter) {
		return filter != null && filter.getEventSourceListenerId() != null;
	}

	private boolean taskEmailTemplateJoinNeeded(EventListenerFilter filter) {
		boolean fullTextModifier = filter != null && !UnicodeBlanks.isBlank(filter.getFullText());
		return fullTextModifier;
	}

	/**
	 * Appends each key of the order chain in sequence, with a comma before every key after the
	 * first. Keys with value aliases are wrapped in CASE so rows sort by the localized message
	 * rather than the stored value, as in case el.<property> when '<key>' then '<message>' end
	 * DESC. A key that is neither a listener nor a task property throws a RuntimeException.
	 */
	private void appendOrderBy(EventListenerOrder order, StringBuilder queryBuilder) {
		
		queryBuilder.append(" order by ");
		
		EventListenerOrder nextOrder = order;
		while (nextOrder != null) {
			if (nextOrder != order) {
				queryBuilder.append(", ");
			}
			if (!nextOrder.getOrderBy().valueAliasKeys().isEmpty()) {
				queryBuilder.append(" case ");
			}
			
			if (nextOrder.getOrderBy().isEventListenerProperty()) {
				queryBuilder.append("el");
			} else if (nextOrder.getOrderBy().isTaskProperty()) {
				queryBuilder.append("t");
			} else {
				throw new RuntimeException("Unexpected order selector: " + nextOrder.getOrderBy());
			}
			queryBuilder.append('.');
			queryBuilder.append(nextOrder.getOrderBy().persistentPropertyName());

			if (!nextOrder.getOrderBy().valueAliasKeys().isEmpty()) {
				for (Entry<String, String> entry : nextOrder.getOrderBy().valueAliasKeys().entrySet()) {
					queryBuilder.append(" when '" + entry.getKey() + "' then '" + StringEscapeUtils.escapeSql(Msg.getMsg(entry.getValue())) + "'");
				}

				queryBuilder.append(" end ");
			}
			
			queryBuilder.append(nextOrder.isDescending() ? " DESC" : " ASC");
			
			nextOrder = nextOrder.getNextOrder();
			
		}
	}
	
	// dependencies
	
	@Resource
	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}


	/**
	 * Used by the private update to delete a task that the listener no longer refers to.
	 */
	private TaskDao taskDao;
	
	@Resource
	public void setTaskDao(TaskDao taskDao) {
		this.taskDao = taskDao;
	}

	
	/**
	 * Used by updateMonitors to load each Monitor by id.
	 */
	private MonitorDao monitorDao;
	@Resource
	public void setMonitorDao(MonitorDao monitorDao) {
		this.monitorDao = monitorDao;
	}
	
	/**
	 * Returns the zero-based position of the listener in the filtered, ordered list by counting
	 * the rows that sort before it, or -1 when no listener has this id. Only the first order key
	 * is compared, plus the second key for ties on the first, and both are read as listener
	 * properties el.<name>. Example: ascending by name with names a, b and c, and target c, gives
	 * a count of 2, so index 2.
	 */
	public int findEventListenerIndex(EventListenerFilter filter, EventListenerOrder order, long listenerId) {
		Objects.requireNonNull(order);

		AbstractEventListener foundListener = findById(listenerId);
		if (foundListener == null) {
			return -1;
		}

		String className = getClassName(filter);
		StringBuilder queryBuilder = new StringBuilder("SELECT count(*) FROM " + className + " as el ");

		// Joins are built with a null order, as for a count, because the comparison below reads
		// only el properties.
		addJoins(queryBuilder, filter, null, false);

		Map<String, Object> params = appendWhereConditions(filter, queryBuilder);

		queryBuilder.append(" AND (");
		EventListenerOrder.OrderBy orderBy = order.getOrderBy();
		// Descending keys use > so rows later in value count as earlier in position. Parameter
		// names equal the property names, and the value read from the found listener is bound
		// under that name.
		queryBuilder.append("el." + orderBy.persistentPropertyName()
				+ (order.isDescending() ? " > " : " < ")
				+ ":" + orderBy.persistentPropertyName());
		params.put(orderBy.persistentPropertyName(), orderBy.getPropertyValue(foundListener));

		// Tie-break for ascending keys: first < v1 OR (first = v1 AND second < v2). Rows equal on
		// both keys are not counted.
		if (order.getNextOrder() != null) {
			queryBuilder.append(" OR (el." + orderBy.persistentPropertyName()
				+" = :" + orderBy.persistentPropertyName());

			EventListenerOrder nextOrder = order.getNextOrder();
			EventListenerOrder.OrderBy nextOrderBy = nextOrder.getOrderBy();

			queryBuilder.append(" AND el." + nextOrderBy.persistentPropertyName()
					+ (nextOrder.isDescending() ? " > " : " < ")
					+ ":" + nextOrderBy.persistentPropertyName() + ")");
			params.put(nextOrderBy.persistentPropertyName(), nextOrderBy.getPropertyValue(foundListener));
		}

		queryBuilder.append(") ");

		Query q = getEntityManager().createQuery(queryBuilder.toString());

		DaoHelper.addQueryParams(q, params);

		Object result = q.getSingleResult();
		if (result instanceof Number) {
			return ((Number)result).intValue();
		} else {
			return -1;
		}
	}

	private String getClassName() {
		return AbstractEventListener.class.getSimpleName();
	}

	/**
	 * The listener class to query. Choosing a concrete subclass in the FROM clause restricts the
	 * rows to the filter's event source type.
	 */
	private String getClassName(EventListenerFilter filter) {
		if (filter != null && filter.getEventSourceType() != null) {
			//specialization of general query into specific listener query
			return filter.getEventSourceType().getPersistentClass().getSimpleName();
		}
		return getClassName();
	}

	/**
	 * Loads each monitor through monitorDao instead of using the instance held in the listener's
	 * set, and adds the listener to that loaded instance's listeners collection.
	 */
	private void updateMonitors(AbstractEventListener listener) {
		for (Monitor monitor : listener.getMonitors()) {
			Monitor m = monitorDao.findById(monitor.getId());
			m.getListeners().add(listener);
		}
	}
}
