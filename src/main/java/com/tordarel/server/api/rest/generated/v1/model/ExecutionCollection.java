/*
 * Holds one page of Execution objects together with paging counts and "@self"/"@type" identity
 * strings, for Jackson to write and read as JSON. Each field can be set in two ways that write the
 * same field: a chaining method that returns this, or a void setter. The annotated getters map the
 * Java names to JSON keys that start with "@", such as "@totalItems"; that is why the Java names
 * carry an "at" prefix. equals, hashCode and toString all read the same six fields, so a new field
 * has to be added to all three to keep them consistent.
 */
package com.tordarel.server.api.rest.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Collection of executions
 */
@Schema(name = "ExecutionCollection", description = "Collection of executions")
public class ExecutionCollection {

  private String atSelf;

  private String atType;

  /**
   * Integer rather than int, so a count that was never set stays null instead of reading as 0.
   */
  private Integer atTotalItems;

  private Integer atStartIndex;

  private Integer atPageItems;

  @Valid
  private List<Execution> members;

  public ExecutionCollection atSelf(String atSelf) {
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

  public ExecutionCollection atType(String atType) {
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

  public ExecutionCollection atTotalItems(Integer atTotalItems) {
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

  public ExecutionCollection atStartIndex(Integer atStartIndex) {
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

  public ExecutionCollection atPageItems(Integer atPageItems) {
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
   * Stores the caller's list reference as given, so later changes the caller makes to that list
   * show up here.
   */
  public ExecutionCollection members(List<Execution> members) {
    this.members = members;
    return this;
  }

  /**
   * Creates the list lazily, so members stays null until the first add. After members(list) or
   * setMembers(list), items are added to that same list, which must therefore accept add.
   */
  public ExecutionCollection addMembersItem(Execution membersItem) {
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
  public List<Execution> getMembers() {
    // Returns the field itself, which may be null, so callers can change its contents directly.
    return members;
  }

  public void setMembers(List<Execution> members) {
    this.members = members;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Compares getClass() rather than using instanceof, so an instance of a subclass never equals
    // a plain ExecutionCollection, even with identical fields.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ExecutionCollection executionCollection = (ExecutionCollection) o;
    // Objects.equals treats two nulls as equal, but a null members and an empty list are not
    // equal, so that comparison gives false.
    return Objects.equals(this.atSelf, executionCollection.atSelf) &&
        Objects.equals(this.atType, executionCollection.atType) &&
        Objects.equals(this.atTotalItems, executionCollection.atTotalItems) &&
        Objects.equals(this.atStartIndex, executionCollection.atStartIndex) &&
        Objects.equals(this.atPageItems, executionCollection.atPageItems) &&
        Objects.equals(this.members, executionCollection.members);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields that equals compares, so equal objects get equal hashes. A null
    // list contributes 0, while an empty ArrayList hashes to 1.
    return Objects.hash(atSelf, atType, atTotalItems, atStartIndex, atPageItems, members);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ExecutionCollection {\n");
    sb.append("    atSelf: ").append(toIndentedString(atSelf)).append("\n");
    sb.append("    atType: ").append(toIndentedString(atType)).append("\n");
    sb.append("    atTotalItems: ").append(toIndentedString(atTotalItems)).append("\n");
    sb.append("    atStartIndex: ").append(toIndentedString(atStartIndex)).append("\n");
    sb.append("    atPageItems: ").append(toIndentedString(atPageItems)).append("\n");
    // Passes members through toIndentedString so that each element's multi-line output sits one
    // level deeper than the "members:" label.
    sb.append("    members: ").append(toIndentedString(members)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // Prints the text "null" for an unset field instead of throwing on the toString call.
    if (o == null) {
      return "null";
    }
    // Adds four spaces after every newline. For example, "class X {\n    id: 1\n}" becomes "class
    // X {\n        id: 1\n    }".
    return o.toString().replace("\n", "\n    ");
  }
}
