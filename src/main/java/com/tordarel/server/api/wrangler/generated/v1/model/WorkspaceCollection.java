/*
 * Represents one listing of workspaces: strings kept under "@self" and "@type", an item count
 * under "@totalItems", and the member list under "members". The list starts null. members replaces
 * it wholesale, while addMembersItem creates an ArrayList on first use and then appends to it.
 * atTotalItems is set separately from the list, so nothing in this class keeps it equal to the
 * list's size. equals and hashCode include the list, so members are compared element by element
 * and in order.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Collection of workspaces
 */
@Schema(name = "WorkspaceCollection", description = "Collection of workspaces")
public class WorkspaceCollection {

  private String atSelf;

  private String atType;

  /**
   * An Integer that can be null. It is stored as given, with no check against the number of
   * members.
   */
  private Integer atTotalItems;

  @Valid
  private List<Workspace> members;

  public WorkspaceCollection atSelf(String atSelf) {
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

  public WorkspaceCollection atType(String atType) {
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

  public WorkspaceCollection atTotalItems(Integer atTotalItems) {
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
   * Stores the caller's list itself, so later changes to that list show up here. If the list
   * passed in is unmodifiable, a later addMembersItem call throws UnsupportedOperationException.
   */
  public WorkspaceCollection members(List<Workspace> members) {
    this.members = members;
    return this;
  }

  /**
   * On a fresh collection, the first call creates an empty ArrayList and adds the item, and a
   * second call makes the size 2. A null item is added as it is.
   */
  public WorkspaceCollection addMembersItem(Workspace membersItem) {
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
  public List<Workspace> getMembers() {
    return members;
  }

  public void setMembers(List<Workspace> members) {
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
    WorkspaceCollection workspaceCollection = (WorkspaceCollection) o;
    // Lists compare by position, so the same workspaces in a different order make two collections
    // unequal; a null list also differs from an empty one.
    return Objects.equals(this.atSelf, workspaceCollection.atSelf) &&
        Objects.equals(this.atType, workspaceCollection.atType) &&
        Objects.equals(this.atTotalItems, workspaceCollection.atTotalItems) &&
        Objects.equals(this.members, workspaceCollection.members);
  }

  @Override
  public int hashCode() {
    return Objects.hash(atSelf, atType, atTotalItems, members);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class WorkspaceCollection {\n");
    sb.append("    atSelf: ").append(toIndentedString(atSelf)).append("\n");
    sb.append("    atType: ").append(toIndentedString(atType)).append("\n");
    sb.append("    atTotalItems: ").append(toIndentedString(atTotalItems)).append("\n");
    // The list's own toString produces the members, and any line breaks in it gain a further four
    // spaces of indent.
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
    return o.toString().replace("\n", "\n    ");
  }
}
