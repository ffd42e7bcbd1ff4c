/*
 * Optional detail block nested inside ApiError, holding two string lists, messages and stack,
 * which Jackson serializes through the annotated getters. Both lists start null. The add*Item
 * methods create an ArrayList on the first add. By contrast, messages(), stack() and the setters
 * store the caller's list reference itself, so later changes the caller makes to that list show
 * through this object. equals and hashCode delegate to List equality on both fields.
 */
package com.tordarel.server.api.rest.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Details of an error
 */
@Schema(name = "ApiErrorDetails", description = "Details of an error")
public class ApiErrorDetails {

  @Valid
  private List<String> messages;

  @Valid
  private List<String> stack;

  public ApiErrorDetails messages(List<String> messages) {
    this.messages = messages;
    return this;
  }

  public ApiErrorDetails addMessagesItem(String messagesItem) {
    // Creating the list lazily lets addMessagesItem work on a fresh object. If an unmodifiable
    // list, such as one from List.of, was stored through setMessages, the add below throws
    // UnsupportedOperationException.
    if (this.messages == null) {
      this.messages = new ArrayList<>();
    }
    this.messages.add(messagesItem);
    return this;
  }

  /**
   * Get messages
   * @return messages
  */
  @Valid 
  @Schema(name = "messages", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("messages")
  public List<String> getMessages() {
    return messages;
  }

  public void setMessages(List<String> messages) {
    this.messages = messages;
  }

  public ApiErrorDetails stack(List<String> stack) {
    this.stack = stack;
    return this;
  }

  /**
   * Same lazy pattern as addMessagesItem: the first call on a null stack creates an ArrayList, and
   * later calls append in call order.
   */
  public ApiErrorDetails addStackItem(String stackItem) {
    if (this.stack == null) {
      this.stack = new ArrayList<>();
    }
    this.stack.add(stackItem);
    return this;
  }

  /**
   * Get stack
   * @return stack
  */
  @Valid 
  @Schema(name = "stack", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("stack")
  public List<String> getStack() {
    return stack;
  }

  public void setStack(List<String> stack) {
    this.stack = stack;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiErrorDetails apiErrorDetails = (ApiErrorDetails) o;
    // List equality is element by element and in order, so ["a","b"] differs from ["b","a"], and a
    // null list differs from an empty one.
    return Objects.equals(this.messages, apiErrorDetails.messages) &&
        Objects.equals(this.stack, apiErrorDetails.stack);
  }

  @Override
  public int hashCode() {
    return Objects.hash(messages, stack);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ApiErrorDetails {\n");
    sb.append("    messages: ").append(toIndentedString(messages)).append("\n");
    sb.append("    stack: ").append(toIndentedString(stack)).append("\n");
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
