/*
 * Stand-in for the ETL engine's WStep: one step of a wrangler job, a step type of the step
 * catalogue with the values of its properties.
 */
package org.jetel.wrangler.job.model.step;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlValue;

import org.jetel.exception.JetelRuntimeException;
import org.jetel.wrangler.job.model.WStageElement;
import org.jetel.wrangler.job.model.WStageElementCondition;
import org.jetel.wrangler.job.model.WStepGroup;
import org.jetel.wrangler.job.persistence.step.StepDescriptor;
import org.jetel.wrangler.job.persistence.step.StepDescriptorProperty;
import org.jetel.wrangler.job.persistence.step.StepRepository;

@XmlAccessorType(XmlAccessType.FIELD)
public class WStep extends WStageElement {

	private static final long serialVersionUID = 1L;

	/** One property value as stored in the job file. */
	@XmlAccessorType(XmlAccessType.FIELD)
	static class Property implements java.io.Serializable {
		private static final long serialVersionUID = 1L;
		@XmlAttribute
		String name;
		@XmlValue
		String value;
	}

	@XmlAttribute
	private String type;
	@XmlElement(name = "property")
	private List<Property> properties = new ArrayList<>();

	@XmlTransient
	private WStepGroup group;
	@XmlTransient
	private int technicalNumber;
	private transient WSourceStep sourceStep;

	WStep() {
	}

	/**
	 * A step of the type with the properties. An unknown type is an IllegalArgumentException;
	 * properties the type does not take, invalid values and missing required properties are a
	 * JetelRuntimeException caused by an IllegalArgumentException.
	 */
	public static WStep fromProperties(String type, Boolean enabled, WStageElementCondition condition, TreeMap<String, String> properties) {
		StepDescriptor descriptor = StepRepository.getStepDescriptor(type);
		try {
			for (String name : properties.keySet()) {
				if (descriptor.getProperty(name) == null) {
					throw new IllegalArgumentException("Step type '" + type + "' has no property '" + name + "'");
				}
			}
			for (StepDescriptorProperty property : descriptor.getProperties()) {
				String problem = property.validate(properties.get(property.getName()));
				if (problem != null) {
					throw new IllegalArgumentException(problem);
				}
			}
			if (condition != null && !descriptor.isSupportsCondition()) {
				throw new IllegalArgumentException("Step type '" + type + "' does not support conditions");
			}
		} catch (IllegalArgumentException e) {
			throw new JetelRuntimeException("Invalid step of type '" + type + "'", e);
		}
		WStep step = new WStep();
		step.type = type;
		step.setEnabled(enabled == null || enabled);
		step.setCondition(condition);
		for (Map.Entry<String, String> entry : properties.entrySet()) {
			step.setProperty(entry.getKey(), entry.getValue());
		}
		return step;
	}

	public String getType() {
		return type;
	}

	/** The descriptor of the step's type in the catalogue. */
	public StepDescriptor getDescriptor() {
		return StepRepository.getStepDescriptor(type);
	}

	/** The property values by name. */
	public Map<String, String> toProperties() {
		Map<String, String> result = new TreeMap<>();
		for (Property p : properties) {
			result.put(p.name, p.value);
		}
		return result;
	}

	/** The value of the property, or null. */
	public String getProperty(String name) {
		for (Property p : properties) {
			if (p.name.equals(name)) {
				return p.value;
			}
		}
		return null;
	}

	/** Sets the property; null removes it. */
	public void setProperty(String name, String value) {
		properties.removeIf(p -> p.name.equals(name));
		if (value != null) {
			Property p = new Property();
			p.name = name;
			p.value = value;
			properties.add(p);
		}
	}

	/** Enabled itself and, when in a group, the group enabled too. */
	@Override
	public boolean isEnabled() {
		return isEnabledStepOnly() && (group == null || group.isEnabled());
	}

	@Override
	public boolean isVisualOnly() {
		return getDescriptor().isVisualOnly();
	}

	/** Whether the step reads other data sources. */
	public boolean usesSources() {
		return getDescriptor().isUsesSources();
	}

	/** The step's view of the sources it reads. */
	public WSourceStep asSourceStep() {
		if (!usesSources()) {
			throw new IllegalStateException("Step type '" + type + "' reads no sources");
		}
		if (sourceStep == null) {
			sourceStep = new WSourceStep(this);
		}
		return sourceStep;
	}

	public WStepGroup getGroup() {
		return group;
	}

	/** Set when the step is put into a group. */
	public void setGroup(WStepGroup group) {
		this.group = group;
	}

	/** The 1-based position among the steps of the stage, groups not counted (set by WJob.init()). */
	public int getTechnicalNumber() {
		return technicalNumber;
	}

	/** Set when the job is numbered. */
	public void setTechnicalNumber(int technicalNumber) {
		this.technicalNumber = technicalNumber;
	}

	@Override
	public String toString() {
		return "Step " + (getStage() != null ? getStage().getNumber() : "?") + "." + getNumber() + " (" + type + ")";
	}
}
