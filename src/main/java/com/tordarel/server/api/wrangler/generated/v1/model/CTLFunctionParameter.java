/*
 * Holds one parameter of a CTL function: its name and its type, both as plain strings. The fluent
 * setters return this so they can be chained. equals, hashCode and toString all use both fields,
 * which lets CTLFunction compare and print its parameter list element by element.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Parameter of a CTL function
 */
@Schema(name = "CTLFunctionParameter", description = "Parameter of a CTL function")
public class CTLFunctionParameter {

  private String name;

  private String type;

  public CTLFunctionParameter name(String name) {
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

  public CTLFunctionParameter type(String type) {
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

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CTLFunctionParameter cTLFunctionParameter = (CTLFunctionParameter) o;
    // Two parameters are equal only when both name and type match; a null in the same field on
    // both sides counts as a match.
    return Objects.equals(this.name, cTLFunctionParameter.name) &&
        Objects.equals(this.type, cTLFunctionParameter.type);
  }

  @Override
  public int hashCode() {
    // Built from the same two fields as equals, so equal parameters always hash alike.
    return Objects.hash(name, type);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class CTLFunctionParameter {\n");
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
    sb.append("    type: ").append(toIndentedString(type)).append("\n");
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
    // Only text after a line break is indented, so a single-line value such as "int" is printed
    // unchanged.
    return o.toString().replace("\n", "\n    ");
  }
}
