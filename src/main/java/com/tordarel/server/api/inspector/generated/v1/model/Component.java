/*
 * Describes one component as a JSON model, adding lists of input and output ports and an optional
 * subgraph to the phase and parameters held by AbstractComponent. Each field has a fluent method
 * that sets it and returns this, so calls chain. The phase and parameter overrides only narrow the
 * return type to Component, so a chain can go on to the port and subgraph methods. equals,
 * hashCode and toString each combine this class's fields with the superclass versions.
 */
package com.tordarel.server.api.inspector.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Component
 */

@Schema(name = "Component", description = "Component")
public class Component extends AbstractComponent {

  /**
   * Starts as an empty list, so a component built with the no-argument constructor has no ports
   * rather than null; the setters and constructor can still store null.
   */
  @Valid
  private List<@Valid ComponentPort> inputPorts = new ArrayList<>();

  @Valid
  private List<@Valid ComponentPort> outputPorts = new ArrayList<>();

  /**
   * Null by default, and the schema marks it not required.
   */
  private Subgraph subgraph;

  /**
   * Leaves both port lists empty and the subgraph null, so an instance can be created first and
   * filled through setters or fluent methods.
   */
  public Component() {
    super();
  }

  /**
   * Constructor with only required parameters
   */
  public Component(List<@Valid ComponentPort> inputPorts, List<@Valid ComponentPort> outputPorts, String phase, Map<String, String> parameters) {
    super(phase, parameters);
    // Stores the caller's list reference itself, so later changes to that list show up in this
    // component.
    this.inputPorts = inputPorts;
    this.outputPorts = outputPorts;
  }

  public Component inputPorts(List<@Valid ComponentPort> inputPorts) {
    this.inputPorts = inputPorts;
    return this;
  }

  /**
   * Creates the list on first use when it was set to null, so adding an item never meets a null
   * list; for example, after inputPorts(null), addInputPortsItem(p) leaves a one-element list.
   */
  public Component addInputPortsItem(ComponentPort inputPortsItem) {
    if (this.inputPorts == null) {
      this.inputPorts = new ArrayList<>();
    }
    this.inputPorts.add(inputPortsItem);
    return this;
  }

  /**
   * Get inputPorts
   * @return inputPorts
   */
  @Valid 
  @Schema(name = "inputPorts", accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("inputPorts")
  public List<@Valid ComponentPort> getInputPorts() {
    // Returns the live list, so a caller that adds to it changes this component.
    return inputPorts;
  }

  public void setInputPorts(List<@Valid ComponentPort> inputPorts) {
    this.inputPorts = inputPorts;
  }

  public Component outputPorts(List<@Valid ComponentPort> outputPorts) {
    this.outputPorts = outputPorts;
    return this;
  }

  public Component addOutputPortsItem(ComponentPort outputPortsItem) {
    if (this.outputPorts == null) {
      this.outputPorts = new ArrayList<>();
    }
    this.outputPorts.add(outputPortsItem);
    return this;
  }

  /**
   * Get outputPorts
   * @return outputPorts
   */
  @Valid 
  @Schema(name = "outputPorts", accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("outputPorts")
  public List<@Valid ComponentPort> getOutputPorts() {
    return outputPorts;
  }

  public void setOutputPorts(List<@Valid ComponentPort> outputPorts) {
    this.outputPorts = outputPorts;
  }

  public Component subgraph(Subgraph subgraph) {
    this.subgraph = subgraph;
    return this;
  }

  /**
   * Get subgraph
   * @return subgraph
   */
  @Valid 
  @Schema(name = "subgraph", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("subgraph")
  public Subgraph getSubgraph() {
    return subgraph;
  }

  public void setSubgraph(Subgraph subgraph) {
    this.subgraph = subgraph;
  }

  /**
   * Delegates to AbstractComponent and returns this typed as Component, so a chain such as
   * phase("x").subgraph(s) compiles.
   */
  @Override
  public Component phase(String phase) {
    super.phase(phase);
    return this;
  }

  @Override
  public Component parameters(Map<String, String> parameters) {
    super.parameters(parameters);
    return this;
  }

  @Override
  public Component putParametersItem(String key, String parametersItem) {
    super.putParametersItem(key, parametersItem);
    return this;
  }


  /**
   * The getClass comparison means an instance of any subclass never equals a plain Component, even
   * with the same field values; super.equals then adds whatever the superclass compares.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Component component = (Component) o;
    return Objects.equals(this.inputPorts, component.inputPorts) &&
        Objects.equals(this.outputPorts, component.outputPorts) &&
        Objects.equals(this.subgraph, component.subgraph) &&
        super.equals(o);
  }

  @Override
  public int hashCode() {
    // Folds super.hashCode() in as one more value, matching equals, which also defers to the
    // superclass.
    return Objects.hash(inputPorts, outputPorts, subgraph, super.hashCode());
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class Component {\n");
    // Nests the superclass output, indenting its later lines to match this block.
    sb.append("    ").append(toIndentedString(super.toString())).append("\n");
    sb.append("    inputPorts: ").append(toIndentedString(inputPorts)).append("\n");
    sb.append("    outputPorts: ").append(toIndentedString(outputPorts)).append("\n");
    sb.append("    subgraph: ").append(toIndentedString(subgraph)).append("\n");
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
    // Indents each line after the first by four spaces; for example "a\nb" becomes "a\n    b".
    return o.toString().replace("\n", "\n    ");
  }

}
