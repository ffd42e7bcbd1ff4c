/*
 * Provides the encryption settings category of the server configuration, which writes encryptor
 * properties to the configuration file and re-encrypts its stored secrets with them.
 * updateConfigurationFile reads the current file and decrypts every encrypted value. It then
 * either re-encrypts those values with an encryptor built from the submitted properties, or, when
 * none are submitted, drops the encryptor keys and writes the values back as plain text.
 * computeStatus checks the configured encryptor by encrypting and decrypting a sample string.
 * getKeyPrefixes tells the shared base class which keys belong to this category.
 */
package com.tordarel.server.encryption;

import com.tordarel.secure.config.ConfigPropertyDecryptor;
import com.tordarel.secure.config.SecureEncryptor;
import com.tordarel.server.config.AbstractConfigurationCategory;
import com.tordarel.server.config.CommentedProperty;
import com.tordarel.server.config.ConfigurationCategoryType;
import com.tordarel.server.config.Status;
import com.tordarel.server.config.Status.StatusType;
import com.tordarel.server.utils.Utils;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.jetel.util.string.UnicodeBlanks;

public class EncryptionSettings extends AbstractConfigurationCategory {
	
	/**
	 * Keys that define the encryptor. They are returned by getKeyPrefixes and tested in
	 * updateConfigurationFile to decide whether the category comment is needed.
	 */
	private final static List<String> ENCRYPTOR_PROPERTY_NAMES = Collections.unmodifiableList(Arrays.asList(
			"security.config_properties.encryptor.providerClassName",
			"security.config_properties.encryptor.algorithm"
			));
	
	/**
	 * Keys whose plain-text values are collected for encryption when the submitted properties
	 * carry encrypt=true. Values under other keys are re-encrypted only if they are already
	 * encrypted.
	 */
	private final static List<String> PASSWORD_PROPERTY_NAMES = Collections.unmodifiableList(Arrays.asList(
			"jdbc.password",
			"datamanager.jdbc.password",
			"clover.smtp.password",
			"clover.smtp.oauth2.clientSecret",
			"security.ldap.password"
			));

	@Override
	public ConfigurationCategoryType getType() {
		return ConfigurationCategoryType.ENCRYPTION;
	}

	@Override
	public String getName() {
		return "Encryption Settings";
	}

	@Override
	public boolean isServerRestartRequired() {
		return false;
	}

	@Override
	protected Map<String, String> getCurrentProperties() {
		// Status and change detection work against the user properties of the loaded
		// configuration, not against the file read in updateConfigurationFile.
		return configuration.getUserProperties();
	}

	@Override
	protected Response<Object> updateConfigurationFile(List<CommentedProperty> properties) {
		Response<Object> response = new Response<>();
		// Without a configuration file source there is nothing to rewrite, so the error is
		// returned before the caller's list is touched.
		if (configuration.getConfigFileSource() == null) {
			response.addMessage(Message.createKeyMsg(MessageType.error, "MSG_CONFIGURATION_FILE_MISSING"));
			return response;
		}
		
		// if 'encrypt' property is set to true in given properties, properties with known sensitive data will be encrypted
		boolean doEncrypt = false;
		// The flag is taken out of the caller's list so it is never written to the file. Only its
		// first occurrence is removed. If it was the only entry, the list is now empty and the
		// branch below removes encryption instead of applying it.
		Iterator<CommentedProperty> iterator = properties.iterator();
		while (iterator.hasNext()) {
			CommentedProperty property = iterator.next();
			if ("encrypt".equals(property.getName())) {
				doEncrypt = Boolean.parseBoolean(property.getValue());
				iterator.remove();
				break;
			}
		}

		try {
			File configFile = configuration.getConfigFileSource().getLocation();
			PropertiesConfiguration newConfig = new PropertiesConfiguration(configFile);
			Map<String, String> fileProperties = new HashMap<>();
			
			// collect the decrypted values of all encrypted properties
			// and, if 'encrypt' was passed, the plain values of known password properties
			Iterator<String> configKeys = newConfig.getKeys();
			// Example: with doEncrypt true, a plain jdbc.password is kept as is, an already
			// encrypted value under any key is stored decrypted, and other plain values are
			// skipped. All collected values are plain text at this point.
			while (configKeys.hasNext()) {
				String key = configKeys.next();
				String value = newConfig.getString(key);
				if (configuration.getPropertyDecryptor().isEncryptedText(value)) {
					fileProperties.put(key, configuration.getPropertyDecryptor().decrypt(value));
				} else if (doEncrypt && PASSWORD_PROPERTY_NAMES.contains(key)) {
					fileProperties.put(key, value);
				}
			}

			
			if (!properties.isEmpty()) {
				Map<String, String> newProperties = new HashMap<>();
				for (CommentedProperty property : properties) {
					newProperties.put(property.getName(), property.getValue());
				}
				// use a new encryptor created from the new properties
				ConfigPropertyDecryptor newDecryptor = configuration.createSecurePropertyResolver(newProperties);
	
				for (Entry<String, String> property : fileProperties.entrySet()) {
					newConfig.setProperty(property.getKey(), newDecryptor.encrypt(property.getValue()));
				}


				// containsKey is given the full key names from ENCRYPTOR_PROPERTY_NAMES, so the
				// category comment is added only when neither encryptor key already exists in the
				// file.
				boolean containsKeys = false;
				for (String keyPrefix : getKeyPrefixes()) {
					if (newConfig.containsKey(keyPrefix)) {
						containsKeys = true;
						break;
					}
				}
				boolean addComment = !containsKeys;

				// write all new properties, the first one commented with the category name if no encryptor key was present yet
				for (CommentedProperty property : properties) {
					if (addComment) {
						newConfig.getLayout().setComment(property.getName(), getName());
						addComment = false;
					}
					newConfig.setProperty(property.getName(), property.getValue());
				}
			} else {
				// no new properties - remove the encryptor settings and store the collected values unencrypted
				
				newConfig.clearProperty("security.config_properties.encryptor.providerClassName");
				newConfig.clearProperty("security.config_properties.encryptor.algorithm");
				
				for (Entry<String, String> property : fileProperties.entrySet()) {
					newConfig.setProperty(property.getKey(), property.getValue());
				}
			}
				
			// Runs after both branches, and receives the property list with the encrypt flag
			// already removed.
			if (shouldRemoveStaleProperties()) {
				removeStaleProperties(properties, newConfig);
			}

			newConfig.save(); // save the new config file
			String absolutePath = Utils.convertSlashes(configFile.getAbsolutePath());
			response.addMessage(Message.createKeyMsg(MessageType.info, "MSG_CONFIGURATION_FILE_1_UPDATED").addParam(absolutePath));

			// The configuration is reset after saving so later reads pick up the new file, and
			// refreshStatus then recomputes this category's status.
			configuration.reset();
			refreshStatus();
		} catch (Exception e) {
			response.addMessage(Message.createKeyMsg(MessageType.error, "MSG_CONFIGURATION_UPDATE_FAILED", e));
		}
		return response;
	}

	@Override
	public Status computeStatus(Map<String, String> fileProperties) {
		Status status = new Status();
		// When the category has no changed properties, no encryptor test is attempted.
		if (!hasChangedProperties(fileProperties)) {
			status.setStatusType(StatusType.NOT_CONFIGURED);
		} else {
			String providerClassName = fileProperties.get("security.config_properties.encryptor.providerClassName");
			String algorithm = fileProperties.get("security.config_properties.encryptor.algorithm");
			try {
				Properties properties = new Properties();
				properties.setProperty("security.config_properties.encryptor.algorithm", algorithm);
				if (!UnicodeBlanks.isBlank(providerClassName)) {
					properties.setProperty("security.config_properties.encryptor.providerClassName", providerClassName);
				}
				// A round trip of a fixed string tests the provider and algorithm. Any failure,
				// including a construction error, is caught as Throwable and reported as ERROR. If
				// decryption returns a different string, this method sets no status type.
				SecureEncryptor encryptor = new SecureEncryptor(properties);
				String original = "test"; // just some dummy string
				String encrypted = encryptor.encrypt(original);
				String decrypted = encryptor.decrypt(encrypted);
				if (original.equals(decrypted)) {
					status.setStatusType(StatusType.OK);
				}
			} catch (Throwable e) {
				status.setStatusType(StatusType.ERROR);
				status.getMessages().add(Message.createKeyMsg(MessageType.error, "MSG_CONFIGURATION_ERROR_1", e).addParam(e.getMessage()));
			}
		}
		return status;
	}

	

	@Override
	public void init() {
		// intentionally empty	
	}

	@Override
	protected List<String> getKeyPrefixes() {
		return ENCRYPTOR_PROPERTY_NAMES;
	}

}
