/*
 * Holds one note's layout and appearance as a mutable bean with twenty fields: position and size,
 * a folded flag, alignment, separate R, G and B colour values and font sizes for background, text
 * and title, plus id, title and text. Values come in through the all-arguments constructor, the
 * chainable methods that set one field and return the same object, or the void setters, and
 * Jackson reads them out through the annotated getters. No value is checked or converted on the
 * way in or out. equals, hashCode and toString each walk the same twenty fields, so a new field
 * must be added to all three and to the constructor.
 */
package com.tordarel.server.api.inspector.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Note
 */
@Schema(name = "Note", description = "Note")

public class Note {

  /**
   * Like every field here this is a nullable wrapper with no default, so a note built with the
   * no-arg constructor holds null in all twenty fields until something sets them.
   */
  private Integer alignment;

  /**
   * Each colour is split into three independent Integer fields per target (background, text,
   * title); nothing here limits them to a range, so negative or very large values and null pass
   * through unchanged.
   */
  private Integer backgroundColorB;

  private Integer backgroundColorG;

  private Integer backgroundColorR;

  /**
   * A Boolean object rather than a primitive, so it has three states: true, false and null, and
   * null is kept and compared like any other value.
   */
  private Boolean folded;

  private Integer height;

  /**
   * The id takes part in equals like every other field, so two notes with the same id but a
   * different position or text are not equal.
   */
  private String id;

  private Integer textColorB;

  private Integer textColorG;

  private Integer textColorR;

  private Integer textFontSize;

  private String title;

  private Integer titleColorB;

  private Integer titleColorG;

  private Integer titleColorR;

  private Integer titleFontSize;

  private Integer width;

  /**
   * Position and size are plain Integers with no bounds check; a negative x or a zero width is
   * stored as given.
   */
  private Integer x;

  private Integer y;

  private String text;

  /**
   * Needed for Jackson's default bean handling, which creates an empty note and then fills it
   * through the setters whose names match the JSON property names.
   */
  public Note() {
  }

  /**
   * Arguments must follow the field order exactly, and the colour values come blue, green, red
   * rather than red, green, blue: new Note(0, 10, 20, 30, ...) sets backgroundColorB to 10 and
   * backgroundColorR to 30. Because nineteen of the parameters share types with their neighbours,
   * swapping two of them still compiles and silently stores the wrong value.
   */
  public Note(Integer alignment, Integer backgroundColorB, Integer backgroundColorG, Integer backgroundColorR, Boolean folded, Integer height, String id, Integer textColorB, Integer textColorG, Integer textColorR, Integer textFontSize, String title, Integer titleColorB, Integer titleColorG, Integer titleColorR, Integer titleFontSize, Integer width, Integer x, Integer y, String text) {
    this.alignment = alignment;
    this.backgroundColorB = backgroundColorB;
    this.backgroundColorG = backgroundColorG;
    this.backgroundColorR = backgroundColorR;
    this.folded = folded;
    this.height = height;
    this.id = id;
    this.textColorB = textColorB;
    this.textColorG = textColorG;
    this.textColorR = textColorR;
    this.textFontSize = textFontSize;
    this.title = title;
    this.titleColorB = titleColorB;
    this.titleColorG = titleColorG;
    this.titleColorR = titleColorR;
    this.titleFontSize = titleFontSize;
    this.width = width;
    this.x = x;
    this.y = y;
    this.text = text;
  }

  /**
   * Returns the same instance so calls can be chained, as in new Note().id("n1").x(10).y(20),
   * which leaves every other field as it was (null on a fresh note).
   */
  public Note alignment(Integer alignment) {
    this.alignment = alignment;
    return this;
  }

  /**
   * Get alignment
   * @return alignment
  */
  @Schema(name = "alignment", accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("alignment")
  public Integer getAlignment() {
    // Returns the stored reference; the Schema annotation above only shapes the published API
    // description and does not change how Jackson writes the value.
    return alignment;
  }

  /**
   * Does the same assignment as the chainable alignment method but returns nothing, which is the
   * JavaBean form Jackson looks for when reading JSON.
   */
  public void setAlignment(Integer alignment) {
    this.alignment = alignment;
  }

  public Note backgroundColorB(Integer backgroundColorB) {
    this.backgroundColorB = backgroundColorB;
    return this;
  }

  /**
   * Get backgroundColorB
   * @return backgroundColorB
  */
  @Schema(name = "backgroundColorB", accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("backgroundColorB")
  public Integer getBackgroundColorB() {
    return backgroundColorB;
  }

  public void setBackgroundColorB(Integer backgroundColorB) {
    this.backgroundColorB = backgroundColorB;
  }

  public Note backgroundColorG(Integer backgroundColorG) {
    this.backgroundColorG = backgroundColorG;
    return this;
  }

  /**
   * Get backgroundColorG
   * @return backgroundColorG
  */
  @Schema(name = "backgroundColorG", accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("backgroundColorG")
  public Integer getBackgroundColorG() {
    return backgroundColorG;
  }

  public void setBackgroundColorG(Integer backgroundColorG) {
    this.backgroundColorG = backgroundColorG;
  }

  public Note backgroundColorR(Integer backgroundColorR) {
    this.backgroundColorR = backgroundColorR;
    return this;
  }

  /**
   * Get backgroundColorR
   * @return backgroundColorR
  */
  @Schema(name = "backgroundColorR", accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("backgroundColorR")
  public Integer getBackgroundColorR() {
    return backgroundColorR;
  }

  public void setBackgroundColorR(Integer backgroundColorR) {
    this.backgroundColorR = backgroundColorR;
  }

  /**
   * Passing null here clears the flag to its third state rather than to false.
   */
  public Note folded(Boolean folded) {
    this.folded = folded;
    return this;
  }

  /**
   * Get folded
   * @return folded
  */
  @Schema(name = "folded", accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("folded")
  public Boolean getFolded() {
    return folded;
  }

  public void setFolded(Boolean folded) {
    this.folded = folded;
  }

  public Note height(Integer height) {
    this.height = height;
    return this;
  }

  /**
   * Get height
   * @return height
  */
  @Schema(name = "height", accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("height")
  public Integer getHeight() {
    return height;
  }

  public void setHeight(Integer height) {
    this.height = height;
  }

  /**
   * Any string is accepted, including null and the empty string; no uniqueness is checked here.
   */
  public Note id(String id) {
    this.id = id;
    return this;
  }

  /**
   * Get id
   * @return id
  */
  @Schema(name = "id", accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("id")
  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public Note textColorB(Integer textColorB) {
    this.textColorB = textColorB;
    return this;
  }

  /**
   * Get textColorB
   * @return textColorB
  */
  @Schema(name = "textColorB", accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("textColorB")
  public Integer getTextColorB() {
    return textColorB;
  }

  public void setTextColorB(Integer textColorB) {
    this.textColorB = textColorB;
  }

  public Note textColorG(Integer textColorG) {
    this.textColorG = textColorG;
    return this;
  }

  /**
   * Get textColorG
   * @return textColorG
  */
  @Schema(name = "textColorG", accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("textColorG")
  public Integer getTextColorG() {
    return textColorG;
  }

  public void setTextColorG(Integer textColorG) {
    this.textColorG = textColorG;
  }

  public Note textColorR(Integer textColorR) {
    this.textColorR = textColorR;
    return this;
  }

  /**
   * Get textColorR
   * @return textColorR
  */
  @Schema(name = "textColorR", accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("textColorR")
  public Integer getTextColorR() {
    return textColorR;
  }

  public void setTextColorR(Integer textColorR) {
    this.textColorR = textColorR;
  }

  public Note textFontSize(Integer textFontSize) {
    this.textFontSize = textFontSize;
    return this;
  }

  /**
   * Get textFontSize
   * @return textFontSize
  */
  @Schema(name = "textFontSize", accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("textFontSize")
  public Integer getTextFontSize() {
    return textFontSize;
  }

  public void setTextFontSize(Integer textFontSize) {
    this.textFontSize = textFontSize;
  }

  /**
   * A title containing line breaks is kept as is; only toString changes how those breaks look.
   */
  public Note title(String title) {
    this.title = title;
    return this;
  }

  /**
   * Get title
   * @return title
  */
  @Schema(name = "title", accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("title")
  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public Note titleColorB(Integer titleColorB) {
    this.titleColorB = titleColorB;
    return this;
  }

  /**
   * Get titleColorB
   * @return titleColorB
  */
  @Schema(name = "titleColorB", accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("titleColorB")
  public Integer getTitleColorB() {
    return titleColorB;
  }

  public void setTitleColorB(Integer titleColorB) {
    this.titleColorB = titleColorB;
  }

  public Note titleColorG(Integer titleColorG) {
    this.titleColorG = titleColorG;
    return this;
  }

  /**
   * Get titleColorG
   * @return titleColorG
  */
  @Schema(name = "titleColorG", accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("titleColorG")
  public Integer getTitleColorG() {
    return titleColorG;
  }

  public void setTitleColorG(Integer titleColorG) {
    this.titleColorG = titleColorG;
  }

  public Note titleColorR(Integer titleColorR) {
    this.titleColorR = titleColorR;
    return this;
  }

  /**
   * Get titleColorR
   * @return titleColorR
  */
  @Schema(name = "titleColorR", accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("titleColorR")
  public Integer getTitleColorR() {
    return titleColorR;
  }

  public void setTitleColorR(Integer titleColorR) {
    this.titleColorR = titleColorR;
  }

  public Note titleFontSize(Integer titleFontSize) {
    this.titleFontSize = titleFontSize;
    return this;
  }

  /**
   * Get titleFontSize
   * @return titleFontSize
  */
  @Schema(name = "titleFontSize", accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("titleFontSize")
  public Integer getTitleFontSize() {
    return titleFontSize;
  }

  public void setTitleFontSize(Integer titleFontSize) {
    this.titleFontSize = titleFontSize;
  }

  public Note width(Integer width) {
    this.width = width;
    return this;
  }

  /**
   * Get width
   * @return width
  */
  @Schema(name = "width", accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("width")
  public Integer getWidth() {
    return width;
  }

  public void setWidth(Integer width) {
    this.width = width;
  }

  public Note x(Integer x) {
    this.x = x;
    return this;
  }

  /**
   * Get x
   * @return x
  */
  @Schema(name = "x", accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("x")
  public Integer getX() {
    return x;
  }

  public void setX(Integer x) {
    this.x = x;
  }

  public Note y(Integer y) {
    this.y = y;
    return this;
  }

  /**
   * Get y
   * @return y
  */
  @Schema(name = "y", accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("y")
  public Integer getY() {
    return y;
  }

  public void setY(Integer y) {
    this.y = y;
  }

  /**
   * Like title, the body text is stored unchanged, including null and embedded newlines.
   */
  public Note text(String text) {
    this.text = text;
    return this;
  }

  /**
   * Get text
   * @return text
  */
  @Schema(name = "text", accessMode = Schema.AccessMode.READ_ONLY, requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("text")
  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  @Override
  public boolean equals(Object o) {
    // Short-circuits the identity case before any field comparison.
    if (this == o) {
      return true;
    }
    // Comparing getClass rather than using instanceof means an instance of a subclass is never
    // equal to a plain Note, which keeps equals symmetric; a null argument gives false.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Note note = (Note) o;
    // Objects.equals is null-safe, so two notes that both hold null in a field count as equal on
    // that field; the result is true only when all twenty pairs match.
    return Objects.equals(this.alignment, note.alignment) &&
        Objects.equals(this.backgroundColorB, note.backgroundColorB) &&
        Objects.equals(this.backgroundColorG, note.backgroundColorG) &&
        Objects.equals(this.backgroundColorR, note.backgroundColorR) &&
        Objects.equals(this.folded, note.folded) &&
        Objects.equals(this.height, note.height) &&
        Objects.equals(this.id, note.id) &&
        Objects.equals(this.textColorB, note.textColorB) &&
        Objects.equals(this.textColorG, note.textColorG) &&
        Objects.equals(this.textColorR, note.textColorR) &&
        Objects.equals(this.textFontSize, note.textFontSize) &&
        Objects.equals(this.title, note.title) &&
        Objects.equals(this.titleColorB, note.titleColorB) &&
        Objects.equals(this.titleColorG, note.titleColorG) &&
        Objects.equals(this.titleColorR, note.titleColorR) &&
        Objects.equals(this.titleFontSize, note.titleFontSize) &&
        Objects.equals(this.width, note.width) &&
        Objects.equals(this.x, note.x) &&
        Objects.equals(this.y, note.y) &&
        Objects.equals(this.text, note.text);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields equals compares, so equal notes always get equal hash codes; a
    // note with every field null still hashes without error.
    return Objects.hash(alignment, backgroundColorB, backgroundColorG, backgroundColorR, folded, height, id, textColorB, textColorG, textColorR, textFontSize, title, titleColorB, titleColorG, titleColorR, titleFontSize, width, x, y, text);
  }

  @Override
  public String toString() {
    // Builds a multi-line dump with one "name: value" line per field, each indented four spaces,
    // inside a "class Note {" header and closing brace.
    StringBuilder sb = new StringBuilder();
    sb.append("class Note {\n");
    sb.append("    alignment: ").append(toIndentedString(alignment)).append("\n");
    sb.append("    backgroundColorB: ").append(toIndentedString(backgroundColorB)).append("\n");
    sb.append("    backgroundColorG: ").append(toIndentedString(backgroundColorG)).append("\n");
    sb.append("    backgroundColorR: ").append(toIndentedString(backgroundColorR)).append("\n");
    sb.append("    folded: ").append(toIndentedString(folded)).append("\n");
    sb.append("    height: ").append(toIndentedString(height)).append("\n");
    sb.append("    id: ").append(toIndentedString(id)).append("\n");
    sb.append("    textColorB: ").append(toIndentedString(textColorB)).append("\n");
    sb.append("    textColorG: ").append(toIndentedString(textColorG)).append("\n");
    sb.append("    textColorR: ").append(toIndentedString(textColorR)).append("\n");
    sb.append("    textFontSize: ").append(toIndentedString(textFontSize)).append("\n");
    // With a title of "a\nb" this appends "    title: a", then a line "    b", so the continuation
    // lines up under the field names.
    sb.append("    title: ").append(toIndentedString(title)).append("\n");
    sb.append("    titleColorB: ").append(toIndentedString(titleColorB)).append("\n");
    sb.append("    titleColorG: ").append(toIndentedString(titleColorG)).append("\n");
    sb.append("    titleColorR: ").append(toIndentedString(titleColorR)).append("\n");
    sb.append("    titleFontSize: ").append(toIndentedString(titleFontSize)).append("\n");
    sb.append("    width: ").append(toIndentedString(width)).append("\n");
    sb.append("    x: ").append(toIndentedString(x)).append("\n");
    sb.append("    y: ").append(toIndentedString(y)).append("\n");
    sb.append("    text: ").append(toIndentedString(text)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // Turns a null field into the text "null" instead of calling toString on it.
    if (o == null) {
      return "null";
    }
    // Every newline gets four spaces after it, so "x\ny" becomes "x\n    y"; the first line is
    // left alone because the caller has already indented it.
    return o.toString().replace("\n", "\n    ");
  }
}
