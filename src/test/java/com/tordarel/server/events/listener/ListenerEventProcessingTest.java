package com.tordarel.server.events.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Optional;
import java.util.Properties;

import org.jetel.graph.Result;
import org.junit.Test;

import com.tordarel.server.TestServer;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.events.EventListenerManager;
import com.tordarel.server.events.ServerEventNotificator;
import com.tordarel.server.events.types.FileEvent;
import com.tordarel.server.events.types.GraphServerEvent;
import com.tordarel.server.events.types.GroovyEvent;
import com.tordarel.server.events.types.JmsEvent;
import com.tordarel.server.events.types.JobflowServerEvent;
import com.tordarel.server.events.types.KafkaEvent;
import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.facade.api.exceptions.CloverLicenseException;
import com.tordarel.server.facade.api.listing.TaskLogFilter;
import com.tordarel.server.license.ServerLicenseManager;
import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.persistent.AbstractJobEventListener;
import com.tordarel.server.persistent.FileEventListener;
import com.tordarel.server.persistent.GraphEventListener;
import com.tordarel.server.persistent.GroovyEventListener;
import com.tordarel.server.persistent.JmsEventListener;
import com.tordarel.server.persistent.JobflowEventListener;
import com.tordarel.server.persistent.KafkaEventListener;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.TaskExecuteGroovyCode;
import com.tordarel.server.persistent.TaskLog;
import com.tordarel.server.persistent.enums.GraphEventType;
import com.tordarel.server.persistent.enums.JobflowEventType;
import com.tordarel.server.security.LicenseModules;
import com.tordarel.server.worker.commons.facade.api.Response;

/**
 * Events that event listeners wait for, fired through the server's notificator, reach their
 * processor, which selects the listener the event is meant for and hands its task on. No licence
 * ships, so each selected listener's task ends in the server's licence refusal for the listener's
 * module, recorded as an error task log naming the listener.
 */
public class ListenerEventProcessingTest {

	/**
	 * Field initialisers run once per test instance, so each test logs in with its own token.
	 */
	private final ServerFacade facade = TestServer.facade();
	private final String token = TestServer.login();
	private final ServerEventNotificator notificator = TestServer.bean("notificator", ServerEventNotificator.class);
	private final PersistenceService persistence = TestServer.bean("persistenceService", PersistenceService.class);

	@Test
	public void jobFileGroovyAndJmsEventsSelectTheListenersTheyMatch() throws Exception {
		GraphEventListener onError = jobListener(new GraphEventListener(), "processing graph error", "graph/Failing.grf");
		onError.setGraphEventType(GraphEventType.GRAPH_ERROR);
		// Keeps the stored bean, whose id is what findTaskLog matches on.
		onError = created(onError, true);
		GraphEventListener onFinished = jobListener(new GraphEventListener(), "processing graph finished", "graph/Failing.grf");
		onFinished.setGraphEventType(GraphEventType.GRAPH_FINISHED);
		// Same job file as onError but a different event type, so the GRAPH_ERROR event below must
		// not select it.
		onFinished = created(onFinished, true);
		JobflowEventListener jobflowOnError = jobListener(new JobflowEventListener(), "processing jobflow error", "jobflow/Failing.jbf");
		jobflowOnError.setJobflowEventType(JobflowEventType.JOBFLOW_ERROR);
		jobflowOnError = created(jobflowOnError, true);

		FileEventListener file = new FileEventListener();
		// The server home exists, so the observed path is valid for creation.
		file.setObservedFilePath(TestServer.home().getAbsolutePath());
		file.setCheckInterval(60);
		file.setCheckType(FileEventListener.FileCheckType.APPEARANCE);
		// Created disabled, yet the events fired below still reach them: selection here is by the
		// event's listener, not by polling.
		file = created(named(file, "processing file"), false);
		GroovyEventListener groovy = new GroovyEventListener();
		groovy.setGroovyCode("return false");
		groovy.setCheckInterval(60);
		groovy = created(named(groovy, "processing groovy"), false);
		JmsEventListener jms = new JmsEventListener();
		jms.setConnectionFactoryJndi("ConnectionFactory");
		jms.setDestinationJndi("queue/processing");
		jms = created(named(jms, "processing jms"), false);

		GraphServerEvent graphFailed = new GraphServerEvent(GraphEventType.GRAPH_ERROR);
		// The run record's job file must equal the listener's job file for a graph event to select
		// that listener.
		graphFailed.setRunRecord(runRecord("graph/Failing.grf"));
		notificator.notifyListeners(graphFailed);
		JobflowServerEvent jobflowFailed = new JobflowServerEvent(JobflowEventType.JOBFLOW_ERROR);
		jobflowFailed.setRunRecord(runRecord("jobflow/Failing.jbf"));
		notificator.notifyListeners(jobflowFailed);
		notificator.notifyListeners(new FileEvent(file, new Properties()));
		notificator.notifyListeners(new GroovyEvent(groovy, new Properties()));
		notificator.notifyListeners(new JmsEvent(jms, new Properties()));

		assertRefusedByLicence(awaitTaskLog(onError), LicenseModules.graphEventsListener);
		assertRefusedByLicence(awaitTaskLog(jobflowOnError), LicenseModules.jobflowEventsListener);
		assertRefusedByLicence(awaitTaskLog(file), LicenseModules.fileEventsListener);
		assertRefusedByLicence(awaitTaskLog(groovy), LicenseModules.groovyEventsListener);
		assertRefusedByLicence(awaitTaskLog(jms), LicenseModules.jmsEventsListener);
		// Checked only after the other listeners' tasks were logged, so the graph event has had
		// time to be processed.
		assertNull(findTaskLog(onFinished));
	}

	@Test
	public void kafkaEventReachesItsListener() throws Exception {
		KafkaEventListener kafka = new KafkaEventListener();
		kafka.setTopicNames("processing");
		kafka.setGroupName("processing");
		kafka = created(named(kafka, "processing kafka"), false);

		notificator.notifyListeners(new KafkaEvent(kafka, new Properties()));

		assertRefusedByLicence(awaitTaskLog(kafka), LicenseModules.kafkaEventsListener);
	}

	@Test
	public void refusedTaskIsTheListenersLastErrorMessage() throws Exception {
		GroovyEventListener groovy = new GroovyEventListener();
		groovy.setGroovyCode("return false");
		groovy.setCheckInterval(60);
		groovy = created(named(groovy, "last error groovy"), false);

		notificator.notifyListeners(new GroovyEvent(groovy, new Properties()));

		TaskLog refused = awaitTaskLog(groovy);
		assertRefusedByLicence(refused, LicenseModules.groovyEventsListener);
		// The listener's last error is the refused task's result, which is the licence refusal
		// text.
		assertEquals(Optional.of(refused.getResult()),
				TestServer.bean("eventListenerManager", EventListenerManager.class).getListenerLastErrorMessage(groovy));
	}

	/**
	 * Every listener gets a trivial Groovy task. The task never actually runs, because the licence
	 * check refuses it first.
	 */
	private static <T extends AbstractEventListener> T named(T listener, String name) {
		listener.setName(name);
		TaskExecuteGroovyCode task = new TaskExecuteGroovyCode();
		task.setSourceCode("return 1");
		listener.setTask(task);
		return listener;
	}

	private static <T extends AbstractJobEventListener> T jobListener(T listener, String name, String jobFile) {
		listener.setSandboxCode("Examples");
		listener.setJobFile(jobFile);
		return named(listener, name);
	}

	@SuppressWarnings("unchecked")
	private <T extends AbstractEventListener> T created(T listener, boolean enabled) {
		listener.setEnabled(enabled);
		Response<AbstractEventListener> created = facade.createEventListener(token, listener);
		assertTrue(created.toString(), created.isOk());
		// The facade returns the stored listener as the base type. It is the same subtype that was
		// passed in.
		return (T) created.getBean();
	}

	private RunRecord runRecord(String jobFile) {
		RunRecord runRecord = new RunRecord();
		runRecord.setSandbox(facade.getSandbox(token, "Examples"));
		runRecord.setJobFile(jobFile);
		runRecord.setStatus(Result.ERROR);
		return runRecord;
	}

	private TaskLog awaitTaskLog(AbstractEventListener listener) throws InterruptedException {
		TaskLog taskLog = findTaskLog(listener);
		// Polls up to 100 times 100 ms, about 10 s, because the processor hands tasks on
		// asynchronously.
		for (int i = 0; i < 100 && taskLog == null; i++) {
			Thread.sleep(100);
			taskLog = findTaskLog(listener);
		}
		assertNotNull("no task of listener " + listener.getName(), taskLog);
		return taskLog;
	}

	/** the task log whose source names the listener ("... (listener "name" [id])") */
	private TaskLog findTaskLog(AbstractEventListener listener) {
		for (TaskLog taskLog : persistence.findTaskLogs(new TaskLogFilter(), 0, -1)) {
			String source = taskLog.getEventSourceDescription();
			// The id suffix with brackets keeps listener 1 from matching listener 11's "[11])".
			// Matching by id also tolerates repeated names.
			if (source != null && source.endsWith("[" + listener.getId() + "])")) {
				return taskLog;
			}
		}
		return null;
	}

	/** the task ended in the server's own refusal of the listener type's licence module */
	private static void assertRefusedByLicence(TaskLog taskLog, LicenseModules module) {
		assertEquals(TaskLog.Status.ERROR, taskLog.getStatus());
		try {
			// The expected text is taken from the licence manager itself rather than written out.
			// If a licence were present, the test fails.
			TestServer.bean("li", ServerLicenseManager.class).checkLicenseModule(module);
			fail("no licence ships");
		} catch (CloverLicenseException refusal) {
			assertEquals(refusal.getMessage(), taskLog.getResult());
		}
	}
}
