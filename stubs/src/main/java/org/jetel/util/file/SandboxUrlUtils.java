/*
 * Stand-in for the ETL engine's SandboxUrlUtils: the "sandbox://<sandbox code>/<path>" URLs by
 * which jobs name files in the server's sandboxes.
 */
package org.jetel.util.file;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.jetel.util.protocols.sandbox.SandboxStreamHandler;

public final class SandboxUrlUtils {

	public static final String SANDBOX_PROTOCOL = "sandbox";
	public static final String SANDBOX_PROTOCOL_URL_PREFIX = SANDBOX_PROTOCOL + "://";

	private SandboxUrlUtils() {
	}

	public static boolean isSandboxUrl(String url) {
		return url != null && url.regionMatches(true, 0, SANDBOX_PROTOCOL_URL_PREFIX, 0, SANDBOX_PROTOCOL_URL_PREFIX.length());
	}

	public static boolean isSandboxUrl(URL url) {
		return url != null && SANDBOX_PROTOCOL.equalsIgnoreCase(url.getProtocol());
	}

	/** The sandbox code of a sandbox URL (its host part), or null for other URLs. */
	public static String getSandboxCode(String url) {
		if (!isSandboxUrl(url)) {
			return null;
		}
		String rest = url.substring(SANDBOX_PROTOCOL_URL_PREFIX.length());
		int slash = rest.indexOf('/');
		return slash < 0 ? rest : rest.substring(0, slash);
	}

	public static String getSandboxCode(URL url) {
		return isSandboxUrl(url) ? url.getHost() : null;
	}

	/**
	 * The path inside the sandbox of a sandbox URL, without the leading slash ("graph/a.grf");
	 * null for other URLs.
	 */
	public static String getRelativeUrl(String url) {
		if (!isSandboxUrl(url)) {
			return null;
		}
		String rest = url.substring(SANDBOX_PROTOCOL_URL_PREFIX.length());
		int slash = rest.indexOf('/');
		return slash < 0 ? "" : rest.substring(slash + 1);
	}

	/** The path inside the sandbox of a sandbox URL, without the leading slash; null for other URLs. */
	public static String getSandboxPath(URL url) {
		if (!isSandboxUrl(url)) {
			return null;
		}
		return FileUtils.removeLeadingSlash(url.getPath());
	}

	/** The sandbox URL, as text, of the path in the sandbox: "sandbox://code/path". */
	public static String getSandboxPath(String sandboxCode, String path) {
		return SANDBOX_PROTOCOL_URL_PREFIX + sandboxCode + "/" + (path == null ? "" : FileUtils.removeLeadingSlash(path.replace('\\', '/')));
	}

	/** The URL of the sandbox's root: "sandbox://code/". */
	public static URL getSandboxUrl(String sandboxCode) throws MalformedURLException {
		return getSandboxUrl(sandboxCode, "");
	}

	/** The URL of the path in the sandbox: "sandbox://code/path". */
	public static URL getSandboxUrl(String sandboxCode, String path) throws MalformedURLException {
		return new URL(null, getSandboxPath(sandboxCode, path), new SandboxStreamHandler());
	}

	/**
	 * The local file URL of a sandbox URL. The engine reaches sandbox files only through the
	 * server's authority proxy, so this gives null for sandbox URLs (the caller then fetches the
	 * content through the proxy); a file URL is returned as it is.
	 */
	public static URL toLocalFileUrl(URL url) throws MalformedURLException {
		if (url != null && "file".equalsIgnoreCase(url.getProtocol())) {
			return new File(FileUtils.getJavaFile(null, url.toString()).getAbsolutePath()).toURI().toURL();
		}
		return null;
	}
}
