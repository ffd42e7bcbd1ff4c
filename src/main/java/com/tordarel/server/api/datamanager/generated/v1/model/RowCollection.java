/*
 * Represents one page of data set rows for JSON: a total count, a page item count and a start
 * index sent as "@totalItems", "@pageItems" and "@startIndex", plus the rows themselves. Each row
 * is a map from a string key to a Cell, and the rows keep their list order. The counts are boxed
 * Longs, so any of them can be absent and stay null. Fluent methods return this for chaining, and
 * equals, hashCode and toString all cover the four fields.
 */
package com.tordarel.server.api.datamanager.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Page of data set rows
 */
@Schema(name = "RowCollection", description = "Page of data set rows")
public class RowCollection {

  private Long atTotalItems;

  private Long atPageItems;

  private Long atStartIndex;

  @Valid
  private List<Map<String, Cell>> rows;

  public RowCollection atTotalItems(Long atTotalItems) {
    this.atTotalItems = atTotalItems;
    return this;
  }

  /**
   * Get atTotalItems
   * @return atTotalItems
  */
  @Schema(name = "@totalItems", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("@totalItems")
  public Long getAtTotalItems() {
    return atTotalItems;
  }

  public void setAtTotalItems(Long atTotalItems) {
    this.atTotalItems = atTotalItems;
  }

  public RowCollection atPageItems(Long atPageItems) {
    this.atPageItems = atPageItems;
    return this;
  }

  /**
   * Get atPageItems
   * @return atPageItems
  */
  @Schema(name = "@pageItems", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("@pageItems")
  public Long getAtPageItems() {
    return atPageItems;
  }

  public void setAtPageItems(Long atPageItems) {
    this.atPageItems = atPageItems;
  }

  public RowCollection atStartIndex(Long atStartIndex) {
    this.atStartIndex = atStartIndex;
    return this;
  }

  /**
   * Get atStartIndex
   * @return atStartIndex
  */
  @Schema(name = "@startIndex", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("@startIndex")
  public Long getAtStartIndex() {
    return atStartIndex;
  }

  public void setAtStartIndex(Long atStartIndex) {
    this.atStartIndex = atStartIndex;
  }

  public RowCollection rows(List<Map<String, Cell>> rows) {
    this.rows = rows;
    return this;
  }

  /**
   * Creates an ArrayList on first use, so rows can be added one at a time to a fresh page; each
   * call appends one map as the next row.
   */
  public RowCollection addRowsItem(Map<String, Cell> rowsItem) {
    if (this.rows == null) {
      this.rows = new ArrayList<>();
    }
    this.rows.add(rowsItem);
    return this;
  }

  /**
   * Get rows
   * @return rows
  */
  @Valid 
  @Schema(name = "rows", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("rows")
  public List<Map<String, Cell>> getRows() {
    return rows;
  }

  public void setRows(List<Map<String, Cell>> rows) {
    this.rows = rows;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    RowCollection rowCollection = (RowCollection) o;
    // All three counts take part, so two pages that hold the same rows but have different start
    // indexes are not equal.
    return Objects.equals(this.atTotalItems, rowCollection.atTotalItems) &&
        Objects.equals(this.atPageItems, rowCollection.atPageItems) &&
        Objects.equals(this.atStartIndex, rowCollection.atStartIndex) &&
        Objects.equals(this.rows, rowCollection.rows);
  }

  @Override
  public int hashCode() {
    // With every field null, Objects.hash folds 31 four times starting from 1 and returns 923521.
    return Objects.hash(atTotalItems, atPageItems, atStartIndex, rows);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class RowCollection {\n");
    sb.append("    atTotalItems: ").append(toIndentedString(atTotalItems)).append("\n");
    sb.append("    atPageItems: ").append(toIndentedString(atPageItems)).append("\n");
    sb.append("    atStartIndex: ").append(toIndentedString(atStartIndex)).append("\n");
    sb.append("    rows: ").append(toIndentedString(rows)).append("\n");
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
    // Each newline in the nested text gains four spaces after it, so a row whose Cell prints as
    // "v\nw" appears as "v\n    w".
    return o.toString().replace("\n", "\n    ");
  }
}
