/*
 * Holds three independent lists of user identifiers, for admins, approvers and editors of one data
 * set. Each list can be replaced whole or grown by single additions, and none of the methods
 * checks for duplicates or for overlap between the three lists. Equality, hashing and printing
 * depend on all three lists, including their order.
 */
package com.tordarel.server.api.datamanager.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Users with permissions on a data set
 */
@Schema(name = "DataSetPermissions", description = "Users with permissions on a data set")
public class DataSetPermissions {

  /**
   * Null and an empty list are different states here: Objects.equals(null, emptyList) is false, so
   * a DataSetPermissions with admins unset does not equal one whose admins is [].
   */
  @Valid
  private List<String> admins;

  @Valid
  private List<String> approvers;

  @Valid
  private List<String> editors;

  public DataSetPermissions admins(List<String> admins) {
    this.admins = admins;
    return this;
  }

  /**
   * Creates the list on first use; duplicates are kept, so calling addAdminsItem("u") twice gives
   * ["u", "u"].
   */
  public DataSetPermissions addAdminsItem(String adminsItem) {
    if (this.admins == null) {
      this.admins = new ArrayList<>();
    }
    // Appends to whatever list is stored, which may be one the caller passed in; an unmodifiable
    // list makes this throw UnsupportedOperationException.
    this.admins.add(adminsItem);
    return this;
  }

  /**
   * Get admins
   * @return admins
  */
  @Valid 
  @Schema(name = "admins", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("admins")
  public List<String> getAdmins() {
    return admins;
  }

  public void setAdmins(List<String> admins) {
    this.admins = admins;
  }

  public DataSetPermissions approvers(List<String> approvers) {
    this.approvers = approvers;
    return this;
  }

  /**
   * Same lazy-create-then-append rule as addAdminsItem; the same identifier may also appear in
   * admins and editors, as nothing cross-checks the lists.
   */
  public DataSetPermissions addApproversItem(String approversItem) {
    if (this.approvers == null) {
      this.approvers = new ArrayList<>();
    }
    this.approvers.add(approversItem);
    return this;
  }

  /**
   * Get approvers
   * @return approvers
  */
  @Valid 
  @Schema(name = "approvers", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("approvers")
  public List<String> getApprovers() {
    return approvers;
  }

  public void setApprovers(List<String> approvers) {
    this.approvers = approvers;
  }

  public DataSetPermissions editors(List<String> editors) {
    this.editors = editors;
    return this;
  }

  /**
   * Grows the editors list in the same way; appending after setEditors(null) starts a fresh
   * ArrayList.
   */
  public DataSetPermissions addEditorsItem(String editorsItem) {
    if (this.editors == null) {
      this.editors = new ArrayList<>();
    }
    this.editors.add(editorsItem);
    return this;
  }

  /**
   * Get editors
   * @return editors
  */
  @Valid 
  @Schema(name = "editors", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("editors")
  public List<String> getEditors() {
    return editors;
  }

  public void setEditors(List<String> editors) {
    this.editors = editors;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DataSetPermissions dataSetPermissions = (DataSetPermissions) o;
    // Order-sensitive, so ["a", "b"] and ["b", "a"] in the same role make two objects unequal.
    return Objects.equals(this.admins, dataSetPermissions.admins) &&
        Objects.equals(this.approvers, dataSetPermissions.approvers) &&
        Objects.equals(this.editors, dataSetPermissions.editors);
  }

  @Override
  public int hashCode() {
    // Hashes the three lists; a List hash depends on element order, in line with equals.
    return Objects.hash(admins, approvers, editors);
  }

  @Override
  public String toString() {
    // Prints each list through its own toString, for example "    admins: [a, b]".
    StringBuilder sb = new StringBuilder();
    sb.append("class DataSetPermissions {\n");
    sb.append("    admins: ").append(toIndentedString(admins)).append("\n");
    sb.append("    approvers: ").append(toIndentedString(approvers)).append("\n");
    sb.append("    editors: ").append(toIndentedString(editors)).append("\n");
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
