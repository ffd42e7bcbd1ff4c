/*
 * Holds five optional settings for writing CSV output: encoding, record delimiter, field
 * delimiter, quote character and whether to write a header. Each value can be set through a fluent
 * method that returns this for chaining, or through a plain setter, and the @JsonProperty names on
 * the getters fix the JSON keys. equals, hashCode and toString all cover the same five fields, so
 * two instances holding equal values compare equal and hash alike. No value is checked, so a
 * delimiter or quote string of any length, or null, is stored exactly as given.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * CSV format of a target file
 */
@Schema(name = "CsvTargetFormatProperties", description = "CSV format of a target file")
public class CsvTargetFormatProperties {

  /**
   * Stays null until set, because no field here has a default; the schema marks every property as
   * not required.
   */
  private String encoding;

  private String recordDelimiter;

  private String fieldDelimiter;

  private String quoteChar;

  /**
   * Boxed so it can be null, a third state apart from true and false; unboxing a null value into a
   * boolean throws NullPointerException.
   */
  private Boolean writeHeader;

  /**
   * Returns this so that calls chain, e.g. new
   * CsvTargetFormatProperties().encoding("UTF-8").fieldDelimiter(";").writeHeader(true) sets three
   * fields in one expression.
   */
  public CsvTargetFormatProperties encoding(String encoding) {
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

  public CsvTargetFormatProperties recordDelimiter(String recordDelimiter) {
    this.recordDelimiter = recordDelimiter;
    return this;
  }

  /**
   * Get recordDelimiter
   * @return recordDelimiter
  */
  @Schema(name = "recordDelimiter", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("recordDelimiter")
  public String getRecordDelimiter() {
    return recordDelimiter;
  }

  public void setRecordDelimiter(String recordDelimiter) {
    this.recordDelimiter = recordDelimiter;
  }

  public CsvTargetFormatProperties fieldDelimiter(String fieldDelimiter) {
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

  public CsvTargetFormatProperties quoteChar(String quoteChar) {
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

  public CsvTargetFormatProperties writeHeader(Boolean writeHeader) {
    this.writeHeader = writeHeader;
    return this;
  }

  /**
   * Get writeHeader
   * @return writeHeader
  */
  @Schema(name = "writeHeader", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("writeHeader")
  public Boolean getWriteHeader() {
    return writeHeader;
  }

  public void setWriteHeader(Boolean writeHeader) {
    this.writeHeader = writeHeader;
  }

  @Override
  public boolean equals(Object o) {
    // Fast path for the same reference, which also keeps x.equals(x) true when fields hold values
    // whose own equals is not reflexive.
    if (this == o) {
      return true;
    }
    // getClass rather than instanceof, so an instance of any subclass is never equal to an
    // instance of this class, even with identical fields.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CsvTargetFormatProperties csvTargetFormatProperties = (CsvTargetFormatProperties) o;
    // Objects.equals treats two nulls as equal, so two fresh instances with nothing set compare
    // equal.
    return Objects.equals(this.encoding, csvTargetFormatProperties.encoding) &&
        Objects.equals(this.recordDelimiter, csvTargetFormatProperties.recordDelimiter) &&
        Objects.equals(this.fieldDelimiter, csvTargetFormatProperties.fieldDelimiter) &&
        Objects.equals(this.quoteChar, csvTargetFormatProperties.quoteChar) &&
        Objects.equals(this.writeHeader, csvTargetFormatProperties.writeHeader);
  }

  @Override
  public int hashCode() {
    // Hashes the same five fields that equals compares, keeping the equals/hashCode contract; null
    // fields add 0 inside Objects.hash.
    return Objects.hash(encoding, recordDelimiter, fieldDelimiter, quoteChar, writeHeader);
  }

  @Override
  public String toString() {
    // Builds one line per field under a class header, using toIndentedString so that a multi-line
    // value stays aligned.
    StringBuilder sb = new StringBuilder();
    sb.append("class CsvTargetFormatProperties {\n");
    sb.append("    encoding: ").append(toIndentedString(encoding)).append("\n");
    sb.append("    recordDelimiter: ").append(toIndentedString(recordDelimiter)).append("\n");
    sb.append("    fieldDelimiter: ").append(toIndentedString(fieldDelimiter)).append("\n");
    sb.append("    quoteChar: ").append(toIndentedString(quoteChar)).append("\n");
    sb.append("    writeHeader: ").append(toIndentedString(writeHeader)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // A null field prints as the text null rather than throwing.
    if (o == null) {
      return "null";
    }
    // For a value whose text is "a\nb", this returns "a\n    b", so the second line sits under the
    // field it belongs to.
    return o.toString().replace("\n", "\n    ");
  }
}
