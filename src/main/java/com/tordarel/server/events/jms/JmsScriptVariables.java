/*
 * Holds the names under which the JMS listener binds the message, its properties and its data map
 * into Groovy scripts; VARIABLE_NAMES lists them read-only.
 */
package com.tordarel.server.events.jms;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Contains names of variables used in groovy script.
 *
 */
public class JmsScriptVariables {

	static final String MSG_VAR = "msg";
	static final String PROPERTIES_VAR = "properties";
	static final String DATA_VAR = "data";

	public static final List<String> VARIABLE_NAMES = Collections.unmodifiableList(Arrays.asList(MSG_VAR, PROPERTIES_VAR, DATA_VAR));

}
