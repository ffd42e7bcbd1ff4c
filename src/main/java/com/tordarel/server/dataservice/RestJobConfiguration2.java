/*
 * Holds the settings of one REST-exposed job: id, name, sandbox code, job file, URL path, a
 * methods list and an enabled flag. Every field is mutable through plain setters. Both equals and
 * hashCode cover all seven fields, so an instance whose fields change while it sits in a
 * hash-based collection can no longer be found there. Copies come from clone, which delegates to
 * cloneConfiguration and yields a shallow copy.
 */
package com.tordarel.server.dataservice;

import java.util.List;

public class RestJobConfiguration2 implements Cloneable {
	
	private long id;
	
	private String name;
	
	private String sandboxCode;
	
	private String jobFile;
	
	private String urlPath;
	
	private List<String> methods;
	
	private boolean enabled;
	
	public RestJobConfiguration2(long id, String name, String sandboxCode, String jobFile, String urlPath,
			List<String> methods, boolean enabled) {
		super();
		this.id = id;
		this.name = name;
		this.sandboxCode = sandboxCode;
		this.jobFile = jobFile;
		this.urlPath = urlPath;
		// Stores the caller's list reference, not a copy, so later changes to that list show
		// through getMethods, equals and hashCode.
		this.methods = methods;
		this.enabled = enabled;
	}

	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the sandboxCode
	 */
	public String getSandboxCode() {
		return sandboxCode;
	}

	/**
	 * @return the jobFile
	 */
	public String getJobFile() {
		return jobFile;
	}

	/**
	 * @return the urlPath
	 */
	public String getUrlPath() {
		return urlPath;
	}

	/**
	 * @return the methods
	 */
	public List<String> getMethods() {
		return methods;
	}

	/**
	 * @return the enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param sandboxCode the sandboxCode to set
	 */
	public void setSandboxCode(String sandboxCode) {
		this.sandboxCode = sandboxCode;
	}

	/**
	 * @param jobFile the jobFile to set
	 */
	public void setJobFile(String jobFile) {
		this.jobFile = jobFile;
	}

	/**
	 * @param urlPath the urlPath to set
	 */
	public void setUrlPath(String urlPath) {
		this.urlPath = urlPath;
	}

	/**
	 * @param methods the methods to set
	 */
	public void setMethods(List<String> methods) {
		this.methods = methods;
	}

	/**
	 * @param enabled the enabled to set
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	protected RestJobConfiguration2 cloneConfiguration() {
		try {
			// Object.clone copies fields one by one, so the clone shares the same methods list
			// with the original; the strings and primitives need no deeper copy.
			return (RestJobConfiguration2) super.clone();
		} catch (CloneNotSupportedException e) {
			// should never get here
			throw new RuntimeException(e);
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
		result = prime * result + (enabled ? 1231 : 1237);
		// Folds the 64-bit id into 32 bits by XOR of its high and low halves; for id 4294967297
		// (2^32 + 1) the high half is 1, the XOR leaves 4294967296, and the int cast keeps 0.
		result = prime * result + (int) (id ^ (id >>> 32));
		result = prime * result + ((jobFile == null) ? 0 : jobFile.hashCode());
		result = prime * result + ((methods == null) ? 0 : methods.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((sandboxCode == null) ? 0 : sandboxCode.hashCode());
		result = prime * result + ((urlPath == null) ? 0 : urlPath.hashCode());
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
		// Exact class comparison, so an instance of a subclass is never equal to an instance of
		// this class, even with identical fields.
		if (getClass() != obj.getClass()) {
			return false;
		}
		RestJobConfiguration2 other = (RestJobConfiguration2) obj;
		if (enabled != other.enabled) {
			return false;
		}
		if (id != other.id) {
			return false;
		}
		// Each reference field is compared null-safely: two nulls match, while null against
		// non-null does not.
		if (jobFile == null) {
			if (other.jobFile != null) {
				return false;
			}
		} else if (!jobFile.equals(other.jobFile)) {
			return false;
		}
		// List.equals compares element by element in order, so a list of GET then POST differs
		// from POST then GET.
		if (methods == null) {
			if (other.methods != null) {
				return false;
			}
		} else if (!methods.equals(other.methods)) {
			return false;
		}
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}
		if (sandboxCode == null) {
			if (other.sandboxCode != null) {
				return false;
			}
		} else if (!sandboxCode.equals(other.sandboxCode)) {
			return false;
		}
		if (urlPath == null) {
			if (other.urlPath != null) {
				return false;
			}
		} else if (!urlPath.equals(other.urlPath)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "RestJobConfigurationInfo [id=" + id + ", name=" + name + ", sandboxCode=" + sandboxCode + ", jobFile="
				+ jobFile + ", urlPath=" + urlPath + ", methods=" + methods + ", enabled=" + enabled + "]";
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		// Routes through cloneConfiguration, so a subclass that overrides cloneConfiguration also
		// changes what clone returns.
		return cloneConfiguration();
	}

}
