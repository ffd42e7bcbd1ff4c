/*
 * Wraps a list of Sandbox objects for JSON, with "@self", "@type" and "@totalItems" keys beside
 * the members array. Members can be set as a whole list or added one at a time through
 * addMembersItem, which creates the list on first use. The list reference is stored and returned
 * as is, so the collection and its caller share it. equals, hashCode and toString cover the same
 * four fields.
 */
package com.tordarel.server.api.rest.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Collection of sandboxes
 */
@Schema(name = "SandboxCollection", description = "Collection of sandboxes")
public class SandboxCollection {

  private String atSelf;

  private String atType;

  /**
   * Nothing here ties this to members: adding three members leaves it null until atTotalItems or
   * setAtTotalItems is called.
   */
  private Integer atTotalItems;

  @Valid
  private List<Sandbox> members;

  public SandboxCollection atSelf(String atSelf) {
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

  public SandboxCollection atType(String atType) {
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

  public SandboxCollection atTotalItems(Integer atTotalItems) {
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

  /**
   * Stores the given list itself, so changes made later through the caller's reference show up
   * here.
   */
  public SandboxCollection members(List<Sandbox> members) {
    this.members = members;
    return this;
  }

  public SandboxCollection addMembersItem(Sandbox membersItem) {
    // Creating the list lazily lets the first add work on a fresh object. If an unmodifiable list
    // such as List.of() was set earlier, add throws UnsupportedOperationException.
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
  public List<Sandbox> getMembers() {
    return members;
  }

  public void setMembers(List<Sandbox> members) {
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
    SandboxCollection sandboxCollection = (SandboxCollection) o;
    // Lists compare element by element in order, so [a, b] does not equal [b, a], and a null list
    // does not equal an empty one.
    return Objects.equals(this.atSelf, sandboxCollection.atSelf) &&
        Objects.equals(this.atType, sandboxCollection.atType) &&
        Objects.equals(this.atTotalItems, sandboxCollection.atTotalItems) &&
        Objects.equals(this.members, sandboxCollection.members);
  }

  @Override
  public int hashCode() {
    return Objects.hash(atSelf, atType, atTotalItems, members);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class SandboxCollection {\n");
    sb.append("    atSelf: ").append(toIndentedString(atSelf)).append("\n");
    sb.append("    atType: ").append(toIndentedString(atType)).append("\n");
    sb.append("    atTotalItems: ").append(toIndentedString(atTotalItems)).append("\n");
    sb.append("    members: ").append(toIndentedString(members)).append("\n");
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
    // A members list prints through List.toString, so each nested Sandbox's lines are pushed in by
    // four more spaces.
    return o.toString().replace("\n", "\n    ");
  }
}
