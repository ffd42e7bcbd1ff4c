/*
 * Enumerates three kinds of mapped value, each carrying the exact text used for it in JSON.
 * getValue supplies that text when a value is serialized, and fromValue turns the text back into a
 * constant.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Kind of value mapped to a target column
 */
public enum TargetColumnMappedValueType {
  
  COLUMN("COLUMN"),

  CONSTANT("CONSTANT"),

  NULL("NULL");

  private String value;

  TargetColumnMappedValueType(String value) {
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
  public static TargetColumnMappedValueType fromValue(String value) {
    // The match is exact and case-sensitive. Both "column" and null fall through to the throw,
    // since equals(null) is false for every constant.
    for (TargetColumnMappedValueType b : TargetColumnMappedValueType.values()) {
      if (b.value.equals(value)) {
        return b;
      }
    }
    throw new IllegalArgumentException("Unexpected value '" + value + "'");
  }
}
