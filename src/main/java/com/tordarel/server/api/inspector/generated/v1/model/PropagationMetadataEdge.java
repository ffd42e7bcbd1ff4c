/*
 * Pairs an edge id with a metadata id and a customMetadata flag as a JSON model; all three are
 * optional and stay null until set. Jackson maps each field through its annotated getter and its
 * setter, while code that builds one can chain the fluent methods, each of which returns the same
 * instance. Two instances are equal only when they are the same class and all three fields match,
 * nulls included, and hashCode uses the same three fields.
 */
package com.tordarel.server.api.inspector.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Metadata propagated to an edge
 */
@Schema(name = "PropagationMetadataEdge", description = "Metadata propagated to an edge")
public class PropagationMetadataEdge {

  private String edgeId;

  private String metadataId;

  /**
   * Boxed, so null stays distinct from false; unboxing it while null throws a
   * NullPointerException.
   */
  private Boolean customMetadata;

  /**
   * Returns this so calls chain; for example, new
   * PropagationMetadataEdge().edgeId("e1").metadataId("m1") sets two fields and leaves
   * customMetadata null.
   */
  public PropagationMetadataEdge edgeId(String edgeId) {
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

  public PropagationMetadataEdge metadataId(String metadataId) {
    this.metadataId = metadataId;
    return this;
  }

  /**
   * Get metadataId
   * @return metadataId
  */
  @Schema(name = "metadataId", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("metadataId")
  public String getMetadataId() {
    return metadataId;
  }

  public void setMetadataId(String metadataId) {
    this.metadataId = metadataId;
  }

  public PropagationMetadataEdge customMetadata(Boolean customMetadata) {
    this.customMetadata = customMetadata;
    return this;
  }

  /**
   * Get customMetadata
   * @return customMetadata
  */
  @Schema(name = "customMetadata", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("customMetadata")
  public Boolean getCustomMetadata() {
    return customMetadata;
  }

  public void setCustomMetadata(Boolean customMetadata) {
    this.customMetadata = customMetadata;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    PropagationMetadataEdge propagationMetadataEdge = (PropagationMetadataEdge) o;
    return Objects.equals(this.edgeId, propagationMetadataEdge.edgeId) &&
        Objects.equals(this.metadataId, propagationMetadataEdge.metadataId) &&
        Objects.equals(this.customMetadata, propagationMetadataEdge.customMetadata);
  }

  @Override
  public int hashCode() {
    // Uses the same three fields as equals; a field added to one method and not the other would
    // break the hash contract that HashMap and HashSet rely on.
    return Objects.hash(edgeId, metadataId, customMetadata);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class PropagationMetadataEdge {\n");
    sb.append("    edgeId: ").append(toIndentedString(edgeId)).append("\n");
    sb.append("    metadataId: ").append(toIndentedString(metadataId)).append("\n");
    sb.append("    customMetadata: ").append(toIndentedString(customMetadata)).append("\n");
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
    // Indents nested lines by four spaces, so an id "a\nb" prints as "a\n    b" under its field.
    return o.toString().replace("\n", "\n    ");
  }
}
