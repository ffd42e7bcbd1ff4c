/*
 * Holds what job components share: a phase string and a string-to-string parameter map, exposed as
 * the JSON keys "phase" and "parameters", both marked required in the schema. Its fluent setters
 * return this so calls can be chained, and InterfaceComponent overrides them to return its own
 * type. Equality, hashing and the text form use only these two fields. InterfaceComponent folds
 * them into its own results through super calls.
 */
package com.tordarel.server.api.inspector.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Component or interface component of a job
 */
@Schema(name = "AbstractComponent", description = "Component or interface component of a job")
public abstract class AbstractComponent {

  private String phase;

  /**
   * Starts as an empty map so putParametersItem works on a default-built instance; the
   * two-argument constructor and both setters instead store the caller's map reference as given,
   * null included.
   */
  @Valid
  private Map<String, String> parameters = new HashMap<>();

  public AbstractComponent() {
    super();
  }

  /**
   * Constructor with only required parameters
   */
  public AbstractComponent(String phase, Map<String, String> parameters) {
    this.phase = phase;
    this.parameters = parameters;
  }

  public AbstractComponent phase(String phase) {
    this.phase = phase;
    return this;
  }

  /**
   * Get phase
   * @return phase
  */
  @Schema(name = "phase", requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("phase")
  public String getPhase() {
    return phase;
  }

  public void setPhase(String phase) {
    this.phase = phase;
  }

  public AbstractComponent parameters(Map<String, String> parameters) {
    this.parameters = parameters;
    return this;
  }

  public AbstractComponent putParametersItem(String key, String parametersItem) {
    // Recreates the map if a constructor or setter left it null, so the first put does not throw.
    if (this.parameters == null) {
      this.parameters = new HashMap<>();
    }
    this.parameters.put(key, parametersItem);
    return this;
  }

  /**
   * Get parameters
   * @return parameters
  */
  @Valid 
  @Schema(name = "parameters", requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("parameters")
  public Map<String, String> getParameters() {
    return parameters;
  }

  public void setParameters(Map<String, String> parameters) {
    this.parameters = parameters;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Requires an exact class match, so an InterfaceComponent never equals an instance of another
    // subclass that holds the same phase and parameters.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    AbstractComponent abstractComponent = (AbstractComponent) o;
    return Objects.equals(this.phase, abstractComponent.phase) &&
        Objects.equals(this.parameters, abstractComponent.parameters);
  }

  @Override
  public int hashCode() {
    return Objects.hash(phase, parameters);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class AbstractComponent {\n");
    sb.append("    phase: ").append(toIndentedString(phase)).append("\n");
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
    return o.toString().replace("\n", "\n    ");
  }
}
