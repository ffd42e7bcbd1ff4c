/*
 * Pairs a display label with a value a cell could take. Both are optional strings, serialised
 * under label and value.
 */
package com.tordarel.server.api.datamanager.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Suggested value of a cell
 */
@Schema(name = "CellSuggestion", description = "Suggested value of a cell")
public class CellSuggestion {

  private String label;

  private String value;

  /**
   * Fluent setter: assigns the label and returns this so the value can be chained next.
   */
  public CellSuggestion label(String label) {
    this.label = label;
    return this;
  }

  /**
   * Get label
   * @return label
  */
  @Schema(name = "label", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("label")
  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public CellSuggestion value(String value) {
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

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CellSuggestion cellSuggestion = (CellSuggestion) o;
    // Two suggestions are equal when both label and value are equal, which is what CellMessage's
    // list comparison relies on for each element.
    return Objects.equals(this.label, cellSuggestion.label) &&
        Objects.equals(this.value, cellSuggestion.value);
  }

  @Override
  public int hashCode() {
    return Objects.hash(label, value);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class CellSuggestion {\n");
    sb.append("    label: ").append(toIndentedString(label)).append("\n");
    sb.append("    value: ").append(toIndentedString(value)).append("\n");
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
    // Indents every line after the first by four spaces so nested output lines up under its label;
    // null prints as the word null.
    return o.toString().replace("\n", "\n    ");
  }
}
