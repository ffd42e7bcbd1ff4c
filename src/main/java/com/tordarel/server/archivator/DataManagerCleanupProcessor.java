/*
 * Runs a maintenance task that deletes expired records from each data set returned by the data set
 * manager and writes a per-set report into the task log. doProcess casts the generic task to the
 * maintenance definition and passes it to cleanupExpiredRecords. That method walks the listed data
 * sets, deletes expired rows only from enabled ones, and appends one report line per set. Any
 * exception is caught and written to the task log as an error rather than propagated.
 */
package com.tordarel.server.archivator;

import com.tordarel.server.datamanager.DataSetManager;
import com.tordarel.server.datamanager.DataSetWrapper;
import com.tordarel.server.facade.api.misc.IServerEvent;
import com.tordarel.server.persistent.DataSet;
import com.tordarel.server.persistent.TaskDataManagerMaintenance;
import com.tordarel.server.persistent.TaskLog;
import com.tordarel.server.persistent.TaskLog.Status;
import com.tordarel.server.utils.Utils;

import java.util.List;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.jetel.util.ExceptionUtils;

public class DataManagerCleanupProcessor extends TaskProcessor {

	private static Logger log = Logger.getLogger(DataManagerCleanupProcessor.class);

	/**
	 * Injected through setDataSetManager and must be set before doProcess runs, since the first
	 * thing the cleanup does is list data sets through it.
	 */
	private DataSetManager dataSetManager;


	protected void cleanupExpiredRecords(IServerEvent event, TaskDataManagerMaintenance taskDefinition, TaskLog taskLog) throws Exception {
		log.debug("data manager cleanup");
		try {
			// Counts only data sets that actually lost rows, not every set visited; for three
			// enabled sets losing 5, 0 and 2 rows the summary reads "from 2 Data Sets".
			int updatedCount = 0;
			StringBuilder resultDescription = new StringBuilder();
			List<DataSetWrapper> data = dataSetManager.listAllDataSets();
			for (DataSetWrapper wrapper : data) {
				DataSet ds = wrapper.getDataSet();
				resultDescription.append("Data Set '");
				resultDescription.append(ds.getName());
				if (ds.isEnabled()) {
					long expiredCount = dataSetManager.deleteExpiredRecords(ds);
					if (expiredCount > 0) {
						updatedCount++;
					}
					resultDescription.append("' : removed ");
					resultDescription.append(expiredCount);
					resultDescription.append(" expired rows\n");
				} else {
					resultDescription.append("' : skipped because the Data Set is disabled\n");
				}
			}
			taskLog.setStatus(Status.FINISHED_OK);
			taskLog.setResult("OK  - Removed expired rows from " + updatedCount + " Data Sets");
			taskLog.setResultDescription(resultDescription.toString());

		} catch (Exception e) {
			taskLog.setStatus(Status.ERROR);
			taskLog.setResult("ERROR");
			taskLog.setResultDescription(ExceptionUtils.getMessage(null, e) + "\n" + Utils.stackTraceToString(e));
		}
	}

	@Resource
	public void setDataSetManager(DataSetManager dataSetManager) {
		this.dataSetManager = dataSetManager;
	}
	
	@Override
	protected void doProcess(IServerEvent event, Object task, TaskLog taskLog) throws Exception {
		cleanupExpiredRecords(event, (TaskDataManagerMaintenance) task, taskLog);
	}

}
