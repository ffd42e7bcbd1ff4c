// Stand-in for the ETL engine's endpoint settings of a data service job (.rjob): URL path, methods, parameters and
// descriptive data, read from the job file's <EndpointSettings> element.
package org.jetel.graph.rest.jaxb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "EndpointSettings")
@XmlAccessorType(XmlAccessType.FIELD)
public class EndpointSettings implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Settings of the data app (web form) of the endpoint. */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class DataApp implements Serializable {
		private static final long serialVersionUID = 1L;

		@XmlAttribute(name = "injectedJSFile")
		private String injectedJSFile;

		public String getInjectedJSFile() {
			return injectedJSFile;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof DataApp && Objects.equals(injectedJSFile, ((DataApp) o).injectedJSFile);
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(injectedJSFile);
		}
	}

	@XmlElement(name = "UrlPath")
	private String urlPath;
	@XmlElement(name = "BasePath")
	private String basePath;
	@XmlElement(name = "EndpointName")
	private String endpointName;
	@XmlElement(name = "Description")
	private String description;
	@XmlElement(name = "Category")
	private String category;
	@XmlElement(name = "IconUrl")
	private String iconUrl;
	@XmlElement(name = "DataApp")
	private DataApp dataApp;
	@XmlElement(name = "RequestMethod")
	private List<RequestMethod> requestMethods = new ArrayList<>();
	@XmlElement(name = "RequestParameter")
	private List<RequestParameter> requestParameters = new ArrayList<>();

	public EndpointSettings createCopy() {
		EndpointSettings copy = new EndpointSettings();
		copy.urlPath = urlPath;
		copy.basePath = basePath;
		copy.endpointName = endpointName;
		copy.description = description;
		copy.category = category;
		copy.iconUrl = iconUrl;
		copy.dataApp = dataApp;
		copy.requestMethods = new ArrayList<>(requestMethods);
		copy.requestParameters = new ArrayList<>(requestParameters);
		return copy;
	}

	public String getUrlPath() {
		return urlPath;
	}

	public void setUrlPath(String urlPath) {
		this.urlPath = urlPath;
	}

	public String getBasePath() {
		return basePath;
	}

	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}

	public String getEndpointName() {
		return endpointName;
	}

	public String getDescription() {
		return description;
	}

	public String getCategory() {
		return category;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public DataApp getDataApp() {
		return dataApp;
	}

	public List<RequestMethod> getRequestMethods() {
		return requestMethods;
	}

	/** The accepted methods by name; GET when none is given. */
	public List<String> getRequestMethodNames() {
		List<String> names = new ArrayList<>();
		for (RequestMethod method : requestMethods) {
			if (method.getName() != null) {
				names.add(method.getName());
			}
		}
		if (names.isEmpty()) {
			names.add("GET");
		}
		return names;
	}

	public List<RequestParameter> getRequestParameters() {
		return requestParameters;
	}

	/** Default values of the request parameters that have one, by parameter name. */
	public Map<String, String> getDefaultValues() {
		Map<String, String> values = new LinkedHashMap<>();
		for (RequestParameter parameter : requestParameters) {
			if (parameter.getName() != null && parameter.getDefaultValue() != null) {
				values.put(parameter.getName(), parameter.getDefaultValue());
			}
		}
		return values;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof EndpointSettings)) {
			return false;
		}
		EndpointSettings s = (EndpointSettings) o;
		return Objects.equals(urlPath, s.urlPath) && Objects.equals(basePath, s.basePath) && Objects.equals(endpointName, s.endpointName)
				&& Objects.equals(description, s.description) && Objects.equals(category, s.category) && Objects.equals(iconUrl, s.iconUrl)
				&& Objects.equals(dataApp, s.dataApp) && Objects.equals(requestMethods, s.requestMethods)
				&& Objects.equals(requestParameters, s.requestParameters);
	}

	@Override
	public int hashCode() {
		return Objects.hash(urlPath, basePath, endpointName, requestMethods, requestParameters);
	}
}
