/*
 * Adds fields for one library health check schedule on top of Reference: name, enabled flag,
 * MonitorableStatus, external links and a trigger description. Jackson maps these through the
 * annotated getters. The inherited atSelf and atType chaining methods are overridden to return
 * this class, so a mixed chain of inherited and own setters stays typed as HealthCheckReference.
 * equals, hashCode and toString combine this class's five fields with the superclass's own
 * results.
 */
package com.tordarel.server.api.rest.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

import javax.validation.Valid;

/**
 * Reference to a library health check schedule
 */
@Schema(name = "HealthCheckReference", description = "Reference to a library health check schedule")
public class HealthCheckReference extends Reference {

  /**
   * Mapped as JSON "name". It may be null because it is not required.
   */
  private String name;

  /**
   * Boolean rather than boolean, so an unset flag stays null instead of reading as false.
   */
  private Boolean enabled;

  private MonitorableStatus status;

  private MonitorableExternalLinks atExternalLinks;

  private String triggerDescription;

  public HealthCheckReference name(String name) {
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

  public HealthCheckReference enabled(Boolean enabled) {
    this.enabled = enabled;
    return this;
  }

  /**
   * Get enabled
   * @return enabled
  */
  @Schema(name = "enabled", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("enabled")
  public Boolean getEnabled() {
    return enabled;
  }

  public void setEnabled(Boolean enabled) {
    this.enabled = enabled;
  }

  public HealthCheckReference status(MonitorableStatus status) {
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
  public MonitorableStatus getStatus() {
    return status;
  }

  public void setStatus(MonitorableStatus status) {
    this.status = status;
  }

  public HealthCheckReference atExternalLinks(MonitorableExternalLinks atExternalLinks) {
    this.atExternalLinks = atExternalLinks;
    return this;
  }

  /**
   * Get atExternalLinks
   * @return atExternalLinks
  */
  @Valid 
  @Schema(name = "@externalLinks", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("@externalLinks")
  public MonitorableExternalLinks getAtExternalLinks() {
    return atExternalLinks;
  }

  public void setAtExternalLinks(MonitorableExternalLinks atExternalLinks) {
    this.atExternalLinks = atExternalLinks;
  }

  public HealthCheckReference triggerDescription(String triggerDescription) {
    this.triggerDescription = triggerDescription;
    return this;
  }

  /**
   * Get triggerDescription
   * @return triggerDescription
  */
  @Schema(name = "triggerDescription", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("triggerDescription")
  public String getTriggerDescription() {
    return triggerDescription;
  }

  public void setTriggerDescription(String triggerDescription) {
    this.triggerDescription = triggerDescription;
  }

  /**
   * Lets the superclass store the value, then returns this typed as HealthCheckReference. A chain
   * like atSelf(s).name(n) can then continue with this class's methods.
   */
  @Override
  public HealthCheckReference atSelf(String atSelf) {
    super.atSelf(atSelf);
    return this;
  }

  /**
   * Same pattern as atSelf: the superclass stores the value, and the narrowed return type keeps
   * the chain going.
   */
  @Override
  public HealthCheckReference atType(String atType) {
    super.atType(atType);
    return this;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The exact class check runs before the cast, so comparing with a plain Reference returns
    // false.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    HealthCheckReference healthCheckReference = (HealthCheckReference) o;
    // All five local fields must match, and super.equals(o) must also hold. The result therefore
    // also depends on how Reference compares its own state.
    return Objects.equals(this.name, healthCheckReference.name) &&
        Objects.equals(this.enabled, healthCheckReference.enabled) &&
        Objects.equals(this.status, healthCheckReference.status) &&
        Objects.equals(this.atExternalLinks, healthCheckReference.atExternalLinks) &&
        Objects.equals(this.triggerDescription, healthCheckReference.triggerDescription) &&
        super.equals(o);
  }

  @Override
  public int hashCode() {
    // Includes super.hashCode() as one more element, so the superclass's state affects the hash
    // the same way it affects equals.
    return Objects.hash(name, enabled, status, atExternalLinks, triggerDescription, super.hashCode());
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class HealthCheckReference {\n");
    // Embeds the superclass's toString first, indented as a block, and then lists this class's
    // fields.
    sb.append("    ").append(toIndentedString(super.toString())).append("\n");
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
    sb.append("    enabled: ").append(toIndentedString(enabled)).append("\n");
    sb.append("    status: ").append(toIndentedString(status)).append("\n");
    sb.append("    atExternalLinks: ").append(toIndentedString(atExternalLinks)).append("\n");
    sb.append("    triggerDescription: ").append(toIndentedString(triggerDescription)).append("\n");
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
    // Shifts every line after the first by four spaces, so the superclass block lines up inside
    // this class's braces.
    return o.toString().replace("\n", "\n    ");
  }
}
