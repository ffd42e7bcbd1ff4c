/*
 * Packages a list of data set overviews together with its own link, type tag and a total item
 * count for JSON output. The members list can be set whole or grown one item at a time, and the
 * count is a separate field that no method here derives from the list. Equality, hashing and
 * printing cover all four fields.
 */
package com.tordarel.server.api.datamanager.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Collection of data set overviews
 */
@Schema(name = "DataSetOverviewCollection", description = "Collection of data set overviews")
public class DataSetOverviewCollection {

  private String atSelf;

  private String atType;

  private Long atTotalItems;

  @Valid
  private List<DataSetOverview> members;

  public DataSetOverviewCollection atSelf(String atSelf) {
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

  public DataSetOverviewCollection atType(String atType) {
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

  public DataSetOverviewCollection atTotalItems(Long atTotalItems) {
    this.atTotalItems = atTotalItems;
    return this;
  }

  /**
   * Get atTotalItems
   * @return atTotalItems
  */
  @Schema(name = "@totalItems", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("@totalItems")
  public Long getAtTotalItems() {
    return atTotalItems;
  }

  public void setAtTotalItems(Long atTotalItems) {
    this.atTotalItems = atTotalItems;
  }

  public DataSetOverviewCollection members(List<DataSetOverview> members) {
    this.members = members;
    return this;
  }

  /**
   * Creates an ArrayList on first use, then appends; when the list came from members(...) or
   * setMembers, the item is added to that same caller-supplied list, which throws
   * UnsupportedOperationException if it is unmodifiable.
   */
  public DataSetOverviewCollection addMembersItem(DataSetOverview membersItem) {
    if (this.members == null) {
      this.members = new ArrayList<>();
    }
    this.members.add(membersItem);
    return this;
  }

  /**
   * Get members
   * @return members
  */
  @Valid 
  @Schema(name = "members", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("members")
  public List<DataSetOverview> getMembers() {
    return members;
  }

  public void setMembers(List<DataSetOverview> members) {
    this.members = members;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DataSetOverviewCollection dataSetOverviewCollection = (DataSetOverviewCollection) o;
    // Member lists compare by position and by each overview's equals, so the same overviews in
    // another order make two collections unequal.
    return Objects.equals(this.atSelf, dataSetOverviewCollection.atSelf) &&
        Objects.equals(this.atType, dataSetOverviewCollection.atType) &&
        Objects.equals(this.atTotalItems, dataSetOverviewCollection.atTotalItems) &&
        Objects.equals(this.members, dataSetOverviewCollection.members);
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields as equals, so the hash also depends on the order of the members.
    return Objects.hash(atSelf, atType, atTotalItems, members);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class DataSetOverviewCollection {\n");
    sb.append("    atSelf: ").append(toIndentedString(atSelf)).append("\n");
    sb.append("    atType: ").append(toIndentedString(atType)).append("\n");
    sb.append("    atTotalItems: ").append(toIndentedString(atTotalItems)).append("\n");
    // The members list prints through ArrayList's "[a, b]" form, and each overview's own newlines
    // are pushed in by four spaces.
    sb.append("    members: ").append(toIndentedString(members)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // Returns "null" when the field is unset rather than calling toString on null.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
