// Stand-in for the ETL engine's CTL debugger: debugger bean: the breakpoints of each run and the CTL threads that registered for
// debugging. Commands for a thread the debugger does not know are refused; the stand-in engine
// runs no CTL code, so threads appear only when a CTL runtime registers them.
package org.jetel.ctl.debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

import org.jetel.graph.runtime.JMXNotificationMessage;

public class DebugJMX extends NotificationBroadcasterSupport implements DebugJMXMBean {

	private static final DebugJMX INSTANCE = new DebugJMX();

	private static final class RunState {
		final Set<Breakpoint> breakpoints = Collections.synchronizedSet(new LinkedHashSet<>());
		final Map<Long, Thread> threads = new ConcurrentHashMap<>();
		volatile boolean breakingEnabled = true;
	}

	private final Map<Long, RunState> runs = new ConcurrentHashMap<>();
	private final AtomicLong sequence = new AtomicLong();

	private DebugJMX() {
		super(new MBeanNotificationInfo[] { new MBeanNotificationInfo(
				new String[] { THREAD_STARTED, THREAD_SUSPENDED, THREAD_RESUMED, THREAD_STOPPED, BP_CONDITION_ERROR },
				Notification.class.getName(), "CTL debugger events") });
	}

	public static DebugJMXMBean getInstance() {
		return INSTANCE;
	}

	private RunState run(long runId) {
		return runs.computeIfAbsent(runId, id -> new RunState());
	}

	private Thread thread(long runId, long threadId) {
		Thread thread = run(runId).threads.get(threadId);
		if (thread == null) {
			throw new IllegalArgumentException("Run " + runId + " has no CTL thread " + threadId);
		}
		return thread;
	}

	/** Registers a CTL thread of a run and announces it. */
	public void registerThread(long runId, Thread thread) {
		run(runId).threads.put(thread.getId(), thread);
		notify(runId, THREAD_STARTED, thread.getId());
	}

	/** Forgets a CTL thread of a run and announces its end. */
	public void unregisterThread(long runId, long threadId) {
		if (run(runId).threads.remove(threadId) != null) {
			notify(runId, THREAD_STOPPED, threadId);
		}
	}

	/** Forgets everything about a finished run. */
	public void releaseRun(long runId) {
		runs.remove(runId);
	}

	public List<Breakpoint> getBreakpoints(long runId) {
		synchronized (run(runId).breakpoints) {
			return new ArrayList<>(run(runId).breakpoints);
		}
	}

	public boolean isCtlBreakingEnabled(long runId) {
		return run(runId).breakingEnabled;
	}

	private void notify(long runId, String type, Object payload) {
		Notification notification = new Notification(type, MBEAN_NAME, sequence.incrementAndGet(), System.currentTimeMillis(), type);
		notification.setUserData(new JMXNotificationMessage(runId, payload));
		sendNotification(notification);
	}

	@Override
	public Thread[] listCtlThreads(long runId) {
		return run(runId).threads.values().toArray(new Thread[0]);
	}

	@Override
	public StackFrame[] getStackFrames(long runId, long threadId) {
		Thread thread = thread(runId, threadId);
		if (!thread.isSuspended()) {
			throw new IllegalStateException("CTL thread " + threadId + " is not suspended");
		}
		// This stub always returns no frames for a suspended thread, unlike the ETL engine's
		// debugger, which returns the call stack where the thread stopped.
		return new StackFrame[0];
	}

	@Override
	public ListVariableResult listVariables(long runId, long threadId, int frameIndex, boolean includeGlobal) {
		Thread thread = thread(runId, threadId);
		if (!thread.isSuspended()) {
			throw new IllegalStateException("CTL thread " + threadId + " is not suspended");
		}
		// This stub always returns empty variable lists and ignores frameIndex and includeGlobal,
		// unlike the ETL engine's debugger, which lists the variables of that frame.
		return new ListVariableResult(new ArrayList<>(), new ArrayList<>());
	}

	@Override
	public Object evaluateExpression(long runId, String expression, long threadId, int frameIndex) {
		Thread thread = thread(runId, threadId);
		// This stub never evaluates anything and always throws once the thread is found, unlike
		// the ETL engine's debugger, which evaluates the expression in the given frame.
		throw new IllegalStateException("Expression '" + expression + "' cannot be evaluated: CTL thread " + thread.getId()
				+ " has no interpreter frame " + frameIndex);
	}

	@Override
	public void addBreakpoints(long runId, List<Breakpoint> breakpoints) {
		run(runId).breakpoints.addAll(breakpoints);
	}

	@Override
	public void removeBreakpoints(long runId, List<Breakpoint> breakpoints) {
		run(runId).breakpoints.removeAll(breakpoints);
	}

	@Override
	public void modifyBreakpoint(long runId, Breakpoint breakpoint) {
		Set<Breakpoint> breakpoints = run(runId).breakpoints;
		synchronized (breakpoints) {
			breakpoints.remove(breakpoint);
			breakpoints.add(breakpoint);
		}
	}

	@Override
	public void setCtlBreakingEnabled(long runId, boolean enabled) {
		run(runId).breakingEnabled = enabled;
	}

	@Override
	public void resume(long runId, Long threadId) {
		if (threadId == null) {
			resumeAll(runId);
			return;
		}
		Thread thread = thread(runId, threadId);
		thread.setSuspended(false);
		thread.setStepping(false);
		notify(runId, THREAD_RESUMED, threadId);
	}

	@Override
	public void resumeAll(long runId) {
		for (Thread thread : run(runId).threads.values()) {
			resume(runId, thread.getId());
		}
	}

	@Override
	public void suspend(long runId, Long threadId) {
		if (threadId == null) {
			suspendAll(runId);
			return;
		}
		Thread thread = thread(runId, threadId);
		thread.setSuspended(true);
		notify(runId, THREAD_SUSPENDED, new DebugStatus(threadId, null, -1, DebugCommand.CommandType.SUSPEND));
	}

	@Override
	public void suspendAll(long runId) {
		for (Thread thread : run(runId).threads.values()) {
			suspend(runId, thread.getId());
		}
	}

	@Override
	public void stepThread(long runId, long threadId, DebugCommand.CommandType stepType) {
		Thread thread = thread(runId, threadId);
		if (!thread.isSuspended()) {
			throw new IllegalStateException("CTL thread " + threadId + " is not suspended");
		}
		// This stub ignores stepType, so step in, over and out all just resume with stepping on,
		// unlike the ETL engine's debugger, which steps by the given kind.
		thread.setStepping(true);
		thread.setSuspended(false);
		notify(runId, THREAD_RESUMED, threadId);
	}

	@Override
	public void runToLine(long runId, long threadId, RunToMark mark) {
		Thread thread = thread(runId, threadId);
		if (!thread.isSuspended()) {
			throw new IllegalStateException("CTL thread " + threadId + " is not suspended");
		}
		// This stub ignores the mark and only resumes the thread, unlike the ETL engine's
		// debugger, which runs to the given line.
		thread.setSuspended(false);
		notify(runId, THREAD_RESUMED, threadId);
	}
}
