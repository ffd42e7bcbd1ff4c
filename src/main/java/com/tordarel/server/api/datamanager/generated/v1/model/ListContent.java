/*
 * Wraps a list of CellSuggestion values as the JSON object {"content": [...]}. The fluent
 * content() and addContentItem() methods return this for chaining, and equals, hashCode and
 * toString all rest on that single field.
 */
package com.tordarel.server.api.datamanager.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Values of a list
 */
@Schema(name = "ListContent", description = "Values of a list")
public class ListContent {

  @Valid
  private List<CellSuggestion> content;

  public ListContent content(List<CellSuggestion> content) {
    this.content = content;
    return this;
  }

  /**
   * Starts an ArrayList only when content is null, so items added before any setter call are kept;
   * an existing list is appended to, not replaced.
   */
  public ListContent addContentItem(CellSuggestion contentItem) {
    if (this.content == null) {
      this.content = new ArrayList<>();
    }
    this.content.add(contentItem);
    return this;
  }

  /**
   * Get content
   * @return content
  */
  @Valid 
  @Schema(name = "content", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("content")
  public List<CellSuggestion> getContent() {
    return content;
  }

  public void setContent(List<CellSuggestion> content) {
    this.content = content;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ListContent listContent = (ListContent) o;
    return Objects.equals(this.content, listContent.content);
  }

  @Override
  public int hashCode() {
    // Objects.hash wraps the list in a one-element array, so a null content hashes to 31, and
    // equal lists give equal hashes, matching equals.
    return Objects.hash(content);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ListContent {\n");
    sb.append("    content: ").append(toIndentedString(content)).append("\n");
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
