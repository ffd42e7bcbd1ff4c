/*
 * Two port kinds, each tied to the string that Jackson reads and writes for it.
 */
package com.tordarel.server.api.inspector.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Kind of a port in a component descriptor
 */
public enum PortTypeEnum {
  
  SINGLEPORT("singlePort"),

  MULTIPLEPORT("multiplePort");

  private String value;

  PortTypeEnum(String value) {
    this.value = value;
  }

  /**
   * JSON carries this value, not the constant name.
   */
  @JsonValue
  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }

  /**
   * Case-sensitive exact match on those strings; anything else, null included, throws
   * IllegalArgumentException.
   */
  @JsonCreator
  public static PortTypeEnum fromValue(String value) {
    for (PortTypeEnum b : PortTypeEnum.values()) {
      if (b.value.equals(value)) {
        return b;
      }
    }
    throw new IllegalArgumentException("Unexpected value '" + value + "'");
  }
}
