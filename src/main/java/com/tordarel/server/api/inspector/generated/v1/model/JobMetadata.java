/*
 * Describes where a job is stored and its file state: a sandbox and graph file as strings, the
 * file's last-modified value as a BigDecimal, and a Permissions object. Each field has a fluent
 * setter returning this, a plain setter and a getter, and equals, hashCode and toString all use
 * the four fields.
 */
package com.tordarel.server.api.inspector.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Job file and its sandbox
 */
@Schema(name = "JobMetadata", description = "Job file and its sandbox")
public class JobMetadata {

  /**
   * All four fields start null and nothing here checks them, so empty or missing strings pass
   * through unchanged.
   */
  private String sandbox;

  private String graphFile;

  /**
   * BigDecimal.equals also compares scale, so 1.0 and 1.00 make two otherwise identical objects
   * unequal, and they hash differently too.
   */
  private BigDecimal fileLastModified;

  private Permissions permissions;

  public JobMetadata sandbox(String sandbox) {
    this.sandbox = sandbox;
    return this;
  }

  /**
   * Get sandbox
   * @return sandbox
  */
  @Schema(name = "sandbox", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("sandbox")
  public String getSandbox() {
    return sandbox;
  }

  public void setSandbox(String sandbox) {
    this.sandbox = sandbox;
  }

  public JobMetadata graphFile(String graphFile) {
    this.graphFile = graphFile;
    return this;
  }

  /**
   * Get graphFile
   * @return graphFile
  */
  @Schema(name = "graphFile", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("graphFile")
  public String getGraphFile() {
    return graphFile;
  }

  public void setGraphFile(String graphFile) {
    this.graphFile = graphFile;
  }

  public JobMetadata fileLastModified(BigDecimal fileLastModified) {
    this.fileLastModified = fileLastModified;
    return this;
  }

  /**
   * Get fileLastModified
   * @return fileLastModified
  */
  @Schema(name = "fileLastModified", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("fileLastModified")
  public BigDecimal getFileLastModified() {
    return fileLastModified;
  }

  public void setFileLastModified(BigDecimal fileLastModified) {
    this.fileLastModified = fileLastModified;
  }

  /**
   * Keeps the given Permissions by reference, so later changes to that object show through this
   * one.
   */
  public JobMetadata permissions(Permissions permissions) {
    this.permissions = permissions;
    return this;
  }

  /**
   * Get permissions
   * @return permissions
  */
  @Valid 
  @Schema(name = "permissions", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("permissions")
  public Permissions getPermissions() {
    return permissions;
  }

  public void setPermissions(Permissions permissions) {
    this.permissions = permissions;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // getClass comparison means a subclass instance never equals a JobMetadata.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    JobMetadata jobMetadata = (JobMetadata) o;
    // Null-safe comparison of all four fields; two objects with every field null are equal.
    return Objects.equals(this.sandbox, jobMetadata.sandbox) &&
        Objects.equals(this.graphFile, jobMetadata.graphFile) &&
        Objects.equals(this.fileLastModified, jobMetadata.fileLastModified) &&
        Objects.equals(this.permissions, jobMetadata.permissions);
  }

  @Override
  public int hashCode() {
    // Uses the same four fields as equals, so equal objects give equal hashes.
    return Objects.hash(sandbox, graphFile, fileLastModified, permissions);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class JobMetadata {\n");
    sb.append("    sandbox: ").append(toIndentedString(sandbox)).append("\n");
    sb.append("    graphFile: ").append(toIndentedString(graphFile)).append("\n");
    sb.append("    fileLastModified: ").append(toIndentedString(fileLastModified)).append("\n");
    sb.append("    permissions: ").append(toIndentedString(permissions)).append("\n");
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
    // Indents every line after the first of a nested value, such as the Permissions text, by four
    // extra spaces.
    return o.toString().replace("\n", "\n    ");
  }
}
