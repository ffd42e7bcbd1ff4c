/*
 * Lists the three visibility settings a data set column can have, serialised as the constant
 * names.
 */
package com.tordarel.server.api.datamanager.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Visibility of a data set column
 */
public enum ColumnVisibility {
  
  VISIBLE_BY_DEFAULT("VISIBLE_BY_DEFAULT"),

  HIDDEN_BY_DEFAULT("HIDDEN_BY_DEFAULT"),

  NEVER_VISIBLE("NEVER_VISIBLE");

  private String value;

  ColumnVisibility(String value) {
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
   * Returns the constant whose string equals the input exactly. Any other text, including null,
   * throws IllegalArgumentException, so the JSON is rejected.
   */
  @JsonCreator
  public static ColumnVisibility fromValue(String value) {
    for (ColumnVisibility b : ColumnVisibility.values()) {
      if (b.value.equals(value)) {
        return b;
      }
    }
    throw new IllegalArgumentException("Unexpected value '" + value + "'");
  }
}
