/*
 * Wraps one optional text string as a JSON model. Jackson reads and writes it through its getter
 * and setter, code can also set it with a fluent method for chaining, and equals, hashCode and
 * toString compare and print it by value.
 */
package com.tordarel.server.api.inspector.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Note with rich text
 */
@Schema(name = "RichTextNote", description = "Note with rich text")
public class RichTextNote {

  private String text;

  public RichTextNote text(String text) {
    this.text = text;
    return this;
  }

  /**
   * Get text
   * @return text
  */
  @Schema(name = "text", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("text")
  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Exact class match, so subclasses never equal a RichTextNote.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    RichTextNote richTextNote = (RichTextNote) o;
    return Objects.equals(this.text, richTextNote.text);
  }

  @Override
  public int hashCode() {
    return Objects.hash(text);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class RichTextNote {\n");
    sb.append("    text: ").append(toIndentedString(text)).append("\n");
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
    // Multi-line note text is indented four spaces after each line break, so "a\nb" prints as "a\n
    // b" inside the braces.
    return o.toString().replace("\n", "\n    ");
  }
}
