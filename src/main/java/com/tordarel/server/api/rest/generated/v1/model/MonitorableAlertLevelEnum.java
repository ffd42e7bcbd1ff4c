/*
 * Lists five alert levels for a monitored item, each tied to the lowercase text Jackson writes via
 * getValue and reads back via fromValue.
 */
package com.tordarel.server.api.rest.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Alert level of a monitored item
 */
public enum MonitorableAlertLevelEnum {
  
  CRITICAL("critical"),

  HIGH("high"),

  MEDIUM("medium"),

  LOW("low"),

  /**
   * The wire text keeps its underscore, "very_low", rather than using a hyphen or a space.
   */
  VERY_LOW("very_low");

  private String value;

  MonitorableAlertLevelEnum(String value) {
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
  public static MonitorableAlertLevelEnum fromValue(String value) {
    for (MonitorableAlertLevelEnum b : MonitorableAlertLevelEnum.values()) {
      if (b.value.equals(value)) {
        return b;
      }
    }
    throw new IllegalArgumentException("Unexpected value '" + value + "'");
  }
}
