/*
 * Carries two string-keyed maps, one of edge entries and one of metadata entries, as a mutable
 * bean that Jackson reads through the annotated getters. Entries are added one at a time with the
 * put methods, or whole maps are swapped in through the constructor, the chainable methods or the
 * setters. equals, hashCode and toString are all built from the two maps.
 */
package com.tordarel.server.api.inspector.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Propagation result
 */
@Schema(name = "PropagationResult", description = "Propagation result")

public class PropagationResult {

  @Valid
  private Map<String, PropagationMetadataEdge> edges = new HashMap<>();

  @Valid
  private Map<String, Metadata> customMetadata = new HashMap<>();

  public PropagationResult() {
  }

  /**
   * Stores the given maps themselves, not copies, so later changes made by the caller show up
   * here; null is accepted and stored.
   */
  public PropagationResult(Map<String, PropagationMetadataEdge> edges, Map<String, Metadata> customMetadata) {
    this.edges = edges;
    this.customMetadata = customMetadata;
  }

  public PropagationResult edges(Map<String, PropagationMetadataEdge> edges) {
    this.edges = edges;
    return this;
  }

  /**
   * Recreates an empty HashMap if the field was set to null, then puts the entry; an existing key
   * is overwritten, and a map passed in that cannot be modified makes put throw.
   */
  public PropagationResult putEdgesItem(String key, PropagationMetadataEdge edgesItem) {
    if (this.edges == null) {
      this.edges = new HashMap<>();
    }
    this.edges.put(key, edgesItem);
    return this;
  }

  /**
   * Get edges
   * @return edges
  */
  @Valid 
  @Schema(name = "edges", accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("edges")
  public Map<String, PropagationMetadataEdge> getEdges() {
    // Returns the live map, so changes made by the caller go straight into this result.
    return edges;
  }

  public void setEdges(Map<String, PropagationMetadataEdge> edges) {
    this.edges = edges;
  }

  public PropagationResult customMetadata(Map<String, Metadata> customMetadata) {
    this.customMetadata = customMetadata;
    return this;
  }

  /**
   * Same lazy creation and replace-on-duplicate-key behaviour as putEdgesItem, applied to the
   * metadata map.
   */
  public PropagationResult putCustomMetadataItem(String key, Metadata customMetadataItem) {
    if (this.customMetadata == null) {
      this.customMetadata = new HashMap<>();
    }
    this.customMetadata.put(key, customMetadataItem);
    return this;
  }

  /**
   * Get customMetadata
   * @return customMetadata
  */
  @Valid 
  @Schema(name = "customMetadata", accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("customMetadata")
  public Map<String, Metadata> getCustomMetadata() {
    return customMetadata;
  }

  public void setCustomMetadata(Map<String, Metadata> customMetadata) {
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
    PropagationResult propagationResult = (PropagationResult) o;
    // Map.equals compares the entries, not the map types, so a HashMap and another Map holding the
    // same entries are equal here.
    return Objects.equals(this.edges, propagationResult.edges) &&
        Objects.equals(this.customMetadata, propagationResult.customMetadata);
  }

  @Override
  public int hashCode() {
    return Objects.hash(edges, customMetadata);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class PropagationResult {\n");
    sb.append("    edges: ").append(toIndentedString(edges)).append("\n");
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
    return o.toString().replace("\n", "\n    ");
  }
}
