/*
 * Groups what a library exposes: data connectors and lists of subgraphs, graphs, jobflows, REST
 * jobs and metadata. The constructor starts every member empty, so Library's pass-through getters,
 * such as getDataConnectors().getSources(), work without null checks. Setters store whatever they
 * receive, including null, and getters return the stored list itself, so callers that change a
 * returned list change this object.
 */
package com.tordarel.server.library;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PublicInterface implements Serializable {

	private static final long serialVersionUID = 1L;

	private DataConnectors dataConnectors;
	private List<SubgraphInfo> subgraphs;
	private List<GraphInfo> graphs;
	private List<JobflowInfo> jobflows;
	private List<RestJobInfo> restJobs;
	private List<MetadataInfo> metadata;

	public PublicInterface() {
		this.dataConnectors = new DataConnectors();
		this.subgraphs = new ArrayList<>();
		this.graphs = new ArrayList<>();
		this.jobflows = new ArrayList<>();
		this.restJobs = new ArrayList<>();
		this.metadata = new ArrayList<>();
	}

	public List<RestJobInfo> getRestJobs() {
		return this.restJobs;
	}

	public void setRestJobs(List<RestJobInfo> restJobs) {
		this.restJobs = restJobs;
	}

	public List<SubgraphInfo> getSubgraphs() {
		return subgraphs;
	}

	public List<GraphInfo> getGraphs() {
		return graphs;
	}

	public List<JobflowInfo> getJobflows() {
		return jobflows;
	}

	public List<MetadataInfo> getMetadata() {
		return this.metadata;
	}

	public void setSubgraphs(List<SubgraphInfo> subgraphs) {
		this.subgraphs = subgraphs;
	}

	public void setGraphs(List<GraphInfo> graphs) {
		this.graphs = graphs;
	}

	public void setJobflows(List<JobflowInfo> jobflows) {
		this.jobflows = jobflows;
	}

	/**
	 * Assigns the given list directly, so later changes to it by the caller show up here.
	 */
	public void setMetadata(List<MetadataInfo> metadataLibraries) {
		this.metadata = metadataLibraries;
	}

	public DataConnectors getDataConnectors() {
		return this.dataConnectors;
	}

	public void setDataConnectors(DataConnectors dataConnectors) {
		this.dataConnectors = dataConnectors;
	}

}
