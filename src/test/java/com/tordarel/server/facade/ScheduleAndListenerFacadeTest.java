/*
 * Drives schedule and event listener management through the facade, with a trivial Groovy task
 * attached to each. Schedules are built one-time and disabled, starting an hour ahead, so creating
 * one does not start it. One test enables a schedule to watch its Quartz trigger appear and
 * disappear, and another fires a schedule on demand and polls the task log count. Listeners are
 * created disabled against the bundled graph and are found by name or by task type. The last test
 * checks refusals for an unknown schedule id and for a user without scheduling rights.
 */
package com.tordarel.server.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.tordarel.server.TestServer;
import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.facade.api.exceptions.CloverSecurityException;
import com.tordarel.server.facade.api.listing.EventListenerFilter;
import com.tordarel.server.facade.api.listing.ScheduleFilter;
import com.tordarel.server.facade.api.listing.TaskLogFilter;
import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.persistent.GraphEventListener;
import com.tordarel.server.persistent.Schedule;
import com.tordarel.server.persistent.Task;
import com.tordarel.server.persistent.TaskExecuteGroovyCode;
import com.tordarel.server.persistent.User;
import com.tordarel.server.persistent.enums.GraphEventType;
import com.tordarel.server.scheduling.QuartzManager;
import com.tordarel.server.worker.commons.facade.api.Response;

/**
 * Schedules and event listeners through the facade: creating and listing them is
 * not licence-gated (firing is); unknown schedules and unprivileged users are refused.
 */
public class ScheduleAndListenerFacadeTest {

	private final ServerFacade facade = TestServer.facade();

	/**
	 * A task that only returns 1, so a run leaves nothing to check except its log entry.
	 */
	private static TaskExecuteGroovyCode groovyTask() {
		TaskExecuteGroovyCode task = new TaskExecuteGroovyCode();
		task.setSourceCode("return 1");
		return task;
	}

	/**
	 * Disabled, one-time and an hour ahead (3600_000 ms), so the schedule is stored but does not
	 * run during the test unless a caller enables or fires it.
	 */
	private static Schedule oneTimeSchedule(String description) {
		Schedule schedule = new Schedule();
		schedule.setDescription(description);
		schedule.setOnetime(true);
		schedule.setEnabled(false);
		schedule.setStartTime(new Date(System.currentTimeMillis() + 3600_000L));
		schedule.setTask(groovyTask());
		return schedule;
	}

	@Test
	public void scheduleCreatedAndListed() {
		String token = TestServer.login();
		Response<Schedule> created = facade.createSchedule(token, oneTimeSchedule("facade one-time"));
		assertTrue(created.toString(), created.isOk());

		// An empty filter matches all schedules, so this description is searched for among any
		// others the shared server holds.
		List<String> names = facade.findScheduleList(token, new ScheduleFilter(), null).getBean().stream()
				.map(Schedule::getDescription).collect(Collectors.toList());
		assertTrue(names.toString(), names.contains("facade one-time"));
	}

	/** an enabled schedule's trigger is in Quartz from its creation on, and leaves it with the schedule */
	@Test
	public void enabledScheduleIsScheduledUntilDeleted() {
		String token = TestServer.login();
		Schedule schedule = oneTimeSchedule("facade scheduled");
		schedule.setEnabled(true);
		Schedule created = facade.createSchedule(token, schedule).getBean();
		// The trigger name is the prefix plus the schedule id, so id 42 gives trigger_42.
		String trigger = "trigger_" + created.getId();
		// The scheduler bean is fetched by name so its active triggers can be inspected directly.
		QuartzManager quartz = TestServer.bean("quartzManager", QuartzManager.class);
		assertTrue(quartz.getQuartzActiveTriggers().stream().anyMatch(t -> t.getKey().getName().equals(trigger)));
		// For a one-time schedule, the next event equals the start time set above.
		assertEquals(schedule.getStartTime(), created.getNextEvent());

		assertTrue(facade.deleteSchedule(token, created).isOk());
		assertTrue(quartz.getQuartzActiveTriggers().stream().noneMatch(t -> t.getKey().getName().equals(trigger)));
	}

	/** a schedule whose task has run (run now) can be deleted, and the run's task log stays in the task history */
	@Test
	public void scheduleWhoseTaskRanIsDeletedAndItsTaskLogKept() throws Exception {
		String token = TestServer.login();
		Schedule created = facade.createSchedule(token, oneTimeSchedule("facade ran")).getBean();
		TaskLogFilter ofTask = new TaskLogFilter();
		// Logs are filtered by this schedule's task id alone, so runs from other tests are not
		// counted.
		ofTask.setTaskIds(List.of(created.getTask().getId()));
		// Runs the task at once even though the schedule is disabled, and the loop below waits for
		// the resulting log.
		assertTrue(facade.fireScheduleEventAndSaveScheduleState(token, created.getId()).isOk());
		// Polls every 100 ms for up to 100 rounds, about ten seconds, and stops as soon as a log
		// appears; the count is asserted afterwards either way.
		for (int i = 0; i < 100 && facade.findTaskLogsCount(token, ofTask) == 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(1, facade.findTaskLogsCount(token, ofTask));

		Response<?> deleted = facade.deleteSchedule(token, created);
		assertTrue(deleted.toString(), deleted.isOk());
		// The count is still one after deletion, so removing the schedule leaves the run's log in
		// place.
		assertEquals(1, facade.findTaskLogsCount(token, ofTask));
	}

	@Test
	public void graphListenerCreatedListedAndDeleted() {
		String token = TestServer.login();
		Response<AbstractEventListener> created = newGraphListener(token, "facade graph listener");

		// The same filter and arguments are used before and after deletion, so both listings cover
		// the same set.
		List<String> names = facade.findEventListeners(token, new EventListenerFilter(), null, 0, -1).getBean().stream()
				.map(AbstractEventListener::getName).collect(Collectors.toList());
		assertTrue(names.toString(), names.contains("facade graph listener"));

		Response<Object> deleted = facade.deleteServerEventListener(token, created.getBean());
		assertTrue(deleted.toString(), deleted.isOk());
		names = facade.findEventListeners(token, new EventListenerFilter(), null, 0, -1).getBean().stream()
				.map(AbstractEventListener::getName).collect(Collectors.toList());
		assertTrue(names.toString(), !names.contains("facade graph listener"));
	}

	/** listeners are counted by the type of their task alone */
	@Test
	public void listenersCountedByTaskType() {
		String token = TestServer.login();
		Response<AbstractEventListener> created = newGraphListener(token, "facade groovy-task listener");

		EventListenerFilter byTaskType = new EventListenerFilter();
		byTaskType.setTaskType(Task.TaskType.groovy);
		// The test expects at least one rather than exactly one, since other listeners with Groovy
		// tasks may exist on the shared server.
		assertTrue(facade.findEventListenersCount(token, byTaskType) >= 1);
		// The listener is deleted so it does not linger for later tests.
		assertTrue(facade.deleteServerEventListener(token, created.getBean()).isOk());
	}

	/** a disabled graph listener with a Groovy task, created through the facade */
	private Response<AbstractEventListener> newGraphListener(String token, String name) {
		GraphEventListener listener = new GraphEventListener();
		listener.setName(name);
		// Points at the bundled sandbox's graph, the same one the sandbox test expects to exist.
		listener.setSandboxCode("Examples");
		listener.setJobFile("graph/SubgraphsSimplifyingGraph.grf");
		listener.setGraphEventType(GraphEventType.GRAPH_FINISHED);
		// Kept disabled so the graph finishing elsewhere does not run the task.
		listener.setEnabled(false);
		listener.setTask(groovyTask());
		Response<AbstractEventListener> created = facade.createEventListener(token, listener);
		assertTrue(created.toString(), created.isOk());
		return created;
	}

	@Test
	public void unknownScheduleAndUnprivilegedUserRefused() {
		String token = TestServer.login();
		// An id that no schedule is expected to have gives an error response, not an exception.
		assertTrue(facade.fireScheduleEventAndSaveScheduleState(token, 987654321L).isError());

		User plain = new User();
		plain.setUsername("facade-no-scheduling");
		// The user is created with only a username and no groups set here.
		assertTrue(facade.createUser(token, plain, "pass", "test").isOk());
		String plainToken = facade.login("facade-no-scheduling", "pass", "test").getBean();
		try {
			// Unlike the unknown id above, a missing permission is thrown as an exception.
			facade.createSchedule(plainToken, oneTimeSchedule("facade refused"));
			fail("a user without the scheduling permission must be refused");
		} catch (CloverSecurityException expected) {
		}
	}
}
