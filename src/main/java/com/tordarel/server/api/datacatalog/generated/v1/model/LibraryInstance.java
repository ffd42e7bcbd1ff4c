/*
 * Describes one installed instance of a library. It has six optional text fields (contact email
 * and name, description, icon, label, sandbox code) and two string-keyed maps of source and target
 * connectors. Each field has a fluent method that sets it and returns this so calls chain, and a
 * plain setter that pairs with the annotated getter for JSON binding. The connector maps can also
 * be grown one entry at a time. equals, hashCode and toString cover all eight fields.
 */
package com.tordarel.server.api.datacatalog.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Installed instance of a library
 */
@Schema(name = "LibraryInstance", description = "Installed instance of a library")
public class LibraryInstance {

  private String contactEmail;

  private String contactName;

  private String description;

  private String icon;

  private String label;

  private String sandboxCode;

  @Valid
  private Map<String, SourceConnector> sourceConnectors;

  @Valid
  private Map<String, TargetConnector> targetConnectors;

  /**
   * Returns this so calls chain, e.g. new LibraryInstance().label(...).icon(...). Each link
   * overwrites only its own field.
   */
  public LibraryInstance contactEmail(String contactEmail) {
    this.contactEmail = contactEmail;
    return this;
  }

  /**
   * Get contactEmail
   * @return contactEmail
  */
  @Schema(name = "contactEmail", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("contactEmail")
  public String getContactEmail() {
    return contactEmail;
  }

  public void setContactEmail(String contactEmail) {
    this.contactEmail = contactEmail;
  }

  public LibraryInstance contactName(String contactName) {
    this.contactName = contactName;
    return this;
  }

  /**
   * Get contactName
   * @return contactName
  */
  @Schema(name = "contactName", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("contactName")
  public String getContactName() {
    return contactName;
  }

  public void setContactName(String contactName) {
    this.contactName = contactName;
  }

  public LibraryInstance description(String description) {
    this.description = description;
    return this;
  }

  /**
   * Get description
   * @return description
  */
  @Schema(name = "description", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("description")
  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public LibraryInstance icon(String icon) {
    this.icon = icon;
    return this;
  }

  /**
   * Get icon
   * @return icon
  */
  @Schema(name = "icon", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("icon")
  public String getIcon() {
    return icon;
  }

  public void setIcon(String icon) {
    this.icon = icon;
  }

  public LibraryInstance label(String label) {
    this.label = label;
    return this;
  }

  /**
   * Get label
   * @return label
  */
  @Schema(name = "label", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("label")
  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public LibraryInstance sandboxCode(String sandboxCode) {
    this.sandboxCode = sandboxCode;
    return this;
  }

  /**
   * Get sandboxCode
   * @return sandboxCode
  */
  @Schema(name = "sandboxCode", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("sandboxCode")
  public String getSandboxCode() {
    return sandboxCode;
  }

  public void setSandboxCode(String sandboxCode) {
    this.sandboxCode = sandboxCode;
  }

  /**
   * Stores the given map reference as is, which replaces any entries added earlier through
   * putSourceConnectorsItem. Later changes to the caller's map therefore show up here.
   */
  public LibraryInstance sourceConnectors(Map<String, SourceConnector> sourceConnectors) {
    this.sourceConnectors = sourceConnectors;
    return this;
  }

  /**
   * Creates a HashMap on the first call, so entries can be added without first assigning a map. A
   * key that is already present has its connector replaced.
   */
  public LibraryInstance putSourceConnectorsItem(String key, SourceConnector sourceConnectorsItem) {
    if (this.sourceConnectors == null) {
      this.sourceConnectors = new HashMap<>();
    }
    this.sourceConnectors.put(key, sourceConnectorsItem);
    return this;
  }

  /**
   * Get sourceConnectors
   * @return sourceConnectors
  */
  @Valid 
  @Schema(name = "sourceConnectors", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("sourceConnectors")
  public Map<String, SourceConnector> getSourceConnectors() {
    // Returns the live map, or null when nothing was set or added, so callers must handle null.
    return sourceConnectors;
  }

  public void setSourceConnectors(Map<String, SourceConnector> sourceConnectors) {
    this.sourceConnectors = sourceConnectors;
  }

  public LibraryInstance targetConnectors(Map<String, TargetConnector> targetConnectors) {
    this.targetConnectors = targetConnectors;
    return this;
  }

  /**
   * Creates the map lazily in the same way as putSourceConnectorsItem, but for target connectors.
   * The two maps are independent, so one key may appear in both.
   */
  public LibraryInstance putTargetConnectorsItem(String key, TargetConnector targetConnectorsItem) {
    if (this.targetConnectors == null) {
      this.targetConnectors = new HashMap<>();
    }
    this.targetConnectors.put(key, targetConnectorsItem);
    return this;
  }

  /**
   * Get targetConnectors
   * @return targetConnectors
  */
  @Valid 
  @Schema(name = "targetConnectors", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("targetConnectors")
  public Map<String, TargetConnector> getTargetConnectors() {
    return targetConnectors;
  }

  public void setTargetConnectors(Map<String, TargetConnector> targetConnectors) {
    this.targetConnectors = targetConnectors;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Uses getClass rather than instanceof, so an instance of a subclass never equals a
    // LibraryInstance even when all fields match.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LibraryInstance libraryInstance = (LibraryInstance) o;
    // Compares all eight fields with null-safe Objects.equals. The maps compare by their entries,
    // so two instances whose connector maps hold equal pairs are equal whatever order the pairs
    // were added in.
    return Objects.equals(this.contactEmail, libraryInstance.contactEmail) &&
        Objects.equals(this.contactName, libraryInstance.contactName) &&
        Objects.equals(this.description, libraryInstance.description) &&
        Objects.equals(this.icon, libraryInstance.icon) &&
        Objects.equals(this.label, libraryInstance.label) &&
        Objects.equals(this.sandboxCode, libraryInstance.sandboxCode) &&
        Objects.equals(this.sourceConnectors, libraryInstance.sourceConnectors) &&
        Objects.equals(this.targetConnectors, libraryInstance.targetConnectors);
  }

  @Override
  public int hashCode() {
    // Hashes the same eight fields that equals compares, so equal objects get equal hashes. Null
    // fields count as zero.
    return Objects.hash(contactEmail, contactName, description, icon, label, sandboxCode, sourceConnectors, targetConnectors);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class LibraryInstance {\n");
    sb.append("    contactEmail: ").append(toIndentedString(contactEmail)).append("\n");
    sb.append("    contactName: ").append(toIndentedString(contactName)).append("\n");
    sb.append("    description: ").append(toIndentedString(description)).append("\n");
    sb.append("    icon: ").append(toIndentedString(icon)).append("\n");
    sb.append("    label: ").append(toIndentedString(label)).append("\n");
    sb.append("    sandboxCode: ").append(toIndentedString(sandboxCode)).append("\n");
    sb.append("    sourceConnectors: ").append(toIndentedString(sourceConnectors)).append("\n");
    sb.append("    targetConnectors: ").append(toIndentedString(targetConnectors)).append("\n");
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
    // Pushes every line after the first four spaces to the right so nested connector output stays
    // under its label. For example "x\ny" becomes "x\n    y".
    return o.toString().replace("\n", "\n    ");
  }
}
