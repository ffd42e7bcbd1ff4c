/*
 * Holds the single action link, restart, that a worker offers, as a string read and written under
 * the JSON key restart.
 */
package com.tordarel.server.api.rest.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Actions of a worker
 */
@Schema(name = "WorkerLinks", description = "Actions of a worker")
public class WorkerLinks {

  /**
   * Null when no restart action is given; equals and hashCode treat two null values as equal.
   */
  private String restart;

  public WorkerLinks restart(String restart) {
    this.restart = restart;
    return this;
  }

  /**
   * Get restart
   * @return restart
  */
  @Schema(name = "restart", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("restart")
  public String getRestart() {
    return restart;
  }

  public void setRestart(String restart) {
    this.restart = restart;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    WorkerLinks workerLinks = (WorkerLinks) o;
    // Equality rests only on the restart string; the getClass check above keeps subclasses
    // unequal.
    return Objects.equals(this.restart, workerLinks.restart);
  }

  @Override
  public int hashCode() {
    return Objects.hash(restart);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class WorkerLinks {\n");
    // This single line is the part a Worker's toString indents under its atLinks label.
    sb.append("    restart: ").append(toIndentedString(restart)).append("\n");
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
