package com.tordarel.server.worker.commons.utils;

/**
 * Class JobUtils having some useful commons entities.
 *
 */
public class JobUtils {
	
	/**
	 * Represents graph parameter key to pass run id of parent job to children jobs.
	 */
	public static final String WORKER_GRAND_PARENT_RUN_ID_PARAMETER = "WORKER_GRAND_PARENT_RUN_ID";

}
