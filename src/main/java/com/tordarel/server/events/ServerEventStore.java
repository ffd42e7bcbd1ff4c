/*
 * Keeps the most recent listener task events seen on this node for each event listener, and merges
 * them across the cluster for display. As a ServerEventListener with no filter it receives server
 * events. storeEvent keeps only the ListenerTaskEvents whose source type is in
 * ListenerEventAggregator.notifiableSourceTypes, each in a bounded queue per listener. Reads
 * either copy the local queue or ask other nodes through ClusterProxy; both cluster collaborators
 * are injected through the @Resource setters.
 */
package com.tordarel.server.events;

import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.cluster.ClusterProxy;
import com.tordarel.server.events.types.ListenerTaskEvent;
import com.tordarel.server.facade.api.misc.IServerEvent;
import com.tordarel.server.facade.api.resp.NodeInfo;
import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Resource;

import org.apache.commons.collections4.queue.CircularFifoQueue;
import org.apache.log4j.Logger;

public class ServerEventStore implements ServerEventListener {

	public static final String BEAN_NAME = "serverEventStore";
	
	private static Logger log = Logger.getLogger(ServerEventStore.class);
	
	/**
	 * Caps both each per-listener queue and the merged cluster result list.
	 */
	private static final int MAX_EVENTS_PER_LISTENER = 40;
	
	private ClusterInfoGatherer clusterInfoGatherer;
	private ClusterProxy clusterProxy;
	/**
	 * A plain HashMap guarded by synchronizing on itself in every method that touches it. Each
	 * queue holds at most 40 events and drops its oldest event when it overflows.
	 */
	private final Map<AbstractEventListener, CircularFifoQueue<ListenerTaskEvent>> eventsByListener = new HashMap<>();
	
	/**
	 * Data transfer object for a listener task event annotated with a node id this event occurred on.
	 */
	public static class NodeDependentListenerTaskEvent {
		private final String nodeId;
		private final ListenerTaskEvent event;
		
		public NodeDependentListenerTaskEvent(String nodeId, ListenerTaskEvent event) {
			this.nodeId = nodeId;
			this.event = event;
		}

		public String getNodeId() {
			return nodeId;
		}

		public ListenerTaskEvent getEvent() {
			return event;
		}
	}

	@Override
	public NotificationFilter getNotificationFilter() {
		return null;
	}

	@Override
	public void notifyListener(IServerEvent event) {
		if(event instanceof ListenerTaskEvent) {
			storeEvent((ListenerTaskEvent)event);
		}
	}
	
	/**
	 * Served locally when nodeId matches the current node; otherwise the events are fetched from
	 * that node through ClusterProxy.
	 */
	public Response<List<ListenerTaskEvent>> getListenerEvents(String nodeId, AbstractEventListener listener) {
		if(clusterInfoGatherer.getCurrentNodeInfo().getNodeId().equals(nodeId)) {
			Response<List<ListenerTaskEvent>> response = new Response<>();
			response.setBean(getListenerEvents(listener));
			return response;
		}
		return clusterProxy.getListenerEvents(nodeId, listener);
	}
	
	/**
	 * Gathers the newest events for the given event listener from all cluster nodes.
	 */
	public Response<List<NodeDependentListenerTaskEvent>> getAllListenerEvents(AbstractEventListener listener) {
		Response<List<NodeDependentListenerTaskEvent>> allResponse = new Response<>();

		//First, we must gather all the events and sort them by date. Only then we can limit
		//the number of displayed events to prevent excessive amounts of events in case of
		//repeated jobs in a long-runnign cluster. 
		Map<Long, List<NodeDependentListenerTaskEvent>> timestampToListenerEventMap = new TreeMap<Long, List<NodeDependentListenerTaskEvent>>(Collections.reverseOrder());
		
		addEventsToMap(getListenerEvents(listener), timestampToListenerEventMap, clusterInfoGatherer.getNodeId());
		
		// The local node is skipped because its events were added above. Messages from remote
		// nodes are collected into the combined response, and a node whose response has no bean
		// adds no events.
		for(NodeInfo nodeInfo: clusterInfoGatherer.getNodesInfoList()) {
			if(clusterInfoGatherer.getNodeId().equals(nodeInfo.getNodeId())) {
				continue;
			}
			Response<List<ListenerTaskEvent>> singleNodeResponse = clusterProxy.getListenerEvents(nodeInfo.getNodeId(), listener);
			allResponse.addMessages(singleNodeResponse.getMessages());
			if(singleNodeResponse.getBean() != null) {
				addEventsToMap(singleNodeResponse.getBean(), timestampToListenerEventMap, nodeInfo.getNodeId());
			}
		}
		
		int events = 0;
		List<NodeDependentListenerTaskEvent> limitedResultList = new ArrayList<>();

		//Now we collect only the most recent events and add them to the result list. The events are already sorted by date. 
		outer:
		for(List<NodeDependentListenerTaskEvent> entries: timestampToListenerEventMap.values()) {
			for(NodeDependentListenerTaskEvent entry: entries) {
				// The post-increment counts every visited entry, so exactly 40 entries are kept:
				// at the 41st entry the check sees 40 and stops. For example, 50 merged events
				// yield the 40 newest, and events with the same timestamp keep node visiting
				// order, local first.
				if(events++ >= MAX_EVENTS_PER_LISTENER) {
					break outer;
				}
				limitedResultList.add(entry);
			}
		}
		
		allResponse.setBean(limitedResultList);
		
		return allResponse;
	}
	
	/**
	 * Events that share a timestamp, from one node or several, are grouped in one list so that
	 * none is lost to a key clash in the TreeMap.
	 */
	private void addEventsToMap(List<ListenerTaskEvent> listenerEvents, Map<Long, List<NodeDependentListenerTaskEvent>> resultMap, String nodeId) {
		for(ListenerTaskEvent event: listenerEvents) {
			List<NodeDependentListenerTaskEvent> nodeListenerEventsForTimestamp = resultMap.get(event.getTimestamp());
			if(nodeListenerEventsForTimestamp == null) {
				nodeListenerEventsForTimestamp = new ArrayList<>();
				resultMap.put(event.getTimestamp(), nodeListenerEventsForTimestamp);
			}
			
			nodeListenerEventsForTimestamp.add(new NodeDependentListenerTaskEvent(nodeId, event));
		}
	}
	
	/**
	 * Returns a copy taken under the lock so that callers can iterate without racing storeEvent;
	 * an unknown listener gives an empty immutable list.
	 */
	public List<ListenerTaskEvent> getListenerEvents(AbstractEventListener listener) {
		synchronized (eventsByListener) {
			CircularFifoQueue<ListenerTaskEvent> eventsForListener = eventsByListener.get(listener);
			if(eventsForListener == null) {
				return Collections.emptyList();
			}
			return new ArrayList<>(eventsForListener);
		}
	}
	
	public void removeListenerEvents(AbstractEventListener listener) {
		if(listener != null) {
			synchronized (eventsByListener) {
				eventsByListener.remove(listener);
			}
		}
	}
	
	/**
	 * The source type is checked before locking, so filtered events never create a queue.
	 */
	private void storeEvent(ListenerTaskEvent event) {
		AbstractEventListener listener = event.getEventSource();
		if(!ListenerEventAggregator.notifiableSourceTypes.contains(listener.getEventSourceType())) {
			return;
		}
		
		synchronized (eventsByListener) {
			CircularFifoQueue<ListenerTaskEvent> eventsForListener = eventsByListener.computeIfAbsent(listener, k -> new CircularFifoQueue<ListenerTaskEvent>(MAX_EVENTS_PER_LISTENER));
			
			eventsForListener.add(event);
		}
		if (log.isDebugEnabled()) {
			log.debug("Event stored: " + event);
		}
	}
	
	@Resource
	public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
		this.clusterInfoGatherer = clusterInfoGatherer;
	}
	
	@Resource
	public void setClusterProxy(ClusterProxy clusterProxy) {
		this.clusterProxy = clusterProxy;
	}
}
