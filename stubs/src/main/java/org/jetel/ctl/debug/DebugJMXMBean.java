// Stand-in for the ETL engine's CTL debugger: management interface of the CTL debugger of runs.
package org.jetel.ctl.debug;

import java.util.List;

import javax.management.Notification;
import javax.management.NotificationEmitter;

public interface DebugJMXMBean extends NotificationEmitter {

	String MBEAN_NAME = "org.jetel.ctl:type=DebugJMX";

	String THREAD_STARTED = "clover.thread.started";
	String THREAD_SUSPENDED = "clover.thread.suspend";
	String THREAD_RESUMED = "clover.thread.resumed";
	String THREAD_STOPPED = "clover.thread.stopped";
	String BP_CONDITION_ERROR = "clover.bp_condition.error";

	void sendNotification(Notification notification);

	Thread[] listCtlThreads(long runId);

	StackFrame[] getStackFrames(long runId, long threadId);

	ListVariableResult listVariables(long runId, long threadId, int frameIndex, boolean includeGlobal);

	Object evaluateExpression(long runId, String expression, long threadId, int frameIndex);

	void addBreakpoints(long runId, List<Breakpoint> breakpoints);

	void removeBreakpoints(long runId, List<Breakpoint> breakpoints);

	void modifyBreakpoint(long runId, Breakpoint breakpoint);

	void setCtlBreakingEnabled(long runId, boolean enabled);

	void resume(long runId, Long threadId);

	void resumeAll(long runId);

	void suspend(long runId, Long threadId);

	void suspendAll(long runId);

	void stepThread(long runId, long threadId, DebugCommand.CommandType stepType);

	void runToLine(long runId, long threadId, RunToMark mark);
}
