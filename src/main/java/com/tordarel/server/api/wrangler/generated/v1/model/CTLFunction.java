/*
 * Holds the description of one CTL function for JSON exchange: its name, a description text, a
 * return type name and an ordered list of parameters, each a CTLFunctionParameter. Fields are set
 * either through the fluent methods, which return this so calls can be chained, or through the
 * plain setters. Jackson maps each field through the getter that carries its @JsonProperty name.
 * equals, hashCode and toString each use the same four fields, so a new field has to be added to
 * all three to keep them consistent.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.validation.Valid;

/**
 * CTL function
 */
@Schema(name = "CTLFunction", description = "CTL function")
public class CTLFunction {

  private String name;

  private String description;

  private String returnType;

  @Valid
  private List<CTLFunctionParameter> parameters;

  public CTLFunction name(String name) {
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

  public CTLFunction description(String description) {
    this.description = description;
    return this;
  }

  /**
   * Get description
   * @return description
  */
  @Schema(name = "description", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("description")
  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public CTLFunction returnType(String returnType) {
    this.returnType = returnType;
    return this;
  }

  /**
   * Get returnType
   * @return returnType
  */
  @Schema(name = "returnType", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("returnType")
  public String getReturnType() {
    return returnType;
  }

  public void setReturnType(String returnType) {
    this.returnType = returnType;
  }

  /**
   * Keeps the caller's list itself rather than a copy, so later changes the caller makes to that
   * list show up here; passing null clears the parameters.
   */
  public CTLFunction parameters(List<CTLFunctionParameter> parameters) {
    this.parameters = parameters;
    return this;
  }

  /**
   * Creates an ArrayList on first use, so items can be added to a function whose list was never
   * set; if an unmodifiable list was set earlier, add throws UnsupportedOperationException.
   */
  public CTLFunction addParametersItem(CTLFunctionParameter parametersItem) {
    if (this.parameters == null) {
      this.parameters = new ArrayList<>();
    }
    this.parameters.add(parametersItem);
    return this;
  }

  /**
   * Get parameters
   * @return parameters
  */
  @Valid 
  @Schema(name = "parameters", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("parameters")
  public List<CTLFunctionParameter> getParameters() {
    return parameters;
  }

  public void setParameters(List<CTLFunctionParameter> parameters) {
    this.parameters = parameters;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CTLFunction cTLFunction = (CTLFunction) o;
    // Objects.equals treats two nulls as equal, and list equality compares elements in order, so
    // the same parameters in a different order make two functions unequal.
    return Objects.equals(this.name, cTLFunction.name) &&
        Objects.equals(this.description, cTLFunction.description) &&
        Objects.equals(this.returnType, cTLFunction.returnType) &&
        Objects.equals(this.parameters, cTLFunction.parameters);
  }

  @Override
  public int hashCode() {
    // Hashes the same fields that equals compares, so equal functions always get equal hash codes.
    return Objects.hash(name, description, returnType, parameters);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class CTLFunction {\n");
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
    sb.append("    description: ").append(toIndentedString(description)).append("\n");
    sb.append("    returnType: ").append(toIndentedString(returnType)).append("\n");
    // A list prints as "[a, b]", and each element's own multi-line toString is then indented by
    // toIndentedString.
    sb.append("    parameters: ").append(toIndentedString(parameters)).append("\n");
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
    // Indents every line after the first by four spaces, so a parameter printing "class
    // CTLFunctionParameter {\n    name: x\n}" appears under parameters as "class
    // CTLFunctionParameter {\n        name: x\n    }".
    return o.toString().replace("\n", "\n    ");
  }
}
