/*
 * Builds, caches and serves the server's configuration as string properties. loadConfiguration
 * merges layered sources in ascending priority: bundled servlet resources, an optional default
 * config file, branding properties, environment variables, JVM system properties, an external
 * properties file and servlet init parameters. It then runs a Groovy modification script, fills
 * computed defaults, resolves placeholders, runs a Groovy validation script and decrypts encrypted
 * values into a ConfigurationSnapshot. The snapshot keeps default, user, unresolved, final and
 * masked public views; reset swaps in a fresh one, and the typed getters read whichever snapshot
 * is current, loading one lazily if none exists. getInstance(ServletContext) must complete once
 * before the no-argument getInstance works, and setAdditionalClasspath separately expands a path
 * list into joined absolute file paths.
 */
package com.tordarel.server.config;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.secure.config.ConfigPropertyDecryptor;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.exceptions.ConfigurationException;
import com.tordarel.server.utils.PropertyResolver;
import com.tordarel.server.utils.Utils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.jetel.util.MiscUtils;
import org.jetel.util.exec.PlatformUtils;
import org.jetel.util.file.WcardPattern;
import org.jetel.util.string.UnicodeBlanks;
import org.springframework.util.CollectionUtils;

/**
 * Suppresses the FindBugs inconsistent-synchronization report: state is written inside the
 * synchronized loadConfiguration but is also assigned and read by the unsynchronized getters.
 */
@SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC")
public class ServerConfiguration {

	public final static String CONFIGURATION_NAME = "configuration";

	private static final Logger LOG = Logger.getLogger(ServerConfiguration.class);

	/**
	 * Shared lock object.
	 */
	public static Object LOCK = new Object();

	/**
	 * Stripped from JVM system property names, and matched case-insensitively on environment
	 * variable names; for example -Dclover.sandboxes.home=/x becomes sandboxes.home.
	 */
	private static final String CLOVER_PREFIX = "clover.";
	/**
	 * Environment prefix whose remainder has underscores turned into dots, so
	 * clover_sandboxes_home becomes sandboxes.home.
	 */
	private static final String CLOVER_ENV_PREFIX = "clover_";

	private static final String CLOVER_PROPERTY_PREFIX = CLOVER_PREFIX;
	public static final String CONFIG_FILE_PROPERTY = "config.file";

	/**
	 * A property identifying a single server instance.
	 */
	public static final String INSTANCE_NAME_PROPERTY = "instance.name";

	private final static String CLOVER_HOME_PROPERTY = "clover.home";

	private final static String USER_DATA_HOME_PROPERTY = "user.data.home";

	/*
	 * List of server properties whose values are trimmed.
	 */
	private final static List<String> CLUSTER_PROPERTY_KEYS = Arrays.asList(
	"cluster.enabled",
	"cluster.node.id",
	"cluster.http.url",
	"cluster.node.sendinfo.interval",
	"cluster.node.sendinfo.full.interval",
	"cluster.node.remove.interval",
	"cluster.shared_sandboxes_path",
	"cluster.max_allowed_time_shift_between_nodes",
	"cluster.node.sendinfo.stats.interval",
	"cluster.sync.connection.nodeInfo.connectTimeout",
	"cluster.sync.connection.nodeInfo.readTimeout",
	"cluster.jgroups.start_port",
	"cluster.jgroups.bind_address",
	"cluster.jgroups.external_address",
	"cluster.jgroups.external_port",
	"cluster.jgroups.tcpping.initial_hosts",
	"cluster.jgroups.protocol.AUTH.value",
	"cluster.jgroups.protocol.NAKACK.gc_lag",
	"cluster.jgroups.protocol.NAKACK.xmit_table_obsolete_member_timeout",
	"cluster.jgroups.config_file",
	"cluster.group.name",
	"cluster.jgroups.protocol.UDP.mcast_addr",
	"cluster.jgroups.protocol.UDP.mcast_port",
	"cluster.jgroups.protocol.UDP.ip_ttl",
	"oauth2.eager.refresh.seconds",
	"oauth2.cluster.lock.attempts",
	"oauth2.cluster.lock.backoff.min.ms",
	"oauth2.cluster.lock.backoff.max.ms",
	"cluster.node.check.checkMinInterval",
	"cluster.node.touch.interval",
	"cluster.node.check.intervalBeforeAutoresume",
	"cluster.node.check.maxAutoresumeCount",
	"cluster.node.check.intervalResetAutoresumeCount",
	"cluster.node.touch.forced_stop.startup.interval",
	"cluster.node.touch.forced_stop.interval",
	"cluster.node.check.messagingReinitLimit",
	"cluster.sync.connection.readTimeout",
	"cluster.sync.connection.connectTimeout",
	"cluster.reverseDataTransfer.connection.readTimeout",
	"cluster.ssl.disableCertificateValidation",
	"cluster.edge.chunkSize",
	"cluster.edge.readTimeout",
	"cluster.edge.connectTimeout",
	"cluster.edge.chunkReadRetries",
	"cluster.edge.chunkWaitTimeout",
	"cluster.edge.handshakeTimeout",
	"cluster.edge.disableChunkProtocol",
	"cluster.ssl.disableCertificateValidation"
	);

	public final static String LOGS_DIR_PROPERTY = "cloverlogs.dir";

	public final static String LOGGING_DIR_PROPERTY = "clover.logging.dir";

	public final static String LOGGING_DEFAULT_SUBDIR_PROPERTY = "logging.default_subdir";

	public final static String TEMPSPACES_DIR_PROPERTY = "tempspaces.dir";

	public static final String MASK = "*****";

	/**
	 * Servlet resource read first, so it has the lowest priority of all file sources; only the
	 * computed user.data.home default sits below it.
	 */
	static final String DEFAULT_CONFIG_RESOURCE = "/WEB-INF/config.properties";

	/**
	 * Resolved against the JVM working directory; loadExternalConfig uses it only when no
	 * config.file setting is found and the file exists and is readable.
	 */
	private final static String DEFAULT_CONFIG_FILE = "./cloverServer.properties";

	public static final String WAITING_FOR_MISSING_PROPERTIES = "waitingForMissingProperties";

	public static final String MISSING_SECURED_PROPERTIES_KEYS = "missingSecuredPropertiesKeys";

	public static final String SECURED_PROPERTIES_SET = "securedPropertiesSet";

	public static final String ALLOWED_AUTH_DOMAINS_PROPERTY = "security.authentication.allowed_domains";
	public static final String HTTP_API_ENABLED_PROPERTY = "http.api.enabled";
	public static final String CSRF_PROTECTION_ENABLED_PROPERTY = "security.csrf.protection.enabled";

	public static final String TASK_ARCHIVATOR_BATCH_SIZE_PROPERTY = "task.archivator.batch_size";
	
	/**
	 * Names the property holding a comma-separated list of exact keys or glob patterns whose
	 * values are masked in the public view.
	 */
	public static final String PRIVATE_PROPERTIES = "private.properties";

	/**
	 * On Unix-like systems this is ':' and on Windows ';'; it is used both to split and to join
	 * the additional classpath.
	 */
	private static final String PATH_SEPARATOR = System.getProperty("path.separator");
	
	/**
	 * Applied with find(), so any servlet init parameter whose name contains a javax.faces. or
	 * primefaces. segment, such as javax.faces.PROJECT_STAGE, is kept out of the configuration.
	 */
	private static final Pattern FACES_PROPERTY_PATTERN = Pattern.compile("(javax\\.faces\\..+)" + "|" + "(primefaces\\..+)");

	// matches ${{...}} placeholders, which are converted into ${...} placeholders after resolution
	private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\$\\{\\{[^\\{\\}]+\\}\\}");

	/**
	 * getServletInitParameters and loadExternalConfig treat a null context as having no init
	 * parameters.
	 */
	private ServletContext servletContext;

	private String configResource = DEFAULT_CONFIG_RESOURCE;

	/**
	 * Set as a side effect of loadConfigFile when an external config path is chosen, so it stays
	 * null until a load has found one.
	 */
	private ConfigurationFileSource configFileSource;

	/**
	 * Replaced as a whole by reset; any getter that finds it null loads a snapshot on demand.
	 */
	private ConfigurationSnapshot state;

	/**
	 * Copy of the final properties from the first successful load; later resets leave it
	 * unchanged.
	 */
	private Map<String, String> bootTimeProperties;

	/**
	 * Both scripts are servlet resources; when a resource is missing, runScript returns the map
	 * unchanged.
	 */
	private String modificationScript = "/WEB-INF/config_modification.groovy";

	private String validationScript = "/WEB-INF/config_validation.groovy";

	private static final List<String> LOCKOUT_PROPERTIES = Collections.unmodifiableList(Arrays.asList(
			"security.lockout.login.attempts",
			"security.lockout.reset.period",
			"security.lockout.unlock.period",
			"security.lockout.notification.email"));

	/**
	 * Published only after reset succeeds, so a failed first load leaves it null and the next
	 * getInstance(ServletContext) call tries again.
	 */
	private static ServerConfiguration instance = null;

	/**
	 * Absolute file paths joined with PATH_SEPARATOR, or null when no entry was found.
	 */
	private String additionalClasspath;

	/**
	 * Holds the current snapshot of configuration.<br/>
	 * The snapshot is re-created on reset.
	 *
	 */
	private static class ConfigurationSnapshot {
		/**
		 * Configuration properties set by the user: contains user specified properties from multiple sources (system properties, environment variables,
		 * external config file, servlet init parameters) with the exception of default configuration.
		 */
		Map<String, String> userProperties = new HashMap<String, String>();
		/**
		 * Default configuration values: the bundled configuration, the default config file and branding configuration,
		 * before any user overrides are applied.
		 */
		Map<String, String> defaultProperties = new HashMap<String, String>();
		/**
		 * Configuration properties: contains finally resolved and decrypted properties.
		 */
		Map<String, String> properties = new HashMap<String, String>();
		/**
		 * Unresolved configuration properties before resolution of placeholders.
		 */
		Map<String, String> unresolvedProperties = new HashMap<String, String>();
		/**
		 * Final properties (keys and values) safe to present in references (e.g. UI, logs). Values of sensitive
		 * properties like passwords are masked ({@value #MASK}).
		 */
		Map<String, String> publicProperties = new HashMap<String, String>();
		/**
		 * Decryptor of encrypted property values.
		 */
		ConfigPropertyDecryptor propertyDecryptor;

	}

	/**
	 * Only the first call uses servletContext: it loads the configuration and logs the masked
	 * public properties before publishing the instance. Later calls ignore the argument and return
	 * the existing instance.
	 */
	public static ServerConfiguration getInstance(ServletContext servletContext) {
		if (instance == null) {
			ServerConfiguration instance = new ServerConfiguration(servletContext);
			instance.reset();
			instance.logFinalProperties(instance.getPropertiesPublic());
			ServerConfiguration.instance = instance;
		}
		return getInstance();
	}

	/**
	 * Throws IllegalStateException until getInstance(ServletContext) has completed once.
	 */
	public static ServerConfiguration getInstance() {
		if (instance == null) {
			throw new IllegalStateException("Configuration not inited yet.");
		}
		return instance;
	}

	private ServerConfiguration(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	/**
	 * Returns the final, resolved and decrypted value, or null when the key is absent; the map
	 * holds no null values because loadConfiguration rejects them.
	 */
	public String getProperty(String propertyName) {
		if (state == null) {
			// Sometimes the instance is not properly initialized.
			state = loadConfiguration();
		}
		return state.properties.get(propertyName);
	}

	/**
	 * A blank value, including a whitespace-only one, falls back to defaultValue just like a
	 * missing key.
	 */
	public String getProperty(String propertyName, String defaultValue) {
		String value = getProperty(propertyName);
		return UnicodeBlanks.isBlank(value) ? defaultValue : value;
	}

	/**
	 * Rewrites /WEB-INF/ paths only when a snapshot exists and runtime.embedded.modify.paths is
	 * true; e.g. /WEB-INF/a.xml becomes classpath:META-INF/a.xml.
	 */
	public String modifyInternalPathValue(String value) {
		if (state!=null && Boolean.parseBoolean(state.properties.get("runtime.embedded.modify.paths"))) {
			return modifyResourcePathForStandaloneRun(value);
		} else {
			return value;
		}
	}

	/**
	 * An empty string counts as present and is returned; only a missing key throws.
	 */
	public String getRequiredProperty(String propertyName) {
		String res = getProperty(propertyName);
		if (res == null) {
			throw new NullPointerException("Clover configuration property '" + propertyName + "' is required.");
		} else {
			return res;
		}
	}

	/**
	 * Rebuilds every source and view from scratch; bootTimeProperties and the singleton reference
	 * are not touched, and if loading throws, the previous snapshot stays in place.
	 */
	public void reset() throws CloverServerException {
		state = loadConfiguration();
	}

	/**
	 * Describes the external file chosen by the latest load, or null if none has been found.
	 */
	public ConfigurationFileSource getConfigFileSource() {
		return configFileSource;
	}

	/**
	 * Matching is exact and case-sensitive, so "TRUE" or " true" is rejected; null is rejected
	 * too, since no branch matches it.
	 */
	public static boolean getBooleanValue(String propertyValue) {
		if ("true".equals(propertyValue) || "yes".equals(propertyValue)) {
			return true;
		} else if ("false".equals(propertyValue) || "no".equals(propertyValue)) {
			return false;
		} else {
			throw new IllegalArgumentException("Invalid boolean value '" + propertyValue + "'");
		}
	}

	/**
	 * Returns boolean value of required configuration property.
	 * 
	 * @param propertyName
	 * @throws IllegalArgumentException if property value is not <code>"true"</code>, <code>"yes"</code>, <code>"false"</code> or <code>"no"</code> string.
	 * @throws NullPointerException     if property is not set.
	 */
	public boolean getBooleanProperty(String propertyName) {
		String propertyValue = getRequiredProperty(propertyName);
		try {
			return getBooleanValue(propertyValue);
		} catch (IllegalArgumentException ex) {
			// Rethrown with the property name so the message shows which setting is wrong.
			throw new IllegalArgumentException("Invalid value '" + propertyValue + "' of clover configuration property '" + propertyName + "'.");
		}
	}

	/**
	 * Returns boolean value of particular configuration property, or given defaultValue if property is not set.
	 * 
	 * @param propertyName case sensitive configuration property name.
	 * @param defaultValue value returned if property is not set in configuration.
	 * @throws IllegalArgumentException if property value is not <code>"true"</code>, <code>"yes"</code>, <code>"false"</code> or <code>"no"</code> string.
	 */
	public boolean getBooleanProperty(String propertyName, boolean defaultValue) {
		String propertyValue = getProperty(propertyName);
		// Only an empty or missing value uses the default; a non-empty value that is not one of
		// the four words still throws.
		if (StringUtils.isEmpty(propertyValue)) {
			return defaultValue;
		}

		try {
			return getBooleanValue(propertyValue);
		} catch (IllegalArgumentException ex) {
			throw new IllegalArgumentException("Invalid value '" + propertyValue + "' of clover configuration property '" + propertyName + "'.");
		}
	}

	/**
	 * Parses the required value as a decimal int; surrounding spaces are not trimmed and make
	 * Integer.parseInt fail.
	 */
	public int getIntProperty(String propertyName) {
		String propertyValue = getRequiredProperty(propertyName);
		try {
			return Integer.parseInt(propertyValue);
		} catch (NumberFormatException ex) {
			throw new IllegalArgumentException("Invalid value '" + propertyValue + "' of clover configuration property '" + propertyName + "'.");
		}
	}

	public long getLongProperty(String propertyName) {
		String propertyValue = getRequiredProperty(propertyName);
		try {
			return Long.parseLong(propertyValue);
		} catch (NumberFormatException ex) {
			throw new IllegalArgumentException("Invalid value '" + propertyValue + "' of clover configuration property '" + propertyName + "'.");
		}
	}

	/**
	 * Blank values fall back to defaultValue here, whereas getBooleanProperty(String, boolean)
	 * decides through StringUtils.isEmpty.
	 */
	public long getLongProperty(String propertyName, long defaultValue) {
		String propertyValue = getProperty(propertyName);
		if (UnicodeBlanks.isBlank(propertyValue)) {
			return defaultValue;
		}

		try {
			return Long.parseLong(propertyValue);
		} catch (NumberFormatException ex) {
			throw new IllegalArgumentException("Invalid value '" + propertyValue + "' of clover configuration property '" + propertyName + "'.");
		}
	}

	public float getFloatProperty(String propertyName) {
		String propertyValue = getRequiredProperty(propertyName);
		try {
			return Float.parseFloat(propertyValue);
		} catch (NumberFormatException ex) {
			throw new IllegalArgumentException("Invalid value '" + propertyValue + "' of clover configuration property '" + propertyName + "'.");
		}
	}

	/**
	 * Each view is a read-only wrapper over the current snapshot's map, so a later reset does not
	 * change a map already handed out.
	 */
	public Map<String, String> getProperties() {
		if (state == null) {
			state = loadConfiguration();
		}
		return Collections.unmodifiableMap(state.properties);
	}

	public Map<String, String> getDefaultProperties() {
		if (state == null) {
			state = loadConfiguration();
		}
		return Collections.unmodifiableMap(state.defaultProperties);
	}

	public Map<String, String> getUserProperties() {
		if (state == null) {
			state = loadConfiguration();
		}
		return Collections.unmodifiableMap(state.userProperties);
	}

	/**
	 * Empty until the first load finishes.
	 */
	public Map<String, String> getBootTimeProperties() {
		return bootTimeProperties != null ? Collections.unmodifiableMap(bootTimeProperties) : Collections.emptyMap();
	}
	
	public Map<String, String> getUnresolvedProperties() {
		if (state == null) {
			state = loadConfiguration();
		}
		return Collections.unmodifiableMap(state.unresolvedProperties);
	}

	public Map<String, String> getPropertiesPublic() {
		if (state == null) {
			state = loadConfiguration();
		}
		return Collections.unmodifiableMap(state.publicProperties);
	}

	public ConfigPropertyDecryptor getPropertyDecryptor() {
		if (state == null) {
			state = loadConfiguration();
		}
		return state.propertyDecryptor;
	}

	/**
	 * A secured key keeps its value only when the decryptor recognises it as encrypted text, so
	 * ciphertext can be shown while plain or null secrets become MASK; all other values go through
	 * maskPasswords. For example, with private.properties=db.password, a plain db.password=abc
	 * becomes *****.
	 */
	private Map<String, String> maskSecureProperties(Map<String, String> allProperties, ConfigPropertyDecryptor propertyResolver, String securedPropertiesSet) {
		Map<String, String> properties = new HashMap<String, String>();
		Set<String> securedPropertiesKeys = matchingKeys(allProperties.keySet(), securedPropertiesSet);
		for (Entry<String, String> property : allProperties.entrySet()) {
			final String key = property.getKey();
			String value = property.getValue();
			// mask property value for known keys
			if (securedPropertiesKeys.contains(key)) {
				if (value == null || !propertyResolver.isEncryptedText(value)) {
					value = MASK;
				}
			} else {
				value = maskPasswords(value);
			}
			properties.put(key, value);
		}
		return Collections.unmodifiableMap(properties);
	}

	/**
	 * Masks all the passwords present in the command (text).
	 */
	protected String maskPasswords(String command) {
		if (command != null) {
			// tokenized by space character
			String[] tokens = command.split(" ", -1);
			String[] maskedTokens = new String[tokens.length];
			int i = 0;
			for (String token : tokens) {
				// look for equality sign
				int equalSignIndex = token.indexOf("=");
				if (equalSignIndex != -1) {
					// Only the text before the first '=' is checked, so in a=b=c the name is a.
					String variableName = token.substring(0, equalSignIndex);
					// look for variable named like password in any case
					if (variableName.toLowerCase().contains("password")) {
						// mask the value
						maskedTokens[i] = variableName + "=" + MASK;
					} else {
						maskedTokens[i] = token;
					}
				} else {
					maskedTokens[i] = token;
				}
				i++;
			}
			// Example: "run -Ddb.password=x user=u" becomes "run -Ddb.password=***** user=u".
			command = String.join(" ", maskedTokens);
		}
		return command;
	}

	/**
	 * Creates a map of public properties, with passwords and other secured property values masked.
	 * 
	 * @param propertyMap a regular map of properties.
	 */
	public Map<String, String> createPropertiesPublic(Map<String, String> propertyMap) {
		// Masks an arbitrary map with the secured-key list and decryptor of the current snapshot,
		// loading a snapshot first if none exists.
		return maskSecureProperties(propertyMap, getPropertyDecryptor(), getProperty(PRIVATE_PROPERTIES));
	}

	/**
	 * Each comma-separated entry is trimmed. Entries with * or ? become globs matched
	 * case-insensitively against every key, while other entries must equal a key exactly, case
	 * included, so an entry db.user does not select DB.USER.
	 */
	private Set<String> matchingKeys(Set<String> properties, String patternsList) {
		Set<String> result = new HashSet<String>();
		List<String> patterns = splitCommaList(patternsList);
		for (String pattern : patterns) {
			pattern = pattern.trim();
			if (pattern.contains("*") || pattern.contains("?")) {
				String inRegexp = WcardPattern.globToRegex(pattern);
				Pattern regexpPattern = Pattern.compile(inRegexp, Pattern.CASE_INSENSITIVE);
				for (String key : properties) {
					if (regexpPattern.matcher(key).matches()) {
						result.add(key);
					}
				}
			} else {
				if (properties.contains(pattern)) {
					result.add(pattern);
				}
			}
		}
		return result;
	}

	/**
	 * Loads config to Map.
	 * @throws CloverServerException
	 */
	protected synchronized ConfigurationSnapshot loadConfiguration() throws CloverServerException {
		// Built in full before being returned; callers assign it to state only on success, so a
		// failure keeps the previous snapshot.
		ConfigurationSnapshot snapshot = new ConfigurationSnapshot();
		LOG.info("====== Searching for configuration properties");
		try {
			// Accumulates all sources in ascending priority; each later putAll or merge overwrites
			// keys set earlier.
			Map<String, String> tempProperties = new HashMap<String, String>();

			// apply default values
			tempProperties.put(USER_DATA_HOME_PROPERTY, getDefaultUserDataHome());

			// load config file
			List<String> configValues = new ArrayList<String>(
					Arrays.asList(configResource));
			// With -Dclover.mode=X, the bundled resource /WEB-INF/config_higher_prio.X.properties
			// is read after the main one and overrides it.
			final String mode = System.getProperty("clover.mode");
			if (mode != null) {
				configValues.add("/WEB-INF/config_higher_prio."+mode+".properties");
			}
			for (String resource : configValues) {
				Properties property = new Properties();
				InputStream resourceStream = null;
				try {

					if (LOG.isInfoEnabled()) {
						LOG.debug("Loading config file: " + resource);
					}
					String path = resource.toString();
					// A missing resource yields a null stream, which Properties.load rejects; like
					// any other failure here it is only logged, and the remaining resources are
					// still read.
					resourceStream = servletContext.getResourceAsStream(path);
					property.load(resourceStream);

					if (LOG.isDebugEnabled()) {
						LOG.debug("Loaded properties: " + property);
					}
					CollectionUtils.mergePropertiesIntoMap(property, tempProperties);
					if (LOG.isDebugEnabled()) {
						LOG.debug("Temp properties: " + tempProperties);
					}
				} catch (Throwable e) {
					LOG.fatal("Cannot load configuration from " + resource, e);
				} finally {
					IOUtils.closeQuietly(resourceStream);
				}
			}

			// the default config file overrides the bundled configuration
			Properties defaultConfigProperties = loadDefaultConfig();
			CollectionUtils.mergePropertiesIntoMap(defaultConfigProperties, tempProperties);

			// Load branding configuration (if present on classpath)
			URL brandingUrl = getClass().getClassLoader().getResource("META-INF/clover-branding/config.properties");
			// Branding values are merged after the default config file and so override it; a read
			// failure is logged and loading continues.
			if (brandingUrl != null) {
				InputStream brandingStream = null;
				try {
					brandingStream = brandingUrl.openStream();
					Properties brandingConfig = new Properties();
					brandingConfig.load(brandingStream);
					CollectionUtils.mergePropertiesIntoMap(brandingConfig, tempProperties);
				} catch (Exception ex) {
					LOG.error("Could not read branding config properties from " + brandingUrl, ex);
				} finally {
					IOUtils.closeQuietly(brandingStream);
				}
			}
			
			// Everything merged so far, minus license.file, forms the default view before the user
			// sources are layered on.
			snapshot.defaultProperties.putAll(tempProperties);
			snapshot.defaultProperties.remove("license.file");

			// Environment variables may override default values
			Map<String, String> environmentOverrides = getEnvironmentOverrides();
			// Each user source is copied both into userProperties and into the working map, so
			// userProperties records user overrides without any defaults.
			snapshot.userProperties.putAll(environmentOverrides);
			tempProperties.putAll(environmentOverrides);

			if (LOG.isDebugEnabled()) {
				LOG.debug("Temp properties:" + tempProperties);
			}

			// JVM properties may override custom defined values
			Map<String, String> javaSystemOverrides = getSystemOverrides();
			snapshot.userProperties.putAll(javaSystemOverrides);
			tempProperties.putAll(javaSystemOverrides);

			if (LOG.isDebugEnabled()) {
				LOG.debug("Temp properties:" + tempProperties);
			}

			// Property file may override custom defined values
			Properties externalProperties = loadExternalConfig();
			for (String key : externalProperties.stringPropertyNames()) {
				snapshot.userProperties.put(key, externalProperties.getProperty(key));
			}
			CollectionUtils.mergePropertiesIntoMap(externalProperties, tempProperties);

			if (LOG.isDebugEnabled()) {
				LOG.debug("Temp properties:" + tempProperties);
			}

			// servlet init parameters may override custom defined values (except faces properties like javax.faces.PROJECT_STAGE)
			for (Entry<String,String> entry : getServletInitParameters().entrySet()) {
				String name = entry.getKey();
				if (!FACES_PROPERTY_PATTERN.matcher(name).find()) {
					snapshot.userProperties.put(name, entry.getValue());
					tempProperties.put(name, entry.getValue());
				}
			}

			if (LOG.isDebugEnabled()) {
				LOG.debug("Temp properties:" + tempProperties);
			}

			// trim spaces from the listed properties
			trimListedProperties(tempProperties);

			// run modification code if any
			Map<String, String> result = runScript(tempProperties,
					modificationScript);

			// clover.home defaults to a directory under user.data.home only when no source or
			// script has set it.
			if (!result.containsKey(CLOVER_HOME_PROPERTY)) {
				result.put(CLOVER_HOME_PROPERTY,
						getDefaultCloverHome(result.get(USER_DATA_HOME_PROPERTY)));
			}
			// cloverlogs.dir is always set here from getDefaultLogsDir, replacing any value
			// supplied by the sources above.
			result.put(LOGS_DIR_PROPERTY, getDefaultLogsDir(result));

			if (LOG.isDebugEnabled()) {
				LOG.debug("Temp properties: " + result);
			}

			// Captured before resolution so values can still be seen as written, with their ${...}
			// references intact.
			snapshot.unresolvedProperties.putAll(result);

			// handle properties like ${cloverlogs.dir}
			result = resolve(result);

			if (LOG.isDebugEnabled()) {
				LOG.debug("Temp properties: " + result);
			}

			// run conf properties validation script
			result = runScript(result, validationScript);

			// Runs after validation, so a null produced by resolution or by either script aborts
			// the load with ConfigurationException.
			for (Entry<?, ?> e : result.entrySet()) {
				if (e.getValue() == null) {
					throw new ConfigurationException(
							"Value of the configuration property '"
									+ e.getKey() + "' is null");
				}
			}

			// The decryptor is built from the still-encrypted values, and the public view is
			// masked before decryption, so encrypted secured values appear there as ciphertext.
			snapshot.propertyDecryptor = createSecurePropertyResolver(result);
			snapshot.publicProperties.putAll(maskSecureProperties(result, snapshot.propertyDecryptor, result.get(PRIVATE_PROPERTIES)));

			snapshot.properties.putAll(result);
			// decrypt encrypted property values
			snapshot.propertyDecryptor.decryptProperties(snapshot.properties);
			// userProperties is decrypted as well, while defaultProperties and
			// unresolvedProperties keep the stored text.
			snapshot.propertyDecryptor.decryptProperties(snapshot.userProperties);

			// modify system property path values if we are in embedded mode
			if (Boolean.parseBoolean(snapshot.properties.get("runtime.embedded.modify.paths"))) {
				// Values are non-null here because of the earlier check, and only existing keys
				// are rewritten, so no entries are added or removed during iteration.
				for (Entry<String, String> entry : snapshot.properties.entrySet()) {
					snapshot.properties.put(entry.getKey(), modifyResourcePathForStandaloneRun(entry.getValue().toString()));
				}
				for (Entry<String, String> entry : snapshot.publicProperties.entrySet()) {
					snapshot.publicProperties.put(entry.getKey(), modifyResourcePathForStandaloneRun(entry.getValue().toString()));
				}
			}

			// set boot time properties
			if (bootTimeProperties == null) {
				bootTimeProperties = new HashMap<String, String>(snapshot.properties);
			}

		} catch (ConfigurationException e) {
			throw e;
		} catch (Exception e) {
			throw new CloverServerException(e);
		}

		return snapshot;
	}

	/**
	 * Only listed keys with non-null values are touched; all other properties keep their
	 * surrounding spaces.
	 */
	private void trimListedProperties(Map<String, String> props) {
		CLUSTER_PROPERTY_KEYS.stream().filter(p -> Objects.nonNull(props.get(p))).forEach(p -> props.put(p, props.get(p).trim()));
	}

	/**
	 * Splits a comma separated list of values into a list of string members.
	 * @param commaList
	 */
	private List<String> splitCommaList(String commaList) {
		// Entries are not trimmed here; matchingKeys trims each one.
		if (StringUtils.isEmpty(commaList)) {
			return Collections.<String>emptyList();
		} else {
			return Arrays.asList(commaList.split(","));
		}
	}

	/**
	 * Resolves dynamic server properties like ${cloverlogs.dir} and ${cluster.http.url} and converts ${{...}} placeholders into ${...}.
	 * 
	 * @param map
	 */
	public Map<String, String> resolve(Map<String, String> map) {
		// Keys in this set, plus the comma lists in the two properties_resolver settings, use a
		// resolver without a custom lookup; every other key uses a resolver chained over the two
		// prefix-driven lookups.
		Set<String> serverDynamicPropertyKeys = new HashSet<String>();

		serverDynamicPropertyKeys.addAll(Arrays.asList(
				"sandboxes.home",
				"sandboxes.home.local", 
				"sandboxes.home.partitioned", 
				"cluster.jgroups.bind_address",
				"cluster.jgroups.start_port",
				"cluster.jgroups.external_address",
				"cluster.jgroups.external_port",
				"cluster.jgroups.tcpping.initial_hosts",
				"cluster.group.name",
				"cluster.http.url",
				CLOVER_HOME_PROPERTY
				));

		String serverPropsListDefault = map.get("properties_resolver.resolve_server_props.server_props_list_default");
		String serverPropsListAdditional = map.get("properties_resolver.resolve_server_props.server_props_list_additional");

		serverDynamicPropertyKeys.addAll(tokenizeList(serverPropsListDefault));

		// additional server properties to be resolved come from configuration also
		serverDynamicPropertyKeys.addAll(tokenizeList(serverPropsListAdditional));

		PropertyResolver serverPropertiesResolver = new PropertyResolver();
		PropertyResolver runtimeResolver = new PropertyResolver();
		runtimeResolver.setValueLookup(PropertyResolver.chainedLookup(PropertyResolver.PREFIX_DRIVEN_LOOKUP,
				PropertyResolver.CLOVER_PREFIX_DRIVEN_LOOKUP));

		Map<String, String> result = new HashMap<String, String>(map.size());

		for (Map.Entry<String, String> entry : map.entrySet()) {
			PropertyResolver resolver = null;
			String val = null;

			if (serverDynamicPropertyKeys.contains(entry.getKey())) {
				val = serverPropertiesResolver.resolve(entry.getValue());
			} else {
				val = runtimeResolver.resolve(entry.getValue());
			}

			// Null values are stored unchanged and skip placeholder conversion.
			if(val != null) {
				val = convertPlaceholders(val);
			}

			result.put(entry.getKey(), val);
		}

		return result;
	}

	/**
	 * Splits on commas, trims each token and drops blank ones; e.g. " a, ,b " gives [a, b].
	 */
	private List<String> tokenizeList(String serverPropsList) {
		if (UnicodeBlanks.isBlank(serverPropsList)) {
			return Collections.emptyList();
		}

		List<String> tokenized = new ArrayList<String>();
		StringTokenizer tok = new StringTokenizer(serverPropsList,",");
		while (tok.hasMoreTokens()) {
			String next = tok.nextToken();
			if (!UnicodeBlanks.isBlank(next)) {
				tokenized.add(next.trim());
			}
		}
		return tokenized;
	}

	/**
	 * Each ${{name}} match loses one brace pair: original.substring(2, length-1) turns ${{x}} into
	 * {x}, and "$" is prepended, so "a ${{x}} b" becomes "a ${x} b". Text between matches is
	 * copied as-is, and a value without matches is returned as the same object.
	 */
	private String convertPlaceholders(String val) {
		final Matcher m = PLACEHOLDER_PATTERN.matcher(val);
		int lastEnd = 0;
		StringBuilder buffer = null;
		while (m.find()) {
			if (buffer == null) {
				buffer = new StringBuilder(val.length());
			}
			buffer.append(val.substring(lastEnd, m.start()));
			String original = val.substring(m.start(), m.end());
			lastEnd = m.end();
			String varName = original.substring(2, original.length()-1);
			buffer.append("$").append(varName);
		}
		
		if (buffer == null) {
			// no changes to make, return the original value
			return val;
		} else {
			// remember the rest of the string after the last replacement
			buffer.append(val.substring(lastEnd));
			return buffer.toString();
		}
	}

	/**
	 * A null path or missing resource returns p unchanged.
	 */
	private Map<String, String> runScript(Map<String, String> p, String scriptPath) throws IOException {
		if (scriptPath == null) {
			return p;
		}
		try {
			InputStream scriptStream = servletContext.getResourceAsStream(scriptPath);
			if (scriptStream == null) {
				LOG.warn("Script " + scriptPath + " missing");
				return p;
			}
			LOG.info("Running " + scriptPath + " script ...");
			byte[] code = Utils.loadBytesFromStream(scriptStream, 65536, Integer.MAX_VALUE);
			// Decoded with the platform default charset.
			String codeText = new String(code);
			Binding binding = new Binding();
			binding.setVariable("p", p);
			GroovyShell shell = new GroovyShell(binding);
			Object tmp = shell.evaluate(codeText);
			@SuppressWarnings("unchecked")
			Map<String, String> result = (Map<String, String>) tmp;
			LOG.info("Script " + scriptPath + " finished");
			return result;
		} catch (ConfigurationException e) {
			throw e;
		} catch (Throwable e) {
			LOG.fatal(e);
			throw new CloverServerException(e);
		}
	}

	/**
	 * Prints keys in sorted order, one per line; getInstance passes the masked public view.
	 */
	private void logFinalProperties(Map<String, String> properties) {
		if (LOG.isInfoEnabled()) {
			StringBuilder debug = new StringBuilder();
			Set<String> keySet = properties.keySet();
			Set<String> sortedKeys = new TreeSet<String>();
			sortedKeys.addAll(keySet);
			for (String key : sortedKeys) {
				debug.append("\n");
				debug.append(key);
				debug.append(" = ");
				debug.append(properties.get(key));

			}
			LOG.info("Final properties: " + debug.toString());
		}
	}

	/**
	 * Names are matched case-insensitively against clover. and clover_, but the remainder keeps
	 * its case: CLOVER_CONFIG_FILE becomes CONFIG.FILE, and clover.sandboxes.home becomes
	 * sandboxes.home. The TreeMap returns the names sorted.
	 */
	protected Map<String, String> getEnvironmentOverrides() {
		Map<String, String> result = new TreeMap<String, String>();
		Map<String, String> environment = System.getenv();
		for (String key : environment.keySet()) {
			String lowerCaseKey = key.toLowerCase();
			if (lowerCaseKey.startsWith(CLOVER_PREFIX)) {
				String propertyName = key.substring(CLOVER_PREFIX.length());
				result.put(propertyName, environment.get(key));
			} else if (lowerCaseKey.startsWith(CLOVER_ENV_PREFIX)) {
				String propertyName = key.substring(CLOVER_ENV_PREFIX.length());
				String propertyValue = environment.get(key);
				propertyName = propertyName.replace('_', '.');
				result.put(propertyName, propertyValue);
			}
		}
		return result;
	}

	/**
	 * Unlike environment names, the clover. prefix is matched case-sensitively here;
	 * -Dclover.clover.home=/x yields clover.home=/x.
	 */
	protected Map<String, String> getSystemOverrides() {
		Map<String, String> result = new TreeMap<String, String>();
		Properties properties = System.getProperties();
		for (String objectKey : properties.stringPropertyNames()) {
			if (objectKey.startsWith(CLOVER_PREFIX)) {
				String propertyName = objectKey.substring(CLOVER_PREFIX
						.length());
				String propertyValue = properties.getProperty(objectKey);
				result.put(propertyName, propertyValue);
			}
		}
		return result;
	}

	/**
	 * A null context yields an empty map.
	 */
	protected Map<String,String> getServletInitParameters() {
		final Map<String,String> parameters = new TreeMap<>();
		//map available initial parameters
		if (servletContext == null) {
			return parameters;
		}
		final Enumeration<String> parameterNames = servletContext.getInitParameterNames();
		while (parameterNames.hasMoreElements()) {
			final String parameterName = parameterNames.nextElement();
			parameters.put(parameterName, servletContext.getInitParameter(parameterName));
		}
		return parameters;
	}

	/**
	 * Takes the first source that is set: servlet init parameter config.file, then system property
	 * clover.config.file, then clover_config_file, then environment variable clover.config.file,
	 * then clover_config_file. As a last resort it uses ./cloverServer.properties if that file
	 * exists and is readable.
	 */
	protected Properties loadExternalConfig() throws FileNotFoundException,
			IOException {
		String configFilePath = null;
		ConfigurationFileSource.PropertySource source = null;
		String propertyName = null;

		// 1. search init parameter
		if (servletContext != null) {
			configFilePath = servletContext.getInitParameter(CONFIG_FILE_PROPERTY);
			if (configFilePath != null) {
				source = ConfigurationFileSource.PropertySource.CONTEXT_PARAMETER;
				propertyName = CONFIG_FILE_PROPERTY;
				LOG.info("External config file (servlet context parameter " + propertyName + "): " + configFilePath);
			}
		}

		// 2. search java system property
		if (configFilePath == null) {
			propertyName = CLOVER_PROPERTY_PREFIX + CONFIG_FILE_PROPERTY;
			String propertyValue = System.getProperty(propertyName);
			if (propertyValue != null) {
				configFilePath = propertyValue;
				source = ConfigurationFileSource.PropertySource.SYSTEM_PROPERTY;
				LOG.info("External config file (system property " + propertyName + "): " + configFilePath);
			} else {
				// try unix style name
				propertyName = propertyName.replace('.', '_');
				propertyValue = System.getProperty(propertyName);
				if (propertyValue != null) {
					configFilePath = propertyValue;
					source = ConfigurationFileSource.PropertySource.SYSTEM_PROPERTY;
					LOG.info("External config file (system property " + propertyName + "): " + configFilePath);
				}
			}
		}

		// 3. search environment property (without CLOVER_ENV_PREFIX)
		if (configFilePath == null) {
			propertyName = CLOVER_PROPERTY_PREFIX + CONFIG_FILE_PROPERTY;
			String propertyValue = System.getenv(propertyName);
			if (propertyValue != null) {
				configFilePath = propertyValue;
				source = ConfigurationFileSource.PropertySource.ENVIRONMENT_VARIABLE;
				LOG.info("External config file (environment variable " + propertyName + "): " + configFilePath);
			} else {
				// 4. search environment property (CLOVER_ENV_PREFIX)
				propertyName = CLOVER_ENV_PREFIX + CONFIG_FILE_PROPERTY.replace('.', '_');
				propertyValue = System.getenv(propertyName);
				if (propertyValue != null) {
					configFilePath = propertyValue;
					source = ConfigurationFileSource.PropertySource.ENVIRONMENT_VARIABLE;
					LOG.info("External config file (environment variable " + propertyName + "): " + configFilePath);
				}
			}
		}

		// 5. use default config file
		if (configFilePath == null) {
			final File defaultPropertyFile = new File(DEFAULT_CONFIG_FILE);
			if (defaultPropertyFile.exists() && Files.isReadable(defaultPropertyFile.toPath())) {
				source = ConfigurationFileSource.PropertySource.DEFAULT;
				propertyName = null;
				configFilePath = DEFAULT_CONFIG_FILE;
				LOG.info("Default config file: " + configFilePath);
			} else {
				LOG.info("Default config file: " + configFilePath + " does not exist or is not readable");
			}

		}

		// A null path yields empty properties and leaves configFileSource as it was.
		return loadConfigFile(configFilePath, source, propertyName);
	}

	/**
	 * Records where the path came from before reading it; a path to a missing file is still
	 * recorded but yields no properties.
	 */
	private Properties loadConfigFile(String configFilePath, ConfigurationFileSource.PropertySource source, String propertyName) throws FileNotFoundException, IOException {
		Properties properties;
		if (configFilePath != null) {
			File configFile = new File(configFilePath);
			configFileSource = new ConfigurationFileSource(configFile, source, propertyName);
			properties = loadPropertiesFile(configFilePath);
		} else {
			LOG.info("No config file");
			properties = new Properties();
		}

		return properties;
	}

	/**
	 * Read only from the system property clover.default.config.file; its values sit below every
	 * user source in priority.
	 */
	private Properties loadDefaultConfig() throws FileNotFoundException, IOException {
		String configFilePath = null;
		// system property
		String propertyName = CLOVER_PROPERTY_PREFIX + "default.config.file";
		String propertyValue = System.getProperty(propertyName);
		configFilePath = propertyValue;

		if (LOG.isDebugEnabled()) {
			LOG.debug("default config file system property " + propertyName + ": " + configFilePath);
		}

		Properties properties;
		if (configFilePath != null) {
			properties = loadPropertiesFile(configFilePath);
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug("No config file");
			}
			properties = new Properties();
		}

		return properties;
	}

	/**
	 * A missing file is logged and gives empty properties; read errors propagate to
	 * loadConfiguration, which wraps them.
	 */
	private Properties loadPropertiesFile(String configFilePath) throws FileNotFoundException, IOException {
		Properties properties = new Properties();
		LOG.info("Config file " + configFilePath);
		final File configFile = new File(configFilePath);
		if (configFile.exists()) {
			LOG.info("Loading external config file " + configFilePath);
			try (FileInputStream configFileStream = new FileInputStream(configFilePath)) {
				properties.load(configFileStream);
			}
		} else {
			LOG.info("External config file " + configFilePath + " does not exist");
		}
		return properties;
	}

	/**
	 * Tries USERPROFILE (Windows only), then user.home, then user.dir, taking the first writable
	 * directory, and finally falls back to the temp directory.
	 */
	private String getDefaultUserDataHome() {
		String result = null;
		if (PlatformUtils.isWindowsPlatform()) {
			result = System.getenv("USERPROFILE");
			if (isWritableDirectory(result)) {
				return result;
			}
		}
		result = System.getProperty("user.home");
		if (isWritableDirectory(result)) {
			return result;
		}
		result = System.getProperty("user.dir");
		if (isWritableDirectory(result)) {
			return result;
		}
		return Utils.getTempDirectory();
	}

	/**
	 * For user.data.home /home/u the result is /home/u/TordaRel if that directory exists,
	 * otherwise /home/u/CloverDX.
	 */
	private String getDefaultCloverHome(String userDataHome) {
		Path clovereteHomeDir = Paths.get(userDataHome, "TordaRel");
		// An existing TordaRel directory takes precedence. Otherwise CloverDX is returned whether
		// or not it exists.
		if (Files.isDirectory(clovereteHomeDir)) {
			return clovereteHomeDir.toString();
		} else {
			return Paths.get(userDataHome, "CloverDX").toString();
		}
	}

	public String getLogsPath() {
		return getProperty(LOGS_DIR_PROPERTY);
	}

	public File getLogsDir() {
		return new File(getProperty(LOGS_DIR_PROPERTY));
	}

	public File getWorkerGCLogsDir() {
		return new File(getLogsDir(), "gc");
	}

	/**
	 * The base directory comes from system property clover.logging.dir, else clover.clover.home,
	 * else java.io.tmpdir, and logging.default_subdir from the merged map is appended; e.g. tmpdir
	 * /tmp and subdir cloverlogs give /tmp/cloverlogs.
	 */
	private String getDefaultLogsDir(Map<String, String> props) {
		String dir = MiscUtils.getSystemPropertySafe(LOGGING_DIR_PROPERTY);
		if (UnicodeBlanks.isBlank(dir)) {
			String cloverHome = MiscUtils.getSystemPropertySafe("clover." + CLOVER_HOME_PROPERTY);  // e.g. -Dclover.clover.home=/tmp/CloverDX
			if (UnicodeBlanks.isNotBlank(cloverHome)) {
				dir = cloverHome;
			} else {
				dir = MiscUtils.getSystemPropertySafe("java.io.tmpdir");   // -Djava.io.tmpdir=/tmp
			}
		}
		return dir + "/" + props.get(LOGGING_DEFAULT_SUBDIR_PROPERTY);
	}

	/**
	 * Null, or a path that is not an existing writable directory, gives false.
	 */
	private boolean isWritableDirectory(String result) {
		if (result == null) {
			return false;
		}
		File dir = new File(result);
		return dir.isDirectory() && Files.isWritable(dir.toPath());
	}

	public String getAdditionalClasspath() {
		return additionalClasspath;
	}

	/**
	 * Rebuilds the value from scratch, with backslashes turned into slashes before splitting;
	 * entries that name nothing on disk add nothing.
	 */
	public void setAdditionalClasspath(String additionalClasspath) {
		this.additionalClasspath = null;

		if (additionalClasspath != null) {
			String value = org.jetel.util.string.StringUtils.backslashToSlash(additionalClasspath);
			String[] paths;
			// on Windows, we cannot split the classpath config value by semicolon because of the ability to use the semicolon character in the path name.
			// on Linux/macOS, however, the semicolon can also be used as the separator
			if (PlatformUtils.isWindowsPlatform()) {
				paths = value.split(PATH_SEPARATOR);
			} else {
				paths = value.split(PATH_SEPARATOR + "|;");
			}
			for (String path: paths) {
				// Resolves placeholders against the public properties and converts slashes before
				// any wildcard check.
				path = resolve(path);
				if (path.contains("*") || path.contains("?")) {
					if (path.contains("/")) {
						String prefix = path.substring(0, path.lastIndexOf('/'));
						// wildcards are supported only in the last segment of the path
						if (prefix.contains("*") || prefix.contains("?")) {
							throw new IllegalArgumentException(
									"Wilcards in worker.classpath can only be used in the last segment of the path. "
											+ "Unsupported path found: " + path);
						}
						String glob = path.substring(path.lastIndexOf('/') + 1);
						try (DirectoryStream<Path> stream = Files.newDirectoryStream(Paths.get(prefix), glob)) {
							for (Path entry : stream) {
								addClasspathEntry(entry);
							}
						} catch (IOException e) {
							// A scan failure, such as a missing prefix directory, is logged and
							// the remaining entries are still processed.
							LOG.error("Failed to scan worker classpath. Check configuration of worker.classpath", e);
						}
					} else {
						// A bare glob such as *.jar has no directory part and is rejected.
						throw new IllegalArgumentException("Only paths with at least one '/' character can contain wildcards "
								+ "in worker.classpath property. Unsupported path found: " + path);
					}
				} else {
					addClasspathEntry(Paths.get(path));
				}
			}
		}
	}

	/**
	 * A regular file is appended as an absolute path. A directory contributes its direct regular
	 * files in listFiles order, without descending into subdirectories, and anything else is
	 * ignored.
	 */
	private void addClasspathEntry(Path entry) {
		if (Files.isRegularFile(entry)) {
			if (additionalClasspath != null) {
				additionalClasspath += PATH_SEPARATOR + entry.toFile().getAbsolutePath();
			} else {
				additionalClasspath = entry.toFile().getAbsolutePath();
			}
		} else if (Files.isDirectory(entry)) {
			// add all files in the directory
			File[] entries = entry.toFile().listFiles();
			if (entries != null) {
				for (final File f : entries) {
					if (Files.isRegularFile(Paths.get(f.getAbsolutePath()))) {
						if (additionalClasspath != null) {
							additionalClasspath += PATH_SEPARATOR + f.getAbsolutePath();
						} else {
							additionalClasspath = f.getAbsolutePath();
						}
					}
				}
			}
		}
	}

	/**
	 * Placeholders resolve against the public view, where secured values are masked or left
	 * encrypted.
	 */
	private String resolve(String string) {
		if (string == null) {
			return null;
		} else {
			return Utils.convertSlashes(new PropertyResolver( getPropertiesPublic() ).resolve(string));
		}
	}

	private static String WEB_INF_PREFIX = "/WEB-INF/";

	/**
	 * Maps /WEB-INF/x to classpath:META-INF/x and returns other values unchanged; a null argument
	 * throws NullPointerException.
	 */
	public static String modifyResourcePathForStandaloneRun(String variable) {
		if (variable.startsWith(WEB_INF_PREFIX)) {
			return "classpath:" + "META-INF/" + variable.substring(WEB_INF_PREFIX.length());
		}
		return variable;
	}
	/**
	 * The four security.lockout keys are reported as not modifiable; every other key is
	 * modifiable.
	 */
	protected boolean isModifiableProperty(String key) {
		return !LOCKOUT_PROPERTIES.contains(key);
	}

	/**
	 * Any failure from the decryptor's constructor becomes a CloverServerException carrying its
	 * localized message.
	 */
	public ConfigPropertyDecryptor createSecurePropertyResolver(Map<String, String> properties) {
		try {
			return new ConfigPropertyDecryptor(properties);
		} catch (Exception ex) {
			throw new CloverServerException("Encryption settings of server's configuration are invalid: " + ex.getLocalizedMessage());
		}
	}

}
