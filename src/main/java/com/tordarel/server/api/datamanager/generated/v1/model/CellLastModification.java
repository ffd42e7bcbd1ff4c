/*
 * Records who last modified a cell and when, as two optional strings serialised under modifiedBy
 * and modifiedTime. The time is kept as text and is never parsed or checked here.
 */
package com.tordarel.server.api.datamanager.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Last modification of a cell
 */
@Schema(name = "CellLastModification", description = "Last modification of a cell")
public class CellLastModification {

  private String modifiedBy;

  private String modifiedTime;

  public CellLastModification modifiedBy(String modifiedBy) {
    this.modifiedBy = modifiedBy;
    return this;
  }

  /**
   * Get modifiedBy
   * @return modifiedBy
  */
  @Schema(name = "modifiedBy", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("modifiedBy")
  public String getModifiedBy() {
    return modifiedBy;
  }

  public void setModifiedBy(String modifiedBy) {
    this.modifiedBy = modifiedBy;
  }

  /**
   * Fluent setter for the time that accepts any string, including null, and returns this for
   * chaining.
   */
  public CellLastModification modifiedTime(String modifiedTime) {
    this.modifiedTime = modifiedTime;
    return this;
  }

  /**
   * Get modifiedTime
   * @return modifiedTime
  */
  @Schema(name = "modifiedTime", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("modifiedTime")
  public String getModifiedTime() {
    return modifiedTime;
  }

  public void setModifiedTime(String modifiedTime) {
    this.modifiedTime = modifiedTime;
  }

  /**
   * Value equality over both fields using Objects.equals, so two instances with null modifiedBy
   * and equal times are equal. An instance of a subclass is never equal, because getClass must
   * match.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CellLastModification cellLastModification = (CellLastModification) o;
    return Objects.equals(this.modifiedBy, cellLastModification.modifiedBy) &&
        Objects.equals(this.modifiedTime, cellLastModification.modifiedTime);
  }

  @Override
  public int hashCode() {
    return Objects.hash(modifiedBy, modifiedTime);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class CellLastModification {\n");
    sb.append("    modifiedBy: ").append(toIndentedString(modifiedBy)).append("\n");
    sb.append("    modifiedTime: ").append(toIndentedString(modifiedTime)).append("\n");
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
    // Shifts every line after the first right by four spaces so multi-line values nest under their
    // label. A string without newlines comes back unchanged.
    return o.toString().replace("\n", "\n    ");
  }
}
