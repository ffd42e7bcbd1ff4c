/*
 * Carries a list of Listener objects plus @self, @type and @totalItems metadata as a Jackson bean
 * for a collection of event listeners. Members can be set as a whole list or added one at a time,
 * and @Valid makes Bean Validation descend into each Listener. equals, hashCode and toString cover
 * the metadata and every member, so two collections match only when their members match in the
 * same order.
 */
package com.tordarel.server.api.rest.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Collection of event listeners
 */
@Schema(name = "ListenerCollection", description = "Collection of event listeners")
public class ListenerCollection {

  private String atSelf;

  private String atType;

  /**
   * This is an Integer rather than an int, so null means the value was not provided. Nothing in
   * this class derives it from members, so a call such as atTotalItems(5) with an empty members
   * list is kept exactly as set.
   */
  private Integer atTotalItems;

  @Valid
  private List<Listener> members;

  public ListenerCollection atSelf(String atSelf) {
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

  public ListenerCollection atType(String atType) {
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

  public ListenerCollection atTotalItems(Integer atTotalItems) {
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
   * The given list reference is kept, so the caller and this collection share one list.
   */
  public ListenerCollection members(List<Listener> members) {
    this.members = members;
    return this;
  }

  /**
   * The ArrayList is created on first use, and later items are appended in the order of the calls.
   * This method does not touch atTotalItems, so the count must be set separately.
   */
  public ListenerCollection addMembersItem(Listener membersItem) {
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
  public List<Listener> getMembers() {
    return members;
  }

  public void setMembers(List<Listener> members) {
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
    ListenerCollection listenerCollection = (ListenerCollection) o;
    // Lists are compared Listener by Listener, each through Listener.equals, which in turn also
    // runs the superclass comparison.
    return Objects.equals(this.atSelf, listenerCollection.atSelf) &&
        Objects.equals(this.atType, listenerCollection.atType) &&
        Objects.equals(this.atTotalItems, listenerCollection.atTotalItems) &&
        Objects.equals(this.members, listenerCollection.members);
  }

  @Override
  public int hashCode() {
    // Hashing walks every member, so its cost grows with the size of the list. Mutating a member
    // also changes this collection's hash.
    return Objects.hash(atSelf, atType, atTotalItems, members);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ListenerCollection {\n");
    sb.append("    atSelf: ").append(toIndentedString(atSelf)).append("\n");
    sb.append("    atType: ").append(toIndentedString(atType)).append("\n");
    sb.append("    atTotalItems: ").append(toIndentedString(atTotalItems)).append("\n");
    // The members list prints through List.toString as [a, b]. toIndentedString then indents each
    // Listener's multi-line text four more spaces.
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
