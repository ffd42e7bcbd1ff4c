/*
 * Extends Source with one extra value, fileProperties, describing the file the source reads. The
 * overrides of atSelf, atType, id, name, sourceType and modified hand each value to the parent's
 * fluent method and return this as FileSource, so a chain can mix parent and local setters without
 * casts. equals and hashCode join the local field with the parent's results, and toString nests
 * the parent's text above the local field.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.OffsetDateTime;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Source reading a file
 */
@Schema(name = "FileSource", description = "Source reading a file")
public class FileSource extends Source {

  /**
   * Declared as FileSourceProperties, so it can also hold an ExcelFileSourceProperties, whose own
   * equals then compares the Excel settings too.
   */
  private FileSourceProperties fileProperties;

  public FileSource fileProperties(FileSourceProperties fileProperties) {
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
  public FileSourceProperties getFileProperties() {
    return fileProperties;
  }

  public void setFileProperties(FileSourceProperties fileProperties) {
    this.fileProperties = fileProperties;
  }

  /**
   * Each override only forwards and narrows the return type; none of them stores anything in this
   * class.
   */
  @Override
  public FileSource atSelf(String atSelf) {
    super.atSelf(atSelf);
    return this;
  }

  @Override
  public FileSource atType(String atType) {
    super.atType(atType);
    return this;
  }

  @Override
  public FileSource id(String id) {
    super.id(id);
    return this;
  }

  @Override
  public FileSource name(String name) {
    super.name(name);
    return this;
  }

  @Override
  public FileSource sourceType(SourceType sourceType) {
    super.sourceType(sourceType);
    return this;
  }

  @Override
  public FileSource modified(OffsetDateTime modified) {
    super.modified(modified);
    return this;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Exact class match, so a plain Source with the same fields is never equal to a FileSource.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    FileSource fileSource = (FileSource) o;
    // Compares properties through their own equals; with an ExcelFileSourceProperties on one side,
    // its getClass check makes it unequal to a properties object of any other class.
    return Objects.equals(this.fileProperties, fileSource.fileProperties) &&
        super.equals(o);
  }

  @Override
  public int hashCode() {
    // The parent's hash enters as one element, matching the two-part equals.
    return Objects.hash(fileProperties, super.hashCode());
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class FileSource {\n");
    // The parent's text is printed first, shifted four spaces per inner line so it reads as
    // nested.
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
