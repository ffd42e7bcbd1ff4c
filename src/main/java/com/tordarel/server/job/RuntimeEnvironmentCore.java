package com.tordarel.server.job;

import com.tordarel.server.facade.api.commands.JobExecutionCommand;
import com.tordarel.server.facade.api.misc.IRuntimeEnvironment;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.core.Appender;
import org.jetel.graph.dictionary.DictionaryValuesContainer;

/**
 * Mutable state shared by runtime environments; fields other than the final ones carry no
 * synchronization of their own.
 */
public class RuntimeEnvironmentCore {
	/**
	 * Current run record; accessors and toString allow it to be null.
	 */
	protected RunRecord runRecord;
	/** Additional instance of runRecord holding the start time state. */
	protected RunRecord runRecordStartTime;
	/** Sandbox of the executed job. */
	protected Sandbox sandbox;
	/** User who requested the execution. */
	protected User user;
	/** Jobfile position and other settings. */
	protected JobExecutionCommand jobExecutionCommand;
    /** Shared monitor object for the job status. */
    protected final Object monitorJobStatus = new Object();
    
    /** Final dictionary values of the execution. */
    protected DictionaryValuesContainer finalDictionary;
    /**Log appender to get log records from transformation engine.*/
	protected Appender logAppender;
    /** Marks added to the runtime environment. */
	protected final List<IRuntimeEnvironment.IMark> runtimeEnvMarks = Collections.synchronizedList(new ArrayList<IRuntimeEnvironment.IMark>());
}
