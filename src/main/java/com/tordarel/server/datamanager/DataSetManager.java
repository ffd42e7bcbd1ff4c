/*
 * Manages data sets and their records on top of a cache of data sets keyed by code, a persistence
 * service for data set entities and a separate persistence layer for record tables. Creating a
 * data set derives a unique code, completes the layout with system columns, creates the tables,
 * stores the entity and notifies the cluster lifecycle component. Record edits go through
 * updateCell or commitRecords into applyCellUpdate, which enforces what each record status allows
 * and which status changes are legal before writing. Many public methods first check that the data
 * set is enabled and that the user holds the needed permission, and bulk status changes then drop
 * cached status counts.
 */
package com.tordarel.server.datamanager;

import com.tordarel.server.cache.Cache;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.datamanager.DataSetLayout.ColumnMetadata;
import com.tordarel.server.datamanager.DataSetLayout.ColumnMetadataType;
import com.tordarel.server.datamanager.schema.SqlSchemaDialect;
import com.tordarel.server.datamanager.schema.SystemColumn;
import com.tordarel.server.facade.api.exceptions.DataSetDisabledException;
import com.tordarel.server.facade.api.exceptions.DataSetNotFoundException;
import com.tordarel.server.facade.api.exceptions.DataSetRecordModificationNotAllowedException;
import com.tordarel.server.facade.api.exceptions.DataSetRecordNotFoundException;
import com.tordarel.server.facade.api.exceptions.DataSetSecurityException;
import com.tordarel.server.facade.api.listing.DataSetOrder;
import com.tordarel.server.facade.api.listing.DataSetsFilter;
import com.tordarel.server.facade.api.misc.Operation;
import com.tordarel.server.lifecycle.cluster.ClusterDelegatingLifecycleAware;
import com.tordarel.server.persistent.DataSet;
import com.tordarel.server.persistent.DataSetPermission;
import com.tordarel.server.persistent.DataSetPermission.DataSetPermissionType;
import com.tordarel.server.persistent.User;
import com.tordarel.server.security.SecurityService;
import com.google.api.client.util.Objects;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;

import org.jetel.datamanager.DataManagerUtils;
import org.jetel.datamanager.DataSetRecord;
import org.jetel.datamanager.DataSetRecord.Status;
import org.jetel.datamanager.DataSetRecordConsumer;
import org.jetel.metadata.DataFieldMetadata;
import org.jetel.metadata.DataFieldType;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.metadata.DataRecordParsingType;
import org.jetel.util.string.StringUtils;

public class DataSetManager {
	
	private PersistenceService persistenceService;
	private ClusterDelegatingLifecycleAware clusterDelegatingLifecycleAware;
	/**
	 * Every lookup by code in this class reads this cache, which also supplies the user list for
	 * search results.
	 */
	private Cache cache;
	private DataManagerPersistence dataManagerPersistence;
	private DataSetStatsCache dataSetStatsCache;
	private SecurityService security;

	/**
	 * The code and the completed layout are set on dataSet before createTables and createDataSet
	 * receive it.
	 */
	public DataSetWrapper createDataSet(User user, DataSet dataSet) {
        assignDataSetCode(dataSet);
        prepareLayout(dataSet.getLayout());
    	dataSet.setOwner(user);
    	
        dataManagerPersistence.createTables(dataSet);
        
    	DataSet result = persistenceService.createDataSet(dataSet);
        clusterDelegatingLifecycleAware.created(dataSet);
        
        return wrapDataSet(result);
    }

	/**
	 * Returns null for an unknown code; a known one needs EDITOR permission and is returned as a
	 * createCopy of the cached entry, not the entry itself.
	 */
	public DataSetWrapper getDataSetByCode(User user, String dataSetCode) {
        DataSet result = cache.getDataSetsByCode().get(dataSetCode);
        if (result != null) {
            checkPermission(result, user, DataSetPermissionType.EDITOR);
            result = result.createCopy();
        }
        return wrapDataSet(result);
    }

    public List<DataSetWrapper> listAccessibleDataSets(User user) {
        List<DataSetWrapper> result = new ArrayList<>();
        for (DataSet dataSet : cache.getDataSetsByCode().values()) {
            // && binds tighter than ||, so enabled data sets need EDITOR and disabled ones need
            // ADMIN; e.g. a user holding only APPROVER sees the enabled data sets but not the
            // disabled ones.
            if (dataSet.isEnabled() && hasPermission(dataSet, user, DataSetPermissionType.EDITOR) || !dataSet.isEnabled() && hasPermission(dataSet, user, DataSetPermissionType.ADMIN)) {
            	result.add(wrapDataSet(dataSet.createCopy()));
            }
        }
        return result;
    }

    /**
     * Applies no permission filter, unlike listAccessibleDataSets.
     */
    public List<DataSetWrapper> listAllDataSets() {
        List<DataSetWrapper> result = new ArrayList<>();
        for (DataSet dataSet : cache.getDataSetsByCode().values()) {
            result.add(wrapDataSet(dataSet.createCopy()));
        }
        return result;
    }

    public List<DataSetWrapper> findDataSets(DataSetsFilter filter, DataSetOrder order, int offset, int limit) {
        // Queries persistence rather than the cache, so filtering, ordering and paging happen
        // there; results are wrapped without createCopy.
        List<DataSet> result = persistenceService.findDataSets(filter, order, offset, limit);
        List<DataSetWrapper> wrappedResult = new ArrayList<>();
        for (DataSet dataSet : result) {
            wrappedResult.add(wrapDataSet(dataSet));
        }
        return wrappedResult;
    }

    /**
     * Throws DataSetNotFoundException when the code is not cached, before anything is stored; the
     * cluster is told about the stored result.
     */
    public DataSetWrapper updateDataSet(User user, DataSet dataSet) {
        checkPermission(dataSet, user, DataSetPermissionType.ADMIN);
        DataSet oldDataSet = cache.getDataSetsByCode().get(dataSet.getCode());
        if (oldDataSet == null) {
            throw new DataSetNotFoundException(dataSet.getCode());
        }
        
        // layout cannot be modified: always take it from cache
        dataSet.setLayout(oldDataSet.getLayout());
        DataSet result = persistenceService.updateDataSet(dataSet);
        clusterDelegatingLifecycleAware.updated(result);
        return wrapDataSet(result);
    }

    public void deleteDataSet(User user, DataSet dataSet) {
    	// Requires ADMIN; deleteTables runs before the entity is removed, and the cluster is
    	// notified last.
    	checkPermission(dataSet, user, DataSetPermissionType.ADMIN);
        dataManagerPersistence.deleteTables(dataSet);
        persistenceService.deleteDataSet(dataSet);
        clusterDelegatingLifecycleAware.deleted(dataSet);
    }
    
    /**
     * Takes no user and checks no permission, only that the data set exists and is enabled;
     * onRecordsLoaded then drops both status counts and last-load info and sends a cluster
     * notification.
     */
    public List<Long> insertRecords(String dataSetCode, List<DataSetRecord> records, long runId) {
        DataSet dataSet = cache.getDataSetsByCode().get(dataSetCode);
        if (dataSet == null) {
            throw new DataSetNotFoundException(dataSetCode);
        }
        if (!dataSet.isEnabled()) {
            throw new DataSetDisabledException(dataSetCode);
        }
        List<Long> ids = dataManagerPersistence.insertRecords(dataSet, records, runId);
        dataSetStatsCache.onRecordsLoaded(dataSet, true);
        return ids;
    }
    
	/**
	 * Returns one entry per processed id in input order: null when both cells were written, the
	 * exception message when the record was not found or not modifiable; other exceptions
	 * propagate.
	 */
	public List<String> commitRecords(User user, String dataSetCode, List<Long> recordIds, boolean failFast, long runId) {
        DataSet dataSet = cache.getDataSetsByCode().get(dataSetCode);
        if (dataSet == null) {
            throw new DataSetNotFoundException(dataSetCode);
        }
        if (!dataSet.isEnabled()) {
            throw new DataSetDisabledException(dataSetCode);
        }
        checkPermission(dataSet, user, DataSetPermissionType.APPROVER);
        
        List<String> failedRecordMessages = new ArrayList<>();
        for (Long recordId : recordIds) {
        	try {
        		// Calls applyCellUpdate directly, as the APPROVER check above covers both cells.
        		applyCellUpdate(user, dataSet, recordId, SystemColumn.STATUS.getName(), DataSetRecord.Status.COMMITTED.name());
        		// Runs after the status change: once a record is COMMITTED, applyCellUpdate
        		// accepts only this column for it.
        		applyCellUpdate(user, dataSet, recordId, SystemColumn.COMMITTED_TIMESTAMP.getName(), Instant.now());
    			failedRecordMessages.add(null);
        	} catch (DataSetRecordNotFoundException | DataSetRecordModificationNotAllowedException e) {
    			failedRecordMessages.add(e.getMessage());
            	// With failFast the method returns at the first failure, invalidating counts only
            	// if an earlier id was processed. Example: ids [5, 6, 7] with 6 failing give
            	// [null, msg], size 2, so counts are dropped; with 5 failing the list is [msg] and
            	// counts stay.
            	if (failFast) {
            		if (failedRecordMessages.size() > 1) {
                    	dataSetStatsCache.invalidateStatusCounts(dataSet, true);
            		}
            		return failedRecordMessages; 
            	}
    		}
		}
		
    	dataSetStatsCache.invalidateStatusCounts(dataSet, true);
        return failedRecordMessages;
	}

	/**
	 * Checks existence and enabled state but not any user permission; exactStatus and
	 * includeDeleted are passed to persistence unchanged.
	 */
	public void readRecordStream(String dataSetCode, DataSetRecordConsumer consumer, DataSetRecord.Status exactStatus, boolean includeDeleted) {
		DataSet dataSet = cache.getDataSetsByCode().get(dataSetCode);
        if (dataSet == null) {
            throw new DataSetNotFoundException(dataSetCode);
        }
        if (!dataSet.isEnabled()) {
            throw new DataSetDisabledException(dataSetCode);
        }
        dataManagerPersistence.readRecordStream(dataSet, consumer, exactStatus, includeDeleted);
	}
	
	/**
	 * Needs EDITOR but not an enabled data set. countSearchedRecords gets no offset or limit, so
	 * totalCount covers all matching rows, while modifications are fetched only for the returned
	 * page.
	 */
	public DataSetSearchResult searchRecords(User user, String dataSetCode, RowFilter filter, OrderByBuilder orderBy, Long offset, Integer limit) {
        DataSet dataSet = cache.getDataSetsByCode().get(dataSetCode);
        if (dataSet == null) {
            throw new DataSetNotFoundException(dataSetCode);
        }
        checkPermission(dataSet, user, DataSetPermissionType.EDITOR);
        
        long totalCount = dataManagerPersistence.countSearchedRecords(dataSet, filter);
		
		List<DataSetRecord> records = dataManagerPersistence.searchRecords(dataSet, filter, orderBy, offset, limit);
		DataSetSearchResult.RecordModifications recordModifications = dataManagerPersistence.getRecordModifications(dataSet, records);
		return new DataSetSearchResult(totalCount, dataSet.getLayout(), records, recordModifications, cache.getUsersList());
	}

	/**
	 * Every change needs EDITOR; setting STATUS to APPROVED or COMMITTED also needs APPROVER. The
	 * value is compared with enum names, so a status must be given as its String name.
	 */
	public void updateCell(User user, DataSet dataSet, Long recordId, String columnName, Serializable value) {
		checkPermission(dataSet, user, DataSetPermissionType.EDITOR);
		if (SystemColumn.STATUS.getName().equals(columnName)
				&& (Status.APPROVED.name().equals(value) || Status.COMMITTED.name().equals(value))) {
			checkPermission(dataSet, user, DataSetPermissionType.APPROVER);
		}
		applyCellUpdate(user, dataSet, recordId, columnName, value);
	}

    /**
     * Shared by updateCell and commitRecords and checks no permission itself, so callers must.
     * Checks in order: enabled, non-null id, unchanged value, what the current status allows,
     * legal status transition, deleted flag; only then writes.
     */
    private void applyCellUpdate(User user, DataSet dataSet, Long recordId, String columnName, Serializable value) {
        if (!dataSet.isEnabled()) {
            throw new DataSetDisabledException(dataSet.getCode());
        }

        if (recordId == null) {
        	throw new DataSetRecordNotFoundException("Row id cannot be null");
        }
        DataSetRecord record = dataManagerPersistence.readRecord(dataSet, recordId);
        
        Serializable previousValue = record.getColumnValue(columnName);
        // The normalized value is used both for the comparison and for the write.
        Serializable newValue = DataManagerUtils.normalizeDecimal(value);
        // An unchanged value returns before any status or deletion rule, so setting a record to
        // its current status always ends silently; e.g. committing an already COMMITTED record
        // writes only COMMITTED_TIMESTAMP.
        if (Objects.equal(previousValue, newValue)) {
        	return;
        }
        
        Status previousStatus = SystemColumnValues.getStatus(record);
        // Decides which columns the current status permits: NEW and EDITED rows accept any column,
        // APPROVED rows only STATUS, COMMITTED rows only COMMITTED_TIMESTAMP.
        switch (previousStatus) {
	    	case NEW:
	    	case EDITED:
	    		break;
	    	case APPROVED:
	    		if (SystemColumn.STATUS.getName().equals(columnName)) {
	    			break; // changing status is allowed
	    		} else {
	    			throw new DataSetRecordModificationNotAllowedException("Modifying APPROVED rows is not allowed");
	    		}
	    	case COMMITTED:
	    		if (SystemColumn.COMMITTED_TIMESTAMP.getName().equals(columnName)) {
	    			break; // used when commiting records
	    		} else {
	    			throw new DataSetRecordModificationNotAllowedException("Modifying COMMITTED rows is not allowed");
	    		}
        	default:
        		throw new IllegalArgumentException("unknown status: " + previousStatus.name());
        }
        
        if (SystemColumn.STATUS.getName().equals(columnName)) {
        	// Status.valueOf throws IllegalArgumentException for a name that is not a Status
        	// constant.
        	Status newStatus = Status.valueOf((String)newValue);
        	boolean transitionAllowed = false;
	    	// Allowed moves: NEW to any other status, EDITED to APPROVED or COMMITTED, APPROVED to
	    	// COMMITTED, none from COMMITTED. Example: marking an APPROVED row EDITED passes the
	    	// first switch, since STATUS is the column, but is rejected here.
	    	switch (previousStatus) {
		    	case NEW:
		    		transitionAllowed = true;
		    		break;
		    	case EDITED:
		    		transitionAllowed = 
		    			newStatus == Status.APPROVED ||
		    			newStatus == Status.COMMITTED;
		    		break;
		    	case APPROVED:
		    		transitionAllowed = 
		    			newStatus == Status.COMMITTED;
		    		break;
		    	case COMMITTED:
		    		transitionAllowed = false;
		    		break;
	        	default:
	        		throw new IllegalArgumentException("unknown status: " + previousStatus.name());
	    	}

	        if (!transitionAllowed) {
	        	throw new DataSetRecordModificationNotAllowedException("Changing status from " + previousStatus.name() + " to " + newStatus.name() + " is not allowed");
	        }
        }
        // A deleted row still accepts DELETED, so restoreRecords can clear it, and STATUS; any
        // other column is rejected.
        if (SystemColumnValues.isDeleted(record) && !SystemColumn.DELETED.getName().equals(columnName) && !SystemColumn.STATUS.getName().equals(columnName)) {
        	throw new DataSetRecordModificationNotAllowedException("Modifying deleted rows is not allowed");
        }
	    // Previous and new value are passed together with the acting username.
	    dataManagerPersistence.updateCell(user.getUsername(), dataSet, recordId, columnName, previousValue, newValue);
	}

	/**
	 * Streams EDITED records, deleted ones included, and approves each through updateCell, which
	 * repeats the permission checks per record; status counts are dropped once after the stream.
	 */
	public void approveAllRecords(final User user, final DataSet dataSet) {
		if (!dataSet.isEnabled()) {
            throw new DataSetDisabledException(dataSet.getCode());
        }
		checkPermission(dataSet, user, DataSetPermissionType.APPROVER);
		DataSetRecordConsumer consumer = new DataSetRecordConsumer() {
			@Override
			public void consume(DataSetRecord record) {
				long id = SystemColumnValues.getId(record);
				updateCell(user, dataSet, id, SystemColumn.STATUS.getName(), Status.APPROVED.name());
			}
		};
		dataManagerPersistence.readRecordStream(dataSet, consumer, Status.EDITED, true);
		dataSetStatsCache.invalidateStatusCounts(dataSet, true);
	}

	/**
	 * Approves multiple rows by repeated calls to {@link #updateCell}.
	 */
	public void approveRecords(User user, DataSet dataSet, List<Long> recordIds) {
		// These checks fail the whole call before any record changes; each id is checked again
		// inside updateCell.
		if (!dataSet.isEnabled()) {
            throw new DataSetDisabledException(dataSet.getCode());
        }
		checkPermission(dataSet, user, DataSetPermissionType.APPROVER);
		for(Long recordId : recordIds) {
			updateCell(user, dataSet, recordId, SystemColumn.STATUS.getName(), Status.APPROVED.name());
		}
		dataSetStatsCache.invalidateStatusCounts(dataSet, true);
	}

	/**
	 * Only NEW rows actually change: EDITED rows are no-ops and APPROVED or COMMITTED rows throw.
	 * An exception stops the loop, leaving earlier ids changed.
	 */
	public void markRecordsEdited(User user, DataSet dataSet, List<Long> recordIds) {
		if (!dataSet.isEnabled()) {
            throw new DataSetDisabledException(dataSet.getCode());
        }
		checkPermission(dataSet, user, DataSetPermissionType.EDITOR);
		for (Long recordId : recordIds) {
			updateCell(user, dataSet, recordId, SystemColumn.STATUS.getName(), Status.EDITED.name());
		}
		dataSetStatsCache.invalidateStatusCounts(dataSet, true);
	}

	/**
	 * Goes through updateCell, so only NEW or EDITED rows can be marked; status counts are not
	 * invalidated here.
	 */
	public void markRecordsDeleted(User user, DataSet dataSet, List<Long> recordIds) {
		if (!dataSet.isEnabled()) {
            throw new DataSetDisabledException(dataSet.getCode());
        }
		checkPermission(dataSet, user, DataSetPermissionType.EDITOR);
		for (Long recordId : recordIds) {
			updateCell(user, dataSet, recordId, SystemColumn.DELETED.getName(), true);
		}
	}
	
	/**
	 * Clearing DELETED passes the deleted-row guard in applyCellUpdate because it targets that
	 * column; APPROVED or COMMITTED rows still reject it.
	 */
	public void restoreRecords(User user, DataSet dataSet, List<Long> recordIds) {
		if (!dataSet.isEnabled()) {
            throw new DataSetDisabledException(dataSet.getCode());
        }
		checkPermission(dataSet, user, DataSetPermissionType.EDITOR);
		for (Long recordId : recordIds) {
			updateCell(user, dataSet, recordId, SystemColumn.DELETED.getName(), false);
		}
	}

	/**
	 * Counts are dropped and a cluster event sent only when at least one record was removed.
	 */
	public long deleteExpiredRecords(DataSet dataSet) {
		long result = dataManagerPersistence.deleteExpiredRecords(dataSet);
		if (result > 0) {
			dataSetStatsCache.onRecordsStatusChanged(dataSet, true);
		}
		return result;
	}
	
    /**
     * Data set codes reuse the column-name normalization and must differ from every code currently
     * cached.
     */
    private void assignDataSetCode(DataSet dataSet) {
        Set<String> existingCodes = cache.getDataSetsByCode().keySet();
		dataSet.setCode(uniqueColumnName(dataSet.getName(), existingCodes));
    }

    /**
     * Each SystemColumn overwrites the first user column of the same name in place, keeping its
     * position, or is appended. Non-system columns then get names derived from their labels,
     * unique against system names and each other; e.g. two labels normalizing to X become X and
     * X1.
     */
    private void prepareLayout(DataSetLayout layout) {
        Set<String> existingCodes = new HashSet<>();
        for (SystemColumn systemColumn : SystemColumn.values()) {
            ColumnMetadata systemColumnMeta = systemColumn.translateToLayoutColumn();
            
            // Replace user defined column in layout with a system column. This new column must be used even if the user specified
            // data type different from the system column data type.
            boolean replaced = false;
            int index = 0;
            for (ColumnMetadata columnMeta : layout.getColumns()) {
            	if (systemColumn.getName().equals(columnMeta.getName())) {
            		replaced = true;
            		layout.getColumns().set(index, systemColumnMeta);
            		break;
            	}
            	index++;
            }
            if (!replaced) {
            	layout.getColumns().add(systemColumnMeta);
            }
            existingCodes.add(systemColumn.getName());
        }

        for (ColumnMetadata columnMeta : layout.getColumns()) { // iterates also over the system columns added in the previous step
        	// System columns keep their fixed names, which were seeded into existingCodes first,
        	// so no label-derived name can take them.
        	if (!columnMeta.isSystem()) {
	            String name = uniqueColumnName(columnMeta.getLabel(), existingCodes);
	            columnMeta.setName(name);
	            existingCodes.add(name);
        	}
        }
    }

    /**
	 * Makes given name normalized and unique by adding suffix in case there is alread a name that is equal.
	 * @return normalized name that is not in {@code existingNames}
	 */
	private String uniqueColumnName(String name, Set<String> existingNames) {
        // The base is cut to the dialect's maximum length; on collision suffixes 1, 2, ... are
        // tried, trimming the base so base plus suffix still fits. With a limit of 8, taken
        // abcdefgh gives abcdefg1; the trim persists, so suffix 10 cuts the base to 6 characters.
        String normalizedColumnName = StringUtils.normalizeName(name);
        int maxColumns = SqlSchemaDialect.getMaxBaseNameLength();
        if (normalizedColumnName.length() > maxColumns) {
            normalizedColumnName = normalizedColumnName.substring(0, maxColumns);
        }
        if (existingNames.contains(normalizedColumnName)) {
            String current = normalizedColumnName;
            int i = 1;
            while (existingNames.contains(current)) {
                String suffix = Integer.toString(i);
                if (normalizedColumnName.length() + suffix.length() > maxColumns) {
                    normalizedColumnName = normalizedColumnName.substring(0, maxColumns - suffix.length());
                }
                current = normalizedColumnName + suffix;
                i++;
            }
            normalizedColumnName = current;
        }
        return normalizedColumnName;
	}

	/**
	 * Returns null for null; otherwise attaches stats from DataSetStatsCache, which queries
	 * persistence when nothing is cached.
	 */
	public DataSetWrapper wrapDataSet(DataSet dataSet) {
		if (dataSet == null) {
			return null;
		}
		DataSetWrapper result = new DataSetWrapper(dataSet);
		result.setStats(dataSetStatsCache.getStats(dataSet));
		return result;
	}

	/**
	 * @param excludeSystem whether metadata should contains only operational columns
	 */
	public DataRecordMetadata getDataSetMetadata(String code, boolean excludeSystem) {
		// Returns null for an unknown code, with no permission or enabled check.
		DataSet dataSet = cache.getDataSetsByCode().get(code);
		if (dataSet == null) {
			return null;
		}
		return createMetadata(dataSet, excludeSystem);
	}
	
	/**
	 * Builds comma-separated, newline-terminated metadata named by the data set code, one field
	 * per layout column in layout order; with excludeSystem, system columns are skipped except
	 * MESSAGES.
	 */
	private DataRecordMetadata createMetadata(DataSet dataSet, boolean excludeSystem) {
		DataRecordMetadata result = new DataRecordMetadata(dataSet.getCode(), DataRecordParsingType.DELIMITED);
		result.setRecordDelimiter("\n");
		result.setFieldDelimiter(",");
		result.setLabel(dataSet.getName());
		for (ColumnMetadata columnMeta : dataSet.getLayout().getColumns()) {
			if (excludeSystem && columnMeta.isSystem() && !columnMeta.getName().equals(SystemColumn.MESSAGES.getName())) {
				continue;
			}
			DataFieldMetadata field = new DataFieldMetadata(columnMeta.getName(), null);
			field.setLabel(columnMeta.getLabel());
			field.setDataType(ColumnMetadataType.toEngineType(columnMeta.getType()));
			
			if (columnMeta.getType() == ColumnMetadataType.DATE) {
				field.setFormatStr("yyyy-MM-dd HH:mm:ss");
			}
			else if (columnMeta.getType() == ColumnMetadataType.DECIMAL) {
				field.setProperty("length", Integer.toString(32));
				field.setProperty("scale", Integer.toString(10));
			}
			
			if (columnMeta.getName().equals(SystemColumn.MESSAGES.getName())) {
				// Runs after the generic type mapping, so MESSAGES always ends up VARIANT whatever
				// its layout type.
				field.setDataType(DataFieldType.VARIANT); // special handling for the predefined MESSAGES column
			}
			result.addField(field);
		}
		return result;
	}

    /**
     * Server admins and the owner pass outright; otherwise only this user's DataSetPermission
     * entries count. The switch falls through, as the annotation acknowledges, so ADMIN also sets
     * approver and editor and APPROVER also sets editor; e.g. an APPROVER passes an EDITOR check
     * but fails an ADMIN check.
     */
    @SuppressFBWarnings("SF_SWITCH_FALLTHROUGH")
	private boolean hasPermission(DataSet dataSet, User user, DataSetPermissionType lowestPermission) {
        if (user.hasPermission(Operation.data_sets_server_admin)) {
            return true;
        }
        if (dataSet.getOwner().equals(user)) {
            return true;
        }
        boolean hasAdminPermission = false;
        boolean hasApprovePermission = false;
        boolean hasEditorPermission = false;
        for (DataSetPermission permission : dataSet.getDataSetPermissions()) {
            if (!permission.getUser().equals(user)) {
                continue;
            }
            switch (permission.getPermissionType()) {
                case ADMIN: hasAdminPermission = true;
                case APPROVER: hasApprovePermission = true;
                case EDITOR: hasEditorPermission = true;
                default:break;
            }
        }
        if (lowestPermission == DataSetPermissionType.ADMIN && hasAdminPermission) {
        	return true;
        }
        if (lowestPermission == DataSetPermissionType.APPROVER && hasApprovePermission) {
        	return true;
        }
        if (lowestPermission == DataSetPermissionType.EDITOR && hasEditorPermission) {
        	return true;
        }
        return false;
    }
	
	private void checkPermission(DataSet dataSet, User user, DataSetPermissionType lowestPermission) {
        if (!hasPermission(dataSet, user, lowestPermission)) {
            // The exception carries the data set code, username and the required level.
            throw new DataSetSecurityException(dataSet.getCode(), user.getUsername(), lowestPermission.toString());
        }
	}

	public int getRecordLimit() {
		// Returns the number of users with data set access as reported by SecurityService.
		return security.countUsersWithDataSetAccess();
	}


	@Resource(name="persistenceService") 
	public void setPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}
	
    @Resource
    public void setCache(Cache cache) {
        this.cache = cache;
    }

	@Resource
	public void setClusterDelegatingLifecycleAware(ClusterDelegatingLifecycleAware clusterDelegatingLifecycleAware) {
		this.clusterDelegatingLifecycleAware = clusterDelegatingLifecycleAware;
	}

	@Resource(name="dataManagerPersistence") 
	public void setDataManagerPersistence(DataManagerPersistence dataManagerPersistence) {
		this.dataManagerPersistence = dataManagerPersistence;
	}

	@Resource
	public void setDataSetStatsCache(DataSetStatsCache dataSetStatsCache) {
		this.dataSetStatsCache = dataSetStatsCache;
	}

    @Resource
    public void setSecurity(SecurityService security) {
        this.security = security;
    }
    
}
