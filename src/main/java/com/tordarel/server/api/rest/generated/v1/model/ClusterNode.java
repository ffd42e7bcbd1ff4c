/*
 * JSON model of a single cluster node. It carries the metadata keys @self, @type and @links, along
 * with an id, a group name, a status, a URL and a nested Worker. Java identifiers cannot contain
 * '@', so those three keys live in fields spelled with an "at" prefix and are mapped back through
 * @JsonProperty on the getters. The status is an enum that Jackson writes and reads as its plain
 * string value. The @Valid marks on the links, status and worker getters cascade validation into
 * those nested objects. Values are set through chainable fluent methods or through setters, and
 * all eight fields take part in equals, hashCode and toString.
 */
package com.tordarel.server.api.rest.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

import javax.validation.Valid;

/**
 * Cluster node
 */
@Schema(name = "ClusterNode", description = "Cluster node")
public class ClusterNode {

  private String atSelf;

  private String atType;

  private ClusterNodeLinks atLinks;

  private String nodeId;

  private String clusterGroupName;

  /**
   * Written as its string value through ClusterNodeStatus.getValue. When reading, any string
   * outside the ten defined values makes ClusterNodeStatus.fromValue throw
   * IllegalArgumentException.
   */
  private ClusterNodeStatus status;

  private String httpUrl;

  private Worker worker;

  public ClusterNode atSelf(String atSelf) {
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

  public ClusterNode atType(String atType) {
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

  public ClusterNode atLinks(ClusterNodeLinks atLinks) {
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
  public ClusterNodeLinks getAtLinks() {
    return atLinks;
  }

  public void setAtLinks(ClusterNodeLinks atLinks) {
    this.atLinks = atLinks;
  }

  public ClusterNode nodeId(String nodeId) {
    this.nodeId = nodeId;
    return this;
  }

  /**
   * Get nodeId
   * @return nodeId
  */
  @Schema(name = "nodeId", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("nodeId")
  public String getNodeId() {
    return nodeId;
  }

  public void setNodeId(String nodeId) {
    this.nodeId = nodeId;
  }

  public ClusterNode clusterGroupName(String clusterGroupName) {
    this.clusterGroupName = clusterGroupName;
    return this;
  }

  /**
   * Get clusterGroupName
   * @return clusterGroupName
  */
  @Schema(name = "clusterGroupName", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("clusterGroupName")
  public String getClusterGroupName() {
    return clusterGroupName;
  }

  public void setClusterGroupName(String clusterGroupName) {
    this.clusterGroupName = clusterGroupName;
  }

  /**
   * Chainable form, for example new ClusterNode().nodeId(id).status(ClusterNodeStatus.READY) in
   * one expression.
   */
  public ClusterNode status(ClusterNodeStatus status) {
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
  public ClusterNodeStatus getStatus() {
    return status;
  }

  public void setStatus(ClusterNodeStatus status) {
    this.status = status;
  }

  public ClusterNode httpUrl(String httpUrl) {
    this.httpUrl = httpUrl;
    return this;
  }

  /**
   * Get httpUrl
   * @return httpUrl
  */
  @Schema(name = "httpUrl", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("httpUrl")
  public String getHttpUrl() {
    return httpUrl;
  }

  public void setHttpUrl(String httpUrl) {
    this.httpUrl = httpUrl;
  }

  public ClusterNode worker(Worker worker) {
    this.worker = worker;
    return this;
  }

  /**
   * Get worker
   * @return worker
  */
  @Valid 
  @Schema(name = "worker", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("worker")
  public Worker getWorker() {
    return worker;
  }

  public void setWorker(Worker worker) {
    this.worker = worker;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ClusterNode clusterNode = (ClusterNode) o;
    // Nested values are compared through their own equals: ClusterNodeLinks compares its two
    // strings, and the enum status compares by identity.
    return Objects.equals(this.atSelf, clusterNode.atSelf) &&
        Objects.equals(this.atType, clusterNode.atType) &&
        Objects.equals(this.atLinks, clusterNode.atLinks) &&
        Objects.equals(this.nodeId, clusterNode.nodeId) &&
        Objects.equals(this.clusterGroupName, clusterNode.clusterGroupName) &&
        Objects.equals(this.status, clusterNode.status) &&
        Objects.equals(this.httpUrl, clusterNode.httpUrl) &&
        Objects.equals(this.worker, clusterNode.worker);
  }

  @Override
  public int hashCode() {
    // Uses the same eight fields as equals so that equal nodes hash alike, including when nested
    // objects are present.
    return Objects.hash(atSelf, atType, atLinks, nodeId, clusterGroupName, status, httpUrl, worker);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ClusterNode {\n");
    sb.append("    atSelf: ").append(toIndentedString(atSelf)).append("\n");
    sb.append("    atType: ").append(toIndentedString(atType)).append("\n");
    sb.append("    atLinks: ").append(toIndentedString(atLinks)).append("\n");
    sb.append("    nodeId: ").append(toIndentedString(nodeId)).append("\n");
    sb.append("    clusterGroupName: ").append(toIndentedString(clusterGroupName)).append("\n");
    sb.append("    status: ").append(toIndentedString(status)).append("\n");
    sb.append("    httpUrl: ").append(toIndentedString(httpUrl)).append("\n");
    // A non-null worker is printed through its own toString and indented by toIndentedString. A
    // null worker prints as "null".
    sb.append("    worker: ").append(toIndentedString(worker)).append("\n");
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
    // Turns nested multi-line output, such as the atLinks block, into lines indented eight spaces
    // under their label.
    return o.toString().replace("\n", "\n    ");
  }
}
