/*
 * Editing model for one OAuth2 connection in a sandbox, exposing its settings as validated form
 * fields. Each EditableOAuth2Field reads its original value from one key of the connection's
 * Properties, keeps a separate working value for the form, and writes that back into the same
 * Properties on updateOriginalState. The constructor builds nine such fields and hands them to the
 * composite parent. Getters pass the fields and connection details to the view, while the
 * placeholder getters derive default endpoint URLs from the provider and the current tenant value.
 */
package com.tordarel.server.library.connection;

import com.tordarel.server.web.gui.LibraryInstallSettings.Validation.AbstractValidatedValue;
import com.tordarel.server.web.gui.LibraryInstallSettings.Validation.EditableComposite;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;

import org.jetel.oauth2.OAuth2Utils;
import org.jetel.util.string.StringUtils;
import org.jetel.util.string.UnicodeBlanks;

public class EditableOAuth2Connection extends EditableComposite {

	public static final long serialVersionUID = 20230919L;
	
	/**
	 * Stores the value shown in its field alongside the connection storing the original 
	 * value of that field.
	 */
	public static class EditableOAuth2Field extends AbstractValidatedValue<String> {
		
		private final OAuth2Connection connection;
		private final String propertyKey;
		private final boolean required;
		private final String defaultValue;
				
		private static final String MSG_THIS_FIELD_IS_REQUIRED = "msg_this_field_is_required";
		
		/**
		 * A null default becomes "", and discardChanges then seeds the working value from the
		 * original, so a new field starts unchanged.
		 */
		public EditableOAuth2Field(OAuth2Connection connection, String propertyKey, boolean required, String defaultValue) {
			this.connection = connection;
			this.propertyKey = propertyKey;
			this.required = required;
			this.defaultValue = defaultValue == null ? "" : defaultValue;
			discardChanges();
		}
		
		@Override
		public void discardChanges() {
			setWorkingValue(getOriginalValue());
		}
		
		@Override
		public List<Message> getMessages() {
			List<Message> result = new ArrayList<>();
			// Only required fields are checked; a blank working value yields one error keyed
			// MSG_THIS_FIELD_IS_REQUIRED.
			if (required && UnicodeBlanks.isBlank(getWorkingValue())) {
				result.add(Message.createKeyMsg(Response.MessageType.error, MSG_THIS_FIELD_IS_REQUIRED));
			}
			return result;
		}

		/**
		 * @return Original value of the property backed by this EditableValue in the connection, or the default value if the property is missing
		 */
		@Override
		public String getOriginalValue() {
			String value = connection.getProperties().getProperty(propertyKey); 
			// Missing and empty properties both fall back to the default, e.g. an absent usePKCE
			// reads as "false", and a stored "" for promptConsent reads back as "true".
			if (!StringUtils.isEmpty(value)) {
				return value;
			} else {
				return defaultValue;
			}
		}

		@Override
		public boolean isChanged() {
			// The working value is never null, so a field with no property and no default compares
			// "" to "" and counts as unchanged.
			return ! Objects.equals(getWorkingValue(), getOriginalValue());
		}
		
		@Override
		public String toString() {
			return EditableOAuth2Field.class.getSimpleName() + "{property: " + propertyKey + ", original: " + getOriginalValue() + ", working: " + getWorkingValue() + "}";
		}

		@Override
		public String getWorkingValue() {
			//never return null
			return Optional.ofNullable(super.getWorkingValue()).orElse("");
		}

		/** 
		 * Replaces the original value by the working value.
		 */
		@Override
		public void updateOriginalState() {
			// Even an empty working value is written; getOriginalValue then returns the default
			// again, so isChanged stays false only if the working value equals that default.
			connection.getProperties().setProperty(propertyKey, getWorkingValue());
		}

	}
	
	/**
	 * Kept only to be returned by getSandboxCode.
	 */
	private final String sandboxCode;
	private final OAuth2Connection connection;
	
	private final EditableOAuth2Field clientIdField;
	private final EditableOAuth2Field clientSecretField;
	private final EditableOAuth2Field scopesField;
	private final EditableOAuth2Field tenantIdField;
	private final EditableOAuth2Field usePKCEField;
	private final EditableOAuth2Field promptConsentField;
	private final EditableOAuth2Field authorizationEndpointField;
	private final EditableOAuth2Field tokenEndpointField;
	private final EditableOAuth2Field redirectUrlField;
	
	public EditableOAuth2Connection(String sandboxCode, OAuth2Connection connection) {
		// Computed once here: tenantId is required only when the provider at construction is
		// AZURE, and a missing provider gives false.
		boolean isAzure = connection.getProvider().map(OAuth2Utils.OAuth2Provider.AZURE::equals).orElse(false);
		this.sandboxCode = sandboxCode;
		this.connection = connection;
		clientIdField = new EditableOAuth2Field(connection, "clientId", true, null);
		clientSecretField = new EditableOAuth2Field(connection, "clientSecret", true, null);
		scopesField = new EditableOAuth2Field(connection, "scopes", true, null);
		tenantIdField = new EditableOAuth2Field(connection, "tenantId", isAzure, null);
		usePKCEField = new EditableOAuth2Field(connection, "usePKCE", false, "false");
		promptConsentField = new EditableOAuth2Field(connection, "promptConsent", false, "true");
		authorizationEndpointField = new EditableOAuth2Field(connection, "authorizationServerUrl", false, null);
		tokenEndpointField = new EditableOAuth2Field(connection, "tokenServerUrl", false, null);
		redirectUrlField = new EditableOAuth2Field(connection, "redirectUrl", false, null);
		// Hands all nine fields to the EditableComposite parent as its children.
		addEditableChildren(clientIdField, clientSecretField, scopesField, tenantIdField,
				usePKCEField, promptConsentField, authorizationEndpointField, tokenEndpointField,
				redirectUrlField);
	}
	
	public EditableOAuth2Field getAuthorizationEndpointField() {
		return authorizationEndpointField;
	}
	public String getAuthorizationEndpointPlaceholder() {
		// Recomputed on every call from the tenant field's working value, so an edited but unsaved
		// tenant already changes the placeholder; no provider gives "".
		return connection.getProvider().map(p -> OAuth2Utils.generateDefaultAuthorizationServerUrl(p, tenantIdField.getWorkingValue())).orElse("");
	}
	public EditableOAuth2Field getClientIdField() {
		return clientIdField;
	}
	public EditableOAuth2Field getClientSecretField() {
		return clientSecretField;
	}
	public OAuth2Connection getConnection() {
		return connection;
	}
	public String getJobPath() {
		return connection.getJobPath();
	}
	public String getLabel() {
		return connection.getLabel();
	}
	public String getPath() {
		return connection.getPath();
	}
	public Properties getProperties() {
		return connection.getProperties();
	}
	public String getProviderName() {
		// Lower-cased enum constant name, e.g. AZURE gives "azure"; "" when no provider is known.
		return connection.getProvider().map(Enum::name).map(String::toLowerCase).orElse("");
	}
	public Optional<OAuth2Utils.OAuth2Provider> getProvider() {
		return connection.getProvider();
	}
	public EditableOAuth2Field getRedirectUrlField() {
		return redirectUrlField;
	}
	public String getSandboxCode() {
		return sandboxCode;
	}
	public EditableOAuth2Field getScopesField() {
		return scopesField;
	}
	public EditableOAuth2Field getTenantIdField() {
		return tenantIdField;
	}
	public EditableOAuth2Field getTokenEndpointField() {
		return tokenEndpointField;
	}
	public String getTokenEndpointPlaceholder() {
		// Same derivation as the authorization placeholder, using the token-server default
		// instead.
		return connection.getProvider().map(p -> OAuth2Utils.generateDefaultTokenServerUrl(p, tenantIdField.getWorkingValue())).orElse("");
	}
	public EditableOAuth2Field getUsePKCEField() {
		return usePKCEField;
	}
	public EditableOAuth2Field getPromptConsentField() {
		return promptConsentField;
	}
	
}
