package com.tordarel.server.worker.commons.debug;

import java.io.Serializable;

import org.jetel.metadata.DataRecordMetadata;

/**
 * What a mini graph is made of and what it shows: the job, the viewed component, the filter, the
 * first record and the generator building the graph.
 */
public class MiniGraphOptions implements Serializable {

	/**
	 * The generator is stored as a field, so serializing the options serializes it too;
	 * MiniGraphGenerator extends Serializable.
	 */
	private static final long serialVersionUID = 4460311427446180155L;

	/** URL (sandbox path) of the job the mini graph is made of */
	private String jobUrl;

	/** XML of the job when it is given directly instead of the URL */
	private String jobSource;

	/** cluster node the viewed component runs on */
	private String clusterNodeId;

	/** ID of the viewed component */
	private String componentId;

	/** CTL expression filtering the viewed records, blank for none */
	private String filterExpression;

	/** metadata of the viewed records, null for the metadata of the first output port */
	private DataRecordMetadata metadata;

	/** number of the first record shown, from 1; 0 shows from the first record */
	private int startRecord;

	/** builder of the mini graph */
	private MiniGraphGenerator graphGenerator;

	public String getJobUrl() {
		return jobUrl;
	}

	public void setJobUrl(String jobUrl) {
		this.jobUrl = jobUrl;
	}

	public String getJobSource() {
		return jobSource;
	}

	public void setJobSource(String jobSource) {
		this.jobSource = jobSource;
	}

	public String getClusterNodeId() {
		return clusterNodeId;
	}

	public void setClusterNodeId(String clusterNodeId) {
		this.clusterNodeId = clusterNodeId;
	}

	public String getComponentId() {
		return componentId;
	}

	public void setComponentId(String componentId) {
		this.componentId = componentId;
	}

	public String getFilterExpression() {
		return filterExpression;
	}

	public void setFilterExpression(String filterExpression) {
		this.filterExpression = filterExpression;
	}

	public DataRecordMetadata getMetadata() {
		return metadata;
	}

	public void setMetadata(DataRecordMetadata metadata) {
		this.metadata = metadata;
	}

	/**
	 * Both 0 and 1 start at the first record.
	 */
	public int getStartRecord() {
		return startRecord;
	}

	public void setStartRecord(int startRecord) {
		this.startRecord = startRecord;
	}

	public MiniGraphGenerator getGraphGenerator() {
		return graphGenerator;
	}

	public void setGraphGenerator(MiniGraphGenerator graphGenerator) {
		this.graphGenerator = graphGenerator;
	}

	@Override
	public String toString() {
		// Leaves out the job source, metadata and generator; the filter is shown only when it is
		// not null.
		return "MiniGraphOptions[job=" + jobUrl + ", component=" + componentId + ", node=" + clusterNodeId + ", start=" + startRecord
				+ (filterExpression != null ? ", filter=" + filterExpression : "") + "]";
	}
}
