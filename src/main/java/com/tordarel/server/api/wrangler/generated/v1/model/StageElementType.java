/*
 * Lists the kinds of stage element, STEP and GROUP, each written to JSON as its own string by
 * getValue and read back by fromValue.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Kind of a stage element
 */
public enum StageElementType {
  
  STEP("STEP"),

  GROUP("GROUP");

  private String value;

  StageElementType(String value) {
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
   * Linear exact match over the constants. Lowercase, unknown or null input throws an
   * IllegalArgumentException that quotes the value.
   */
  @JsonCreator
  public static StageElementType fromValue(String value) {
    for (StageElementType b : StageElementType.values()) {
      if (b.value.equals(value)) {
        return b;
      }
    }
    throw new IllegalArgumentException("Unexpected value '" + value + "'");
  }
}
