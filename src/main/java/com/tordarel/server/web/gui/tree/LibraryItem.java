/*
 * Holds a library's data for display. Name, version, URI, health-check availability and the
 * incompatibility message are fixed when the item is built. The enabled state, health-check
 * toggle, label and id can be changed afterwards without touching the library.
 */
package com.tordarel.server.web.gui.tree;

import com.tordarel.server.library.Library;
import com.tordarel.server.web.gui.LibraryCompatibility;

import java.net.URI;

import org.jetel.util.string.UnicodeBlanks;

public class LibraryItem {
	
	private final String incompatibleMessage;
	private final String libraryName;
	private final URI uri;
	private final String version;
	private boolean enabled;
	private final boolean healthCheckAvailable;
	private boolean healthCheckEnabled;
	private String libraryId;
	private String label;

	public LibraryItem(Library library) {
		// Without a URI, getUri returns null.
		this(library, null);
	}

	public LibraryItem(Library library, URI uri) {
		this.enabled = library.isEnabled();
		// A health check counts as available only when its path is not blank;
		// library.getHealthCheck() must not be null here.
		this.healthCheckAvailable = !UnicodeBlanks.isBlank(library.getHealthCheck().getPath());
		// The health-check toggle starts off for every new item.
		this.healthCheckEnabled = false;
		// Computed once from the descriptor's minimum and maximum product versions and the long
		// label, so later descriptor changes are not reflected.
		this.incompatibleMessage = LibraryCompatibility.getIncompatibleMessage(
				library.getDescriptor().getMinProductVersion(), library.getDescriptor().getMaxProductVersion(),
				library.getLongLabel(), false);
		this.libraryId = library.getLibraryId();
		this.label = library.getLabel();
		this.libraryName = library.getName();
		this.uri = uri;
		this.version = library.getVersion();
	}

	public String getIncompatibleMessage() {
		return incompatibleMessage;
	}

	public String getLabel() {
		return label;
	}

	public String getLibraryId() {
		return libraryId;
	}

	public String getName() {
		return libraryName;
	}

	public URI getUri() {
		return uri;
	}

	public String getVersion() {
		return version;
	}

	public boolean isEnabled() {
		return enabled;
	}
	
	public boolean isHealthCheckAvailable() {
		return healthCheckAvailable;
	}
	
	public boolean isHealthCheckEnabled() {
		return healthCheckEnabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setHealthCheckEnabled(boolean healthCheckEnabled) {
		this.healthCheckEnabled = healthCheckEnabled;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setLibraryId(String libraryId) {
		this.libraryId = libraryId;
	}
	
}
