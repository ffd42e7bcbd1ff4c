// Stand-in for the ETL engine's file operations: URL of one file.
package org.jetel.component.fileoperation;

import java.net.URI;
import java.util.Collections;
import java.util.List;

public class SingleCloverURI extends CloverURI {

	private static final long serialVersionUID = 1L;

	private final URI uri;

	public SingleCloverURI(URI uri) {
		if (uri == null) {
			throw new IllegalArgumentException("URI is null");
		}
		this.uri = uri;
	}

	public URI toURI() {
		return uri;
	}

	/** The scheme; "file" for a URI without one. */
	public String getScheme() {
		return uri.getScheme() == null ? "file" : uri.getScheme();
	}

	public String getPath() {
		return uri.getPath();
	}

	/** True when the path has wildcard characters (* or ?). */
	public boolean isWildcard() {
		String path = uri.getPath();
		return path != null && (path.indexOf('*') >= 0 || path.indexOf('?') >= 0);
	}

	@Override
	public boolean isSingle() {
		return true;
	}

	@Override
	public SingleCloverURI getSingleURI() {
		return this;
	}

	@Override
	public List<SingleCloverURI> split() {
		return Collections.singletonList(this);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SingleCloverURI && uri.equals(((SingleCloverURI) o).uri);
	}

	@Override
	public int hashCode() {
		return uri.hashCode();
	}

	@Override
	public String toString() {
		return uri.toString();
	}
}
