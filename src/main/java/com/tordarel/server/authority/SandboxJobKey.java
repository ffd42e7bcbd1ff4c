/*
 * Immutable pair of sandbox code and job file, used as a value key. equals and hashCode both use
 * the two fields and tolerate nulls in either, so keys built from the same codes match in hash
 * maps.
 */
package com.tordarel.server.authority;

/**
 * A composite key of a job in a sandbox.
 */
public class SandboxJobKey {

	private final String sandboxCode;
	private final String jobFile;
	
	public SandboxJobKey(String sandboxCode, String jobFile) {
		this.sandboxCode = sandboxCode;
		this.jobFile = jobFile;
	}
	
	@Override
	public String toString() {
		// Gives Job#sb~a.grf for sandbox sb and job file a.grf; null fields print as null.
		return "Job#" + sandboxCode + "~" + jobFile;
	}

	public String getSandboxCode() {
		return sandboxCode;
	}

	public String getJobFile() {
		return jobFile;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((jobFile == null) ? 0 : jobFile.hashCode());
		result = prime * result + ((sandboxCode == null) ? 0 : sandboxCode.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class check, so a subclass instance never equals a plain SandboxJobKey.
		if (getClass() != obj.getClass()) {
			return false;
		}
		SandboxJobKey other = (SandboxJobKey) obj;
		if (jobFile == null) {
			if (other.jobFile != null) {
				return false;
			}
		} else if (!jobFile.equals(other.jobFile)) {
			return false;
		}
		if (sandboxCode == null) {
			if (other.sandboxCode != null) {
				return false;
			}
		} else if (!sandboxCode.equals(other.sandboxCode)) {
			return false;
		}
		return true;
	}
	
	
	
}
