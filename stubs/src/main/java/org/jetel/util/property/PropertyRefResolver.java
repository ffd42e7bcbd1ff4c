/*
 * Stand-in for the ETL engine's PropertyRefResolver: replaces references to parameters,
 * "${name}", with their values (recursively, since values may hold references themselves)
 * and a value that refers to a secret, "secret:<managerCode>:<secretName>" (the form the
 * server's secret keys have), with the secret's value obtained through the current job's
 * authority proxy. Unknown references stay as written.
 */
package org.jetel.util.property;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetel.graph.ContextProvider;
import org.jetel.graph.GraphParameter;
import org.jetel.graph.GraphParameters;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.runtime.IAuthorityProxy;

public class PropertyRefResolver {

	/** A parameter reference as part of a URL; it has no capturing group. */
	public static final String PROPERTY_REGEX_FOR_URL = "\\$\\{[a-zA-Z_][a-zA-Z_0-9.]*\\}";

	private static final Pattern PROPERTY_PATTERN = Pattern.compile("\\$\\{([a-zA-Z_][a-zA-Z_0-9.]*)\\}");
	private static final Pattern SECRET_PATTERN = Pattern.compile("secret:([^:]+):(.+)");

	/** Nesting depth after which a reference is taken as cyclic and left unresolved. */
	private static final int MAX_RECURSION_DEPTH = 50;

	private final Properties properties;

	public PropertyRefResolver() {
		this(new Properties());
	}

	public PropertyRefResolver(Properties properties) {
		this.properties = properties != null ? properties : new Properties();
	}

	public PropertyRefResolver(GraphParameters graphParameters) {
		this.properties = new Properties();
		if (graphParameters != null) {
			for (GraphParameter parameter : graphParameters.getAllGraphParameters()) {
				if (parameter.getName() != null && parameter.getValue() != null) {
					properties.setProperty(parameter.getName(), parameter.getValue());
				}
			}
		}
	}

	/** Whether the text holds at least one parameter reference. */
	public static boolean containsProperty(String value) {
		return value != null && PROPERTY_PATTERN.matcher(value).find();
	}

	/** Whether the whole text is one parameter reference ("${PORT}"). */
	public static boolean isPropertyReference(String value) {
		return value != null && PROPERTY_PATTERN.matcher(value.trim()).matches();
	}

	/** The text with all references it holds resolved. */
	public String resolveRef(String value) {
		return resolve(value, 0);
	}

	/** Resolves the references in every value of the properties, in place. */
	public void resolveAll(Properties target) {
		for (String name : target.stringPropertyNames()) {
			target.setProperty(name, resolveRef(target.getProperty(name)));
		}
	}

	/**
	 * The value of the secret of the secret manager, read through the authority proxy of the
	 * current job (or the default one); null when it cannot be obtained.
	 */
	public String getSecretValue(String managerCode, String secretName) {
		IAuthorityProxy proxy = null;
		TransformationGraph graph = ContextProvider.getGraph();
		if (graph != null) {
			proxy = graph.getAuthorityProxy();
		}
		if (proxy == null) {
			proxy = IAuthorityProxy.getDefaultProxy();
		}
		return proxy != null ? proxy.getSecretValue(managerCode, secretName) : null;
	}

	private String resolve(String value, int depth) {
		if (value == null || depth > MAX_RECURSION_DEPTH) {
			return value;
		}
		String result = value;
		Matcher m = PROPERTY_PATTERN.matcher(result);
		StringBuffer sb = new StringBuffer();
		boolean changed = false;
		while (m.find()) {
			String replacement = properties.getProperty(m.group(1));
			if (replacement == null) {
				replacement = m.group();
			} else {
				replacement = resolve(replacement, depth + 1);
				changed = true;
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(sb);
		result = sb.toString();

		Matcher s = SECRET_PATTERN.matcher(result.trim());
		if (s.matches()) {
			String secret = getSecretValue(s.group(1), s.group(2));
			if (secret != null) {
				result = secret;
				changed = true;
			}
		}
		return changed ? result : value;
	}
}
