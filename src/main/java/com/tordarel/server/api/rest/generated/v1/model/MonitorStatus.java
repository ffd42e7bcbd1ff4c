/*
 * Summarises a monitor's state as one MonitorStatusEnum value plus four counts of its items:
 * passing, failing, warning and disabled. The counts are boxed Integers, so a count that was never
 * sent stays null and is not confused with zero. Nothing in this class checks that counts are
 * non-negative or that they agree with status. Each field follows the same pattern of fluent
 * setter, plain setter and annotated getter, and all five feed equals, hashCode and toString.
 */
package com.tordarel.server.api.rest.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Status of a monitor with counts of its items
 */
@Schema(name = "MonitorStatus", description = "Status of a monitor with counts of its items")
public class MonitorStatus {

  /**
   * Limited to the two MonitorStatusEnum constants, OK and FAIL. This type has no warn state, even
   * though a warning count exists.
   */
  private MonitorStatusEnum status;

  /**
   * Null means the value was absent. Unboxing it into an int would throw NullPointerException.
   */
  private Integer passing;

  private Integer failing;

  private Integer warning;

  private Integer disabled;

  public MonitorStatus status(MonitorStatusEnum status) {
    this.status = status;
    return this;
  }

  /**
   * Get status
   * @return status
  */
  @Schema(name = "status", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("status")
  public MonitorStatusEnum getStatus() {
    return status;
  }

  public void setStatus(MonitorStatusEnum status) {
    this.status = status;
  }

  /**
   * Returns this, so a status can be built in one chain, for example new
   * MonitorStatus().status(MonitorStatusEnum.OK).passing(3).
   */
  public MonitorStatus passing(Integer passing) {
    this.passing = passing;
    return this;
  }

  /**
   * Get passing
   * @return passing
  */
  @Schema(name = "passing", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("passing")
  public Integer getPassing() {
    return passing;
  }

  public void setPassing(Integer passing) {
    this.passing = passing;
  }

  public MonitorStatus failing(Integer failing) {
    this.failing = failing;
    return this;
  }

  /**
   * Get failing
   * @return failing
  */
  @Schema(name = "failing", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("failing")
  public Integer getFailing() {
    return failing;
  }

  public void setFailing(Integer failing) {
    this.failing = failing;
  }

  public MonitorStatus warning(Integer warning) {
    this.warning = warning;
    return this;
  }

  /**
   * Get warning
   * @return warning
  */
  @Schema(name = "warning", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("warning")
  public Integer getWarning() {
    return warning;
  }

  public void setWarning(Integer warning) {
    this.warning = warning;
  }

  public MonitorStatus disabled(Integer disabled) {
    this.disabled = disabled;
    return this;
  }

  /**
   * Get disabled
   * @return disabled
  */
  @Schema(name = "disabled", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("disabled")
  public Integer getDisabled() {
    return disabled;
  }

  public void setDisabled(Integer disabled) {
    this.disabled = disabled;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The exact-class test keeps equality symmetric if a subclass is ever introduced.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    MonitorStatus monitorStatus = (MonitorStatus) o;
    // Boxed counts are compared by value through Objects.equals, so passing 1000 equals another
    // 1000 even when the two Integer instances differ.
    return Objects.equals(this.status, monitorStatus.status) &&
        Objects.equals(this.passing, monitorStatus.passing) &&
        Objects.equals(this.failing, monitorStatus.failing) &&
        Objects.equals(this.warning, monitorStatus.warning) &&
        Objects.equals(this.disabled, monitorStatus.disabled);
  }

  @Override
  public int hashCode() {
    // Hashes the same five fields that equals compares. Two statuses with all fields null hash
    // alike and also compare equal.
    return Objects.hash(status, passing, failing, warning, disabled);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class MonitorStatus {\n");
    // Prints the enum through its toString, which returns the wire text. With status OK, passing 3
    // and every other field null, the output is "class MonitorStatus {\n    status: ok\n
    // passing: 3\n    failing: null\n    warning: null\n    disabled: null\n}".
    sb.append("    status: ").append(toIndentedString(status)).append("\n");
    sb.append("    passing: ").append(toIndentedString(passing)).append("\n");
    sb.append("    failing: ").append(toIndentedString(failing)).append("\n");
    sb.append("    warning: ").append(toIndentedString(warning)).append("\n");
    sb.append("    disabled: ").append(toIndentedString(disabled)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // A null count prints as "null", which keeps it distinct from "0".
    if (o == null) {
      return "null";
    }
    // Counts and the enum have no line breaks, so for this class the replace only affects
    // multi-line values.
    return o.toString().replace("\n", "\n    ");
  }
}
