/*
 * Defines the two target types, FILE and DATACONNECTOR, whose JSON form is the constant's own
 * text, converted in both directions by getValue and fromValue.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Type of a target
 */
public enum TargetType {
  
  FILE("FILE"),

  DATACONNECTOR("DATACONNECTOR");

  private String value;

  TargetType(String value) {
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
  public static TargetType fromValue(String value) {
    // An unmatched input, including null, ends in IllegalArgumentException rather than a null
    // result, so callers never receive an unknown type.
    for (TargetType b : TargetType.values()) {
      if (b.value.equals(value)) {
        return b;
      }
    }
    throw new IllegalArgumentException("Unexpected value '" + value + "'");
  }
}
