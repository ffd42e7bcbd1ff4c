/*
 * Ten node states, each carrying a wire string identical to its constant name. Jackson writes that
 * string through getValue and turns incoming strings back into constants through fromValue.
 */
package com.tordarel.server.api.rest.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Status of a cluster node
 */
public enum ClusterNodeStatus {
  
  STARTING("STARTING"),

  READY("READY"),

  STOPPED("STOPPED"),

  FORCED_STOP("FORCED_STOP"),

  UNKNOWN("UNKNOWN"),

  FORCED_SUSPEND("FORCED_SUSPEND"),

  FORCED_RESUME("FORCED_RESUME"),

  SUSPENDED("SUSPENDED"),

  INVALID("INVALID"),

  NO_WORKER("NO_WORKER");

  private String value;

  ClusterNodeStatus(String value) {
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
  public static ClusterNodeStatus fromValue(String value) {
    // A linear, case-sensitive scan: "ready" or a null input matches no constant and reaches the
    // throw below.
    for (ClusterNodeStatus b : ClusterNodeStatus.values()) {
      if (b.value.equals(value)) {
        return b;
      }
    }
    throw new IllegalArgumentException("Unexpected value '" + value + "'");
  }
}
