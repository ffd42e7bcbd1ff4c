package com.tordarel.server.config;

import java.io.File;
import java.io.Serializable;

/**
 * This class stores information about configuration file source: its location, the kind of source that specified it
 * and the name of the property used.
 */
public class ConfigurationFileSource implements Serializable {
	private static final long SERIAL_VERSION = 1L;

	/**
	 * Location of the currently used configuration on the server.
	 */
	private final File location;
	/**
	 * Source of {@link #location}. See {@link #propertyName} for name of the property.
	 */
	private final PropertySource propertySource;
	/**
	 * Name of the property that specified the used configuration location.
	 * 
	 * @see #propertySource
	 */
	private final String propertyName;
	
	/**
	 * A source for property that specifies location of configuration file.
	 */
	public enum PropertySource {
		/**
		 * Default source - value is not overridden, default configuration is used.
		 */
		DEFAULT,
		/**
		 * Source of a Java system property; name of the property is in {@link ConfigurationFileSource#propertyName}. 
		 */
		SYSTEM_PROPERTY,
		/**
		 * Source of an environment variable; name of the property is in {@link ConfigurationFileSource#propertyName}. 
		 */
		ENVIRONMENT_VARIABLE,
		/**
		 * Source of a web context parameter; name of the property is in {@link ConfigurationFileSource#propertyName}.
		 */
		CONTEXT_PARAMETER
	}

	/**
	 * All three values are stored exactly as given, with no checks. Under DEFAULT the location is
	 * not overridden, so the property name may say nothing useful.
	 */
	public ConfigurationFileSource(File location, PropertySource propertySource, String propertyName) {
		super();
		this.location = location;
		this.propertySource = propertySource;
		this.propertyName = propertyName;
	}

	public File getLocation() {
		return location;
	}
	
	/**
	 * Read this together with getPropertySource(). The name is a system property, an environment
	 * variable or a context parameter, depending on that source.
	 */
	public String getPropertyName() {
		return propertyName;
	}

	public PropertySource getPropertySource() {
		return propertySource;
	}
	
}
