/*
 * Describes the CSV layout of a source file with four optional settings: an encoding name, a field
 * delimiter, a quote character and a row count held as an Integer. Jackson maps each setting under
 * the name of its own field. None of the values is checked here: the delimiter and quote are whole
 * strings rather than single characters, and the row count accepts null, zero or negative numbers.
 * Fluent methods return this for chaining. equals, hashCode and toString all use the four fields.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * CSV format of a source file
 */
@Schema(name = "CsvFormatProperties", description = "CSV format of a source file")
public class CsvFormatProperties {

  /**
   * The encoding is kept as a name, not as a Charset, so an unknown name is accepted here and does
   * not fail when it is set.
   */
  private String encoding;

  /**
   * This is a String, so a value such as ";;" of more than one character, or an empty string, can
   * be stored; the field type does not limit it to one character.
   */
  private String fieldDelimiter;

  /**
   * Like the delimiter, the quote is stored as a whole string with no length check.
   */
  private String quoteChar;

  /**
   * Because this is a boxed Integer, null (not set) and 0 are different values, and equals and
   * hashCode treat them as different.
   */
  private Integer skipSourceRows;

  public CsvFormatProperties encoding(String encoding) {
    this.encoding = encoding;
    return this;
  }

  /**
   * Get encoding
   * @return encoding
  */
  @Schema(name = "encoding", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("encoding")
  public String getEncoding() {
    return encoding;
  }

  public void setEncoding(String encoding) {
    this.encoding = encoding;
  }

  public CsvFormatProperties fieldDelimiter(String fieldDelimiter) {
    this.fieldDelimiter = fieldDelimiter;
    return this;
  }

  /**
   * Get fieldDelimiter
   * @return fieldDelimiter
  */
  @Schema(name = "fieldDelimiter", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("fieldDelimiter")
  public String getFieldDelimiter() {
    return fieldDelimiter;
  }

  public void setFieldDelimiter(String fieldDelimiter) {
    this.fieldDelimiter = fieldDelimiter;
  }

  public CsvFormatProperties quoteChar(String quoteChar) {
    this.quoteChar = quoteChar;
    return this;
  }

  /**
   * Get quoteChar
   * @return quoteChar
  */
  @Schema(name = "quoteChar", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("quoteChar")
  public String getQuoteChar() {
    return quoteChar;
  }

  public void setQuoteChar(String quoteChar) {
    this.quoteChar = quoteChar;
  }

  /**
   * Stores the given value as it is; negative numbers are not rejected here.
   */
  public CsvFormatProperties skipSourceRows(Integer skipSourceRows) {
    this.skipSourceRows = skipSourceRows;
    return this;
  }

  /**
   * Get skipSourceRows
   * @return skipSourceRows
  */
  @Schema(name = "skipSourceRows", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("skipSourceRows")
  public Integer getSkipSourceRows() {
    return skipSourceRows;
  }

  public void setSkipSourceRows(Integer skipSourceRows) {
    this.skipSourceRows = skipSourceRows;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Because getClass() must match exactly, a subclass instance is never equal to a plain
    // CsvFormatProperties, even with the same values.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CsvFormatProperties csvFormatProperties = (CsvFormatProperties) o;
    // Objects.equals compares the Integer by value, not by identity; two separate Integer objects
    // holding 1000 still match.
    return Objects.equals(this.encoding, csvFormatProperties.encoding) &&
        Objects.equals(this.fieldDelimiter, csvFormatProperties.fieldDelimiter) &&
        Objects.equals(this.quoteChar, csvFormatProperties.quoteChar) &&
        Objects.equals(this.skipSourceRows, csvFormatProperties.skipSourceRows);
  }

  @Override
  public int hashCode() {
    // Uses the same four fields as equals, so two equal settings objects always give the same
    // hash, even when fields are null.
    return Objects.hash(encoding, fieldDelimiter, quoteChar, skipSourceRows);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class CsvFormatProperties {\n");
    sb.append("    encoding: ").append(toIndentedString(encoding)).append("\n");
    sb.append("    fieldDelimiter: ").append(toIndentedString(fieldDelimiter)).append("\n");
    sb.append("    quoteChar: ").append(toIndentedString(quoteChar)).append("\n");
    // The Integer prints as its decimal digits, or as null when it is not set.
    sb.append("    skipSourceRows: ").append(toIndentedString(skipSourceRows)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // A null field prints as the word null, so all four labels always appear in the output.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
