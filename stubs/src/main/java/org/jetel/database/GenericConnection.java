// Stand-in for the ETL engine's connection known by its type and settings only; its settings are resolved against the
// graph's parameters when asked for.
package org.jetel.database;

import java.util.Properties;

import org.jetel.exception.ComponentNotReadyException;
import org.jetel.graph.ContextProvider;
import org.jetel.graph.TransformationGraph;

public class GenericConnection implements IConnection2 {

	private final String type;
	private final Properties properties;
	private TransformationGraph graph;

	public GenericConnection(TransformationGraph graph, String type, Properties properties) {
		this.graph = graph;
		this.type = type;
		this.properties = properties == null ? new Properties() : properties;
	}

	@Override
	public String getId() {
		return properties.getProperty("id");
	}

	@Override
	public String getName() {
		String name = properties.getProperty("name");
		return name == null ? getId() : name;
	}

	@Override
	public String getType() {
		return type;
	}

	public TransformationGraph getGraph() {
		return graph != null ? graph : ContextProvider.getGraph();
	}

	public void setGraph(TransformationGraph graph) {
		this.graph = graph;
	}

	public Properties getProperties() {
		return properties;
	}

	@Override
	public Properties getConfiguration(Operation operation) throws ComponentNotReadyException {
		Properties resolved = new Properties();
		TransformationGraph g = getGraph();
		for (String name : properties.stringPropertyNames()) {
			String value = properties.getProperty(name);
			if (g != null && value != null && value.contains("${")) {
				value = g.getGraphParameters().resolve(value, null);
				if (value.contains("${")) {
					throw new ComponentNotReadyException("Connection " + getId() + ": unresolved reference in " + name + ": " + value);
				}
			}
			resolved.setProperty(name, value);
		}
		return resolved;
	}

	@Override
	public void init() throws ComponentNotReadyException {
		if (getId() == null || getId().isEmpty()) {
			throw new ComponentNotReadyException("Connection of type " + type + " has no id");
		}
	}

	@Override
	public void free() {
		// holds nothing open
	}

	@Override
	public String toString() {
		return type + " connection " + getId();
	}
}
