/*
 * Part of the stand-in for the ETL engine's wrangler job model: the view of a step that reads
 * other data sources. The step names them by id in its source properties; the view holds the
 * loaded definitions put in for them.
 */
package org.jetel.wrangler.job.model.step;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetel.wrangler.job.model.source.WSourceReference;
import org.jetel.wrangler.job.persistence.step.StepDescriptorProperty;

public class WSourceStep {

	private final WStep step;
	private final Map<String, WSourceReference> sources = new LinkedHashMap<>();

	WSourceStep(WStep step) {
		this.step = step;
	}

	/** The ids of the sources the step's properties name, in property order. */
	private List<String> sourceIds() {
		List<String> ids = new ArrayList<>();
		for (StepDescriptorProperty property : step.getDescriptor().getProperties()) {
			if (property.getType() == StepDescriptorProperty.PropertyType.SOURCE) {
				String value = step.getProperty(property.getName());
				if (value != null) {
					for (String id : value.split(",")) {
						if (!id.trim().isEmpty()) {
							ids.add(id.trim());
						}
					}
				}
			}
		}
		return ids;
	}

	/** References to the sources the step reads. */
	public List<WSourceReference> getSourceReferences() {
		List<WSourceReference> result = new ArrayList<>();
		for (String id : sourceIds()) {
			WSourceReference reference = new WSourceReference();
			reference.setId(id);
			result.add(reference);
		}
		return result;
	}

	/** Puts in the source (loaded or a reference) for its id. */
	public void addSource(WSourceReference source) {
		sources.put(source.getId(), source);
	}

	/** The sources the step reads: the ones put in, else references. */
	public List<WSourceReference> getSources() {
		List<WSourceReference> result = new ArrayList<>();
		for (WSourceReference reference : getSourceReferences()) {
			WSourceReference source = sources.get(reference.getId());
			result.add(source != null ? source : reference);
		}
		return result;
	}
}
