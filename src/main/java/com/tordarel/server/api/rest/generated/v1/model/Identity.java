/*
 * Pairs a "@self" link with a "@type" string for a resource, mapped to JSON by Jackson. Both are
 * optional. Each can be set with a chaining method or a setter. Two instances are equal when both
 * strings match, with null matching only null.
 */
package com.tordarel.server.api.rest.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Self link and type of a resource
 */
@Schema(name = "Identity", description = "Self link and type of a resource")
public class Identity {

  private String atSelf;

  private String atType;

  public Identity atSelf(String atSelf) {
    this.atSelf = atSelf;
    return this;
  }

  /**
   * Get atSelf
   * @return atSelf
  */
  @Schema(name = "@self", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("@self")
  public String getAtSelf() {
    return atSelf;
  }

  public void setAtSelf(String atSelf) {
    this.atSelf = atSelf;
  }

  public Identity atType(String atType) {
    this.atType = atType;
    return this;
  }

  /**
   * Get atType
   * @return atType
  */
  @Schema(name = "@type", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("@type")
  public String getAtType() {
    return atType;
  }

  public void setAtType(String atType) {
    this.atType = atType;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Exact class match is required, so a subclass instance is never equal to a plain Identity.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Identity identity = (Identity) o;
    // Both fields must match. For example, the same "@self" with a different "@type" gives false.
    return Objects.equals(this.atSelf, identity.atSelf) &&
        Objects.equals(this.atType, identity.atType);
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields that equals uses.
    return Objects.hash(atSelf, atType);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class Identity {\n");
    sb.append("    atSelf: ").append(toIndentedString(atSelf)).append("\n");
    sb.append("    atType: ").append(toIndentedString(atType)).append("\n");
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
    // A single-line value comes back unchanged, because there is no newline to indent.
    return o.toString().replace("\n", "\n    ");
  }
}
