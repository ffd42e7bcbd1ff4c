/*
 * Records row counts and the most recent load of one data set as a mutable bean bound to JSON
 * through getter annotations. Each count is a boxed Long that may be null, and no method checks or
 * derives any count from the others. The load time is an OffsetDateTime, so it keeps its zone
 * offset. equals, hashCode and toString cover all six fields.
 */
package com.tordarel.server.api.datamanager.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.OffsetDateTime;
import java.util.Objects;

/**
 * Row statistics of a data set
 */
@Schema(name = "DataSetStats", description = "Row statistics of a data set")
public class DataSetStats {

  /**
   * Null means the count was not supplied; no sign or upper-bound check exists, so negative values
   * are stored as given.
   */
  private Long newRows;

  private Long editedRows;

  /**
   * Independent of newRows, editedRows and committedRows; nothing requires the counts to add up to
   * a total or to stay in any order.
   */
  private Long approvedRows;

  private Long committedRows;

  /**
   * OffsetDateTime keeps its offset, which matters to equals: the same instant given as +00:00 and
   * as +02:00 compares unequal, so normalize offsets before comparing two stats objects.
   */
  private OffsetDateTime lastLoadTimestamp;

  /**
   * Separate from lastLoadTimestamp; setting one does not touch the other, so either can be
   * present without the other.
   */
  private Long lastLoadRows;

  /**
   * Returns this for chaining, for example new DataSetStats().newRows(3L).editedRows(0L); a Long
   * literal needs the L suffix, because an int argument will not box to Long.
   */
  public DataSetStats newRows(Long newRows) {
    this.newRows = newRows;
    return this;
  }

  /**
   * Get newRows
   * @return newRows
  */
  @Schema(name = "newRows", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("newRows")
  public Long getNewRows() {
    return newRows;
  }

  public void setNewRows(Long newRows) {
    this.newRows = newRows;
  }

  public DataSetStats editedRows(Long editedRows) {
    this.editedRows = editedRows;
    return this;
  }

  /**
   * Get editedRows
   * @return editedRows
  */
  @Schema(name = "editedRows", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("editedRows")
  public Long getEditedRows() {
    return editedRows;
  }

  public void setEditedRows(Long editedRows) {
    this.editedRows = editedRows;
  }

  public DataSetStats approvedRows(Long approvedRows) {
    this.approvedRows = approvedRows;
    return this;
  }

  /**
   * Get approvedRows
   * @return approvedRows
  */
  @Schema(name = "approvedRows", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("approvedRows")
  public Long getApprovedRows() {
    return approvedRows;
  }

  public void setApprovedRows(Long approvedRows) {
    this.approvedRows = approvedRows;
  }

  public DataSetStats committedRows(Long committedRows) {
    this.committedRows = committedRows;
    return this;
  }

  /**
   * Get committedRows
   * @return committedRows
  */
  @Schema(name = "committedRows", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("committedRows")
  public Long getCommittedRows() {
    return committedRows;
  }

  public void setCommittedRows(Long committedRows) {
    this.committedRows = committedRows;
  }

  public DataSetStats lastLoadTimestamp(OffsetDateTime lastLoadTimestamp) {
    this.lastLoadTimestamp = lastLoadTimestamp;
    return this;
  }

  /**
   * Get lastLoadTimestamp
   * @return lastLoadTimestamp
  */
  @Schema(name = "lastLoadTimestamp", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("lastLoadTimestamp")
  public OffsetDateTime getLastLoadTimestamp() {
    return lastLoadTimestamp;
  }

  public void setLastLoadTimestamp(OffsetDateTime lastLoadTimestamp) {
    this.lastLoadTimestamp = lastLoadTimestamp;
  }

  public DataSetStats lastLoadRows(Long lastLoadRows) {
    this.lastLoadRows = lastLoadRows;
    return this;
  }

  /**
   * Get lastLoadRows
   * @return lastLoadRows
  */
  @Schema(name = "lastLoadRows", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("lastLoadRows")
  public Long getLastLoadRows() {
    return lastLoadRows;
  }

  public void setLastLoadRows(Long lastLoadRows) {
    this.lastLoadRows = lastLoadRows;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DataSetStats dataSetStats = (DataSetStats) o;
    // Compares the timestamp with OffsetDateTime.equals, so differing offsets break equality even
    // for the same moment in time.
    return Objects.equals(this.newRows, dataSetStats.newRows) &&
        Objects.equals(this.editedRows, dataSetStats.editedRows) &&
        Objects.equals(this.approvedRows, dataSetStats.approvedRows) &&
        Objects.equals(this.committedRows, dataSetStats.committedRows) &&
        Objects.equals(this.lastLoadTimestamp, dataSetStats.lastLoadTimestamp) &&
        Objects.equals(this.lastLoadRows, dataSetStats.lastLoadRows);
  }

  @Override
  public int hashCode() {
    // Hashes the same six fields that equals compares, keeping equal stats on equal hashes.
    return Objects.hash(newRows, editedRows, approvedRows, committedRows, lastLoadTimestamp, lastLoadRows);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class DataSetStats {\n");
    sb.append("    newRows: ").append(toIndentedString(newRows)).append("\n");
    sb.append("    editedRows: ").append(toIndentedString(editedRows)).append("\n");
    sb.append("    approvedRows: ").append(toIndentedString(approvedRows)).append("\n");
    sb.append("    committedRows: ").append(toIndentedString(committedRows)).append("\n");
    // The timestamp prints through OffsetDateTime.toString, in ISO-8601 form with its offset, or
    // as "null" when it is unset.
    sb.append("    lastLoadTimestamp: ").append(toIndentedString(lastLoadTimestamp)).append("\n");
    sb.append("    lastLoadRows: ").append(toIndentedString(lastLoadRows)).append("\n");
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
    // Indents continuation lines by four spaces; values here are single-line, so in practice this
    // mostly passes their text through unchanged.
    return o.toString().replace("\n", "\n    ");
  }
}
