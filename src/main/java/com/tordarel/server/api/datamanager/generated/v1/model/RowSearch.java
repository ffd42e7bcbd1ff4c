/*
 * Holds a row search filter as a JSON array under "filter", whose elements are typed only as
 * Object; equals, hashCode and toString depend on that one list.
 */
package com.tordarel.server.api.datamanager.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Filter of a row search
 */
@Schema(name = "RowSearch", description = "Filter of a row search")
public class RowSearch {

  /**
   * Because the element type is Object, Jackson turns a JSON object element into a Map and a JSON
   * array element into a List, so readers must check the runtime types.
   */
  @Valid
  private List<Object> filter;

  public RowSearch filter(List<Object> filter) {
    this.filter = filter;
    return this;
  }

  /**
   * Creates the list when filter is null, then appends; items keep the order they were added in,
   * and none are deduplicated.
   */
  public RowSearch addFilterItem(Object filterItem) {
    if (this.filter == null) {
      this.filter = new ArrayList<>();
    }
    this.filter.add(filterItem);
    return this;
  }

  /**
   * Get filter
   * @return filter
  */
  @Valid 
  @Schema(name = "filter", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("filter")
  public List<Object> getFilter() {
    return filter;
  }

  public void setFilter(List<Object> filter) {
    this.filter = filter;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    RowSearch rowSearch = (RowSearch) o;
    // Element equality follows each item's own equals, so two filters match only when their items
    // compare equal in the same positions.
    return Objects.equals(this.filter, rowSearch.filter);
  }

  @Override
  public int hashCode() {
    return Objects.hash(filter);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class RowSearch {\n");
    sb.append("    filter: ").append(toIndentedString(filter)).append("\n");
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
