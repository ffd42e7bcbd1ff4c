/*
 * Stand-in for the ETL engine's ClassLoaderUtils: class path URLs put in the form
 * URLClassLoader needs (directories end with a slash, file URLs normalised).
 */
package org.jetel.util.compile;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

public final class ClassLoaderUtils {

	private ClassLoaderUtils() {
	}

	/**
	 * The URL normalised for a class path: a local file URL becomes the absolute file's URL
	 * (which ends with a slash for directories); other URLs stay as they are.
	 */
	public static URL cleanURL(URL url) throws MalformedURLException {
		if (url == null || !"file".equalsIgnoreCase(url.getProtocol())) {
			return url;
		}
		File file;
		try {
			file = new File(url.toURI());
		} catch (URISyntaxException | IllegalArgumentException e) {
			file = new File(url.getPath());
		}
		return file.getAbsoluteFile().toURI().normalize().toURL();
	}

	/** A sandbox URL that cannot be made into a class path URL. */
	public static class SandboxURLException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		public SandboxURLException(String message, Exception cause) {
			super(message, cause);
		}
	}
}
