/*
 * Carries a JSON array of numeric row IDs under "rowIds". The IDs are boxed Longs kept in list
 * order, and duplicates or null entries are stored as given, since nothing in this class checks
 * them.
 */
package com.tordarel.server.api.datamanager.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.validation.Valid;

/**
 * IDs of data set rows
 */
@Schema(name = "RowIds", description = "IDs of data set rows")
public class RowIds {

  @Valid
  private List<Long> rowIds;

  public RowIds rowIds(List<Long> rowIds) {
    this.rowIds = rowIds;
    return this;
  }

  /**
   * Creates the list on the first add when none is set; when a list was set through rowIds(), the
   * ID is appended to that same list object.
   */
  public RowIds addRowIdsItem(Long rowIdsItem) {
    if (this.rowIds == null) {
      this.rowIds = new ArrayList<>();
    }
    this.rowIds.add(rowIdsItem);
    return this;
  }

  /**
   * Get rowIds
   * @return rowIds
  */
  @Valid 
  @Schema(name = "rowIds", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("rowIds")
  public List<Long> getRowIds() {
    return rowIds;
  }

  public void setRowIds(List<Long> rowIds) {
    this.rowIds = rowIds;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    RowIds rowIdsObj = (RowIds) o;
    // Lists compare in order, so [1, 2] and [2, 1] make different requests under equals.
    return Objects.equals(this.rowIds, rowIdsObj.rowIds);
  }

  @Override
  public int hashCode() {
    // A null list hashes to 31, the same as Objects.hash of a single null.
    return Objects.hash(rowIds);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class RowIds {\n");
    sb.append("    rowIds: ").append(toIndentedString(rowIds)).append("\n");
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
