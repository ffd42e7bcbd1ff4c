/*
 * Carries a preview of tabular data as a list of column metadata, a grid whose rows are maps from
 * string keys to Cell values, and two optional integers, stage and step. Each list can be replaced
 * whole or grown one element at a time; the add methods create an ArrayList on first use, so a
 * fresh object needs no setup before adding. equals, hashCode and toString cover all four fields,
 * and list order counts in equality.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Preview of the data of a source or of a job step
 */
@Schema(name = "DataPreview", description = "Preview of the data of a source or of a job step")
public class DataPreview {

  @Valid
  private List<ColumnMetadata> metadata;

  /**
   * Each list element is one row; row maps are compared with Map.equals, so key order inside a row
   * does not matter but the order of rows does.
   */
  @Valid
  private List<Map<String, Cell>> grid;

  private Integer stage;

  private Integer step;

  /**
   * Stores the caller's list itself, so later addMetadataItem calls change that same list; an
   * unmodifiable list here makes addMetadataItem throw UnsupportedOperationException.
   */
  public DataPreview metadata(List<ColumnMetadata> metadata) {
    this.metadata = metadata;
    return this;
  }

  public DataPreview addMetadataItem(ColumnMetadata metadataItem) {
    // Lazily creates the list, so adding to a preview whose metadata was never set starts a new
    // one instead of failing on null.
    if (this.metadata == null) {
      this.metadata = new ArrayList<>();
    }
    this.metadata.add(metadataItem);
    return this;
  }

  /**
   * Get metadata
   * @return metadata
  */
  @Valid 
  @Schema(name = "metadata", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("metadata")
  public List<ColumnMetadata> getMetadata() {
    return metadata;
  }

  public void setMetadata(List<ColumnMetadata> metadata) {
    this.metadata = metadata;
  }

  /**
   * Like metadata(...), keeps the given list reference, which addGridItem then appends to.
   */
  public DataPreview grid(List<Map<String, Cell>> grid) {
    this.grid = grid;
    return this;
  }

  public DataPreview addGridItem(Map<String, Cell> gridItem) {
    // Creates the grid on the first added row; duplicate rows are kept, as ArrayList allows them.
    if (this.grid == null) {
      this.grid = new ArrayList<>();
    }
    this.grid.add(gridItem);
    return this;
  }

  /**
   * Get grid
   * @return grid
  */
  @Valid 
  @Schema(name = "grid", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("grid")
  public List<Map<String, Cell>> getGrid() {
    return grid;
  }

  public void setGrid(List<Map<String, Cell>> grid) {
    this.grid = grid;
  }

  /**
   * Boxed Integer, so a preview with no stage set holds null rather than 0.
   */
  public DataPreview stage(Integer stage) {
    this.stage = stage;
    return this;
  }

  /**
   * Get stage
   * @return stage
  */
  @Schema(name = "stage", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("stage")
  public Integer getStage() {
    return stage;
  }

  public void setStage(Integer stage) {
    this.stage = stage;
  }

  public DataPreview step(Integer step) {
    this.step = step;
    return this;
  }

  /**
   * Get step
   * @return step
  */
  @Schema(name = "step", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("step")
  public Integer getStep() {
    return step;
  }

  public void setStep(Integer step) {
    this.step = step;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DataPreview dataPreview = (DataPreview) o;
    // List equality is element by element in order, so the same rows in another order make the
    // previews unequal.
    return Objects.equals(this.metadata, dataPreview.metadata) &&
        Objects.equals(this.grid, dataPreview.grid) &&
        Objects.equals(this.stage, dataPreview.stage) &&
        Objects.equals(this.step, dataPreview.step);
  }

  @Override
  public int hashCode() {
    // Uses the same four fields as equals so equal previews hash alike.
    return Objects.hash(metadata, grid, stage, step);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class DataPreview {\n");
    sb.append("    metadata: ").append(toIndentedString(metadata)).append("\n");
    sb.append("    grid: ").append(toIndentedString(grid)).append("\n");
    sb.append("    stage: ").append(toIndentedString(stage)).append("\n");
    sb.append("    step: ").append(toIndentedString(step)).append("\n");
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
    // Indents nested lines by four spaces so a grid printed over several lines stays under the
    // grid label.
    return o.toString().replace("\n", "\n    ");
  }
}
