/*
 * Names the parts of the server configuration that can be chosen for import or export. Unlike the
 * other enums in this set, each JSON string here differs from the constant name, for example
 * USERGROUPS is written as "userGroups".
 */
package com.tordarel.server.api.rest.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Part of the server configuration to import or export
 */
public enum ImportExportInclude {
  
  ALL("all"),

  USERS("users"),

  USERGROUPS("userGroups"),

  SANDBOXES("sandboxes"),

  JOBCONFIGS("jobConfigs"),

  SCHEDULES("schedules"),

  EVENTLISTENERS("eventListeners"),

  DATASERVICES("dataServices"),

  TEMPSPACES("tempSpaces"),

  OPERATIONSDASHBOARDS("operationsDashboards"),

  DATASETS("dataSets"),

  SECRETMANAGERS("secretManagers"),

  LIBRARYREPOSITORIES("libraryRepositories"),

  LIBRARIES("libraries");

  private String value;

  ImportExportInclude(String value) {
    this.value = value;
  }

  /**
   * Jackson writes each constant as this camelCase value, not as the constant name.
   */
  @JsonValue
  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }

  @JsonCreator
  public static ImportExportInclude fromValue(String value) {
    // Compares the JSON value, not the constant name. "userGroups" returns USERGROUPS, while
    // "USERGROUPS" matches nothing and throws.
    for (ImportExportInclude b : ImportExportInclude.values()) {
      if (b.value.equals(value)) {
        return b;
      }
    }
    throw new IllegalArgumentException("Unexpected value '" + value + "'");
  }
}
