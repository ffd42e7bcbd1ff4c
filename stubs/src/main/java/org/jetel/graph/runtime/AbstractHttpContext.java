// Stand-in for the ETL engine's base of HTTP contexts: answers derived requests (single parameter, header values) from
// the general ones a subclass provides.
package org.jetel.graph.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractHttpContext implements HttpContext {

	@Override
	public String getRequestParameter(String name) {
		List<String> values = getRequestParameters(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	@Override
	public List<String> getRequestParameters(String name) {
		List<String> values = getAllRequestParametersList().get(name);
		return values == null ? Collections.<String>emptyList() : values;
	}

	@Override
	public List<String> getRequestParameterNames() {
		return new ArrayList<>(getAllRequestParametersList().keySet());
	}

	@Override
	public Map<String, String> getRequestParameters() {
		Map<String, String> result = new LinkedHashMap<>();
		for (Map.Entry<String, List<String>> e : getAllRequestParametersList().entrySet()) {
			result.put(e.getKey(), e.getValue() == null || e.getValue().isEmpty() ? null : e.getValue().get(0));
		}
		return result;
	}

	@Override
	public Map<String, String> getRequestHeaders() {
		Map<String, String> result = new LinkedHashMap<>();
		for (String name : getRequestHeaderNames()) {
			result.put(name, getRequestHeader(name));
		}
		return result;
	}

	@Override
	public void setResponseStatus(int status) {
		setResponseStatus(status, null);
	}
}
