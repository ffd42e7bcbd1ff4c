package com.tordarel.server.utils;

import com.tordarel.server.persistent.JobParameter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

public class PropertiesFilter {
	
	/** We need to filter all reserved parameters and jms message properties that are injected to runGraph and runDynamic properties. */
	static String[] reservedNames = {"SANDBOX_ROOT", "GRAPH_FILE", "jms_data_msg","jms_data_object", "jms_data_stream", "jms_data_text",
	"jms_msg_class","jms_msg_correlationId","jms_msg_deliveryMode","jms_msg_destination","jms_msg_expiration","jms_msg_messageId",
	"jms_msg_priority","jms_msg_redelivered","jms_msg_replyTo","jms_msg_timestamp","jms_msg_type","jms_text", "event_universal_listener_id",
	"event_file_event_type", "event_file_name","event_file_path","event_file_pattern","event_jms_listener_id", "event_graph_event_type","event_run_graph",
	"event_run_id", "event_run_job_file", "event_run_result","event_run_sandbox", "event_timeout", "event_schedule_description", "event_schedule_event_type",
	"event_schedule_id","event_schedule_last_event"};
	/**
	 * Any key starting with one of these prefixes is dropped, whatever follows it.
	 */
	static String[] ignoredPrefixes = {"jms_prop_"};
	
	/**
	 * Takes a Map of parameters, filters them and masks the secured attributes.
	 * 
	 * @param globals	Map of parameters
	 * @return filtered properties with secured values masked, or null if globals is null
	 */	
	public static Properties filterSecuredJobParameters(Map<String, JobParameter> globals) {
		if (globals == null){
			return null;
		}
		Properties retValue = new Properties();
		// Filtering runs first, so reserved keys are absent from the result even when secure.
		globals = filterJobParameters(globals);
		//hide secured attributes
		for(Entry<String, JobParameter> e: globals.entrySet()){
			if (e.getValue().isSecure() == false){
				// A null parameter value would make Properties.put throw NullPointerException.
				retValue.put(e.getKey(), e.getValue().getValue());
			} else{
				// Secure values are replaced by a fixed five-asterisk mask regardless of their
				// length.
				retValue.put(e.getKey(), "*****");
			}
		}
		return retValue;
	}

	/**
	 * Filters parameters, removes all properties that should not be passed to the executing graph.
	 * @param globals
	 * @return filtered parameters, or null if globals is null
	 */
	public static Map<String, JobParameter> filterJobParameters(Map<String, JobParameter> globals) {
		if (globals == null) {
			return null;
		}
		// Returns a new map; the given map is left unchanged.
		Map<String, JobParameter> resultGlobals = new HashMap<String, JobParameter>();
		propertyLoop: for (Entry<String, JobParameter> e : globals.entrySet()) {
			//ignored prefixes (jms_prop_[name] ...)
			for (String pr : ignoredPrefixes) {
				if (e.getKey().startsWith(pr)) {
					continue propertyLoop;
				}
			}

			//exploding reservedNames
			if (Arrays.asList(reservedNames).contains(e.getKey())) {
				// Reserved names match exactly and case-sensitively; prefixed keys were already
				// skipped above.
				continue;
			}
			//put original value
			resultGlobals.put(e.getKey(), e.getValue());
		}
		return resultGlobals;
	}

	
}
