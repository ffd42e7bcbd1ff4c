package com.tordarel.server.facade.api.resp;

import com.tordarel.server.dataservice.RestJobConfiguration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Result of publishing the example data services: whether their sandbox was published and which endpoints.
 */
public class DataServicesExamplesPublishResult implements Serializable {

	private static final long serialVersionUID = 1L;

	/** the sandbox of the examples was published (created) by the operation */
	private boolean sandboxPublished;
	/** the data services published */
	private List<RestJobConfiguration> publishedEndpoints = new ArrayList<>();

	/**
	 * False unless set.
	 */
	public boolean isSandboxPublished() {
		return sandboxPublished;
	}

	public void setSandboxPublished(boolean sandboxPublished) {
		this.sandboxPublished = sandboxPublished;
	}

	public List<RestJobConfiguration> getPublishedEndpoints() {
		return publishedEndpoints;
	}

	public void setPublishedEndpoints(List<RestJobConfiguration> publishedEndpoints) {
		this.publishedEndpoints = publishedEndpoints;
	}

	/**
	 * Adds to whatever list is currently set, so the list given to setPublishedEndpoints must be
	 * non-null and modifiable.
	 */
	public void addPublishedEndpoint(RestJobConfiguration endpoint) {
		publishedEndpoints.add(endpoint);
	}

	@Override
	public String toString() {
		return "DataServicesExamplesPublishResult[" + "sandboxPublished=" + sandboxPublished + ", " + "publishedEndpoints=" + publishedEndpoints + "]";
	}
}
