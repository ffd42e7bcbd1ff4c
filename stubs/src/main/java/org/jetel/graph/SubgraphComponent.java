// Stand-in for the ETL engine's component that runs a subgraph (.sgrf): the referenced job runs as a child job through
// the authority proxy and the component ends with the child's result.
package org.jetel.graph;

import org.jetel.exception.JetelRuntimeException;
import org.jetel.graph.runtime.GraphRuntimeContext;
import org.jetel.graph.runtime.IAuthorityProxy;

public class SubgraphComponent extends Node {

	public static final String COMPONENT_TYPE = "SUBGRAPH";
	public static final String SUBGRAPH_URL_ATTRIBUTE = "jobURL";

	private volatile long childRunId = -1;

	public SubgraphComponent(String id) {
		super(id);
		setType(COMPONENT_TYPE);
	}

	public String getSubgraphUrl() {
		return getAttributes().getProperty(SUBGRAPH_URL_ATTRIBUTE);
	}

	public long getChildRunId() {
		return childRunId;
	}

	@Override
	protected Result execute() throws Exception {
		String url = getSubgraphUrl();
		if (url == null || url.trim().isEmpty()) {
			throw new JetelRuntimeException("Subgraph component " + getId() + " has no " + SUBGRAPH_URL_ATTRIBUTE);
		}
		IAuthorityProxy proxy = getGraph().getAuthorityProxy();
		if (proxy == null) {
			throw new JetelRuntimeException("Subgraph component " + getId() + " cannot run its subgraph: no authority proxy");
		}
		GraphRuntimeContext parentContext = getGraph().getRuntimeContext();
		GraphRuntimeContext childContext = parentContext == null ? new GraphRuntimeContext() : parentContext.createCopy();
		childContext.setJobUrl(getGraph().getGraphParameters().resolve(url.trim(), null));
		childContext.setJobType(JobType.SUBGRAPH);
		childContext.setParentSubgraphComponentId(getId());
		IAuthorityProxy.RunStatus status = proxy.executeGraphSync(childContext.getJobUrl(), childContext, null);
		childRunId = status.runId;
		if (status.status == Result.ERROR) {
			throw new JetelRuntimeException("Subgraph " + url + " failed: " + status.errMessage);
		}
		return status.status == null || !status.status.isStop() ? Result.ERROR : status.status;
	}
}
