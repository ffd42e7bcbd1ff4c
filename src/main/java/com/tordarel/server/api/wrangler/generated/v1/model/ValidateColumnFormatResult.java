/*
 * Reports the outcome of a column format check as a nullable Boolean flag and an error text,
 * serialized as "valid" and "error". Because valid is a Boolean and not a boolean, it can be
 * absent, so callers must check it for null before unboxing. equals, hashCode and toString cover
 * both fields.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Result of a column format validation
 */
@Schema(name = "ValidateColumnFormatResult", description = "Result of a column format validation")
public class ValidateColumnFormatResult {

  /**
   * Left null until set. Unboxing it in a condition such as if (result.getValid()) throws
   * NullPointerException when no value was given.
   */
  private Boolean valid;

  private String error;

  /**
   * Returns this instance so a result can be built in one expression, such as new
   * ValidateColumnFormatResult().valid(false).error(message).
   */
  public ValidateColumnFormatResult valid(Boolean valid) {
    this.valid = valid;
    return this;
  }

  /**
   * Get valid
   * @return valid
  */
  @Schema(name = "valid", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("valid")
  public Boolean getValid() {
    return valid;
  }

  public void setValid(Boolean valid) {
    this.valid = valid;
  }

  public ValidateColumnFormatResult error(String error) {
    this.error = error;
    return this;
  }

  /**
   * Get error
   * @return error
  */
  @Schema(name = "error", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("error")
  public String getError() {
    return error;
  }

  public void setError(String error) {
    this.error = error;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ValidateColumnFormatResult validateColumnFormatResult = (ValidateColumnFormatResult) o;
    // Two results are equal only when both the flag and the error text match, with null matching
    // only null; for example, valid=false with a null error differs from valid=false with an empty
    // error.
    return Objects.equals(this.valid, validateColumnFormatResult.valid) &&
        Objects.equals(this.error, validateColumnFormatResult.error);
  }

  @Override
  public int hashCode() {
    return Objects.hash(valid, error);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ValidateColumnFormatResult {\n");
    // A null flag prints as "null", which keeps it distinct from false in the output.
    sb.append("    valid: ").append(toIndentedString(valid)).append("\n");
    sb.append("    error: ").append(toIndentedString(error)).append("\n");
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
