/*
 * Carries the settings of one OAuth2 connection attached to a library: where it is stored, its
 * name and type, the provider and client identity, the secret, the scopes, three addresses and two
 * optional flags. All thirteen fields are optional strings or Booleans that Jackson maps through
 * the annotated getters, and Library holds a list of these objects under "connections". Values are
 * set with plain setters or with chaining methods that return this. equals, hashCode and toString
 * each cover all thirteen fields.
 */
package com.tordarel.server.api.rest.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * OAuth2 connection of a library
 */
@Schema(name = "LibraryOAuth2Connection", description = "OAuth2 connection of a library")
public class LibraryOAuth2Connection {

  /**
   * Stored as a plain path string; nothing in this class opens or checks the file.
   */
  private String connectionFilePath;

  private String name;

  /**
   * type and provider are free text, not enums, so any string, including an unknown one, is
   * accepted and kept.
   */
  private String type;

  private String provider;

  private String clientId;

  private String tenantId;

  private String clientSecret;

  /**
   * All scopes sit in one string; this class does not split it, so how several scopes are
   * separated is left to the code that reads it.
   */
  private String scopes;

  /**
   * The three address fields are held as strings and never parsed here, so a malformed URL is
   * stored without error.
   */
  private String redirectUrl;

  private String authorizationServerUrl;

  private String tokenServerUrl;

  /**
   * Both flags are Boolean wrappers: null means unset, which is distinct from false, and unboxing
   * a null throws NullPointerException.
   */
  private Boolean alwaysPromptConsent;

  private Boolean usePKCE;

  /**
   * This chaining setter lets, e.g., new LibraryOAuth2Connection().name("n").usePKCE(true) set two
   * fields and return the same object.
   */
  public LibraryOAuth2Connection connectionFilePath(String connectionFilePath) {
    this.connectionFilePath = connectionFilePath;
    return this;
  }

  /**
   * Get connectionFilePath
   * @return connectionFilePath
  */
  @Schema(name = "connectionFilePath", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("connectionFilePath")
  public String getConnectionFilePath() {
    return connectionFilePath;
  }

  /**
   * The plain setter is the form frameworks call; unlike the chaining form, it returns nothing.
   */
  public void setConnectionFilePath(String connectionFilePath) {
    this.connectionFilePath = connectionFilePath;
  }

  public LibraryOAuth2Connection name(String name) {
    this.name = name;
    return this;
  }

  /**
   * Get name
   * @return name
  */
  @Schema(name = "name", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("name")
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * The value is stored as given, so any casing of a type name is kept verbatim and compared
   * case-sensitively in equals.
   */
  public LibraryOAuth2Connection type(String type) {
    this.type = type;
    return this;
  }

  /**
   * Get type
   * @return type
  */
  @Schema(name = "type", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("type")
  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public LibraryOAuth2Connection provider(String provider) {
    this.provider = provider;
    return this;
  }

  /**
   * Get provider
   * @return provider
  */
  @Schema(name = "provider", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("provider")
  public String getProvider() {
    return provider;
  }

  public void setProvider(String provider) {
    this.provider = provider;
  }

  /**
   * clientId and tenantId are opaque strings; nothing here checks their format or that a tenant
   * belongs with a client.
   */
  public LibraryOAuth2Connection clientId(String clientId) {
    this.clientId = clientId;
    return this;
  }

  /**
   * Get clientId
   * @return clientId
  */
  @Schema(name = "clientId", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("clientId")
  public String getClientId() {
    return clientId;
  }

  public void setClientId(String clientId) {
    this.clientId = clientId;
  }

  public LibraryOAuth2Connection tenantId(String tenantId) {
    this.tenantId = tenantId;
    return this;
  }

  /**
   * Get tenantId
   * @return tenantId
  */
  @Schema(name = "tenantId", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("tenantId")
  public String getTenantId() {
    return tenantId;
  }

  public void setTenantId(String tenantId) {
    this.tenantId = tenantId;
  }

  public LibraryOAuth2Connection clientSecret(String clientSecret) {
    this.clientSecret = clientSecret;
    return this;
  }

  /**
   * Get clientSecret
   * @return clientSecret
  */
  @Schema(name = "clientSecret", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("clientSecret")
  public String getClientSecret() {
    return clientSecret;
  }

  public void setClientSecret(String clientSecret) {
    this.clientSecret = clientSecret;
  }

  public LibraryOAuth2Connection scopes(String scopes) {
    this.scopes = scopes;
    return this;
  }

  /**
   * Get scopes
   * @return scopes
  */
  @Schema(name = "scopes", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("scopes")
  public String getScopes() {
    return scopes;
  }

  public void setScopes(String scopes) {
    this.scopes = scopes;
  }

  public LibraryOAuth2Connection redirectUrl(String redirectUrl) {
    this.redirectUrl = redirectUrl;
    return this;
  }

  /**
   * Get redirectUrl
   * @return redirectUrl
  */
  @Schema(name = "redirectUrl", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("redirectUrl")
  public String getRedirectUrl() {
    return redirectUrl;
  }

  public void setRedirectUrl(String redirectUrl) {
    this.redirectUrl = redirectUrl;
  }

  public LibraryOAuth2Connection authorizationServerUrl(String authorizationServerUrl) {
    this.authorizationServerUrl = authorizationServerUrl;
    return this;
  }

  /**
   * Get authorizationServerUrl
   * @return authorizationServerUrl
  */
  @Schema(name = "authorizationServerUrl", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("authorizationServerUrl")
  public String getAuthorizationServerUrl() {
    return authorizationServerUrl;
  }

  public void setAuthorizationServerUrl(String authorizationServerUrl) {
    this.authorizationServerUrl = authorizationServerUrl;
  }

  public LibraryOAuth2Connection tokenServerUrl(String tokenServerUrl) {
    this.tokenServerUrl = tokenServerUrl;
    return this;
  }

  /**
   * Get tokenServerUrl
   * @return tokenServerUrl
  */
  @Schema(name = "tokenServerUrl", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("tokenServerUrl")
  public String getTokenServerUrl() {
    return tokenServerUrl;
  }

  public void setTokenServerUrl(String tokenServerUrl) {
    this.tokenServerUrl = tokenServerUrl;
  }

  public LibraryOAuth2Connection alwaysPromptConsent(Boolean alwaysPromptConsent) {
    this.alwaysPromptConsent = alwaysPromptConsent;
    return this;
  }

  /**
   * Get alwaysPromptConsent
   * @return alwaysPromptConsent
  */
  @Schema(name = "alwaysPromptConsent", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("alwaysPromptConsent")
  public Boolean getAlwaysPromptConsent() {
    return alwaysPromptConsent;
  }

  public void setAlwaysPromptConsent(Boolean alwaysPromptConsent) {
    this.alwaysPromptConsent = alwaysPromptConsent;
  }

  public LibraryOAuth2Connection usePKCE(Boolean usePKCE) {
    this.usePKCE = usePKCE;
    return this;
  }

  /**
   * Get usePKCE
   * @return usePKCE
  */
  @Schema(name = "usePKCE", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("usePKCE")
  public Boolean getUsePKCE() {
    return usePKCE;
  }

  /**
   * setUsePKCE(null) returns the flag to unset rather than setting it to false.
   */
  public void setUsePKCE(Boolean usePKCE) {
    this.usePKCE = usePKCE;
  }

  @Override
  public boolean equals(Object o) {
    // An object always equals itself, and this shortcut skips the field comparisons.
    if (this == o) {
      return true;
    }
    // Using getClass rather than instanceof means only objects of exactly this class can be equal,
    // so subclasses never match.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LibraryOAuth2Connection libraryOAuth2Connection = (LibraryOAuth2Connection) o;
    // All thirteen fields must match, so two connections that differ only in the secret, or in a
    // null versus false flag, compare unequal.
    return Objects.equals(this.connectionFilePath, libraryOAuth2Connection.connectionFilePath) &&
        Objects.equals(this.name, libraryOAuth2Connection.name) &&
        Objects.equals(this.type, libraryOAuth2Connection.type) &&
        Objects.equals(this.provider, libraryOAuth2Connection.provider) &&
        Objects.equals(this.clientId, libraryOAuth2Connection.clientId) &&
        Objects.equals(this.tenantId, libraryOAuth2Connection.tenantId) &&
        Objects.equals(this.clientSecret, libraryOAuth2Connection.clientSecret) &&
        Objects.equals(this.scopes, libraryOAuth2Connection.scopes) &&
        Objects.equals(this.redirectUrl, libraryOAuth2Connection.redirectUrl) &&
        Objects.equals(this.authorizationServerUrl, libraryOAuth2Connection.authorizationServerUrl) &&
        Objects.equals(this.tokenServerUrl, libraryOAuth2Connection.tokenServerUrl) &&
        Objects.equals(this.alwaysPromptConsent, libraryOAuth2Connection.alwaysPromptConsent) &&
        Objects.equals(this.usePKCE, libraryOAuth2Connection.usePKCE);
  }

  @Override
  public int hashCode() {
    // Objects.hash builds one array of the thirteen values and combines them, so objects that are
    // equal by the rule above always get equal hashes.
    return Objects.hash(connectionFilePath, name, type, provider, clientId, tenantId, clientSecret, scopes, redirectUrl, authorizationServerUrl, tokenServerUrl, alwaysPromptConsent, usePKCE);
  }

  @Override
  public String toString() {
    // Each field goes on its own line in declaration order, with unset fields shown as null,
    // inside "class LibraryOAuth2Connection { ... }".
    StringBuilder sb = new StringBuilder();
    sb.append("class LibraryOAuth2Connection {\n");
    // The label matches the Java field name, which here is also the JSON key, so the output lines
    // read like the JSON fields.
    sb.append("    connectionFilePath: ").append(toIndentedString(connectionFilePath)).append("\n");
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
    sb.append("    type: ").append(toIndentedString(type)).append("\n");
    sb.append("    provider: ").append(toIndentedString(provider)).append("\n");
    sb.append("    clientId: ").append(toIndentedString(clientId)).append("\n");
    sb.append("    tenantId: ").append(toIndentedString(tenantId)).append("\n");
    sb.append("    clientSecret: ").append(toIndentedString(clientSecret)).append("\n");
    sb.append("    scopes: ").append(toIndentedString(scopes)).append("\n");
    sb.append("    redirectUrl: ").append(toIndentedString(redirectUrl)).append("\n");
    sb.append("    authorizationServerUrl: ").append(toIndentedString(authorizationServerUrl)).append("\n");
    sb.append("    tokenServerUrl: ").append(toIndentedString(tokenServerUrl)).append("\n");
    // Boolean values print as true or false and null prints as null, so the three states stay
    // distinct in the output.
    sb.append("    alwaysPromptConsent: ").append(toIndentedString(alwaysPromptConsent)).append("\n");
    sb.append("    usePKCE: ").append(toIndentedString(usePKCE)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // A null field is written as null and never dereferenced, so toString does not throw on unset
    // fields.
    if (o == null) {
      return "null";
    }
    // Only "\n" is replaced, so a lone carriage return passes through unchanged and the text after
    // it is not indented.
    return o.toString().replace("\n", "\n    ");
  }
}
