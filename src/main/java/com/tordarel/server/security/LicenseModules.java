package com.tordarel.server.security;

/**
 * Licensed modules of the server. The licence feature of a module is the server package name
 * followed by "." and the constant's name (a sub-module appends its own name to its module's).
 */
public enum LicenseModules {

	/**
	 * Constant names form licence feature names, so renaming one changes the feature; titles only
	 * appear in messages and need not match, e.g. groovyEventsListener.
	 */
	runtimeMode("Runtime mode"),
	scheduling("Scheduling"),
	jobflowEventsListener("Jobflow event listeners"),
	graphEventsListener("Graph event listeners"),
	fileEventsListener("File event listeners"),
	jmsEventsListener("JMS message listeners"),
	kafkaEventsListener("Kafka message listeners"),
	groovyEventsListener("Universal event listeners"),
	taskEventsListener("Task event listeners"),
	clustering("Clustering"),
	partitioning("Partitioning"),
	sandboxes("Sandboxes"),
	simpleHttpApi("Simple HTTP API"),
	jmxApi("JMX API"),
	subgraph("Subgraphs"),
	dataService("Data services"),
	edi("EDI"),
	edifact("EDIFACT"),
	hl7("HL7");

	private final String title;

	LicenseModules(String title) {
		this.title = title;
	}

	/**
	 * @return human readable name of the module, used in licence messages
	 */
	public String getTitle() {
		return title;
	}
}
