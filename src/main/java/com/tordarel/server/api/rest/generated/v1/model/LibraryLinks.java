/*
 * Holds the five action links of a library as plain strings, which Jackson reads and writes under
 * the same JSON names as the fields; Library carries one instance under its "@links" key. Each
 * action can be set through a plain setter or a chaining method that returns this. equals,
 * hashCode and toString use all five strings, so two link sets match only when every string
 * matches, nulls included.
 */
package com.tordarel.server.api.rest.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Actions of a library
 */
@Schema(name = "LibraryLinks", description = "Actions of a library")
public class LibraryLinks {

  /**
   * A null string means the action is absent; nothing here checks that a value is a well-formed
   * link or URL.
   */
  private String enable;

  private String disable;

  private String initialize;

  private String runHealthCheck;

  private String scheduleHealthCheck;

  /**
   * This chaining setter lets, e.g., new LibraryLinks().enable(a).disable(b) fill two actions in
   * one expression and return the same object.
   */
  public LibraryLinks enable(String enable) {
    this.enable = enable;
    return this;
  }

  /**
   * Get enable
   * @return enable
  */
  @Schema(name = "enable", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("enable")
  public String getEnable() {
    return enable;
  }

  public void setEnable(String enable) {
    this.enable = enable;
  }

  public LibraryLinks disable(String disable) {
    this.disable = disable;
    return this;
  }

  /**
   * Get disable
   * @return disable
  */
  @Schema(name = "disable", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("disable")
  public String getDisable() {
    return disable;
  }

  public void setDisable(String disable) {
    this.disable = disable;
  }

  public LibraryLinks initialize(String initialize) {
    this.initialize = initialize;
    return this;
  }

  /**
   * Get initialize
   * @return initialize
  */
  @Schema(name = "initialize", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("initialize")
  public String getInitialize() {
    return initialize;
  }

  public void setInitialize(String initialize) {
    this.initialize = initialize;
  }

  public LibraryLinks runHealthCheck(String runHealthCheck) {
    this.runHealthCheck = runHealthCheck;
    return this;
  }

  /**
   * Get runHealthCheck
   * @return runHealthCheck
  */
  @Schema(name = "runHealthCheck", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("runHealthCheck")
  public String getRunHealthCheck() {
    return runHealthCheck;
  }

  public void setRunHealthCheck(String runHealthCheck) {
    this.runHealthCheck = runHealthCheck;
  }

  public LibraryLinks scheduleHealthCheck(String scheduleHealthCheck) {
    this.scheduleHealthCheck = scheduleHealthCheck;
    return this;
  }

  /**
   * Get scheduleHealthCheck
   * @return scheduleHealthCheck
  */
  @Schema(name = "scheduleHealthCheck", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("scheduleHealthCheck")
  public String getScheduleHealthCheck() {
    return scheduleHealthCheck;
  }

  public void setScheduleHealthCheck(String scheduleHealthCheck) {
    this.scheduleHealthCheck = scheduleHealthCheck;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Rejects null and any object of another class, subclasses included, before casting, so the
    // cast below cannot fail.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LibraryLinks libraryLinks = (LibraryLinks) o;
    // String comparison is exact and case-sensitive, so a link that differs only in letter case
    // makes the two objects unequal.
    return Objects.equals(this.enable, libraryLinks.enable) &&
        Objects.equals(this.disable, libraryLinks.disable) &&
        Objects.equals(this.initialize, libraryLinks.initialize) &&
        Objects.equals(this.runHealthCheck, libraryLinks.runHealthCheck) &&
        Objects.equals(this.scheduleHealthCheck, libraryLinks.scheduleHealthCheck);
  }

  @Override
  public int hashCode() {
    // Hashes the same five fields, so equal link sets give equal hash codes, as HashMap and
    // HashSet require.
    return Objects.hash(enable, disable, initialize, runHealthCheck, scheduleHealthCheck);
  }

  @Override
  public String toString() {
    // Produces text like "class LibraryLinks {\n    enable: x\n ...}"; when this is nested in
    // Library, the inner lines get four more spaces.
    StringBuilder sb = new StringBuilder();
    sb.append("class LibraryLinks {\n");
    sb.append("    enable: ").append(toIndentedString(enable)).append("\n");
    sb.append("    disable: ").append(toIndentedString(disable)).append("\n");
    sb.append("    initialize: ").append(toIndentedString(initialize)).append("\n");
    sb.append("    runHealthCheck: ").append(toIndentedString(runHealthCheck)).append("\n");
    sb.append("    scheduleHealthCheck: ").append(toIndentedString(scheduleHealthCheck)).append("\n");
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
    // A string holding a newline is split across lines, and each continuation is indented four
    // spaces so it stays inside this block.
    return o.toString().replace("\n", "\n    ");
  }
}
