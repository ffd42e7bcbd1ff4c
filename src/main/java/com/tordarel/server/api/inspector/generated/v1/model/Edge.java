/*
 * Models one edge for JSON: an ID, an optional type, a metadata ID, optional bend points and two
 * EdgePort ends, input and output. Every field has a fluent setter returning this, a plain setter,
 * and a getter carrying the JSON name and schema rules. Bean validation reads the @NotNull and
 * @Valid marks on the input and output getters. equals and hashCode use all six fields, and
 * toString prints them in a nested, indented block.
 */
package com.tordarel.server.api.inspector.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

/**
 * Metadata
 */

@Schema(name = "Edge", description = "Metadata")
public class Edge {

  private String id;

  private String edgeType;

  private String metadataId;

  /**
   * Unlike the port lists in Component, this starts as null, so getBendpoints() returns null until
   * a list is set or an item added.
   */
  @Valid
  private List<@Valid EdgeBendPoint> bendpoints;

  private EdgePort input;

  private EdgePort output;

  public Edge() {
    super();
  }

  /**
   * Constructor with only required parameters
   */
  public Edge(String id, String metadataId, EdgePort input, EdgePort output) {
    // Fills the four required fields, while edgeType and bendpoints stay null.
    this.id = id;
    this.metadataId = metadataId;
    this.input = input;
    this.output = output;
  }

  public Edge id(String id) {
    this.id = id;
    return this;
  }

  /**
   * Get id
   * @return id
   */
  @Schema(name = "id", accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("id")
  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public Edge edgeType(String edgeType) {
    this.edgeType = edgeType;
    return this;
  }

  /**
   * Get edgeType
   * @return edgeType
   */
  @Schema(name = "edgeType", accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("edgeType")
  public String getEdgeType() {
    return edgeType;
  }

  public void setEdgeType(String edgeType) {
    this.edgeType = edgeType;
  }

  public Edge metadataId(String metadataId) {
    this.metadataId = metadataId;
    return this;
  }

  /**
   * Get metadataId
   * @return metadataId
   */
  @Schema(name = "metadataId", accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("metadataId")
  public String getMetadataId() {
    return metadataId;
  }

  public void setMetadataId(String metadataId) {
    this.metadataId = metadataId;
  }

  /**
   * Keeps the caller's list reference, so later changes to that list show up in this edge.
   */
  public Edge bendpoints(List<@Valid EdgeBendPoint> bendpoints) {
    this.bendpoints = bendpoints;
    return this;
  }

  /**
   * Creates the list lazily on the first added item, so addBendpointsItem(b) on a fresh edge gives
   * a one-element list.
   */
  public Edge addBendpointsItem(EdgeBendPoint bendpointsItem) {
    if (this.bendpoints == null) {
      this.bendpoints = new ArrayList<>();
    }
    this.bendpoints.add(bendpointsItem);
    return this;
  }

  /**
   * Get bendpoints
   * @return bendpoints
   */
  @Valid 
  @Schema(name = "bendpoints", accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("bendpoints")
  public List<@Valid EdgeBendPoint> getBendpoints() {
    return bendpoints;
  }

  public void setBendpoints(List<@Valid EdgeBendPoint> bendpoints) {
    this.bendpoints = bendpoints;
  }

  public Edge input(EdgePort input) {
    this.input = input;
    return this;
  }

  /**
   * Get input
   * @return input
   */
  @NotNull @Valid 
  @Schema(name = "input", requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("input")
  public EdgePort getInput() {
    // @NotNull here is checked only when the object passes through bean validation, so on an
    // unvalidated instance this getter can return null.
    return input;
  }

  public void setInput(EdgePort input) {
    this.input = input;
  }

  public Edge output(EdgePort output) {
    this.output = output;
    return this;
  }

  /**
   * Get output
   * @return output
   */
  @NotNull @Valid 
  @Schema(name = "output", requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("output")
  public EdgePort getOutput() {
    return output;
  }

  public void setOutput(EdgePort output) {
    this.output = output;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    // Two edges are equal only when all six fields match, with the bend point lists compared
    // through the list's own equals.
    Edge edge = (Edge) o;
    return Objects.equals(this.id, edge.id) &&
        Objects.equals(this.edgeType, edge.edgeType) &&
        Objects.equals(this.metadataId, edge.metadataId) &&
        Objects.equals(this.bendpoints, edge.bendpoints) &&
        Objects.equals(this.input, edge.input) &&
        Objects.equals(this.output, edge.output);
  }

  @Override
  public int hashCode() {
    // Hashes the same six fields that equals compares, so equal edges give equal hash codes.
    return Objects.hash(id, edgeType, metadataId, bendpoints, input, output);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class Edge {\n");
    sb.append("    id: ").append(toIndentedString(id)).append("\n");
    sb.append("    edgeType: ").append(toIndentedString(edgeType)).append("\n");
    sb.append("    metadataId: ").append(toIndentedString(metadataId)).append("\n");
    sb.append("    bendpoints: ").append(toIndentedString(bendpoints)).append("\n");
    sb.append("    input: ").append(toIndentedString(input)).append("\n");
    sb.append("    output: ").append(toIndentedString(output)).append("\n");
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
    // Keeps nested input and output blocks lined up under their field names by indenting every
    // line after the first by four spaces.
    return o.toString().replace("\n", "\n    ");
  }

}
