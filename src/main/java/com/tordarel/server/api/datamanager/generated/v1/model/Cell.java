/*
 * Holds one cell of a data set row as a JSON object with three optional parts: the string value,
 * the last change to it (CellLastModification), and a validation message with suggestions
 * (CellMessage). Jackson reads and writes these through the annotated getters and setters, and the
 * fluent methods let callers build a cell in one chain.
 */
package com.tordarel.server.api.datamanager.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

import javax.validation.Valid;

/**
 * Cell of a data set row
 */
@Schema(name = "Cell", description = "Cell of a data set row")
public class Cell {

  private String value;

  private CellLastModification lastModification;

  private CellMessage message;

  /**
   * Fluent setter: assigns the field and returns this, so calls such as new
   * Cell().value("x").message(m) can be chained.
   */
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

  public Cell lastModification(CellLastModification lastModification) {
    this.lastModification = lastModification;
    return this;
  }

  /**
   * Get lastModification
   * @return lastModification
  */
  @Valid 
  @Schema(name = "lastModification", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("lastModification")
  public CellLastModification getLastModification() {
    return lastModification;
  }

  public void setLastModification(CellLastModification lastModification) {
    this.lastModification = lastModification;
  }

  public Cell message(CellMessage message) {
    this.message = message;
    return this;
  }

  /**
   * Get message
   * @return message
  */
  @Valid 
  @Schema(name = "message", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("message")
  public CellMessage getMessage() {
    return message;
  }

  public void setMessage(CellMessage message) {
    this.message = message;
  }

  /**
   * Equal only to another object of exactly the Cell class whose three fields are equal, with null
   * matching null. Nested objects are compared by their own equals, and hashCode hashes the same
   * three fields to stay consistent with it.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Cell cell = (Cell) o;
    return Objects.equals(this.value, cell.value) &&
        Objects.equals(this.lastModification, cell.lastModification) &&
        Objects.equals(this.message, cell.message);
  }

  @Override
  public int hashCode() {
    return Objects.hash(value, lastModification, message);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class Cell {\n");
    sb.append("    value: ").append(toIndentedString(value)).append("\n");
    sb.append("    lastModification: ").append(toIndentedString(lastModification)).append("\n");
    sb.append("    message: ").append(toIndentedString(message)).append("\n");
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
    // Indents nested output. A nested toString of "class X {\n    a: 1\n}" becomes "class X {\n
    // a: 1\n    }", so its lines sit one level under the field label. A null field prints as the
    // word null.
    return o.toString().replace("\n", "\n    ");
  }
}
