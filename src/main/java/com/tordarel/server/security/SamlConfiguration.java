package com.tordarel.server.security;

import com.tordarel.commons.utils.ExceptionUtils;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.facade.api.exceptions.CloverSecurityException;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.resource.BrandingSupport;
import com.tordarel.server.utils.SslUtils;
import com.onelogin.saml2.settings.IdPMetadataParser;
import com.onelogin.saml2.settings.Saml2Settings;
import com.onelogin.saml2.settings.SettingsBuilder;
import com.onelogin.saml2.util.Constants;
import com.onelogin.saml2.util.Util;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.annotation.Resource;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.apache.log4j.Logger;
import org.jetel.util.string.UnicodeBlanks;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * SAML SSO authentication configuration. Contains parsed SAML configuration ({@link Saml2Settings}),
 * fetches SAML configuration automatically from identity provider metadata.<br>
 * All parsed options are stored in {@link #settingsMap}, using {@link SettingsBuilder} keys.
 */
public class SamlConfiguration {

	private static final Logger LOG = Logger.getLogger(SamlConfiguration.class);

	public static final String CONFIG_ROOT_KEY = "samlConfiguration";

	// IDENTITY PROVIDER CONFIGURATION

	/** URL of identity provider metadata (XML document where all identity provider settings are stored). */
	public static final String IDP_METADATA_URL_PROPERTY = "security.saml.idp_metadata_url";
	/** Disable verification of SSL certificate when fetching identity provider metadata URL. */
	public static final String IDP_METADATA_DISABLE_SSL_VALIDATION_PROPERTY = "security.saml.idp_metadata_url_disable_ssl_validation";
	/** ID of the identity provider entity for which to get metadata, if metadata URL contains multiple sets of metadata. */
	public static final String IDP_METADATA_ENTITY_ID_PROPERTY = "security.saml.metadata.idp_entity_id";
	/** Identifier of NameID what the IdP should pass to SP in Subject of Assertion. */
	public static final String IDP_METADATA_NAME_ID_FORMAT_PROPERTY = "security.saml.metadata.name_id_format";

	/** URL to the SAML Identity Provider (IdP) used for authentication (single sign-on). Overrides metadata value. */
	public static final String IDP_SSO_SERVICE_URL_PROPERTY = "security.saml.idp_sso_service_url";
	/** URL to the SAML Identity Provider (IdP) used for logout (single logout). Overrides metadata value. */
	public static final String IDP_SLO_SERVICE_URL_PROPERTY = "security.saml.idp_slo_service_url";
	/** ID of the SAML Identity Provider (IdP) used for authentication (single sign-on). Overrides metadata value. */
	public static final String IDP_ENTITY_ID_PROPERTY = "security.saml.idp_entity_id";
	/** IdP Certificate for single signing (authentication). Overrides metadata value. */
	public static final String IDP_X509CERT_PROPERTY = "security.saml.idp_x509cert";
	/** IdP Certificate for multiple signing (authentication). Overrides metadata value. */
	public static final String IDP_X509CERT_MULTI_PROPERTY = "security.saml.idp_x509cert_multi";

	// SERVICE PROVIDER CONFIGURATION

	/** Server instance address URL to which successful authentication will be redirected. */
	public static final String SP_ASSERTION_CONSUMER_URL_PROPERTY = "security.saml.sp_assertion_consumer_url";
	/** ID under which the identity provider recognizes this SAML service provider (this server instance). */
	public static final String SP_ENTITY_ID_PROPERTY = "security.saml.sp_entity_id";
	/** What kind of NameID does the SP request in the Assertion of the SAML Response. */
	public static final String SP_NAME_ID_FORMAT_PROPERTY = "security.saml.sp_nameid_format";

	// ACTIONS AFTER SUCCESSFUL AUTHENTICATION

	/** Auto-create user when SAML authentication is successful. */
	public static final String USER_AUTOCREATE_PROPERTY = "security.saml.user_autocreate";
	/** System group to which auto-created user will be added. */
	public static final String DEFAULT_USER_GROUP_PROPERTY = "security.saml.default_user_group";

	// OTHER

	/** If true, server will return a {@code logoutResponse} after successfully processing a {@code logoutRequest}. */
	public static final String SEND_LOGOUT_RESPONSE_PROPERTY = "security.saml.send_logout_response";
	/** Enable strict validation mode. */
	public static final String STRICT_PROPERTY = "security.saml.strict";

	/** Prefix added to ID attributes of SAML requests and responses. */
	private static final String UNIQUE_ID_PREFIX = "CLOVER_";

	/** URL path to which SSO requests are sent, relative to server instance address URL. */
	private static final String LOGIN_PATH = "/saml/login";

	/** URL path to which SLO requests are sent, relative to server instance address URL. */
	private static final String LOGOUT_PATH = "/saml/logout";

	/**
	 * Injected through setConfiguration and must be set before init, which reads from it
	 * unconditionally.
	 */
	private ServerConfiguration configuration;

	/** SAML settings built by the last successful {@link #init()}. */
	private Saml2Settings samlSettings;

	/** Loaded settings, using {@link SettingsBuilder} keys, stored in insertion order. */
	private Map<String, Object> settingsMap = new LinkedHashMap<>();

	/**
	 * Mapping of SAML configuration options between the SAML library ({@link SettingsBuilder}) and
	 * server configuration properties ({@link SamlConfiguration}).
	 */
	public static class SamlPropertyMapping {

		// Standard one-to-one mapping between some server properties and SAML library constants
		private static final BidiMap<String, String> KEY_MAP = new DualHashBidiMap<>();
		static {
			// Both sides must stay unique. Putting a library key that is already mapped replaces
			// the earlier server property in the bidirectional map.
			SamlPropertyMapping.KEY_MAP.put(SP_ENTITY_ID_PROPERTY, SettingsBuilder.SP_ENTITYID_PROPERTY_KEY);
			SamlPropertyMapping.KEY_MAP.put(SP_ASSERTION_CONSUMER_URL_PROPERTY, SettingsBuilder.SP_ASSERTION_CONSUMER_SERVICE_URL_PROPERTY_KEY);
			SamlPropertyMapping.KEY_MAP.put(SP_NAME_ID_FORMAT_PROPERTY, SettingsBuilder.SP_NAMEIDFORMAT_PROPERTY_KEY);
			SamlPropertyMapping.KEY_MAP.put(IDP_ENTITY_ID_PROPERTY, SettingsBuilder.IDP_ENTITYID_PROPERTY_KEY);
			SamlPropertyMapping.KEY_MAP.put(IDP_SSO_SERVICE_URL_PROPERTY, SettingsBuilder.IDP_SINGLE_SIGN_ON_SERVICE_URL_PROPERTY_KEY);
			SamlPropertyMapping.KEY_MAP.put(IDP_SLO_SERVICE_URL_PROPERTY, SettingsBuilder.IDP_SINGLE_LOGOUT_SERVICE_URL_PROPERTY_KEY);
			SamlPropertyMapping.KEY_MAP.put(IDP_X509CERT_PROPERTY, SettingsBuilder.IDP_X509CERT_PROPERTY_KEY);
			SamlPropertyMapping.KEY_MAP.put(STRICT_PROPERTY, SettingsBuilder.STRICT_PROPERTY_KEY);

			// Covers indexes 0 to 7 only. This mapping is used just to translate key names in log
			// output, so higher indexes still load in init but are logged under their library key
			// in parentheses.
			for (int i = 0; i < 8; i++) {
				SamlPropertyMapping.KEY_MAP.put(IDP_X509CERT_MULTI_PROPERTY + "." + i, SettingsBuilder.IDP_X509CERTMULTI_PROPERTY_KEY + "." + i);
			}

		}

		/**
		 * Translates from server property to {@link SettingsBuilder} property.
		 */
		public static String toOneloginKey(String cloverKey) {
			String oneloginKey = SamlPropertyMapping.KEY_MAP.get(cloverKey);
			if (oneloginKey == null) {
				// Keys without a server property come back wrapped in parentheses, for example
				// "(key)", so the logs show which settings have no server property.
				oneloginKey = "(" + cloverKey + ")";
			}
			return oneloginKey;
		}

		/**
		 * Translates from {@link SettingsBuilder} property to server property.
		 */
		public static String toSecurityKey(String samlKey) {
			// Reverse lookup in the same map, so it returns the server property name for a library
			// key.
			String cloverKey = SamlPropertyMapping.KEY_MAP.getKey(samlKey);
			if (cloverKey == null) {
				cloverKey = "(" + samlKey + ")";
			}
			return cloverKey;
		}
	}

	/**
	 * Initializes SAML configuration. If {@link #IDP_METADATA_URL_PROPERTY} is set, fetches metadata from the URL
	 * and stores retrieved identity provider settings in {@link #settingsMap}. Then overridden identity provider
	 * settings, service provider settings and other values are processed, and generated {@link #samlSettings}.
	 * @throws CloverServerException when URL of identity provider metadata could not be read
	 * @throws CloverSecurityException when required properties were not set (such as
	 * 	{@link #IDP_SSO_SERVICE_URL_PROPERTY}, {@link #SP_ASSERTION_CONSUMER_URL_PROPERTY})
	 */
	public void init() {
		// Clearing first keeps values from an earlier run out of a re-initialization. If init
		// later throws, this map holds the partial state, while samlSettings keeps the previously
		// published value.
		this.settingsMap.clear();

		SamlConfiguration.LOG.info("SAML SSO is enabled (property security.authentication.allowed_domains), starting configuration...");


		// When unset, the identity provider must be described entirely by the override properties
		// below.
		String idpMetadataUrl = this.configuration.getProperty(SamlConfiguration.IDP_METADATA_URL_PROPERTY, null);
		if (idpMetadataUrl == null) {
			SamlConfiguration.LOG.warn("SAML authentication is enabled, but no identity provider metadata URL is set (property "
					+ SamlConfiguration.IDP_METADATA_URL_PROPERTY + ")." + System.lineSeparator()
					+ "Setting metadata URL automatically configures the identity provider to be used for SAML SSO.");
		} else {

			try {
				String idpMetadataId = this.configuration.getProperty(SamlConfiguration.IDP_METADATA_ENTITY_ID_PROPERTY, null);
				String idpMetadataNameIdFormat = this.configuration.getProperty(SamlConfiguration.IDP_METADATA_NAME_ID_FORMAT_PROPERTY, null);
				// Both bindings passed to the metadata parser are HTTP-Redirect. They go to
				// fetchIdpMetadata in this order, and from there to IdPMetadataParser.parseXML.
				String idpMetadataBinding = Constants.BINDING_HTTP_REDIRECT;
				String idpMetadataBackLink = Constants.BINDING_HTTP_REDIRECT;

				SamlConfiguration.LOG.info("Downloading SAML identity provider metadata from " + idpMetadataUrl);

				Map<String, Object> idpMetadata = this.fetchIdpMetadata(idpMetadataUrl, idpMetadataId, idpMetadataNameIdFormat,
						idpMetadataBinding, idpMetadataBackLink);

				// When the parser returns null, nothing is added and init continues with
				// configured properties alone.
				if (idpMetadata != null) {
					this.settingsMap.putAll(idpMetadata);

					SamlConfiguration.LOG.info("SAML identity provider metadata:");
					for (Entry<String, Object> property : idpMetadata.entrySet()) {
						SamlConfiguration.LOG.info("\t" + SamlPropertyMapping.toSecurityKey(property.getKey()) + " = " + property.getValue());
					}
				}

			} catch (Exception e) {
				SamlConfiguration.LOG.error("Could not read SAML identity provider metadata from " + idpMetadataUrl, e);
				// The hint about disabling validation is logged only when an SSLException appears
				// somewhere in the cause chain.
				if (ExceptionUtils.isCausedBy(e, SSLException.class)) {
					SamlConfiguration.LOG.info("To disable SSL validation, use configuration property "
							+ SamlConfiguration.IDP_METADATA_DISABLE_SSL_VALIDATION_PROPERTY + "=true");
				}
				// Any failure while fetching or parsing metadata aborts init. Configured
				// properties are not applied as a fallback.
				throw new CloverServerException("Could not read SAML identity provider metadata URL, SAML SSO would not work properly", e);
			}

		}

		// override identity provider's identity provider entity id
		String idpEntityId = this.configuration.getProperty(SamlConfiguration.IDP_ENTITY_ID_PROPERTY, null);
		if (idpEntityId != null) {
			if (this.settingsMap.containsKey(SettingsBuilder.IDP_ENTITYID_PROPERTY_KEY)) {
				SamlConfiguration.LOG.info("Overriding loaded SAML identity provider entity ID: " + SamlConfiguration.IDP_ENTITY_ID_PROPERTY + "="
						+ idpEntityId);
			}
			// Metadata was loaded first, so this put replaces the metadata value. The same
			// metadata-then-properties order makes every override below work.
			this.settingsMap.put(SettingsBuilder.IDP_ENTITYID_PROPERTY_KEY, idpEntityId);
		}

		// override identity provider's service URL
		String idpUrl = this.configuration.getProperty(SamlConfiguration.IDP_SSO_SERVICE_URL_PROPERTY, null);
		if (idpUrl != null) {
			if (this.settingsMap.containsKey(SettingsBuilder.IDP_SINGLE_SIGN_ON_SERVICE_URL_PROPERTY_KEY)) {
				SamlConfiguration.LOG.info("Overriding loaded SAML idenitity provider service URL: " + SamlConfiguration.IDP_SSO_SERVICE_URL_PROPERTY + "="
						+ idpUrl);
			}
			this.settingsMap.put(SettingsBuilder.IDP_SINGLE_SIGN_ON_SERVICE_URL_PROPERTY_KEY, idpUrl);
		}

		// identity provider service binding (how server communicates with identity provider's service URL)
		if (!this.settingsMap.containsKey(SettingsBuilder.IDP_SINGLE_SIGN_ON_SERVICE_BINDING_PROPERTY_KEY)) {
			SamlConfiguration.LOG.info("Using default SAML identity provider service binding (" + Constants.BINDING_HTTP_REDIRECT + ")");
			this.settingsMap.put(SettingsBuilder.IDP_SINGLE_SIGN_ON_SERVICE_BINDING_PROPERTY_KEY, Constants.BINDING_HTTP_REDIRECT);
		}

		// override identity provider's X509 certificate
		String idpCert = this.configuration.getProperty(SamlConfiguration.IDP_X509CERT_PROPERTY, null);
		if (idpCert != null) {
			if (this.settingsMap.containsKey(SettingsBuilder.IDP_X509CERT_PROPERTY_KEY)) {
				SamlConfiguration.LOG.info("Overriding loaded SAML identity provider certificate: " + SamlConfiguration.IDP_X509CERT_PROPERTY + "=" + idpCert);
			}
			this.settingsMap.put(SettingsBuilder.IDP_X509CERT_PROPERTY_KEY, idpCert);
		}

		// override multiple identity provider's X509 certificates
		for (int i = 0; true; i++) {
			String suffix = "." + i;
			String certMulti = this.configuration.getProperty(SamlConfiguration.IDP_X509CERT_MULTI_PROPERTY + suffix, null);
			if (certMulti == null) {
				break;
			}
			this.settingsMap.put(SettingsBuilder.IDP_X509CERTMULTI_PROPERTY_KEY + suffix, certMulti);
		}

		// override identity provider's logout URL
		String idpSloUrl = this.configuration.getProperty(SamlConfiguration.IDP_SLO_SERVICE_URL_PROPERTY, null);
		if (idpSloUrl != null) {
			if (this.settingsMap.containsKey(SettingsBuilder.IDP_SINGLE_LOGOUT_SERVICE_URL_PROPERTY_KEY)) {
				SamlConfiguration.LOG.info("Overriding loaded SAML identity provider logout URL: " + SamlConfiguration.IDP_SLO_SERVICE_URL_PROPERTY + "="
						+ idpSloUrl);
			}
			this.settingsMap.put(SettingsBuilder.IDP_SINGLE_LOGOUT_SERVICE_URL_PROPERTY_KEY, idpSloUrl);
		}

		// service provider entity id
		String entityId = this.configuration.getProperty(SamlConfiguration.SP_ENTITY_ID_PROPERTY, null);
		// if entityId not specified, use default (empty)
		if (!UnicodeBlanks.isBlank(entityId)) {
			this.settingsMap.put(SettingsBuilder.SP_ENTITYID_PROPERTY_KEY, entityId);
		}

		// service provider's URL
		String acsUrl = this.getAssertionConsumerUrl();
		if (!UnicodeBlanks.isBlank(acsUrl)) {
			this.settingsMap.put(SettingsBuilder.SP_ASSERTION_CONSUMER_SERVICE_URL_PROPERTY_KEY, acsUrl);
		}

		// Always HTTP-POST, regardless of any configuration.
		this.settingsMap.put(SettingsBuilder.SP_ASSERTION_CONSUMER_SERVICE_BINDING_PROPERTY_KEY, Constants.BINDING_HTTP_POST);

		// service provider's logout URL
		if (!UnicodeBlanks.isBlank(this.getLogoutUrl())) {
			// Called again rather than reusing the checked value. Each call re-reads the same
			// configuration property.
			this.settingsMap.put(SettingsBuilder.SP_SINGLE_LOGOUT_SERVICE_URL_PROPERTY_KEY, this.getLogoutUrl());
		}

		// service provider's name id format
		String nameIdFormat = this.configuration.getProperty(SamlConfiguration.SP_NAME_ID_FORMAT_PROPERTY, null);
		if (!UnicodeBlanks.isBlank(nameIdFormat)) {
			settingsMap.put(SettingsBuilder.SP_NAMEIDFORMAT_PROPERTY_KEY, nameIdFormat);
		}

		// ID prefix of SAML requests and responses
		this.settingsMap.put(SettingsBuilder.UNIQUE_ID_PREFIX_PROPERTY_KEY, UNIQUE_ID_PREFIX);

		// strict validation of requests
		this.settingsMap.put(SettingsBuilder.STRICT_PROPERTY_KEY, this.configuration.getBooleanProperty(SamlConfiguration.STRICT_PROPERTY));

		final Saml2Settings settings = new SettingsBuilder().fromValues(this.settingsMap).build();

		// A missing SSO URL is fatal. A missing SLO URL below only produces a warning.
		if (settings.getIdpSingleSignOnServiceUrl() == null) {
			final String msg = "SAML identity provider SSO service URL is not set (property " + IDP_SSO_SERVICE_URL_PROPERTY + "), " +
					"it should contain URL of the identity provider to which requests for SSO authentication will be redirected";
			SamlConfiguration.LOG.error(msg);
			throw new CloverSecurityException(msg);
		}

		if (settings.getIdpSingleLogoutServiceUrl() == null) {
			final String msg = "SAML identity provider SLO service URL is not set (property " + IDP_SLO_SERVICE_URL_PROPERTY + "), " +
					"it should contain URL of the identity provider to which requests for SLO signout will be redirected";
			SamlConfiguration.LOG.warn(msg);
		}

		// Null here means the property was unset or blank, because blank values are never put into
		// the map.
		if (settings.getSpAssertionConsumerServiceUrl() == null) {
			final String msg = "SAML service provider assertion consumer URL is not set (property " + SP_ASSERTION_CONSUMER_URL_PROPERTY + "), " +
					"it should contain URL of this " + BrandingSupport.getServerProductName() + " instance";
			SamlConfiguration.LOG.error(msg);
			throw new CloverSecurityException(msg);
		}

		// Uses a blank check rather than a null check, because an unset or blank entity ID is
		// never put into the map above.
		if (UnicodeBlanks.isBlank(settings.getSpEntityId())) {
			String msg = "SAML service provider entity ID is not set (property " + SP_ENTITY_ID_PROPERTY + "), "
					+ "it should contain ID under which the identity provider recognizes this " + BrandingSupport.getServerProductName() + " instance";
			SamlConfiguration.LOG.error(msg);
			throw new CloverSecurityException(msg);
		}

		SamlConfiguration.LOG.info("Validating SAML service provider configuration");
		// Built a second time so that setSPValidationOnly affects only this copy and not the
		// settings published at the end.
		final Saml2Settings settingsValidation = new SettingsBuilder().fromValues(this.settingsMap).build();
		settingsValidation.setSPValidationOnly(true);

		String metadata = null;
		try {
			metadata = settingsValidation.getSPMetadata();
			// Validation errors and failures below are only logged. init still completes and
			// publishes the settings.
			final List<String> validationErrors = Saml2Settings.validateMetadata(metadata);
			if (!validationErrors.isEmpty()) {
				SamlConfiguration.LOG.error("Invalid SAML service provider metadata: " + metadata);
				for (String error : validationErrors) {
					SamlConfiguration.LOG.error("\t" + error);
				}
			}
		} catch (Exception e) {
			SamlConfiguration.LOG.error("Could not create SAML service provider metadata", e);
		}

		SamlConfiguration.LOG.info("SAML configuration complete:");
		for (Entry<String, Object> entry : this.settingsMap.entrySet()) {
			SamlConfiguration.LOG.info("\t" + SamlPropertyMapping.toSecurityKey(entry.getKey()) + "=" + entry.getValue());
		}

		// publish saml settings only after successful configuration
		this.samlSettings = settings;
	}

	/**
	 * Null until the first init that completes. Keeps the last published settings if a later init
	 * throws.
	 */
	public Saml2Settings getSamlSettings() {
		return this.samlSettings;
	}

	/**
	 * @return loaded settings, using {@link SettingsBuilder} keys,
	 * 	 stored in insertion order
	 */
	public Map<String, Object> getSettingsMap() {
		// Read-only view rather than a copy, so a later init shows through to callers that keep
		// it.
		return Collections.unmodifiableMap(this.settingsMap);
	}

	/**
	 * @return if true, server will return a {@code logoutResponse} after successfully processing a {@code logoutRequest}
	 */
	public boolean isSendLogoutResponse() {
		return this.configuration.getBooleanProperty(SamlConfiguration.SEND_LOGOUT_RESPONSE_PROPERTY);
	}

	/**
	 * @return url to which response will be sent, ending with '/saml/login' if the configured URL has a single path segment
	 */
	private String getAssertionConsumerUrl() {
		String acsUrl = this.configuration.getProperty(SamlConfiguration.SP_ASSERTION_CONSUMER_URL_PROPERTY, null);
		if (acsUrl != null && acsUrl.matches("^https?://[^/]*/[^/]*$")) {
			acsUrl += LOGIN_PATH;
		}
		return acsUrl;
	}

	/**
	 * @return url where logout response will be sent, ending with '/saml/logout' if the configured URL has a single path segment
	 */
	private String getLogoutUrl() {
		String logoutUrl = this.configuration.getProperty(SamlConfiguration.SP_ASSERTION_CONSUMER_URL_PROPERTY, null);
		if (logoutUrl != null && logoutUrl.matches("^https?://[^/]*/[^/]*$")) {
			logoutUrl += LOGOUT_PATH;
		}
		return logoutUrl;
	}

	/**
	 * Downloads and processes identity provider metadata from given URL.
	 *
	 * @param idpMetadataURLStr identity provider metadata URL
	 * @param idpMetadataEntityID Entity ID of the IdP that we want to connect with, if the metadata contain several entities
	 * @param idpMetadataWantNameId requested NameID format
	 * @param idpMetadataWantAuthnRequestsSigned requested SSO binding
	 * @param idpMetadataAuthnRequestsSignBinding requested SLO binding
	 */
	private Map<String, Object> fetchIdpMetadata(String idpMetadataURLStr, String idpMetadataEntityID, String idpMetadataWantNameId,
			String idpMetadataWantAuthnRequestsSigned, String idpMetadataAuthnRequestsSignBinding) throws Exception {

		final URL idpMetadataUrl = new URL(idpMetadataURLStr);
		final URLConnection urlConnection = idpMetadataUrl.openConnection();
		// The SSL validation property is consulted only for HTTPS connections. Other URL schemes
		// use the connection as opened.
		if (urlConnection instanceof HttpsURLConnection) {
			if (this.configuration.getBooleanProperty(IDP_METADATA_DISABLE_SSL_VALIDATION_PROPERTY)) {
				final HttpsURLConnection httpsURLConnection = (HttpsURLConnection) urlConnection;
				httpsURLConnection.setHostnameVerifier(SslUtils.NON_VALIDATING_HOSTNAME_VERIFIER);
				httpsURLConnection.setSSLSocketFactory(SslUtils.getNonValidatingSslContext().getSocketFactory());
			}
		}

		Document metadataRoot;
		// try-with-resources closes the stream even when parsing fails.
		try (InputStream connectionXMLstream = urlConnection.getInputStream()) {
			metadataRoot = Util.parseXML(new InputSource(connectionXMLstream));
		}

		Map<String, Object> metadataSettings = IdPMetadataParser.parseXML(metadataRoot, idpMetadataEntityID, idpMetadataWantNameId,
				idpMetadataWantAuthnRequestsSigned, idpMetadataAuthnRequestsSignBinding);

		return metadataSettings;
	}

	@Resource
	public void setConfiguration(ServerConfiguration configuration) {
		this.configuration = configuration;
	}
}
