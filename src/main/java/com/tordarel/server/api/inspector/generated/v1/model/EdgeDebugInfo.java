/*
 * Carries the debug status of one edge between a writer run and node and a reader run and node,
 * plus an available flag; the edge debug info endpoint returns a list of these. Its writerRunId,
 * readerRunId and edgeId line up with the query parameters of the metadata and data endpoints. All
 * six fields are marked required and read-only in the schema, and the full constructor sets every
 * one of them. Fluent methods return this for chaining, and equals, hashCode and toString cover
 * every field.
 */
package com.tordarel.server.api.inspector.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Edge debug data
 */

@Schema(name = "EdgeDebugInfo", description = "Edge debug data")
public class EdgeDebugInfo {

  /**
   * Boxed Long, so an unset ID stays null instead of defaulting to 0.
   */
  private Long writerRunId;

  private String writerNodeId;

  private Long readerRunId;

  private String readerNodeId;

  private String edgeId;

  /**
   * Boxed Boolean and null until set, so a plain if on getAvailable() unboxes it and throws
   * NullPointerException when it is null.
   */
  private Boolean available;

  /**
   * Creates an instance with all six fields null.
   */
  public EdgeDebugInfo() {
    super();
  }

  /**
   * Constructor with only required parameters
   */
  public EdgeDebugInfo(Long writerRunId, String writerNodeId, Long readerRunId, String readerNodeId, String edgeId, Boolean available) {
    // Assigns the six fields in parameter order, writer values before reader values; both run IDs
    // are Long, so swapping them at a call site still compiles.
    this.writerRunId = writerRunId;
    this.writerNodeId = writerNodeId;
    this.readerRunId = readerRunId;
    this.readerNodeId = readerNodeId;
    this.edgeId = edgeId;
    this.available = available;
  }

  /**
   * Sets the writer run ID and returns this, so the fluent calls for the other five fields can
   * follow in one chain.
   */
  public EdgeDebugInfo writerRunId(Long writerRunId) {
    this.writerRunId = writerRunId;
    return this;
  }

  /**
   * Run ID of a source job
   * @return writerRunId
   */
  @Schema(name = "writerRunId", accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("writerRunId")
  public Long getWriterRunId() {
    return writerRunId;
  }

  public void setWriterRunId(Long writerRunId) {
    this.writerRunId = writerRunId;
  }

  public EdgeDebugInfo writerNodeId(String writerNodeId) {
    this.writerNodeId = writerNodeId;
    return this;
  }

  /**
   * Id of an edge writer node
   * @return writerNodeId
   */
  @Schema(name = "writerNodeId", accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("writerNodeId")
  public String getWriterNodeId() {
    return writerNodeId;
  }

  public void setWriterNodeId(String writerNodeId) {
    this.writerNodeId = writerNodeId;
  }

  public EdgeDebugInfo readerRunId(Long readerRunId) {
    this.readerRunId = readerRunId;
    return this;
  }

  /**
   * Run ID of a target job
   * @return readerRunId
   */
  @Schema(name = "readerRunId", accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("readerRunId")
  public Long getReaderRunId() {
    return readerRunId;
  }

  public void setReaderRunId(Long readerRunId) {
    this.readerRunId = readerRunId;
  }

  public EdgeDebugInfo readerNodeId(String readerNodeId) {
    this.readerNodeId = readerNodeId;
    return this;
  }

  /**
   * Id of an edge reader node
   * @return readerNodeId
   */
  @Schema(name = "readerNodeId", accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("readerNodeId")
  public String getReaderNodeId() {
    return readerNodeId;
  }

  public void setReaderNodeId(String readerNodeId) {
    this.readerNodeId = readerNodeId;
  }

  public EdgeDebugInfo edgeId(String edgeId) {
    this.edgeId = edgeId;
    return this;
  }

  /**
   * Edge id
   * @return edgeId
   */
  @Schema(name = "edgeId", accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("edgeId")
  public String getEdgeId() {
    return edgeId;
  }

  public void setEdgeId(String edgeId) {
    this.edgeId = edgeId;
  }

  public EdgeDebugInfo available(Boolean available) {
    this.available = available;
    return this;
  }

  /**
   * If true, edge data is available
   * @return available
   */
  @Schema(name = "available", accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("available")
  public Boolean getAvailable() {
    // Returns the stored flag as is, which may be null on an instance built with the no-argument
    // constructor.
    return available;
  }

  public void setAvailable(Boolean available) {
    this.available = available;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    EdgeDebugInfo edgeDebugInfo = (EdgeDebugInfo) o;
    // Equal only when all six fields match, and through Objects.equals a null field equals only
    // another null in the same field.
    return Objects.equals(this.writerRunId, edgeDebugInfo.writerRunId) &&
        Objects.equals(this.writerNodeId, edgeDebugInfo.writerNodeId) &&
        Objects.equals(this.readerRunId, edgeDebugInfo.readerRunId) &&
        Objects.equals(this.readerNodeId, edgeDebugInfo.readerNodeId) &&
        Objects.equals(this.edgeId, edgeDebugInfo.edgeId) &&
        Objects.equals(this.available, edgeDebugInfo.available);
  }

  @Override
  public int hashCode() {
    // Hashes the same six fields that equals compares, so equal objects give equal hash codes.
    return Objects.hash(writerRunId, writerNodeId, readerRunId, readerNodeId, edgeId, available);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class EdgeDebugInfo {\n");
    // Prints each field on its own line as name: value, with a null field shown as the text null.
    sb.append("    writerRunId: ").append(toIndentedString(writerRunId)).append("\n");
    sb.append("    writerNodeId: ").append(toIndentedString(writerNodeId)).append("\n");
    sb.append("    readerRunId: ").append(toIndentedString(readerRunId)).append("\n");
    sb.append("    readerNodeId: ").append(toIndentedString(readerNodeId)).append("\n");
    sb.append("    edgeId: ").append(toIndentedString(edgeId)).append("\n");
    sb.append("    available: ").append(toIndentedString(available)).append("\n");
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
    // Indents every line after the first by four spaces; a single-line value such as a run ID
    // passes through unchanged.
    return o.toString().replace("\n", "\n    ");
  }

}
