/*
 * Stand-in for the ETL engine's WStageElementCondition: limits a step, or a group of steps, to
 * the rows for which a condition holds.
 */
package org.jetel.wrangler.job.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class WStageElementCondition implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Kinds of condition. */
	public enum ConditionType {
		/** A boolean expression over the columns of the row. */
		EXPRESSION
	}

	@XmlAttribute
	private ConditionType type;
	@XmlAttribute
	private String value;

	public WStageElementCondition() {
	}

	public ConditionType getType() {
		return type;
	}

	public void setType(ConditionType type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/** What is wrong with the condition, or null when it is valid. */
	public String validate() {
		if (type == null) {
			return "Condition type is missing";
		}
		if (value == null || value.trim().isEmpty()) {
			return "Condition expression is empty";
		}
		return null;
	}
}
