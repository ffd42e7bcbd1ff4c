package com.tordarel.server.utils.dataservicejob;

import com.tordarel.server.api.dataservice.RestJobDispatcherServlet;
import com.tordarel.server.dataservice.RestJobConfiguration;
import com.tordarel.server.persistent.DataServiceJob;

import org.jetel.graph.rest.jaxb.EndpointSettings;

/**
 * Names, titles and URL paths of data services (published REST jobs).
 * <p>
 * A data service is named by the endpoint name its REST job declares; a job without one is named
 * by its default title, the sandbox code and the job file ({@code sandbox/data-service/Job.rjob}).
 * The path of a data service is the URL path of its endpoint, always starting with a slash, below
 * the data service servlet ({@code /data-service}).
 */
public final class DataServiceJobUtils {

	private DataServiceJobUtils() {
	}

	/**
	 * @return "sandbox code/job file" of the data service; empty for no job
	 */
	public static String getDefaultRestJobTitle(DataServiceJob job) {
		if (job == null) {
			return "";
		}
		// A missing sandbox or file becomes empty, so a job with neither gives "/" rather than an
		// empty title.
		String sandbox = job.getSandboxCode() != null ? job.getSandboxCode() : "";
		String jobFile = job.getJobFile() != null ? job.getJobFile() : "";
		return sandbox + "/" + jobFile;
	}

	/**
	 * @return the endpoint name of the settings, or the default title when the settings (not
	 *         loaded yet or invalid) give none
	 */
	public static String getTitle(DataServiceJob job, EndpointSettings settings) {
		// A name of only blanks counts as none. A real name comes back trimmed, so " Hello " gives
		// "Hello".
		if (settings != null && settings.getEndpointName() != null && !settings.getEndpointName().trim().isEmpty()) {
			return settings.getEndpointName().trim();
		}
		return getDefaultRestJobTitle(job);
	}

	/**
	 * @return the name the data service job is stored with; see {@link #getTitle}
	 */
	public static String createJobName(DataServiceJob job, EndpointSettings settings) {
		return getTitle(job, settings);
	}

	/**
	 * Same as {@link #createJobName}.
	 */
	public static String buildJobName(DataServiceJob job, EndpointSettings settings) {
		return getTitle(job, settings);
	}

	/**
	 * Same as {@link #createJobName}.
	 */
	public static String resolveJobName(DataServiceJob job, EndpointSettings settings) {
		return getTitle(job, settings);
	}

	/**
	 * @return the name with the job it is published from, e.g. "Hello (examples/data-service/Hello.rjob)";
	 *         the default title alone when the job has no endpoint name
	 */
	public static String describeJob(DataServiceJob job, EndpointSettings settings) {
		String title = getTitle(job, settings);
		String defaultTitle = getDefaultRestJobTitle(job);
		// An endpoint name equal to the default title is not shown twice.
		return title.equals(defaultTitle) ? defaultTitle : title + " (" + defaultTitle + ")";
	}

	/**
	 * @return the URL path of the endpoint starting with a slash and without a trailing one;
	 *         empty when the endpoint has no path
	 */
	public static String getPathSuffix(RestJobConfiguration config) {
		EndpointSettings settings = config != null ? config.getSettings() : null;
		String urlPath = settings != null ? settings.getUrlPath() : null;
		if (urlPath == null || urlPath.trim().isEmpty()) {
			return "";
		}
		String path = urlPath.trim();
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		// Every trailing slash is removed, so "/a/b//" gives "/a/b". The length check keeps a lone
		// "/" for the test below. " example/hello/ " gives "/example/hello".
		while (path.length() > 1 && path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		// A path of just "/" yields "", so getPath gives the servlet path with no trailing slash.
		return "/".equals(path) ? "" : path;
	}

	/**
	 * Same as {@link #getPathSuffix}.
	 */
	public static String buildJobPathSuffix(RestJobConfiguration config) {
		return getPathSuffix(config);
	}

	/**
	 * @return the path of the data service below the server URL, e.g. "/data-service/example/hello"
	 */
	public static String getPath(RestJobConfiguration config) {
		return RestJobDispatcherServlet.SERVLET_PATH + getPathSuffix(config);
	}

}
