/*
 * Answers the cluster status request with plain text, one line per cluster node taken from the
 * server facade. The node list is sorted by node id first, so lines come in a stable order. Each
 * line holds node id, HTTP URL, system load average and the status with worker, separated by "|".
 * The operation takes no parameters.
 */
package com.tordarel.server.api.simplehttp;

import com.tordarel.server.facade.api.resp.NodeInfo;
import com.tordarel.server.facade.api.resp.NodeInfoHolder;

import cz.mathan.util.Strings;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.WebApplicationContext;

/**
 * Cluster status HTTP operation.
 * 
 */
public class ClusterStatusOperation extends AbstractOperation {

	public static final String CLUSTER_STATUS_NAME = "cluster_status";

	public ClusterStatusOperation(WebApplicationContext webContext) {
		super(webContext);
		// Empty array: the operation declares no parameters.
		this.paramDefinitions = new OperationParameter[0];
	}

	@Override
	public void handle(HttpServletRequest request, HttpServletResponse response, Map<String, Object> params, String sessionId) throws Exception {
		final List<NodeInfoHolder> clusterNodes = serverFacade.getClusterInternalStatus().getClusterNodes();
		// Sorts in place the list the facade returned, with null holders and null node ids first.
		Collections.sort(clusterNodes, NODE_ID_COMPARATOR);

		StringBuilder stringBuilder = new StringBuilder();
		for (NodeInfoHolder n : clusterNodes) {
			stringBuilder.append(n.getNodeId()).append("|");
			stringBuilder.append(n.getHttpUrl()).append("|");
			NodeInfo nodeInfo = n.getNodeInfo();
			// The load field stays empty when node info or its usage is missing, but the separator
			// below is still written, so every line keeps four fields, e.g. "n1|url||status".
			if(nodeInfo != null && nodeInfo.getSystemUsage() != null) {
				stringBuilder.append(nodeInfo.getSystemUsage().getSystemLoadAverage());
			}
			stringBuilder.append("|");
			stringBuilder.append(n.getNodeStatusWithWorker()).append("\n");
		}
		
		SimpleHttpServlet.createResponse(response, stringBuilder.toString());
	}

	
	@Override
	public String getName() {
		return CLUSTER_STATUS_NAME;
	}
	
	@Override
	public String getDescriptionKey() {
		return "operation.cluster_status.desc";
	}
	

	/**
	 * Null holders sort before non-null ones; otherwise node ids are compared with null ids first.
	 */
	private static final Comparator<NodeInfoHolder> NODE_ID_COMPARATOR = new Comparator<NodeInfoHolder>() {

		@Override
		public int compare(NodeInfoHolder o1, NodeInfoHolder o2) {
			if (o1 == null) {
				return o2 == null ? 0 : -1;
			} else {
				return o2 == null ? 1 : Strings.compareStringsNullsFirst(o1.getNodeId(), o2.getNodeId());
			}

		}
	};

}
