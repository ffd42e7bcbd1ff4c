/*
 * Handles a kill-job task by asking the inherited job killer to stop either the one job that
 * raised the event or every job matching the task's sandbox and optional job file, then records
 * the outcome in the given task log. The task's kill-event-source flag chooses the path, and in
 * that path only a job event carries a run record to kill. Both paths build the result text by
 * appending to a prefix of the task type. The log ends in FINISHED_OK, or in ERROR with the stack
 * trace if anything throws.
 */
package com.tordarel.server.archivator;

import com.tordarel.server.events.types.JobServerEvent;
import com.tordarel.server.facade.api.commands.JobFilter;
import com.tordarel.server.facade.api.misc.IServerEvent;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.TaskKillJob;
import com.tordarel.server.persistent.TaskLog;
import com.tordarel.server.persistent.TaskLog.Status;
import com.tordarel.server.utils.Utils;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;

import java.util.List;

import org.apache.log4j.Logger;

public class KillJobProcessor extends TaskProcessor<TaskKillJob> {

	private static Logger log = Logger.getLogger(KillJobProcessor.class);

	@Override
	public void doProcess(IServerEvent event, TaskKillJob task, TaskLog taskLog) throws Exception {

		log.info("kill job");
		// Seeds the result with the task type; every later step appends to this text rather than
		// replacing it.
		taskLog.setResult(task.getTaskType() + ": ");
		try {
			if (task.isKillEventSource()) {
				// Only a job event names a concrete run; any other event leaves nothing to kill,
				// yet the task still ends FINISHED_OK with a note.
				if (event instanceof JobServerEvent) {
					JobServerEvent jobEvent = (JobServerEvent) event;
					Response response = jobKiller.killJob(jobEvent.getUser(), jobEvent.getRunRecord(), false);
					@SuppressWarnings("unchecked")
					List<RunRecord> killedJobs = (List<RunRecord>) response.getBean();
					Long id = null;
					// The first killed run supplies the run id stored on the log, and each run
					// adds its own final-status line, so killing two runs appends two lines.
					if (killedJobs != null && killedJobs.size() > 0) {
						id = killedJobs.get(0).getId();
						for (RunRecord job : killedJobs) {
							taskLog.setResult(taskLog.getResult() + " final status:" + job.getStatus() + "\n");
						}
					}
					// A missing or non-positive id leaves the log's run id untouched.
					if (id != null && id > 0) {
						taskLog.setRunId(id);
					}
				} else {
					taskLog.setResult(taskLog.getResult() + " cannot recognize job to kill");
				}
			} else {
				StringBuilder sb = new StringBuilder();
				int killed = 0;
				int errors = 0;
				String sandbox = task.getSandbox().getCode();
				String jobFile = task.getJobFile();
				// Filters by sandbox code and, when the task has one, job file; a null job file is
				// passed through as is.
				JobFilter jobFilter = new JobFilter();
				jobFilter.setSandboxCode(sandbox);
				jobFilter.setJobFile(jobFile);
				Response response = jobKiller.killJobs(event.getUser(), jobFilter, false);
				@SuppressWarnings("unchecked")
				List<RunRecord> killedJobs = (List<RunRecord>) response.getBean();
				killed = killedJobs.size();
				@SuppressWarnings({ "unchecked", "rawtypes" })
				List<Message> messages = (List<Message>) response.getMessages();
				// Only error-type messages are counted; messages of other types in the response
				// are ignored.
				for (Message message : messages) {
					if (message.getType() == MessageType.error) {
						errors++;
					}
				}
				// Example: 3 killed and 1 error in sandbox s with job file a.grf appends " 3
				// killed jobs, 1 errors, sandbox:s  /a.grf".
				taskLog.setResult(
						taskLog.getResult() + " " + killed + " killed jobs, " + errors + " errors, sandbox:" + sandbox
								+ " " + (jobFile != null ? " /" + jobFile : ""));
				taskLog.setResultDescription(sb.toString());
			}
			taskLog.setStatus(Status.FINISHED_OK);
		} catch (Exception e) {
			// Failures are recorded in the log rather than rethrown, so the caller sees an ERROR
			// status instead of an exception.
			log.error("cannot kill job(s)", e);
			taskLog.setResult(taskLog.getResult() + " cannot kill job(s); " + e.getMessage());
			taskLog.setResultDescription(Utils.stackTraceToString(e));
			taskLog.setStatus(Status.ERROR);
		}
	}

}
