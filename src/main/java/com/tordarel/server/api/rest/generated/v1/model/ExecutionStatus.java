/*
 * Lists the states an execution can be in and converts them to and from JSON strings through
 * Jackson. Each constant's string equals its own name, for example "FINISHED_OK".
 */
package com.tordarel.server.api.rest.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Status of an execution
 */
public enum ExecutionStatus {
  
  N_A("N_A"),

  UNKNOWN("UNKNOWN"),

  ENQUEUED("ENQUEUED"),

  READY("READY"),

  RUNNING("RUNNING"),

  WAITING("WAITING"),

  FINISHED_OK("FINISHED_OK"),

  ERROR("ERROR"),

  TIMEOUT("TIMEOUT"),

  ABORTED("ABORTED");

  private String value;

  ExecutionStatus(String value) {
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
  public static ExecutionStatus fromValue(String value) {
    // Scans the constants in order and matches the exact string, case included. "finished_ok", or
    // a null value, finds no match and throws.
    for (ExecutionStatus b : ExecutionStatus.values()) {
      if (b.value.equals(value)) {
        return b;
      }
    }
    throw new IllegalArgumentException("Unexpected value '" + value + "'");
  }
}
