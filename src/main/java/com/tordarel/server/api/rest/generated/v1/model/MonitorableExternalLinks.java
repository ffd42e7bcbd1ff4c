/*
 * Carries two link strings for a monitored item, one to its own page and one to its history, as
 * mapped by Jackson under "guiSelf" and "guiHistory". They are stored as plain strings with no
 * format or URL check. MonitorableReference exposes this object under "@externalLinks". equals,
 * hashCode and toString all read both fields.
 */
package com.tordarel.server.api.rest.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Links to the monitored item in the GUI
 */
@Schema(name = "MonitorableExternalLinks", description = "Links to the monitored item in the GUI")
public class MonitorableExternalLinks {

  /**
   * Either link may be null when it is not present.
   */
  private String guiSelf;

  private String guiHistory;

  /**
   * Returns this so that both links can be set in one chain.
   */
  public MonitorableExternalLinks guiSelf(String guiSelf) {
    this.guiSelf = guiSelf;
    return this;
  }

  /**
   * Get guiSelf
   * @return guiSelf
  */
  @Schema(name = "guiSelf", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("guiSelf")
  public String getGuiSelf() {
    return guiSelf;
  }

  public void setGuiSelf(String guiSelf) {
    this.guiSelf = guiSelf;
  }

  public MonitorableExternalLinks guiHistory(String guiHistory) {
    this.guiHistory = guiHistory;
    return this;
  }

  /**
   * Get guiHistory
   * @return guiHistory
  */
  @Schema(name = "guiHistory", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("guiHistory")
  public String getGuiHistory() {
    return guiHistory;
  }

  public void setGuiHistory(String guiHistory) {
    this.guiHistory = guiHistory;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The exact-class test keeps two plain link objects equal only to each other.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    MonitorableExternalLinks monitorableExternalLinks = (MonitorableExternalLinks) o;
    // Compares the strings character by character, so links that differ only in letter case or a
    // trailing slash are not equal.
    return Objects.equals(this.guiSelf, monitorableExternalLinks.guiSelf) &&
        Objects.equals(this.guiHistory, monitorableExternalLinks.guiHistory);
  }

  @Override
  public int hashCode() {
    // Uses the same two fields as equals, so equal objects always share a hash.
    return Objects.hash(guiSelf, guiHistory);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class MonitorableExternalLinks {\n");
    sb.append("    guiSelf: ").append(toIndentedString(guiSelf)).append("\n");
    // Prints both links as stored. A missing link shows as "null".
    sb.append("    guiHistory: ").append(toIndentedString(guiHistory)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // Gives a printable placeholder instead of calling toString on null.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
