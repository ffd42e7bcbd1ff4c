/*
 * A license-related server exception that takes a message and an optional cause. It also holds
 * public string constants used as message keys, each set to the text of its own name so it can be
 * logged or looked up as is. Nothing in this class reads those constants; throwers and handlers
 * pass or compare them.
 */
package com.tordarel.server.facade.api.exceptions;

public class CloverLicenseException extends CloverServerException {

	private static final long serialVersionUID = 2760553141800482416L;

	/**
	 * Message-only form, for when there is no underlying error to chain.
	 */
	public CloverLicenseException(String message) {
		super(message);
	}

	/**
	 * Keeps the cause so the original failure stays in the exception chain.
	 */
	public CloverLicenseException(String message, Throwable cause) {
		super(message, cause);
	}
	
	/**
	 * Keys for a license context, file or directory that cannot be reached, and for an error in
	 * the file.
	 */
	public static final String MSG_KEY_LICENSE_CONTEXT_NOT_ACCESSIBLE = "MSG_KEY_LICENSE_CONTEXT_NOT_ACCESSIBLE";
	public static final String MSG_KEY_LICENSE_FILE_NOT_ACCESSIBLE = "MSG_KEY_LICENSE_FILE_NOT_ACCESSIBLE";
	public static final String MSG_KEY_LICENSE_DIR_NOT_ACCESSIBLE = "MSG_KEY_LICENSE_DIR_NOT_ACCESSIBLE";
	public static final String MSG_KEY_LICENSE_FILE_ERROR = "MSG_KEY_LICENSE_FILE_ERROR";
	/**
	 * Keys tied to processor counts: too many CPUs, or an active-processor-count argument being
	 * detected.
	 */
	public static final String MSG_KEY_LICENSE_TOO_MANY_CPUS = "MSG_KEY_LICENSE_TOO_MANY_CPUS";
	public static final String MSG_KEY_LICENSE_ACTIVE_PROCESSOR_COUNT_ARG_DETECTED = "MSG_KEY_LICENSE_ACTIVE_PROCESSOR_COUNT_ARG_DETECTED";
	
	/**
	 * Keys for failures in setting up the license check and for content that cannot be used,
	 * including one key for each job kind that cannot be executed.
	 */
	public static final String MSG_KEY_LICENSE_CANNOT_INIT_DESCRIPTOR = "MSG_KEY_LICENSE_CANNOT_INIT_DESCRIPTOR";
	public static final String MSG_KEY_LICENSE_CANNOT_OPEN_PUBLIC_KEY = "MSG_KEY_LICENSE_CANNOT_OPEN_PUBLIC_KEY";
	public static final String MSG_KEY_LICENSE_CANNOT_USE_EVALUATION = "MSG_KEY_LICENSE_CANNOT_USE_EVALUATION";
	public static final String MSG_KEY_LICENSE_INVALID_FORMAT = "MSG_KEY_LICENSE_INVALID_FORMAT";
	public static final String MSG_KEY_LICENSE_INVALID_FORMAT_SHORT = "MSG_KEY_LICENSE_INVALID_FORMAT_SHORT";
	public static final String MSG_KEY_LICENSE_CANNOT_EXECUTE_ETLGRAPH = "MSG_KEY_LICENSE_CANNOT_EXECUTE_ETLGRAPH";
	public static final String MSG_KEY_LICENSE_CANNOT_EXECUTE_JOBFLOW = "MSG_KEY_LICENSE_CANNOT_EXECUTE_JOBFLOW";
	public static final String MSG_KEY_LICENSE_CANNOT_EXECUTE_SUBGRAPH = "MSG_KEY_LICENSE_CANNOT_EXECUTE_SUBGRAPH";
	public static final String MSG_KEY_LICENSE_CANNOT_EXECUTE_DATASERVICE = "MSG_KEY_LICENSE_CANNOT_EXECUTE_DATASERVICE";
	/**
	 * Keys for the license state: not activated, expired, incompatible, unlicensed platform or
	 * module, clustering not allowed, missing, or no valid license available.
	 */
	public static final String MSG_KEY_LICENSE_NO_ACTIVATED = "MSG_KEY_LICENSE_NO_ACTIVATED";
	public static final String MSG_KEY_LICENSE_EXPIRED = "MSG_KEY_LICENSE_EXPIRED";
	public static final String MSG_KEY_LICENSE_RUNTIME_EXPIRED = "MSG_KEY_LICENSE_RUNTIME_EXPIRED";
	public static final String MSG_KEY_LICENSE_INCOMPATIBLE = "MSG_KEY_LICENSE_INCOMPATIBLE";
	public static final String MSG_KEY_LICENSE_RUNTIME_INCOMPATIBLE = "MSG_KEY_LICENSE_RUNTIME_INCOMPATIBLE";
	public static final String MSG_KEY_LICENSE_UNLICENCED_PLATFORM = "MSG_KEY_LICENSE_UNLICENCED_PLATFORM";
	public static final String MSG_KEY_LICENSE_UNLICENCED_MODULE = "MSG_KEY_LICENSE_UNLICENCED_MODULE";
	public static final String MSG_KEY_LICENSE_CLUSTERING_NOT_ALLOWED = "MSG_KEY_LICENSE_CLUSTERING_NOT_ALLOWED";
	public static final String MSG_KEY_LICENSE_MISSING = "MSG_KEY_LICENSE_MISSING";
	public static final String MSG_KEY_LICENSE_NO_AVAILABLE = "MSG_KEY_LICENSE_NO_AVAILABLE";
	public static final String MSG_KEY_LICENSE_NO_AVAILABLE_VALID = "MSG_KEY_LICENSE_NO_AVAILABLE_VALID";
	/**
	 * Keys for a repeated configuration import and for the results of loading, initialising and
	 * removing a license.
	 */
	public static final String MSG_KEY_LICENSE_REPEAT_IMPORT_CONFIGURATION = "MSG_KEY_LICENSE_REPEAT_IMPORT_CONFIGURATION";
	public static final String MSG_KEY_LICENSE_LOADED = "MSG_KEY_LICENSE_LOADED";
	public static final String MSG_KEY_LICENSE_LOADED_CLUSTER = "MSG_KEY_LICENSE_LOADED_CLUSTER";
	public static final String MSG_KEY_LICENSE_INIT_ERROR = "MSG_KEY_LICENSE_INIT_ERROR";
	public static final String MSG_KEY_LICENSE_CANT_REMOVE = "MSG_KEY_LICENSE_CANT_REMOVE";

	/**
	 * These names drop the MSG_KEY prefix and cover getting, uploading, removing and reloading a
	 * license. The last two lines return to MSG_KEY for runtime mode.
	 */
	public static final String MSG_ERROR_LICENSE_GET_ACTIVE_FAILED = "MSG_ERROR_LICENSE_GET_ACTIVE_FAILED";
	public static final String MSG_ERROR_LICENSE_UPLOAD_FAILED = "MSG_ERROR_LICENSE_UPLOAD_FAILED";
	public static final String MSG_ERROR_LICENSE_REMOVE_FAILED = "MSG_ERROR_LICENSE_REMOVE_FAILED";
	public static final String MSG_LICENSE_UPLOADED = "MSG_LICENSE_UPLOADED";
	public static final String MSG_LICENSE_REMOVED = "MSG_LICENSE_REMOVED";
	public static final String MSG_ERROR_LICENSE_RELOAD_FAILED = "MSG_ERROR_LICENSE_RELOAD_FAILED";
	public static final String MSG_KEY_LICENSE_RUNTIME_MODE_REQUIRED = "MSG_KEY_LICENSE_RUNTIME_MODE_REQUIRED";
	public static final String MSG_KEY_LICENSE_RUNTIME_NO_ACTIVATED = "MSG_KEY_LICENSE_RUNTIME_NO_ACTIVATED";

	/**
	 * Keys for user-count limits; NumberOfWranglerUsersExceededException and
	 * NumberOfDataManagerUsersExceededException extend this class and take only a message.
	 */
	public static final String MSG_KEY_LICENSE_TOO_MANY_WRANGLER_USERS = "MSG_KEY_LICENSE_TOO_MANY_WRANGLER_USERS";
	public static final String MSG_KEY_LICENSE_TOO_MANY_DATA_MANAGER_USERS = "MSG_KEY_LICENSE_TOO_MANY_DATA_MANAGER_USERS";
}
