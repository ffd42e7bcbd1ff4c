/*
 * Links a numbered port of a component to an edge by the edge's string id, as the "number" and
 * "edgeId" JSON fields, both optional. The number is a boxed Integer, so an absent value stays
 * null rather than becoming zero. Equality, hashing and printing use both fields.
 */
package com.tordarel.server.api.inspector.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Port of a component
 */
@Schema(name = "ComponentPort", description = "Port of a component")
public class ComponentPort {

  private Integer number;

  private String edgeId;

  public ComponentPort number(Integer number) {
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

  public ComponentPort edgeId(String edgeId) {
    this.edgeId = edgeId;
    return this;
  }

  /**
   * Get edgeId
   * @return edgeId
  */
  @Schema(name = "edgeId", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("edgeId")
  public String getEdgeId() {
    return edgeId;
  }

  public void setEdgeId(String edgeId) {
    this.edgeId = edgeId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ComponentPort componentPort = (ComponentPort) o;
    // Objects.equals treats two nulls as equal, so two ports with neither field set compare equal
    // and hash alike.
    return Objects.equals(this.number, componentPort.number) &&
        Objects.equals(this.edgeId, componentPort.edgeId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(number, edgeId);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ComponentPort {\n");
    sb.append("    number: ").append(toIndentedString(number)).append("\n");
    sb.append("    edgeId: ").append(toIndentedString(edgeId)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // Example: a port with number 2 and no edge prints "number: 2" and "edgeId: null", each on its
    // own line.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
