/*
 * Lists the states a worker can be in, each tied to the string used for it in JSON.
 */
package com.tordarel.server.api.rest.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Status of a worker
 */
public enum WorkerStatus {
  
  STOPPED("STOPPED"),

  STARTING("STARTING"),

  RUNNING("RUNNING"),

  STOPPING("STOPPING"),

  ERROR("ERROR"),

  FATAL("FATAL"),

  DESTROYED("DESTROYED");

  private String value;

  WorkerStatus(String value) {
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
  public static WorkerStatus fromValue(String value) {
    // Linear, case-sensitive search over all constants: "RUNNING" returns RUNNING, while "running"
    // or null ends in IllegalArgumentException.
    for (WorkerStatus b : WorkerStatus.values()) {
      if (b.value.equals(value)) {
        return b;
      }
    }
    throw new IllegalArgumentException("Unexpected value '" + value + "'");
  }
}
