/*
 * Extends FileSourceProperties with one extra value, the Excel read settings in excelProperties.
 * The overrides of format, filePath and size call the parent's fluent method and return this typed
 * as the subclass, so a chain can continue to excelProperties(...) without a cast. equals and
 * hashCode join the local field with the parent's results, and toString nests the parent's text
 * under this class's header.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

import javax.validation.Valid;

/**
 * Excel file of a file source
 */
@Schema(name = "ExcelFileSourceProperties", description = "Excel file of a file source")
public class ExcelFileSourceProperties extends FileSourceProperties {

  /**
   * Null until set, as the schema marks it not required.
   */
  private ExcelFormatProperties excelProperties;

  public ExcelFileSourceProperties excelProperties(ExcelFormatProperties excelProperties) {
    this.excelProperties = excelProperties;
    return this;
  }

  /**
   * Get excelProperties
   * @return excelProperties
  */
  @Valid 
  @Schema(name = "excelProperties", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("excelProperties")
  public ExcelFormatProperties getExcelProperties() {
    return excelProperties;
  }

  public void setExcelProperties(ExcelFormatProperties excelProperties) {
    this.excelProperties = excelProperties;
  }

  /**
   * Covariant return type: the parent stores the value, and returning this as
   * ExcelFileSourceProperties keeps a chain such as .format(f).excelProperties(p) compiling.
   */
  @Override
  public ExcelFileSourceProperties format(FileFormat format) {
    super.format(format);
    return this;
  }

  @Override
  public ExcelFileSourceProperties filePath(String filePath) {
    super.filePath(filePath);
    return this;
  }

  @Override
  public ExcelFileSourceProperties size(Long size) {
    super.size(size);
    return this;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      // getClass check means a plain FileSourceProperties is never equal to an
      // ExcelFileSourceProperties, even with the same parent fields.
      return false;
    }
    ExcelFileSourceProperties excelFileSourceProperties = (ExcelFileSourceProperties) o;
    // The local field is compared first; super.equals runs only when it already matches.
    return Objects.equals(this.excelProperties, excelFileSourceProperties.excelProperties) &&
        super.equals(o);
  }

  @Override
  public int hashCode() {
    // Passes the parent's hash as one element, so the result depends on both the local field and
    // whatever the parent hashes.
    return Objects.hash(excelProperties, super.hashCode());
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ExcelFileSourceProperties {\n");
    // The parent's toString is indented four more spaces per inner line, so its fields appear
    // nested under this object.
    sb.append("    ").append(toIndentedString(super.toString())).append("\n");
    sb.append("    excelProperties: ").append(toIndentedString(excelProperties)).append("\n");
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
