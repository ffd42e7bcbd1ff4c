package com.tordarel.server.cluster.nodeapi;

import com.tordarel.server.cluster.ClusterConnector;
import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.facade.api.resp.NodeInfo;
import com.tordarel.server.security.SecurityService;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.annotation.Resource;

/**
 * Dispatches actions to cluster nodes and provides their results as futures.
 * 
 */
public class NodeTaskDispatcher {
	
	private ExecutorService executorService;
	private ClusterInfoGatherer clusterInfoGatherer;
	private ClusterConnector clusterConnector;
	private ClusterNodeApi clusterNodeApi;
	private SecurityService security;
	
	/**
	 * Dispatches an action to be executed on given nodes.
	 * 
	 * @param action action to be executed
	 * @param nodeIds ids of nodes to dispatch the action to
	 * @return a map from execution node ids to action results
	 */
	public <T> Map<String, Future<T>> dispatchTo(final NodeAction<T> action, Collection<String> nodeIds) {
		return dispatch(action, new CollectionNodeFilter(nodeIds));
	}
	
	/**
	 * Dispatches an action to be executed on nodes accepted by the filter.
	 * 
	 * @param action action to be executed
	 * @param filter a filter determining which nodes should perform the action
	 * @return a map from execution node ids to action results
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <T> Map<String, Future<T>> dispatch(NodeAction<T> action, NodeFilter filter) {
		// This Response is created and discarded; it has no effect on the dispatch result.
		new Response().setBean(new ArrayList<>());
		
		List<String> nodeIds = new ArrayList<>();
		// Only nodes reported by clusterInfoGatherer are considered, so ids in the filter that are
		// not known nodes are silently dropped.
		for (NodeInfo nodeInfo : clusterInfoGatherer.getNodesInfoList()) {
			final String nodeId = nodeInfo.getNodeId();
			if (filter.accepts(nodeId)) {
				nodeIds.add(nodeId);
			}
		}
		// With no accepted node no task is submitted and an immutable empty map is returned.
		if (nodeIds.isEmpty()) {
			return Collections.emptyMap();
		}
		return dispatchToNodes(action, nodeIds);
	}
	
	private <T> Map<String, Future<T>> dispatchToNodes(final NodeAction<T> action, List<String> nodeIds) {
		// One future per node id; failures surface only when the caller calls Future.get.
		Map<String, Future<T>> result = new HashMap<String, Future<T>>(nodeIds.size());
		
		for (final String nodeId : nodeIds) {
			Future<T> answer = executorService.submit(new Callable<T>() {
				@Override
				public T call() throws Exception {
					// The node API, token and action all run on the pool thread, so lookup and
					// token errors also end up inside the future.
					ClusterNodeApi nodeApi = getNodeApi(nodeId);
					// A fresh token is generated per node and per dispatch.
					String token = security.generateNodeToken(nodeId);
					return action.doAction(nodeApi, token, nodeId);
				}	
			});
			
			result.put(nodeId, answer);
		}
		
		return result;
	}

	
	private ClusterNodeApi getNodeApi(String nodeId) {
		if (nodeId.equals(clusterInfoGatherer.getNodeId())) {
			// the local node is served directly, not through the cluster connector
			return clusterNodeApi;
		}
		
		return clusterConnector.getClusterNodeApi(nodeId);
	}

	@Resource(name="threadPool")
	public void setExecutorService(ExecutorService executorService) {
		this.executorService = executorService;
	}
	
	@Resource
	public void setSecurity(SecurityService security) {
		this.security = security;
	}
	
	@Resource
	public void setClusterNodeApi(ClusterNodeApi clusterNodeApi) {
		this.clusterNodeApi = clusterNodeApi;
	}
	
	@Resource
	public void setClusterConnector(ClusterConnector clusterConnector) {
		this.clusterConnector = clusterConnector;
	}
	
	@Resource
	public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
		this.clusterInfoGatherer = clusterInfoGatherer;
	}
	
	
	/**
	 * Interface representing action invoked on node through clusterNodeApi remote interface.
	 */
	public interface NodeAction<T> {
		public T doAction(ClusterNodeApi stub, String nodeToken, String nodeId);
	}	
	
	/**
	 * Represents dispatch directives in method {@link NodeTaskDispatcher#dispatch(NodeAction, NodeFilter) dispatch}
	 *
	 */
	public interface NodeFilter {
		public boolean accepts(String nodeId);
	}
	
	/**
	 * Relies on the given collection's contains, so a Set avoids linear lookups for many ids.
	 */
	public static class CollectionNodeFilter implements NodeFilter {
		private final Collection<String> nodeIds;
		public CollectionNodeFilter(Collection<String> nodeIds) {
			this.nodeIds = nodeIds;
		}

		@Override
		public boolean accepts(String nodeId) {
			return nodeIds.contains(nodeId);
		}
		
	}
	
	/**
	 * Accepts all node ids.
	 */
	public final static NodeFilter ALL_NODES = new NodeFilter() {
		@Override
		public boolean accepts(String nodeId) {
			return true;
		}
	};
	
}
