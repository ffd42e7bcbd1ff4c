// Stand-in for the ETL engine's parameter of a plugin extension (<parameter id="..." value="..."/>).
package org.jetel.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ExtensionParameter {

	private final List<String> values;

	public ExtensionParameter(List<String> values) {
		this.values = Collections.unmodifiableList(new ArrayList<>(values));
	}

	/** The first value; null when there is none. */
	public String getString() {
		return values.isEmpty() ? null : values.get(0);
	}

	public List<String> getValues() {
		return values;
	}

	public boolean getBoolean() {
		return Boolean.parseBoolean(getString());
	}

	@Override
	public String toString() {
		return values.size() == 1 ? values.get(0) : values.toString();
	}
}
