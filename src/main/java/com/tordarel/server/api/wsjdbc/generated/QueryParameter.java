package com.tordarel.server.api.wsjdbc.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One bound parameter value with its position and an optional type code.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "QueryParameter", propOrder = { "index", "value", "type" })
public class QueryParameter {

	// Primitive, so it always serializes and defaults to 0 when unset.
	protected int index;
	@XmlElement(required = true)
	protected DataField value;
	// Boxed so it can be absent; null means no type was sent.
	protected Integer type;

	/**
	 * Gets the value of the index property.
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * Sets the value of the index property.
	 */
	public void setIndex(int value) {
		this.index = value;
	}

	/**
	 * Gets the value of the value property.
	 */
	public DataField getValue() {
		return value;
	}

	/**
	 * Sets the value of the value property.
	 */
	public void setValue(DataField value) {
		this.value = value;
	}

	/**
	 * Gets the value of the type property.
	 */
	public Integer getType() {
		return type;
	}

	/**
	 * Sets the value of the type property.
	 */
	public void setType(Integer value) {
		this.type = value;
	}

}
