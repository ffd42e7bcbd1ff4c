/*
 * Represents an input or output interface of a subgraph: a list of ports added to the phase and
 * parameters it inherits. It overrides the three fluent setters of AbstractComponent only to
 * narrow their return type, so a chain such as new InterfaceComponent().phase(p).addPortsItem(x)
 * compiles. equals, hashCode and toString handle ports here and call the parent for the shared
 * fields.
 */
package com.tordarel.server.api.inspector.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Input or output interface component of a subgraph
 */
@Schema(name = "InterfaceComponent", description = "Input or output interface component of a subgraph")
public class InterfaceComponent extends AbstractComponent {

  @Valid
  private List<InterfaceComponentPort> ports;

  public InterfaceComponent() {
    super();
  }

  /**
   * Constructor with only required parameters
   */
  public InterfaceComponent(String phase, Map<String, String> parameters) {
    super(phase, parameters);
  }

  public InterfaceComponent ports(List<InterfaceComponentPort> ports) {
    this.ports = ports;
    return this;
  }

  /**
   * Creates the list on the first add, because ports starts null even though the inherited
   * parameters starts as an empty map.
   */
  public InterfaceComponent addPortsItem(InterfaceComponentPort portsItem) {
    if (this.ports == null) {
      this.ports = new ArrayList<>();
    }
    this.ports.add(portsItem);
    return this;
  }

  /**
   * Get ports
   * @return ports
  */
  @Valid 
  @Schema(name = "ports", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("ports")
  public List<InterfaceComponentPort> getPorts() {
    return ports;
  }

  public void setPorts(List<InterfaceComponentPort> ports) {
    this.ports = ports;
  }

  @Override
  public InterfaceComponent phase(String phase) {
    super.phase(phase);
    return this;
  }

  @Override
  public InterfaceComponent parameters(Map<String, String> parameters) {
    super.parameters(parameters);
    return this;
  }

  @Override
  public InterfaceComponent putParametersItem(String key, String parametersItem) {
    super.putParametersItem(key, parametersItem);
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
    InterfaceComponent interfaceComponent = (InterfaceComponent) o;
    // super.equals repeats the class check and then compares phase and parameters, so all three
    // fields must match.
    return Objects.equals(this.ports, interfaceComponent.ports) &&
        super.equals(o);
  }

  @Override
  public int hashCode() {
    // Feeds the parent's hash in as one value next to ports, so phase, parameters and ports all
    // contribute to the result.
    return Objects.hash(ports, super.hashCode());
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class InterfaceComponent {\n");
    // The parent's text is nested as a block, so each of its lines after the first gets four more
    // spaces of indent.
    sb.append("    ").append(toIndentedString(super.toString())).append("\n");
    sb.append("    ports: ").append(toIndentedString(ports)).append("\n");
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
