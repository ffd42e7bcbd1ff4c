/*
 * Carries three optional strings under the JSON keys suspend, resume and zip. Each one can be set
 * through a setter or through a chaining method that returns this. Any of the three may be null,
 * and equals, hashCode and toString cover all three, so two link sets match only when every entry
 * matches.
 */
package com.tordarel.server.api.rest.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Actions of a sandbox
 */
@Schema(name = "SandboxLinks", description = "Actions of a sandbox")
public class SandboxLinks {

  private String suspend;

  private String resume;

  private String zip;

  /**
   * Returns this so the whole object can be built in one expression, e.g. new
   * SandboxLinks().suspend(a).resume(b).zip(c).
   */
  public SandboxLinks suspend(String suspend) {
    this.suspend = suspend;
    return this;
  }

  /**
   * Get suspend
   * @return suspend
  */
  @Schema(name = "suspend", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("suspend")
  public String getSuspend() {
    return suspend;
  }

  public void setSuspend(String suspend) {
    this.suspend = suspend;
  }

  public SandboxLinks resume(String resume) {
    this.resume = resume;
    return this;
  }

  /**
   * Get resume
   * @return resume
  */
  @Schema(name = "resume", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("resume")
  public String getResume() {
    return resume;
  }

  public void setResume(String resume) {
    this.resume = resume;
  }

  public SandboxLinks zip(String zip) {
    this.zip = zip;
    return this;
  }

  /**
   * Get zip
   * @return zip
  */
  @Schema(name = "zip", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("zip")
  public String getZip() {
    return zip;
  }

  public void setZip(String zip) {
    this.zip = zip;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The getClass check makes a subclass instance unequal to a plain SandboxLinks even when its
    // strings are the same.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SandboxLinks sandboxLinks = (SandboxLinks) o;
    return Objects.equals(this.suspend, sandboxLinks.suspend) &&
        Objects.equals(this.resume, sandboxLinks.resume) &&
        Objects.equals(this.zip, sandboxLinks.zip);
  }

  @Override
  public int hashCode() {
    // Built from the same three fields that equals compares, so equal link sets hash alike.
    return Objects.hash(suspend, resume, zip);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class SandboxLinks {\n");
    sb.append("    suspend: ").append(toIndentedString(suspend)).append("\n");
    sb.append("    resume: ").append(toIndentedString(resume)).append("\n");
    sb.append("    zip: ").append(toIndentedString(zip)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // Unset entries print as null, so a partly filled object still prints every label.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
