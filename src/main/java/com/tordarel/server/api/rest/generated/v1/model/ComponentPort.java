/*
 * JSON model of tracking counters for one port of a component. It holds an index, three Integer
 * values, three Long values and a Long remoteRunId. Every field is nullable and starts null, and
 * each is set through a chainable fluent method or a setter. equals, hashCode and toString cover
 * all eight fields.
 */
package com.tordarel.server.api.rest.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Tracking of a component port
 */
@Schema(name = "ComponentPort", description = "Tracking of a component port")
public class ComponentPort {

  /**
   * Nullable Integer. Nothing in this class checks its range or sign.
   */
  private Integer index;

  /**
   * Integer, capped at 2,147,483,647. Jackson rejects a larger JSON number for this field when
   * reading.
   */
  private Integer byteFlow;

  private Integer bytePeak;

  /**
   * Long rather than Integer. A value such as 3,000,000,000 fits here, but it would not fit the
   * Integer fields beside it.
   */
  private Long totalBytes;

  private Integer recordFlow;

  private Integer recordPeak;

  /**
   * Long, like totalBytes, so counts beyond the Integer range can be held.
   */
  private Long totalRecords;

  /**
   * Nullable Long. Nothing in this class ties it to the other fields.
   */
  private Long remoteRunId;

  /**
   * Chainable form, for example new ComponentPort().index(0).totalBytes(1024L) in one expression.
   */
  public ComponentPort index(Integer index) {
    this.index = index;
    return this;
  }

  /**
   * Get index
   * @return index
  */
  @Schema(name = "index", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("index")
  public Integer getIndex() {
    return index;
  }

  public void setIndex(Integer index) {
    this.index = index;
  }

  public ComponentPort byteFlow(Integer byteFlow) {
    this.byteFlow = byteFlow;
    return this;
  }

  /**
   * Get byteFlow
   * @return byteFlow
  */
  @Schema(name = "byteFlow", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("byteFlow")
  public Integer getByteFlow() {
    return byteFlow;
  }

  public void setByteFlow(Integer byteFlow) {
    this.byteFlow = byteFlow;
  }

  public ComponentPort bytePeak(Integer bytePeak) {
    this.bytePeak = bytePeak;
    return this;
  }

  /**
   * Get bytePeak
   * @return bytePeak
  */
  @Schema(name = "bytePeak", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("bytePeak")
  public Integer getBytePeak() {
    return bytePeak;
  }

  public void setBytePeak(Integer bytePeak) {
    this.bytePeak = bytePeak;
  }

  public ComponentPort totalBytes(Long totalBytes) {
    this.totalBytes = totalBytes;
    return this;
  }

  /**
   * Get totalBytes
   * @return totalBytes
  */
  @Schema(name = "totalBytes", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("totalBytes")
  public Long getTotalBytes() {
    return totalBytes;
  }

  public void setTotalBytes(Long totalBytes) {
    this.totalBytes = totalBytes;
  }

  public ComponentPort recordFlow(Integer recordFlow) {
    this.recordFlow = recordFlow;
    return this;
  }

  /**
   * Get recordFlow
   * @return recordFlow
  */
  @Schema(name = "recordFlow", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("recordFlow")
  public Integer getRecordFlow() {
    return recordFlow;
  }

  public void setRecordFlow(Integer recordFlow) {
    this.recordFlow = recordFlow;
  }

  public ComponentPort recordPeak(Integer recordPeak) {
    this.recordPeak = recordPeak;
    return this;
  }

  /**
   * Get recordPeak
   * @return recordPeak
  */
  @Schema(name = "recordPeak", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("recordPeak")
  public Integer getRecordPeak() {
    return recordPeak;
  }

  public void setRecordPeak(Integer recordPeak) {
    this.recordPeak = recordPeak;
  }

  public ComponentPort totalRecords(Long totalRecords) {
    this.totalRecords = totalRecords;
    return this;
  }

  /**
   * Get totalRecords
   * @return totalRecords
  */
  @Schema(name = "totalRecords", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("totalRecords")
  public Long getTotalRecords() {
    return totalRecords;
  }

  public void setTotalRecords(Long totalRecords) {
    this.totalRecords = totalRecords;
  }

  public ComponentPort remoteRunId(Long remoteRunId) {
    this.remoteRunId = remoteRunId;
    return this;
  }

  /**
   * Get remoteRunId
   * @return remoteRunId
  */
  @Schema(name = "remoteRunId", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("remoteRunId")
  public Long getRemoteRunId() {
    return remoteRunId;
  }

  public void setRemoteRunId(Long remoteRunId) {
    this.remoteRunId = remoteRunId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ComponentPort componentPort = (ComponentPort) o;
    // All eight fields must match under Objects.equals. Integer and Long compare by numeric value,
    // so boxed objects from separate parses still compare equal.
    return Objects.equals(this.index, componentPort.index) &&
        Objects.equals(this.byteFlow, componentPort.byteFlow) &&
        Objects.equals(this.bytePeak, componentPort.bytePeak) &&
        Objects.equals(this.totalBytes, componentPort.totalBytes) &&
        Objects.equals(this.recordFlow, componentPort.recordFlow) &&
        Objects.equals(this.recordPeak, componentPort.recordPeak) &&
        Objects.equals(this.totalRecords, componentPort.totalRecords) &&
        Objects.equals(this.remoteRunId, componentPort.remoteRunId);
  }

  @Override
  public int hashCode() {
    // Hashes the same eight fields that equals compares, in the same order.
    return Objects.hash(index, byteFlow, bytePeak, totalBytes, recordFlow, recordPeak, totalRecords, remoteRunId);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ComponentPort {\n");
    sb.append("    index: ").append(toIndentedString(index)).append("\n");
    sb.append("    byteFlow: ").append(toIndentedString(byteFlow)).append("\n");
    sb.append("    bytePeak: ").append(toIndentedString(bytePeak)).append("\n");
    sb.append("    totalBytes: ").append(toIndentedString(totalBytes)).append("\n");
    sb.append("    recordFlow: ").append(toIndentedString(recordFlow)).append("\n");
    sb.append("    recordPeak: ").append(toIndentedString(recordPeak)).append("\n");
    sb.append("    totalRecords: ").append(toIndentedString(totalRecords)).append("\n");
    sb.append("    remoteRunId: ").append(toIndentedString(remoteRunId)).append("\n");
    // Closes the block that the "class ComponentPort {" line opened, so a port nested inside
    // another printout stays balanced.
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
    // A counter prints on one line, so for this class the replace usually changes nothing.
    return o.toString().replace("\n", "\n    ");
  }
}
