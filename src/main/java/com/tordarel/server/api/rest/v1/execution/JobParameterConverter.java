package com.tordarel.server.api.rest.v1.execution;

import com.tordarel.server.execution.ExecutionHelper;
import com.tordarel.server.persistent.JobParameter;
import com.tordarel.server.utils.PropertiesFilter;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Helper class to filter job parameters and convert {@link JobParameter} value objects to {@link Properties}.
 */
public class JobParameterConverter {
	
	/**
	 * Convert the given {@link JobParameter} values to {@link Properties} while removing secure and reserved ones.
	 * 
	 * @param jobParameters the parameters to convert
	 * @return the converted parameters
	 */
	public static Properties toProperties(Map<String, JobParameter> jobParameters) {
		// skip parameters with reserved property names
		Map<String, JobParameter> filteredParams = new HashMap<>(jobParameters.size());
		// Reserved names are dropped before the secured-parameter filter runs, so that filter only
		// ever sees user-supplied keys; an empty input map yields empty properties.
		for (Map.Entry<String, JobParameter> param : jobParameters.entrySet()) {
			// Matching is by exact key, so a reserved name with different case is kept.
			if (!ExecutionHelper.RESERVED_PROPERTY_NAMES.contains(param.getKey())) {
				filteredParams.put(param.getKey(), param.getValue());
			}
		}
		
		// finally filter secured params
		return PropertiesFilter.filterSecuredJobParameters(filteredParams);
	}

}
