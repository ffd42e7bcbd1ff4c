/*
 * Extends the @self and @type pair from Reference with a monitor's name, its MonitorStatus summary
 * and an alert level. The two inherited fluent setters are overridden only to narrow their return
 * type, so a chain can start with atSelf or atType and still reach name(...). equals, hashCode and
 * toString each combine this class's three fields with Reference's results, so both levels must
 * stay in step when fields change.
 */
package com.tordarel.server.api.rest.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

import javax.validation.Valid;

/**
 * Reference to a monitor
 */
@Schema(name = "MonitorReference", description = "Reference to a monitor")
public class MonitorReference extends Reference {

  private String name;

  private MonitorStatus status;

  /**
   * Uses the same alert-level enum as MonitorableReference, so both reference types share one set
   * of wire values.
   */
  private MonitorableAlertLevelEnum alertLevel;

  public MonitorReference name(String name) {
    this.name = name;
    return this;
  }

  /**
   * Get name
   * @return name
  */
  @Schema(name = "name", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("name")
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public MonitorReference status(MonitorStatus status) {
    this.status = status;
    return this;
  }

  /**
   * Get status
   * @return status
  */
  @Valid 
  @Schema(name = "status", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("status")
  public MonitorStatus getStatus() {
    return status;
  }

  public void setStatus(MonitorStatus status) {
    this.status = status;
  }

  public MonitorReference alertLevel(MonitorableAlertLevelEnum alertLevel) {
    this.alertLevel = alertLevel;
    return this;
  }

  /**
   * Get alertLevel
   * @return alertLevel
  */
  @Schema(name = "alertLevel", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("alertLevel")
  public MonitorableAlertLevelEnum getAlertLevel() {
    return alertLevel;
  }

  public void setAlertLevel(MonitorableAlertLevelEnum alertLevel) {
    this.alertLevel = alertLevel;
  }

  @Override
  public MonitorReference atSelf(String atSelf) {
    super.atSelf(atSelf);
    return this;
  }

  @Override
  public MonitorReference atType(String atType) {
    // Delegates storage to Reference, so getAtType reads the same field that this method writes.
    super.atType(atType);
    return this;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Together with the same exact-class check in Reference.equals, a Reference and a
    // MonitorReference never compare equal, even with matching @self and @type.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    MonitorReference monitorReference = (MonitorReference) o;
    return Objects.equals(this.name, monitorReference.name) &&
        Objects.equals(this.status, monitorReference.status) &&
        Objects.equals(this.alertLevel, monitorReference.alertLevel) &&
        super.equals(o);
  }

  @Override
  public int hashCode() {
    // The parent's hash enters as a single element, so a change in @self or @type also changes
    // this hash.
    return Objects.hash(name, status, alertLevel, super.hashCode());
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class MonitorReference {\n");
    // Puts the parent's whole block first, indented as one nested entry with no field label in
    // front.
    sb.append("    ").append(toIndentedString(super.toString())).append("\n");
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
    sb.append("    status: ").append(toIndentedString(status)).append("\n");
    sb.append("    alertLevel: ").append(toIndentedString(alertLevel)).append("\n");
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
