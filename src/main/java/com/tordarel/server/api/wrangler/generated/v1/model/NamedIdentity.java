/*
 * Identifies a named resource by four strings, the JSON properties "@self", "@type", "id" and
 * "name", held in a mutable bean with setters and chainable fluent methods. The getters'
 * @JsonProperty names map the Java names atSelf and atType to the "@"-prefixed JSON keys. equals,
 * hashCode and toString all use the four fields.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Identity of a named resource
 */
@Schema(name = "NamedIdentity", description = "Identity of a named resource")
public class NamedIdentity {

  private String atSelf;

  private String atType;

  private String id;

  private String name;

  /**
   * Returns this so that setters chain. None of the setters check the value, so null or empty
   * strings are stored as given.
   */
  public NamedIdentity atSelf(String atSelf) {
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

  public NamedIdentity atType(String atType) {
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

  public NamedIdentity id(String id) {
    this.id = id;
    return this;
  }

  /**
   * Get id
   * @return id
  */
  @Schema(name = "id", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("id")
  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public NamedIdentity name(String name) {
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

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Exact-class check. After it, two identities are equal only when all four strings match,
    // including case, with nulls in the same places.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    NamedIdentity namedIdentity = (NamedIdentity) o;
    return Objects.equals(this.atSelf, namedIdentity.atSelf) &&
        Objects.equals(this.atType, namedIdentity.atType) &&
        Objects.equals(this.id, namedIdentity.id) &&
        Objects.equals(this.name, namedIdentity.name);
  }

  @Override
  public int hashCode() {
    return Objects.hash(atSelf, atType, id, name);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class NamedIdentity {\n");
    // Prints the Java names atSelf and atType rather than the JSON keys, so this text differs from
    // the serialized form.
    sb.append("    atSelf: ").append(toIndentedString(atSelf)).append("\n");
    sb.append("    atType: ").append(toIndentedString(atType)).append("\n");
    sb.append("    id: ").append(toIndentedString(id)).append("\n");
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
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
    return o.toString().replace("\n", "\n    ");
  }
}
