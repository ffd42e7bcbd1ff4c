/*
 * Describes a standalone run of a wrangler job, built from a sandbox code, job file, job name and
 * user name. It carries a dry-run flag that starts false and can be changed after construction.
 */
package com.tordarel.server.facade.api.commands;

import com.tordarel.server.persistent.RunRecord;

import org.jetel.graph.JobType;

public class WranglerExecutionCommand extends JobExecutionCommand {

	private static final long serialVersionUID = 7772073669791395444L;
	
	/**
	 * This class only stores the flag; isDryRun and setDryRun are its only readers and writers
	 * here.
	 */
	private boolean dryRun = false;
	
	/**
	 * Creates new command
	 * @param sandboxCode 
	 * @param jobFile
	 * @param jobName
	 * @param userName
	 */
	public WranglerExecutionCommand(String sandboxCode, String jobFile, String jobName, String userName) {
		// Every other parent argument is fixed: true in the sixth position and null in the rest.
		super(sandboxCode, jobFile, jobName, userName, null, true, null, null, null);
	}

	/* (non-Javadoc)
	 * @see com.tordarel.server.facade.api.commands.JobExecutionCommand#getJobType()
	 */
	@Override
	public JobType getJobType() {
		return JobType.WRANGLER_JOB;
	}

	/* (non-Javadoc)
	 * @see com.tordarel.server.facade.api.commands.JobExecutionCommand#getExecutionType()
	 */
	@Override
	public RunRecord.ExecutionType getExecutionType() {
		return RunRecord.ExecutionType.STANDALONE;
	}

	public boolean isDryRun() {
		return dryRun;
	}

	public void setDryRun(boolean dryRun) {
		this.dryRun = dryRun;
	}
	
	@Override
	public String toString() {
		return "WranglerExecutionCommand[workspace=" + sandboxCode + "#job=" + jobFile + "]";
	}
}
