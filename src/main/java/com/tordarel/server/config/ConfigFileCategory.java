/*
 * Reports where the server's configuration file comes from and whether it exists, is readable and
 * is writable, and lets the whole file text be replaced. computeStatus builds a Status that starts
 * as OK, adds an info message naming the path source, and raises the type to ERROR for each file
 * problem it finds. updateConfigurationFile writes the new text and reloads the configuration. It
 * then compares the parsed text with the properties captured before the write to decide whether a
 * server restart is awaited, and finally refreshes the status.
 */
package com.tordarel.server.config;

import com.tordarel.server.config.Status.StatusType;
import com.tordarel.server.utils.Utils;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

/**
 * Configuration category for the config file itself.
 * This covers visualization of the config file state and also provides support for rewriting its content -
 * these changes require server restart.
 */
public class ConfigFileCategory extends AbstractConfigurationCategory {
	
	
	/**
	 * Message keys for computeStatus; each takes the display path as its first parameter, and the
	 * four source keys also take the property name.
	 */
	private static final String fileMissingMessageKey = "MSG_CONFIG_FILE_1_DOES_NOT_EXIST";
	private static final String fileNotReadableMessageKey = "MSG_CONFIG_FILE_1_NOT_READABLE";
	private static final String fileNotWritableMessageKey = "MSG_CONFIG_FILE_1_NOT_WRITABLE";
	private static final String contextParamSourceMessageKey = "MSG_CONFIG_FILE_1_FROM_CONTEXT_PARAM_2";
	private static final String systemPropertySourceMessageKey = "MSG_CONFIG_FILE_1_FROM_SYSTEM_PROPERTY_2";
	private static final String envVariableSourceMessageKey = "MSG_CONFIG_FILE_1_FROM_ENV_VARIABLE_2";
	private static final String defaultSourceMessageKey = "MSG_CONFIG_FILE_1_FROM_DEFAULT";
	
	
	@Override
	public ConfigurationCategoryType getType() {
		return ConfigurationCategoryType.CONFIG_FILE;
	}

	@Override
	public String getName() {
		return "Configuration File";
	}

	@Override
	public boolean isServerRestartRequired() {
		return true;
	}
	
	/**
	 * The category has no individual properties; it works on the file text as a whole.
	 */
	@Override
	protected Map<String, String> getCurrentProperties() {
		return Collections.emptyMap();
	}
	
	@Override
	protected Status computeStatus(Map<String, String> properties) {
		Status status = new Status();
		ConfigurationFileSource configurationFileSource = configuration.getConfigFileSource();
		
		// With no source there is no path, so only a warning is added and the file checks are
		// skipped.
		if (configurationFileSource == null) {
			status.setStatusType(StatusType.WARNING);
			status.getMessages().add(Message.createKeyMsg(MessageType.warn, "MSG_CONFIGURATION_FILE_MISSING"));
		} else {
			// Starts as OK; any failed file check below overwrites it with ERROR.
			status.setStatusType(StatusType.OK);
			Path configFilePath = configuration.getConfigFileSource().getLocation().toPath();
			String displayConfigFilePath = Utils.convertSlashes(configFilePath.toString());
			
			// First decide file location source:
			String sourceMessageKey = null; // key of message representing source of config file path, variables are: {path, propertyName}
			// Any source value not listed falls through to the default key, so sourceMessageKey is
			// never left null.
			switch (configurationFileSource.getPropertySource()) {
				case CONTEXT_PARAMETER: sourceMessageKey = contextParamSourceMessageKey; break;
				case SYSTEM_PROPERTY: sourceMessageKey = systemPropertySourceMessageKey; break;
				case ENVIRONMENT_VARIABLE: sourceMessageKey = envVariableSourceMessageKey; break;
				default:
				case DEFAULT: sourceMessageKey = defaultSourceMessageKey; break;
			}
			Message pathSourceMsg = Message.createKeyMsg(MessageType.info, sourceMessageKey)
					.addParam(displayConfigFilePath)
					.addParam(configurationFileSource.getPropertyName());
			pathSourceMsg.setEscape(false);
			status.getMessages().add(pathSourceMsg);
			
			// Now decide specific real error message based on file status:
			if (!Files.exists(configFilePath)) {
				// A missing file gets only this error; readability and writability are not
				// checked.
				status.setStatusType(StatusType.ERROR);
				status.getMessages().add(Message.createKeyMsg(MessageType.error, fileMissingMessageKey).addParam(displayConfigFilePath));
			} else {
				// The two checks are independent, so a file that is neither readable nor writable
				// gets two error messages.
				if (!Files.isReadable(configFilePath)) {
					status.setStatusType(StatusType.ERROR);
					status.getMessages().add(Message.createKeyMsg(MessageType.error, fileNotReadableMessageKey).addParam(displayConfigFilePath));
				}
				if (!Files.isWritable(configFilePath)) {
					status.setStatusType(StatusType.ERROR);
					status.getMessages().add(Message.createKeyMsg(MessageType.error, fileNotWritableMessageKey).addParam(displayConfigFilePath));
				}
			}
		}
		
		return status;
	}

	@Override
	protected Response<Object> updateConfigurationFile(List<CommentedProperty> commentedProperties) {
		Response<Object> response = new Response<>();
		
		// Without a source there is no target path, so nothing is written.
		if (configuration.getConfigFileSource() == null) {
			response.addMessage(Message.createKeyMsg(MessageType.error, "MSG_CONFIGURATION_FILE_MISSING"));
			return response;
		}
		
		// Captured before the write and the reset, so the comparison below sees the values as they
		// were before this update.
		Map<String, String> bootTimeProperties = configuration.getBootTimeProperties();
		
		// Only a single property named config.file triggers a write; any other input returns an
		// empty response with no message.
		if (commentedProperties.size() == 1 && "config.file".equals(commentedProperties.get(0).getName())) {
			String rawPropertiesSerialised = commentedProperties.get(0).getValue();

			try {
				// ISO-8859-1 is the encoding java.util.Properties uses when loading from a byte
				// stream.
				FileUtils.writeStringToFile(configuration.getConfigFileSource().getLocation(), rawPropertiesSerialised, "ISO-8859-1");
				// Reload configuration from the rewritten file
				try {
					// If the reset fails, the file stays rewritten, but the restart flag and the
					// status are left unchanged.
					configuration.reset();
				} catch (Exception e) {
					// Reading the config file has failed
					response.addMessage(Message.createKeyMsg(MessageType.error, "MSG_CONFIGURATION_RELOAD_ERROR", e));
					return response;
				}
				String configFilePath = Utils.convertSlashes(configuration.getConfigFileSource().getLocation().getAbsolutePath());
				response.addMessage(Message.createKeyMsg(MessageType.info, "MSG_CONFIGURATION_FILE_1_UPDATED")).addParam(configFilePath);
				
				// From modified file we need to compare what has been changed (boot time vs. current)
				boolean serverRestartAwaited = isConfigChanged(bootTimeProperties, rawPropertiesSerialised);
				setServerRestartAwaited(serverRestartAwaited);

				refreshStatus();
				
			} catch (IOException e) {
				response.addMessage(Message.createKeyMsg(MessageType.error, "MSG_CONFIGURATION_UPDATE_FAILED", e));
				return response;
			}
			
		}
		
		return response;
	}

	/**
	 * Returns true if the new text cannot be parsed, or if a resolved key is absent at boot time.
	 * It also returns true if a key's value differs and isModifiableProperty is true for that key.
	 * For example, with boot {a=1}, the text "a=1\nb=3" returns true because of b, while "a=1"
	 * alone returns false. Only keys present in the new text are checked, so dropping a key does
	 * not by itself return true.
	 */
	private boolean isConfigChanged(Map<String, String> bootTimeProperties, String rawPropertiesSerialised) {
		Properties properties = new Properties();
		try {
			properties.load(new StringReader(rawPropertiesSerialised));
		} catch (IOException e) {
			return true;
		}
		Map<String, String> linkedProperties = new HashMap<>();
		for (String name : properties.stringPropertyNames()) {
			linkedProperties.put(name, properties.getProperty(name));
		}
		Map<String, String> resolvedNewProperties = configuration.resolve(linkedProperties);
		for (Entry<String, String> property : resolvedNewProperties.entrySet()) {
			if (!bootTimeProperties.containsKey(property.getKey())) {
				return true; // Config property not known yet - needs restart
			} else if (!bootTimeProperties.get(property.getKey()).equals(property.getValue())
						&& configuration.isModifiableProperty(property.getKey())) {
				return true; // Server restart is needed to apply this property
			}
		}
		return false;
	}

	/**
	 * Nothing to prepare; the status is computed from the file on demand.
	 */
	@Override
	public void init() {
	}

	@Override
	protected List<String> getKeyPrefixes() {
		return Collections.emptyList();
	}

}
