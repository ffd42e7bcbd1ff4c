/*
 * Describes how one column's values are written or read, using three optional strings: a format
 * pattern, a locale and a timezone. Jackson maps each string under the name of its own field.
 * Nothing here parses or checks the strings, so any text, including empty text, is accepted and
 * compared as given. The fluent methods return this for chaining; equals and hashCode cover all
 * three fields, so two instances are equal only when every field matches, nulls counting as equal
 * to nulls.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Format of a column
 */
@Schema(name = "ColumnFormatProperties", description = "Format of a column")
public class ColumnFormatProperties {

  /**
   * Stored as plain text; no pattern syntax is checked at this level.
   */
  private String format;

  private String locale;

  private String timezone;

  public ColumnFormatProperties format(String format) {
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

  public ColumnFormatProperties locale(String locale) {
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

  public ColumnFormatProperties timezone(String timezone) {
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
    // Because getClass() must match exactly, an instance of a subclass never equals a plain
    // ColumnFormatProperties.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ColumnFormatProperties columnFormatProperties = (ColumnFormatProperties) o;
    // The && chain stops at the first field that differs; for example, objects that differ only in
    // timezone are checked as far as that third comparison.
    return Objects.equals(this.format, columnFormatProperties.format) &&
        Objects.equals(this.locale, columnFormatProperties.locale) &&
        Objects.equals(this.timezone, columnFormatProperties.timezone);
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares, in the same order, which keeps equal
    // objects in the same hash bucket.
    return Objects.hash(format, locale, timezone);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ColumnFormatProperties {\n");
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
    // Unset fields print as the word null instead of causing a NullPointerException.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
