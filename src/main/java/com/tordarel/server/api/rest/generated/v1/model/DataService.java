/*
 * Describes a data service endpoint by adding links, a related sandbox reference, a trigger
 * description and a dataAppEnabled flag to the fields inherited from MonitorableReference. Each
 * inherited fluent method is overridden to call the superclass and return DataService, so a chain
 * such as new DataService().name(n).relatedSandbox(s) keeps the subclass type and can reach its
 * own methods. equals and hashCode combine the four local fields with the superclass's own equals
 * and hashCode, and toString nests the superclass output inside this object's block.
 */
package com.tordarel.server.api.rest.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

import javax.validation.Valid;

/**
 * Data service endpoint
 */
@Schema(name = "DataService", description = "Data service endpoint")
public class DataService extends MonitorableReference {

  private MonitorableLinks atLinks;

  private SandboxReference relatedSandbox;

  private String triggerDescription;

  /**
   * Boxed, so an unset flag stays null and is distinct from false.
   */
  private Boolean dataAppEnabled;

  public DataService atLinks(MonitorableLinks atLinks) {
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

  public DataService relatedSandbox(SandboxReference relatedSandbox) {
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

  public DataService triggerDescription(String triggerDescription) {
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

  public DataService dataAppEnabled(Boolean dataAppEnabled) {
    this.dataAppEnabled = dataAppEnabled;
    return this;
  }

  /**
   * Get dataAppEnabled
   * @return dataAppEnabled
  */
  @Schema(name = "dataAppEnabled", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("dataAppEnabled")
  public Boolean getDataAppEnabled() {
    return dataAppEnabled;
  }

  public void setDataAppEnabled(Boolean dataAppEnabled) {
    this.dataAppEnabled = dataAppEnabled;
  }

  /**
   * Without this override the call would return the parent's declared type, and a chain could not
   * continue into atLinks or relatedSandbox without a cast.
   */
  @Override
  public DataService atSelf(String atSelf) {
    super.atSelf(atSelf);
    return this;
  }

  @Override
  public DataService atType(String atType) {
    super.atType(atType);
    return this;
  }

  @Override
  public DataService name(String name) {
    super.name(name);
    return this;
  }

  /**
   * Same pattern for the other inherited properties: the superclass stores the value and this
   * override only narrows the return type to DataService.
   */
  @Override
  public DataService enabled(Boolean enabled) {
    super.enabled(enabled);
    return this;
  }

  @Override
  public DataService alertLevel(MonitorableAlertLevelEnum alertLevel) {
    super.alertLevel(alertLevel);
    return this;
  }

  @Override
  public DataService status(MonitorableStatus status) {
    super.status(status);
    return this;
  }

  @Override
  public DataService atExternalLinks(MonitorableExternalLinks atExternalLinks) {
    super.atExternalLinks(atExternalLinks);
    return this;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // getClass limits equality to exactly DataService; because super.equals receives the same
    // object, the superclass check also sees a DataService.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DataService dataService = (DataService) o;
    // The local fields are compared first, and super.equals runs last only when they all match, so
    // inherited fields such as name and status decide the rest.
    return Objects.equals(this.atLinks, dataService.atLinks) &&
        Objects.equals(this.relatedSandbox, dataService.relatedSandbox) &&
        Objects.equals(this.triggerDescription, dataService.triggerDescription) &&
        Objects.equals(this.dataAppEnabled, dataService.dataAppEnabled) &&
        super.equals(o);
  }

  @Override
  public int hashCode() {
    // Feeds super.hashCode() in as a fifth value, so a change to an inherited field alters the
    // hash just as it alters equals.
    return Objects.hash(atLinks, relatedSandbox, triggerDescription, dataAppEnabled, super.hashCode());
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class DataService {\n");
    // Inserts the parent's toString as one indented block ahead of the local fields; its inner
    // lines are shifted four spaces so the two levels stay apart.
    sb.append("    ").append(toIndentedString(super.toString())).append("\n");
    sb.append("    atLinks: ").append(toIndentedString(atLinks)).append("\n");
    sb.append("    relatedSandbox: ").append(toIndentedString(relatedSandbox)).append("\n");
    sb.append("    triggerDescription: ").append(toIndentedString(triggerDescription)).append("\n");
    sb.append("    dataAppEnabled: ").append(toIndentedString(dataAppEnabled)).append("\n");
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
