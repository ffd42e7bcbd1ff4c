/*
 * Carries the parameters for viewing records at one component of a graph. DebugOptions holds the
 * sandbox, graph path, record window, filter and graph replacement; this class adds the component
 * ID, record metadata and an optional node ID. The component ID is fixed at construction, while
 * the node ID is filled in later through its setter.
 */
package com.tordarel.server.facade.api.commands;

import com.tordarel.server.persistent.Sandbox;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.util.string.StringUtils;

public final class ViewDataOptions extends DebugOptions {
	
	/**
	 * Final, so only the constructor sets it and the same component is reported by both string
	 * forms.
	 */
	private final String componentID;
	/**
	 * Not a constructor argument; stays null until setNodeId is called.
	 */
	private String nodeId;
	private DataRecordMetadata metadata;

	/**
	 * The first six values go straight to DebugOptions, and nodeId is left unset.
	 */
	public ViewDataOptions(Sandbox sandbox, String graphPath, String componentID, DataRecordMetadata metadata, int startRecord, int recordCount, String filterExpression, String graphReplacement) {
		super(sandbox, graphPath, startRecord, recordCount, filterExpression, graphReplacement);
		this.componentID = componentID;
		this.metadata = metadata;
	}

	public String getComponentID() {
		return componentID;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public DataRecordMetadata getMetadata() {
		return metadata;
	}
	
	/**
	 * Builds a short bracketed summary that leaves out nodeId. The filter and graph replacement
	 * appear only when non-empty, and the replacement is shown as a fixed marker instead of its
	 * content; metadata is printed through its own toString.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("[sandbox:");
		builder.append(getSandbox().getCode());
		builder.append(" graph:");
		builder.append(getGraphPath());
		builder.append(" componentID:");
		builder.append(getComponentID());
		builder.append(" startRecod:");
		builder.append(getStartRecord());
		builder.append(" recordCount:");
		builder.append(getRecordCount());
		if (! StringUtils.isEmpty(getFilterExpression()) ) {
			builder.append(" filterExpression:");
			builder.append(getFilterExpression());
		}
		if (! StringUtils.isEmpty(getGraphReplacement()) ) {
			builder.append(" graphReplacement: <obfuscated_xml>");
		}
		builder.append(" metadata:");
		builder.append(getMetadata());

		builder.append("]");
		return builder.toString();
	}
	
	/**
	 * Appends componentID and nodeId to the parent's full description through ToStringBuilder, so
	 * this form includes nodeId but not metadata.
	 */
	@Override
	public String toStringComplete() {
		return new ToStringBuilder(this).appendSuper(super.toStringComplete())
				.append("componentID", componentID)
				.append("nodeId", nodeId)
				.toString();
	}
}
