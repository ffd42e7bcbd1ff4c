/*
 * Stand-in for the ETL engine's StepDescriptor: a type of wrangler step as the step catalogue
 * describes it (labels, category, keywords, the column types it applies to, its properties and
 * how it behaves in a job).
 */
package org.jetel.wrangler.job.persistence.step;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class StepDescriptor {

	private final String type;
	private final String label;
	private final String shortDescription;
	private final String longDescription;
	private final String category;
	private final List<String> keywords;
	private final List<String> applicableColumnTypes;
	private final List<StepDescriptorProperty> properties = new ArrayList<>();
	private boolean supportsCondition = true;
	private boolean visualOnly;
	private boolean test;

	public StepDescriptor(String type, String label, String category, String shortDescription, String longDescription,
			List<String> keywords, List<String> applicableColumnTypes) {
		this.type = type;
		this.label = label;
		this.category = category;
		this.shortDescription = shortDescription;
		this.longDescription = longDescription;
		this.keywords = Collections.unmodifiableList(new ArrayList<>(keywords));
		this.applicableColumnTypes = Collections.unmodifiableList(new ArrayList<>(applicableColumnTypes));
	}

	StepDescriptor property(StepDescriptorProperty... added) {
		properties.addAll(Arrays.asList(added));
		return this;
	}

	StepDescriptor noCondition() {
		supportsCondition = false;
		return this;
	}

	StepDescriptor visualOnly() {
		visualOnly = true;
		supportsCondition = false;
		return this;
	}

	StepDescriptor test() {
		test = true;
		return this;
	}

	public String getType() {
		return type;
	}

	public String getLabel() {
		return label;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public String getLongDescription() {
		return longDescription;
	}

	public String getCategory() {
		return category;
	}

	public List<String> getKeywords() {
		return keywords;
	}

	/** Column types (wrangler type names) the step works on; empty when it is not about a column. */
	public List<String> getApplicableColumnTypes() {
		return applicableColumnTypes;
	}

	public List<StepDescriptorProperty> getProperties() {
		return Collections.unmodifiableList(properties);
	}

	/** The property of the name, or null. */
	public StepDescriptorProperty getProperty(String name) {
		for (StepDescriptorProperty p : properties) {
			if (p.getName().equals(name)) {
				return p;
			}
		}
		return null;
	}

	public boolean isSupportsCondition() {
		return supportsCondition;
	}

	/** Steps that only structure or annotate a job and do nothing to its data. */
	public boolean isVisualOnly() {
		return visualOnly;
	}

	/** Whether the step reads data sources besides the job's own (a source property). */
	public boolean isUsesSources() {
		for (StepDescriptorProperty p : properties) {
			if (p.getType() == StepDescriptorProperty.PropertyType.SOURCE) {
				return true;
			}
		}
		return false;
	}

	/** Steps that exist for testing the wrangler only. */
	public boolean isTest() {
		return test;
	}
}
