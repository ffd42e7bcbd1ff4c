/*
 * Lists the three sandbox kinds and maps each one to its lowercase JSON string, which is used both
 * when writing (@JsonValue) and when reading (@JsonCreator through fromValue).
 */
package com.tordarel.server.api.rest.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Type of a sandbox
 */
public enum SandboxType {
  
  PARTITIONED("partitioned"),

  SHARED("shared"),

  LOCAL("local");

  private String value;

  SandboxType(String value) {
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
  public static SandboxType fromValue(String value) {
    for (SandboxType b : SandboxType.values()) {
      // The match is exact and case-sensitive: "shared" gives SHARED, while "Shared" or null falls
      // through to the exception.
      if (b.value.equals(value)) {
        return b;
      }
    }
    throw new IllegalArgumentException("Unexpected value '" + value + "'");
  }
}
