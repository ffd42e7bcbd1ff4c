/*
 * Describes how an Excel source is read: a sheet, a first cell, whether a header row is present,
 * and a list of sheet names. All four values are optional and stay null until set. The sheet name
 * list can be replaced whole or grown with addSheetNamesItem, which creates an ArrayList on first
 * use. equals, hashCode and toString cover all four fields, with the order of sheetNames counting
 * in equality.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Excel format of a source file
 */
@Schema(name = "ExcelFormatProperties", description = "Excel format of a source file")
public class ExcelFormatProperties {

  private String sheet;

  private String firstCell;

  /**
   * Boxed Boolean, so null (not given) is distinct from false; unboxing null throws
   * NullPointerException.
   */
  private Boolean headerPresent;

  @Valid
  private List<String> sheetNames;

  public ExcelFormatProperties sheet(String sheet) {
    this.sheet = sheet;
    return this;
  }

  /**
   * Get sheet
   * @return sheet
  */
  @Schema(name = "sheet", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("sheet")
  public String getSheet() {
    return sheet;
  }

  public void setSheet(String sheet) {
    this.sheet = sheet;
  }

  public ExcelFormatProperties firstCell(String firstCell) {
    this.firstCell = firstCell;
    return this;
  }

  /**
   * Get firstCell
   * @return firstCell
  */
  @Schema(name = "firstCell", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("firstCell")
  public String getFirstCell() {
    return firstCell;
  }

  public void setFirstCell(String firstCell) {
    this.firstCell = firstCell;
  }

  public ExcelFormatProperties headerPresent(Boolean headerPresent) {
    this.headerPresent = headerPresent;
    return this;
  }

  /**
   * Get headerPresent
   * @return headerPresent
  */
  @Schema(name = "headerPresent", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("headerPresent")
  public Boolean getHeaderPresent() {
    return headerPresent;
  }

  public void setHeaderPresent(Boolean headerPresent) {
    this.headerPresent = headerPresent;
  }

  /**
   * Keeps the caller's list reference, so addSheetNamesItem later mutates that same list; an
   * unmodifiable list makes it throw UnsupportedOperationException.
   */
  public ExcelFormatProperties sheetNames(List<String> sheetNames) {
    this.sheetNames = sheetNames;
    return this;
  }

  public ExcelFormatProperties addSheetNamesItem(String sheetNamesItem) {
    // Creates the list on first add, so a fresh object accepts names without prior setup.
    if (this.sheetNames == null) {
      this.sheetNames = new ArrayList<>();
    }
    // Duplicates are kept: adding the same name twice leaves it in the list twice.
    this.sheetNames.add(sheetNamesItem);
    return this;
  }

  /**
   * Get sheetNames
   * @return sheetNames
  */
  @Valid 
  @Schema(name = "sheetNames", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("sheetNames")
  public List<String> getSheetNames() {
    return sheetNames;
  }

  public void setSheetNames(List<String> sheetNames) {
    this.sheetNames = sheetNames;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ExcelFormatProperties excelFormatProperties = (ExcelFormatProperties) o;
    // List equality is ordered, so ["a","b"] and ["b","a"] make two instances unequal.
    return Objects.equals(this.sheet, excelFormatProperties.sheet) &&
        Objects.equals(this.firstCell, excelFormatProperties.firstCell) &&
        Objects.equals(this.headerPresent, excelFormatProperties.headerPresent) &&
        Objects.equals(this.sheetNames, excelFormatProperties.sheetNames);
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields as equals, so equal instances hash alike.
    return Objects.hash(sheet, firstCell, headerPresent, sheetNames);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ExcelFormatProperties {\n");
    sb.append("    sheet: ").append(toIndentedString(sheet)).append("\n");
    sb.append("    firstCell: ").append(toIndentedString(firstCell)).append("\n");
    sb.append("    headerPresent: ").append(toIndentedString(headerPresent)).append("\n");
    sb.append("    sheetNames: ").append(toIndentedString(sheetNames)).append("\n");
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
