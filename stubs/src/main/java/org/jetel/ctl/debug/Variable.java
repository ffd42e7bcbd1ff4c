// Stand-in for the ETL engine's CTL debugger: variable of a CTL thread: id, name, type and value.
package org.jetel.ctl.debug;

import java.io.Serializable;

import org.jetel.ctl.data.TLType;

public class Variable implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;
	private final String name;
	private final TLType type;
	private final Object value;

	public Variable(String id, String name, TLType type, Object value) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.value = value;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public TLType getType() {
		return type;
	}

	public Object getValue() {
		return value;
	}
}
