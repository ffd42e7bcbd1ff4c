/*
 * Builds SSL connector health for the admin GUI by comparing each stored SSL configuration with
 * the connector states reported by cluster nodes. Configurations come from the server facade and
 * node states come from the request-scope overview bean; both are loaded lazily on first use and
 * then cached in fields. The per-configuration health map and the per-group error counts are
 * cached the same way. A configuration's health gathers the enable or disable response messages,
 * or a generic different-state message, from every node whose running state disagrees with the
 * configuration's enabled flag. Nothing here clears the caches, so values stay fixed for the life
 * of the bean instance.
 */
package com.tordarel.server.web.gui;

import com.tordarel.server.dataservice.security.SslConfigurationStatus;
import com.tordarel.server.dataservice.security.SslConnectorHealth;
import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.facade.api.resp.NodeInfoHolder;
import com.tordarel.server.facade.api.resp.NodeSslConnectorsStateInfo;
import com.tordarel.server.persistent.SslConfiguration;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

public class SslConnectorMonitor {
	
	private static String validationErrorKey = "MSG_SSL_CONNECTOR_VALIDATION_ERROR";
	/**
	 * Message key added for each disagreeing node that has no response messages of its own; it
	 * takes the configuration name as its only parameter.
	 */
	private static String differentStateKey = "MSG_SSL_CONNECTOR_VALIDATION_DIFFERENT_STATE";
	
	private ServerFacade serverFacade;
	private LoginController loginController;
	private AdminOverviewBean requestScopeController;
	private Map<Long, SslConfiguration> sslConfigurations;
	private List<NodeSslConnectorsStateInfo> clusterNodeInfos;
	/**
	 * Cache of error counts keyed by group; once an entry is stored, it is returned unchanged on
	 * later calls.
	 */
	private Map<String, Integer> errorCounts = new HashMap<String, Integer>();
	private Map<Long, SslConnectorHealth> connectorsHealth;
	
	/**
	 * Returns at most one entry per node: the connector whose status getLastUpdated value equals
	 * configId. Nodes without that connector are absent from the list. The per-node map is keyed
	 * by that same value, so the break only ends the scan early.
	 */
	public List<NodeSslConnectorInfo> getConnectorsStausInfo(long configId) {
		List<NodeSslConnectorInfo> connectorNodeInfos = new ArrayList<NodeSslConnectorInfo>();
		
		for (NodeSslConnectorsStateInfo nodeInfo : getClusterNodeInfos()) {
			for (NodeSslConnectorInfo info : nodeInfo.getSslConnectorInfos().values()) {
				if (info.getSslConnectorInfo().getLastUpdated() == configId) {
					connectorNodeInfos.add(info);
					break;
				}
			}
		}
		
		return connectorNodeInfos;
	}
	
	/**
	 * Retrieve SslConnectorHealth for <code>configId</code>, or null if there is none.
	 */
	public SslConnectorHealth getSslConnectorHealth(Long configId) {
		
		return getConnectorsHealth().get(configId);

	}
	
	/**
	 * Count enabled SSL configurations whose health has messages; the result is cached per group.
	 */
	public int getSslConnectorErrorCount(String group) {
		// The group string only keys the cache; the count is the same computation for every group.
		// Example: with three enabled configurations, one of which has health messages, 1 is
		// stored for each group asked.
		if(errorCounts.get(group) == null) {
			int count = 0;
			for(SslConfiguration configuration : getSslConfigurations().values()) {
				SslConnectorHealth health = getConnectorsHealth().get(configuration.getId());
				// A disabled configuration never counts, even when its health has messages.
				if((health != null) && (health.getMessages()!=null) && (health.getMessages().size()>0) && configuration.isEnabled()) {
					count++;
				}
			}
			errorCounts.put(group, count);
		}
		
		return errorCounts.get(group);
	}
	
	private Message createValidationMessage(Map<Long, SslConfiguration> configurations, List<NodeSslConnectorsStateInfo> clusterNodeInfos) {
		
		// Returns an error message only when a source is null; otherwise it returns null, which
		// createConnectorHealth treats as passing.
		if (configurations == null || clusterNodeInfos == null) {
			return Message.createKeyMsg(Response.MessageType.error, validationErrorKey);
		}
		
		return null;
	}
	
	private List<Message> collectConnectorMessages(Long sslConfigurationId) {
		List<Message> messages = new ArrayList<Message>();
		
		SslConfiguration configuration = getSslConfigurations().get(sslConfigurationId);
		
		for (NodeSslConnectorsStateInfo nodeInfo : getClusterNodeInfos()) {
			// The configuration id is looked up in a map keyed by each status's getLastUpdated
			// value.
			NodeSslConnectorInfo connectorInfo = nodeInfo.getSslConnectorInfos().get(sslConfigurationId);
			// Skips nodes that lack this connector and nodes whose running state matches the
			// enabled flag. The id comes from getSslConfigurations keys via getConnectorsHealth,
			// so configuration is found.
			if (connectorInfo == null || configuration.isEnabled() == connectorInfo.getSslConnectorInfo().isRunning()) {
				continue;
			}
			
			// A running connector on a disabled configuration reports its disable attempt; a
			// stopped one on an enabled configuration reports its enable attempt. Example: enabled
			// true and isRunning false selects the enable response messages.
			List<Message> statusMessages = connectorInfo.getSslConnectorInfo().isRunning() ?
					connectorInfo.getSslConnectorInfo().getDisableResponse().getMessages() :
					connectorInfo.getSslConnectorInfo().getEnableResponse().getMessages();
			if (statusMessages != null && !statusMessages.isEmpty()) {
				messages.addAll(statusMessages);
				continue;
			}
			
			// Fallback so each disagreeing node adds at least one message; two such nodes with
			// empty responses give two identical different-state messages.
			Message diffMsg = Message.createKeyMsg(Response.MessageType.error, differentStateKey).addParam(configuration.getName());
			messages.add(diffMsg);
		}
		
		return messages;
	}
	
	public Map<Long, SslConnectorHealth> getConnectorsHealth() {
		// Built once from every configuration; each entry runs collectConnectorMessages over all
		// node infos.
		if (connectorsHealth == null) {
			connectorsHealth = new HashMap<Long, SslConnectorHealth>();
			
			for (SslConfiguration configuration : getSslConfigurations().values()) {
				connectorsHealth.put(configuration.getId(), createConnectorHealth(configuration.getId()));
			}
		}
		
		return connectorsHealth;
	}
	
	public Map<Long, SslConfiguration> getSslConfigurations() {
		if (sslConfigurations == null) {
			// Fetched with the current session token and indexed by id; when configurations share
			// an id, the last one in the list is kept.
			List<SslConfiguration> configurations = serverFacade.getSslConfigurations(loginController.getSessionToken());
			sslConfigurations = new HashMap<Long, SslConfiguration>(configurations.size());
			
			for (SslConfiguration configuration : configurations) {
				sslConfigurations.put(configuration.getId(), configuration);
			}
		}
		return sslConfigurations;
	}
	
	private SslConnectorHealth createConnectorHealth(Long sslConfigurationId) {
		SslConnectorHealth health = new SslConnectorHealth();
		
		Message validationMessage = createValidationMessage(getSslConfigurations(), getClusterNodeInfos());
		// A validation error replaces all per-node checks, so the health holds that single
		// message.
		if (validationMessage != null && validationMessage.getType().equals(Response.MessageType.error)) {
			health.addMessage(validationMessage);
			return health;
		}
		
		List<Message> messages = collectConnectorMessages(sslConfigurationId);
		health.addMessages(messages);
		
		return health;
	}
	
	private List<NodeSslConnectorsStateInfo> getClusterNodeInfos() {
		if (clusterNodeInfos == null) {
	
			// Nodes with no node info or no SSL status list are skipped, so they take part in no
			// comparison.
			List<NodeInfoHolder> holders = requestScopeController.getClusterInternalStatus().getClusterNodes();
			clusterNodeInfos = new ArrayList<NodeSslConnectorsStateInfo>(holders.size());
			
			for (NodeInfoHolder nodeHolder : holders) {
				if (nodeHolder.getNodeInfo() == null || nodeHolder.getNodeInfo().getSslConnectorsInfo() == null) {
					continue;
				}
				
				NodeSslConnectorsStateInfo nodeInfo = new NodeSslConnectorsStateInfo(nodeHolder.getNodeId());
				Map<Long, NodeSslConnectorInfo> connectorInfos = new HashMap<Long, NodeSslConnectorInfo>();
				
				for (SslConfigurationStatus ssl : nodeHolder.getNodeInfo().getSslConnectorsInfo()) {
					NodeSslConnectorInfo nodeSslConnectorInfo = new NodeSslConnectorInfo(ssl);
					nodeSslConnectorInfo.setNodeId(nodeHolder.getNodeId());
					
					// The name is copied only when a stored configuration matches; otherwise
					// connectorName stays null.
					if (getSslConfigurations() != null && getSslConfigurations().get(ssl.getLastUpdated()) != null) {
						nodeSslConnectorInfo.setName(getSslConfigurations().get(ssl.getLastUpdated()).getName());
					}
					// Keyed by getLastUpdated, so when two statuses on one node share a value,
					// only the later is kept.
					connectorInfos.put(ssl.getLastUpdated(), nodeSslConnectorInfo);
				}
				nodeInfo.setSslConnectorInfos(connectorInfos);
				clusterNodeInfos.add(nodeInfo);
			}
		}
		
		return clusterNodeInfos;
	}
	
	@Resource
	public void setLoginController(LoginController loginController) {
		this.loginController = loginController;
	}
	@Resource(name = "serverFacade")
	public void setServerFacade(ServerFacade serverFacade) {
		this.serverFacade = serverFacade;
	}
	
	@Resource
	public void setRequestScopeController(AdminOverviewBean requestScopeController) {
		this.requestScopeController = requestScopeController;
	}

}
