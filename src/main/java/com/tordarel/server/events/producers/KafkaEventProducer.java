package com.tordarel.server.events.producers;

import com.tordarel.server.Msg;
import com.tordarel.server.archivator.ProducerEventCallback;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.events.listeners.lifecycle.KafkaEventListenerLifecycleAware;
import com.tordarel.server.events.types.KafkaEvent;
import com.tordarel.server.execution.TransformationGraphLoader;
import com.tordarel.server.persistent.KafkaEventListener;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.sandbox.SandboxManager2;
import com.tordarel.server.utils.PropertyResolverHelper;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.Duration;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.DescribeTopicsResult;
import org.apache.kafka.clients.admin.KafkaAdminClient;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException;
import org.apache.kafka.common.errors.WakeupException;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.log4j.Logger;
import org.jetel.database.ConnectionFactory;
import org.jetel.database.IConnection;
import org.jetel.database.IConnection2;
import org.jetel.exception.XMLConfigurationException;
import org.jetel.graph.GraphParameters;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.TransformationGraphXMLReaderWriter;
import org.jetel.graph.runtime.GraphRuntimeContext;
import org.jetel.util.ExceptionUtils;
import org.jetel.util.file.SandboxUrlUtils;
import org.jetel.util.property.PropertyRefResolver;
import org.jetel.util.string.StringUtils;
import org.springframework.core.task.TaskExecutor;

/**
 * Watches one Kafka listener: polls the configured topics until any record arrives, then publishes
 * a single event and stops. The consumer never commits offsets, so a record that fires the event
 * stays unconsumed for the group.
 */
public class KafkaEventProducer extends EventProducerBase implements EventProducer<KafkaEventListener> {

	public static final String PRODUCER_NAME = "kafkaEventProducer";
	private static final Logger LOG = Logger.getLogger(KafkaEventProducer.class);

	private static final String POLL_INTERVAL_KEY = "clover.event.kafkaPollInterval";
	private static final int TIMEOUT_SECONDS = 60;
	public static final String KAFKA_TYPE = "KAFKA";

	private static final String NO_LICENSE_MSG = "MSG_KAFKA_LISTENER_NO_LICENSE";
	private static final String INTERNAL_CONN_ERR_MSG = "MSG_KAFKA_LOAD_INTERNAL_CONN_ERR";
	private static final String INTERNAL_CONN_NOT_FOUND_MSG = "MSG_KAFKA_LOAD_INTERNAL_CONN_NOT_FOUND";
	private static final String EXTERNAL_CONN_ERR_MSG = "MSG_KAFKA_LOAD_EXTERNAL_CONN_ERR";
	private static final String NO_MATCHING_TOPIC_MSG = "MSG_KAFKA_NO_MATCHING_TOPIC_FOUND_ERROR";
	private static final String ADMIN_CONNECT_ERR_MSG = "MSG_KAFKA_ADMIN_CONNECT_ERR";
	private static final String CONSUMER_SUBSCRIBE_ERR_MSG = "MSG_KAFKA_CONSUMER_SUBSCRIBE_ERR";
	private static final String CONCURRENT_SUBSCRIPTION_MSG = "MSG_KAFKA_CONSUMER_CONCURRENT_SUBSCRIPTION";
	private static final String CONNECTION_CONFIG_MSG = "MSG_KAFKA_LISTENER_CONNECTION_CONFIG";
	private static final String CONSUMER_POLLING_FAILED_MSG = "MSG_KAFKA_CONSUMER_POLLING_FAILED";
	private static final String DESTROY_INFO_MSG = "MSG_KAFKA_LISTENER_DESTROY_INFO";

	private KafkaEventListener listener = null;
	private Properties kafkaProperties;
	private PollingTask poller;
	private Duration pollInterval;

	private SandboxManager2 sandboxManager;
	private ServerConfiguration configuration;
	private PropertyResolverHelper propertyResolverHelper;
	private TransformationGraphLoader transformationGraphManager;
	private KafkaEventListenerLifecycleAware lifecycleAware;
	private TaskExecutor threadPool;

	private volatile boolean destroyed = false;
	private final Object lock = new Object();


	@Override
	public KafkaEventListener getEventListener() {
		return listener;
	}

	@Override
	public Response<Object> init(KafkaEventListener eventListener) {
		Response<Object> response = new Response<>();
		this.listener = eventListener;

		if (!licenseBean.isKafkaEventsListener()) {
			serverEventCreator.startTaskFailEvent(listener, Msg.getMsg(NO_LICENSE_MSG));
			response.addMessage(Message.createKeyMsg(Response.MessageType.error, NO_LICENSE_MSG));
			return response;
		}

		// The interval is read in milliseconds and bounds each poll call, which in turn bounds how
		// long the consumer is kept open per loop pass.
		pollInterval = Duration.ofMillis(configuration.getIntProperty(POLL_INTERVAL_KEY));
		kafkaProperties = loadConnectionProperties();
		// A null result means loading failed and a fail event was already raised inside
		// loadConnectionProperties, so no poller is started.
		if (kafkaProperties != null) {
			startPolling();
		} else {
			response.addMessage(Message.createKeyMsg(Response.MessageType.error, CONNECTION_CONFIG_MSG));
		}

		return response;
	}

	/**
	 * Runs the poller on the shared pool; it does nothing after destroy, so a restart cannot
	 * revive a destroyed producer.
	 */
	public void startPolling() {
		if (!destroyed) {
			poller = new PollingTask();
			threadPool.execute(poller);
		}
	}

	@Override
	public Response<Object> destroy() {
		Response<Object> response = new Response<>();
		// Held under the same lock the poller takes before publishing, so an event is either
		// published before destroy or not at all.
		synchronized (lock) {
			if (!destroyed) {
				destroyed = true;
				// Interrupts a blocked poll with a WakeupException. If init stopped before
				// startPolling, there is no poller to wake.
				if (poller != null) {
					poller.wakeup();
				}
				response.addMessage(Message.createKeyMsg(Response.MessageType.info, DESTROY_INFO_MSG));
			}
		}
		return response;
	}

	/**
	 * One subscription per loop pass: subscribe, poll once, and close the consumer in finally, so
	 * each pass reconnects and rechecks the topic partition counts.
	 */
	private class PollingTask implements Runnable {
		private KafkaConsumer<byte[], byte[]> consumer;

		@Override
		public void run() {

			while (!KafkaEventProducer.this.destroyed) {
				try {
					// No topics or a subscribe failure tears the listener down rather than
					// retrying.
					if (!subscribeConsumer()) {
						lifecycleAware.destroy(listener);
						return;
					}
					// Destroy may have come in while subscribing, when there was no consumer yet
					// for wakeup to reach.
					if (destroyed) {
						return;
					}
					// Consumer is subscribed, listener is active
					serverEventCreator.startTaskSuccessEvent(listener, false);
					ConsumerRecords<byte[], byte[]> records = consumer.poll(pollInterval);
					synchronized(lock) {
						// Re-check the destroy flag right before the event is generated
						if (records.count() > 0 && !destroyed) {
							// Closed before publishing so the group membership is released before
							// the event handling starts.
							closeConsumer();
							publishEvent();
							serverEventCreator.startTaskSuccessEvent(listener, true);
							return;
						}
					}
				} catch ( WakeupException e ) {
					// ignoring exception, poller will be destroyed if wakeup is called
				} catch (Throwable t) {
					serverEventCreator.startTaskFailEvent(listener, Msg.getMsg(CONSUMER_POLLING_FAILED_MSG, ExceptionUtils.getMessage(t)));
					closeConsumer();
					lifecycleAware.destroy(listener);
					return;
				} finally {
					// Also runs after the early returns; closeConsumer nulls the field, so
					// repeated calls are harmless.
					closeConsumer();
				}
			}

		}

		/**
		 * Returns false, after raising a fail event, when topics cannot be listed, none match, or
		 * the consumer cannot subscribe.
		 */
		private boolean subscribeConsumer() {
			Map<String, Integer> topicPartitionCounts;
			final ClassLoader origCL = Thread.currentThread().getContextClassLoader();
			try {
				// The Kafka clients load pluggable classes through the context class loader; the
				// server loader would not see them. The original loader is restored in finally.
				Thread.currentThread().setContextClassLoader(KafkaAdminClient.class.getClassLoader());
				topicPartitionCounts = fetchTopicPartitionCounts();
				if (topicPartitionCounts == null) {
					return false;
				}
				if (topicPartitionCounts.size() == 0) {
					serverEventCreator.startTaskFailEvent(listener, Msg.getMsg(NO_MATCHING_TOPIC_MSG));
					return false;
				}
				try {
					this.consumer = new KafkaConsumer<byte[], byte[]>(kafkaProperties, new ByteArrayDeserializer(), new ByteArrayDeserializer());
					consumer.subscribe(topicPartitionCounts.keySet(), new RebalanceListener(topicPartitionCounts));
					return true;
				} catch (Exception e1) {
					serverEventCreator.startTaskFailEvent(listener, Msg.getMsg(CONSUMER_SUBSCRIBE_ERR_MSG, ExceptionUtils.getMessage(e1)));
					return false;
				}
			} finally {
				Thread.currentThread().setContextClassLoader(origCL);
			}
		}

		private void closeConsumer() {
			if (consumer != null) {
				try {
					consumer.unsubscribe();
					consumer.close();
				} catch (Exception e) {
					serverEventCreator.startTaskFailEvent(listener, Msg.getMsg(ADMIN_CONNECT_ERR_MSG, ExceptionUtils.getMessage(e)));
				}
				consumer = null;
			}
		}

		public void wakeup() {
			// Copied to a local because the polling thread may null the field between the check
			// and the call.
			KafkaConsumer<byte[], byte[]> localConsumer = consumer;
			if (localConsumer != null) {
				try {
					localConsumer.wakeup();
				} catch (Exception e) {
					LOG.warn("Kafka consumer wakeup failed.", e);
				}
			}
		}
	}

	/**
	 * Exactly one of the two topic properties is filled; the other is set to an empty string so
	 * handlers always find both keys.
	 */
	private void publishEvent() {
		ProducerEventCallback callback = new ProducerEventCallback(this);
		Properties eventProperties = new Properties();
		if (!listener.getTopicRegexp()) {
			eventProperties.setProperty("EVENT_KAFKA_TOPICS",
					propertyResolverHelper.resolvePlaceholders(listener.getTopicNames()));
			eventProperties.setProperty("EVENT_KAFKA_TOPICS_PATTERN", "");
		} else {
			eventProperties.setProperty("EVENT_KAFKA_TOPICS_PATTERN",
					propertyResolverHelper.resolvePlaceholders(listener.getTopicNames()));
			eventProperties.setProperty("EVENT_KAFKA_TOPICS", "");
		}
		eventProperties.setProperty("EVENT_KAFKA_GROUP",
				propertyResolverHelper.resolvePlaceholders(listener.getGroupName()));

		final KafkaEvent event = new KafkaEvent(listener, eventProperties);
		event.setUser(listener.getOwner());
		event.addListener(callback);
		serverEventNotificator.notifyListeners(event);
	}

	/**
	 * Detects another consumer in the same group. A partial assignment means the partitions are
	 * shared, so the listener is failed and destroyed.
	 */
	private class RebalanceListener implements ConsumerRebalanceListener {
		private Map<String, Integer> topicCounts;

		public RebalanceListener(Map<String, Integer> topicCounts) {
			this.topicCounts = topicCounts;
		}

		@Override
		public void onPartitionsRevoked(Collection<TopicPartition> partitions) {
			// Nothing to do here
		}

		@Override
		public void onPartitionsAssigned(Collection<TopicPartition> partitions) {
			// Example: topic A has 3 partitions in the expected map; being assigned only A-0 and
			// A-1 gives {A=2}, which does not match.
			if (!topicCountsMatch(topicCounts, countPartitionsByTopic(partitions))) {
				serverEventCreator.startTaskFailEvent(listener, Msg.getMsg(CONCURRENT_SUBSCRIPTION_MSG));
				lifecycleAware.destroy(listener);
			}
		}
	}

	/**
	 * Counts assigned partitions per topic, e.g., B-0 gives {A=2, B=1}.
	 */
	private Map<String, Integer> countPartitionsByTopic(Collection<TopicPartition> partitions) {
		Map<String, Integer> partitionCounts = new HashMap<>();
		for (TopicPartition part : partitions) {
			if (!partitionCounts.containsKey(part.topic())) {
				partitionCounts.put(part.topic(), 1);
			} else {
				int currentCount = partitionCounts.get(part.topic());
				partitionCounts.put(part.topic(), ++currentCount);
			}
		}
		return partitionCounts;
	}

	/**
	 * True only when both maps hold the same topics with equal counts.
	 */
	private boolean topicCountsMatch(Map<String, Integer> a, Map<String, Integer> b) {
		if (a.keySet().size() != b.keySet().size()) {
			return false;
		}
		for (Map.Entry<String, Integer> dataA : a.entrySet()) {
			if (!b.containsKey(dataA.getKey())) {
				return false;
			}
			if (!b.get(dataA.getKey()).equals(dataA.getValue())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns null on any failure, after raising the matching fail event. An empty connection id
	 * means the connection is read from a properties file in the sandbox; otherwise it is looked
	 * up by id in a graph file.
	 */
	private Properties loadConnectionProperties() {
		Properties connectionProperties = null;
		final String sandboxCode = listener.getSandboxCode();
		final Sandbox sandbox = listener.getSandbox();
		final String connectionFile = listener.getConnectionFile();
		if (StringUtils.isEmpty(listener.getConnectionId())) { // connection from external file
			try (InputStream connectionInputStream = sandboxManager.getFileContent(listener.getOwner(), sandboxCode, connectionFile).getInputStream()) {
				Properties connProperties = new Properties();
				connProperties.load(connectionInputStream);
				// The id is derived from the listener name.
				connProperties.setProperty("id", StringUtils.normalizeName(listener.getName()));
				resolveProperties(connProperties);

				IConnection connection = ConnectionFactory.createConnection(null, KAFKA_TYPE, connProperties);
				if (connection instanceof IConnection2) {
					connectionProperties = ((IConnection2) connection).getConfiguration(IConnection2.Operation.READ);
				} else {
					throw new IllegalStateException("KafkaConnection is not instance of IConnection2 class.");
				}
			} catch (Exception e) {
				serverEventCreator.startTaskFailEvent(listener, Msg.getMsg(EXTERNAL_CONN_ERR_MSG, ExceptionUtils.getMessage(e)));
			}
		} else { // internal connection
			try {
				final TransformationGraph g = transformationGraphManager.loadGraphForUser(listener.getOwner(), sandbox, connectionFile);
				for (@SuppressWarnings("unchecked")
				Iterator<String> connections = g.getConnections(); connections.hasNext();) {
					IConnection connection = g.getConnection(connections.next());
					// If several connections share the id, the last match wins.
					if (connection.getId().equals(listener.getConnectionId()) && connection instanceof IConnection2) {
						connectionProperties = ((IConnection2) connection).getConfiguration(IConnection2.Operation.READ);
					}
				}
				if (connectionProperties == null) {
					throw new Exception(Msg.getMsg(INTERNAL_CONN_NOT_FOUND_MSG, listener.getConnectionId(), sandbox, connectionFile));
				}
			} catch (Exception e) {
				serverEventCreator.startTaskFailEvent(listener, Msg.getMsg(INTERNAL_CONN_ERR_MSG, ExceptionUtils.getMessage(e)));
			}
		}
		if (connectionProperties != null) {
			// Auto commit is off so polling never moves the group offset; without auto topic
			// creation, missing topics are not created by the consumer.
			connectionProperties.setProperty("enable.auto.commit", "false");
			connectionProperties.setProperty("allow.auto.create.topics", "false");
			connectionProperties.setProperty("group.id", propertyResolverHelper.resolvePlaceholders(listener.getGroupName()));
		}
		return connectionProperties;
	}

	/**
	 * Resolves property references against workspace.prm, merged with the listener parameters file
	 * when one is given and differs from it.
	 */
	private void resolveProperties(Properties properties) throws MalformedURLException, XMLConfigurationException {
		final GraphRuntimeContext grc = new GraphRuntimeContext();
		final URL sandboxUrl = SandboxUrlUtils.getSandboxUrl(listener.getSandboxCode());
		grc.setContextURL(sandboxUrl);
		final TransformationGraphXMLReaderWriter xmlReaderWriter = new TransformationGraphXMLReaderWriter(grc);
		final GraphParameters workspaceProperties = xmlReaderWriter.readGraphParameters("workspace.prm");
		if (!StringUtils.isEmpty(listener.getParametersFile()) && !listener.getParametersFile().equals("workspace.prm")) {
			final String parametersFile = listener.getParametersFile();
			final GraphParameters eventProperties = xmlReaderWriter.readGraphParameters(parametersFile);
			workspaceProperties.addGraphParameters(eventProperties.getAllGraphParameters());
		}
		new PropertyRefResolver(workspaceProperties).resolveAll(properties);
	}

	/**
	 * Maps each wanted topic to its partition count. Returns null after raising a fail event on
	 * error; an empty map means the regex matched nothing.
	 */
	private Map<String, Integer> fetchTopicPartitionCounts() {
		Admin adminClient = null;
		Set<String> topicsSet;
		Map<String, Integer> topicsPartitionCounts = null;
		try {
			adminClient = Admin.create(kafkaProperties);
			topicsSet = adminClient.listTopics().names().get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
			if (topicsSet != null) {
				topicsPartitionCounts = new HashMap<>();
				if (listener.getTopicRegexp()) {
					final Pattern myPattern = Pattern.compile(propertyResolverHelper.resolvePlaceholders(listener.getTopicNames()));
					for (String topicName: topicsSet) {
						if (myPattern.matcher(topicName).matches()) {
							// Zero is only a placeholder until describeTopics fills in the real
							// count.
							topicsPartitionCounts.put(topicName, 0);
						}
					}
				} else {
					// Listed names are not checked against the broker listing; an unknown name
					// makes describeTopics fail with UnknownTopicOrPartitionException.
					for (String topicName: listener.getTopicNamesList()) {
						String resolved = propertyResolverHelper.resolvePlaceholders(topicName);
						topicsPartitionCounts.put(resolved,0);
					}
				}
				DescribeTopicsResult d = adminClient.describeTopics(topicsPartitionCounts.keySet());
				Map<String, TopicDescription> tds = d.all().get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
				for (Map.Entry<String, TopicDescription> e : tds.entrySet()) {
					topicsPartitionCounts.put(e.getKey(), e.getValue().partitions().size());
				}
			}
		} catch (Exception e) {
			if (ExceptionUtils.instanceOfRecursive(e, UnknownTopicOrPartitionException.class)) {
				serverEventCreator.startTaskFailEvent(listener, Msg.getMsg(NO_MATCHING_TOPIC_MSG));
			} else {
				serverEventCreator.startTaskFailEvent(listener, Msg.getMsg(ADMIN_CONNECT_ERR_MSG, ExceptionUtils.getMessage(e)));
			}
			return null;
		} finally {
			if (adminClient != null) {
				adminClient.close();
			}
		}
		return topicsPartitionCounts;
	}

	@Resource
	public void setConfiguration(ServerConfiguration configuration) {
		this.configuration = configuration;
	}

	@Resource
	public void setSandboxManager(SandboxManager2 sandboxService) {
		this.sandboxManager = sandboxService;
	}

	@Resource
	public void setTransformationGraphManager(TransformationGraphLoader transformationGraphManager) {
		this.transformationGraphManager = transformationGraphManager;
	}

	@Resource
	public void setKafkaEventListenerLifecycleAware(KafkaEventListenerLifecycleAware lifecycleAware) {
		this.lifecycleAware = lifecycleAware;
	}

	@Resource(name = "threadPool")
	public void setThreadPool(TaskExecutor threadPool) {
		this.threadPool = threadPool;
	}

	@Resource
	public void setPropertyResolverHelper(PropertyResolverHelper propertyResolverHelper) {
		this.propertyResolverHelper = propertyResolverHelper;
	}
}
