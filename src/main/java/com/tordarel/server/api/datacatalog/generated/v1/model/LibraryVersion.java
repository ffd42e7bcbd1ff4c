/*
 * Describes one version of a library: optional author and description text plus a string-keyed map
 * of LibraryInstance objects. This is the level between Library, which maps keys to versions, and
 * the instances. Fields are set through chaining methods or plain setters and read through getters
 * that carry the JSON property names. Instances can also be added one at a time.
 */
package com.tordarel.server.api.datacatalog.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Version of a library
 */
@Schema(name = "LibraryVersion", description = "Version of a library")
public class LibraryVersion {

  private String author;

  private String description;

  @Valid
  private Map<String, LibraryInstance> instances;

  public LibraryVersion author(String author) {
    this.author = author;
    return this;
  }

  /**
   * Get author
   * @return author
  */
  @Schema(name = "author", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("author")
  public String getAuthor() {
    return author;
  }

  public void setAuthor(String author) {
    this.author = author;
  }

  public LibraryVersion description(String description) {
    this.description = description;
    return this;
  }

  /**
   * Get description
   * @return description
  */
  @Schema(name = "description", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("description")
  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * Keeps the caller's map reference and drops any entries added before through putInstancesItem.
   */
  public LibraryVersion instances(Map<String, LibraryInstance> instances) {
    this.instances = instances;
    return this;
  }

  /**
   * Creates the map on first use. A repeated key replaces the earlier instance.
   */
  public LibraryVersion putInstancesItem(String key, LibraryInstance instancesItem) {
    if (this.instances == null) {
      this.instances = new HashMap<>();
    }
    this.instances.put(key, instancesItem);
    return this;
  }

  /**
   * Get instances
   * @return instances
  */
  @Valid 
  @Schema(name = "instances", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("instances")
  public Map<String, LibraryInstance> getInstances() {
    return instances;
  }

  public void setInstances(Map<String, LibraryInstance> instances) {
    this.instances = instances;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LibraryVersion libraryVersion = (LibraryVersion) o;
    // Compares all three fields null-safely. Two versions whose instances maps are both null are
    // equal, but a null map never equals an empty one.
    return Objects.equals(this.author, libraryVersion.author) &&
        Objects.equals(this.description, libraryVersion.description) &&
        Objects.equals(this.instances, libraryVersion.instances);
  }

  @Override
  public int hashCode() {
    return Objects.hash(author, description, instances);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class LibraryVersion {\n");
    sb.append("    author: ").append(toIndentedString(author)).append("\n");
    sb.append("    description: ").append(toIndentedString(description)).append("\n");
    sb.append("    instances: ").append(toIndentedString(instances)).append("\n");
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
    // Indents the lines of a nested instances map so its output stays under the instances label.
    return o.toString().replace("\n", "\n    ");
  }
}
