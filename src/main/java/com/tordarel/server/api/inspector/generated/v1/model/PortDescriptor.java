/*
 * Describes a port as a JSON model with a name, a label, a required flag and a PortTypeEnum kind,
 * which Jackson writes as its string value, such as "multiplePort". Each field has a fluent method
 * for chaining, a getter that carries its JSON name and a plain setter. All four fields are
 * optional and stay null until set. equals, hashCode and toString cover all four.
 */
package com.tordarel.server.api.inspector.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Port of a component type
 */
@Schema(name = "PortDescriptor", description = "Port of a component type")
public class PortDescriptor {

  private String name;

  private PortTypeEnum portType;

  private String label;

  /**
   * Boxed, so a missing flag stays null rather than false; unboxing it while null throws a
   * NullPointerException.
   */
  private Boolean required;

  public PortDescriptor name(String name) {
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

  /**
   * Passing null clears the kind; toString then prints "null" for it.
   */
  public PortDescriptor portType(PortTypeEnum portType) {
    this.portType = portType;
    return this;
  }

  /**
   * Get portType
   * @return portType
  */
  @Schema(name = "portType", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("portType")
  public PortTypeEnum getPortType() {
    return portType;
  }

  public void setPortType(PortTypeEnum portType) {
    this.portType = portType;
  }

  public PortDescriptor label(String label) {
    this.label = label;
    return this;
  }

  /**
   * Get label
   * @return label
  */
  @Schema(name = "label", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("label")
  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public PortDescriptor required(Boolean required) {
    this.required = required;
    return this;
  }

  /**
   * Get required
   * @return required
  */
  @Schema(name = "required", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("required")
  public Boolean getRequired() {
    return required;
  }

  public void setRequired(Boolean required) {
    this.required = required;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // getClass() rather than instanceof, so only exact PortDescriptor instances can be equal.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    PortDescriptor portDescriptor = (PortDescriptor) o;
    // Objects.equals treats two null fields as equal, so two empty descriptors are equal and share
    // a hash code.
    return Objects.equals(this.name, portDescriptor.name) &&
        Objects.equals(this.portType, portDescriptor.portType) &&
        Objects.equals(this.label, portDescriptor.label) &&
        Objects.equals(this.required, portDescriptor.required);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, portType, label, required);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class PortDescriptor {\n");
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
    sb.append("    portType: ").append(toIndentedString(portType)).append("\n");
    sb.append("    label: ").append(toIndentedString(label)).append("\n");
    sb.append("    required: ").append(toIndentedString(required)).append("\n");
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
    // Indents each line after the first by four spaces so a multi-line value nests under its
    // field; for example "a\nb" becomes "a\n    b".
    return o.toString().replace("\n", "\n    ");
  }
}
