/*
 * Describes one column of a data set layout as a mutable bean bound to JSON through the
 * @JsonProperty names on its getters. Each of its eight fields has a chainable method that returns
 * this and a void setter, and none of them checks the value it stores. The column type and
 * visibility are nested values whose getters carry @Valid, so validating a column also validates
 * them. equals, hashCode and toString cover all eight fields.
 */
package com.tordarel.server.api.datamanager.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

import javax.validation.Valid;

/**
 * Column of a data set layout
 */
@Schema(name = "DataSetLayoutColumn", description = "Column of a data set layout")
public class DataSetLayoutColumn {

  /**
   * Stored exactly as given; nothing here enforces uniqueness of names among the columns of one
   * layout, so duplicates can coexist in DataSetLayout's list.
   */
  private String name;

  private String label;

  private String description;

  private ColumnType type;

  /**
   * Boxed Boolean with three states; callers must treat null separately before unboxing, or they
   * get a NullPointerException.
   */
  private Boolean editable;

  /**
   * Same three-state rule as editable; the two flags are independent, and no combination is
   * rejected here.
   */
  private Boolean system;

  private ColumnVisibility visibility;

  /**
   * Kept as a plain String with no format check; whatever the caller supplies is serialized
   * unchanged.
   */
  private String restrictedToList;

  /**
   * Returns this, so a column can be built in one expression, for example new
   * DataSetLayoutColumn().name("id").editable(false).system(true).
   */
  public DataSetLayoutColumn name(String name) {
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

  public DataSetLayoutColumn label(String label) {
    this.label = label;
    return this;
  }

  /**
   * Get label
   * @return label
  */
  @Schema(name = "label", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("label")
  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public DataSetLayoutColumn description(String description) {
    this.description = description;
    return this;
  }

  /**
   * Get description
   * @return description
  */
  @Schema(name = "description", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("description")
  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public DataSetLayoutColumn type(ColumnType type) {
    this.type = type;
    return this;
  }

  /**
   * Get type
   * @return type
  */
  @Valid 
  @Schema(name = "type", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("type")
  public ColumnType getType() {
    return type;
  }

  public void setType(ColumnType type) {
    this.type = type;
  }

  public DataSetLayoutColumn editable(Boolean editable) {
    this.editable = editable;
    return this;
  }

  /**
   * Get editable
   * @return editable
  */
  @Schema(name = "editable", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("editable")
  public Boolean getEditable() {
    return editable;
  }

  public void setEditable(Boolean editable) {
    this.editable = editable;
  }

  public DataSetLayoutColumn system(Boolean system) {
    this.system = system;
    return this;
  }

  /**
   * Get system
   * @return system
  */
  @Schema(name = "system", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("system")
  public Boolean getSystem() {
    return system;
  }

  public void setSystem(Boolean system) {
    this.system = system;
  }

  public DataSetLayoutColumn visibility(ColumnVisibility visibility) {
    this.visibility = visibility;
    return this;
  }

  /**
   * Get visibility
   * @return visibility
  */
  @Valid 
  @Schema(name = "visibility", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("visibility")
  public ColumnVisibility getVisibility() {
    return visibility;
  }

  public void setVisibility(ColumnVisibility visibility) {
    this.visibility = visibility;
  }

  public DataSetLayoutColumn restrictedToList(String restrictedToList) {
    this.restrictedToList = restrictedToList;
    return this;
  }

  /**
   * Get restrictedToList
   * @return restrictedToList
  */
  @Schema(name = "restrictedToList", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("restrictedToList")
  public String getRestrictedToList() {
    return restrictedToList;
  }

  public void setRestrictedToList(String restrictedToList) {
    this.restrictedToList = restrictedToList;
  }

  /**
   * Uses getClass, so subclass instances never match; all eight fields must be equal, with null
   * equal only to null.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DataSetLayoutColumn dataSetLayoutColumn = (DataSetLayoutColumn) o;
    return Objects.equals(this.name, dataSetLayoutColumn.name) &&
        Objects.equals(this.label, dataSetLayoutColumn.label) &&
        Objects.equals(this.description, dataSetLayoutColumn.description) &&
        Objects.equals(this.type, dataSetLayoutColumn.type) &&
        Objects.equals(this.editable, dataSetLayoutColumn.editable) &&
        Objects.equals(this.system, dataSetLayoutColumn.system) &&
        Objects.equals(this.visibility, dataSetLayoutColumn.visibility) &&
        Objects.equals(this.restrictedToList, dataSetLayoutColumn.restrictedToList);
  }

  @Override
  public int hashCode() {
    // Hashes the same eight fields that equals compares, so a column used as a set element or map
    // key keeps a stable hash only while none of them change.
    return Objects.hash(name, label, description, type, editable, system, visibility, restrictedToList);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // The "class DataSetLayoutColumn {" header and four-space field indent match the other model
    // types, so a list of columns printed inside DataSetLayout nests cleanly.
    sb.append("class DataSetLayoutColumn {\n");
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
    sb.append("    label: ").append(toIndentedString(label)).append("\n");
    sb.append("    description: ").append(toIndentedString(description)).append("\n");
    sb.append("    type: ").append(toIndentedString(type)).append("\n");
    sb.append("    editable: ").append(toIndentedString(editable)).append("\n");
    sb.append("    system: ").append(toIndentedString(system)).append("\n");
    sb.append("    visibility: ").append(toIndentedString(visibility)).append("\n");
    sb.append("    restrictedToList: ").append(toIndentedString(restrictedToList)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // Returns "null" for an unset field rather than throwing.
    if (o == null) {
      return "null";
    }
    // Adds four spaces after each newline, for example "a\nb" becomes "a\n    b", so nested
    // multi-line values stay aligned under their field label.
    return o.toString().replace("\n", "\n    ");
  }
}
