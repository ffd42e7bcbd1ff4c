/*
 * Describes a CSV file read by a file source. It adds CSV format settings to the format, file path
 * and size fields inherited from FileSourceProperties, and maps the added object under the JSON
 * name csvProperties. The inherited fluent methods are overridden only so that they return
 * CsvFileSourceProperties and keep chained calls typed as this class. equals and hashCode combine
 * the CSV settings with the results from FileSourceProperties, and toString nests the parent's
 * text.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

import javax.validation.Valid;

/**
 * CSV file of a file source
 */
@Schema(name = "CsvFileSourceProperties", description = "CSV file of a file source")
public class CsvFileSourceProperties extends FileSourceProperties {

  private CsvFormatProperties csvProperties;

  public CsvFileSourceProperties csvProperties(CsvFormatProperties csvProperties) {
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
  public CsvFormatProperties getCsvProperties() {
    return csvProperties;
  }

  public void setCsvProperties(CsvFormatProperties csvProperties) {
    this.csvProperties = csvProperties;
  }

  /**
   * The format is stored by the parent; nothing here checks that it agrees with the presence of
   * csvProperties.
   */
  @Override
  public CsvFileSourceProperties format(FileFormat format) {
    super.format(format);
    return this;
  }

  @Override
  public CsvFileSourceProperties filePath(String filePath) {
    super.filePath(filePath);
    return this;
  }

  /**
   * The size is a boxed Long, so null is allowed and passed on to the parent unchanged.
   */
  @Override
  public CsvFileSourceProperties size(Long size) {
    super.size(size);
    return this;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The exact class must match, so this object is never equal to a plain FileSourceProperties or
    // to another subclass of it.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CsvFileSourceProperties csvFileSourceProperties = (CsvFileSourceProperties) o;
    // Both the CSV settings and the state held by the parent must match.
    return Objects.equals(this.csvProperties, csvFileSourceProperties.csvProperties) &&
        super.equals(o);
  }

  @Override
  public int hashCode() {
    // Combines the CSV settings with the parent's hash, which matches the fields that equals
    // compares.
    return Objects.hash(csvProperties, super.hashCode());
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class CsvFileSourceProperties {\n");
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
