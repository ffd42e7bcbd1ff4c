/*
 * Pairs a connection id with whether that connection is authorized, as a two-field object mapped
 * by Jackson through its property names. Fluent setters return this for chaining, and equals,
 * hashCode and toString use both fields.
 */
package com.tordarel.server.api.inspector.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Status of an OAuth2 connection
 */
@Schema(name = "OAuth2ConnectionStatus", description = "Status of an OAuth2 connection")
public class OAuth2ConnectionStatus {

  private String connectionId;

  /**
   * Boxed Boolean with three states, null when never set, true and false; unboxing it into a
   * boolean throws NullPointerException on null.
   */
  private Boolean authorized;

  public OAuth2ConnectionStatus connectionId(String connectionId) {
    this.connectionId = connectionId;
    return this;
  }

  /**
   * Get connectionId
   * @return connectionId
  */
  @Schema(name = "connectionId", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("connectionId")
  public String getConnectionId() {
    return connectionId;
  }

  public void setConnectionId(String connectionId) {
    this.connectionId = connectionId;
  }

  public OAuth2ConnectionStatus authorized(Boolean authorized) {
    this.authorized = authorized;
    return this;
  }

  /**
   * Get authorized
   * @return authorized
  */
  @Schema(name = "authorized", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("authorized")
  public Boolean getAuthorized() {
    // Returns null, not false, when authorized was never set.
    return authorized;
  }

  public void setAuthorized(Boolean authorized) {
    this.authorized = authorized;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    OAuth2ConnectionStatus oAuth2ConnectionStatus = (OAuth2ConnectionStatus) o;
    // A null authorized equals only another null, so an unset status is unequal to one marked
    // false.
    return Objects.equals(this.connectionId, oAuth2ConnectionStatus.connectionId) &&
        Objects.equals(this.authorized, oAuth2ConnectionStatus.authorized);
  }

  @Override
  public int hashCode() {
    // Same two fields as equals, so equal statuses hash alike.
    return Objects.hash(connectionId, authorized);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class OAuth2ConnectionStatus {\n");
    sb.append("    connectionId: ").append(toIndentedString(connectionId)).append("\n");
    sb.append("    authorized: ").append(toIndentedString(authorized)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    if (o == null) {
      return "null";
    }
    // Gives null as the text null; a multi-line value gets four spaces after each newline.
    return o.toString().replace("\n", "\n    ");
  }
}
