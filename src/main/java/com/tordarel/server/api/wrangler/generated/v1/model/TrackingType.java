/*
 * Defines two levels of tracking detail, serialized as their own text by getValue and parsed back
 * by fromValue.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Level of detail of job run tracking
 */
public enum TrackingType {
  
  BASIC("BASIC"),

  DETAILED("DETAILED");

  private String value;

  TrackingType(String value) {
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
  public static TrackingType fromValue(String value) {
    // For example, "DETAILED" returns DETAILED on the second pass of the loop, while "Detailed"
    // matches nothing and reaches the throw.
    for (TrackingType b : TrackingType.values()) {
      if (b.value.equals(value)) {
        return b;
      }
    }
    throw new IllegalArgumentException("Unexpected value '" + value + "'");
  }
}
