/*
 * Describes one port on a subgraph's interface component: its name, a guiY value kept as a string,
 * and two Boolean flags, keepEdge and required. Each field uses a JSON key of the same name and is
 * optional in the schema. The flags are boxed, so each has three states: true, false, or null when
 * never set. All four fields take part in equality, hashing and the text form.
 */
package com.tordarel.server.api.inspector.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Port of a subgraph interface component
 */
@Schema(name = "InterfaceComponentPort", description = "Port of a subgraph interface component")
public class InterfaceComponentPort {

  private String name;

  /**
   * Stored as a String rather than a number, so equals compares text: "10" and "10.0" count as
   * different ports.
   */
  private String guiY;

  /**
   * Unboxing a null flag, as in if (getKeepEdge()), throws NullPointerException, whereas
   * Boolean.TRUE.equals(getKeepEdge()) treats null as false.
   */
  private Boolean keepEdge;

  private Boolean required;

  public InterfaceComponentPort name(String name) {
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

  public InterfaceComponentPort guiY(String guiY) {
    this.guiY = guiY;
    return this;
  }

  /**
   * Get guiY
   * @return guiY
  */
  @Schema(name = "guiY", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("guiY")
  public String getGuiY() {
    return guiY;
  }

  public void setGuiY(String guiY) {
    this.guiY = guiY;
  }

  public InterfaceComponentPort keepEdge(Boolean keepEdge) {
    this.keepEdge = keepEdge;
    return this;
  }

  /**
   * Get keepEdge
   * @return keepEdge
  */
  @Schema(name = "keepEdge", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("keepEdge")
  public Boolean getKeepEdge() {
    return keepEdge;
  }

  public void setKeepEdge(Boolean keepEdge) {
    this.keepEdge = keepEdge;
  }

  public InterfaceComponentPort required(Boolean required) {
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
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    InterfaceComponentPort interfaceComponentPort = (InterfaceComponentPort) o;
    // A port with required unset and one with required false are unequal, because Objects.equals
    // does not treat null as equal to Boolean.FALSE.
    return Objects.equals(this.name, interfaceComponentPort.name) &&
        Objects.equals(this.guiY, interfaceComponentPort.guiY) &&
        Objects.equals(this.keepEdge, interfaceComponentPort.keepEdge) &&
        Objects.equals(this.required, interfaceComponentPort.required);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, guiY, keepEdge, required);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class InterfaceComponentPort {\n");
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
    sb.append("    guiY: ").append(toIndentedString(guiY)).append("\n");
    sb.append("    keepEdge: ").append(toIndentedString(keepEdge)).append("\n");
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
    return o.toString().replace("\n", "\n    ");
  }
}
