/*
 * Part of the stand-in for the ETL engine's wrangler graph model: a component (node) of the
 * in-memory graph, with its id, name, engine component type and attributes.
 */
package org.jetel.wrangler.graph.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class MComponent {

	private final String id;
	private final String name;
	private final String type;
	private final Map<String, String> attributes = new LinkedHashMap<>();

	public MComponent(String id, String name, String type) {
		this.id = id;
		this.name = name;
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	/** Sets the attribute; null values are not written. */
	public MComponent setAttribute(String name, String value) {
		if (value == null) {
			attributes.remove(name);
		} else {
			attributes.put(name, value);
		}
		return this;
	}
}
