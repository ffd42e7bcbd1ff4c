/*
 * Lists the four kinds of execution and maps each one to a JSON string equal to its name. getValue
 * is used for writing and fromValue for reading.
 */
package com.tordarel.server.api.rest.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Type of an execution
 */
public enum ExecutionType {
  
  STANDALONE("STANDALONE"),

  MASTER("MASTER"),

  PARTITION_WORKER("PARTITION_WORKER"),

  UNKNOWN("UNKNOWN");

  private String value;

  ExecutionType(String value) {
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
  public static ExecutionType fromValue(String value) {
    // Matches exact, case-sensitive strings. Any other string, or null, ends in
    // IllegalArgumentException.
    for (ExecutionType b : ExecutionType.values()) {
      if (b.value.equals(value)) {
        return b;
      }
    }
    throw new IllegalArgumentException("Unexpected value '" + value + "'");
  }
}
