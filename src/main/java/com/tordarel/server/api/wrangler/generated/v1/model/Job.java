/*
 * Describes a job as a NamedIdentity plus creation and modification times, lists of source and
 * target references, an ordered list of stages, a list of maps from string keys to
 * TargetColumnMappedValue, and a format table mapping strings to ColumnFormatProperties. Every
 * collection can be replaced whole or grown one entry at a time; the add and put methods create an
 * ArrayList or HashMap on first use, so a fresh Job needs no setup. The overrides of atSelf,
 * atType, id and name forward to the parent and return this as Job to keep chains typed. equals
 * and hashCode cover all seven local fields and then the parent's, and toString prints the
 * parent's text before each local field.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Wrangler job
 */
@Schema(name = "Job", description = "Wrangler job")
public class Job extends NamedIdentity {

  /**
   * OffsetDateTime.equals compares both local time and offset, so 10:00Z and 12:00+02:00, the same
   * instant, make two jobs unequal.
   */
  private OffsetDateTime created;

  private OffsetDateTime modified;

  @Valid
  private List<Reference> sources;

  @Valid
  private List<Reference> targets;

  /**
   * List order is kept and counts in equality, so the same stages in another order make jobs
   * unequal.
   */
  @Valid
  private List<Stage> stages;

  /**
   * Each list element is a map keyed by string; maps compare regardless of key order, but the list
   * compares in order.
   */
  @Valid
  private List<Map<String, TargetColumnMappedValue>> targetMappers;

  @Valid
  private Map<String, ColumnFormatProperties> formatTable;

  public Job created(OffsetDateTime created) {
    this.created = created;
    return this;
  }

  /**
   * Get created
   * @return created
  */
  @Schema(name = "created", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("created")
  public OffsetDateTime getCreated() {
    return created;
  }

  public void setCreated(OffsetDateTime created) {
    this.created = created;
  }

  public Job modified(OffsetDateTime modified) {
    this.modified = modified;
    return this;
  }

  /**
   * Get modified
   * @return modified
  */
  @Schema(name = "modified", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("modified")
  public OffsetDateTime getModified() {
    return modified;
  }

  public void setModified(OffsetDateTime modified) {
    this.modified = modified;
  }

  /**
   * Keeps the caller's list reference; addSourcesItem then appends to that same list, and throws
   * UnsupportedOperationException if the list is unmodifiable.
   */
  public Job sources(List<Reference> sources) {
    this.sources = sources;
    return this;
  }

  public Job addSourcesItem(Reference sourcesItem) {
    // Lazy creation means addSourcesItem works on a job whose sources were never set.
    if (this.sources == null) {
      this.sources = new ArrayList<>();
    }
    this.sources.add(sourcesItem);
    return this;
  }

  /**
   * Get sources
   * @return sources
  */
  @Valid 
  @Schema(name = "sources", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("sources")
  public List<Reference> getSources() {
    return sources;
  }

  public void setSources(List<Reference> sources) {
    this.sources = sources;
  }

  public Job targets(List<Reference> targets) {
    this.targets = targets;
    return this;
  }

  public Job addTargetsItem(Reference targetsItem) {
    // Same lazy creation for targets; duplicate references are kept.
    if (this.targets == null) {
      this.targets = new ArrayList<>();
    }
    this.targets.add(targetsItem);
    return this;
  }

  /**
   * Get targets
   * @return targets
  */
  @Valid 
  @Schema(name = "targets", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("targets")
  public List<Reference> getTargets() {
    return targets;
  }

  public void setTargets(List<Reference> targets) {
    this.targets = targets;
  }

  public Job stages(List<Stage> stages) {
    this.stages = stages;
    return this;
  }

  public Job addStagesItem(Stage stagesItem) {
    // Creates the stage list on first add; stages stay in the order they were added.
    if (this.stages == null) {
      this.stages = new ArrayList<>();
    }
    this.stages.add(stagesItem);
    return this;
  }

  /**
   * Get stages
   * @return stages
  */
  @Valid 
  @Schema(name = "stages", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("stages")
  public List<Stage> getStages() {
    return stages;
  }

  public void setStages(List<Stage> stages) {
    this.stages = stages;
  }

  public Job targetMappers(List<Map<String, TargetColumnMappedValue>> targetMappers) {
    this.targetMappers = targetMappers;
    return this;
  }

  public Job addTargetMappersItem(Map<String, TargetColumnMappedValue> targetMappersItem) {
    // Creates the mapper list on first add; each call appends one whole map.
    if (this.targetMappers == null) {
      this.targetMappers = new ArrayList<>();
    }
    this.targetMappers.add(targetMappersItem);
    return this;
  }

  /**
   * Get targetMappers
   * @return targetMappers
  */
  @Valid 
  @Schema(name = "targetMappers", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("targetMappers")
  public List<Map<String, TargetColumnMappedValue>> getTargetMappers() {
    return targetMappers;
  }

  public void setTargetMappers(List<Map<String, TargetColumnMappedValue>> targetMappers) {
    this.targetMappers = targetMappers;
  }

  public Job formatTable(Map<String, ColumnFormatProperties> formatTable) {
    this.formatTable = formatTable;
    return this;
  }

  public Job putFormatTableItem(String key, ColumnFormatProperties formatTableItem) {
    // Creates a HashMap on first put, so the table has no defined iteration order.
    if (this.formatTable == null) {
      this.formatTable = new HashMap<>();
    }
    // A second put with the same key replaces the earlier value; HashMap also accepts a null key.
    this.formatTable.put(key, formatTableItem);
    return this;
  }

  /**
   * Get formatTable
   * @return formatTable
  */
  @Valid 
  @Schema(name = "formatTable", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("formatTable")
  public Map<String, ColumnFormatProperties> getFormatTable() {
    return formatTable;
  }

  public void setFormatTable(Map<String, ColumnFormatProperties> formatTable) {
    this.formatTable = formatTable;
  }

  /**
   * Forwards to the parent and returns this as Job so chains like .id(x).addStagesItem(s) compile.
   */
  @Override
  public Job atSelf(String atSelf) {
    super.atSelf(atSelf);
    return this;
  }

  @Override
  public Job atType(String atType) {
    super.atType(atType);
    return this;
  }

  @Override
  public Job id(String id) {
    super.id(id);
    return this;
  }

  @Override
  public Job name(String name) {
    super.name(name);
    return this;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Exact class match, so a NamedIdentity with the same fields is never equal to a Job.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Job job = (Job) o;
    // Comparisons short-circuit in field order, with super.equals last and only reached when all
    // seven local fields match.
    return Objects.equals(this.created, job.created) &&
        Objects.equals(this.modified, job.modified) &&
        Objects.equals(this.sources, job.sources) &&
        Objects.equals(this.targets, job.targets) &&
        Objects.equals(this.stages, job.stages) &&
        Objects.equals(this.targetMappers, job.targetMappers) &&
        Objects.equals(this.formatTable, job.formatTable) &&
        super.equals(o);
  }

  @Override
  public int hashCode() {
    // Hashes the same seven fields plus the parent's hash as an eighth element, matching equals.
    return Objects.hash(created, modified, sources, targets, stages, targetMappers, formatTable, super.hashCode());
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class Job {\n");
    // Parent's text first, each inner line indented four spaces, then one line per local field.
    sb.append("    ").append(toIndentedString(super.toString())).append("\n");
    sb.append("    created: ").append(toIndentedString(created)).append("\n");
    sb.append("    modified: ").append(toIndentedString(modified)).append("\n");
    sb.append("    sources: ").append(toIndentedString(sources)).append("\n");
    sb.append("    targets: ").append(toIndentedString(targets)).append("\n");
    sb.append("    stages: ").append(toIndentedString(stages)).append("\n");
    sb.append("    targetMappers: ").append(toIndentedString(targetMappers)).append("\n");
    sb.append("    formatTable: ").append(toIndentedString(formatTable)).append("\n");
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
