/*
 * Holds two optional flags for a job, execPermission and debugDataPermission, as a JSON model.
 * Jackson reads and writes them through the annotated getters and the setters, and code that
 * builds one can chain the fluent methods instead. Equality, hashing and the text form all cover
 * the same two fields, so instances compare by value.
 */
package com.tordarel.server.api.inspector.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Permissions of the user on a job
 */
@Schema(name = "Permissions", description = "Permissions of the user on a job")
public class Permissions {

  /**
   * Boxed, so it stays null until set; equals, hashCode and toString all accept null here.
   */
  private Boolean execPermission;

  private Boolean debugDataPermission;

  /**
   * Fluent form of the setter that returns this so calls chain, as in new
   * Permissions().execPermission(true).debugDataPermission(false).
   */
  public Permissions execPermission(Boolean execPermission) {
    this.execPermission = execPermission;
    return this;
  }

  /**
   * Get execPermission
   * @return execPermission
  */
  @Schema(name = "execPermission", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("execPermission")
  public Boolean getExecPermission() {
    return execPermission;
  }

  public void setExecPermission(Boolean execPermission) {
    this.execPermission = execPermission;
  }

  public Permissions debugDataPermission(Boolean debugDataPermission) {
    this.debugDataPermission = debugDataPermission;
    return this;
  }

  /**
   * Get debugDataPermission
   * @return debugDataPermission
  */
  @Schema(name = "debugDataPermission", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("debugDataPermission")
  public Boolean getDebugDataPermission() {
    return debugDataPermission;
  }

  public void setDebugDataPermission(Boolean debugDataPermission) {
    this.debugDataPermission = debugDataPermission;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing exact classes means a subclass instance never equals a Permissions, even with the
    // same flags.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Permissions permissions = (Permissions) o;
    return Objects.equals(this.execPermission, permissions.execPermission) &&
        Objects.equals(this.debugDataPermission, permissions.debugDataPermission);
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields that equals compares, so equal objects get equal hash codes.
    return Objects.hash(execPermission, debugDataPermission);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class Permissions {\n");
    sb.append("    execPermission: ").append(toIndentedString(execPermission)).append("\n");
    sb.append("    debugDataPermission: ").append(toIndentedString(debugDataPermission)).append("\n");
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
