/*
 * Carries a shorter view of a data set: the links, name, code, caller permission, enabled flag and
 * row statistics, without description, permissions, retention or layout. It is a separate class
 * rather than a subset of DataSet, and nothing here converts between the two, so any mapping must
 * copy fields one by one. Jackson binds it through the getter annotations, and callers fill it
 * with chaining methods or setters.
 */
package com.tordarel.server.api.datamanager.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

import javax.validation.Valid;

/**
 * Overview of a data set
 */
@Schema(name = "DataSetOverview", description = "Overview of a data set")
public class DataSetOverview {

  private String atSelf;

  private String atType;

  private String name;

  private String code;

  private CallerPermission callerPermission;

  /**
   * Boxed so that it can be absent; unboxing a null value throws NullPointerException.
   */
  private Boolean enabled;

  /**
   * The same DataSetStats type used by DataSet; the object is stored by reference, so one stats
   * instance set on both a DataSet and an overview is shared by the two.
   */
  private DataSetStats stats;

  /**
   * Returns this so that calls chain, for example new
   * DataSetOverview().name("Sales").enabled(true).
   */
  public DataSetOverview atSelf(String atSelf) {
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

  public void setAtSelf(String atSelf) {
    this.atSelf = atSelf;
  }

  public DataSetOverview atType(String atType) {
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

  public DataSetOverview name(String name) {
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

  public DataSetOverview code(String code) {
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

  public DataSetOverview callerPermission(CallerPermission callerPermission) {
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

  public DataSetOverview enabled(Boolean enabled) {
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

  public DataSetOverview stats(DataSetStats stats) {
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
   * Because of the getClass test, an overview never equals a DataSet even when all the fields they
   * share hold the same values.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DataSetOverview dataSetOverview = (DataSetOverview) o;
    return Objects.equals(this.atSelf, dataSetOverview.atSelf) &&
        Objects.equals(this.atType, dataSetOverview.atType) &&
        Objects.equals(this.name, dataSetOverview.name) &&
        Objects.equals(this.code, dataSetOverview.code) &&
        Objects.equals(this.callerPermission, dataSetOverview.callerPermission) &&
        Objects.equals(this.enabled, dataSetOverview.enabled) &&
        Objects.equals(this.stats, dataSetOverview.stats);
  }

  @Override
  public int hashCode() {
    // Hashes the same seven fields that equals compares; unset fields contribute 0.
    return Objects.hash(atSelf, atType, name, code, callerPermission, enabled, stats);
  }

  @Override
  public String toString() {
    // Prints the seven fields in declaration order; the nested stats block is indented by
    // toIndentedString.
    StringBuilder sb = new StringBuilder();
    sb.append("class DataSetOverview {\n");
    sb.append("    atSelf: ").append(toIndentedString(atSelf)).append("\n");
    sb.append("    atType: ").append(toIndentedString(atType)).append("\n");
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
    sb.append("    code: ").append(toIndentedString(code)).append("\n");
    sb.append("    callerPermission: ").append(toIndentedString(callerPermission)).append("\n");
    sb.append("    enabled: ").append(toIndentedString(enabled)).append("\n");
    sb.append("    stats: ").append(toIndentedString(stats)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // Returns "null" so that printing a partly built overview never throws.
    if (o == null) {
      return "null";
    }
    // Indents continuation lines by four spaces, so "x\ny" prints as "x\n    y" beneath its label.
    return o.toString().replace("\n", "\n    ");
  }
}
