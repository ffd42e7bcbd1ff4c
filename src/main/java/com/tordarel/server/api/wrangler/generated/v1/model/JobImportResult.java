/*
 * Reports the outcome of importing a job as a JSON body. It holds a result of ok, warn or error, a
 * list of text messages and the resulting Job. ResultEnum converts between the lower-case JSON
 * strings and Java constants in both directions. The list and job are stored by reference, and
 * messages can be built up one at a time with addMessagesItem. equals, hashCode and toString cover
 * all three fields.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Result of a job import
 */
@Schema(name = "JobImportResult", description = "Result of a job import")
public class JobImportResult {

  /**
   * Gets or Sets result
   */
  public enum ResultEnum {
    /**
     * Each constant carries the exact lower-case string used in JSON; fromValue matches against
     * these strings and not the constant names.
     */
    OK("ok"),

    WARN("warn"),

    ERROR("error");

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
      return String.valueOf(value);
    }

    @JsonCreator
    public static ResultEnum fromValue(String value) {
      for (ResultEnum b : ResultEnum.values()) {
        // Calls equals on the constant's value, so a null argument matches nothing and reaches the
        // throw instead of causing a NullPointerException.
        if (b.value.equals(value)) {
          return b;
        }
      }
      // Reached for any unknown string and for null. For example, fromValue("ERR") throws with the
      // message "Unexpected value 'ERR'".
      throw new IllegalArgumentException("Unexpected value '" + value + "'");
    }
  }

  private ResultEnum result;

  @Valid
  private List<String> messages;

  private Job job;

  public JobImportResult result(ResultEnum result) {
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

  public JobImportResult messages(List<String> messages) {
    this.messages = messages;
    return this;
  }

  /**
   * Creates an ArrayList on the first add. If messages was set to an unmodifiable list, the add
   * throws UnsupportedOperationException.
   */
  public JobImportResult addMessagesItem(String messagesItem) {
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

  public JobImportResult job(Job job) {
    this.job = job;
    return this;
  }

  /**
   * Get job
   * @return job
  */
  @Valid 
  @Schema(name = "job", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("job")
  public Job getJob() {
    return job;
  }

  public void setJob(Job job) {
    this.job = job;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    JobImportResult jobImportResult = (JobImportResult) o;
    // Enum constants are singletons, so Objects.equals on result compares identity. The messages
    // lists must match element by element and in order.
    return Objects.equals(this.result, jobImportResult.result) &&
        Objects.equals(this.messages, jobImportResult.messages) &&
        Objects.equals(this.job, jobImportResult.job);
  }

  @Override
  public int hashCode() {
    return Objects.hash(result, messages, job);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class JobImportResult {\n");
    sb.append("    result: ").append(toIndentedString(result)).append("\n");
    sb.append("    messages: ").append(toIndentedString(messages)).append("\n");
    sb.append("    job: ").append(toIndentedString(job)).append("\n");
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
