/*
 * Names one end of an edge by the id of the component it attaches to and the number of the port on
 * that component, under the JSON keys "componentId" and "number", both optional. Equality needs
 * both to match, so the same port number on two components gives two distinct ends.
 */
package com.tordarel.server.api.inspector.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * End of an edge
 */
@Schema(name = "EdgePort", description = "End of an edge")
public class EdgePort {

  private String componentId;

  /**
   * Boxed, so an end whose number was never set reads back as null and not 0.
   */
  private Integer number;

  public EdgePort componentId(String componentId) {
    this.componentId = componentId;
    return this;
  }

  /**
   * Get componentId
   * @return componentId
  */
  @Schema(name = "componentId", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("componentId")
  public String getComponentId() {
    return componentId;
  }

  public void setComponentId(String componentId) {
    this.componentId = componentId;
  }

  public EdgePort number(Integer number) {
    this.number = number;
    return this;
  }

  /**
   * Get number
   * @return number
  */
  @Schema(name = "number", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("number")
  public Integer getNumber() {
    return number;
  }

  public void setNumber(Integer number) {
    this.number = number;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    EdgePort edgePort = (EdgePort) o;
    return Objects.equals(this.componentId, edgePort.componentId) &&
        Objects.equals(this.number, edgePort.number);
  }

  @Override
  public int hashCode() {
    // A number of 0 and a null number hash the same, because Objects.hash counts null as 0 and
    // Integer 0 also hashes to 0; equals still tells the two apart.
    return Objects.hash(componentId, number);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class EdgePort {\n");
    sb.append("    componentId: ").append(toIndentedString(componentId)).append("\n");
    sb.append("    number: ").append(toIndentedString(number)).append("\n");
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
