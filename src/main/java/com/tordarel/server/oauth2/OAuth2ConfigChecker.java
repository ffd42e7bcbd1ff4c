package com.tordarel.server.oauth2;

import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

/**
 * Checks the client settings an OAuth2 connection needs before it can be authorized: client id,
 * client secret and scopes must be given, and a tenant id, when given, must be a single word
 * (a GUID or a domain name).
 */
public class OAuth2ConfigChecker {

	private final String clientId;
	private final String clientSecret;
	private final String scopes;
	private final String tenantId;

	/**
	 * The builder's values are read once here. Setting them on the builder afterwards does not
	 * change this checker.
	 */
	private OAuth2ConfigChecker(OAuth2ConfigBuilder builder) {
		this.clientId = builder.clientId;
		this.clientSecret = builder.clientSecret;
		this.scopes = builder.scopes;
		this.tenantId = builder.tenantId;
	}

	/**
	 * @return an ok response, or one with an error message per problem
	 */
	public Response<Boolean> checkConfig() {
		Response<Boolean> response = new Response<>();
		if (isBlank(clientId)) {
			response.addMessage(Message.createTextMsg(Response.MessageType.error, "Client ID must be set"));
		}
		if (isBlank(clientSecret)) {
			response.addMessage(Message.createTextMsg(Response.MessageType.error, "Client Secret must be set"));
		}
		if (isBlank(scopes)) {
			response.addMessage(Message.createTextMsg(Response.MessageType.error, "Scopes must be set"));
		}
		// The value is trimmed before matching, so surrounding spaces pass, but the message quotes
		// it untrimmed. Only letters, digits, ".", "_" and "-" are allowed: "my-tenant.example"
		// passes, "my tenant" fails.
		if (!isBlank(tenantId) && !tenantId.trim().matches("[A-Za-z0-9._-]+")) {
			response.addMessage(Message.createTextMsg(Response.MessageType.error, "Tenant ID '" + tenantId + "' is not valid"));
		}
		// The checks do not stop at the first problem, so every missing or bad setting is reported
		// in one response. The bean is true only when no error message was added.
		response.setBean(response.getErrorMessages().isEmpty());
		return response;
	}

	private static boolean isBlank(String s) {
		// A string of only whitespace counts as unset, the same as null.
		return s == null || s.trim().isEmpty();
	}

	/** Builds a checker from the settings. */
	public static class OAuth2ConfigBuilder {
		private String clientId;
		private String clientSecret;
		private String scopes;
		private String tenantId;

		public OAuth2ConfigBuilder setClientId(String clientId) {
			this.clientId = clientId;
			return this;
		}

		public OAuth2ConfigBuilder setClientSecret(String clientSecret) {
			this.clientSecret = clientSecret;
			return this;
		}

		public OAuth2ConfigBuilder setScopes(String scopes) {
			this.scopes = scopes;
			return this;
		}

		public OAuth2ConfigBuilder setTenantId(String tenantId) {
			this.tenantId = tenantId;
			return this;
		}

		public OAuth2ConfigChecker build() {
			return new OAuth2ConfigChecker(this);
		}
	}
}
