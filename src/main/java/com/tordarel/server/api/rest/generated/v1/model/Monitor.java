/*
 * Describes one dashboard monitor as a Jackson bean with @self and @type markers, a name, a status
 * object, an alert level and a list of monitored items. Each property is set by a fluent method
 * that returns this or by a void setter, and items can also be appended one at a time. The items
 * list holds MonitorableReference values, so a Listener, being a subclass, can be one of them.
 * equals, hashCode and toString read all six fields, including the nested status and items.
 */
package com.tordarel.server.api.rest.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Monitor of a dashboard
 */
@Schema(name = "Monitor", description = "Monitor of a dashboard")
public class Monitor {

  private String atSelf;

  private String atType;

  private String name;

  private MonitorStatus status;

  /**
   * This is the same enum type that Listener passes to its inherited alertLevel, so one level
   * value fits both a monitor and its items.
   */
  private MonitorableAlertLevelEnum alertLevel;

  /**
   * A Listener added here keeps its subclass fields. When lists are compared, Listener.equals and
   * its getClass check decide whether it matches the element at the same position in the other
   * list.
   */
  @Valid
  private List<MonitorableReference> items;

  public Monitor atSelf(String atSelf) {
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

  public Monitor atType(String atType) {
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

  public Monitor name(String name) {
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

  public Monitor status(MonitorStatus status) {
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

  public Monitor alertLevel(MonitorableAlertLevelEnum alertLevel) {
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

  /**
   * The list reference is stored without copying, so the caller and this monitor share one list.
   */
  public Monitor items(List<MonitorableReference> items) {
    this.items = items;
    return this;
  }

  /**
   * The ArrayList is created lazily, so the first item can go into an unset list. A list supplied
   * earlier through items or setItems receives the item directly, and the change is visible to
   * whoever passed that list.
   */
  public Monitor addItemsItem(MonitorableReference itemsItem) {
    if (this.items == null) {
      this.items = new ArrayList<>();
    }
    this.items.add(itemsItem);
    return this;
  }

  /**
   * Get items
   * @return items
  */
  @Valid 
  @Schema(name = "items", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("items")
  public List<MonitorableReference> getItems() {
    return items;
  }

  public void setItems(List<MonitorableReference> items) {
    this.items = items;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Monitor monitor = (Monitor) o;
    // status is compared through MonitorStatus.equals and alertLevel through Objects.equals on the
    // enum constant, so both must match along with the other four fields.
    return Objects.equals(this.atSelf, monitor.atSelf) &&
        Objects.equals(this.atType, monitor.atType) &&
        Objects.equals(this.name, monitor.name) &&
        Objects.equals(this.status, monitor.status) &&
        Objects.equals(this.alertLevel, monitor.alertLevel) &&
        Objects.equals(this.items, monitor.items);
  }

  @Override
  public int hashCode() {
    // The hash includes the items list. A monitor held in a hash-based set must not gain or lose
    // items while it is stored there.
    return Objects.hash(atSelf, atType, name, status, alertLevel, items);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class Monitor {\n");
    sb.append("    atSelf: ").append(toIndentedString(atSelf)).append("\n");
    sb.append("    atType: ").append(toIndentedString(atType)).append("\n");
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
    // When the output of status or an item's toString spans several lines, toIndentedString shifts
    // the inner lines four spaces so they stay nested under their label.
    sb.append("    status: ").append(toIndentedString(status)).append("\n");
    sb.append("    alertLevel: ").append(toIndentedString(alertLevel)).append("\n");
    sb.append("    items: ").append(toIndentedString(items)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // Null fields are printed as the text null, so absent properties still appear in the output.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
