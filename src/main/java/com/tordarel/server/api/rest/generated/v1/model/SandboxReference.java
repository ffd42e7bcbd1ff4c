/*
 * Extends Reference with a code and a name. It overrides the inherited atSelf and atType chaining
 * methods to return SandboxReference, so a chain like new SandboxReference().atSelf(s).code(c)
 * compiles without a cast. equals, hashCode and toString each combine the two local fields with
 * the result from Reference.
 */
package com.tordarel.server.api.rest.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Reference to a sandbox
 */
@Schema(name = "SandboxReference", description = "Reference to a sandbox")
public class SandboxReference extends Reference {

  private String code;

  private String name;

  public SandboxReference code(String code) {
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

  public SandboxReference name(String name) {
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
  public SandboxReference atSelf(String atSelf) {
    // Storage is left to Reference; this override only narrows the return type.
    super.atSelf(atSelf);
    return this;
  }

  @Override
  public SandboxReference atType(String atType) {
    super.atType(atType);
    return this;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SandboxReference sandboxReference = (SandboxReference) o;
    // The local fields are compared first. Because && stops at the first mismatch, super.equals
    // runs only when code and name match.
    return Objects.equals(this.code, sandboxReference.code) &&
        Objects.equals(this.name, sandboxReference.name) &&
        super.equals(o);
  }

  @Override
  public int hashCode() {
    // Folding super.hashCode() in as one element keeps the hash in step with an equals that
    // includes the parent's state.
    return Objects.hash(code, name, super.hashCode());
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class SandboxReference {\n");
    // The parent's whole toString text is embedded, indented, as the first line of the body.
    sb.append("    ").append(toIndentedString(super.toString())).append("\n");
    sb.append("    code: ").append(toIndentedString(code)).append("\n");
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
