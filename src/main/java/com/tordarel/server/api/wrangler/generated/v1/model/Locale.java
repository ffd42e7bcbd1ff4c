/*
 * Describes a locale by a label plus its decimal and grouping separators for numbers, as a mutable
 * bean that Jackson maps to JSON through its getter names. Each field has a setter and a chainable
 * fluent method, and equals, hashCode and toString all cover the same three fields. Inside this
 * package, the unqualified name Locale refers to this class rather than java.util.Locale.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Locale with its number separators
 */
@Schema(name = "Locale", description = "Locale with its number separators")
public class Locale {

  /**
   * All three fields are optional strings that stay null until set; nothing here limits a
   * separator to a single character.
   */
  private String label;

  private String decimalSeparator;

  private String groupingSeparator;

  /**
   * Returns this so that calls chain, for example new
   * Locale().label(l).decimalSeparator(",").groupingSeparator(".").
   */
  public Locale label(String label) {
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

  public Locale decimalSeparator(String decimalSeparator) {
    this.decimalSeparator = decimalSeparator;
    return this;
  }

  /**
   * Get decimalSeparator
   * @return decimalSeparator
  */
  @Schema(name = "decimalSeparator", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("decimalSeparator")
  public String getDecimalSeparator() {
    return decimalSeparator;
  }

  public void setDecimalSeparator(String decimalSeparator) {
    this.decimalSeparator = decimalSeparator;
  }

  public Locale groupingSeparator(String groupingSeparator) {
    this.groupingSeparator = groupingSeparator;
    return this;
  }

  /**
   * Get groupingSeparator
   * @return groupingSeparator
  */
  @Schema(name = "groupingSeparator", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("groupingSeparator")
  public String getGroupingSeparator() {
    return groupingSeparator;
  }

  public void setGroupingSeparator(String groupingSeparator) {
    this.groupingSeparator = groupingSeparator;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The getClass comparison restricts equality to exact Locale instances. Separators compare as
    // whole strings, so "," and ", " differ.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Locale locale = (Locale) o;
    return Objects.equals(this.label, locale.label) &&
        Objects.equals(this.decimalSeparator, locale.decimalSeparator) &&
        Objects.equals(this.groupingSeparator, locale.groupingSeparator);
  }

  @Override
  public int hashCode() {
    // Combines the three fields in declaration order; equal locales give equal hashes because
    // equals uses the same fields.
    return Objects.hash(label, decimalSeparator, groupingSeparator);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class Locale {\n");
    sb.append("    label: ").append(toIndentedString(label)).append("\n");
    sb.append("    decimalSeparator: ").append(toIndentedString(decimalSeparator)).append("\n");
    sb.append("    groupingSeparator: ").append(toIndentedString(groupingSeparator)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // A null separator prints as the word null, not as an empty value, and other values have each
    // newline followed by four spaces.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
