/*
 * Wraps the ordered list of column definitions that make up a data set's layout. The list can be
 * supplied whole or built up one column at a time, and equality, hashing and printing all depend
 * only on that list.
 */
package com.tordarel.server.api.datamanager.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Layout of a data set
 */
@Schema(name = "DataSetLayout", description = "Layout of a data set")
public class DataSetLayout {

  @Valid
  private List<DataSetLayoutColumn> columns;

  public DataSetLayout columns(List<DataSetLayoutColumn> columns) {
    this.columns = columns;
    return this;
  }

  /**
   * Creates an ArrayList on the first call when no list exists yet, then appends; if a list was
   * set earlier, the item goes into that same object, so a caller holding it sees the addition,
   * and an unmodifiable list throws UnsupportedOperationException.
   */
  public DataSetLayout addColumnsItem(DataSetLayoutColumn columnsItem) {
    if (this.columns == null) {
      this.columns = new ArrayList<>();
    }
    this.columns.add(columnsItem);
    return this;
  }

  /**
   * Get columns
   * @return columns
  */
  @Valid 
  @Schema(name = "columns", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("columns")
  public List<DataSetLayoutColumn> getColumns() {
    return columns;
  }

  public void setColumns(List<DataSetLayoutColumn> columns) {
    this.columns = columns;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DataSetLayout dataSetLayout = (DataSetLayout) o;
    // List equality is by position, so the same columns in a different order make two layouts
    // unequal, and a null list is not equal to an empty one.
    return Objects.equals(this.columns, dataSetLayout.columns);
  }

  @Override
  public int hashCode() {
    return Objects.hash(columns);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class DataSetLayout {\n");
    sb.append("    columns: ").append(toIndentedString(columns)).append("\n");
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
