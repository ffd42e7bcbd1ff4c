/*
 * Holds one optional setting, the sheet name for an Excel target, settable fluently or through a
 * setter, with equals, hashCode and toString based on that single field.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Excel format of a target file
 */
@Schema(name = "ExcelTargetFormatProperties", description = "Excel format of a target file")
public class ExcelTargetFormatProperties {

  /**
   * Null until set; the schema marks it not required.
   */
  private String sheetName;

  /**
   * Returns this so it can sit in a chain like the other fluent setters.
   */
  public ExcelTargetFormatProperties sheetName(String sheetName) {
    this.sheetName = sheetName;
    return this;
  }

  /**
   * Get sheetName
   * @return sheetName
  */
  @Schema(name = "sheetName", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("sheetName")
  public String getSheetName() {
    return sheetName;
  }

  public void setSheetName(String sheetName) {
    this.sheetName = sheetName;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      // getClass check excludes subclasses, keeping equality exact to this type.
      return false;
    }
    ExcelTargetFormatProperties excelTargetFormatProperties = (ExcelTargetFormatProperties) o;
    return Objects.equals(this.sheetName, excelTargetFormatProperties.sheetName);
  }

  @Override
  public int hashCode() {
    // Objects.hash wraps the one argument in an array, so the result is 31 + sheetName.hashCode(),
    // or 31 when sheetName is null, not the string's own hash.
    return Objects.hash(sheetName);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ExcelTargetFormatProperties {\n");
    // A null sheet name prints as the text null.
    sb.append("    sheetName: ").append(toIndentedString(sheetName)).append("\n");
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
