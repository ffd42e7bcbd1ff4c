/*
 * Archives or deletes old server records in a cluster: task logs, temporary files of finished
 * runs, run records or only their job log files, and server run history. doProcess takes a
 * cluster-wide lock, then archiveOnCluster starts archiveThisNodeAsync here and asks every other
 * node through clusterProxy to do the same with one ArchiveRequest. Each node runs archiveOnNode
 * on the executor and pushes its Response back, locally through addCallbackResponse or remotely
 * through archiveCallback. The shared ResponseCollector blocks the primary thread until all
 * expected responses arrive or a day passes, and the merged messages become the TaskLog result.
 */
package com.tordarel.server.archivator;

import au.com.bytecode.opencsv.CSVWriter;

import com.tordarel.commons.utils.ExceptionUtils;
import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.cluster.ClusterProxy;
import com.tordarel.server.cluster.synchronizer.Lock;
import com.tordarel.server.cluster.synchronizer.LockableResource;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.exceptions.ServerResourceLockedException;
import com.tordarel.server.facade.api.listing.NodeRunFilter;
import com.tordarel.server.facade.api.listing.NodeStatusFilter;
import com.tordarel.server.facade.api.listing.RunRecordFilter;
import com.tordarel.server.facade.api.listing.TaskLogFilter;
import com.tordarel.server.facade.api.misc.IServerEvent;
import com.tordarel.server.facade.api.resp.NodeInfo;
import com.tordarel.server.persistent.NodeRun;
import com.tordarel.server.persistent.NodeStatus;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.TaskArchivator;
import com.tordarel.server.persistent.TaskArchivator.ArchiveType;
import com.tordarel.server.persistent.TaskLog;
import com.tordarel.server.persistent.User;
import com.tordarel.server.tempmgr.TempFileManager;
import com.tordarel.server.utils.TaskUtils;
import com.tordarel.server.utils.Utils;
import com.tordarel.server.utils.ZipUtils;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.utils.DateUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.file.Path;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipOutputStream;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.jetel.graph.Result;
import org.jetel.util.string.StringUtils;

/**
 * 
 * Archivator process. Archives or deletes obsolete persistent entities.<br>
 * <ul>
 * <li>{@link TaskLog} - archive or delete TaskLogs (primary node only).</li>
 * <li>Temporary files - archive or delete temporary files of finished RunRecords of this node.</li>
 * <li>{@link RunRecord} - archive or delete RunRecords of this node, or delete only their job log files.</li>
 * <li>Server run history - archive or delete cluster node runs (primary node only).</li>
 * </ul>
 * Archivator supports two modes: archive entities to zip files in the output path and delete them (archive) and only delete entities (delete).
 */
public class TaskArchivatorProcessor extends TaskProcessor<TaskArchivator> {
	
	/**
	 * Shared by all instances; it gets the full stack traces that the task log result only
	 * summarises.
	 */
	private static Logger log = Logger.getLogger(TaskArchivatorProcessor.class);
	
	/**
	 * Synchronization structure. 
	 * Main node produces {@link ArchiveRequest} which is used for acknowledging from all of internal requests triggered by original {@link TaskArchivator}. 
	 */
	public static final class ArchiveRequest implements Serializable {
		
		/**
		 * Fixed serial id, because the request is passed to other cluster nodes through
		 * clusterProxy calls.
		 */
		private static final long serialVersionUID = -2727800142581344872L;
		
		/**
		 * Id of the node that created the request; the receiving node compares it with its own id
		 * to decide whether to answer locally or through a callback.
		 */
		private final String nodeId;
		/**
		 * Id of the TaskLog of the originating run; ResponseCollector uses it to match each
		 * callback to the run it is waiting for.
		 */
		private final long taskLogId;
		
		public ArchiveRequest(String nodeId, long taskLogId) {
			super();
			this.nodeId = nodeId;
			this.taskLogId = taskLogId;
		}

		public String getNodeId() {
			return nodeId;
		}

		public long getTaskLogId() {
			return taskLogId;
		}
	}

	/**
	 * Synchronization structure. 
	 * Waits for acknowledge of all requests (or timeout) from {@link ArchiveRequest} and suspends thread.
	 */
	private static class ResponseCollector {
		/**
		 * One lock guards every field below, so the waiting thread and the callback threads that
		 * add responses never see a half-updated state.
		 */
		private final java.util.concurrent.locks.Lock lock = new ReentrantLock();
		private final Condition condition = lock.newCondition();
		/**
		 * Collects per-node results in arrival order; it is cleared only by free, so it must be
		 * freed between runs.
		 */
		private final List<Response<Object>> responses = new ArrayList<Response<Object>>();
		/**
		 * -1 means no run is in progress; while it holds -1, addResponse rejects every response,
		 * because real task log ids never equal it.
		 */
		private long expectedTaskLogId = -1;
		
		/**
		 * Must be called before any node is asked to archive, so that an early callback finds the
		 * matching id and is not rejected.
		 */
		public void init(long expectedTaskLogId) {
			lock.lock();
			try {
				this.expectedTaskLogId = expectedTaskLogId;
			} finally {
				lock.unlock();
			}
		}
		
		/**
		 * Called from executor threads and cluster callbacks. A response whose id differs from the
		 * expected one throws instead of being counted, so a late answer from an earlier,
		 * timed-out run can't complete the wait of the current one.
		 */
		public void addResponse(long taskLogId, Response<Object> response) {
			lock.lock();
			try {
				if (expectedTaskLogId != taskLogId)
					throw new CloverServerException("Archivator invalid state. Unexpected archivator subtask response received from task #" + taskLogId + (expectedTaskLogId != -1 ? ". Expected task #" + expectedTaskLogId : ""));
				
				responses.add(response);
				// Wakes the waiting thread so it can compare the new list size against the
				// expected count again.
				condition.signalAll();
			} finally {
				lock.unlock();
			}
		}
		
		/**
		 * Blocks until the list holds expectedResponseCount entries or the deadline passes, then
		 * appends every collected response's messages to resp and returns it. On timeout an error
		 * message is added first, so the caller sees an error result even if all collected
		 * responses were fine.
		 */
		public Response<Object> getCollectedResponses(Response<Object> resp, int expectedResponseCount) {
			// wait at most one day for all responses
			Date timeout = Date.from(Instant.now().plus(1, ChronoUnit.DAYS));
			// The deadline is computed once before the loop, so spurious wake-ups and signals for
			// single responses never push it later.
			lock.lock();
			try {
				// A loop rather than one wait, because every added response signals and the count
				// has to be checked again each time.
				while(responses.size() < expectedResponseCount) {
					try {
						if (!condition.awaitUntil(timeout)) {
							// timeout elapsed -> stop waiting and report an error message
							String message = "Timout for archivation process elapsed. Only " + responses.size() + " from " + expectedResponseCount + " cluster nodes finished the archive task.";
							resp.addMessage(Message.createTextMsg(Response.MessageType.error, message));
							break; 
						}
					} catch (InterruptedException e) {
						// Interruption aborts the wait with an unchecked exception; the caller's
						// finally still frees the collector.
						throw new CloverServerException("Archivation proces has been interrupted.", e);
					}
				}
				
				/*
				 * - cluster node answered properly
				 * - cluster node answered with error
				 * - timeout 
				 */
				for (Response<Object> response : responses) {
					resp.addMessages(response);
				}
				return resp;
			} finally {
				lock.unlock();
			}
		}
		
		/**
		 * Resets the collector for the next run; after this call any late response for the
		 * finished run is rejected by addResponse.
		 */
		public void free() {
			lock.lock();
			try {
				expectedTaskLogId = -1;
				responses.clear();
			} finally {
				lock.unlock();
			}
		}
	}
	
	/**
	 * One collector per processor instance; the cluster lock taken in doProcess makes sure that
	 * only one run uses it at a time.
	 */
	private ResponseCollector responseCollector = new ResponseCollector();

	/*
	 * DAO
	 */

	private PersistenceService persistenceService = null;

	/*
	 * Cluster services
	 */

	private ClusterInfoGatherer clusterInfoGatherer = null;
	private ClusterProxy clusterProxy = null;

	/*
	 * File processors
	 */

	private TempFileManager tempFileManager = null;

	/*
	 * Immplementation
	 */
	@Override
	public void doProcess(IServerEvent event, TaskArchivator archivator, TaskLog taskLog) throws Exception {
		// Entry point of the task. The result is reported only through the status, result and
		// description of taskLog; no exception leaves this method.
		log.debug("archivator");
		
		// Remembered before renaming so the finally block can restore the pooled thread's original
		// name; it stays null if the rename was never reached.
		String threadName = null;
		Lock lock = null;
		LockableResource res = new LockableResource("Archivator");
		try {
			
			threadName = Thread.currentThread().getName();
			// Name such as "Archivator-<id>-<millis>", which makes this run's log lines easy to
			// tell apart from others.
			Thread.currentThread().setName("Archivator-" + archivator.getId() + "-" + System.currentTimeMillis());
			
			// Cluster-wide lock on the "Archivator" resource; if another run holds it,
			// ServerResourceLockedException is thrown and this run ends without touching any data.
			lock = synchronizer.lock(res);
			archiveOnCluster(event, taskLog, archivator);
			
		} catch (ServerResourceLockedException e) {
			// currently other archive task is running
			String message = "Archiving already in progress. Cannot execute another one.";
			taskLog.setStatus(TaskLog.Status.ERROR);
			taskLog.setResult(message);
			
			return;
		} catch (Throwable e) {
			// Lets a ThreadDeath pass through rather than being turned into an ordinary task
			// error.
			ExceptionUtils.handleThreadDeath(e);

			log.error("archive error", e);
			
			taskLog.setStatus(TaskLog.Status.ERROR);
			// Builds a result such as "<taskType> : <previous result> error; <exception message>",
			// keeping any result text already set on the log.
			taskLog.setResult(archivator.getTaskType() + " : " + taskLog.getResult() + " error; " + e.getMessage());
			taskLog.setResultDescription(Utils.stackTraceToString(e));
			
			return;
		} finally {
			
			// Runs on every path; lock is still null when locking failed, so the synchronizer is
			// handed null in that case.
			synchronizer.release(lock);
			
			if (threadName != null) {
				Thread.currentThread().setName(threadName);
			}
		}
	}

	/**
	 * Execute Archivator on cluster environment.	
	 * @param event
	 * @param taskLog
	 * @param archivator
	 */
	private void archiveOnCluster(IServerEvent event, TaskLog taskLog, TaskArchivator archivator) {

		// Snapshot of the cluster members; nodes that join after this call are not asked to
		// archive.
		List<NodeInfo> list = clusterInfoGatherer.getNodesInfoList();

		/*
		 * Start archivator on all cluster nodes. Use callbacks for final acknowledges from nodes.
		 */
		final ArchiveRequest request = new ArchiveRequest(clusterInfoGatherer.getNodeId(), taskLog.getId());

		// Gathers dispatch errors here, then receives all node responses merged in by the
		// collector.
		Response<Object> resp = new Response<Object>();

		// Make reservation for callbacks results.
		// First count the response of this node
		int expectedResponseCount = 1;
		
		try {

			// Must come before any dispatch, since a fast node may answer before this thread
			// reaches the wait.
			responseCollector.init(taskLog.getId());

			// Start archivation on THIS node (master)
			archiveThisNodeAsync(event.getUser(), archivator, request);

			// start archivation on other cluster nodes
			for (NodeInfo nodeInfo : list) {
				// Skips this node, which was already started above, so it is not asked twice.
				if (!nodeInfo.getNodeId().equals(clusterInfoGatherer.getNodeId())) {
					try {

						// start archive action on subordinated node
						clusterProxy.archive(nodeInfo.getNodeId(), event.getUser(), archivator, request);
						expectedResponseCount++;
					} catch (Throwable e) {
						// A failed dispatch is recorded as an error message and not counted, so
						// the whole run ends as an error while the other nodes still finish their
						// work.
						String message = org.jetel.util.ExceptionUtils.getMessage("Node: " + nodeInfo.getNodeId() + " archivator failed.", e);
						resp.addMessage(Message.createTextMsg(Response.MessageType.error, message, e));
						log.error(message, e);
					}
				}
			}

			// Wait for all cluster nodes acknowledge
			resp = responseCollector.getCollectedResponses(resp, expectedResponseCount);
		} finally {
			// Always resets the collector, even on timeout or interrupt, so the next run starts
			// with an empty list and no expected id.
			responseCollector.free();
		}

		// Any error message from any node, a failed dispatch or a timeout marks the whole task as
		// ERROR.
		if (Response.ResponseType.error == resp.getType()) {
			taskLog.setStatus(TaskLog.Status.ERROR);
			taskLog.setResult("error");
		} else {
			taskLog.setStatus(TaskLog.Status.FINISHED_OK);
			taskLog.setResult("ok");
		}
		StringBuilder buf = new StringBuilder();
		// Each message becomes one line such as "info: TaskLog entries: 1,200 deleted".
		for (Message mess : resp.getMessages()) {
			buf.append(mess.getType() + ": " + mess.getMessageText() + " \n");
		}
		taskLog.setResultDescription(buf.toString());
	}
	
	/**
	 * Returns text such as `Cluster node: "node1": ` when clustering is on and an empty string
	 * otherwise, so single-server messages carry no node label.
	 */
	private String clusterPrefix() {
		String prefix = "";
		if (clusterInfoGatherer.isClusterEnabled()) {
			prefix = "Cluster node: \"" + clusterInfoGatherer.getNodeId() + "\": "; 
		}
		return prefix;
	}

	/**
	 * Start archivator process in ASYNC mode
	 * @param user
	 * @param archivator
	 * @param request
	 */
	public void archiveThisNodeAsync(User user, TaskArchivator archivator, ArchiveRequest request) {
		
		// True when this node created the request, that is, the primary node; it decides both
		// which entity types archiveOnNode handles and how the result is returned.
		boolean local = clusterInfoGatherer.getNodeId().equals(request.getNodeId());
		// Runs the work on the injected thread pool, so the primary can dispatch to other nodes at
		// once and then wait on the collector.
		executor.submit(new TaskUtils.NamedTask("ArchivatorTaskExecutor", new Runnable() {
			@Override
			public void run() {
				// Starts empty so that, when archiveOnNode throws, the error message still has a
				// response object to go into.
				Response<Object> response = new Response<Object>();
				try {
					// start archivation process
					response = archiveOnNode(user, archivator, local);
				} catch (Exception e) {
					// Failures are turned into an error message in the response instead of being
					// lost on the pool thread, so the primary still gets an answer.
					String message = org.jetel.util.ExceptionUtils.getMessage(clusterPrefix() + "Cluster node archivator error.", e);
					response.addMessage(Message.createTextMsg(Response.MessageType.error, message, e));
					log.error("Cluster node archivator error.", e);
				} finally {
					// return (push) results from this cluster node
					if (local) {
						TaskArchivatorProcessor.this.addCallbackResponse(request.getTaskLogId(), response);
					} else {
						try {
							// Sends the result back to the node that created the request; if this
							// fails it is only logged, so the primary gets one response fewer and
							// waits until the timeout.
							clusterProxy.archiveCallback(request.getNodeId(), response, request);
						} catch (Exception e) {
							log.error("Archivator subtask cannot send response back to primary cluster node.", e);
						}		
					}
				}
			}
		}));
		
	}


	/**
	 * Receives the archivation result of one cluster node.
	 * @param taskLogId
	 * @param response
	 */
	public void addCallbackResponse(long taskLogId, Response<Object> response) {
		// Called for this node's own result and for callbacks from other nodes; a response for an
		// unexpected task log id throws.
		responseCollector.addResponse(taskLogId, response);
	}

	/**
	 * Start archivation on THIS NODE
	 * Synchronous. Use NamedTask for asynchronous wrapper.
	 * @param user
	 * @param archivator
	 * @param local
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private Response<Object> archiveOnNode(User user, TaskArchivator archivator, boolean local) {
		// Each included entity type appends its own messages, so one node's response may mix info
		// and error entries.
		Response<Object> resp = new Response<Object>();

		// date time param
		Date dateTime = null;
		// The cutoff counts minutes back from now: 60 gives a cutoff one hour before this call.
		// With 0 or less, dateTime stays null and is passed to the filters as is.
		if (archivator.getArchiveOlderThen() > 0) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			calendar.add(Calendar.MINUTE, (-1) * archivator.getArchiveOlderThen());
			dateTime = calendar.getTime();
		}

		// TaskLog
		if (archivator.isIncludeTaskLogs()) {
			// Task logs are handled only on the node that created the request, so each one is
			// archived and deleted once, not once per node.
			if (local) {
				// prevent bulk insert TaskLogs from all cluster nodes
				resp.addMessages(archiveTaskLogs(archivator, dateTime));
			}
		}

		// TempFiles
		if (archivator.isIncludeTempFiles()) {
			// This operation should be executed in cluster for each node (find TempFile entities locally)
			resp.addMessages(archiveTempFiles(archivator, dateTime));
		}

		// RunRecords
		if (archivator.isIncludeRunRecords()) {
			// Archiving run records takes precedence; the job-log-only option is used only when
			// run records themselves are not included.
			resp.addMessages(archiveRunRecords(archivator, dateTime));
		} else if (archivator.isIncludeJobLogFiles()) {
			resp.addMessages(deleteJobLogFiles(archivator, dateTime));
		}

		// ClusterNodeRun / Server Run History
		if (archivator.isIncludeServerRunHistory()) {
			// Server run history is not filtered by node, so it is processed only on the primary,
			// like task logs.
			if (local) {
				// only the primary node archives the server run history
				resp.addMessages(archiveServerRunHistory(archivator, dateTime));
			}
		}

		// no selected
		if (!archivator.isIncludeTaskLogs() && !archivator.isIncludeRunRecords()
				&& !archivator.isIncludeTempFiles()
				&& !archivator.isIncludeServerRunHistory()) {
			// Also sent in info form by each node, so a cluster run gets one such line per node.
			resp.addMessage(Message.createTextMsg(Response.MessageType.info, clusterPrefix() + "No entities included"));
		}
		
		return resp;
	}

	/**
	 * Deletes in batches until the counted number is covered: with 2,500 records and batch size
	 * 1,000 it calls deleteTaskLogs three times. The offset only drives the loop count; each call
	 * removes the next matching batch, because the earlier rows are already gone.
	 */
	public Response<Object> deleteTaskLogs(TaskLogFilter filter,
			int taskLogsCount) {
		Response<Object> resp = new Response<Object>();
		int deletedTaskLogs = 0;
		// Read on every call, so a changed configuration takes effect on the next run; the loop
		// needs a positive value.
		int batchSize = configuration.getIntProperty("task.archivator.batch_size");
		try {
			for (int offset = 0; offset < taskLogsCount; offset += batchSize) {
				deletedTaskLogs += persistenceService.deleteTaskLogs(filter, batchSize);
			}
		} finally {
			// In finally, so even after a failing batch the message reports how many rows were
			// deleted before the failure, with the exception still raised to the caller.
			resp.addMessage(Message.createTextMsg(Response.MessageType.info,
					String.format("%sTaskLog entries: %s deleted", clusterPrefix(), formatInt(deletedTaskLogs))));
		}
		return resp;
	}

	/**
	 * Same batching scheme as deleteTaskLogs: the repository call removes up to batchSize matching
	 * run records per pass, and the running total is reported with thousands separators.
	 */
	public Response<Object> deleteRunRecords(RunRecordFilter filter, int runRecordsCount) {
		Response<Object> resp = new Response<Object>();
		int batchSize = configuration.getIntProperty("task.archivator.batch_size");
		int deletedRunRecords = 0;
		try {
			for (int offset = 0; offset < runRecordsCount; offset += batchSize) {
				deletedRunRecords += persistenceService.deleteRunRecords(filter, batchSize, true);
			}
		} finally {
			resp.addMessage(Message.createTextMsg(Response.MessageType.info,
					String.format("%sRunRecords entries: %s deleted", clusterPrefix(), formatInt(deletedRunRecords))));
		}
		return resp;
	}

	/**
	 * Deletes log files connected to selected execution records.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Response<Object> deleteRunRecordLogs(RunRecordFilter filter, int runRecordsCount) {
		// Only log files are removed here; the run records stay, so later pages must be read with
		// a growing offset.
		Response<Object> resp = new Response<Object>();
		int batchSize = configuration.getIntProperty("task.archivator.batch_size");
		int deletedRunRecords = 0;
		try {
			for (int offset = 0; offset < runRecordsCount; offset += batchSize) {
				// Reads the next page at an offset equal to the number of records handled so far,
				// with the repository's default ordering.
				List<RunRecord> list = persistenceService.findRunRecords(filter, null, deletedRunRecords, batchSize);
				// Stops early when fewer records exist than counted, for example when some were
				// removed after findRunRecordsCount.
				if (list.isEmpty())
					break;

				runRecordHelper.deleteLogFiles(list);
				deletedRunRecords += list.size();
			}
		} finally {
			resp.addMessage(Message.createTextMsg(Response.MessageType.info, clusterPrefix() + "RunRecords entries: " + deletedRunRecords + " deleted"));
		}
		return resp;
	}

	/**
	 * Batched deletion of server run history, with the same loop and reporting as deleteTaskLogs.
	 */
	private Response<Object> deleteClusterNodeRuns(final NodeRunFilter filter,
			int nodeRunsCount) {
		Response<Object> resp = new Response<Object>();
		int deletedNodeRuns = 0;
		int batchSize = configuration.getIntProperty("task.archivator.batch_size");
		try {
			for (int offset = 0; offset < nodeRunsCount; offset += batchSize) {
				deletedNodeRuns += persistenceService.deleteNodeRuns(filter, batchSize);
			}
		} finally {
			resp.addMessage(Message.createTextMsg(Response.MessageType.info,
					String.format("%sClusterNodeRun entries: %s deleted", clusterPrefix(), formatInt(deletedNodeRuns))));
		}
		return resp;
	}

	/**
	 * Returns directory to store archive
	 * @param archivator configuration
	 * @return
	 */
	private File getOutputDirectory(TaskArchivator archivator) {
		// Placeholders in the configured path are resolved first, so the path may refer to server
		// properties.
		String outputPath = propertyResolverHelper.resolvePlaceholders(archivator.getOutputPath());
		// An empty path or a directory that can't be created throws; the calling archive method
		// catches this and records an error message, and then nothing of that type is deleted.
		if (!StringUtils.isEmpty(outputPath)) {
			File outputDirectory = new File(outputPath);
			if (!outputDirectory.exists()) {
				if (!outputDirectory.mkdirs()) {
					throw new CloverServerException("Could not create output directory: " + outputDirectory);
				}
			}
			
			return outputDirectory;
		} else {
			throw new CloverServerException("Empty output directory");
		}
	}
	
	/**
	 * Counts the matching task logs, writes them to a zip in archive mode, then deletes them. A
	 * failure while writing skips the delete, because the exception jumps straight to the catch,
	 * so no task log is deleted without its archive.
	 */
	private Response<Object> archiveTaskLogs(TaskArchivator archivator, Date dateTime) {
		Response<Object> response = new Response<Object>();

		File archiveDirectory = null;
		ArchiveType archiveType = archivator.getArchiveType();
		// Timestamp in the file name, down to milliseconds, to keep names of different runs apart;
		// writeTaskLogsArchive still refuses an existing file.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS");
		String archiveFilePrefix = configuration.getProperty("task.archivator.archive_file_prefix");

		try {
	
			// create filter
			TaskLogFilter taskLogFilter = new TaskLogFilter();
			// Selects task logs up to the cutoff and of the configured task type only.
			taskLogFilter.setDateTo(dateTime);
			taskLogFilter.setTaskType(archivator.getTaskTypeToArchive());

			int tasksCount = persistenceService.findTaskLogsCount(taskLogFilter);

			// Not found any record to archive
			if (tasksCount <= 0) {
				response.addMessage(Message.createTextMsg(Response.MessageType.info, clusterPrefix() + "No TaskLogs to archive"));
	
			} else {
	
				// create output file if type is set to archive
				File outputFile = null;
				if (ArchiveType.archive.equals(archiveType)) {
	
					// Name is prefix, then timestamp, then "_taskLogs.zip"; no node id, since only
					// the primary writes this archive.
					String fileName = archiveFilePrefix + sdf.format(DateUtils.getCurrentTime()) + "_taskLogs.zip";
					outputFile = new File(getOutputDirectory(archivator), fileName);
	
					// write archive File
					Response<Object> resp = writeTaskLogsArchive(taskLogFilter, tasksCount, outputFile);
					response.addMessages(resp);

					response.addMessage(Message.createTextMsg(Response.MessageType.info, clusterPrefix() + "TasksLogs archived to " + outputFile));

				}
	
				// delete TaskLogs
				Response<Object> resp = deleteTaskLogs(taskLogFilter, tasksCount);
				response.addMessages(resp);
				
			}

		} catch (Exception e) {
			response.addMessage(Message.createTextMsg(Response.MessageType.error, clusterPrefix() + "TaskLogs archivator error: " + e.getMessage(), e));
			log.error("TaskLogs archivator failed", e);
		}
		
		// done
		return response;

	}

	/**
	 * Archives or deletes the temporary files of this node's finished runs through
	 * TempFileManager; in this method the result is reported by how many runs were affected.
	 */
	private Response<Object> archiveTempFiles(TaskArchivator archivator, Date dateTime) {
		Response<Object> response = new Response<Object>();

		ArchiveType archiveType = archivator.getArchiveType();
		String nodeId = clusterInfoGatherer.getNodeId();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS");
		String archiveFilePrefix = configuration.getProperty("task.archivator.archive_file_prefix");

		try {

			// create filter
			RunRecordFilter filter = new RunRecordFilter();
			filter.setDateTo(dateTime);
			// Excludes runs that are still running, ready or queued, so their temporary files are
			// never touched.
			filter.setNotStatusList(Result.RUNNING, Result.READY, Result.ENQUEUED);
			// The run status to match is a separate setting from the one used for run records.
			filter.setStatus(archivator.getTempFilesRunRecordStatus());
			filter.setNodeId(nodeId);

			if (ArchiveType.archive.equals(archiveType)) {
	
				// create zip
				StringBuilder fileName = new StringBuilder(getOutputDirectory(archivator).getAbsolutePath());
				// The absolute path is never empty, so a separator is always added before the file
				// name.
				if (fileName.length() > 0) {
					fileName.append('/');
				}
				fileName.append(archiveFilePrefix).append(sdf.format(DateUtils.getCurrentTime())).append("_tempFiles");
				// In a cluster each node writes its own zip, so the node id is added to keep the
				// names from clashing in a shared output directory.
				if (clusterInfoGatherer.isClusterEnabled()) {
					fileName.append("_").append(nodeId);
				}
				fileName.append(".zip");
	
				// The returned set holds the ids of the runs whose files went into the zip; an
				// empty set leads to the "No TempFiles" message.
				Set<Long> archivedRunRecords = tempFileManager.archiveTempFiles(filter, fileName.toString());
	
				if (!archivedRunRecords.isEmpty()) {
					response.addMessage(Message.createTextMsg(Response.MessageType.info, clusterPrefix() + "TempFiles for " + archivedRunRecords.size() + " RunRecords archived to " + fileName.toString()));
				} else {
					response.addMessage(Message.createTextMsg(Response.MessageType.info, clusterPrefix() + "No TempFiles to archive"));
				}

			} else {

				// delete temporary files
				Set<Long> deletedRunRecords = tempFileManager.cleanTempFiles(filter);
				
				if (!deletedRunRecords.isEmpty()) {
					response.addMessage(Message.createTextMsg(Response.MessageType.info, String.format("%sTempFiles for %s RunRecords deleted", clusterPrefix(), formatInt(deletedRunRecords.size()))));
				} else {
					response.addMessage(Message.createTextMsg(Response.MessageType.info, clusterPrefix() + "No TempFiles to delete"));
				}
				
			}

		} catch (Exception e) {
			response.addMessage(Message.createTextMsg(Response.MessageType.error, clusterPrefix() + "TempFiles archivator error: " + e.getMessage(), e));
			log.error("TempFiles archivator failed", e);
		}

		// done
		return response;

	}
	
	/**
	 * Same count, archive, then delete sequence as archiveTaskLogs, for this node's run records; a
	 * write failure leaves the records in place.
	 */
	private Response<Object> archiveRunRecords(TaskArchivator archivator, Date dateTime) {
		Response<Object> response = new Response<Object>();

		File archiveDirectory = null;
		ArchiveType archiveType = archivator.getArchiveType();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS");
		String archiveFilePrefix = configuration.getProperty("task.archivator.archive_file_prefix");

		try {

			// create filter
			RunRecordFilter filter = createRunRecordFilter(archivator, dateTime);

			// The count fixes how many batches the writer and the delete loop run.
			int runRecordsCount = persistenceService.findRunRecordsCount(filter);

			// Not found any record to archive
			if (runRecordsCount <= 0) {
				response.addMessage(Message.createTextMsg(Response.MessageType.info, clusterPrefix() + "No RunRecords to archive"));

			} else {

				// create output file if type is set to archive
				File outputFile = null;
				if (ArchiveType.archive.equals(archiveType)) {

					String fileName;
					if (clusterInfoGatherer.isClusterEnabled()) {
						// In a cluster the node id goes into the name, for example prefix,
						// timestamp, "_node1_runRecords.zip", because every node writes its own
						// archive.
						fileName = archiveFilePrefix + sdf.format(DateUtils.getCurrentTime()) + "_" + clusterInfoGatherer.getNodeId() + "_runRecords.zip";
					} else {
						fileName = archiveFilePrefix + sdf.format(DateUtils.getCurrentTime()) + "_runRecords.zip";
					}
					outputFile = new File(getOutputDirectory(archivator), fileName);
	
					// write archive File
					Response<Object> resp = writeRunRecordsArchive(filter, runRecordsCount, outputFile);
					response.addMessages(resp);

					response.addMessage(Message.createTextMsg(Response.MessageType.info, clusterPrefix() + "RunRecords archived to " + outputFile));

				}
	
				// delete RunRecords
				Response<Object> resp = deleteRunRecords(filter, runRecordsCount);
				response.addMessages(resp);

			}

		} catch (Exception e) {
			response.addMessage(Message.createTextMsg(Response.MessageType.error, clusterPrefix() + "RunRecords archivator error: " + e.getMessage(), e));
			log.error("RunRecords archivator failed", e);
		}

		// done
		return response;

	}

	/**
	 * Removes only the log files of matching run records and keeps the records; with no matches it
	 * returns an empty response without any message.
	 */
	private Response<Object> deleteJobLogFiles(TaskArchivator archivator, Date dateTime) {
		Response<Object> response = new Response<Object>();
		try {
			// create filter
			RunRecordFilter filter = createRunRecordFilter(archivator, dateTime);
			int runRecordsCount = persistenceService.findRunRecordsCount(filter);

			// delete log files of the found records
			if (runRecordsCount > 0) {
				response.addMessages(deleteRunRecordLogs(filter, runRecordsCount));
			}
		} catch (Exception e) {
			response.addMessage(Message.createTextMsg(Response.MessageType.error, clusterPrefix() + "Failed to delete job log files: " + e.getMessage(), e));
			log.error("Failed to delete job log files", e);
		}

		return response;
	}

	/**
	 * Builds the run record selection shared by archiving and job log deletion: finished runs of
	 * this node up to the cutoff, with the configured status.
	 */
	private RunRecordFilter createRunRecordFilter(TaskArchivator archivator, Date dateTime) {
		RunRecordFilter filter = new RunRecordFilter();
		filter.setDateTo(dateTime);
		filter.setNotStatusList(Result.RUNNING, Result.READY, Result.ENQUEUED);
		filter.setStatus(archivator.getRunRecordStatus());
		filter.setNodeId(clusterInfoGatherer.getNodeId());
		// The job file filter is applied only together with a sandbox, so a job file set without a
		// sandbox has no effect.
		if (archivator.getSandbox() != null) {
			filter.setSandboxId(archivator.getSandbox().getSandboxId()); 
			filter.setJobFile(archivator.getJobFile());
		}
		return filter;
	}

	/**
	 * Archive cluster_node_runs (cluster server run history)
	 */
	private Response<Object> archiveServerRunHistory(TaskArchivator archivator, Date dateTime) {
		Response<Object> response = new Response<Object>();

		File archiveDirectory = null;
		ArchiveType archiveType = archivator.getArchiveType();
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS");
		String archiveFilePrefix = configuration.getProperty("task.archivator.archive_file_prefix");

		try {

			// create filter
			final NodeRunFilter filter = new NodeRunFilter();
			// Only shutdown time is filtered, so runs of every node are selected, which is why a
			// single node handles this.
			filter.setShutdownTimeTo(dateTime);

			int nodeRunsCount = persistenceService.findNodeRunsCount(filter);

			// Not found any record to archive
			if (nodeRunsCount <= 0) {
				response.addMessage(Message.createTextMsg(Response.MessageType.info, clusterPrefix() + "No ClusterNodeRuns to archive"));

			} else {

				// create output file if type is set to archive
				File outputFile = null;
				if (ArchiveType.archive.equals(archiveType)) {
	
					// No node id in the name, since this archive holds the history of every node.
					String fileName = archiveFilePrefix + sdf.format(DateUtils.getCurrentTime()) + "_serverRunHistory.zip";
					outputFile = new File(getOutputDirectory(archivator), fileName);
	
					// write archive File
					Response<Object> resp = writeNodeRunsArchive(filter, nodeRunsCount, outputFile);
					response.addMessages(resp);

					response.addMessage(Message.createTextMsg(Response.MessageType.info, clusterPrefix() + "Server instance run history archived to " + outputFile));

				}
	
				// delete ClusterNodeRuns
				Response<Object> resp = deleteClusterNodeRuns(filter, nodeRunsCount);
				response.addMessages(resp);

			}

		} catch (Exception e) {
			response.addMessage(Message.createTextMsg(Response.MessageType.error, clusterPrefix() + "ClusterNodeRuns archivator error: " + e.getMessage(), e));
			log.error("ClusterNodeRuns archivator failed", e);
		}

		// done
		return response;

	}

	/**
	 * Writes each batch of task logs as its own tab-separated CSV entry, "taskLogs_0.csv",
	 * "taskLogs_1000.csv" and so on with batch size 1,000, each starting with the header row.
	 * Pages are read by offset, which stays stable because deletion runs only after the archive is
	 * done.
	 */
	private Response<Object> writeTaskLogsArchive(TaskLogFilter filter, int totalRecords, File archiveFile) throws FileNotFoundException, IOException, UnsupportedEncodingException {
		// Refuses to overwrite an existing archive, which could hold records already deleted from
		// the database.
		if (archiveFile.exists()) {
			throw new IllegalStateException("archive already exists " + archiveFile);
		}
		Response<Object> response = new Response<Object>();
		FileOutputStream fileOutput = new FileOutputStream(archiveFile);
		ZipOutputStream zipOutput = new ZipOutputStream(fileOutput);
		int batchSize = configuration.getIntProperty("task.archivator.batch_size");
		try {
			int totalArchviedTaskLogs = 0;
			for (int offset = 0; offset < totalRecords; offset += batchSize) {
				List<TaskLog> taskLogs = persistenceService.findTaskLogs(filter, offset, batchSize);
				totalArchviedTaskLogs += taskLogs.size();

				// prepare CSV
				StringWriter sw = new StringWriter();
				CSVWriter writer = new CSVWriter(sw, '\t');
				String[] headers = {"id", "user", "eventSourceDesc", "taskType", "taskDesc", "finishedTime", 
						"result", "resultDescription" };
				writer.writeNext(headers);
				for (TaskLog taskLog : taskLogs) {
					String eventSourceDesc = null;
					eventSourceDesc = taskLog.getEventSourceDescription();

					// A task log without a user gets an empty user column instead of failing.
					String userName = taskLog.getUser() != null ? taskLog.getUser().getUsername() : "";
					
					String[] values = {String.valueOf(taskLog.getId()),
							userName,
							eventSourceDesc,
							taskLog.getTaskType() != null ? taskLog.getTaskType().name() : "",
							"",
							String.valueOf(taskLog.getFinished()),
							String.valueOf(taskLog.getResult()),
							String.valueOf(taskLog.getResultDescription()) };
					writer.writeNext(values);
				}
				// The writer is closed before the text is read, so everything it buffered is in
				// the string.
				writer.close();
				sw.close();
				// Text is stored as UTF-8 bytes, so non-ASCII results are kept as they are.
				ZipUtils.addZipEntry(zipOutput, sw.toString().getBytes("UTF-8"), "taskLogs_" + offset + ".csv");

				// The logged range uses the full batch size even for a shorter last page.
				log.info("Archived <" + offset + "-" + (offset + batchSize) + "> TaskLogs");
			}
			response.addMessage(Message.createTextMsg(Response.MessageType.info, clusterPrefix() + "Archived TaskLogs: " + totalArchviedTaskLogs));
		} finally {
			zipOutput.close();
			fileOutput.close();
		}
		return response;
	}

	/**
	 * Like writeTaskLogsArchive, but each run's readable log file is also added under "logs/", and
	 * each batch's CSV entry comes after the log files of that batch.
	 */
	private Response<Object> writeRunRecordsArchive(RunRecordFilter filter, int totalRecords, File archiveFile) throws FileNotFoundException, IOException {
		Response<Object> response = new Response<Object>();
		if (archiveFile.exists()) {
			throw new IllegalStateException("archive already exists " + archiveFile);
		}
		FileOutputStream fileOutput = new FileOutputStream(archiveFile);
		ZipOutputStream zipOutput = new ZipOutputStream(fileOutput);
		int batchSize = configuration.getIntProperty("task.archivator.batch_size");
		try {
			int totalArchviedRunRecords = 0;
			for (int offset = 0; offset < totalRecords; offset += batchSize) {

				StringWriter csvOutput = new StringWriter();
				CSVWriter writer = new CSVWriter(csvOutput, '\t');

				try {
					// Same paging scheme as for task logs, with the repository's default ordering.
					List<RunRecord> runRecords = persistenceService.findRunRecords(filter, null, offset, batchSize);
					totalArchviedRunRecords += runRecords.size();

					// prepare CSV
					String[] headers = {"runID", "status", "sandbox", "graphId", "user", "startTime", 
							"stopTime", "errMessage", "errNode", "parentRunId", "executionType" };
					writer.writeNext(headers);
		
					for (RunRecord runRecord : runRecords) {
						String[] values = {String.valueOf(runRecord.getId()),
								String.valueOf(runRecord.getStatus()),
								String.valueOf(runRecord.getSandbox().getCode()),
								String.valueOf(runRecord.getJobFile()),
								String.valueOf(runRecord.getUser().getUsername()),
								String.valueOf(runRecord.getStartTime()),
								String.valueOf(runRecord.getStopTime()),
								String.valueOf(runRecord.getErrMessage()), 
								String.valueOf(runRecord.getErrNode()),
								String.valueOf(runRecord.getParentRunId()),
								String.valueOf(runRecord.getExecutionType()) };
						writer.writeNext(values);
						// Runs without a readable log file get a CSV row only.
						Path dbFile = runRecordHelper.getReadableLogFile(runRecord);
						if (dbFile != null) {
							ZipUtils.addZipEntry(zipOutput, dbFile.toFile(), "logs/" + dbFile.getFileName());
						}
					}

					ZipUtils.addZipEntry(zipOutput, csvOutput.toString().getBytes("UTF-8"), "runRecords_" + offset + ".csv");

					log.info("Archived <" + offset + "-"
							+ (offset + batchSize) + "> RunRecords");

				} finally {
					// The inner finally closes the CSV writer of each batch, even when reading or
					// zipping fails.
					writer.close();
					csvOutput.close();
				}
			}
			response.addMessage(Message.createTextMsg(Response.MessageType.info, clusterPrefix() + "Archived RunRecords: " + totalArchviedRunRecords));
		} finally {
			zipOutput.close();
			fileOutput.close();
		}

		return response;
	}

	/**
	 * For each batch of server runs, finds all status entries of those runs and writes them as one
	 * CSV entry named "clusterNodeRuns_<offset>.csv"; the reported total counts status rows rather
	 * than runs.
	 */
	private Response<Object> writeNodeRunsArchive(NodeRunFilter filter, int totalRecords, File archiveFile)
			throws FileNotFoundException, IOException {
		Response<Object> response = new Response<Object>();

		if (archiveFile.exists()) {
			throw new IllegalStateException("archive already exists " + archiveFile);
		}
		FileOutputStream fileOutput = new FileOutputStream(archiveFile);
		ZipOutputStream zipOutput = new ZipOutputStream(fileOutput);
		int batchSize = configuration.getIntProperty("task.archivator.batch_size");
		try {
			int totalArchivedNodeRuns = 0;
			for (int offset = 0; offset < totalRecords; offset += batchSize) {

				// write cluster_node_statuses (activity for cluster_node_runs)
				StringWriter csvOutput = new StringWriter();
				CSVWriter writer = new CSVWriter(csvOutput, '\t');

				try {
					List<NodeRun> nodeRuns = persistenceService.findNodeRuns(
							filter, null, offset, batchSize);

					// The ids of the current page limit the status lookup to the runs of this
					// batch.
					List<Long> idsList = new ArrayList<Long>();
					for (NodeRun nodeRun : nodeRuns) {
						idsList.add(nodeRun.getId());
					}
					NodeStatusFilter nodeStatusFilter = new NodeStatusFilter();
					nodeStatusFilter.setNodeRunIdsList(idsList);
					List<NodeStatus> nodeStatuses = persistenceService
							.findNodeStatuses(nodeStatusFilter, null, 0, -1,
									false);

					totalArchivedNodeRuns += nodeStatuses.size();

					// prepare CSV
					String[] headers = { "id", "node_run_id", "node_id",
							"status", "status_description", "update_time",
							"updated_by", "sync_accessible_nodes",
							"async_accessible_nodes", "remote_persistence_node" };
					writer.writeNext(headers);
					for (NodeStatus nodeStatus : nodeStatuses) {
						String[] values = {
								String.valueOf(nodeStatus.getId()),
								String.valueOf(nodeStatus.getNodeRunId()),
								String.valueOf(nodeStatus.getNodeId()),
								String.valueOf(nodeStatus.getStatus()),
								String.valueOf(nodeStatus.getStatusDescription()),
								String.valueOf(nodeStatus.getUpdateTime()),
								String.valueOf(nodeStatus.getUpdatedByNodeId()),
								String.valueOf(nodeStatus.getSyncAccessibleNodes()),
								String.valueOf(nodeStatus.getAsyncAccessibleNodes())
								};
						writer.writeNext(values);
					}

					ZipUtils.addZipEntry(zipOutput, csvOutput.toString().getBytes("UTF-8"), "clusterNodeRuns_" + offset + ".csv");

					log.info("Archived <" + offset + "-"
							+ (offset + batchSize) + "> ClusterNodeRuns");

				} finally {
					writer.close();
					csvOutput.close();
				}
			}
			// Reported once, after all batches were written without an exception.
			response.addMessage(Message.createTextMsg(Response.MessageType.info, clusterPrefix() + "Archived ClusterNodeRuns: " + totalArchivedNodeRuns));
		} finally {
			// Closing the zip stream finishes the archive; the file stream is closed afterwards as
			// well.
			zipOutput.close();
			fileOutput.close();
		}

		return response;
	}

	// utilities

	/**
	 * Formats an integer number with US grouping separators.
	 * @param num
	 * @return
	 */
	private String formatInt(int num) {
		// A new US-locale formatter on each call: 1234567 becomes "1,234,567", whatever the
		// server's locale.
		return NumberFormat.getNumberInstance(Locale.US).format(num);
	}

	// setters - injected
	
	@Resource(name = "persistenceService")
	public void setPersistenceService(PersistenceService persistenceService) {
		// Injected by name; every count, find and delete operation goes through this service.
		this.persistenceService = persistenceService;
	}

	@Resource
	public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
			// Gives this node's id, the cluster member list and whether clustering is on.
			this.clusterInfoGatherer = clusterInfoGatherer;
	}

	@Resource
	public void setClusterProxy(ClusterProxy clusterProxy) {
			// Used to start archiving on other nodes and to send results back to the primary.
			this.clusterProxy = clusterProxy;
	}

	@Override
	@Resource
	public void setTempFileManager(TempFileManager tempFileManager) {
		// Performs the temporary file archiving and cleaning for archiveTempFiles.
		this.tempFileManager = tempFileManager;
	}
	
	/**
	 * Pool that runs archiveOnNode, so the primary thread is free to wait on the collector.
	 */
	private ExecutorService executor;

	@Resource(name="threadPool")
	public void setExecutor(ExecutorService executor) {
		// Injected by the name "threadPool"; it must be set before the first run, since
		// archiveThisNodeAsync submits to it directly.
		this.executor = executor;
	}

}
