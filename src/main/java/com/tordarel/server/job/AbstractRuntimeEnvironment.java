/*
 * Implements IRuntimeEnvironment by reading and writing the fields of a RuntimeEnvironmentCore
 * passed in at construction, so each getter and setter here is a view onto that shared core.
 * Graph-oriented accessors throw UnsupportedOperationException and are left to subclasses.
 * Execution type and job type are taken from the execution command when there is one and from the
 * run record otherwise. getJobInfo and toString assemble their output from the run record, the
 * user and the command in the core.
 */
package com.tordarel.server.job;

import com.tordarel.server.facade.api.commands.GraphExecutionCommand;
import com.tordarel.server.facade.api.commands.JobExecutionCommand;
import com.tordarel.server.facade.api.misc.IRuntimeEnvironment;
import com.tordarel.server.facade.api.misc.JobInfo;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.User;

import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.jetel.graph.JobType;
import org.jetel.graph.Result;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.dictionary.DictionaryValuesContainer;
import org.jetel.graph.runtime.GraphRuntimeContext;

public abstract class AbstractRuntimeEnvironment implements IRuntimeEnvironment {
	
	protected static final Logger logger = LogManager.getLogger(AbstractRuntimeEnvironment.class);
	
	/**
	 * Passed in rather than created, so any other holder of the same core sees every set made
	 * here; getCore hands it out.
	 */
	protected final RuntimeEnvironmentCore core;

	protected AbstractRuntimeEnvironment(RuntimeEnvironmentCore core) {
		this.core = core;
	}

	/////////////////////
	// IRuntimeEnvironment interface
    @Override
	public TransformationGraph getGraph() {
		// Each accessor from here down to getAllFinishedPhaseNum throws, so only subclasses that
		// override one can serve it.
		throw new UnsupportedOperationException();
	}

    @Override
    public GraphRuntimeContext getGraphRuntimeContext() {
    	throw new UnsupportedOperationException();
    }

    @Override
	public Future<Result> getFutureResult() {
		throw new UnsupportedOperationException();
	}
    @Override
    public String getMBeanName() {
    	throw new UnsupportedOperationException();
    }
    @Override
    public String getDebugMBeanName() {
    	throw new UnsupportedOperationException();
    }
    @Override
	public GraphRuntimeContext getRuntimeContext() {
		throw new UnsupportedOperationException();
	}
	
	@Deprecated
	@Override
	public GraphExecutionCommand getGraphExecutionCommand() {
		throw new UnsupportedOperationException();
	}
	
	@Override
    public Integer getAllFinishedPhaseNum() {
    	throw new UnsupportedOperationException();
    }
    
	@Override
	public JobInfo getJobInfo() {
		// Prefers the user stored on the run record, falls back to the user of this environment,
		// and stays an empty string when neither exists.
		String userName = "";
		if (core.runRecord.getUser() != null) {
			userName = core.runRecord.getUser().getUsername();
		} else if (core.user != null) {
			userName = core.user.getUsername();
		}
		
		// Requires a non-null run record and a set submit time, since neither is checked; start
		// and stop times become null when unset.
		return new JobInfo(core.runRecord.getStatus(), core.runRecord.getNodeId(), core.runRecord.getJobType(),
				core.runRecord.getExecutionType(), core.runRecord.getExecutionGroup(), core.runRecord.getId(),
				core.runRecord.getSandboxCode(), core.runRecord.getJobFile(), 
				core.runRecord.getSubmitTime().getTime(), core.runRecord.getStartTime() != null ? core.runRecord
						.getStartTime().getTime() : null, core.runRecord.getStopTime() != null ? 
								core.runRecord.getStopTime().getTime() : null, core.runRecord.getUserId(), 
								userName, core.runRecord.getParentRunId());
	}
	
	@Override
	public RunRecord getRunRecord() {
		return core.runRecord;
	}
	@Override
	public void setRunRecord(RunRecord runRecord) {
		// Replaces the record that getJobInfo, toString and the type getters read.
		core.runRecord = runRecord;
	}
    @Override
    public RunRecord getRunRecordStartTime() {
    	return core.runRecordStartTime;
    }
    /**
     * A separate record meant for the start-time state, kept apart from the current run record.
     */
    public void setRunRecordStartTime(RunRecord runRecord) {
    	core.runRecordStartTime = runRecord;
    }
    @Override
	public Sandbox getSandbox() {
		return core.sandbox;
	}
	public void setSandbox(Sandbox sandbox) {
		core.sandbox = sandbox;
	}
	@Override
	public User getUser() {
		return core.user;
	}
	public void setUser(User user) {
		core.user = user;
	}
	public void setLogAppender(Appender appender) {
		core.logAppender = appender;
	}
	public Appender getLogAppender() {
		return core.logAppender;
	}
	@Override
	public JobExecutionCommand getJobExecutionCommand() {
		return core.jobExecutionCommand;
	}
	public void setJobExecutionCommand(JobExecutionCommand jobExecutionCommand) {
		core.jobExecutionCommand = jobExecutionCommand;
	}
    public void setFinalDictionary(DictionaryValuesContainer dictionary){
        // Writes the dictionary both into the run record and into the core, so the run record must
        // not be null here.
        core.runRecord.setDictionaryOut(dictionary);
        core.finalDictionary = dictionary;
    }
    public DictionaryValuesContainer getFinalDictionary(){
        return core.finalDictionary;
    }
	
	@Override
    public RunRecord.ExecutionType getExecutionType() {
		// The command wins over the run record; with neither present the getter throws
		// IllegalStateException.
		if (core.jobExecutionCommand != null) {
			return core.jobExecutionCommand.getExecutionType();
		}
		if (core.runRecord != null) {
			return core.runRecord.getExecutionType();
		}
		throw new IllegalStateException("Cannot obtain ExecutionType");
	}
	/**
	 * Updates whichever of command and run record exist so the two stay equal; with neither
	 * present it does nothing, unlike the getter, which throws.
	 */
	public void setExecutionType(RunRecord.ExecutionType executionType) {
		if (core.jobExecutionCommand != null) {
			core.jobExecutionCommand.setExecutionType(executionType);
		}
		if (core.runRecord != null) {
			core.runRecord.setExecutionType(executionType);
		}
	}
	@Override
    public JobType getJobType() {
		// Same lookup order as getExecutionType: command first, then run record, else
		// IllegalStateException.
		if (core.jobExecutionCommand != null) {
			return core.jobExecutionCommand.getJobType();
		}
		if (core.runRecord != null) {
			return core.runRecord.getJobType();
		}
		throw new IllegalStateException("Cannot obtain JobType");
	}
    @Override
    public Object getMonitorJobStatus(){
    	// The field is final, so the same object is returned for the life of the core and callers
    	// can synchronize on it.
    	return core.monitorJobStatus;
    }
    @Override
    public void addRuntimeEnvMark(IRuntimeEnvironment.IMark runtimeEnvMark) {
    	// The marks list is a synchronized list, so adds from several threads are safe; adding a
    	// mark twice stores it twice.
    	core.runtimeEnvMarks.add(runtimeEnvMark);
    	if (logger.isTraceEnabled()) {
    		logger.trace("Added EnviroMark."+runtimeEnvMark);
    	}
    }
    @Override
	public boolean isRuntimeEnvMark(IRuntimeEnvironment.IMark runtimeEnvMark) {
    	// Uses equals of the mark, so a duplicate entry does not change the answer.
    	boolean ret = core.runtimeEnvMarks.contains(runtimeEnvMark);
    	if (logger.isTraceEnabled()) {
    		logger.trace("Looking for EnviroMark."+runtimeEnvMark+" "+ret);
    	}
		return ret;
	}
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("REnv[");
		if (core.runRecord != null) {
			// With run record id 42 on node n1 and a command for sandbox s and file j.grf, the
			// result is "REnv[<type> 42@n1 s#j.grf]"; with neither it is "REnv[no RunRecord no
			// ExecCommand ]".
			sb.append(core.runRecord.getExecutionType()+" "+core.runRecord.getId()+"@"+core.runRecord.getNodeId()+" ");
		} else {
			sb.append("no RunRecord ");
		}
		if (core.jobExecutionCommand != null) {
			sb.append(core.jobExecutionCommand.getSandboxCode()+"#"+core.jobExecutionCommand.getJobFile());
		} else {
			sb.append("no ExecCommand ");
		}
		sb.append("]");
		return sb.toString();
	}

	public RuntimeEnvironmentCore getCore() {
		return core;
	}
	
}
