// Stand-in for the ETL engine's file operations: URL of one file (SingleCloverURI) or of several files separated by ';'.
package org.jetel.component.fileoperation;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class CloverURI implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String SEPARATOR = ";";

	/** The URI of one file; relative paths resolve against the context URI. */
	public static SingleCloverURI createSingleURI(URI context, String path) {
		if (path == null) {
			throw new IllegalArgumentException("Path is null");
		}
		URI relative = toURI(path);
		if (context == null || relative.isAbsolute()) {
			return new SingleCloverURI(relative);
		}
		String base = context.toString();
		return new SingleCloverURI(URI.create(base).resolve(relative));
	}

	public static SingleCloverURI createSingleURI(URI uri) {
		return new SingleCloverURI(uri);
	}

	/** The URI of one or more files (';' separated). */
	public static CloverURI createURI(String text) {
		String[] parts = text.split(SEPARATOR);
		if (parts.length == 1) {
			return new SingleCloverURI(toURI(parts[0].trim()));
		}
		List<SingleCloverURI> uris = new ArrayList<>();
		for (String part : parts) {
			if (!part.trim().isEmpty()) {
				uris.add(new SingleCloverURI(toURI(part.trim())));
			}
		}
		return new MultiCloverURI(uris);
	}

	static URI toURI(String text) {
		try {
			return new URI(text);
		} catch (URISyntaxException e) {
			int colon = text.indexOf(':');
			try {
				if (colon > 1) {
					String scheme = text.substring(0, colon);
					String rest = text.substring(colon + 1);
					if (rest.startsWith("//")) {
						int slash = rest.indexOf('/', 2);
						String authority = slash < 0 ? rest.substring(2) : rest.substring(2, slash);
						String path = slash < 0 ? "" : rest.substring(slash);
						return new URI(scheme, authority, path, null, null);
					}
					return new URI(scheme, rest, null);
				}
				return new URI(null, null, text, null);
			} catch (URISyntaxException e2) {
				throw new IllegalArgumentException("Invalid URI: " + text, e2);
			}
		}
	}

	public abstract boolean isSingle();

	/** The single URI; throws IllegalStateException for several. */
	public abstract SingleCloverURI getSingleURI();

	public abstract List<SingleCloverURI> split();

	/** URI of several files. */
	public static class MultiCloverURI extends CloverURI {
		private static final long serialVersionUID = 1L;
		private final List<SingleCloverURI> uris;

		public MultiCloverURI(List<SingleCloverURI> uris) {
			this.uris = Collections.unmodifiableList(new ArrayList<>(uris));
		}

		@Override
		public boolean isSingle() {
			return false;
		}

		@Override
		public SingleCloverURI getSingleURI() {
			if (uris.size() == 1) {
				return uris.get(0);
			}
			throw new IllegalStateException("Not a single URI: " + this);
		}

		@Override
		public List<SingleCloverURI> split() {
			return uris;
		}

		@Override
		public String toString() {
			StringBuilder text = new StringBuilder();
			for (SingleCloverURI uri : uris) {
				text.append(text.length() == 0 ? "" : SEPARATOR).append(uri);
			}
			return text.toString();
		}
	}
}
