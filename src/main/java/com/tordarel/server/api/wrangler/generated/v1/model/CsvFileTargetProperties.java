/*
 * Describes a CSV file written by a file target. It adds CSV target format settings to the format,
 * file path and append flag inherited from FileTargetProperties, and maps the added object under
 * the JSON name csvProperties. The fluent methods from the parent are overridden only to return
 * CsvFileTargetProperties, so chained calls keep this type. Equality, hashing and the printed form
 * combine the CSV settings with the results from FileTargetProperties.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

import javax.validation.Valid;

/**
 * CSV file of a file target
 */
@Schema(name = "CsvFileTargetProperties", description = "CSV file of a file target")
public class CsvFileTargetProperties extends FileTargetProperties {

  /**
   * Its type is CsvTargetFormatProperties, not the CsvFormatProperties used by
   * CsvFileSourceProperties, so the settings object for a source cannot be assigned here.
   */
  private CsvTargetFormatProperties csvProperties;

  public CsvFileTargetProperties csvProperties(CsvTargetFormatProperties csvProperties) {
    this.csvProperties = csvProperties;
    return this;
  }

  /**
   * Get csvProperties
   * @return csvProperties
  */
  @Valid 
  @Schema(name = "csvProperties", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("csvProperties")
  public CsvTargetFormatProperties getCsvProperties() {
    return csvProperties;
  }

  public void setCsvProperties(CsvTargetFormatProperties csvProperties) {
    this.csvProperties = csvProperties;
  }

  @Override
  public CsvFileTargetProperties format(FileFormat format) {
    super.format(format);
    return this;
  }

  @Override
  public CsvFileTargetProperties filePath(String filePath) {
    super.filePath(filePath);
    return this;
  }

  /**
   * The append flag is a boxed Boolean, so null is passed on to the parent as a third state,
   * separate from true and false.
   */
  @Override
  public CsvFileTargetProperties append(Boolean append) {
    super.append(append);
    return this;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Because the exact class must match, this object is never equal to a plain
    // FileTargetProperties or to another subclass of it.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CsvFileTargetProperties csvFileTargetProperties = (CsvFileTargetProperties) o;
    // The CSV settings and the parent's equality check must both pass.
    return Objects.equals(this.csvProperties, csvFileTargetProperties.csvProperties) &&
        super.equals(o);
  }

  @Override
  public int hashCode() {
    // Adds the parent's hash as one input so that this stays consistent with equals.
    return Objects.hash(csvProperties, super.hashCode());
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class CsvFileTargetProperties {\n");
    // The parent's text goes first, indented under this class's heading, and the CSV settings
    // follow on their own line.
    sb.append("    ").append(toIndentedString(super.toString())).append("\n");
    sb.append("    csvProperties: ").append(toIndentedString(csvProperties)).append("\n");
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
