/*
 * Holds one library parameter as a mutable bean that Jackson maps to and from JSON, and every
 * property is optional and may stay null. Each property has two writers: a fluent method that
 * returns this so calls can chain, and a void setter for bean-style binding. Both write the same
 * field, so whichever runs last wins. The enumeration list can be replaced whole or grown one item
 * at a time. equals, hashCode and toString read the same ten fields, so two instances of this
 * exact class are equal only when every field matches.
 */
package com.tordarel.server.api.rest.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Parameter of a library
 */
@Schema(name = "LibraryParameter", description = "Parameter of a library")
public class LibraryParameter {

  private String name;

  private String label;

  private String value;

  private String type;

  private String hint;

  /**
   * This is a Boolean wrapper, so it has three states: true, false, or null when the JSON left it
   * out. Unboxing it in an if without a null check throws NullPointerException.
   */
  private Boolean customValuesAllowed;

  @Valid
  private List<String> enumerationValues;

  /**
   * This follows the same three-state rule as customValuesAllowed. In equals, null and false do
   * not match.
   */
  private Boolean required;

  private Boolean secure;

  private String description;

  /**
   * This fluent form of setName assigns the field and returns this, so a call such as new
   * LibraryParameter().name("a").label("b") builds an instance in one expression.
   */
  public LibraryParameter name(String name) {
    this.name = name;
    return this;
  }

  /**
   * Get name
   * @return name
  */
  @Schema(name = "name", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("name")
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public LibraryParameter label(String label) {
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

  public LibraryParameter value(String value) {
    this.value = value;
    return this;
  }

  /**
   * Get value
   * @return value
  */
  @Schema(name = "value", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("value")
  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public LibraryParameter type(String type) {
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

  public LibraryParameter hint(String hint) {
    this.hint = hint;
    return this;
  }

  /**
   * Get hint
   * @return hint
  */
  @Schema(name = "hint", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("hint")
  public String getHint() {
    return hint;
  }

  public void setHint(String hint) {
    this.hint = hint;
  }

  public LibraryParameter customValuesAllowed(Boolean customValuesAllowed) {
    this.customValuesAllowed = customValuesAllowed;
    return this;
  }

  /**
   * Get customValuesAllowed
   * @return customValuesAllowed
  */
  @Schema(name = "customValuesAllowed", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("customValuesAllowed")
  public Boolean getCustomValuesAllowed() {
    return customValuesAllowed;
  }

  public void setCustomValuesAllowed(Boolean customValuesAllowed) {
    this.customValuesAllowed = customValuesAllowed;
  }

  /**
   * The caller's list reference is stored without copying. Later changes the caller makes to that
   * list show up here, in equals and in hashCode.
   */
  public LibraryParameter enumerationValues(List<String> enumerationValues) {
    this.enumerationValues = enumerationValues;
    return this;
  }

  /**
   * An ArrayList is created on first use, so items can be added to an unset list. If a list was
   * supplied earlier through enumerationValues or setEnumerationValues, the item goes into that
   * same list, and an unmodifiable list such as List.of() throws UnsupportedOperationException
   * here. Example: on a fresh object, adding "x" and then "y" yields [x, y].
   */
  public LibraryParameter addEnumerationValuesItem(String enumerationValuesItem) {
    if (this.enumerationValues == null) {
      this.enumerationValues = new ArrayList<>();
    }
    this.enumerationValues.add(enumerationValuesItem);
    return this;
  }

  /**
   * Get enumerationValues
   * @return enumerationValues
  */
  @Valid 
  @Schema(name = "enumerationValues", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("enumerationValues")
  public List<String> getEnumerationValues() {
    return enumerationValues;
  }

  public void setEnumerationValues(List<String> enumerationValues) {
    this.enumerationValues = enumerationValues;
  }

  public LibraryParameter required(Boolean required) {
    this.required = required;
    return this;
  }

  /**
   * Get required
   * @return required
  */
  @Schema(name = "required", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("required")
  public Boolean getRequired() {
    return required;
  }

  public void setRequired(Boolean required) {
    this.required = required;
  }

  public LibraryParameter secure(Boolean secure) {
    this.secure = secure;
    return this;
  }

  /**
   * Get secure
   * @return secure
  */
  @Schema(name = "secure", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("secure")
  public Boolean getSecure() {
    return secure;
  }

  public void setSecure(Boolean secure) {
    this.secure = secure;
  }

  public LibraryParameter description(String description) {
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

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The check uses getClass rather than instanceof, so an instance of a subclass never equals a
    // plain LibraryParameter, and equality stays symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LibraryParameter libraryParameter = (LibraryParameter) o;
    // Objects.equals counts two nulls as a match. Lists are compared element by element in order,
    // so [a, b] and [b, a] differ.
    return Objects.equals(this.name, libraryParameter.name) &&
        Objects.equals(this.label, libraryParameter.label) &&
        Objects.equals(this.value, libraryParameter.value) &&
        Objects.equals(this.type, libraryParameter.type) &&
        Objects.equals(this.hint, libraryParameter.hint) &&
        Objects.equals(this.customValuesAllowed, libraryParameter.customValuesAllowed) &&
        Objects.equals(this.enumerationValues, libraryParameter.enumerationValues) &&
        Objects.equals(this.required, libraryParameter.required) &&
        Objects.equals(this.secure, libraryParameter.secure) &&
        Objects.equals(this.description, libraryParameter.description);
  }

  @Override
  public int hashCode() {
    // The hash covers the same fields that equals compares, so equal objects get equal hashes.
    // Changing any field while the object is a HashSet element or HashMap key changes its hash,
    // and lookups then miss it.
    return Objects.hash(name, label, value, type, hint, customValuesAllowed, enumerationValues, required, secure, description);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class LibraryParameter {\n");
    // Each value passes through toIndentedString, so a value that spans several lines stays nested
    // under its label.
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
    sb.append("    label: ").append(toIndentedString(label)).append("\n");
    sb.append("    value: ").append(toIndentedString(value)).append("\n");
    sb.append("    type: ").append(toIndentedString(type)).append("\n");
    sb.append("    hint: ").append(toIndentedString(hint)).append("\n");
    sb.append("    customValuesAllowed: ").append(toIndentedString(customValuesAllowed)).append("\n");
    sb.append("    enumerationValues: ").append(toIndentedString(enumerationValues)).append("\n");
    sb.append("    required: ").append(toIndentedString(required)).append("\n");
    sb.append("    secure: ").append(toIndentedString(secure)).append("\n");
    sb.append("    description: ").append(toIndentedString(description)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // A null field is printed as the text null, which looks the same as the string "null".
    if (o == null) {
      return "null";
    }
    // Example: "a\nb" becomes "a\n    b", so every line after the first moves four spaces right
    // and sits under this object's field lines.
    return o.toString().replace("\n", "\n    ");
  }
}
