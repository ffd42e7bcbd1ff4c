/*
 * Describes one column of a data preview: its name, a display label, a primitive type, a semantic
 * type held as free text, and the format, locale and timezone strings that ColumnFormatProperties
 * also holds. Jackson reads and writes every field under its own name. The getter for the
 * primitive type is marked @Valid, so Bean Validation goes on into that value when a
 * ColumnMetadata is validated. Each field has a fluent method that returns this and a plain
 * setter. equals, hashCode and toString all use the same seven fields.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

import javax.validation.Valid;

/**
 * Column of a data preview
 */
@Schema(name = "ColumnMetadata", description = "Column of a data preview")
public class ColumnMetadata {

  /**
   * Name and label are separate fields, so equality depends on both; two columns with the same
   * name but different labels are unequal.
   */
  private String name;

  private String label;

  private PrimitiveType primitiveType;

  /**
   * Unlike primitiveType, the semantic type is a plain string, so no set of allowed values is
   * enforced here.
   */
  private String semanticType;

  private String format;

  private String locale;

  private String timezone;

  public ColumnMetadata name(String name) {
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

  public ColumnMetadata label(String label) {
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

  /**
   * The fluent method, like the setter, assigns the value with no check; a null clears the type.
   */
  public ColumnMetadata primitiveType(PrimitiveType primitiveType) {
    this.primitiveType = primitiveType;
    return this;
  }

  /**
   * Get primitiveType
   * @return primitiveType
  */
  @Valid 
  @Schema(name = "primitiveType", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("primitiveType")
  public PrimitiveType getPrimitiveType() {
    return primitiveType;
  }

  public void setPrimitiveType(PrimitiveType primitiveType) {
    this.primitiveType = primitiveType;
  }

  public ColumnMetadata semanticType(String semanticType) {
    this.semanticType = semanticType;
    return this;
  }

  /**
   * Get semanticType
   * @return semanticType
  */
  @Schema(name = "semanticType", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("semanticType")
  public String getSemanticType() {
    return semanticType;
  }

  public void setSemanticType(String semanticType) {
    this.semanticType = semanticType;
  }

  public ColumnMetadata format(String format) {
    this.format = format;
    return this;
  }

  /**
   * Get format
   * @return format
  */
  @Schema(name = "format", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("format")
  public String getFormat() {
    return format;
  }

  public void setFormat(String format) {
    this.format = format;
  }

  public ColumnMetadata locale(String locale) {
    this.locale = locale;
    return this;
  }

  /**
   * Get locale
   * @return locale
  */
  @Schema(name = "locale", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("locale")
  public String getLocale() {
    return locale;
  }

  public void setLocale(String locale) {
    this.locale = locale;
  }

  public ColumnMetadata timezone(String timezone) {
    this.timezone = timezone;
    return this;
  }

  /**
   * Get timezone
   * @return timezone
  */
  @Schema(name = "timezone", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("timezone")
  public String getTimezone() {
    return timezone;
  }

  public void setTimezone(String timezone) {
    this.timezone = timezone;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // An exact class match is required, so a subclass with the same field values is never equal.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ColumnMetadata columnMetadata = (ColumnMetadata) o;
    // All seven fields must match under Objects.equals, which treats two nulls as equal; a
    // difference in label alone is enough to make two columns unequal.
    return Objects.equals(this.name, columnMetadata.name) &&
        Objects.equals(this.label, columnMetadata.label) &&
        Objects.equals(this.primitiveType, columnMetadata.primitiveType) &&
        Objects.equals(this.semanticType, columnMetadata.semanticType) &&
        Objects.equals(this.format, columnMetadata.format) &&
        Objects.equals(this.locale, columnMetadata.locale) &&
        Objects.equals(this.timezone, columnMetadata.timezone);
  }

  @Override
  public int hashCode() {
    // Objects.hash builds its result from all seven values in order, counting null as 0, so this
    // stays consistent with equals.
    return Objects.hash(name, label, primitiveType, semanticType, format, locale, timezone);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ColumnMetadata {\n");
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
    sb.append("    label: ").append(toIndentedString(label)).append("\n");
    // The primitive type is printed through its own toString, with indentation added after any
    // newline it contains.
    sb.append("    primitiveType: ").append(toIndentedString(primitiveType)).append("\n");
    sb.append("    semanticType: ").append(toIndentedString(semanticType)).append("\n");
    sb.append("    format: ").append(toIndentedString(format)).append("\n");
    sb.append("    locale: ").append(toIndentedString(locale)).append("\n");
    sb.append("    timezone: ").append(toIndentedString(timezone)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // Unset fields print as null, so a column that has only a name still prints all seven labels.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
