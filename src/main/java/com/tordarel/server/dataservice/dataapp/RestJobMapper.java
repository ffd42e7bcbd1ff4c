/*
 * Converts REST job configurations into what the Data App shows: short DataAppInfo summaries and
 * RestJobDetail forms. toDetail validates the job and builds the server URL, from either the job's
 * SSL configuration or the mapper's protocol, host, port and path. It then reads an optional
 * injected script from the sandbox as the constructor's user and maps each request parameter to a
 * ParameterInfo. Each field gets a type name and a rule map from the nested ParameterType enum,
 * which ValidationRulesBuilder fills in. buildField is protected so subclasses can extend each
 * field.
 */
package com.tordarel.server.dataservice.dataapp;

import com.tordarel.server.dataservice.RestJobConfiguration;
import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.exceptions.SandboxItemNotFoundException;
import com.tordarel.server.facade.api.resp.InputStreamHandler;
import com.tordarel.server.persistent.SslConfiguration;
import com.tordarel.server.persistent.User;
import com.tordarel.server.sandbox.SandboxManager2;
import com.tordarel.server.utils.dataservicejob.DataServiceJobUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetel.data.Defaults;
import org.jetel.graph.rest.jaxb.EndpointSettings;
import org.jetel.graph.rest.jaxb.RequestParameter;
import org.jetel.graph.rest.jaxb.RequestParameter.Type;
import org.jetel.graph.rest.jaxb.RequestParameterOptions;
import org.jetel.graph.rest.jaxb.RequestParameterValidationRules;
import org.jetel.util.string.UnicodeBlanks;

public class RestJobMapper implements RestJobConverter {

	private static Logger log = Logger.getLogger(RestJobMapper.class);

	public ServerFacade serverFacade = null;

	public String contextPath;

	/**
	 * Type names sent to the client. SENSITIVE_TYPE and MULTILINE_TYPE are also used as property
	 * keys on string fields.
	 */
	private final static String TEXT_TYPE = "text";

	private final static String FILE_TYPE = "file";

	private final static String BOOLEAN_TYPE = "boolean";

	private final static String INTEGER_TYPE = "integer";

	private final static String LONG_TYPE = "long";

	private final static String SENSITIVE_TYPE = "sensitive";

	private final static String MULTILINE_TYPE = "multiline";

	/**
	 * protocol, host, port and path make up the server URL for jobs that have no SSL
	 * configuration.
	 */
	private final String protocol;

	private final String host;

	protected final int port;

	public static RestJobMapper create(String protocol, String host, int port, String path, List<SslConfiguration> sslConfigurations, User user, SandboxManager2 sandboxManager) {
		return new RestJobMapper(protocol, host, port, path, sslConfigurations, user, sandboxManager);
	}

	/**
	 * SSL configurations indexed by id. The constructor fills the map once, and buildServerUrl and
	 * subclasses read it.
	 */
	protected final Map<Long, SslConfiguration> sslConfigurations = new HashMap<>();

	private final String path;
	
	private SandboxManager2 sandboxManager;
	
	private User user;

	/**
	 * The configuration list must not be null. If two entries share an id, the later one stays in
	 * the map.
	 */
	protected RestJobMapper(String protocol, String host, int port, String path, List<SslConfiguration> sslConfigurations, User user, SandboxManager2 sandboxManager) {
		this.protocol = protocol;
		this.host = host;
		this.port = port;
		this.path = path;
		this.sandboxManager = sandboxManager;
		this.user = user;
		for (SslConfiguration ssl : sslConfigurations) {
			this.sslConfigurations.put(ssl.getId(), ssl);
		}
	}

	@Override
	public List<DataAppInfo> toSummaries(List<RestJobConfiguration> configs) {
		// Gives one summary per config in input order. Unlike toDetail, no path or method check
		// runs here.
		List<DataAppInfo> summary = new ArrayList<>(configs.size());
		for (RestJobConfiguration config : configs) {
			summary.add(toSummary(config));
		}
		return summary;
	}

	@Override
	public List<RestJobDetail> toDetails(List<RestJobConfiguration> configs) {
		List<RestJobDetail> details = new ArrayList<>(configs.size());
		for (RestJobConfiguration config : configs) {
			details.add(toDetail(config));
		}
		return details;
	}

	/**
	 * A null description becomes an empty string. The icon URL and category are passed through
	 * unchanged.
	 */
	private DataAppInfo toSummary(RestJobConfiguration config) {
		DataAppInfo ra = new DataAppInfo();
		EndpointSettings settings = config.getSettings();
		ra.setId(config.getJob().getId());
		ra.setTitle(DataServiceJobUtils.getTitle(config.getJob(), config.getSettings()));
		ra.setPath(DataServiceJobUtils.getPath(config));
		ra.setDescription(toStringOrEmpty(settings.getDescription()));
		ra.setIconUrl(settings.getIconUrl());
		ra.setMethods(settings.getRequestMethodNames());
		ra.setSandboxCode(config.getJob().getSandboxCode());
		ra.setSandboxName(config.getJob().getSandbox().getName());
		ra.setCategory(settings.getCategory());
		return ra;
	}
	
	@Override
	public RestJobDetail toDetail(RestJobConfiguration config) {
		RestJobDetail ra = new RestJobDetail();
		EndpointSettings settings = config.getSettings();
		ra.setId(config.getJob().getId());
		ra.setTitle(DataServiceJobUtils.getTitle(config.getJob(), config.getSettings()));
		
		// A blank URL path is rejected before the path is built from it.
		if (UnicodeBlanks.isBlank(config.getSettings().getUrlPath())) {
			throw new IllegalArgumentException("Rest job has empty path");
		}
		ra.setPath(DataServiceJobUtils.getPath(config));
		ra.setDescription(toStringOrEmpty(settings.getDescription()));
		ra.setIconUrl(settings.getIconUrl());
		ra.setServerUrl(buildServerUrl(config));
		
		// The injected script is read before the method check. A job with no methods still causes
		// a sandbox read, and a failed read throws CloverServerException first.
		ra.setInjectedJSFileContent(readInjectedJs(config));
		List<String> methods = settings.getRequestMethodNames();
		if (methods.isEmpty()) {
			throw new IllegalArgumentException("Rest job has no HTTP method defined");
		}
		ra.setMethods(methods);
		ra.setFields(buildFields(config));
		ra.setTimeZone(getTimeZone());
		return ra;
	}

	private User getUser() {
		return user;
	}
	
	/**
	 * Returns the sandbox file named by the Data App's injectedJSFile setting as text. It returns
	 * null when the config, job, settings, Data App block or file name is missing.
	 */
	private String readInjectedJs(RestJobConfiguration config) {
		if (config != null && config.getJob() != null && config.getSettings() != null &&
				config.getSettings().getDataApp() != null && config.getSettings().getDataApp().getInjectedJSFile() != null) {
			final String sandboxCode = config.getJob().getSandboxCode();
			final String fileName = config.getSettings().getDataApp().getInjectedJSFile();

			try {
				final InputStreamHandler isUrl = sandboxManager.getFileContent(getUser(), sandboxCode, fileName);
				// try-with-resources closes the reader and its stream. Bytes are decoded with the
				// platform default charset, and lines are rejoined with the platform line
				// separator, so line endings may change.
				try (BufferedReader br = new BufferedReader(new InputStreamReader(isUrl.getInputStream()))) {
					return br.lines().collect(Collectors.joining(System.lineSeparator()));
				}
			} catch (IOException e) {
				// logAndThrow always throws, so a failed read surfaces as CloverServerException
				// instead of a null result.
				logAndThrow("Cannot read injected JS file " + fileName, e);
			} catch (SandboxItemNotFoundException e) {
				logAndThrow("Cannot find injected JS file", e);
			}
		}
		return null;
	}
	
	private void logAndThrow(String msg, Exception e) {
		log.error(msg, e);
		throw new CloverServerException(msg, e);
	}

	private String buildServerUrl(RestJobConfiguration config) {
		String serverUrl = "";
		Long sslConfigId = config.getJob().getSslConfigId();
		if (sslConfigId != null) {
			SslConfiguration ssl = sslConfigurations.get(sslConfigId);
			if (ssl != null) {
				serverUrl = String.format("https://%s:%d", host, ssl.getPort());
			}
		} else {
			serverUrl = String.format("%s://%s:%d%s", protocol, host, port, path);
		}
		return serverUrl;
	}

	/**
	 * Fields keep the order of the request parameters. A null name becomes the key "". A repeated
	 * name replaces the earlier field but keeps its first position.
	 */
	private Map<String, ParameterInfo> buildFields(RestJobConfiguration config) {
		Map<String, ParameterInfo> fields = new LinkedHashMap<>();
		for (RequestParameter parameter : config.getSettings().getRequestParameters()) {
			fields.put(toStringOrEmpty(parameter.getName()), buildField(parameter));
		}
		return fields;
	}

	protected ParameterInfo buildField(RequestParameter parameter) {
		ParameterInfo f = new ParameterInfo();
		// The label falls back to the parameter name, and to "" when both are null.
		f.setLabel(toStringOrEmpty(parameter.getLabel() != null ? parameter.getLabel() : parameter.getName()));
		f.setDescription(toStringOrEmpty(parameter.getDescription()));
		f.setType(getTypeName(parameter));
		f.setLocation(toStringOrEmpty(parameter.getLocation()));
		// Enumeration fields carry the custom-value flag and the static options. SslRestJobMapper
		// may replace the options afterwards.
		if (RequestParameter.Type.enumeration == parameter.getType()) {
			f.addProp(ALLOW_CUSTOM_VALUES_KEY, allowsCustomValues(parameter.getOptions()));
			f.addProp(OPTIONS_KEY, buildOptions(parameter.getOptions()));
		}
		// Only string parameters, and parameters with no type, get the sensitive and multiline
		// flags. A null flag is read as false.
		if (isStringType(parameter)) {
			f.addProp(SENSITIVE_TYPE, parameter.getSensitive() == null ? false : parameter.getSensitive());
			f.addProp(MULTILINE_TYPE, parameter.getMultiLineValue() == null? false : parameter.getMultiLineValue());
		}
		// File fields never show a default value or a placeholder.
		if (isFileType(parameter)) {
			f.setPlaceholder("");
			f.setDefaultValue("");
		} else {
			f.setDefaultValue(toStringOrEmpty(parameter.getDefaultValue()));
			// For an optional parameter with default "10" and hint "max 100", the placeholder is
			// "10 (max 100)", and without a hint it is "10". A required parameter, or one with no
			// default, shows only the hint, or "".
			if ((parameter.getRequired() == null || parameter.getRequired() != true) && !StringUtils.isEmpty(parameter.getDefaultValue())) {
				if (StringUtils.isEmpty(parameter.getHint())) {
					f.setPlaceholder(parameter.getDefaultValue());
				} else {
					f.setPlaceholder(parameter.getDefaultValue() + " (" + parameter.getHint() + ")");
				}
			} else {
				f.setPlaceholder(toStringOrEmpty(parameter.getHint()));
			}
		}
		f.setRules(buildRules(parameter));
		return f;
	}

	/**
	 * Property keys shared with subclasses that rewrite the options of enumeration fields.
	 */
	protected static final String OPTIONS_KEY = "options";

	protected static final String ALLOW_CUSTOM_VALUES_KEY = "allowCustomValues";

	/**
	 * Missing options mean custom values are not allowed.
	 */
	private boolean allowsCustomValues(RequestParameterOptions parameterOptions) {
		if (parameterOptions != null) {
			return parameterOptions.isAllowCustomValues();
		}
		return false;
	}

	/**
	 * Returns an empty list when there is no options block or list. Each option becomes a
	 * ParameterOption whose label defaults to its value.
	 */
	private List<ParameterOption> buildOptions(RequestParameterOptions parameterOptions) {
		if (parameterOptions == null || parameterOptions.getOptions() == null) {
			return Collections.emptyList();
		}
		return parameterOptions.getOptions().stream().map(option -> ParameterOption.from(option)).collect(Collectors.toList());
	}

	private String getTypeName(RequestParameter parameter) {
		return ParameterType.typeName(parameter.getType());
	}

	private boolean isFileType(RequestParameter parameter) {
		final Type type = parameter.getType();
		return type == RequestParameter.Type.binary_file || type == RequestParameter.Type.text_file;
	}

	/**
	 * A parameter with no type counts as a string here, matching the TEXT fallback in
	 * ParameterType.
	 */
	private boolean isStringType(RequestParameter parameter) {
		return parameter.getType() == null || parameter.getType() == RequestParameter.Type.string;
	}

	private String toStringOrEmpty(Object obj) {
		return obj == null ? "" : obj.toString();
	}

	/**
	 * %tz formats the current offset of the system default zone, for example "+0530", and the
	 * substrings insert a colon to give "+05:30". Instant.now means the daylight-saving offset in
	 * force at call time is the one used.
	 */
	private String getTimeZone() {
		ZoneId _timeZone_ = ZoneId.systemDefault();
		ZonedDateTime _zonedDateTime_ = Instant.now().atZone(_timeZone_);
		String _i_ = String.format("%tz", _zonedDateTime_);
		return _i_.substring(0, 3) + ":" + _i_.substring(3, 5); // the minutes must be separated by colon
	}

	private Map<String, Object> buildRules(RequestParameter parameter) {
		// Rules start from the type's preset, then the required flag is set, then the parameter's
		// own rules are added. A custom rule without attributes replaces a preset entry of the
		// same key with true. One with attributes adds them to a preset map under that key.
		ValidationRulesBuilder rules = ParameterType.fromType(parameter.getType()).createRules();
		rules.required(parameter.isRequired());
		rules.addRules(parameter.getValidationRulesListSafe());
		return rules.getRules();
	}

	protected int getDecimalLength() {
		return Defaults.DataFieldMetadata.DECIMAL_LENGTH;
	}

	protected int getDecimalScale() {
		return Defaults.DataFieldMetadata.DECIMAL_SCALE;
	}

	/**
	 * Maps each RequestParameter.Type to the type name sent to the client and to a supplier of its
	 * preset rules. The supplier makes a new builder on each call, so fields never share a rule
	 * map.
	 */
	private enum ParameterType {

		TEXT(Type.string, TEXT_TYPE),
		TEXT_FILE(Type.text_file, FILE_TYPE),
		BINARY_FILE(Type.binary_file, FILE_TYPE),
		/**
		 * Constants without an explicit name use the Type constant's name, so DATE is sent as
		 * "date" and ENUMERATION as "enumeration".
		 */
		DATE(Type.date, () -> new ValidationRulesBuilder().date()),
		ENUMERATION(Type.enumeration),
		BOOLEAN(Type.bool, BOOLEAN_TYPE),
		/**
		 * Integer fields get bounds of -2147483648 and 2147483647. LONG uses the full long range.
		 */
		INTEGER(Type.num_int, INTEGER_TYPE, () -> new ValidationRulesBuilder().integer().minValue(Integer.MIN_VALUE).maxValue(Integer.MAX_VALUE)),
		LONG(Type.num_long, LONG_TYPE, () -> new ValidationRulesBuilder().integer().minValue(Long.MIN_VALUE).maxValue(Long.MAX_VALUE)),
		DECIMAL(Type.decimal, () -> new ValidationRulesBuilder().decimal().decimalLength(Defaults.DataFieldMetadata.DECIMAL_LENGTH, Defaults.DataFieldMetadata.DECIMAL_SCALE)),
		NUMBER(Type.number, () -> new ValidationRulesBuilder().number());

		/**
		 * A type with no matching constant, null included, falls back to TEXT.
		 */
		public static ParameterType fromType(Type parType) {
			for (ParameterType t : values()) {
				if (t.parameterType == parType) {
					return t;
				}
			}
			return TEXT;
		}

		/**
		 * Uses the same lookup as fromType but returns only the name, with "text" as the fallback.
		 */
		public static String typeName(Type parType) {
			for (ParameterType t : values()) {
				if (t.parameterType == parType) {
					return t.type;
				}
			}
			return TEXT_TYPE;
		}

		private final Type parameterType;

		private final String type;

		private final Supplier<ValidationRulesBuilder> rulesSupplier;

		/**
		 * The shorter constructors fill in the Type constant's name and an empty rule builder.
		 */
		ParameterType(Type parameterType) {
			this(parameterType, parameterType.name(), () -> new ValidationRulesBuilder());
		}

		ParameterType(Type parameterType, Supplier<ValidationRulesBuilder> rulesSupplier) {
			this(parameterType, parameterType.name(), rulesSupplier);
		}

		ParameterType(Type parameterType, String type) {
			this(parameterType, type, () -> new ValidationRulesBuilder());
		}

		ParameterType(Type parameterType, String type, Supplier<ValidationRulesBuilder> rulesSupplier) {
			this.parameterType = parameterType;
			this.type = type;
			this.rulesSupplier = rulesSupplier;
		}

		public ValidationRulesBuilder createRules() {
			return rulesSupplier.get();
		}

	}

	/**
	 * Collects validation rules into an insertion-ordered map and returns that map itself to the
	 * caller. The fluent methods return the builder so the presets can chain them.
	 */
	private static class ValidationRulesBuilder {

		private static final String DATE_TYPE = "date";

		private static final String REQUIRED_KEY = "required";

		private static final String DECIMAL_TYPE = "decimal";

		private static final String DECIMAL_LENGTH_RULE = RequestParameterValidationRules.RuleType.DECIMAL_LENGTH.getName();

		private static final String MAX_VALUE_RULE = RequestParameterValidationRules.RuleType.MAX_VALUE.getName();

		private static final String MIN_VALUE_RULE = RequestParameterValidationRules.RuleType.MIN_VALUE.getName();

		private static final String INTEGER_TYPE = "integer";

		private static final String NUMBER_TYPE = "number";

		private static final String VALUE_KEY = "value";

		Map<String, Object> rules = new LinkedHashMap<>();

		public ValidationRulesBuilder integer() {
			rules.put(INTEGER_TYPE, true);
			return this;
		}

		/**
		 * Bounds are stored as strings under the value key. LONG's minimum, for example, becomes a
		 * map with value "-9223372036854775808".
		 */
		public ValidationRulesBuilder minValue(long minValue) {
			Map<String, String> minValueParams = new HashMap<>();
			minValueParams.put(VALUE_KEY, String.valueOf(minValue));
			rules.put(MIN_VALUE_RULE, minValueParams);
			return this;
		}

		public ValidationRulesBuilder maxValue(long maxValue) {
			Map<String, String> maxValueParams = new HashMap<>();
			maxValueParams.put(VALUE_KEY, String.valueOf(maxValue));
			rules.put(MAX_VALUE_RULE, maxValueParams);
			return this;
		}

		public ValidationRulesBuilder decimal() {
			rules.put(DECIMAL_TYPE, true);
			return this;
		}

		public ValidationRulesBuilder decimalLength(int length, int scale) {
			Map<String, String> decimalParams = new HashMap<>();
			decimalParams.put("length", String.valueOf(length));
			decimalParams.put("scale", String.valueOf(scale));
			rules.put(DECIMAL_LENGTH_RULE, decimalParams);
			return this;
		}

		public ValidationRulesBuilder number() {
			rules.put(NUMBER_TYPE, true);
			return this;
		}

		public ValidationRulesBuilder required(boolean required) {
			rules.put(REQUIRED_KEY, required);
			return this;
		}

		public ValidationRulesBuilder date() {
			rules.put(DATE_TYPE, true);
			return this;
		}

		/**
		 * A null list adds nothing.
		 */
		public void addRules(List<RequestParameterValidationRules.ValidationRule> rules) {
			if (rules != null) {
				rules.stream().forEach(r -> addRule(r));
			}
		}

		/**
		 * A rule without attributes is stored as true. Otherwise its attributes go under the rule
		 * type, keyed by the local part of each qualified name, and a later value replaces an
		 * earlier one with the same key.
		 */
		public void addRule(RequestParameterValidationRules.ValidationRule rule) {
			if (rule.getAttributes().isEmpty()) {
				this.rules.put(rule.getType(), true);
			} else {
				final Map<String, Object> ruleMap = (Map<String, Object>) this.rules.computeIfAbsent(rule.getType(), (k) -> new HashMap<>());
				this.rules.put(rule.getType(), ruleMap);
				for (Map.Entry<QName, String> p : rule.getAttributes().entrySet()) {
					ruleMap.put(p.getKey().getLocalPart(), p.getValue());
				}
			}
		}

		public Map<String, Object> getRules() {
			return rules;
		}

	}

}
