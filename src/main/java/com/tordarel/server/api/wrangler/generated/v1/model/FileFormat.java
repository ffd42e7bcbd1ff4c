/*
 * Lists two file formats, CSV and EXCEL, each storing a string that is also its JSON form.
 * @JsonValue writes getValue, and @JsonCreator fromValue maps text back to a constant by an exact,
 * case-sensitive match.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Format of a source or target file
 */
public enum FileFormat {
  
  CSV("CSV"),

  EXCEL("EXCEL");

  private String value;

  FileFormat(String value) {
    this.value = value;
  }

  @JsonValue
  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }

  @JsonCreator
  public static FileFormat fromValue(String value) {
    // Linear scan over both constants; "csv" in lower case or a null value matches none and
    // reaches the exception.
    for (FileFormat b : FileFormat.values()) {
      if (b.value.equals(value)) {
        return b;
      }
    }
    throw new IllegalArgumentException("Unexpected value '" + value + "'");
  }
}
