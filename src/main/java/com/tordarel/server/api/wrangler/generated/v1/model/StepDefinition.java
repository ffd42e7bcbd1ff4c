/*
 * Describes a kind of step that a client can offer: its type identifier, label, short and long
 * descriptions, category, whether it accepts a condition, the column primitive types it applies
 * to, search keywords and the definitions of its properties. All nine fields are optional in the
 * schema, and each maps to a JSON key with the same name. Every field has a fluent method that
 * returns this and a plain setter. The three list fields also have add methods that create the
 * list on first use. equals, hashCode and toString cover all nine fields in declaration order.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Step type
 */
@Schema(name = "StepDefinition", description = "Step type")
public class StepDefinition {

  /**
   * Free-form identifier string that is not validated here.
   */
  private String type;

  private String label;

  private String shortDescription;

  private String longDescription;

  private String category;

  /**
   * This is a Boolean wrapper, so null means unset and is distinct from false. Unboxing it to
   * boolean when it is null throws NullPointerException.
   */
  private Boolean supportsCondition;

  @Valid
  private List<PrimitiveType> applicableColumnTypes;

  /**
   * Keywords are held in a list, so duplicates and their order are kept exactly as they were
   * added.
   */
  @Valid
  private List<String> keywords;

  @Valid
  private List<StepPropertyDefinition> properties;

  public StepDefinition type(String type) {
    this.type = type;
    return this;
  }

  /**
   * Get type
   * @return type
  */
  @Schema(name = "type", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("type")
  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public StepDefinition label(String label) {
    this.label = label;
    return this;
  }

  /**
   * Get label
   * @return label
  */
  @Schema(name = "label", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("label")
  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public StepDefinition shortDescription(String shortDescription) {
    this.shortDescription = shortDescription;
    return this;
  }

  /**
   * Get shortDescription
   * @return shortDescription
  */
  @Schema(name = "shortDescription", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("shortDescription")
  public String getShortDescription() {
    return shortDescription;
  }

  public void setShortDescription(String shortDescription) {
    this.shortDescription = shortDescription;
  }

  public StepDefinition longDescription(String longDescription) {
    this.longDescription = longDescription;
    return this;
  }

  /**
   * Get longDescription
   * @return longDescription
  */
  @Schema(name = "longDescription", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("longDescription")
  public String getLongDescription() {
    return longDescription;
  }

  public void setLongDescription(String longDescription) {
    this.longDescription = longDescription;
  }

  public StepDefinition category(String category) {
    this.category = category;
    return this;
  }

  /**
   * Get category
   * @return category
  */
  @Schema(name = "category", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("category")
  public String getCategory() {
    return category;
  }

  public void setCategory(String category) {
    this.category = category;
  }

  public StepDefinition supportsCondition(Boolean supportsCondition) {
    this.supportsCondition = supportsCondition;
    return this;
  }

  /**
   * Get supportsCondition
   * @return supportsCondition
  */
  @Schema(name = "supportsCondition", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("supportsCondition")
  public Boolean getSupportsCondition() {
    return supportsCondition;
  }

  public void setSupportsCondition(Boolean supportsCondition) {
    this.supportsCondition = supportsCondition;
  }

  public StepDefinition applicableColumnTypes(List<PrimitiveType> applicableColumnTypes) {
    this.applicableColumnTypes = applicableColumnTypes;
    return this;
  }

  /**
   * Creates an ArrayList on first use. If a list was supplied earlier through the fluent method or
   * the setter, items go into that same caller-owned list.
   */
  public StepDefinition addApplicableColumnTypesItem(PrimitiveType applicableColumnTypesItem) {
    if (this.applicableColumnTypes == null) {
      this.applicableColumnTypes = new ArrayList<>();
    }
    this.applicableColumnTypes.add(applicableColumnTypesItem);
    return this;
  }

  /**
   * Get applicableColumnTypes
   * @return applicableColumnTypes
  */
  @Valid 
  @Schema(name = "applicableColumnTypes", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("applicableColumnTypes")
  public List<PrimitiveType> getApplicableColumnTypes() {
    return applicableColumnTypes;
  }

  public void setApplicableColumnTypes(List<PrimitiveType> applicableColumnTypes) {
    this.applicableColumnTypes = applicableColumnTypes;
  }

  public StepDefinition keywords(List<String> keywords) {
    this.keywords = keywords;
    return this;
  }

  /**
   * Appends without checking for duplicates, so adding "trim" twice stores it twice and both
   * copies count in equals.
   */
  public StepDefinition addKeywordsItem(String keywordsItem) {
    if (this.keywords == null) {
      this.keywords = new ArrayList<>();
    }
    this.keywords.add(keywordsItem);
    return this;
  }

  /**
   * Get keywords
   * @return keywords
  */
  @Valid 
  @Schema(name = "keywords", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("keywords")
  public List<String> getKeywords() {
    return keywords;
  }

  public void setKeywords(List<String> keywords) {
    this.keywords = keywords;
  }

  public StepDefinition properties(List<StepPropertyDefinition> properties) {
    this.properties = properties;
    return this;
  }

  /**
   * Same lazy creation as the other add methods, appending one property definition at the end.
   */
  public StepDefinition addPropertiesItem(StepPropertyDefinition propertiesItem) {
    if (this.properties == null) {
      this.properties = new ArrayList<>();
    }
    this.properties.add(propertiesItem);
    return this;
  }

  /**
   * Get properties
   * @return properties
  */
  @Valid 
  @Schema(name = "properties", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("properties")
  public List<StepPropertyDefinition> getProperties() {
    return properties;
  }

  public void setProperties(List<StepPropertyDefinition> properties) {
    this.properties = properties;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // getClass() equality, so subclasses never compare equal.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    StepDefinition stepDefinition = (StepDefinition) o;
    // Lists are compared in order, so two definitions with keywords [a, b] and [b, a] are not
    // equal.
    return Objects.equals(this.type, stepDefinition.type) &&
        Objects.equals(this.label, stepDefinition.label) &&
        Objects.equals(this.shortDescription, stepDefinition.shortDescription) &&
        Objects.equals(this.longDescription, stepDefinition.longDescription) &&
        Objects.equals(this.category, stepDefinition.category) &&
        Objects.equals(this.supportsCondition, stepDefinition.supportsCondition) &&
        Objects.equals(this.applicableColumnTypes, stepDefinition.applicableColumnTypes) &&
        Objects.equals(this.keywords, stepDefinition.keywords) &&
        Objects.equals(this.properties, stepDefinition.properties);
  }

  @Override
  public int hashCode() {
    // Hashes the same nine fields that equals compares. If a list is changed after the object is
    // stored as a hash key, its hash changes too.
    return Objects.hash(type, label, shortDescription, longDescription, category, supportsCondition, applicableColumnTypes, keywords, properties);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // Writes each field on its own line under its Java name, and nested property definitions are
    // indented through toIndentedString.
    sb.append("class StepDefinition {\n");
    sb.append("    type: ").append(toIndentedString(type)).append("\n");
    sb.append("    label: ").append(toIndentedString(label)).append("\n");
    sb.append("    shortDescription: ").append(toIndentedString(shortDescription)).append("\n");
    sb.append("    longDescription: ").append(toIndentedString(longDescription)).append("\n");
    sb.append("    category: ").append(toIndentedString(category)).append("\n");
    sb.append("    supportsCondition: ").append(toIndentedString(supportsCondition)).append("\n");
    sb.append("    applicableColumnTypes: ").append(toIndentedString(applicableColumnTypes)).append("\n");
    sb.append("    keywords: ").append(toIndentedString(keywords)).append("\n");
    sb.append("    properties: ").append(toIndentedString(properties)).append("\n");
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
