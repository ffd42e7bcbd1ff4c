package com.tordarel.server.events.producers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.errors.WakeupException;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.junit.Test;

import com.tordarel.server.TestServer;
import com.tordarel.server.persistent.KafkaEventListener;
import com.tordarel.server.persistent.TaskExecuteGroovyCode;
import com.tordarel.server.worker.commons.facade.api.Response;

/**
 * A Kafka listener's producer is destroyed when its start met the licence refusal, so
 * no poller was started (node resume, listener disable and delete), and a producer whose poller
 * started still wakes the poller's consumer out of its poll.
 */
public class KafkaEventProducerTest {

	private static KafkaEventListener createListener(String name) {
		KafkaEventListener listener = new KafkaEventListener();
		listener.setName(name);
		listener.setTopicNames(name);
		listener.setGroupName(name);
		TaskExecuteGroovyCode task = new TaskExecuteGroovyCode();
		task.setSourceCode("return 1");
		listener.setTask(task);
		// Topic and group both take the listener name, so every listener created here is distinct.
		return (KafkaEventListener) TestServer.facade().createEventListener(TestServer.login(), listener).getBean();
	}

	/** the licence refusal of the start answers its message key, which the GUI resolves (it answered the resolved text as key) */
	@Test
	public void refusedStartAnswersItsMessageKey() throws Exception {
		Response<Object> refusal = TestServer.bean(KafkaEventProducer.PRODUCER_NAME, KafkaEventProducer.class).init(createListener("refused kafka"));
		// The message carries a key that resolves to the English text, not the text itself.
		assertEquals("Kafka listener no license.", TestServer.facade().getTextMessageResolver()
				.getMessage(refusal.getMessages().get(0).getMessageKey(), null, Locale.ENGLISH));
	}

	@Test
	public void destroyBeforeAndAfterPollingStarted() throws Exception {
		KafkaEventListener listener = createListener("destroyed");

		KafkaEventProducer refused = TestServer.bean(KafkaEventProducer.PRODUCER_NAME, KafkaEventProducer.class);
		// Init stops at the licence check, so no poller exists, and destroy must still succeed.
		assertEquals(Response.ResponseType.error, refused.init(listener).getType()); // no licence
		assertTrue(refused.destroy().isOk());

		// polling started (as init starts it after the licence check), its consumer in a poll
		List<Runnable> started = new ArrayList<>();
		KafkaEventProducer polling = TestServer.bean(KafkaEventProducer.PRODUCER_NAME, KafkaEventProducer.class);
		// The pool only collects the runnable, so the poller never runs. started.get(0) is the
		// poller whose consumer destroy must wake.
		polling.setThreadPool(started::add);
		polling.startPolling();
		Properties properties = new Properties();
		// No broker is expected on that port, so without a wakeup this poll would block for the
		// whole minute.
		properties.setProperty("bootstrap.servers", "localhost:9");
		properties.setProperty("group.id", "destroyed");
		try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(properties, new ByteArrayDeserializer(), new ByteArrayDeserializer())) {
			consumer.subscribe(Collections.singletonList("destroyed"));
			// Reflection puts this test's consumer into the poller, so destroy wakes a consumer
			// the test can observe.
			Field polled = started.get(0).getClass().getDeclaredField("consumer");
			polled.setAccessible(true);
			polled.set(started.get(0), consumer);
			assertTrue(polling.destroy().isOk());
			try {
				// A wakeup requested before the poll makes the next poll throw WakeupException at
				// once.
				consumer.poll(Duration.ofMinutes(1));
				fail("the consumer was not woken");
			} catch (WakeupException expected) {
			}
		}
	}
}
