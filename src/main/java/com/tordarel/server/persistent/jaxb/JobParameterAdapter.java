/*
 * Converts between a job parameter map and a wrapper holding a list, so the map is written as a
 * sequence of jobParameter elements. Marshalling writes the map's values in iteration order and
 * drops the keys. Unmarshalling rebuilds the map in document order, keyed by each parameter's own
 * name.
 */
package com.tordarel.server.persistent.jaxb;

import com.tordarel.server.persistent.JobParameter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * JAXB adapter writing a map of job parameters (keyed by parameter name) as a list of parameter
 * elements.
 */
public class JobParameterAdapter extends XmlAdapter<JobParameterAdapter.JobParameterList, Map<String, JobParameter>> {

	@XmlAccessorType(XmlAccessType.NONE)
	public static class JobParameterList {

		private List<JobParameter> parameters = new ArrayList<>();

		@XmlElement(name = "jobParameter")
		public List<JobParameter> getParameters() {
			return parameters;
		}

		public void setParameters(List<JobParameter> parameters) {
			this.parameters = parameters;
		}
	}

	@Override
	public Map<String, JobParameter> unmarshal(JobParameterList list) {
		if (list == null) {
			return null;
		}
		Map<String, JobParameter> map = new LinkedHashMap<>();
		for (JobParameter parameter : list.getParameters()) {
			// A later parameter with the same name replaces the earlier one but keeps its
			// position; a parameter with a null name is stored under the null key.
			map.put(parameter.getName(), parameter);
		}
		return map;
	}

	@Override
	public JobParameterList marshal(Map<String, JobParameter> map) {
		if (map == null) {
			return null;
		}
		JobParameterList list = new JobParameterList();
		list.getParameters().addAll(map.values());
		return list;
	}
}
