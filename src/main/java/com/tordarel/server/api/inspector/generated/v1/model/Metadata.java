/*
 * Carries a record's metadata as an id string, a map of string properties and a list of fields
 * whose elements are typed only as Object, so Jackson may place maps, lists, strings or numbers
 * there. Fluent setters return this, the add and put helpers create their collection on first use,
 * and equals, hashCode and toString use all three fields.
 */
package com.tordarel.server.api.inspector.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Metadata of a record
 */
@Schema(name = "Metadata", description = "Metadata of a record")
public class Metadata {

  private String id;

  @Valid
  private Map<String, String> properties;

  @Valid
  private List<Object> fields;

  public Metadata id(String id) {
    this.id = id;
    return this;
  }

  /**
   * Get id
   * @return id
  */
  @Schema(name = "id", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("id")
  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public Metadata properties(Map<String, String> properties) {
    this.properties = properties;
    return this;
  }

  /**
   * Starts a HashMap on first use; a key already present has its value replaced.
   */
  public Metadata putPropertiesItem(String key, String propertiesItem) {
    if (this.properties == null) {
      this.properties = new HashMap<>();
    }
    this.properties.put(key, propertiesItem);
    return this;
  }

  /**
   * Get properties
   * @return properties
  */
  @Valid 
  @Schema(name = "properties", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("properties")
  public Map<String, String> getProperties() {
    return properties;
  }

  public void setProperties(Map<String, String> properties) {
    this.properties = properties;
  }

  public Metadata fields(List<Object> fields) {
    this.fields = fields;
    return this;
  }

  /**
   * Starts an ArrayList on first use and appends in call order; null and duplicate elements are
   * kept.
   */
  public Metadata addFieldsItem(Object fieldsItem) {
    if (this.fields == null) {
      this.fields = new ArrayList<>();
    }
    this.fields.add(fieldsItem);
    return this;
  }

  /**
   * Get fields
   * @return fields
  */
  @Valid 
  @Schema(name = "fields", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("fields")
  public List<Object> getFields() {
    return fields;
  }

  public void setFields(List<Object> fields) {
    this.fields = fields;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Metadata metadata = (Metadata) o;
    // fields compare element by element in order using each element's own equals, so two lists
    // with the same items in another order are unequal.
    return Objects.equals(this.id, metadata.id) &&
        Objects.equals(this.properties, metadata.properties) &&
        Objects.equals(this.fields, metadata.fields);
  }

  @Override
  public int hashCode() {
    // Hash covers the same three fields as equals.
    return Objects.hash(id, properties, fields);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class Metadata {\n");
    sb.append("    id: ").append(toIndentedString(id)).append("\n");
    sb.append("    properties: ").append(toIndentedString(properties)).append("\n");
    sb.append("    fields: ").append(toIndentedString(fields)).append("\n");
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
    // A null value prints as null; otherwise every newline gets four more spaces of indent.
    return o.toString().replace("\n", "\n    ");
  }
}
