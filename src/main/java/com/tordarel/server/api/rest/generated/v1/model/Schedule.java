/*
 * Describes a schedule by extending MonitorableReference with its own "@links" object, the sandbox
 * it relates to and a text description of its trigger. Each inherited chaining method shown is
 * overridden only to return Schedule, so mixed chains such as new
 * Schedule().name(n).relatedSandbox(r) type-check. equals and hashCode combine the three local
 * fields with the parent's result, and toString nests the parent's text at the top. relatedSandbox
 * holds a SandboxReference, so its code, name and Reference state all count toward Schedule
 * equality.
 */
package com.tordarel.server.api.rest.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

import javax.validation.Valid;

/**
 * Schedule
 */
@Schema(name = "Schedule", description = "Schedule")
public class Schedule extends MonitorableReference {

  private MonitorableLinks atLinks;

  private SandboxReference relatedSandbox;

  /**
   * Free text; nothing here parses or checks it.
   */
  private String triggerDescription;

  public Schedule atLinks(MonitorableLinks atLinks) {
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
  public MonitorableLinks getAtLinks() {
    return atLinks;
  }

  public void setAtLinks(MonitorableLinks atLinks) {
    this.atLinks = atLinks;
  }

  public Schedule relatedSandbox(SandboxReference relatedSandbox) {
    this.relatedSandbox = relatedSandbox;
    return this;
  }

  /**
   * Get relatedSandbox
   * @return relatedSandbox
  */
  @Valid 
  @Schema(name = "relatedSandbox", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("relatedSandbox")
  public SandboxReference getRelatedSandbox() {
    return relatedSandbox;
  }

  public void setRelatedSandbox(SandboxReference relatedSandbox) {
    this.relatedSandbox = relatedSandbox;
  }

  public Schedule triggerDescription(String triggerDescription) {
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
   * Each of these overrides calls the parent method to store the value and returns this typed as
   * Schedule. A chaining method added to the parent without a matching override here would return
   * the parent type and break a Schedule-typed chain.
   */
  @Override
  public Schedule atSelf(String atSelf) {
    super.atSelf(atSelf);
    return this;
  }

  @Override
  public Schedule atType(String atType) {
    super.atType(atType);
    return this;
  }

  @Override
  public Schedule name(String name) {
    super.name(name);
    return this;
  }

  /**
   * The Boolean is passed through as is, so null reaches the parent unchanged.
   */
  @Override
  public Schedule enabled(Boolean enabled) {
    super.enabled(enabled);
    return this;
  }

  @Override
  public Schedule alertLevel(MonitorableAlertLevelEnum alertLevel) {
    super.alertLevel(alertLevel);
    return this;
  }

  @Override
  public Schedule status(MonitorableStatus status) {
    super.status(status);
    return this;
  }

  @Override
  public Schedule atExternalLinks(MonitorableExternalLinks atExternalLinks) {
    super.atExternalLinks(atExternalLinks);
    return this;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      // With the getClass check, a Schedule never equals a bare MonitorableReference or another
      // subclass, even when their shared fields are the same.
      return false;
    }
    Schedule schedule = (Schedule) o;
    // super.equals runs last, and only after all three local fields match.
    return Objects.equals(this.atLinks, schedule.atLinks) &&
        Objects.equals(this.relatedSandbox, schedule.relatedSandbox) &&
        Objects.equals(this.triggerDescription, schedule.triggerDescription) &&
        super.equals(o);
  }

  @Override
  public int hashCode() {
    // The parent hash is included as one element, matching the parent part of equals.
    return Objects.hash(atLinks, relatedSandbox, triggerDescription, super.hashCode());
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class Schedule {\n");
    // The parent's text is embedded with its inner lines indented, so the inherited fields print
    // in a block above the local ones.
    sb.append("    ").append(toIndentedString(super.toString())).append("\n");
    sb.append("    atLinks: ").append(toIndentedString(atLinks)).append("\n");
    sb.append("    relatedSandbox: ").append(toIndentedString(relatedSandbox)).append("\n");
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
    return o.toString().replace("\n", "\n    ");
  }
}
