/*
 * Holds one page of ExecutionTracking objects with paging counts and "@self"/"@type" identity
 * strings, for Jackson to map to and from JSON keys that begin with "@". Fields are filled either
 * with chaining methods that return this or with void setters; the two forms write the same field.
 * addMembersItem appends one tracking at a time and creates the list on first use. equals,
 * hashCode and toString all read the same six fields, so they must be changed together.
 */
package com.tordarel.server.api.rest.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Collection of execution trackings
 */
@Schema(name = "ExecutionTrackingCollection", description = "Collection of execution trackings")
public class ExecutionTrackingCollection {

  private String atSelf;

  private String atType;

  /**
   * Boxed Integer, so an unset count stays null rather than 0.
   */
  private Integer atTotalItems;

  /**
   * Also an Integer, and null until set. This class places no check on its value.
   */
  private Integer atStartIndex;

  private Integer atPageItems;

  @Valid
  private List<ExecutionTracking> members;

  public ExecutionTrackingCollection atSelf(String atSelf) {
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

  public ExecutionTrackingCollection atType(String atType) {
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

  public ExecutionTrackingCollection atTotalItems(Integer atTotalItems) {
    this.atTotalItems = atTotalItems;
    return this;
  }

  /**
   * Get atTotalItems
   * @return atTotalItems
  */
  @Schema(name = "@totalItems", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("@totalItems")
  public Integer getAtTotalItems() {
    return atTotalItems;
  }

  public void setAtTotalItems(Integer atTotalItems) {
    this.atTotalItems = atTotalItems;
  }

  public ExecutionTrackingCollection atStartIndex(Integer atStartIndex) {
    this.atStartIndex = atStartIndex;
    return this;
  }

  /**
   * Get atStartIndex
   * @return atStartIndex
  */
  @Schema(name = "@startIndex", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("@startIndex")
  public Integer getAtStartIndex() {
    return atStartIndex;
  }

  public void setAtStartIndex(Integer atStartIndex) {
    this.atStartIndex = atStartIndex;
  }

  public ExecutionTrackingCollection atPageItems(Integer atPageItems) {
    this.atPageItems = atPageItems;
    return this;
  }

  /**
   * Get atPageItems
   * @return atPageItems
  */
  @Schema(name = "@pageItems", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("@pageItems")
  public Integer getAtPageItems() {
    return atPageItems;
  }

  public void setAtPageItems(Integer atPageItems) {
    this.atPageItems = atPageItems;
  }

  /**
   * Keeps the caller's list reference itself, so the caller and this object share one list.
   */
  public ExecutionTrackingCollection members(List<ExecutionTracking> members) {
    this.members = members;
    return this;
  }

  /**
   * The null check makes the first add create an ArrayList. Later adds append in call order, so
   * adding a then b gives [a, b].
   */
  public ExecutionTrackingCollection addMembersItem(ExecutionTracking membersItem) {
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
  public List<ExecutionTracking> getMembers() {
    // Gives back the stored list, not a copy. The result is null if nothing was ever set or added.
    return members;
  }

  public void setMembers(List<ExecutionTracking> members) {
    this.members = members;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Requires the exact same runtime class, so a subclass instance never compares equal.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ExecutionTrackingCollection executionTrackingCollection = (ExecutionTrackingCollection) o;
    // Null fields compare equal only to null. An unset members field therefore differs from an
    // empty list.
    return Objects.equals(this.atSelf, executionTrackingCollection.atSelf) &&
        Objects.equals(this.atType, executionTrackingCollection.atType) &&
        Objects.equals(this.atTotalItems, executionTrackingCollection.atTotalItems) &&
        Objects.equals(this.atStartIndex, executionTrackingCollection.atStartIndex) &&
        Objects.equals(this.atPageItems, executionTrackingCollection.atPageItems) &&
        Objects.equals(this.members, executionTrackingCollection.members);
  }

  @Override
  public int hashCode() {
    // Objects.hash over the equals fields. A null members adds 0 to the hash, while an empty list
    // adds 1.
    return Objects.hash(atSelf, atType, atTotalItems, atStartIndex, atPageItems, members);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ExecutionTrackingCollection {\n");
    sb.append("    atSelf: ").append(toIndentedString(atSelf)).append("\n");
    sb.append("    atType: ").append(toIndentedString(atType)).append("\n");
    sb.append("    atTotalItems: ").append(toIndentedString(atTotalItems)).append("\n");
    sb.append("    atStartIndex: ").append(toIndentedString(atStartIndex)).append("\n");
    sb.append("    atPageItems: ").append(toIndentedString(atPageItems)).append("\n");
    // Nested tracking output is shifted right by toIndentedString so it reads as part of
    // "members".
    sb.append("    members: ").append(toIndentedString(members)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // Prints unset fields as "null" rather than failing.
    if (o == null) {
      return "null";
    }
    // Each "\n" becomes "\n" plus four spaces. Two-line text "a\nb" therefore becomes "a\n    b".
    return o.toString().replace("\n", "\n    ");
  }
}
