/*
 * Lists three states for a monitored item, ok, warn and fail, each tied to the lowercase text
 * Jackson writes via getValue and reads via fromValue.
 */
package com.tordarel.server.api.rest.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Status of a monitored item
 */
public enum MonitorableStatusEnum {
  
  OK("ok"),

  /**
   * Unlike MonitorStatusEnum, this type has a warning state between ok and fail.
   */
  WARN("warn"),

  FAIL("fail");

  private String value;

  MonitorableStatusEnum(String value) {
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
  public static MonitorableStatusEnum fromValue(String value) {
    for (MonitorableStatusEnum b : MonitorableStatusEnum.values()) {
      if (b.value.equals(value)) {
        return b;
      }
    }
    throw new IllegalArgumentException("Unexpected value '" + value + "'");
  }
}
