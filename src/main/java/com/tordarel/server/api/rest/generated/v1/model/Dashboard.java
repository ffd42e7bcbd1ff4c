/*
 * Holds one dashboard for the REST API: the strings atSelf and atType, a name, a default flag and
 * a list of monitor references. Jackson reads and writes each property under the key in its
 * getter's @JsonProperty, so atSelf and atType travel as @self and @type, and every Schema entry
 * is marked optional. Each property can be set by its setter or by a fluent method that returns
 * this for chaining. Both kinds write the same field, with no checks and no copying. equals,
 * hashCode and toString all read the same five fields.
 */
package com.tordarel.server.api.rest.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Dashboard
 */
@Schema(name = "Dashboard", description = "Dashboard")
public class Dashboard {

  private String atSelf;

  private String atType;

  private String name;

  private Boolean isDefault;

  @Valid
  private List<MonitorReference> monitors;

  public Dashboard atSelf(String atSelf) {
    this.atSelf = atSelf;
    return this;
  }

  /**
   * Get atSelf
   * @return atSelf
  */
  @Schema(name = "@self", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("@self")
  public String getAtSelf() {
    return atSelf;
  }

  public void setAtSelf(String atSelf) {
    this.atSelf = atSelf;
  }

  public Dashboard atType(String atType) {
    this.atType = atType;
    return this;
  }

  /**
   * Get atType
   * @return atType
  */
  @Schema(name = "@type", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("@type")
  public String getAtType() {
    return atType;
  }

  public void setAtType(String atType) {
    this.atType = atType;
  }

  public Dashboard name(String name) {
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

  public Dashboard isDefault(Boolean isDefault) {
    this.isDefault = isDefault;
    return this;
  }

  /**
   * Get isDefault
   * @return isDefault
  */
  @Schema(name = "isDefault", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("isDefault")
  public Boolean getIsDefault() {
    return isDefault;
  }

  public void setIsDefault(Boolean isDefault) {
    this.isDefault = isDefault;
  }

  /**
   * Keeps the caller's list by reference, so later changes to that list show up in this dashboard
   * and in its equals and hashCode.
   */
  public Dashboard monitors(List<MonitorReference> monitors) {
    this.monitors = monitors;
    return this;
  }

  public Dashboard addMonitorsItem(MonitorReference monitorsItem) {
    // Creates an ArrayList on the first add when none is held; after that, items go into whatever
    // list monitors or setMonitors supplied.
    if (this.monitors == null) {
      this.monitors = new ArrayList<>();
    }
    this.monitors.add(monitorsItem);
    return this;
  }

  /**
   * Get monitors
   * @return monitors
  */
  @Valid 
  @Schema(name = "monitors", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("monitors")
  public List<MonitorReference> getMonitors() {
    return monitors;
  }

  public void setMonitors(List<MonitorReference> monitors) {
    this.monitors = monitors;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
    // Dashboard even with equal fields; Objects.equals below treats two nulls as equal.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Dashboard dashboard = (Dashboard) o;
    return Objects.equals(this.atSelf, dashboard.atSelf) &&
        Objects.equals(this.atType, dashboard.atType) &&
        Objects.equals(this.name, dashboard.name) &&
        Objects.equals(this.isDefault, dashboard.isDefault) &&
        Objects.equals(this.monitors, dashboard.monitors);
  }

  @Override
  public int hashCode() {
    // Hashes the same five fields equals compares, so equal dashboards get equal hashes; with
    // every field null the result is 31^5 = 28629151.
    return Objects.hash(atSelf, atType, name, isDefault, monitors);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class Dashboard {\n");
    sb.append("    atSelf: ").append(toIndentedString(atSelf)).append("\n");
    sb.append("    atType: ").append(toIndentedString(atType)).append("\n");
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
    sb.append("    isDefault: ").append(toIndentedString(isDefault)).append("\n");
    sb.append("    monitors: ").append(toIndentedString(monitors)).append("\n");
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
    // Shifts every inner line of a nested value four spaces so it sits inside this block; for
    // example "a\nb" becomes "a\n    b", and a null field prints as the text null.
    return o.toString().replace("\n", "\n    ");
  }
}
