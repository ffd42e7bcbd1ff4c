/*
 * Persists run records through JPA. Creating and updating a record normalise the job file path and
 * serialize its tracking data. Updates also turn input parameters and dictionaries into zipped
 * Base64 text, and write only the binary columns that were filled during that call. The JPQL
 * lookups for lists, ids, counts and positions share one builder that turns a RunRecordFilter into
 * a WHERE 1=1 chain of AND conditions with named parameters, plus an ORDER BY builder that follows
 * the chain of next orders. Views use a smaller native SQL builder with positional parameters.
 * Record and list lookups attach each run's HTTP invocation record.
 */
package com.tordarel.server.dao;

import com.tordarel.commons.crypt.Base64;
import com.tordarel.commons.utils.StringUtils;
import com.tordarel.server.execution.RunRecordManager;
import com.tordarel.server.facade.api.listing.HttpInvocationRecordFilter;
import com.tordarel.server.facade.api.listing.RunRecordFilter;
import com.tordarel.server.facade.api.listing.RunRecordOrder;
import com.tordarel.server.persistent.HttpInvocationRecord;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.RunRecordView;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.utils.Serialization;
import com.tordarel.server.utils.Utils;
import com.tordarel.server.utils.ZipUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.jetel.graph.JobType;
import org.jetel.graph.dictionary.DictionaryValuesContainer;

/**
 * Handles database communication of the application with persistent run records
 * (those which are persisted in the database across server restarts). Provides
 * CRUD functions plus some additional operations.
 * 
 * @see RunRecord
 * 
 */
@SuppressWarnings("unchecked")
public class RunRecordDao extends AbstractDao<RunRecord> {

	/**
	 * Receives the warnings written when input or output data cannot be serialized.
	 */
	private static Logger log = Logger.getLogger(RunRecordDao.class);

	/**
	 * Used only to turn a sandbox name from the filter into sandbox ids.
	 */
	private SandboxDao sandboxDao;
	/**
	 * Deletes the log files of removed records in deleteBatch.
	 */
	private RunRecordManager runRecordHelper;
	/**
	 * Supplies the HTTP invocation records that findById and findRunRecords attach to runs.
	 */
	private HttpInvocationRecordDao invocationRecordDao;

	/**
	 * Injected by the container, like the other two setters; every DAO field must be set before
	 * the methods that use it are called.
	 */
	@Resource
	public void setSandboxDao(SandboxDao sandboxDao) {
		this.sandboxDao = sandboxDao;
	}

	@Resource
	public void setRunRecordHelper(RunRecordManager runRecordHelper) {
		this.runRecordHelper = runRecordHelper;
	}

	@Resource
	public void setInvocationRecordDao(HttpInvocationRecordDao invocationRecordDao) {
		this.invocationRecordDao = invocationRecordDao;
	}

	@Override
	public void delete(RunRecord entity) {
		// A null entity is silently ignored, so deleting nothing is not an error.
		if (entity == null) {
			return;
		}
		// A single delete always removes the record's log files too.
		deleteBatch(Collections.singletonList(entity), true);
	}

	/**
	 * Deletes the given run records from the database. Optionally also deletes
	 * their log files.
	 * 
	 * @param records
	 * @param deleteLogFiles
	 */
	public void deleteBatch(List<RunRecord> records, boolean deleteLogFiles) {
		if (records == null || records.isEmpty()) {
			return;
		}
		// All ids go into one IN list, so the whole batch is deleted with a single statement.
		List<Long> idsList = records.stream().map(r -> r.getId()).collect(Collectors.toList());

		Map<String, Object> params = new HashMap<>();
		params.put("paramRunId", idsList);
		StringBuilder jpql = new StringBuilder("delete from RunRecord r where r.id in (:paramRunId)");
		executeBatchDeleteQuery(jpql.toString(), params);

		// Log files are removed only after the delete query returned, so an exception from the
		// database leaves the files in place.
		if (deleteLogFiles == true) {
			runRecordHelper.deleteLogFiles(records);
		}
	}

	/**
	 * Execute batch DELETE query
	 * 
	 * @param jpql - HQL query to be executed
	 * @param params - map of parameters names and values used in the HQL query
	 */
	private void executeBatchDeleteQuery(String jpql, Map<String, Object> params) {
		// Bulk JPQL delete goes straight to the database and skips entity lifecycle handling;
		// DaoHelper binds each map entry as a named parameter.
		Query query = getEntityManager().createQuery(jpql);
		DaoHelper.addQueryParams(query, params);
		query.executeUpdate();
	}

	@Override
	public RunRecord create(RunRecord entity) {
		// Normalises the path separators before storing, so the jobFile filter conditions compare
		// against one form.
		entity.setJobFile(Utils.convertSlashes(entity.getJobFile()));
		entity.serializeTracking();

		return super.create(entity);
	}

	@Override
	public RunRecord update(RunRecord entity) {
		entity.setJobFile(Utils.convertSlashes(entity.getJobFile()));
		// Serialization must run before the query text is built, because its flags decide which
		// binary columns appear in the SET clause.
		entity.serializeTracking();
		IOSerializationResult serializationInfo = serializeIOData(entity);

		// Each clause ends with a comma and the fixed tail below has none, so every optional
		// clause must be appended before errMessage to keep the SQL valid.
		String query = "UPDATE RunRecord " + "SET " + " hasChildren=:paramHasChildren, " + " errNode=:paramErrNode, " + "errNodeType=:paramErrNodeType, "
				+ " status=:paramStatus, " + " startTime=:paramStartTime, " + " stopTime=:paramStopTime, "
				+ " executionType=:executionType, " + " runOnWorker=:runOnWorker, " + " nodeId=:nodeId, ";

		// The job file column is rewritten only for wrangler jobs; for other job types the stored
		// path stays as created.
		if (JobType.WRANGLER_JOB == entity.getJobType()) {
			query += " jobFile=:jobFile, ";
		}

		// A binary column is written only when serializeIOData filled it in this call, so a value
		// already stored is never overwritten with the same or a null entity field.
		if (serializationInfo.inputParametersSerialized) {
			query += " parametersInBinary = :paramParametersInBinary, ";
		}
		if (serializationInfo.inputDictionarySerialized) {
			query += " dictionaryInBinary = :paramDictionaryInBinary, ";
		}
		if (serializationInfo.outputDictionarySerialized) {
			query += " dictionaryOutBinary = :paramDictionaryOutBinary, ";
		}

		query += " errMessage=:paramErrMessage, " + " errException=:paramErrException, " + " executionLabel=:paramExecutionLabel, "
				+ " trackingBinary=:paramTrackingBinary " + " WHERE id=:paramRunId ";

		Query jpaQuery = getEntityManager().createQuery(query);
		jpaQuery.setParameter("paramHasChildren", entity.isHasChildren());
		jpaQuery.setParameter("paramErrNode", entity.getErrNode());
		jpaQuery.setParameter("paramErrNodeType", entity.getErrNodeType());
		jpaQuery.setParameter("paramStatus", entity.getStatus());
		jpaQuery.setParameter("paramStartTime", entity.getStartTimeRaw());
		jpaQuery.setParameter("paramStopTime", entity.getStopTime());
		jpaQuery.setParameter("executionType", entity.getExecutionType());
		jpaQuery.setParameter("runOnWorker", entity.isRunOnWorker());
		jpaQuery.setParameter("nodeId", entity.getNodeId());

		// Parameters must be bound under exactly the same conditions as the clauses were added,
		// otherwise the query has unbound or unknown parameters.
		if (JobType.WRANGLER_JOB == entity.getJobType()) {
			jpaQuery.setParameter("jobFile", entity.getJobFile());
		}

		if (serializationInfo.inputParametersSerialized) {
			jpaQuery.setParameter("paramParametersInBinary", entity.getParametersInBinary());
		}
		if (serializationInfo.inputDictionarySerialized) {
			jpaQuery.setParameter("paramDictionaryInBinary", entity.getDictionaryInBinary());
		}
		if (serializationInfo.outputDictionarySerialized) {
			jpaQuery.setParameter("paramDictionaryOutBinary", entity.getDictionaryOutBinary());
		}

		// Unlike updateStatus, the execution label and error fields are always written, so a null
		// on the entity clears the stored value.
		jpaQuery.setParameter("paramErrMessage", entity.getErrMessage());
		jpaQuery.setParameter("paramErrException", entity.getErrException());
		jpaQuery.setParameter("paramTrackingBinary", entity.getTrackingBinary());
		jpaQuery.setParameter("paramExecutionLabel", entity.getExecutionLabel());
		jpaQuery.setParameter("paramRunId", entity.getId());

		int changes = jpaQuery.executeUpdate();
		// Exactly one row must match the id; zero changed rows (for example a record that was
		// never created) is reported as a PersistenceException.
		if (changes != 1) {
			throw new PersistenceException("RunRecord " + entity.getId() + " not updated. Updated " + changes + " records");
		}
		return entity;
	}

	/**
	 * Updates only the status, any freshly serialized input parameters and input dictionary, and
	 * the execution label; the output dictionary and the remaining columns keep their stored
	 * values.
	 */
	public void updateStatus(RunRecord rec) {
		IOSerializationResult serializationInfo = serializeIOData(rec);

		Map<String, Object> params = new HashMap<>();
		StringBuilder jpql = new StringBuilder();

		jpql.append("update RunRecord as r set r.status = :paramStatus ");
		params.put("paramStatus", rec.getStatus());
		if (serializationInfo.inputParametersSerialized) {
			jpql.append(", r.parametersInBinary = :paramParametersInBinary ");
			params.put("paramParametersInBinary", rec.getParametersInBinary());
		}
		if (serializationInfo.inputDictionarySerialized) {
			jpql.append(", r.dictionaryInBinary = :paramDictionaryInBinary ");
			params.put("paramDictionaryInBinary", rec.getDictionaryInBinary());
		}
		// A null label leaves the stored label unchanged, whereas update would overwrite it with
		// null.
		if (rec.getExecutionLabel() != null) {
			jpql.append(", r.executionLabel = :paramExecutionLabel ");
			params.put("paramExecutionLabel", rec.getExecutionLabel());
		}
		jpql.append(" where r.id = :paramRunId ");
		params.put("paramRunId", rec.getId());

		Query query = getEntityManager().createQuery(jpql.toString());
		DaoHelper.addQueryParams(query, params);

		int changes = query.executeUpdate();
		if (changes != 1) {
			throw new PersistenceException("Run record " + rec.getId() + " not updated. Updated " + changes + " records");

		}
	}

	/**
	 * Flags set by serializeIOData telling which binary fields it filled during the current call;
	 * all start false.
	 */
	private static class IOSerializationResult {
		boolean inputParametersSerialized;
		boolean inputDictionarySerialized;
		boolean outputDictionarySerialized;
	}

	/**
	 * For each of the three data sets, the value is converted only when its binary form is still
	 * null and the source is non-null: Java serialization, then zip, then Base64 text stored back
	 * on the entity. Each step has its own try block, so one failing set does not stop the other
	 * two.
	 */
	private IOSerializationResult serializeIOData(RunRecord entity) {
		IOSerializationResult serializationInfo = new IOSerializationResult();

		try {
			Serializable parametersIn = (Serializable) entity.getParametersIn();
			if (entity.getParametersInBinary() == null && parametersIn != null) {
				entity.setParametersInBinary(Base64.encodeBytes(ZipUtils.zipBytes(Serialization.toByteArray(parametersIn))));
				serializationInfo.inputParametersSerialized = true;
			}
		} catch (Throwable e) {
			log.warn("DAO: Cannot serialize parameters IN for RunRecord:" + entity.getId() + " " + e.getMessage(), e);
			log.info("DAO: parameters IN will not be persisted ");
		}

		try {
			DictionaryValuesContainer dictionaryIn = entity.getDictionaryIn();
			if (entity.getDictionaryInBinary() == null && dictionaryIn != null) {
				entity.setDictionaryInBinary(Base64.encodeBytes(ZipUtils.zipBytes(Serialization.toByteArray(dictionaryIn))));
				serializationInfo.inputDictionarySerialized = true;
			}
		} catch (Throwable e) {
			log.warn("DAO: Cannot serialize dictionary IN for RunRecord:" + entity.getId() + " " + e.getMessage(), e);
			log.info("DAO: dictionary IN will not be persisted ");
		}

		try {
			DictionaryValuesContainer dictionaryOut = entity.getDictionaryOut();
			if (entity.getDictionaryOutBinary() == null && dictionaryOut != null) {
				entity.setDictionaryOutBinary(Base64.encodeBytes(ZipUtils.zipBytes(Serialization.toByteArray(dictionaryOut))));
				serializationInfo.outputDictionarySerialized = true;
			}
		} catch (Throwable e) {
			log.warn("DAO: Cannot serialize dictionary OUT for RunRecord:" + entity.getId() + " " + e.getMessage(), e);
			log.info("DAO: dictionary OUT will not be persisted ");
		}

		return serializationInfo;
	}

	@Override
	public RunRecord findById(long id) {
		// The invocation record is looked up only for an existing run; a missing id returns null
		// without a second query.
		RunRecord run = super.findById(id);
		if (run != null) {
			HttpInvocationRecord invocationRecord = invocationRecordDao.findByRunRecordId(run);
			run.setHttpContextRecord(invocationRecord);
		}
		return run;
	}

	public List<RunRecordView> findRunRecordViews(RunRecordFilter filter, RunRecordOrder order) {
		// An empty permission list means the caller may see no sandbox, so nothing is queried.
		if (!hasPermissionToSandboxes(filter)) {
			return Collections.emptyList();
		}

		List<Object> parameters = new ArrayList<>();
		// Native SQL over the tables is used so the result set can be mapped by the
		// RunRecordViewMapping result mapping; the selected aliases must match that mapping.
		StringBuilder sql = new StringBuilder(
				"select r.id, r.parent_run_id, r.root_run_id, r.final_status as status, r.execution_type, r.job_type, r.node_id, s.code as sandbox_code, r.graph_id, r.execution_label, r.err_message");
		sql.append(" from run_record r left outer join sandbox s on r.sandbox_id = s.id ");
		appendNativeWhereConditions(filter, parameters, sql);
		appendNativeOrderBy(order, sql);

		Query query = getEntityManager().createNativeQuery(sql.toString(), "RunRecordViewMapping");
		// Positional parameters are bound in list order, which must match the order of the ? marks
		// added by appendNativeWhereConditions.
		DaoHelper.addQueryParams(query, parameters);
		Object objects = query.getResultList();
		return (List<RunRecordView>) objects;
	}

	/**
	 * Returns the list of runs satisfying the given filter and order. Allows to
	 * implement paging by specifying starting position and page size.
	 * 
	 * @param filter
	 * @param order
	 * @param firstResult
	 * @param maxResults
	 * @return
	 */
	public List<RunRecord> findRunRecords(RunRecordFilter filter, RunRecordOrder order, int firstResult, int maxResults) {
		if (!hasPermissionToSandboxes(filter)) {
			return Collections.emptyList();
		}

		StringBuilder jpql = new StringBuilder();
		jpql.append("select r from RunRecord as r ");
		Map<String, Object> params = appendWhereConditions(filter, null, jpql);
		appendOrderBy(order, jpql);

		Query query = getEntityManager().createQuery(jpql.toString());
		// Negative values (the code checks only for greater than -1) disable paging, so -1 for
		// both returns all matching rows.
		if (firstResult > -1) {
			query.setFirstResult(firstResult);
		}
		if (maxResults > -1) {
			query.setMaxResults(maxResults);
		}
		DaoHelper.addQueryParams(query, params);
		List<RunRecord> runs = query.getResultList();
		if (runs.isEmpty()) {
			// The shared immutable empty list is returned, so callers must not add to the result.
			return Collections.EMPTY_LIST;
		} else {
			List<Long> runIds = new ArrayList<>(runs.size());
			for (RunRecord run : runs) {
				runIds.add(run.getId());
			}

			Map<Long, HttpInvocationRecord> invocationsMap = new HashMap<Long, HttpInvocationRecord>();

			// Run ids are split into partitions before querying invocation records, keeping each
			// IN list within the size DaoHelper allows.
			for (List<Long> idsPartition : DaoHelper.splitParameterList(runIds)) {
				HttpInvocationRecordFilter invocationsFilter = new HttpInvocationRecordFilter();
				invocationsFilter.setRunIds(idsPartition);
				List<HttpInvocationRecord> invocations = invocationRecordDao.findHttpInvocationRecords(invocationsFilter, null, 0, -1);
				for (HttpInvocationRecord invocation : invocations) {
					if (invocation.getRunId() != null) {
						// The map is keyed by run id, so if several invocations point to the same
						// run the last one returned wins.
						invocationsMap.put(invocation.getRunId(), invocation);
					}
				}
			}

			// When no invocation matches, the runs are left untouched instead of being set to null
			// one by one.
			if (!invocationsMap.isEmpty()) {
				for (RunRecord run : runs) {
					run.setHttpContextRecord(invocationsMap.get(run.getId()));
				}
			}
		}

		return runs;
	}

	/**
	 * Finds the index of a record specified by <code>runId</code> among record
	 * satisfying filter and order criteria.
	 * 
	 * @param filter
	 * @param order
	 * @param runId
	 * @return
	 */
	public int findRunRecordIndex(RunRecordFilter filter, RunRecordOrder order, long runId) {
		// Order is mandatory because the count below compares against the ordering property.
		Objects.requireNonNull(order);
		RunRecordFilter finalFilter = (filter != null) ? filter.createCopy() : new RunRecordFilter();
		finalFilter.setRunId(runId);

		// Any missing run returns -1 before counting; findById also loads the invocation record,
		// which is not used here.
		RunRecord run = findById(runId);
		if (run == null) {
			return -1;
		}

		Map<String, Object> params = new HashMap<>();
		StringBuilder jpql = new StringBuilder();
		jpql.append("SELECT count(*) FROM RunRecord r ");
		// A null filter appends no WHERE clause, so the condition that follows then opens with
		// " WHERE (" instead of " AND (". Only the original filter is applied here, not
		// finalFilter.
		appendWhereConditions(filter, params, jpql);

		// The count is the number of rows ordered before the run. Example: order by id descending
		// and run 50 gives r.id > :id with value 50; if ids 52, 51 and 60 match, the result is 3.
		jpql.append(filter != null ? " AND (" : " WHERE (");
		RunRecordOrder.OrderBy ob = order.getOrderBy();
		jpql.append("r." + ob + (order.isDescending() ? " > " : " < ") + ":" + ob);
		params.put(ob.toString(), ob.getPropertyValue(run));
		// Ties on the first property are broken by the next order only, one level deep; a longer
		// order chain is ignored here.
		if (order.getNextOrder() != null) {
			jpql.append(" OR (r." + ob + " = :" + ob);
			RunRecordOrder nextOrder = order.getNextOrder();
			RunRecordOrder.OrderBy nob = nextOrder.getOrderBy();
			jpql.append(" AND r." + nob + (nextOrder.isDescending() ? " > " : " < ") + ":" + nob + ")");
			params.put(nob.toString(), nob.getPropertyValue(run));
		}
		jpql.append(") ");

		Query query = getEntityManager().createQuery(jpql.toString());
		DaoHelper.addQueryParams(query, params);

		Object ret = query.getSingleResult();
		// A non-numeric count result is reported as -1, the same as a missing run.
		if (ret instanceof Number) {
			return ((Number) ret).intValue();
		}

		return -1;
	}

	/**
	 * Finds the IDs of all RunRecords matching the given filter and order
	 * clause.
	 * 
	 * @param filter
	 * @param order
	 * @param firstResult
	 * @param maxResults
	 * @return
	 */
	public List<Long> findRunRecordIds(RunRecordFilter filter, RunRecordOrder order, int firstResult, int maxResults) {
		if (!hasPermissionToSandboxes(filter)) {
			return Collections.emptyList();
		}

		// Builds the same filter and order as findRunRecords but selects only ids and attaches no
		// invocation records.
		StringBuilder jpql = new StringBuilder("SELECT r.id FROM RunRecord r ");
		Map<String, Object> params = appendWhereConditions(filter, null, jpql);
		appendOrderBy(order, jpql);

		Query query = getEntityManager().createQuery(jpql.toString());
		// Paging follows the same rule as findRunRecords: a negative value means no limit.
		if (firstResult > -1) {
			query.setFirstResult(firstResult);
		}
		if (maxResults > -1) {
			query.setMaxResults(maxResults);
		}
		DaoHelper.addQueryParams(query, params);
		return query.getResultList();
	}

	public int findRunRecordsCount(RunRecordFilter filter) {
		if (!hasPermissionToSandboxes(filter)) {
			return 0;
		}

		StringBuilder jpql = new StringBuilder();
		jpql.append("select count(*) from RunRecord as r ");
		Map<String, Object> params = appendWhereConditions(filter, null, jpql);
		Query query = getEntityManager().createQuery(jpql.toString());
		DaoHelper.addQueryParams(query, params);

		Object ret = query.getSingleResult();
		// A result that is not a Number yields 0 rather than an exception.
		if (ret instanceof Number) {
			return ((Number) ret).intValue();
		}

		return 0;
	}

	private boolean isFilteredBySchedule(RunRecordFilter filter) {
		// The schedule and event-listener checks both treat a null filter as no filter.
		return (filter != null) && (filter.getScheduleId() != null);
	}

	private boolean isFilteredByEventListener(RunRecordFilter filter) {
		return (filter != null) && (filter.getEventListenerId() != null);
	}

	/**
	 * A null filter adds no WHERE clause. Only the root run and the sandbox permission list are
	 * applied here. Example: root 7 and sandboxes with ids 3 and 5 give "where 1 = 1 and
	 * r.root_run_id = ? and r.sandbox_id in (?, ?)" with values 7, 3, 5.
	 */
	private void appendNativeWhereConditions(RunRecordFilter filter, List<Object> paramValues, StringBuilder sql) {
		if (filter == null) {
			return;
		}
		// The always-true first term lets every later condition start with "and".
		sql.append(" where 1 = 1");
		if (filter.getRootRunId() != null) {
			sql.append(" and r.root_run_id = ?");
			paramValues.add(filter.getRootRunId());
		}

		if (filter.getSandboxesPerm() != null && !filter.getSandboxesPerm().isEmpty()) {
			sql.append(" and r.sandbox_id in (");
			for (Iterator<Sandbox> it = filter.getSandboxesPerm().iterator(); it.hasNext();) {
				Sandbox s = it.next();
				sql.append('?');
				paramValues.add(s.getId());
				if (it.hasNext()) {
					sql.append(", ");
				}
			}
			sql.append(")");
		}
	}

	/**
	 * Uses the column name of the first order only; next orders are not applied to the native
	 * query.
	 */
	private void appendNativeOrderBy(RunRecordOrder order, StringBuilder sql) {
		if (order == null) {
			return;
		}
		sql.append(" order by r." + order.getOrderBy().getPropertyName());
		if (order.isDescending()) {
			sql.append(" desc");
		}
	}

	/**
	 * can return null
	 * 
	 * @param filter
	 * @param params
	 *        can be null
	 * @param sql
	 * @return
	 */
	private Map<String, Object> appendWhereConditions(RunRecordFilter filter, Map<String, Object> params, StringBuilder sql) {
		// Each appended fragment ends with a space so the next fragment or the ORDER BY clause can
		// follow directly.
		if (filter != null) {
			if (params == null) {
				params = new HashMap<>(10);
			}

			// this must be always true, to allow dynamic conditions
			sql.append("WHERE 1=1 ");
			if (filter.getRunId() != null) {
				// The relation's text supplies the comparison operator; without a relation the id
				// must be equal.
				if (filter.getRunIdRelation() != null) {
					sql.append("AND r.id" + filter.getRunIdRelation().getText() + ":paramRunId ");
				} else {
					sql.append("AND r.id=:paramRunId ");
				}
				params.put("paramRunId", filter.getRunId());
			}
			if (filter.getParentRunId() != null) {
				sql.append("AND r.parentRunId=:paramParentRunId ");
				params.put("paramParentRunId", filter.getParentRunId());
			}
			if (filter.getRootRunId() != null) {
				sql.append("AND r.rootRunId=:paramRootRunId ");
				params.put("paramRootRunId", filter.getRootRunId());
			}
			if (filter.getNotRootRunId() != null) {
				sql.append("AND r.rootRunId<>:paramRootRunId ");
				params.put("paramRootRunId", filter.getNotRootRunId());
			}
			if (filter.getHasParent() != null) {
				if (filter.getHasParent()) {
					sql.append("AND r.parentRunId IS NOT NULL ");
				} else {
					sql.append("AND r.parentRunId IS NULL ");
				}
			}
			if (filter.getNodeId() != null && filter.getNodeId().length() > 0) {
				sql.append("AND r.nodeId=:paramNodeId ");
				params.put("paramNodeId", filter.getNodeId());
			}
			if (filter.getSandboxId() != null) {
				sql.append("AND r.sandboxId = :paramSandboxId ");
				params.put("paramSandboxId", filter.getSandboxId());
			}
			if (filter.getExecutedBy() != null) {
				sql.append("AND r.userId=:paramUserId ");
				params.put("paramUserId", filter.getExecutedBy().getId());
			}
			// Both job file conditions reuse the name paramJobFile; the LIKE form wraps the value
			// in % for a substring match.
			if (filter.getJobFileEquals() != null && !filter.getJobFileEquals().trim().isEmpty()) {
				sql.append("AND r.jobFile = :paramJobFile ");
				params.put("paramJobFile", filter.getJobFileEquals());
			}
			if (filter.getJobFile() != null && !filter.getJobFile().trim().isEmpty()) {
				sql.append("AND r.jobFile LIKE :paramJobFile ");
				params.put("paramJobFile", "%" + filter.getJobFile() + "%");
			}
			// The error message is trimmed before being wrapped in % for a substring match, while
			// the LIKE job file value is used untrimmed.
			if (filter.getErrorMessage() != null && !filter.getErrorMessage().trim().isEmpty()) {
				sql.append("AND r.errMessage LIKE :paramErrorMessage ");
				params.put("paramErrorMessage", "%" + filter.getErrorMessage().trim() + "%");
			}
			if (filter.getDateFrom() != null) {
				sql.append("AND r.submitTime>=:paramDateFrom ");
				params.put("paramDateFrom", filter.getDateFrom());
			}
			if (filter.getDateTo() != null) {
				sql.append("AND r.submitTime<=:paramDateTo ");
				params.put("paramDateTo", filter.getDateTo());
			}
			if (filter.getStopDateFrom() != null) {
				sql.append("AND r.stopTime>=:paramStopDateFrom ");
				params.put("paramStopDateFrom", filter.getStopDateFrom());
			}
			if (filter.getStopDateTo() != null) {
				sql.append("AND r.stopTime<=:paramStopDateTo ");
				params.put("paramStopDateTo", filter.getStopDateTo());
			}
			if (filter.getStatus() != null) {
				sql.append("AND r.status=:paramStatus ");
				params.put("paramStatus", filter.getStatus());
			}
			if (filter.getNotStatus() != null) {
				sql.append("AND NOT(r.status=:paramNotStatus) ");
				params.put("paramNotStatus", filter.getNotStatus());
			}
			// Every list filter is applied only when its list is non-empty, since an empty IN list
			// is invalid in most databases.
			if (filter.getExecutionTypeList() != null && filter.getExecutionTypeList().size() > 0) {
				sql.append("AND r.executionType IN (:paramExecutionTypeList) ");
				params.put("paramExecutionTypeList", filter.getExecutionTypeList());
			}
			if (filter.getStatusList() != null && !filter.getStatusList().isEmpty()) {
				sql.append("AND r.status IN (:statusList) ");
				params.put("statusList", filter.getStatusList());
			}
			if (filter.getNotStatusList() != null && !filter.getNotStatusList().isEmpty()) {
				sql.append("AND r.status NOT IN (:notStatusList) ");
				params.put("notStatusList", filter.getNotStatusList());
			}
			if (filter.getRunIdList() != null && !filter.getRunIdList().isEmpty()) {
				sql.append("AND r.id IN (:idList) ");
				params.put("idList", filter.getRunIdList());
			}
			// Keeps only runs logged by the task of the given schedule; task log entries without a
			// run id are skipped.
			if (isFilteredBySchedule(filter)) {
				sql.append("AND r.id IN (SELECT tl.runId FROM Schedule s INNER JOIN s.task AS t INNER JOIN t.taskLogs AS tl WHERE s.id=:idSchedule AND tl.runId IS NOT NULL) ");
				params.put("idSchedule", filter.getScheduleId());
			}
			if (isFilteredByEventListener(filter)) {
				sql.append(
						"AND r.id IN (SELECT tl.runId FROM AbstractEventListener e INNER JOIN e.task AS t INNER JOIN t.taskLogs AS tl WHERE e.id=:idEventListener AND tl.runId IS NOT NULL) ");
				params.put("idEventListener", filter.getEventListenerId());
			}

			// Sandbox name and permission conditions come last, after all property conditions.
			appendSandboxesCondition(filter, params, sql);
			appendSandboxesPermissionCondition(filter, params, sql);
		}
		return params;
	}

	private void appendSandboxesCondition(RunRecordFilter filter, Map<String, Object> params, StringBuilder sql) {
		// A name that is null or only whitespace adds no condition.
		if (!StringUtils.isTrimedEmpty(filter.getSandboxName())) {
			List<Long> idList = sandboxDao.findSandboxesIdsByName(filter.getSandboxName());
			// A null id list adds no condition, while an empty one adds an always-false term so no
			// row matches a name that names no sandbox.
			if (idList != null) {
				if (idList.isEmpty()) {
					sql.append("AND 1=0 ");
				} else {
					sql.append("AND r.sandboxId IN (:sandboxIdList) ");
					params.put("sandboxIdList", idList);
				}
			}
		}
	}

	private void appendSandboxesPermissionCondition(RunRecordFilter filter, Map<String, Object> params, StringBuilder sql) {
		// A null permission list means no restriction; a non-null list limits results to those
		// sandbox ids.
		if (filter.getSandboxesPerm() != null) {
			List<Long> idList = new ArrayList<>();

			for (Sandbox s : filter.getSandboxesPerm()) {
				idList.add(s.getLongId());
			}

			// Callers that check hasPermissionToSandboxes first return before reaching this with
			// an empty list.
			if (idList.isEmpty()) {
				throw new IllegalArgumentException("Empty list of sandboxes is not supported");
			}
			sql.append("AND r.sandboxId IN (:idListPerm) ");
			params.put("idListPerm", idList);
		}
	}

	private boolean hasPermissionToSandboxes(RunRecordFilter filter) {
		// Null means unrestricted and an empty list means no access; a non-empty list lets the
		// query run with the permission condition.
		if (filter.getSandboxesPerm() == null) {
			return true;
		} else if (filter.getSandboxesPerm().isEmpty()) {
			return false;
		} else {
			return true;
		}
	}

	private void appendOrderBy(RunRecordOrder order, StringBuilder sql) {
		boolean first = true;
		// Walks the order chain through getNextOrder. Example: status descending then id gives
		// "ORDER BY r.status DESC, r.id". A null order appends nothing.
		for (; order != null; order = order.getNextOrder()) {
			sql.append(first ? "ORDER BY " : ", ");
			// Uses the enum constant name as the JPA property, unlike the native ordering, which
			// uses the column name.
			sql.append("r." + order.getOrderBy().name());
			if (order.isDescending()) {
				sql.append(" DESC");
			}
			first = false;
		}
	}
}
