/*
 * Holds a string-keyed map of LibraryVersion objects, read and written as the JSON property
 * "versions" through the annotated getter. The map can be set whole with versions or setVersions,
 * or filled entry by entry with putVersionsItem. Equality, hashing and the printed form all come
 * from that one map.
 */
package com.tordarel.server.api.datacatalog.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Library in the data catalog
 */
@Schema(name = "Library", description = "Library in the data catalog")
public class Library {

  @Valid
  private Map<String, LibraryVersion> versions;

  public Library versions(Map<String, LibraryVersion> versions) {
    this.versions = versions;
    return this;
  }

  /**
   * Creates a HashMap when the field is still null, so the first put works without an earlier call
   * to versions. A repeated key replaces the earlier version.
   */
  public Library putVersionsItem(String key, LibraryVersion versionsItem) {
    if (this.versions == null) {
      this.versions = new HashMap<>();
    }
    this.versions.put(key, versionsItem);
    return this;
  }

  /**
   * Get versions
   * @return versions
  */
  @Valid 
  @Schema(name = "versions", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("versions")
  public Map<String, LibraryVersion> getVersions() {
    // Returns the stored map itself, so changes the caller makes show up in this object.
    return versions;
  }

  public void setVersions(Map<String, LibraryVersion> versions) {
    this.versions = versions;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Library library = (Library) o;
    return Objects.equals(this.versions, library.versions);
  }

  @Override
  public int hashCode() {
    return Objects.hash(versions);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class Library {\n");
    sb.append("    versions: ").append(toIndentedString(versions)).append("\n");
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
    // Indents every line after the first so a nested version's output sits under the versions
    // label. For example "a\nb" becomes "a\n    b", and null prints as the word null.
    return o.toString().replace("\n", "\n    ");
  }
}
