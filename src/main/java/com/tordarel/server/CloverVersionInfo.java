/*
 * Holds the product's build properties, read once from /WEB-INF/version.properties into a
 * key-sorted map, in a single eagerly created instance. init must be called with the servlet
 * context before the getters return loaded data. The "version" entry feeds getVersion, and
 * getDocumentationVersion shortens it by dropping the last of four numeric parts.
 */
package com.tordarel.server;

import com.tordarel.commons.collections.MapEntry;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.springframework.util.CollectionUtils;

public class CloverVersionInfo {
	
	public static final String BEAN_NAME = "cloverVersionInfo";

	private static final Logger log = Logger.getLogger(CloverVersionInfo.class);
	private static final CloverVersionInfo instance = new CloverVersionInfo();
	private static final String versionKey = "version";
	public static final String DEFAULT_VERSION_FILE_LOCATION = "/WEB-INF/version.properties";
	private static final Pattern VERSION_PATTERN = Pattern.compile("^([0-9]*)\\.([0-9]*)\\.([0-9]*)\\.([0-9]*)$");
	
	private Map<String, String> versionProperties;
	private String version;
	
	private CloverVersionInfo() {
		// NOOP
	}
	
	public List<Map.Entry<String, String>> getVersionProperties() {
		return MapEntry.toEntryList(versionProperties);
	}
	
	/**
	 * @return version read from the version properties; <code>null</code> if not available
	 */
	public String getVersion() {
		return version;
	}
	
	/**
	 * @return documentation version; <code>latest</code> if no version is provided
	 */
	public String getDocumentationVersion() {
		if (version == null) {
			return "latest";
		}
		
		Matcher matcher = VERSION_PATTERN.matcher(version);
		if (matcher.matches()) {
			return version.substring(0, version.lastIndexOf("."));
		}
		
		return "latest";
	}
	
	public static CloverVersionInfo getInstance() {
		return instance;
	}

	public static CloverVersionInfo init(ServletContext servletContext) {
		// Loads only on the first call. loadProperties assigns the map before reading, so a failed
		// load leaves an empty, non-null map and later calls do not retry.
		if (instance.versionProperties == null) {
			instance.loadProperties(servletContext);
		}
		return instance;
	}

	private void loadProperties(ServletContext servletContext) {
		versionProperties = new TreeMap<String, String>();
		Properties properties = new Properties();
		InputStream versionStream = null;
		try {
			// A missing resource yields a null stream. The load then throws, the catch logs a
			// warning, and the map stays empty.
			versionStream = servletContext.getResourceAsStream(DEFAULT_VERSION_FILE_LOCATION);
			properties.load(versionStream);
			CollectionUtils.mergePropertiesIntoMap(properties, versionProperties);
		} catch (Exception e) {
			log.warn("error loading version properties from " + DEFAULT_VERSION_FILE_LOCATION);
		} finally {
			IOUtils.closeQuietly(versionStream);
		}

		// Null when the file has no "version" key or could not be read. getDocumentationVersion
		// then returns "latest".
		version = versionProperties.get(versionKey);
	}
	
}
