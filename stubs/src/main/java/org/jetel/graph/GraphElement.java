// Stand-in for the ETL engine's common base of graph elements (graph, node, edge): identity, name and the graph they belong to.
package org.jetel.graph;

import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class GraphElement {

	private final String id;
	private String name;
	private TransformationGraph graph;
	private final List<URLClassLoader> classLoaders = new ArrayList<>();

	protected GraphElement(String id) {
		this(id, null);
	}

	protected GraphElement(String id, TransformationGraph graph) {
		this.id = id;
		this.graph = graph;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name == null ? id : name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public TransformationGraph getGraph() {
		return graph;
	}

	public void setGraph(TransformationGraph graph) {
		this.graph = graph;
	}

	/** Remembers a class loader created for this element, closed when the element is freed. */
	public void addClassLoader(URLClassLoader classLoader) {
		classLoaders.add(classLoader);
	}

	public List<URLClassLoader> getClassLoaders() {
		return Collections.unmodifiableList(classLoaders);
	}

	protected void closeClassLoaders() {
		for (URLClassLoader loader : classLoaders) {
			try {
				loader.close();
			} catch (java.io.IOException e) {
				// already closed or in use; nothing else to release
			}
		}
		classLoaders.clear();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + id + "]";
	}
}
