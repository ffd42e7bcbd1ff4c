// Stand-in for the ETL engine's location of a plugin: the URL of its directory (holding plugin.xml) and the class loader
// its classes are loaded with.
package org.jetel.plugin;

import java.net.URL;

public class PluginLocation {

	private final URL location;
	private final ClassLoader classLoader;

	public PluginLocation(URL location, ClassLoader classLoader) {
		this.location = location;
		this.classLoader = classLoader;
	}

	public URL getLocation() {
		return location;
	}

	public ClassLoader getClassLoader() {
		return classLoader;
	}

	@Override
	public String toString() {
		return String.valueOf(location);
	}
}
