/*
 * Holds the error attached to a preview cell: an error type string and a list of message strings.
 * Messages can be given as a whole list or appended one at a time, with the list created on first
 * append. equals, hashCode and toString use both fields.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Error of a preview cell
 */
@Schema(name = "CellError", description = "Error of a preview cell")
public class CellError {

  private String errorType;

  @Valid
  private List<String> errorMessages;

  public CellError errorType(String errorType) {
    this.errorType = errorType;
    return this;
  }

  /**
   * Get errorType
   * @return errorType
  */
  @Schema(name = "errorType", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("errorType")
  public String getErrorType() {
    return errorType;
  }

  public void setErrorType(String errorType) {
    this.errorType = errorType;
  }

  /**
   * Keeps the given list itself, not a copy, so the caller and this object share it afterwards.
   */
  public CellError errorMessages(List<String> errorMessages) {
    this.errorMessages = errorMessages;
    return this;
  }

  /**
   * Creates the ArrayList on first call, so messages can be added without first setting a list;
   * duplicates are kept, and each message is appended in call order.
   */
  public CellError addErrorMessagesItem(String errorMessagesItem) {
    if (this.errorMessages == null) {
      this.errorMessages = new ArrayList<>();
    }
    this.errorMessages.add(errorMessagesItem);
    return this;
  }

  /**
   * Get errorMessages
   * @return errorMessages
  */
  @Valid 
  @Schema(name = "errorMessages", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("errorMessages")
  public List<String> getErrorMessages() {
    return errorMessages;
  }

  public void setErrorMessages(List<String> errorMessages) {
    this.errorMessages = errorMessages;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CellError cellError = (CellError) o;
    // Message lists are compared in order, so ["a", "b"] and ["b", "a"] make two errors unequal.
    return Objects.equals(this.errorType, cellError.errorType) &&
        Objects.equals(this.errorMessages, cellError.errorMessages);
  }

  @Override
  public int hashCode() {
    return Objects.hash(errorType, errorMessages);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class CellError {\n");
    sb.append("    errorType: ").append(toIndentedString(errorType)).append("\n");
    // A message list prints as "[first, second]"; a message that contains a line break is indented
    // after the break by toIndentedString.
    sb.append("    errorMessages: ").append(toIndentedString(errorMessages)).append("\n");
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
