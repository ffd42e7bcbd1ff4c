/*
 * Identifies the servlet container from the server info string of the servlet context that Spring
 * injects. It derives the container type by keyword matching, falling back to Tomcat, and takes
 * the version from the text after the first slash. It also finds readable log directories for that
 * container type, each paired with file name patterns. setServletContext must have run before any
 * getter, because each getter reads the servlet context.
 */
package com.tordarel.server;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.jetel.util.MiscUtils;
import org.jetel.util.string.UnicodeBlanks;
import org.springframework.web.context.ServletContextAware;

public class ContainerInfoProvider implements ServletContextAware {

	private static final Logger log = Logger.getLogger(ContainerInfoProvider.class);
	
	public static final String BEAN_NAME = "containerInfo";
	
	public static enum ContainerType {
		TOMCAT, 
		GLASSFISH,
		OPENLIBERTY;
	}

	private ServletContext servletContext;

	/**
	 * Matches lower-cased keywords in order: Tomcat variants first, then "glassfish", then
	 * "liberty". The first match wins.
	 */
	public ContainerType getContainer() {
		String serverInfo = getContainerInfo();
		if (serverInfo != null) {
			String serverInfoLowerCase = serverInfo.toLowerCase();
			if (serverInfoLowerCase.contains("tomcat") || serverInfoLowerCase.contains("pivotal tc") || serverInfoLowerCase.contains("tc runtime")) {
				return ContainerType.TOMCAT;
			}
			if (serverInfoLowerCase.contains("glassfish")) {
				return ContainerType.GLASSFISH;
			}
			if (serverInfoLowerCase.contains("liberty")) {
				return ContainerType.OPENLIBERTY;
			}
		}
		
		// Unknown containers and a null server info string both end up here.
		log.warn("Cannot find ContainerType. Default value Tomcat will be returned.");
		return ContainerType.TOMCAT;
	}
	
	public String getVersion() {
		String serverInfo = getContainerInfo();
		if (serverInfo != null) {
			// For example, "Apache Tomcat/9.0.65" gives "9.0.65". A string with no slash, or
			// ending in one, gives null.
			int index = serverInfo.indexOf('/');
			if (index >= 0 && index < serverInfo.length()-1) {
				return serverInfo.substring(index + 1);
			}
		}
		
		return null;
	}
	
	/**
	 * Only valid container directories will be returned.
	 * 
	 * @return {@link Map} of container directories for the specific container type; the value is a list of known logfile name patterns 
	 */
	public Map<File, List<String>> getContainerLogDirs() {
		Map<File, List<String>> containerDirs = null;
		
		switch (getContainer()) {
			case TOMCAT:
				// The directory is taken from the catalina.base property. Its "logs" subdirectory
				// must also be a readable directory, or the result stays empty.
				String catalinaHome = MiscUtils.getSystemPropertySafe("catalina.base");
				if (isExistingDirectory(catalinaHome)) {
					File catalinaLog = new File(catalinaHome, "logs");
					if (catalinaLog.isDirectory() && catalinaLog.canRead()) {
						containerDirs = Collections.singletonMap(
								catalinaLog,
								Arrays.asList("catalina.*.log", "catalina.out"));
					}
				}
				break;
			
			// GlassFish gets no log directories, so it yields an empty map.
			case GLASSFISH:
				break;
				
			// Last case, so it needs no break.
			case OPENLIBERTY:
				File logDir = getOpenLibertyLogDir();
				if (logDir != null) {
					containerDirs = Collections.singletonMap(logDir, Arrays.asList("*.log"));
				}
		}
		
		// Returns an immutable map in every case: either a singleton entry or an empty map, never
		// null.
		return (containerDirs != null) ? containerDirs : Collections.<File, List<String>>emptyMap();
	}
	
	public String getContainerInfo() {
		return servletContext.getServerInfo();
	}
	
	private File getOpenLibertyLogDir() {
		String openLibertyServerOutDir = MiscUtils.getSystemPropertySafe("server.output.dir");
		if (openLibertyServerOutDir != null) {
			File logDir = new File(new File(openLibertyServerOutDir), "logs/");
			if (logDir.isDirectory() && logDir.canRead()) {
				return logDir;
			}
		}
		return null;
	}

	private boolean isExistingDirectory(String dirPath) {
		// Null or blank paths count as not existing.
		if (!UnicodeBlanks.isBlank(dirPath)) {
			File dir = new File(dirPath);
			return dir.isDirectory() && dir.canRead();
		}
		return false;
	}

	@Override
	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

}
