/*
 * Lists three ways a target can treat records it cannot write, each tied to the literal text that
 * is serialized to and read from JSON.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * What a target does with records it cannot write
 */
public enum TargetErrorHandling {
  
  FAILJOB("FAILJOB"),

  SKIPINVALIDRECORD("SKIPINVALIDRECORD"),

  IGNOREERRORS("IGNOREERRORS");

  private String value;

  TargetErrorHandling(String value) {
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
  public static TargetErrorHandling fromValue(String value) {
    // Searches the three constants in turn for an exact, case-sensitive match. Input such as
    // "failjob" or null throws IllegalArgumentException naming the rejected text, so deserializing
    // it fails instead of yielding null.
    for (TargetErrorHandling b : TargetErrorHandling.values()) {
      if (b.value.equals(value)) {
        return b;
      }
    }
    throw new IllegalArgumentException("Unexpected value '" + value + "'");
  }
}
