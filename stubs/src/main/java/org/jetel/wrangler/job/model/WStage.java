/*
 * Stand-in for the ETL engine's WStage: a named, numbered stage of a wrangler job holding steps
 * and groups of steps.
 */
package org.jetel.wrangler.job.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlTransient;

import org.jetel.wrangler.job.model.step.WStep;

@XmlAccessorType(XmlAccessType.FIELD)
public class WStage implements Serializable {

	private static final long serialVersionUID = 1L;

	@XmlAttribute
	private String name;
	@XmlElements({ @XmlElement(name = "step", type = WStep.class), @XmlElement(name = "group", type = WStepGroup.class) })
	private List<WStageElement> elements = new ArrayList<>();

	@XmlTransient
	private int number;

	WStage() {
	}

	public WStage(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void addElements(WStageElement... added) {
		Collections.addAll(elements, added);
		init(number);
	}

	public List<WStageElement> getElements() {
		return Collections.unmodifiableList(elements);
	}

	/** The elements with each group followed by its steps. */
	public List<WStageElement> getFlattenedElements() {
		List<WStageElement> result = new ArrayList<>();
		for (WStageElement element : elements) {
			result.add(element);
			if (element instanceof WStepGroup) {
				result.addAll(((WStepGroup) element).getSteps());
			}
		}
		return result;
	}

	/** The steps, those in groups included, in order. */
	public List<WStep> getFlattenedSteps() {
		List<WStep> result = new ArrayList<>();
		for (WStageElement element : getFlattenedElements()) {
			if (element instanceof WStep) {
				result.add((WStep) element);
			}
		}
		return result;
	}

	/** The 1-based position of the stage in the job (set by WJob.init()). */
	public int getNumber() {
		return number;
	}

	/** Numbers the stage and its elements. */
	void init(int stageNumber) {
		this.number = stageNumber;
		int elementNumber = 0;
		int technicalNumber = 0;
		for (WStageElement element : elements) {
			if (element instanceof WStepGroup) {
				((WStepGroup) element).linkSteps();
			}
		}
		for (WStageElement element : getFlattenedElements()) {
			element.setPosition(this, ++elementNumber);
			if (element instanceof WStep) {
				((WStep) element).setTechnicalNumber(++technicalNumber);
			}
		}
	}
}
