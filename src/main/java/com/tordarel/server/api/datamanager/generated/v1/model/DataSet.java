/*
 * Holds the full description of one data set as a mutable bean that Jackson reads and writes
 * through its annotated getters and setters. The JSON keys come from the @JsonProperty names, so
 * "@self" and "@type" map to atSelf and atType. Callers build an instance either with the
 * chainable methods named after each field or with the plain setters; both write the same field.
 * Nested objects for permissions, layout and stats are held by reference. equals, hashCode and
 * toString all cover the same eleven fields, so equal instances hash alike and print alike.
 */
package com.tordarel.server.api.datamanager.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

import javax.validation.Valid;

/**
 * Data set
 */
@Schema(name = "DataSet", description = "Data set")
public class DataSet {

  private String atSelf;

  private String atType;

  private String name;

  private String code;

  private String description;

  private CallerPermission callerPermission;

  private DataSetPermissions permissions;

  /**
   * Boxed so that null can mean absent; no range check exists here, so zero or negative day counts
   * are stored and serialized unchanged.
   */
  private Integer dataRetentionDays;

  /**
   * Three states: true, false or null; code that unboxes the result of getEnabled(), as in if
   * (getEnabled()), throws NullPointerException when the value was never set.
   */
  private Boolean enabled;

  private DataSetLayout layout;

  private DataSetStats stats;

  /**
   * Assigns the field and returns this, so calls chain, for example new
   * DataSet().name("Sales").code("S1").enabled(true) sets three fields in one expression.
   */
  public DataSet atSelf(String atSelf) {
    this.atSelf = atSelf;
    return this;
  }

  /**
   * Get atSelf
   * @return atSelf
  */
  @Schema(name = "@self", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("@self")
  public String getAtSelf() {
    return atSelf;
  }

  /**
   * Same effect as atSelf(String) but returns nothing, matching the bean setter shape; every other
   * field follows this same pair of a chaining method and a void setter.
   */
  public void setAtSelf(String atSelf) {
    this.atSelf = atSelf;
  }

  public DataSet atType(String atType) {
    this.atType = atType;
    return this;
  }

  /**
   * Get atType
   * @return atType
  */
  @Schema(name = "@type", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("@type")
  public String getAtType() {
    return atType;
  }

  public void setAtType(String atType) {
    this.atType = atType;
  }

  public DataSet name(String name) {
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

  public DataSet code(String code) {
    this.code = code;
    return this;
  }

  /**
   * Get code
   * @return code
  */
  @Schema(name = "code", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("code")
  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public DataSet description(String description) {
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

  public DataSet callerPermission(CallerPermission callerPermission) {
    this.callerPermission = callerPermission;
    return this;
  }

  /**
   * Get callerPermission
   * @return callerPermission
  */
  @Valid 
  @Schema(name = "callerPermission", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("callerPermission")
  public CallerPermission getCallerPermission() {
    return callerPermission;
  }

  public void setCallerPermission(CallerPermission callerPermission) {
    this.callerPermission = callerPermission;
  }

  public DataSet permissions(DataSetPermissions permissions) {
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
  public DataSetPermissions getPermissions() {
    // Returns the stored object itself, so changes made through it show up in this DataSet and in
    // its equals and hashCode results.
    return permissions;
  }

  public void setPermissions(DataSetPermissions permissions) {
    this.permissions = permissions;
  }

  public DataSet dataRetentionDays(Integer dataRetentionDays) {
    this.dataRetentionDays = dataRetentionDays;
    return this;
  }

  /**
   * Get dataRetentionDays
   * @return dataRetentionDays
  */
  @Schema(name = "dataRetentionDays", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("dataRetentionDays")
  public Integer getDataRetentionDays() {
    return dataRetentionDays;
  }

  public void setDataRetentionDays(Integer dataRetentionDays) {
    this.dataRetentionDays = dataRetentionDays;
  }

  public DataSet enabled(Boolean enabled) {
    this.enabled = enabled;
    return this;
  }

  /**
   * Get enabled
   * @return enabled
  */
  @Schema(name = "enabled", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("enabled")
  public Boolean getEnabled() {
    return enabled;
  }

  public void setEnabled(Boolean enabled) {
    this.enabled = enabled;
  }

  public DataSet layout(DataSetLayout layout) {
    this.layout = layout;
    return this;
  }

  /**
   * Get layout
   * @return layout
  */
  @Valid 
  @Schema(name = "layout", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("layout")
  public DataSetLayout getLayout() {
    return layout;
  }

  public void setLayout(DataSetLayout layout) {
    this.layout = layout;
  }

  public DataSet stats(DataSetStats stats) {
    this.stats = stats;
    return this;
  }

  /**
   * Get stats
   * @return stats
  */
  @Valid 
  @Schema(name = "stats", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("stats")
  public DataSetStats getStats() {
    return stats;
  }

  public void setStats(DataSetStats stats) {
    this.stats = stats;
  }

  /**
   * The getClass comparison, rather than instanceof, means an instance of any subclass is never
   * equal to a plain DataSet; two null fields compare equal through Objects.equals.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DataSet dataSet = (DataSet) o;
    return Objects.equals(this.atSelf, dataSet.atSelf) &&
        Objects.equals(this.atType, dataSet.atType) &&
        Objects.equals(this.name, dataSet.name) &&
        Objects.equals(this.code, dataSet.code) &&
        Objects.equals(this.description, dataSet.description) &&
        Objects.equals(this.callerPermission, dataSet.callerPermission) &&
        Objects.equals(this.permissions, dataSet.permissions) &&
        Objects.equals(this.dataRetentionDays, dataSet.dataRetentionDays) &&
        Objects.equals(this.enabled, dataSet.enabled) &&
        Objects.equals(this.layout, dataSet.layout) &&
        Objects.equals(this.stats, dataSet.stats);
  }

  @Override
  public int hashCode() {
    // Uses the same eleven fields as equals, keeping equal objects on equal hashes; a null field
    // adds 0 to the hash. Changing a field after the object is placed in a HashSet or used as a
    // HashMap key changes its hash, so it can no longer be found there.
    return Objects.hash(atSelf, atType, name, code, description, callerPermission, permissions, dataRetentionDays, enabled, layout, stats);
  }

  @Override
  public String toString() {
    // Prints one "name: value" line per field, inside "class DataSet { ... }"; nested objects go
    // through toIndentedString so that their own multi-line output lines up under this one.
    StringBuilder sb = new StringBuilder();
    sb.append("class DataSet {\n");
    sb.append("    atSelf: ").append(toIndentedString(atSelf)).append("\n");
    sb.append("    atType: ").append(toIndentedString(atType)).append("\n");
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
    sb.append("    code: ").append(toIndentedString(code)).append("\n");
    sb.append("    description: ").append(toIndentedString(description)).append("\n");
    sb.append("    callerPermission: ").append(toIndentedString(callerPermission)).append("\n");
    sb.append("    permissions: ").append(toIndentedString(permissions)).append("\n");
    sb.append("    dataRetentionDays: ").append(toIndentedString(dataRetentionDays)).append("\n");
    sb.append("    enabled: ").append(toIndentedString(enabled)).append("\n");
    sb.append("    layout: ").append(toIndentedString(layout)).append("\n");
    sb.append("    stats: ").append(toIndentedString(stats)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // Prints the literal text "null" instead of throwing, so toString works on a partly filled
    // object.
    if (o == null) {
      return "null";
    }
    // Prefixes every line after the first with four spaces; for example, a nested value whose
    // toString is "class X {\n    a: 1\n}" becomes "class X {\n        a: 1\n    }", which nests
    // it one level deeper.
    return o.toString().replace("\n", "\n    ");
  }
}
