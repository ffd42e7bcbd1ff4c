/*
 * Lists the six job kinds and maps each one to its JSON string, which Jackson writes through
 * getValue and reads back through fromValue; toString gives the same string, e.g. "etlGraph", not
 * the constant name.
 */
package com.tordarel.server.api.rest.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Type of a job
 */
public enum JobType {
  
  ETL_GRAPH("etlGraph"),

  JOBFLOW("jobflow"),

  SUBGRAPH("subgraph"),

  SUBJOBFLOW("subjobflow"),

  RESTJOB("restJob"),

  WRANGLER_JOB("wranglerJob");

  private String value;

  JobType(String value) {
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
   * Matches the string exactly and case-sensitively, so "ETL_GRAPH", "EtlGraph" or null all throw
   * IllegalArgumentException.
   */
  @JsonCreator
  public static JobType fromValue(String value) {
    for (JobType b : JobType.values()) {
      if (b.value.equals(value)) {
        return b;
      }
    }
    throw new IllegalArgumentException("Unexpected value '" + value + "'");
  }
}
