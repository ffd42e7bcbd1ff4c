/*
 * Describes one end of a dashboard job, either the source or the target, as a JSON object. It has
 * a name, a free-text type, a FileFormat, a libraryCode and a connectorPath. All five properties
 * are optional, and nothing here enforces which of them belong together for a given type. Each
 * property has a getter, a setter and a fluent method that returns this. equals, hashCode and
 * toString cover the same five fields, so two instances with matching values count as equal even
 * if they are not the same object.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

import javax.validation.Valid;

/**
 * Source or target of a job on the dashboard
 */
@Schema(name = "JobDashboardElementSourceTarget", description = "Source or target of a job on the dashboard")
public class JobDashboardElementSourceTarget {

  private String name;

  /**
   * A plain String, so any text is accepted; no enum or check limits its values in this class.
   */
  private String type;

  private FileFormat fileFormat;

  private String libraryCode;

  private String connectorPath;

  public JobDashboardElementSourceTarget name(String name) {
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

  public JobDashboardElementSourceTarget type(String type) {
    this.type = type;
    return this;
  }

  /**
   * Get type
   * @return type
  */
  @Schema(name = "type", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("type")
  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  /**
   * Stores the reference without copying, so a FileFormat shared by a source and a target is one
   * object.
   */
  public JobDashboardElementSourceTarget fileFormat(FileFormat fileFormat) {
    this.fileFormat = fileFormat;
    return this;
  }

  /**
   * Get fileFormat
   * @return fileFormat
  */
  @Valid 
  @Schema(name = "fileFormat", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("fileFormat")
  public FileFormat getFileFormat() {
    return fileFormat;
  }

  public void setFileFormat(FileFormat fileFormat) {
    this.fileFormat = fileFormat;
  }

  public JobDashboardElementSourceTarget libraryCode(String libraryCode) {
    this.libraryCode = libraryCode;
    return this;
  }

  /**
   * Get libraryCode
   * @return libraryCode
  */
  @Schema(name = "libraryCode", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("libraryCode")
  public String getLibraryCode() {
    return libraryCode;
  }

  public void setLibraryCode(String libraryCode) {
    this.libraryCode = libraryCode;
  }

  public JobDashboardElementSourceTarget connectorPath(String connectorPath) {
    this.connectorPath = connectorPath;
    return this;
  }

  /**
   * Get connectorPath
   * @return connectorPath
  */
  @Schema(name = "connectorPath", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("connectorPath")
  public String getConnectorPath() {
    return connectorPath;
  }

  public void setConnectorPath(String connectorPath) {
    this.connectorPath = connectorPath;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // getClass check, so an instance of a subclass is never equal to this class.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    JobDashboardElementSourceTarget jobDashboardElementSourceTarget = (JobDashboardElementSourceTarget) o;
    // Objects.equals treats two nulls as equal. An instance with only name set therefore equals
    // another with the same name and every other field null.
    return Objects.equals(this.name, jobDashboardElementSourceTarget.name) &&
        Objects.equals(this.type, jobDashboardElementSourceTarget.type) &&
        Objects.equals(this.fileFormat, jobDashboardElementSourceTarget.fileFormat) &&
        Objects.equals(this.libraryCode, jobDashboardElementSourceTarget.libraryCode) &&
        Objects.equals(this.connectorPath, jobDashboardElementSourceTarget.connectorPath);
  }

  @Override
  public int hashCode() {
    // Combines the same five fields that equals compares, which keeps equal instances in the same
    // hash bucket.
    return Objects.hash(name, type, fileFormat, libraryCode, connectorPath);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class JobDashboardElementSourceTarget {\n");
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
    sb.append("    type: ").append(toIndentedString(type)).append("\n");
    // A nested FileFormat that prints on several lines is indented four extra spaces so it stays
    // under "fileFormat:".
    sb.append("    fileFormat: ").append(toIndentedString(fileFormat)).append("\n");
    sb.append("    libraryCode: ").append(toIndentedString(libraryCode)).append("\n");
    sb.append("    connectorPath: ").append(toIndentedString(connectorPath)).append("\n");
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
    // Adds four spaces after each newline; a value with no newline is returned unchanged.
    return o.toString().replace("\n", "\n    ");
  }
}
