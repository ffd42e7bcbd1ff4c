/*
 * Stand-in for the ETL engine's PropertiesUtils: copying, parsing, printing and storing
 * java.util.Properties.
 */
package org.jetel.util.property;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Properties;
import java.util.TreeSet;

public final class PropertiesUtils {

	private PropertiesUtils() {
	}

	/** A new Properties object with the same entries (defaults included, flattened); null stays null. */
	public static Properties duplicate(Properties properties) {
		if (properties == null) {
			return null;
		}
		Properties result = new Properties();
		for (String name : properties.stringPropertyNames()) {
			result.setProperty(name, properties.getProperty(name));
		}
		return result;
	}

	/** Reads properties in the java.util.Properties text format. */
	public static Properties parseProperties(String text) throws IOException {
		Properties result = new Properties();
		if (text != null) {
			result.load(new StringReader(text));
		}
		return result;
	}

	/** The entries as "name=value" lines sorted by name. */
	public static String printProperties(Properties properties) {
		StringBuilder sb = new StringBuilder();
		if (properties != null) {
			for (String name : new TreeSet<>(properties.stringPropertyNames())) {
				if (sb.length() > 0) {
					sb.append('\n');
				}
				sb.append(name).append('=').append(properties.getProperty(name));
			}
		}
		return sb.toString();
	}

	/**
	 * Writes the properties in the java.util.Properties format, sorted by name and without the
	 * date comment, so that unchanged properties give an unchanged file.
	 */
	public static void storeProperties(Properties properties, OutputStream out) throws IOException {
		Properties sorted = new Properties() {
			private static final long serialVersionUID = 1L;

			@Override
			public synchronized java.util.Set<java.util.Map.Entry<Object, Object>> entrySet() {
				java.util.Set<java.util.Map.Entry<Object, Object>> entries = new java.util.TreeSet<>(
						(a, b) -> a.getKey().toString().compareTo(b.getKey().toString()));
				entries.addAll(super.entrySet());
				return entries;
			}
		};
		sorted.putAll(properties);
		StringBuilder text = new StringBuilder();
		try (java.io.StringWriter writer = new java.io.StringWriter()) {
			sorted.store(writer, null);
			String stored = writer.toString();
			// drop the date comment store() always writes as the first line
			int firstLine = stored.indexOf('\n');
			text.append(stored.startsWith("#") && firstLine >= 0 ? stored.substring(firstLine + 1) : stored);
		}
		out.write(text.toString().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
		out.flush();
	}
}
