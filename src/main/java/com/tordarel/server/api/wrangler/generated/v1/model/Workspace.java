/*
 * Extends NamedIdentity with a root path and a suspended flag, serialized as "rootPath" and
 * "suspended". The four overridden chaining methods call the parent's versions and return this as
 * a Workspace, so a chain can mix inherited and own properties without losing the subtype. equals,
 * hashCode and toString each combine the two own fields with the parent's version of the same
 * method.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Workspace
 */
@Schema(name = "Workspace", description = "Workspace")
public class Workspace extends NamedIdentity {

  private String rootPath;

  /**
   * A Boolean that stays null until set, so an absent flag is distinct from false and must be
   * null-checked before unboxing.
   */
  private Boolean suspended;

  public Workspace rootPath(String rootPath) {
    this.rootPath = rootPath;
    return this;
  }

  /**
   * Get rootPath
   * @return rootPath
  */
  @Schema(name = "rootPath", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("rootPath")
  public String getRootPath() {
    return rootPath;
  }

  public void setRootPath(String rootPath) {
    this.rootPath = rootPath;
  }

  public Workspace suspended(Boolean suspended) {
    this.suspended = suspended;
    return this;
  }

  /**
   * Get suspended
   * @return suspended
  */
  @Schema(name = "suspended", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("suspended")
  public Boolean getSuspended() {
    return suspended;
  }

  public void setSuspended(Boolean suspended) {
    this.suspended = suspended;
  }

  /**
   * Narrows the return type to Workspace, so a chain such as .atSelf(s).rootPath(p) can still
   * reach Workspace's own methods after an inherited setter.
   */
  @Override
  public Workspace atSelf(String atSelf) {
    super.atSelf(atSelf);
    return this;
  }

  @Override
  public Workspace atType(String atType) {
    super.atType(atType);
    return this;
  }

  @Override
  public Workspace id(String id) {
    super.id(id);
    return this;
  }

  @Override
  public Workspace name(String name) {
    super.name(name);
    return this;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Workspace workspace = (Workspace) o;
    // Checks the own fields first, then calls super.equals, so the inherited fields also count
    // toward equality.
    return Objects.equals(this.rootPath, workspace.rootPath) &&
        Objects.equals(this.suspended, workspace.suspended) &&
        super.equals(o);
  }

  @Override
  public int hashCode() {
    // Includes super.hashCode(), which keeps hash codes consistent with equals, since equals also
    // compares the inherited fields.
    return Objects.hash(rootPath, suspended, super.hashCode());
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class Workspace {\n");
    // Prints the parent's toString as one nested, indented block ahead of the own fields.
    sb.append("    ").append(toIndentedString(super.toString())).append("\n");
    sb.append("    rootPath: ").append(toIndentedString(rootPath)).append("\n");
    sb.append("    suspended: ").append(toIndentedString(suspended)).append("\n");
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
