/*
 * Holds one cell of a data preview: its value as a string and an optional CellError describing
 * what went wrong with it. The fluent setters return this for chaining. equals, hashCode and
 * toString use both fields, and the nested error is printed indented under its parent.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

import javax.validation.Valid;

/**
 * Cell of a data preview
 */
@Schema(name = "Cell", description = "Cell of a data preview")
public class Cell {

  private String value;

  private CellError error;

  public Cell value(String value) {
    this.value = value;
    return this;
  }

  /**
   * Get value
   * @return value
  */
  @Schema(name = "value", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("value")
  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public Cell error(CellError error) {
    this.error = error;
    return this;
  }

  /**
   * Get error
   * @return error
  */
  @Valid 
  @Schema(name = "error", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("error")
  public CellError getError() {
    return error;
  }

  public void setError(CellError error) {
    this.error = error;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Cell cell = (Cell) o;
    // Compares the nested CellError with that class's own equals, so error type and message lists
    // must match as well.
    return Objects.equals(this.value, cell.value) &&
        Objects.equals(this.error, cell.error);
  }

  @Override
  public int hashCode() {
    return Objects.hash(value, error);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class Cell {\n");
    sb.append("    value: ").append(toIndentedString(value)).append("\n");
    sb.append("    error: ").append(toIndentedString(error)).append("\n");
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
    // A non-null error's multi-line toString gets four extra spaces after each line break, so its
    // fields sit one level deeper than value.
    return o.toString().replace("\n", "\n    ");
  }
}
