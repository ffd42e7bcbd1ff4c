/*
 * Reports the outcome of a sandbox upload as a result flag, ok or warn, plus a list of message
 * strings. ResultEnum maps the flag to and from its lowercase JSON text. Messages can be set as a
 * list or appended one at a time, and the list is created on the first append. Both fields start
 * null, and equals, hashCode and toString cover both.
 */
package com.tordarel.server.api.rest.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Result of a sandbox upload
 */
@Schema(name = "SandboxUploadResult", description = "Result of a sandbox upload")
public class SandboxUploadResult {

  /**
   * Gets or Sets result
   */
  public enum ResultEnum {
    OK("ok"),

    WARN("warn");

    private String value;

    ResultEnum(String value) {
      this.value = value;
    }

    @JsonValue
    public String getValue() {
      return value;
    }

    @Override
    public String toString() {
      // Prints the JSON text, so logs show ok and not OK.
      return String.valueOf(value);
    }

    @JsonCreator
    public static ResultEnum fromValue(String value) {
      // Exact, case-sensitive lookup: "warn" gives WARN, while "WARN", any other word or null
      // throws IllegalArgumentException, and that fails the reading of a JSON body holding such a
      // value.
      for (ResultEnum b : ResultEnum.values()) {
        if (b.value.equals(value)) {
          return b;
        }
      }
      throw new IllegalArgumentException("Unexpected value '" + value + "'");
    }
  }

  private ResultEnum result;

  @Valid
  private List<String> messages;

  public SandboxUploadResult result(ResultEnum result) {
    this.result = result;
    return this;
  }

  /**
   * Get result
   * @return result
  */
  @Schema(name = "result", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("result")
  public ResultEnum getResult() {
    return result;
  }

  public void setResult(ResultEnum result) {
    this.result = result;
  }

  /**
   * Stores the caller's list directly, so a later addMessagesItem appends to that same
   * caller-owned list.
   */
  public SandboxUploadResult messages(List<String> messages) {
    this.messages = messages;
    return this;
  }

  public SandboxUploadResult addMessagesItem(String messagesItem) {
    // A result with no messages added keeps messages null, not empty, and equals treats null and
    // an empty list as different.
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

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SandboxUploadResult sandboxUploadResult = (SandboxUploadResult) o;
    // Message order matters: the same messages in a different order make two results unequal.
    return Objects.equals(this.result, sandboxUploadResult.result) &&
        Objects.equals(this.messages, sandboxUploadResult.messages);
  }

  @Override
  public int hashCode() {
    return Objects.hash(result, messages);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class SandboxUploadResult {\n");
    sb.append("    result: ").append(toIndentedString(result)).append("\n");
    sb.append("    messages: ").append(toIndentedString(messages)).append("\n");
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
