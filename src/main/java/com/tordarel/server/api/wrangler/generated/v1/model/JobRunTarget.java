/*
 * Records how one job target fared: its target type, an optional error text, three record counts
 * and the names of the output and rejects files. It is a mutable bean that Jackson maps to JSON by
 * the names on its getters, with a plain setter and a chainable fluent method for every field.
 * equals and hashCode compare all seven fields, and toString lists them in declaration order with
 * nested values indented.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

import javax.validation.Valid;

/**
 * Tracking of a job target
 */
@Schema(name = "JobRunTarget", description = "Tracking of a job target")
public class JobRunTarget {

  private TargetType targetType;

  private String error;

  /**
   * The counts are boxed Long so that an unset count stays null and can be told apart from a real
   * count of 0; equals treats null and 0L as different.
   */
  private Long writtenRecords;

  private Long dryRunPassedRecords;

  private Long rejectedRecords;

  /**
   * outputFile and rejectsFile are plain strings stored as given; nothing here checks their form.
   */
  private String outputFile;

  private String rejectsFile;

  public JobRunTarget targetType(TargetType targetType) {
    this.targetType = targetType;
    return this;
  }

  /**
   * Get targetType
   * @return targetType
  */
  @Valid 
  @Schema(name = "targetType", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("targetType")
  public TargetType getTargetType() {
    return targetType;
  }

  public void setTargetType(TargetType targetType) {
    this.targetType = targetType;
  }

  public JobRunTarget error(String error) {
    this.error = error;
    return this;
  }

  /**
   * Get error
   * @return error
  */
  @Schema(name = "error", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("error")
  public String getError() {
    return error;
  }

  public void setError(String error) {
    this.error = error;
  }

  /**
   * Takes a Long, so writtenRecords(5) does not compile, because Java will not widen an int and
   * then box it; callers pass 5L or a Long.
   */
  public JobRunTarget writtenRecords(Long writtenRecords) {
    this.writtenRecords = writtenRecords;
    return this;
  }

  /**
   * Get writtenRecords
   * @return writtenRecords
  */
  @Schema(name = "writtenRecords", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("writtenRecords")
  public Long getWrittenRecords() {
    return writtenRecords;
  }

  public void setWrittenRecords(Long writtenRecords) {
    this.writtenRecords = writtenRecords;
  }

  public JobRunTarget dryRunPassedRecords(Long dryRunPassedRecords) {
    this.dryRunPassedRecords = dryRunPassedRecords;
    return this;
  }

  /**
   * Get dryRunPassedRecords
   * @return dryRunPassedRecords
  */
  @Schema(name = "dryRunPassedRecords", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("dryRunPassedRecords")
  public Long getDryRunPassedRecords() {
    return dryRunPassedRecords;
  }

  public void setDryRunPassedRecords(Long dryRunPassedRecords) {
    this.dryRunPassedRecords = dryRunPassedRecords;
  }

  public JobRunTarget rejectedRecords(Long rejectedRecords) {
    this.rejectedRecords = rejectedRecords;
    return this;
  }

  /**
   * Get rejectedRecords
   * @return rejectedRecords
  */
  @Schema(name = "rejectedRecords", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("rejectedRecords")
  public Long getRejectedRecords() {
    return rejectedRecords;
  }

  public void setRejectedRecords(Long rejectedRecords) {
    this.rejectedRecords = rejectedRecords;
  }

  public JobRunTarget outputFile(String outputFile) {
    this.outputFile = outputFile;
    return this;
  }

  /**
   * Get outputFile
   * @return outputFile
  */
  @Schema(name = "outputFile", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("outputFile")
  public String getOutputFile() {
    return outputFile;
  }

  public void setOutputFile(String outputFile) {
    this.outputFile = outputFile;
  }

  public JobRunTarget rejectsFile(String rejectsFile) {
    this.rejectsFile = rejectsFile;
    return this;
  }

  /**
   * Get rejectsFile
   * @return rejectsFile
  */
  @Schema(name = "rejectsFile", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("rejectsFile")
  public String getRejectsFile() {
    return rejectsFile;
  }

  public void setRejectsFile(String rejectsFile) {
    this.rejectsFile = rejectsFile;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The getClass comparison limits equality to the exact type, so a subclass with the same
    // fields is never equal to a JobRunTarget.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    JobRunTarget jobRunTarget = (JobRunTarget) o;
    return Objects.equals(this.targetType, jobRunTarget.targetType) &&
        Objects.equals(this.error, jobRunTarget.error) &&
        Objects.equals(this.writtenRecords, jobRunTarget.writtenRecords) &&
        Objects.equals(this.dryRunPassedRecords, jobRunTarget.dryRunPassedRecords) &&
        Objects.equals(this.rejectedRecords, jobRunTarget.rejectedRecords) &&
        Objects.equals(this.outputFile, jobRunTarget.outputFile) &&
        Objects.equals(this.rejectsFile, jobRunTarget.rejectsFile);
  }

  @Override
  public int hashCode() {
    // Objects.hash combines the seven fields, so targets equal under equals always give the same
    // hash. A mutated target hashes differently, so do not change one while it is a key in a
    // HashMap or an element of a HashSet.
    return Objects.hash(targetType, error, writtenRecords, dryRunPassedRecords, rejectedRecords, outputFile, rejectsFile);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class JobRunTarget {\n");
    // Field order in the output follows declaration order, and counts print through Long.toString,
    // for example writtenRecords: 12.
    sb.append("    targetType: ").append(toIndentedString(targetType)).append("\n");
    sb.append("    error: ").append(toIndentedString(error)).append("\n");
    sb.append("    writtenRecords: ").append(toIndentedString(writtenRecords)).append("\n");
    sb.append("    dryRunPassedRecords: ").append(toIndentedString(dryRunPassedRecords)).append("\n");
    sb.append("    rejectedRecords: ").append(toIndentedString(rejectedRecords)).append("\n");
    sb.append("    outputFile: ").append(toIndentedString(outputFile)).append("\n");
    sb.append("    rejectsFile: ").append(toIndentedString(rejectsFile)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // Returns "null" for an unset field. Otherwise every line after the first is indented by four
    // spaces, so a multi-line error "a\nb" prints as "a\n    b".
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
