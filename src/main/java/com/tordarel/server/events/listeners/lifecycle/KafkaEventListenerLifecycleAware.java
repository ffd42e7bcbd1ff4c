/*
 * Lifecycle handling for Kafka listeners. Any cluster node may run them by default, and producers
 * come from a named bean. On update and delete the running producer for the listener id is
 * destroyed before the inherited handling runs.
 */
package com.tordarel.server.events.listeners.lifecycle;

import com.tordarel.server.events.producers.KafkaEventProducer;
import com.tordarel.server.events.producers.EventProducer;
import com.tordarel.server.persistent.KafkaEventListener;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.ArrayList;
import java.util.List;

public class KafkaEventListenerLifecycleAware extends NodeDependentEventListenerLifecycleAware<KafkaEventListener> {
	
	@Override
	List<KafkaEventListener> getListeners() {
		return new ArrayList<KafkaEventListener>(cache.getKafkaEventListeners());
	}

	@Override
	protected void resetListenersCache(boolean distributed) {
		super.resetListenersCache(distributed);
		cache.resetKafkaEventListenersCache(true);
	}
	
	@Override
	public Response<Object> updated(KafkaEventListener item) {
		// Destroys the running producer first, so the inherited update flow starts from a stopped
		// producer.
		destroyProducer(item.getId());
		return super.updated(item);
	}
	
	@Override
	public Response<Object> deleted(KafkaEventListener item) {
		destroyProducer(item.getId());
		return super.deleted(item);
	}
	
	@Override
	protected DefaultDistributionType getDefaultDistributionType() {
		return DefaultDistributionType.ANY_CLUSTER_NODE;
	}
	
	@Override
	EventProducer<KafkaEventListener> createEventProducer() {
		return (KafkaEventProducer) applicationContext.getBean("kafkaEventProducer");
	}
	
	private void destroyProducer(long listenerId) {
		// Looks up the producer by listener id; when none is registered for that id, nothing is
		// destroyed.
		KafkaEventProducer producer = (KafkaEventProducer) eventProducers.get(listenerId);
		if (producer != null) {
			producer.destroy();
		}
	}
	
}
