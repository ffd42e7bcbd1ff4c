/*
 * Lists the five data types a data set column can have, each written to and read from JSON as its
 * own name.
 */
package com.tordarel.server.api.datamanager.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Type of a data set column
 */
public enum ColumnType {
  
  STRING("STRING"),

  INTEGER("INTEGER"),

  DECIMAL("DECIMAL"),

  BOOLEAN("BOOLEAN"),

  DATE("DATE");

  private String value;

  ColumnType(String value) {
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

  /**
   * Exact, case-sensitive lookup: "DATE" gives DATE, while "date" or null matches no constant and
   * throws IllegalArgumentException.
   */
  @JsonCreator
  public static ColumnType fromValue(String value) {
    for (ColumnType b : ColumnType.values()) {
      if (b.value.equals(value)) {
        return b;
      }
    }
    throw new IllegalArgumentException("Unexpected value '" + value + "'");
  }
}
