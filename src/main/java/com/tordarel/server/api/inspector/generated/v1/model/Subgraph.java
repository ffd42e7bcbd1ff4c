/*
 * Describes a subgraph by four optional strings: a category and small, medium and large icon
 * paths. Callers set them with the chainable methods or the setters, and Jackson reads them
 * through the annotated getters. equals, hashCode and toString are built from all four values.
 */
package com.tordarel.server.api.inspector.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Subgraph
 */
@Schema(name = "Subgraph", description = "Subgraph")

public class Subgraph {

  /**
   * All four fields start as null and the schema marks each as not required, so any combination
   * may be missing.
   */
  private String category;

  private String smallIconPath;

  private String mediumIconPath;

  private String largeIconPath;

  /**
   * Returns the same instance, so new Subgraph().category("c").smallIconPath("s") sets two fields
   * and leaves the other two null.
   */
  public Subgraph category(String category) {
    this.category = category;
    return this;
  }

  /**
   * Get category
   * @return category
  */
  @Schema(name = "category", accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("category")
  public String getCategory() {
    return category;
  }

  /**
   * The paths are plain strings; nothing here checks that they point anywhere or are well formed.
   */
  public void setCategory(String category) {
    this.category = category;
  }

  public Subgraph smallIconPath(String smallIconPath) {
    this.smallIconPath = smallIconPath;
    return this;
  }

  /**
   * Get smallIconPath
   * @return smallIconPath
  */
  @Schema(name = "smallIconPath", accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("smallIconPath")
  public String getSmallIconPath() {
    return smallIconPath;
  }

  public void setSmallIconPath(String smallIconPath) {
    this.smallIconPath = smallIconPath;
  }

  public Subgraph mediumIconPath(String mediumIconPath) {
    this.mediumIconPath = mediumIconPath;
    return this;
  }

  /**
   * Get mediumIconPath
   * @return mediumIconPath
  */
  @Schema(name = "mediumIconPath", accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("mediumIconPath")
  public String getMediumIconPath() {
    return mediumIconPath;
  }

  public void setMediumIconPath(String mediumIconPath) {
    this.mediumIconPath = mediumIconPath;
  }

  public Subgraph largeIconPath(String largeIconPath) {
    this.largeIconPath = largeIconPath;
    return this;
  }

  /**
   * Get largeIconPath
   * @return largeIconPath
  */
  @Schema(name = "largeIconPath", accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("largeIconPath")
  public String getLargeIconPath() {
    return largeIconPath;
  }

  public void setLargeIconPath(String largeIconPath) {
    this.largeIconPath = largeIconPath;
  }

  /**
   * An object of another class, a subclass or null never matches; otherwise all four strings must
   * match, with two nulls counting as equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Subgraph subgraph = (Subgraph) o;
    return Objects.equals(this.category, subgraph.category) &&
        Objects.equals(this.smallIconPath, subgraph.smallIconPath) &&
        Objects.equals(this.mediumIconPath, subgraph.mediumIconPath) &&
        Objects.equals(this.largeIconPath, subgraph.largeIconPath);
  }

  @Override
  public int hashCode() {
    // Uses the same four fields as equals, so equal subgraphs hash the same.
    return Objects.hash(category, smallIconPath, mediumIconPath, largeIconPath);
  }

  @Override
  public String toString() {
    // Prints each field on its own four-space indented line inside "class Subgraph {" and a
    // closing brace.
    StringBuilder sb = new StringBuilder();
    sb.append("class Subgraph {\n");
    sb.append("    category: ").append(toIndentedString(category)).append("\n");
    sb.append("    smallIconPath: ").append(toIndentedString(smallIconPath)).append("\n");
    sb.append("    mediumIconPath: ").append(toIndentedString(mediumIconPath)).append("\n");
    sb.append("    largeIconPath: ").append(toIndentedString(largeIconPath)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // A missing path prints as "null", and a value containing newlines gets four spaces after each
    // break.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
