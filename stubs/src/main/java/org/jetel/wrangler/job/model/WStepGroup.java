/*
 * Stand-in for the ETL engine's WStepGroup: named steps of a stage that are enabled, disabled or
 * limited by a condition together.
 */
package org.jetel.wrangler.job.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

import org.jetel.wrangler.job.model.step.WStep;

@XmlAccessorType(XmlAccessType.FIELD)
public class WStepGroup extends WStageElement {

	private static final long serialVersionUID = 1L;

	@XmlAttribute
	private String name;
	@XmlElement(name = "step")
	private List<WStep> steps = new ArrayList<>();

	public WStepGroup() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void addSteps(WStep... added) {
		for (WStep step : added) {
			step.setGroup(this);
			steps.add(step);
		}
	}

	public List<WStep> getSteps() {
		return Collections.unmodifiableList(steps);
	}

	/** A group does nothing to the data itself when all its steps are visual only. */
	@Override
	public boolean isVisualOnly() {
		for (WStep step : steps) {
			if (!step.isVisualOnly()) {
				return false;
			}
		}
		return true;
	}

	void linkSteps() {
		for (WStep step : steps) {
			step.setGroup(this);
		}
	}
}
