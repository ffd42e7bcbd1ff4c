// Stand-in for the ETL engine's set of graph parameters of a job, in their order, with resolution of ${NAME} references
// between them.
package org.jetel.graph;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GraphParameters implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Pattern REFERENCE = Pattern.compile("\\$\\{([\\w.\\-]+)\\}");

	private final Map<String, GraphParameter> parameters = new LinkedHashMap<>();

	public GraphParameters() {
	}

	public GraphParameters(Properties properties) {
		addProperties(properties);
	}

	/** Adds (or replaces) a parameter of the given name and value and returns it. */
	public GraphParameter addGraphParameter(String name, String value) {
		GraphParameter parameter = new GraphParameter(name, value);
		addGraphParameter(parameter);
		return parameter;
	}

	public void addGraphParameter(GraphParameter parameter) {
		parameters.put(parameter.getName(), parameter);
		parameter.setParentGraphParameters(this);
	}

	public void addGraphParameters(Collection<GraphParameter> toAdd) {
		for (GraphParameter parameter : toAdd) {
			addGraphParameter(parameter);
		}
	}

	/** Adds every property as a parameter, replacing parameters of the same name. */
	public void addProperties(Properties properties) {
		if (properties != null) {
			for (String name : properties.stringPropertyNames()) {
				addGraphParameter(name, properties.getProperty(name));
			}
		}
	}

	public boolean hasGraphParameter(String name) {
		return parameters.containsKey(name);
	}

	public GraphParameter getGraphParameter(String name) {
		return parameters.get(name);
	}

	public void removeGraphParameter(String name) {
		parameters.remove(name);
	}

	public List<GraphParameter> getAllGraphParameters() {
		return new ArrayList<>(parameters.values());
	}

	public boolean isEmpty() {
		return parameters.isEmpty();
	}

	/** All parameters with their resolved values. */
	public Properties asProperties() {
		Properties result = new Properties();
		for (GraphParameter parameter : parameters.values()) {
			if (parameter.getValueRaw() != null) {
				result.setProperty(parameter.getName(), parameter.getValue());
			}
		}
		return result;
	}

	/** Resolves ${NAME} references of a text against these parameters; unknown ones stay. */
	public String resolve(String text, String forParameter) {
		Set<String> visiting = new HashSet<>();
		if (forParameter != null) {
			visiting.add(forParameter);
		}
		return resolve(text, visiting);
	}

	private String resolve(String text, Set<String> visiting) {
		if (text == null || !text.contains("${")) {
			return text;
		}
		Matcher matcher = REFERENCE.matcher(text);
		StringBuffer out = new StringBuffer();
		while (matcher.find()) {
			String name = matcher.group(1);
			GraphParameter referenced = parameters.get(name);
			String replacement;
			if (referenced == null || referenced.getValueRaw() == null || visiting.contains(name)) {
				replacement = matcher.group();
			} else {
				visiting.add(name);
				replacement = resolve(referenced.getValueRaw(), visiting);
				visiting.remove(name);
			}
			matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(out);
		return out.toString();
	}

	@Override
	public String toString() {
		return parameters.values().toString();
	}
}
