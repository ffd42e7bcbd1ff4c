/*
 * Extends the @self and @type pair from Reference with a monitored item's name, enabled flag,
 * alert level, nested MonitorableStatus and external links. The nested status and links objects
 * are stored by reference, and @Valid on their getters makes bean validation descend into them.
 * The two inherited fluent setters are overridden so that a chain keeps the MonitorableReference
 * type. equals, hashCode and toString each combine the five local fields with Reference's result,
 * so a new field has to be added to all three.
 */
package com.tordarel.server.api.rest.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

import javax.validation.Valid;

/**
 * Reference to a monitored item
 */
@Schema(name = "MonitorableReference", description = "Reference to a monitored item")
public class MonitorableReference extends Reference {

  private String name;

  /**
   * A boxed Boolean, so null means the flag was not given, which differs from false. Unboxing a
   * null value into a boolean would throw.
   */
  private Boolean enabled;

  /**
   * Shares MonitorableAlertLevelEnum with MonitorReference, so both accept the same five wire
   * values.
   */
  private MonitorableAlertLevelEnum alertLevel;

  /**
   * Holds the item's own status object, which includes its error text, failure time and reset
   * link.
   */
  private MonitorableStatus status;

  private MonitorableExternalLinks atExternalLinks;

  public MonitorableReference name(String name) {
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

  public MonitorableReference enabled(Boolean enabled) {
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

  public MonitorableReference alertLevel(MonitorableAlertLevelEnum alertLevel) {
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

  public MonitorableReference status(MonitorableStatus status) {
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

  /**
   * Stores the given object itself, so later changes to it are visible through this reference.
   */
  public MonitorableReference atExternalLinks(MonitorableExternalLinks atExternalLinks) {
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

  @Override
  public MonitorableReference atSelf(String atSelf) {
    super.atSelf(atSelf);
    return this;
  }

  @Override
  public MonitorableReference atType(String atType) {
    super.atType(atType);
    return this;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Combined with the same exact-class check in Reference.equals, this keeps a Reference and a
    // MonitorableReference with equal @self and @type from ever comparing equal.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    MonitorableReference monitorableReference = (MonitorableReference) o;
    // Nested status and links are compared through their own equals, so two separately built but
    // field-equal status objects count as equal. super.equals runs last, so it is only reached
    // when the five local fields already match.
    return Objects.equals(this.name, monitorableReference.name) &&
        Objects.equals(this.enabled, monitorableReference.enabled) &&
        Objects.equals(this.alertLevel, monitorableReference.alertLevel) &&
        Objects.equals(this.status, monitorableReference.status) &&
        Objects.equals(this.atExternalLinks, monitorableReference.atExternalLinks) &&
        super.equals(o);
  }

  @Override
  public int hashCode() {
    // Folds the parent's hash in as one element and uses the same fields as equals, so equal
    // references always hash alike.
    return Objects.hash(name, enabled, alertLevel, status, atExternalLinks, super.hashCode());
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class MonitorableReference {\n");
    // Prints the parent's block first. The nested status and links blocks below are re-indented,
    // so their inner lines sit under their labels.
    sb.append("    ").append(toIndentedString(super.toString())).append("\n");
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
    sb.append("    enabled: ").append(toIndentedString(enabled)).append("\n");
    sb.append("    alertLevel: ").append(toIndentedString(alertLevel)).append("\n");
    sb.append("    status: ").append(toIndentedString(status)).append("\n");
    sb.append("    atExternalLinks: ").append(toIndentedString(atExternalLinks)).append("\n");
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
