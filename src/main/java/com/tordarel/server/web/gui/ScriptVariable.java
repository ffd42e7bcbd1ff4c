package com.tordarel.server.web.gui;

import java.io.Serializable;

/**
 * A variable offered to a user script (Groovy code of a task or listener, e-mail template), shown
 * in the GUI's help with its description and type, both given by message keys.
 */
public class ScriptVariable implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private String descMsgKey;
	private String typeMsgKey;

	public ScriptVariable(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getDescMsgKey() {
		return descMsgKey;
	}

	public void setDescMsgKey(String descMsgKey) {
		this.descMsgKey = descMsgKey;
	}

	public String getTypeMsgKey() {
		return typeMsgKey;
	}

	public void setTypeMsgKey(String typeMsgKey) {
		this.typeMsgKey = typeMsgKey;
	}

	/**
	 * Returns only the name, so wherever the variable is shown as a plain string, its description
	 * and type keys do not appear.
	 */
	@Override
	public String toString() {
		return name;
	}

}
