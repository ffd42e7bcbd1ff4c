/*
 * Holds the single "reset" action string for a monitored item's status, which MonitorableStatus
 * exposes under "@links". The string is stored as given with no format check, and equals, hashCode
 * and toString read only that one field.
 */
package com.tordarel.server.api.rest.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Actions of a monitored item's status
 */
@Schema(name = "MonitorableStatusLinks", description = "Actions of a monitored item's status")
public class MonitorableStatusLinks {

  /**
   * Null when no reset action is offered.
   */
  private String reset;

  public MonitorableStatusLinks reset(String reset) {
    this.reset = reset;
    return this;
  }

  /**
   * Get reset
   * @return reset
  */
  @Schema(name = "reset", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("reset")
  public String getReset() {
    return reset;
  }

  public void setReset(String reset) {
    this.reset = reset;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The exact-class test means only another MonitorableStatusLinks can compare equal.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    MonitorableStatusLinks monitorableStatusLinks = (MonitorableStatusLinks) o;
    // Equal exactly when both reset strings match, or when both are null.
    return Objects.equals(this.reset, monitorableStatusLinks.reset);
  }

  @Override
  public int hashCode() {
    // Objects.hash wraps the single field in an array, so the result is not reset.hashCode()
    // itself, but it is still consistent with equals.
    return Objects.hash(reset);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class MonitorableStatusLinks {\n");
    // Prints the single field, or "null" when it is unset.
    sb.append("    reset: ").append(toIndentedString(reset)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
