/*
 * Enumerates the three permission levels a caller can hold on a data set, each read from and
 * written to JSON as exactly its own name.
 */
package com.tordarel.server.api.datamanager.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Permission of the calling user on a data set
 */
public enum CallerPermission {
  
  ADMIN("ADMIN"),

  APPROVER("APPROVER"),

  EDITOR("EDITOR");

  private String value;

  CallerPermission(String value) {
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
   * Compares the JSON text with each constant's string exactly and case-sensitively, so "admin" or
   * null finds no match and throws IllegalArgumentException, which makes deserialisation fail.
   */
  @JsonCreator
  public static CallerPermission fromValue(String value) {
    for (CallerPermission b : CallerPermission.values()) {
      if (b.value.equals(value)) {
        return b;
      }
    }
    throw new IllegalArgumentException("Unexpected value '" + value + "'");
  }
}
