/*
 * Describes a worker in JSON by three fields: a name, a WorkerStatus written as its string
 * constant, and an @links object holding the actions available for it. Fields are filled through
 * chainable methods or setters, and equals, hashCode and toString use all three.
 */
package com.tordarel.server.api.rest.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

import javax.validation.Valid;

/**
 * Worker of a cluster node
 */
@Schema(name = "Worker", description = "Worker of a cluster node")
public class Worker {

  private WorkerLinks atLinks;

  private String name;

  /**
   * Written through WorkerStatus.getValue and read back through WorkerStatus.fromValue, so an
   * unknown status text makes deserialization fail.
   */
  private WorkerStatus status;

  public Worker atLinks(WorkerLinks atLinks) {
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
  public WorkerLinks getAtLinks() {
    return atLinks;
  }

  public void setAtLinks(WorkerLinks atLinks) {
    this.atLinks = atLinks;
  }

  public Worker name(String name) {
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

  public Worker status(WorkerStatus status) {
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
  public WorkerStatus getStatus() {
    return status;
  }

  public void setStatus(WorkerStatus status) {
    this.status = status;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Worker worker = (Worker) o;
    // Compares links through WorkerLinks.equals, which checks the restart value, and compares
    // status by enum identity.
    return Objects.equals(this.atLinks, worker.atLinks) &&
        Objects.equals(this.name, worker.name) &&
        Objects.equals(this.status, worker.status);
  }

  @Override
  public int hashCode() {
    // Mirrors equals over atLinks, name and status, so equal workers hash alike.
    return Objects.hash(atLinks, name, status);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class Worker {\n");
    sb.append("    atLinks: ").append(toIndentedString(atLinks)).append("\n");
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
    sb.append("    status: ").append(toIndentedString(status)).append("\n");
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
    // Indents the nested WorkerLinks output, which spans three lines, by four spaces under its
    // label.
    return o.toString().replace("\n", "\n    ");
  }
}
