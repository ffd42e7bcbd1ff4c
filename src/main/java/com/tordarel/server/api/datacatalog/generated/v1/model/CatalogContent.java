/*
 * Holds the data catalog's libraries as a map from a string key to a Library, which Jackson reads
 * and writes under the JSON name libraries. The map starts as null and stays null until libraries,
 * setLibraries or putLibrariesItem supplies one. Equality, hash code and text form are all derived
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
 * Content of the data catalog
 */
@Schema(name = "CatalogContent", description = "Content of the data catalog")
public class CatalogContent {

  @Valid
  private Map<String, Library> libraries;

  public CatalogContent libraries(Map<String, Library> libraries) {
    this.libraries = libraries;
    return this;
  }

  public CatalogContent putLibrariesItem(String key, Library librariesItem) {
    // Creates a HashMap on first use, so an item can be added without calling a setter first. An
    // existing key is overwritten, since Map.put replaces the old value.
    if (this.libraries == null) {
      this.libraries = new HashMap<>();
    }
    this.libraries.put(key, librariesItem);
    return this;
  }

  /**
   * Get libraries
   * @return libraries
  */
  @Valid 
  @Schema(name = "libraries", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("libraries")
  public Map<String, Library> getLibraries() {
    return libraries;
  }

  public void setLibraries(Map<String, Library> libraries) {
    this.libraries = libraries;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CatalogContent catalogContent = (CatalogContent) o;
    return Objects.equals(this.libraries, catalogContent.libraries);
  }

  @Override
  public int hashCode() {
    return Objects.hash(libraries);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class CatalogContent {\n");
    sb.append("    libraries: ").append(toIndentedString(libraries)).append("\n");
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
    // Nested values print over several lines, so each newline becomes a newline plus four spaces
    // to keep them under their label; for example "a\nb" becomes "a\n    b".
    return o.toString().replace("\n", "\n    ");
  }
}
