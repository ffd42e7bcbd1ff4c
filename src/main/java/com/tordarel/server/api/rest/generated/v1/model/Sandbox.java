/*
 * Holds one sandbox as it moves to and from JSON. Jackson maps each getter to the key in its
 * @JsonProperty, including "@self", "@type" and "@links", which are not legal Java names, and
 * @Schema describes every key as optional. Callers fill an instance with the setters or with the
 * same-named chaining methods, each of which assigns one field and returns this. Every field
 * starts null and stays null until set, so readers must handle a missing value for any of them.
 * equals, hashCode and toString all use the same eight fields.
 */
package com.tordarel.server.api.rest.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

import javax.validation.Valid;

/**
 * Sandbox
 */
@Schema(name = "Sandbox", description = "Sandbox")
public class Sandbox {

  private String atSelf;

  private String atType;

  private SandboxLinks atLinks;

  private String code;

  private String name;

  /**
   * Enum-typed, so a JSON string outside SandboxType's values is rejected by SandboxType.fromValue
   * while reading instead of being stored here.
   */
  private SandboxType type;

  private String rootPath;

  /**
   * Boxed Boolean gives three states: null, true and false. Unboxing a null here into a boolean
   * throws NullPointerException.
   */
  private Boolean suspended;

  /**
   * Chaining form of setAtSelf; returning this lets calls chain, e.g. new
   * Sandbox().code(c).name(n).
   */
  public Sandbox atSelf(String atSelf) {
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

  public Sandbox atType(String atType) {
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

  public Sandbox atLinks(SandboxLinks atLinks) {
    this.atLinks = atLinks;
    return this;
  }

  /**
   * Get atLinks
   * @return atLinks
  */
  @Valid 
  @Schema(name = "@links", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("@links")
  public SandboxLinks getAtLinks() {
    return atLinks;
  }

  public void setAtLinks(SandboxLinks atLinks) {
    this.atLinks = atLinks;
  }

  public Sandbox code(String code) {
    this.code = code;
    return this;
  }

  /**
   * Get code
   * @return code
  */
  @Schema(name = "code", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("code")
  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public Sandbox name(String name) {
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

  public Sandbox type(SandboxType type) {
    this.type = type;
    return this;
  }

  /**
   * Get type
   * @return type
  */
  @Valid 
  @Schema(name = "type", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("type")
  public SandboxType getType() {
    return type;
  }

  public void setType(SandboxType type) {
    this.type = type;
  }

  public Sandbox rootPath(String rootPath) {
    this.rootPath = rootPath;
    return this;
  }

  /**
   * Get rootPath
   * @return rootPath
  */
  @Schema(name = "rootPath", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("rootPath")
  public String getRootPath() {
    return rootPath;
  }

  public void setRootPath(String rootPath) {
    this.rootPath = rootPath;
  }

  public Sandbox suspended(Boolean suspended) {
    this.suspended = suspended;
    return this;
  }

  /**
   * Get suspended
   * @return suspended
  */
  @Schema(name = "suspended", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("suspended")
  public Boolean getSuspended() {
    return suspended;
  }

  public void setSuspended(Boolean suspended) {
    this.suspended = suspended;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass instead of using instanceof means a subclass instance never equals a
    // plain Sandbox, which keeps equals symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Sandbox sandbox = (Sandbox) o;
    // Objects.equals treats two nulls as equal, so two fresh instances with nothing set compare
    // equal.
    return Objects.equals(this.atSelf, sandbox.atSelf) &&
        Objects.equals(this.atType, sandbox.atType) &&
        Objects.equals(this.atLinks, sandbox.atLinks) &&
        Objects.equals(this.code, sandbox.code) &&
        Objects.equals(this.name, sandbox.name) &&
        Objects.equals(this.type, sandbox.type) &&
        Objects.equals(this.rootPath, sandbox.rootPath) &&
        Objects.equals(this.suspended, sandbox.suspended);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields that equals compares, so equal objects give equal hashes. Changing
    // a field after the object is used as a HashMap key or HashSet entry makes it unfindable.
    return Objects.hash(atSelf, atType, atLinks, code, name, type, rootPath, suspended);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class Sandbox {\n");
    // Each value goes through toIndentedString so that a nested object's multi-line text stays
    // indented under its label.
    sb.append("    atSelf: ").append(toIndentedString(atSelf)).append("\n");
    sb.append("    atType: ").append(toIndentedString(atType)).append("\n");
    sb.append("    atLinks: ").append(toIndentedString(atLinks)).append("\n");
    sb.append("    code: ").append(toIndentedString(code)).append("\n");
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
    sb.append("    type: ").append(toIndentedString(type)).append("\n");
    sb.append("    rootPath: ").append(toIndentedString(rootPath)).append("\n");
    sb.append("    suspended: ").append(toIndentedString(suspended)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // A null field prints as the word null instead of throwing.
    if (o == null) {
      return "null";
    }
    // Worked example: a nested value printing "class SandboxLinks {\n    zip: z\n}" becomes "class
    // SandboxLinks {\n        zip: z\n    }". Its inner lines move one level deeper, and the first
    // line is left alone because it follows the label.
    return o.toString().replace("\n", "\n    ");
  }
}
