package com.tordarel.server.persistent.enums;

/**
 * Event of a job's life cycle. Implemented by the job-kind specific enums (graph, jobflow,
 * wrangler job events), each constant of which stands for one {@link GenericJobEventType}, and by
 * {@link GenericJobEventType} itself.
 */
public interface JobEventType {

	/**
	 * @return the job-kind independent event this one stands for
	 */
	GenericJobEventType getGenericJobEventType();

	/**
	 * @return the name of the constant
	 */
	String name();
}
