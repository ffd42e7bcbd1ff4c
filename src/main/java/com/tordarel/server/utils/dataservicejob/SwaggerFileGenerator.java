/*
 * Builds a Swagger 2.0 JSON description of data services from their REST job configurations. A
 * generator is immutable once the Builder has made it, and one generator can describe any number
 * of job collections. generate writes the document header (host, base path, scheme, basic-auth
 * definition) and hands each job to addEndpoint. addEndpoint keys path items by the endpoint path
 * from DataServiceJobUtils and adds one operation per request method, with parameters built by
 * toParameter. The tags that addEndpoint collects become the top-level tag list, written after all
 * paths.
 */
package com.tordarel.server.utils.dataservicejob;

import com.tordarel.server.api.dataservice.RestJobDispatcherServlet;
import com.tordarel.server.dataservice.RestJobConfiguration;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.jetel.graph.rest.jaxb.EndpointSettings;
import org.jetel.graph.rest.jaxb.RequestMethod;
import org.jetel.graph.rest.jaxb.RequestParameter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Writes the OpenAPI (Swagger 2.0) description of data services: one path per endpoint with an
 * operation per HTTP method and the endpoint's request parameters. Operations are tagged with the
 * endpoint's category when grouping is on, with the sandbox otherwise. Data services are called
 * with HTTP basic authentication.
 */
public class SwaggerFileGenerator {

	private static final String SWAGGER_VERSION = "2.0";
	private static final String API_TITLE = "Data Services";
	private static final String API_VERSION = "1.0";
	private static final String BASIC_AUTH = "basicAuth";

	private final String host;
	private final int port;
	private final String contextPath;
	private final String scheme;
	/**
	 * When true, an endpoint with no request methods still gets an empty path item and its tag.
	 */
	private final boolean includeHidden;
	private final boolean groupBy;
	private final boolean secure;

	/**
	 * Sets up a generator; {@link #createGenerator()} makes it.
	 */
	public static class Builder {

		private final String host;
		private final int port;
		private final String contextPath;
		private String scheme = "http";
		private boolean includeHidden;
		private boolean groupBy;
		private boolean secure;

		public Builder(String host, int port, String contextPath) {
			this.host = host;
			this.port = port;
			// A null context path becomes empty, so the base path never starts with "null".
			this.contextPath = contextPath != null ? contextPath : "";
		}

		public Builder withScheme(String scheme) {
			this.scheme = scheme;
			return this;
		}

		/**
		 * @param includeHidden whether endpoints without an HTTP method are listed too
		 */
		public Builder withIncludeHidden(boolean includeHidden) {
			this.includeHidden = includeHidden;
			return this;
		}

		/**
		 * @param groupBy whether operations are grouped by the endpoints' categories
		 */
		public Builder withGroupBy(Boolean groupBy) {
			// A null argument counts as false.
			this.groupBy = Boolean.TRUE.equals(groupBy);
			return this;
		}

		public Builder withSecure(boolean secure) {
			this.secure = secure;
			return this;
		}

		public SwaggerFileGenerator createGenerator() {
			return new SwaggerFileGenerator(this);
		}
	}

	private SwaggerFileGenerator(Builder builder) {
		this.host = builder.host;
		this.port = builder.port;
		this.contextPath = builder.contextPath;
		this.scheme = builder.scheme;
		this.includeHidden = builder.includeHidden;
		this.groupBy = builder.groupBy;
		this.secure = builder.secure;
	}

	/**
	 * @return the value of the group-by request parameter: only "true" (any case) groups
	 */
	public static Boolean parseGroupBy(String value) {
		// Surrounding blanks are ignored: " TRUE " groups, while "yes", "1" and null do not.
		return Boolean.valueOf(value != null && Boolean.parseBoolean(value.trim()));
	}

	/**
	 * @return the Swagger 2.0 document describing the data services, as JSON
	 */
	public String generate(Collection<RestJobConfiguration> jobs) {
		ObjectMapper mapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
		ObjectNode root = mapper.createObjectNode();
		root.put("swagger", SWAGGER_VERSION);
		ObjectNode info = root.putObject("info");
		info.put("title", API_TITLE);
		info.put("version", API_VERSION);
		// The port is left out only when it is the scheme's default: "https" with 443 gives
		// "host", while "http" with 8080 gives "host:8080". The check uses the scheme, not the
		// secure flag.
		boolean defaultPort = ("http".equalsIgnoreCase(scheme) && port == 80) || ("https".equalsIgnoreCase(scheme) && port == 443);
		root.put("host", defaultPort ? host : host + ":" + port);
		root.put("basePath", contextPath + RestJobDispatcherServlet.SERVLET_PATH);
		// The secure flag forces "https" whatever the scheme is; a null scheme falls back to
		// "http".
		root.putArray("schemes").add(secure ? "https" : (scheme != null ? scheme.toLowerCase(Locale.ENGLISH) : "http"));

		ObjectNode securityDefinitions = root.putObject("securityDefinitions");
		securityDefinitions.putObject(BASIC_AUTH).put("type", "basic");

		// Insertion order keeps the tags in the order their endpoints first appear, and repeated
		// tags are listed only once.
		Set<String> tags = new LinkedHashSet<>();
		ObjectNode paths = root.putObject("paths");
		if (jobs != null) {
			for (RestJobConfiguration job : jobs) {
				addEndpoint(paths, job, tags);
			}
		}
		ArrayNode tagArray = root.putArray("tags");
		for (String tag : tags) {
			tagArray.addObject().put("name", tag);
		}
		try {
			return mapper.writeValueAsString(root);
		} catch (JsonProcessingException e) {
			// Jackson's checked exception is wrapped, so callers of generate need no throws
			// clause.
			throw new IllegalStateException("Cannot write the data service description", e);
		}
	}

	private void addEndpoint(ObjectNode paths, RestJobConfiguration job, Set<String> tags) {
		EndpointSettings settings = job.getSettings();
		if (settings == null) {
			return;
		}
		// Null and empty method lists are both treated as hidden.
		if (!includeHidden && (settings.getRequestMethods() == null || settings.getRequestMethods().isEmpty())) {
			return;
		}
		String path = DataServiceJobUtils.getPathSuffix(job);
		// An endpoint without a path is published at the servlet itself, so it maps to the root
		// key "/" below basePath.
		String key = path.isEmpty() ? "/" : path;
		// Jobs with the same path share one path item rather than creating a second entry for that
		// key.
		ObjectNode pathItem = paths.has(key) ? (ObjectNode) paths.get(key) : paths.putObject(key);
		String tag = getTag(job);
		tags.add(tag);
		// A hidden endpoint can only reach this point with includeHidden on; it keeps its path
		// item and tag but gets no operations.
		if (settings.getRequestMethods() == null) {
			return;
		}
		for (RequestMethod method : settings.getRequestMethods()) {
			ObjectNode operation = pathItem.putObject(method.getName().toLowerCase(Locale.ENGLISH));
			operation.putArray("tags").add(tag);
			// The summary is the endpoint name, or "sandbox/jobFile" when there is none.
			operation.put("summary", DataServiceJobUtils.getTitle(job.getJob(), settings));
			if (settings.getDescription() != null) {
				operation.put("description", settings.getDescription());
			}
			// Makes the ID from the method and the path with every other character turned into
			// "_": GET on "/example/hello" gives "get_example_hello", and GET on the root path
			// gives "get".
			operation.put("operationId", method.getName().toLowerCase(Locale.ENGLISH) + path.replaceAll("[^A-Za-z0-9]", "_"));
			ArrayNode parameters = operation.putArray("parameters");
			if (settings.getRequestParameters() != null) {
				for (RequestParameter parameter : settings.getRequestParameters()) {
					parameters.add(toParameter(parameter));
				}
			}
			ObjectNode responses = operation.putObject("responses");
			responses.putObject("200").put("description", "Successful execution of the data service");
			responses.putObject("401").put("description", "Authentication required");
			responses.putObject("500").put("description", "The data service failed");
			// Each operation requires the basic-auth scheme defined in the header, with an empty
			// scope list.
			operation.putArray("security").addObject().putArray(BASIC_AUTH);
		}
	}

	private String getTag(RestJobConfiguration job) {
		EndpointSettings settings = job.getSettings();
		// Settings are non-null here because addEndpoint returns earlier for null settings. A
		// blank category falls back like a missing one.
		if (groupBy && settings.getCategory() != null && !settings.getCategory().trim().isEmpty()) {
			return settings.getCategory().trim();
		}
		// Without a category, or with grouping off, the tag is the sandbox code, and "Data
		// Services" when the job or its sandbox is unknown.
		return job.getJob() != null && job.getJob().getSandboxCode() != null ? job.getJob().getSandboxCode() : API_TITLE;
	}

	private static ObjectNode toParameter(RequestParameter parameter) {
		ObjectNode node = new ObjectMapper().createObjectNode();
		node.put("name", parameter.getName());
		// A parameter without a location is treated as a query parameter. The enum constant's name
		// is written as the "in" value.
		RequestParameter.Location location = parameter.getLocation() != null ? parameter.getLocation() : RequestParameter.Location.query;
		node.put("in", location.name());
		// A path parameter is always marked required, whatever its own flag says.
		node.put("required", location == RequestParameter.Location.path || parameter.isRequired());
		if (parameter.getDescription() != null) {
			node.put("description", parameter.getDescription());
		}
		// A body parameter is described by a schema rather than a type, and returns early, so it
		// never gets a default value.
		if (location == RequestParameter.Location.body) {
			node.putObject("schema").put("type", "string");
			return node;
		}
		RequestParameter.Type type = parameter.getType() != null ? parameter.getType() : RequestParameter.Type.string;
		switch (type) {
		case bool:
			node.put("type", "boolean");
			break;
		case decimal:
		case number:
			node.put("type", "number");
			break;
		case num_int:
			node.put("type", "integer").put("format", "int32");
			break;
		case num_long:
			node.put("type", "integer").put("format", "int64");
			break;
		case date:
			node.put("type", "string").put("format", "date-time");
			break;
		case text_file:
		case binary_file:
			// The "file" type is used only for form data; a file parameter elsewhere is described
			// as a string.
			node.put("type", location == RequestParameter.Location.formData ? "file" : "string");
			break;
		default:
			node.put("type", "string");
		}
		if (parameter.getDefaultValue() != null) {
			node.put("default", parameter.getDefaultValue());
		}
		return node;
	}

}
