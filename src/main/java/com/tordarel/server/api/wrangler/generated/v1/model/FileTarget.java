/*
 * Extends Target with one extra value, fileProperties, describing the file the target writes. The
 * overrides of atSelf, atType, id, name, targetType, errorHandling and modified pass each value to
 * the parent's fluent method and return this as FileTarget, so chains keep this type without
 * casts. equals and hashCode combine the local field with the parent's results, and toString nests
 * the parent's text above the local field.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.OffsetDateTime;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Target writing a file
 */
@Schema(name = "FileTarget", description = "Target writing a file")
public class FileTarget extends Target {

  /**
   * Declared as FileTargetProperties, so it may also hold an ExcelFileTargetProperties, whose
   * equals then also compares the Excel output settings.
   */
  private FileTargetProperties fileProperties;

  public FileTarget fileProperties(FileTargetProperties fileProperties) {
    this.fileProperties = fileProperties;
    return this;
  }

  /**
   * Get fileProperties
   * @return fileProperties
  */
  @Valid 
  @Schema(name = "fileProperties", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("fileProperties")
  public FileTargetProperties getFileProperties() {
    return fileProperties;
  }

  public void setFileProperties(FileTargetProperties fileProperties) {
    this.fileProperties = fileProperties;
  }

  /**
   * Forwarding overrides store nothing locally; they only change the returned type so the chain
   * continues as FileTarget.
   */
  @Override
  public FileTarget atSelf(String atSelf) {
    super.atSelf(atSelf);
    return this;
  }

  @Override
  public FileTarget atType(String atType) {
    super.atType(atType);
    return this;
  }

  @Override
  public FileTarget id(String id) {
    super.id(id);
    return this;
  }

  @Override
  public FileTarget name(String name) {
    super.name(name);
    return this;
  }

  @Override
  public FileTarget targetType(TargetType targetType) {
    super.targetType(targetType);
    return this;
  }

  /**
   * Same pattern for error handling: the parent keeps the value, this returns the subclass.
   */
  @Override
  public FileTarget errorHandling(TargetErrorHandling errorHandling) {
    super.errorHandling(errorHandling);
    return this;
  }

  @Override
  public FileTarget modified(OffsetDateTime modified) {
    super.modified(modified);
    return this;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // getClass excludes any other class, including the parent type itself.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    FileTarget fileTarget = (FileTarget) o;
    // Local field first, then super.equals, which runs only when fileProperties already matches.
    return Objects.equals(this.fileProperties, fileTarget.fileProperties) &&
        super.equals(o);
  }

  @Override
  public int hashCode() {
    // Hashes fileProperties together with the parent's hash so equal targets hash alike.
    return Objects.hash(fileProperties, super.hashCode());
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class FileTarget {\n");
    // Nests the parent's output, each inner line indented four spaces, before fileProperties.
    sb.append("    ").append(toIndentedString(super.toString())).append("\n");
    sb.append("    fileProperties: ").append(toIndentedString(fileProperties)).append("\n");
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
