/*
 * Lists the five primitive column types, each paired with the lowercase string it has in JSON;
 * getValue writes that string and fromValue reads it back.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Primitive type of a column
 */
public enum PrimitiveType {
  
  STRING("string"),

  BOOLEAN("boolean"),

  INTEGER("integer"),

  DECIMAL("decimal"),

  DATE("date");

  private String value;

  PrimitiveType(String value) {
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
   * Exact match only, so "STRING" or null throws IllegalArgumentException, since the wire strings
   * are lowercase.
   */
  @JsonCreator
  public static PrimitiveType fromValue(String value) {
    for (PrimitiveType b : PrimitiveType.values()) {
      if (b.value.equals(value)) {
        return b;
      }
    }
    throw new IllegalArgumentException("Unexpected value '" + value + "'");
  }
}
