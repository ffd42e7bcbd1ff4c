package com.tordarel.server.utils;

import com.tordarel.server.persistent.FileEventListener;
import com.tordarel.server.persistent.Location;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.jetel.component.fileoperation.CloverURI;
import org.jetel.component.fileoperation.FileManager;
import org.jetel.component.fileoperation.SimpleParameters;
import org.jetel.component.fileoperation.result.ListResult;

/**
 * Lists the files of a watched location (the directory of a file event listener, a library
 * repository): a local path or a remote URL (FTP, SFTP, S3, Azure Blob, SMB) with the location's
 * credentials. {@link #validateLocation} checks the settings and builds the URL to list, which
 * {@link #obtainFilesList} lists through the engine's file operations. Bean {@code locationHelper}.
 */
public class LocationHelper {

	/** files matched in locations that give no pattern */
	private static final String ALL_FILES = "*";

	/**
	 * What {@link LocationHelper#validateLocation} derived from a location: the URL of its
	 * directory, the file name pattern and the URL that lists the matching files.
	 */
	public static class FileListGeneratedParams implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String directoryUrl;
		private final String fileNamePattern;

		public FileListGeneratedParams(String directoryUrl, String fileNamePattern) {
			this.directoryUrl = directoryUrl;
			this.fileNamePattern = fileNamePattern;
		}

		public String getDirectoryUrl() {
			return directoryUrl;
		}

		public String getFileNamePattern() {
			return fileNamePattern;
		}

		public String getListUrl() {
			return directoryUrl + fileNamePattern;
		}

		@Override
		public String toString() {
			// the URL may hold credentials
			return "FileListGeneratedParams[pattern=" + fileNamePattern + "]";
		}
	}

	/**
	 * Checks that the location names a directory and builds its URL.
	 * 
	 * @param messagePrefix prefix of the error messages (e.g. the cluster node); may be null
	 * @return the URLs to list; an error response if the location is not set up
	 */
	public Response<FileListGeneratedParams> validateLocation(Location location, String messagePrefix) {
		Response<FileListGeneratedParams> response = new Response<>();
		// A null prefix adds nothing to the messages.
		String prefix = messagePrefix != null ? messagePrefix : "";
		// A null remote flag counts as a local path.
		boolean remote = Boolean.TRUE.equals(location.getRemote());
		String base = remote ? location.getRemoteUrl() : location.getObservedFilePath();
		if (base == null || base.trim().isEmpty()) {
			response.addMessage(Message.createTextMsg(Response.MessageType.error,
					prefix + (remote ? "The remote URL of the location is empty" : "The path of the location is empty")));
			return response;
		}
		// Backslashes become slashes. Example: "C:\data\in" becomes "C:/data/in/" after the slash
		// below is added.
		String directory = base.trim().replace('\\', '/');
		if (remote) {
			try {
				// A malformed URL is reported as an error message in the response, not thrown.
				directory = addCredentials(directory, location);
			} catch (URISyntaxException e) {
				response.addMessage(Message.createTextMsg(Response.MessageType.error, prefix + "Invalid remote URL: " + e.getMessage()));
				return response;
			}
		}
		// The trailing slash makes the appended pattern name files inside the directory.
		if (!directory.endsWith("/")) {
			directory += "/";
		}
		String pattern = ALL_FILES;
		if (location instanceof FileEventListener) {
			String listenerPattern = ((FileEventListener) location).getObservedFileNamePattern();
			// A blank pattern falls back to all files; a given pattern is trimmed.
			if (listenerPattern != null && !listenerPattern.trim().isEmpty()) {
				pattern = listenerPattern.trim();
			}
		}
		response.setBean(new FileListGeneratedParams(directory, pattern));
		return response;
	}

	/**
	 * Puts the user and password of the location into the URL (user info part) unless the URL
	 * holds a user already.
	 */
	private static String addCredentials(String url, Location location) throws URISyntaxException {
		String user = location.getUsernameForURL();
		if (user == null || user.isEmpty()) {
			return url;
		}
		URI uri = new URI(url);
		// Credentials already in the URL win. A URL without scheme or authority, such as a plain
		// path, is left as it is.
		if (uri.getRawUserInfo() != null || uri.getScheme() == null || uri.getRawAuthority() == null) {
			return url;
		}
		// Both parts are encoded so that ':', '@' or '/' in them cannot change the URL's
		// structure.
		StringBuilder userInfo = new StringBuilder(encode(user));
		if (location.getPassword() != null && !location.getPassword().isEmpty()) {
			userInfo.append(':').append(encode(location.getPassword()));
		}
		String rest = url.substring(url.indexOf("://") + 3);
		return uri.getScheme() + "://" + userInfo + "@" + rest;
	}

	private static String encode(String text) {
		try {
			// URLEncoder encodes a space as "+", which would be a literal plus in user info, so it
			// becomes "%20".
			return URLEncoder.encode(text, StandardCharsets.UTF_8.name()).replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// Every JVM supports UTF-8, so this is not reached.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the files of the location matching its pattern
	 */
	public ListResult obtainFilesList(Location location, FileListGeneratedParams params) throws Exception {
		if (params == null) {
			// Without given params the location is validated here, and a failure becomes
			// IllegalArgumentException carrying the messages.
			Response<FileListGeneratedParams> validation = validateLocation(location, null);
			if (!validation.isOk()) {
				throw new IllegalArgumentException(validation.getMessages().toString());
			}
			params = validation.getBean();
		}
		return FileManager.getInstance().list(CloverURI.createURI(params.getListUrl()), new SimpleParameters.ListParameters());
	}

}
