/*
 * Describes one monitored item's state: a three-way MonitorableStatusEnum, an optional error
 * message, the time it started failing, and an "@links" object that holds a reset action. No code
 * here ties errorMessage or failingSince to the status value, so any combination, such as OK with
 * an error message, can be stored. Each field has a fluent setter that returns this and a plain
 * setter, and equals, hashCode and toString all read all four fields.
 */
package com.tordarel.server.api.rest.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.OffsetDateTime;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Status of a monitored item
 */
@Schema(name = "MonitorableStatus", description = "Status of a monitored item")
public class MonitorableStatus {

  private MonitorableStatusLinks atLinks;

  private MonitorableStatusEnum status;

  /**
   * Free text that is stored unchanged, and it may span several lines.
   */
  private String errorMessage;

  /**
   * OffsetDateTime keeps its UTC offset, so equals treats the same instant written with two
   * different offsets as different values.
   */
  private OffsetDateTime failingSince;

  public MonitorableStatus atLinks(MonitorableStatusLinks atLinks) {
    this.atLinks = atLinks;
    return this;
  }

  /**
   * Get atLinks
   * @return atLinks
  */
  @Valid 
  @Schema(name = "@links", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("@links")
  public MonitorableStatusLinks getAtLinks() {
    return atLinks;
  }

  public void setAtLinks(MonitorableStatusLinks atLinks) {
    this.atLinks = atLinks;
  }

  public MonitorableStatus status(MonitorableStatusEnum status) {
    this.status = status;
    return this;
  }

  /**
   * Get status
   * @return status
  */
  @Schema(name = "status", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("status")
  public MonitorableStatusEnum getStatus() {
    return status;
  }

  public void setStatus(MonitorableStatusEnum status) {
    this.status = status;
  }

  public MonitorableStatus errorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
    return this;
  }

  /**
   * Get errorMessage
   * @return errorMessage
  */
  @Schema(name = "errorMessage", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("errorMessage")
  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  /**
   * Accepts null to clear the failure time.
   */
  public MonitorableStatus failingSince(OffsetDateTime failingSince) {
    this.failingSince = failingSince;
    return this;
  }

  /**
   * Get failingSince
   * @return failingSince
  */
  @Schema(name = "failingSince", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("failingSince")
  public OffsetDateTime getFailingSince() {
    return failingSince;
  }

  public void setFailingSince(OffsetDateTime failingSince) {
    this.failingSince = failingSince;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    MonitorableStatus monitorableStatus = (MonitorableStatus) o;
    // failingSince uses OffsetDateTime.equals, which compares the local date-time and the offset
    // rather than only the instant.
    return Objects.equals(this.atLinks, monitorableStatus.atLinks) &&
        Objects.equals(this.status, monitorableStatus.status) &&
        Objects.equals(this.errorMessage, monitorableStatus.errorMessage) &&
        Objects.equals(this.failingSince, monitorableStatus.failingSince);
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields that equals compares.
    return Objects.hash(atLinks, status, errorMessage, failingSince);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class MonitorableStatus {\n");
    // The nested links block is re-indented, so its "reset" line sits under "atLinks:".
    sb.append("    atLinks: ").append(toIndentedString(atLinks)).append("\n");
    sb.append("    status: ").append(toIndentedString(status)).append("\n");
    sb.append("    errorMessage: ").append(toIndentedString(errorMessage)).append("\n");
    // OffsetDateTime.toString prints ISO-8601 text with its offset.
    sb.append("    failingSince: ").append(toIndentedString(failingSince)).append("\n");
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
    // A multi-line errorMessage also has each later line indented by four spaces.
    return o.toString().replace("\n", "\n    ");
  }
}
