package com.tordarel.server.utils;

import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.cluster.ClusterProxy;
import com.tordarel.server.cluster.nodeapi.ClusterNodeApi;
import com.tordarel.server.cluster.nodeapi.NodeTaskDispatcher;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.facade.api.resp.NodeInfo;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.Future;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.jetel.util.string.UnicodeBlanks;

/**
 * Convenience adapter class for an easy access to {@link PropertyResolver}.
 * 
 * @see PropertyResolver
 *
 */
public class PropertyResolverHelper {
	
	private static final Logger logger = Logger.getLogger(PropertyResolverHelper.class);
	
	public static final String BEAN_NAME = "propertyResolverHelper";
	
	private static final String placeholderPrefix = "${";
	
	private ServerConfiguration configuration;

	private ClusterInfoGatherer clusterInfoGatherer;
	
	private ClusterProxy clusterProxy;
	
	private NodeTaskDispatcher clusterDispatcher;
	
	private Map<String, String> additionalProperties;
	
	/**
	 * Resolves placeholders in the input string on the given nodes (all known nodes if ids is null)
	 * and returns the map of nodeId:resolved_input_string.
	 * @param ids
	 * @param input
	 * @return map of node id to resolved input, only for nodes that answered successfully
	 */
	public Map<String,String> resolvePlaceholdersOnNodes(List<String> ids, final String input) {
		// A null list means every node the cluster info gatherer knows. An empty list is kept as
		// it is, so no node is asked.
		List<String> workerList = ids;
		if (workerList == null) {
			workerList = new ArrayList<String>();
			for (NodeInfo nodeInfo : clusterInfoGatherer.getNodesInfoList()) {
				workerList.add(nodeInfo.getNodeId());
			}
		}
		// A TreeMap keeps the result, and the debug output below, ordered by node id.
		Map<String,String> resolved = new TreeMap<String, String>();

		Map<String, Future<Response<String>>> resultMap =
				clusterDispatcher.dispatchTo(new NodeTaskDispatcher.NodeAction<Response<String>>() {

					@Override
					public Response<String> doAction(ClusterNodeApi nodeApi, String selectedNodeId, String jwtToken) {
						Response<String> result;
						// Blank input, or input without "${", is not sent through the node API. It
						// is wrapped as a successful response, so such nodes still get an entry
						// holding the unchanged input.
						if (!UnicodeBlanks.isBlank(input) && input.contains(placeholderPrefix)) {
							result = nodeApi.resolvePlaceholders(selectedNodeId, input);
						} else {
							//returns an input string without placeholders
							result = new Response<String>(input);
						}
						return result;
					}
				}, workerList);

		// Each future is waited for in turn, with no timeout. A node that throws or answers not ok
		// is left out of the map; only a thrown exception is logged.
		for (Entry<String, Future<Response<String>>> e : resultMap.entrySet()) {
			try {
				Response<String> response = e.getValue().get();
				if (response.isOk()) {
					resolved.put(e.getKey(), response.getBean());
				}
			} catch (Exception ex) {
				logger.error("Could not resolve placeholder on node: " + e.getKey(), ex);
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("resolvePlaceholdersForNodes: input: " + input + ", output: " + resolved);
		}
		return resolved;

	}
	
	/**
	 * Resolves placeholders in the input string on the given node and returns the resolved input string.
	 * @param id
	 * @param input
	 * @return resolved input
	 */
	public String resolvePlaceholdersOnNode(String id, String input) {
		if (UnicodeBlanks.isBlank(input)) {
			return input;
		}

		if (!input.contains(placeholderPrefix)) {
			//no placeholders => return original input string
			return input;
		}
		
		String result;
		// The local node resolves in this process with the additional server properties only.
		// Other nodes are asked through the cluster proxy.
		if (Objects.equals(id, clusterInfoGatherer.getNodeId())) {
			//local node, resolve directly
			result = resolvePlaceholders(input);
		} else {
		
			result = clusterProxy.resolvePlaceholders(id, input).getBean();
		}
		if (logger.isDebugEnabled()) {
			logger.debug("resolvePlaceholdersForNode (node: " + id + "): input: " + input + ", output: " + result);
		}
		return result;
	}
	
	/**
    * Resolves placeholders using the additional Clover Server properties.
    *
    * @param text if text is null or blank it is returned without analysis
    * @return resolved text
    */
	public String resolvePlaceholders(String text) {
		if (UnicodeBlanks.isBlank(text)) {
			return text;
		}
		// A new resolver is built on every call; only the property map is cached.
		return new PropertyResolver(getAdditionalCloverServerProperties()).resolve(text);
	}
	
	/**
	 * Resolves placeholders using all server properties.
	 * 
	 * @param text if text is null or blank it is returned without analysis
	 * @return resolved text
	 */
	public String resolveAllPlaceholders(String text) {
		if (UnicodeBlanks.isBlank(text)) {
			return text;
		}
		// Unlike resolvePlaceholders, this uses every configured property, not just the listed
		// subset.
		Map<String, String> allProperties = configuration.getProperties();
		return new PropertyResolver(allProperties).resolve(text);
	}
	
	/**
	 * 
	 * @return the server properties listed in properties_resolver.placeholders.server_props_list_default, plus test.jobIdent
	 */
	public Map<String, String> getAdditionalCloverServerProperties() {
		// The map is built on first use and then reused, so later changes to the configuration are
		// not seen. A list "a, b" looks up "a" and "b". Names without a value are skipped.
		if (additionalProperties == null) {
			Map<String, String> properties = new HashMap<>();
			String propsList = configuration.getProperty("properties_resolver.placeholders.server_props_list_default");
			if (propsList != null) {
				for (String propertyName : propsList.split(",")) {
					propertyName = propertyName.trim();
					String value = configuration.getProperty(propertyName);
					if (value != null) {
						properties.put(propertyName, value);
					}
				}
			}
			// Put even when its value is null, so the key is always present.
			properties.put("test.jobIdent", configuration.getProperty("test.jobIdent"));
			additionalProperties = properties;
		}
		return Collections.unmodifiableMap(additionalProperties);
	}

	@Resource
	public void setClusterDispatcher(NodeTaskDispatcher clusterDispatcher) {
		this.clusterDispatcher = clusterDispatcher;
	}
	
	@Resource(name = "clusterInfoGatherer")
	public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
		this.clusterInfoGatherer = clusterInfoGatherer;
	}
	
	@Resource(name = "clusterProxy")
	public void setClusterProxy(ClusterProxy clusterProxy) {
		this.clusterProxy = clusterProxy;
	}
	
	@Resource(name = "configuration")
	public void setConfiguration(ServerConfiguration configuration) {
		this.configuration = configuration;
	}
}
