/*
 * Carries two action strings, "enable" and "disable", for a monitored item, each stored exactly as
 * given with no format check. Each field has a fluent setter that returns this and a plain setter,
 * and equals, hashCode and toString all read both fields. An instance with both fields null is a
 * valid value: it equals any other empty instance and prints "null" for each.
 */
package com.tordarel.server.api.rest.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Actions of a monitored item
 */
@Schema(name = "MonitorableLinks", description = "Actions of a monitored item")
public class MonitorableLinks {

  /**
   * Null when this action is not offered.
   */
  private String enable;

  private String disable;

  /**
   * Returns this so both actions can be set in one expression.
   */
  public MonitorableLinks enable(String enable) {
    this.enable = enable;
    return this;
  }

  /**
   * Get enable
   * @return enable
  */
  @Schema(name = "enable", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("enable")
  public String getEnable() {
    return enable;
  }

  public void setEnable(String enable) {
    this.enable = enable;
  }

  public MonitorableLinks disable(String disable) {
    this.disable = disable;
    return this;
  }

  /**
   * Get disable
   * @return disable
  */
  @Schema(name = "disable", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("disable")
  public String getDisable() {
    return disable;
  }

  public void setDisable(String disable) {
    this.disable = disable;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The exact-class test means only another MonitorableLinks can compare equal.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    MonitorableLinks monitorableLinks = (MonitorableLinks) o;
    // Both action strings must match exactly, including case.
    return Objects.equals(this.enable, monitorableLinks.enable) &&
        Objects.equals(this.disable, monitorableLinks.disable);
  }

  @Override
  public int hashCode() {
    // Hashes the same pair of fields that equals compares.
    return Objects.hash(enable, disable);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class MonitorableLinks {\n");
    sb.append("    enable: ").append(toIndentedString(enable)).append("\n");
    // Prints both actions one per line inside the braces.
    sb.append("    disable: ").append(toIndentedString(disable)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // Returns the text "null" so a missing action still prints.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
