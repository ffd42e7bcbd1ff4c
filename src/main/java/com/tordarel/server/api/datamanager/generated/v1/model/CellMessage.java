/*
 * Carries a cell's validation text and an optional list of CellSuggestion entries, serialised as
 * messageText and suggestions. The list starts as null and is created only when addSuggestionsItem
 * first runs, so callers of getSuggestions must handle null.
 */
package com.tordarel.server.api.datamanager.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Validation message of a cell
 */
@Schema(name = "CellMessage", description = "Validation message of a cell")
public class CellMessage {

  private String messageText;

  @Valid
  private List<CellSuggestion> suggestions;

  public CellMessage messageText(String messageText) {
    this.messageText = messageText;
    return this;
  }

  /**
   * Get messageText
   * @return messageText
  */
  @Schema(name = "messageText", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("messageText")
  public String getMessageText() {
    return messageText;
  }

  public void setMessageText(String messageText) {
    this.messageText = messageText;
  }

  /**
   * Stores the caller's list reference as given, so later changes to that list show through this
   * message. Later addSuggestionsItem calls add to that same list, and they throw if the list is
   * immutable.
   */
  public CellMessage suggestions(List<CellSuggestion> suggestions) {
    this.suggestions = suggestions;
    return this;
  }

  /**
   * Creates an ArrayList on first use, so adding works on a fresh message: two calls on a new
   * CellMessage leave a list of size 2.
   */
  public CellMessage addSuggestionsItem(CellSuggestion suggestionsItem) {
    if (this.suggestions == null) {
      this.suggestions = new ArrayList<>();
    }
    this.suggestions.add(suggestionsItem);
    return this;
  }

  /**
   * Get suggestions
   * @return suggestions
  */
  @Valid 
  @Schema(name = "suggestions", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("suggestions")
  public List<CellSuggestion> getSuggestions() {
    return suggestions;
  }

  public void setSuggestions(List<CellSuggestion> suggestions) {
    this.suggestions = suggestions;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CellMessage cellMessage = (CellMessage) o;
    // List equality is order-sensitive, so the same suggestions in a different order make two
    // messages unequal, and a null list differs from an empty one.
    return Objects.equals(this.messageText, cellMessage.messageText) &&
        Objects.equals(this.suggestions, cellMessage.suggestions);
  }

  @Override
  public int hashCode() {
    return Objects.hash(messageText, suggestions);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class CellMessage {\n");
    sb.append("    messageText: ").append(toIndentedString(messageText)).append("\n");
    sb.append("    suggestions: ").append(toIndentedString(suggestions)).append("\n");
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
