/*
 * Names the two kinds of job source and the string each takes in JSON, which here is the same as
 * the constant name.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Type of a source
 */
public enum SourceType {
  
  FILE("FILE"),

  DATACONNECTOR("DATACONNECTOR");

  private String value;

  SourceType(String value) {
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
   * Matches case-sensitively, so "file" or null throws IllegalArgumentException rather than
   * returning null.
   */
  @JsonCreator
  public static SourceType fromValue(String value) {
    for (SourceType b : SourceType.values()) {
      if (b.value.equals(value)) {
        return b;
      }
    }
    throw new IllegalArgumentException("Unexpected value '" + value + "'");
  }
}
