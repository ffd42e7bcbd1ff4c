/*
 * Stand-in for the ETL engine's WStageElement: an element of a stage of a wrangler job, a step or
 * a group of steps, numbered by its position in the stage's flattened element list.
 */
package org.jetel.wrangler.job.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlTransient
public abstract class WStageElement implements Serializable {

	private static final long serialVersionUID = 1L;

	@XmlAttribute
	private boolean enabled = true;
	@XmlElement
	private WStageElementCondition condition;

	@XmlTransient
	private WStage stage;
	@XmlTransient
	private int number;

	public boolean isEnabledStepOnly() {
		return enabled;
	}

	/** Whether the element takes part in the job (its group, if any, included). */
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public WStageElementCondition getCondition() {
		return condition;
	}

	public void setCondition(WStageElementCondition condition) {
		this.condition = condition;
	}

	public WStage getStage() {
		return stage;
	}

	/** The 1-based position in the stage's flattened element list (set by WJob.init()). */
	public int getNumber() {
		return number;
	}

	void setPosition(WStage stage, int number) {
		this.stage = stage;
		this.number = number;
	}

	/** Whether the element does nothing to the data. */
	public abstract boolean isVisualOnly();
}
