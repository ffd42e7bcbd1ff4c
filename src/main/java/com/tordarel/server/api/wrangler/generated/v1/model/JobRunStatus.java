/*
 * Holds the four states a job run can report and the exact string each one takes in JSON, written
 * through getValue and read back through fromValue.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Status of a job run
 */
public enum JobRunStatus {
  
  RUNNING("RUNNING"),

  FINISHED_OK("FINISHED_OK"),

  ERROR("ERROR"),

  ABORTED("ABORTED");

  private String value;

  JobRunStatus(String value) {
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
   * Exact, case-sensitive match on the stored string, so "running" or null throws
   * IllegalArgumentException instead of returning a constant.
   */
  @JsonCreator
  public static JobRunStatus fromValue(String value) {
    for (JobRunStatus b : JobRunStatus.values()) {
      if (b.value.equals(value)) {
        return b;
      }
    }
    throw new IllegalArgumentException("Unexpected value '" + value + "'");
  }
}
