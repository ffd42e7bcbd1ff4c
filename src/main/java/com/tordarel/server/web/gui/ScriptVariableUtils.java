/*
 * Turns lists of keys into ScriptVariable entries whose message keys derive from each key,
 * optionally prefixed through a map looked up by the key's upper-case form; the one-argument
 * overloads pass an empty map.
 */
package com.tordarel.server.web.gui;

import com.tordarel.server.web.gui.ScriptVariable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScriptVariableUtils {
	
	public static List<ScriptVariable> createScriptVariables(List<String> keys, Map<String, String> replaceMap) {
		List<ScriptVariable> variables = new ArrayList<ScriptVariable>();
		for (String key: keys) {
			ScriptVariable scriptVariable = new ScriptVariable(key);
			// The variable keeps its original name and only its message keys get the prefix: key
			// "user" with entry "USER" to "job_" yields "script_var_desc_job_user".
			if (replaceMap.containsKey(key.toUpperCase())) {
				key = replaceMap.get(key.toUpperCase()) + key;
			}
			scriptVariable.setDescMsgKey("script_var_desc_" + key);
			scriptVariable.setTypeMsgKey("script_var_type_" + key);
			variables.add(scriptVariable);
		}
		return variables;
	}
	
	public static List<ScriptVariable> createScriptVariables(List<String> keys) {
		return createScriptVariables(keys, new HashMap<String, String>());
	}

	public static List<ScriptVariable> createParameters(List<String> keys, Map<String, String> replaceMap) {
		List<ScriptVariable> parameters = new ArrayList<ScriptVariable>();
		for (String key: keys) {
			ScriptVariable scriptVariable = new ScriptVariable(key);
			if (replaceMap.containsKey(key.toUpperCase())) {
				key = replaceMap.get(key.toUpperCase()) + key;
			}
			// Parameters get a description key but no type key.
			scriptVariable.setDescMsgKey("parameter_key_desc_" + key);
			parameters.add(scriptVariable);
		}
		return parameters;
	}
	
	public static List<ScriptVariable> createParameters(List<String> keys) {
		return createParameters(keys, new HashMap<String, String>());
	}

}
