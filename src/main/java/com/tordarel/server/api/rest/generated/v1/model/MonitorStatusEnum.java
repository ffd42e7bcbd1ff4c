/*
 * Lists the two states a monitor can report, each tied to the lowercase text Jackson reads and
 * writes through getValue and fromValue.
 */
package com.tordarel.server.api.rest.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Status of a monitor
 */
public enum MonitorStatusEnum {
  
  OK("ok"),

  FAIL("fail");

  private String value;

  MonitorStatusEnum(String value) {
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
  public static MonitorStatusEnum fromValue(String value) {
    for (MonitorStatusEnum b : MonitorStatusEnum.values()) {
      if (b.value.equals(value)) {
        return b;
      }
    }
    throw new IllegalArgumentException("Unexpected value '" + value + "'");
  }
}
