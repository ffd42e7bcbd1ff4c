/*
 * Replaces ${key} placeholders in text through Commons Text StringSubstitutor, backed by a lookup
 * chain. By default the chain asks environment variables, then the supplied property map, then
 * system properties, and after those the env: and sys: prefixed forms. setValueLookup swaps the
 * whole chain. Instances hold mutable state and are marked not thread-safe.
 */
package com.tordarel.server.utils;

import java.util.Map;

import javax.annotation.concurrent.NotThreadSafe;

import org.apache.commons.text.StringSubstitutor;
import org.apache.commons.text.lookup.StringLookup;
import org.jetel.util.MiscUtils;
import org.jetel.util.string.UnicodeBlanks;

@NotThreadSafe
public class PropertyResolver {

	protected Map<String, String> properties;

	protected StringSubstitutor substitutor;

	/**
	 * A key "env:HOME" reads environment variable HOME, and "sys:user.dir" reads that system
	 * property. Other keys return null so a chain moves on.
	 */
	public static final StringLookup PREFIX_DRIVEN_LOOKUP = new StringLookup() {

		@Override
		public String lookup(String key) {
			if (key.startsWith("env:")) {
				return MiscUtils.getEnvSafe(key.substring(4));
			} else if (key.startsWith("sys:")) {
				return MiscUtils.getSystemPropertySafe(key.substring(4));
			}
			return null;
		}
	};

	/**
	 * The prefix test ignores case only for the environment. "CLOVER_X" is read from the
	 * environment alone, while "clover.x" falls back to system properties.
	 */
	public static final StringLookup CLOVER_PREFIX_DRIVEN_LOOKUP = new StringLookup() {

		@Override
		public String lookup(String key) {
			String resolvedValue = null;
			String lowerCaseKey = key.toLowerCase();
			if (lowerCaseKey.startsWith("clover_") || lowerCaseKey.startsWith("clover.")) {
				resolvedValue = MiscUtils.getEnvSafe(key);
			}
			if (resolvedValue == null && key.startsWith("clover.")) {
				resolvedValue = MiscUtils.getSystemPropertySafe(key);
			}
			return resolvedValue;
		}
	};

	/**
	 * Reads the properties field at lookup time, so setProperties changes the result of later
	 * resolve calls.
	 */
	protected class DefaultLookup implements StringLookup {

		@Override
		public String lookup(String key) {
			String text = MiscUtils.getEnvSafe(key);
			if (text == null && properties != null) {
				text = properties.get(key);
			}
			if (text == null) {
				text = MiscUtils.getSystemPropertySafe(key);
			}
			return text;
		}
	}

	public PropertyResolver(Map<String, String> properties) {
		this.properties = properties;
		this.substitutor = new StringSubstitutor(createDefaultLookup());
	}

	public PropertyResolver() {
		this(null);
	}


	/**
	 * Returns the first non-null value in argument order. An empty string counts as found and
	 * stops the search.
	 */
	public static StringLookup chainedLookup(final StringLookup... resolvers) {
		return new StringLookup() {
	
			@Override
			public String lookup(String key) {
				for (StringLookup resolver : resolvers) {
					String value = resolver.lookup(key);
					if (value != null) {
						return value;
					}
				}
				return null;
			}
		};
	}

	/**
	 * Resolves placeholders in the given text using the current value lookup.
	 *
	 * @param text if text is null or blank it is returned unchanged
	 * @return resolved string
	 */
	public String resolve(String text) {
		// Null or blank text skips substitution entirely.
		if (UnicodeBlanks.isBlank(text)) {
			return text;
		} else {
			return substitutor.replace(text);
		}
	}

	protected StringLookup createDefaultLookup() {
		return chainedLookup(new DefaultLookup(), PREFIX_DRIVEN_LOOKUP);
	}

	public void setValueLookup(StringLookup valueLookup) {
		substitutor.setVariableResolver(valueLookup);
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}
}
