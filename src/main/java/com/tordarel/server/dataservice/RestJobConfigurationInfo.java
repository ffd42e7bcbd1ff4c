/*
 * Holds the settings of one published REST job (id, endpoint name, sandbox code, job file, URL
 * path, allowed HTTP methods and enabled flag) in final fields set once by the constructor. It
 * implements Serializable so the whole summary can travel as a single value.
 */
package com.tordarel.server.dataservice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable summary of a Data Service job's configuration: job id, endpoint name, sandbox
 * and job file, URL path, HTTP methods and whether the job is enabled.
 */
public class RestJobConfigurationInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long jobId;
	private final String endpointName;
	private final String sandboxCode;
	private final String jobFile;
	private final String urlPath;
	private final List<String> methods;
	private final boolean enabled;

	public RestJobConfigurationInfo(long jobId, String endpointName, String sandboxCode, String jobFile, String urlPath,
			List<String> methods, boolean enabled) {
		this.jobId = jobId;
		this.endpointName = endpointName;
		this.sandboxCode = sandboxCode;
		this.jobFile = jobFile;
		this.urlPath = urlPath;
		// A null list becomes an empty one, so getMethods never returns null; the ArrayList copy
		// keeps later changes to the caller's list out of this object.
		this.methods = methods != null ? new ArrayList<>(methods) : new ArrayList<>();
		this.enabled = enabled;
	}

	public long getJobId() {
		return jobId;
	}

	public String getEndpointName() {
		return endpointName;
	}

	public String getSandboxCode() {
		return sandboxCode;
	}

	public String getJobFile() {
		return jobFile;
	}

	public String getUrlPath() {
		return urlPath;
	}

	/**
	 * Returns the held list itself, so any change made through it changes this object.
	 */
	public List<String> getMethods() {
		return methods;
	}

	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public String toString() {
		// Shows only id, endpoint name, methods and path; sandbox, job file and enabled flag are
		// left out.
		return "RestJobConfigurationInfo[" + jobId + ", " + endpointName + ", " + methods + " " + urlPath + "]";
	}
}
