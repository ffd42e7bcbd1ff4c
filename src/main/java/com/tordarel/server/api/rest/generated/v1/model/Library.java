/*
 * Describes one library as a JSON resource: link fields under "@self", "@type" and "@links",
 * identifying strings, an enabled flag, job file names, a health check schedule and three lists.
 * Jackson maps each field through its annotated getter, and @Valid on the nested objects and lists
 * makes Bean Validation descend into them. Values arrive through plain setters, through fluent
 * methods that return this for chaining, or, for the lists, one element at a time through the
 * add...Item methods. equals, hashCode and toString cover all eighteen fields, including nested
 * objects and list contents.
 */
package com.tordarel.server.api.rest.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Library
 */
@Schema(name = "Library", description = "Library")
public class Library {

  private String atSelf;

  private String atType;

  private LibraryLinks atLinks;

  private String name;

  private String code;

  private String libraryId;

  private String rootPath;

  private String version;

  /**
   * This is a Boolean wrapper, so it has three states: null when unset, true or false; unboxing a
   * null into a boolean throws NullPointerException.
   */
  private Boolean enabled;

  private String initializationJobFile;

  private String healthCheckJobFile;

  private String label;

  private String description;

  private String customDescription;

  private HealthCheckReference healthCheckSchedule;

  /**
   * The three list fields start null, not empty, and their getters return null until a list is set
   * or an item is added.
   */
  @Valid
  private List<LibraryParameter> parameters;

  @Valid
  private List<LibraryOAuth2Connection> connections;

  @Valid
  private List<LibrarySimpleParameter> dependencies;

  /**
   * This fluent setter assigns the value and returns this, so several fields can be set in one
   * expression, e.g. new Library().name("lib").enabled(true).
   */
  public Library atSelf(String atSelf) {
    this.atSelf = atSelf;
    return this;
  }

  /**
   * Get atSelf
   * @return atSelf
  */
  @Schema(name = "@self", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("@self")
  public String getAtSelf() {
    return atSelf;
  }

  /**
   * The plain setter makes the same assignment as atSelf(...) but returns nothing, matching the
   * JavaBeans form that frameworks call.
   */
  public void setAtSelf(String atSelf) {
    this.atSelf = atSelf;
  }

  public Library atType(String atType) {
    this.atType = atType;
    return this;
  }

  /**
   * Get atType
   * @return atType
  */
  @Schema(name = "@type", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("@type")
  public String getAtType() {
    return atType;
  }

  public void setAtType(String atType) {
    this.atType = atType;
  }

  /**
   * Stores the given object itself, so later changes made through the caller's reference show up
   * in this library.
   */
  public Library atLinks(LibraryLinks atLinks) {
    this.atLinks = atLinks;
    return this;
  }

  /**
   * Get atLinks
   * @return atLinks
  */
  @Valid 
  @Schema(name = "@links", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("@links")
  public LibraryLinks getAtLinks() {
    return atLinks;
  }

  public void setAtLinks(LibraryLinks atLinks) {
    this.atLinks = atLinks;
  }

  public Library name(String name) {
    this.name = name;
    return this;
  }

  /**
   * Get name
   * @return name
  */
  @Schema(name = "name", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("name")
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Library code(String code) {
    this.code = code;
    return this;
  }

  /**
   * Get code
   * @return code
  */
  @Schema(name = "code", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("code")
  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public Library libraryId(String libraryId) {
    this.libraryId = libraryId;
    return this;
  }

  /**
   * Get libraryId
   * @return libraryId
  */
  @Schema(name = "libraryId", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("libraryId")
  public String getLibraryId() {
    return libraryId;
  }

  public void setLibraryId(String libraryId) {
    this.libraryId = libraryId;
  }

  public Library rootPath(String rootPath) {
    this.rootPath = rootPath;
    return this;
  }

  /**
   * Get rootPath
   * @return rootPath
  */
  @Schema(name = "rootPath", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("rootPath")
  public String getRootPath() {
    return rootPath;
  }

  public void setRootPath(String rootPath) {
    this.rootPath = rootPath;
  }

  /**
   * The version is kept as free text; nothing here parses it or compares it numerically.
   */
  public Library version(String version) {
    this.version = version;
    return this;
  }

  /**
   * Get version
   * @return version
  */
  @Schema(name = "version", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("version")
  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public Library enabled(Boolean enabled) {
    this.enabled = enabled;
    return this;
  }

  /**
   * Get enabled
   * @return enabled
  */
  @Schema(name = "enabled", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("enabled")
  public Boolean getEnabled() {
    return enabled;
  }

  public void setEnabled(Boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * Only the file name string is stored; no file is opened or checked here.
   */
  public Library initializationJobFile(String initializationJobFile) {
    this.initializationJobFile = initializationJobFile;
    return this;
  }

  /**
   * Get initializationJobFile
   * @return initializationJobFile
  */
  @Schema(name = "initializationJobFile", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("initializationJobFile")
  public String getInitializationJobFile() {
    return initializationJobFile;
  }

  public void setInitializationJobFile(String initializationJobFile) {
    this.initializationJobFile = initializationJobFile;
  }

  public Library healthCheckJobFile(String healthCheckJobFile) {
    this.healthCheckJobFile = healthCheckJobFile;
    return this;
  }

  /**
   * Get healthCheckJobFile
   * @return healthCheckJobFile
  */
  @Schema(name = "healthCheckJobFile", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("healthCheckJobFile")
  public String getHealthCheckJobFile() {
    return healthCheckJobFile;
  }

  public void setHealthCheckJobFile(String healthCheckJobFile) {
    this.healthCheckJobFile = healthCheckJobFile;
  }

  public Library label(String label) {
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

  public Library description(String description) {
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

  public Library customDescription(String customDescription) {
    this.customDescription = customDescription;
    return this;
  }

  /**
   * Get customDescription
   * @return customDescription
  */
  @Schema(name = "customDescription", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("customDescription")
  public String getCustomDescription() {
    return customDescription;
  }

  public void setCustomDescription(String customDescription) {
    this.customDescription = customDescription;
  }

  public Library healthCheckSchedule(HealthCheckReference healthCheckSchedule) {
    this.healthCheckSchedule = healthCheckSchedule;
    return this;
  }

  /**
   * Get healthCheckSchedule
   * @return healthCheckSchedule
  */
  @Valid 
  @Schema(name = "healthCheckSchedule", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("healthCheckSchedule")
  public HealthCheckReference getHealthCheckSchedule() {
    return healthCheckSchedule;
  }

  public void setHealthCheckSchedule(HealthCheckReference healthCheckSchedule) {
    this.healthCheckSchedule = healthCheckSchedule;
  }

  /**
   * Keeps the caller's list without copying, so later addParametersItem calls append to that same
   * list and throw if the list cannot be modified, such as one made by List.of.
   */
  public Library parameters(List<LibraryParameter> parameters) {
    this.parameters = parameters;
    return this;
  }

  /**
   * Creates an ArrayList on first use so the first item can be added to a null list; after that,
   * items are appended in call order, duplicates and nulls included.
   */
  public Library addParametersItem(LibraryParameter parametersItem) {
    if (this.parameters == null) {
      this.parameters = new ArrayList<>();
    }
    this.parameters.add(parametersItem);
    return this;
  }

  /**
   * Get parameters
   * @return parameters
  */
  @Valid 
  @Schema(name = "parameters", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("parameters")
  public List<LibraryParameter> getParameters() {
    // Returns the stored list itself, so a caller that modifies it changes this library too.
    return parameters;
  }

  public void setParameters(List<LibraryParameter> parameters) {
    this.parameters = parameters;
  }

  public Library connections(List<LibraryOAuth2Connection> connections) {
    this.connections = connections;
    return this;
  }

  /**
   * Uses the same lazy creation as addParametersItem: a null connections list becomes a new
   * ArrayList before the first element is added.
   */
  public Library addConnectionsItem(LibraryOAuth2Connection connectionsItem) {
    if (this.connections == null) {
      this.connections = new ArrayList<>();
    }
    this.connections.add(connectionsItem);
    return this;
  }

  /**
   * Get connections
   * @return connections
  */
  @Valid 
  @Schema(name = "connections", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("connections")
  public List<LibraryOAuth2Connection> getConnections() {
    return connections;
  }

  public void setConnections(List<LibraryOAuth2Connection> connections) {
    this.connections = connections;
  }

  public Library dependencies(List<LibrarySimpleParameter> dependencies) {
    this.dependencies = dependencies;
    return this;
  }

  /**
   * Lazily creates the dependencies list, then appends; calling it twice with the same element
   * stores that element twice.
   */
  public Library addDependenciesItem(LibrarySimpleParameter dependenciesItem) {
    if (this.dependencies == null) {
      this.dependencies = new ArrayList<>();
    }
    this.dependencies.add(dependenciesItem);
    return this;
  }

  /**
   * Get dependencies
   * @return dependencies
  */
  @Valid 
  @Schema(name = "dependencies", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("dependencies")
  public List<LibrarySimpleParameter> getDependencies() {
    return dependencies;
  }

  public void setDependencies(List<LibrarySimpleParameter> dependencies) {
    this.dependencies = dependencies;
  }

  @Override
  public boolean equals(Object o) {
    // A reference to the same object returns true at once, before any field is compared.
    if (this == o) {
      return true;
    }
    // Comparing with getClass keeps a subclass instance from ever equaling a plain Library.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Library library = (Library) o;
    // Lists are compared by List.equals, so order matters: the same parameters in another order
    // make two libraries unequal, and a null list differs from an empty one.
    return Objects.equals(this.atSelf, library.atSelf) &&
        Objects.equals(this.atType, library.atType) &&
        Objects.equals(this.atLinks, library.atLinks) &&
        Objects.equals(this.name, library.name) &&
        Objects.equals(this.code, library.code) &&
        Objects.equals(this.libraryId, library.libraryId) &&
        Objects.equals(this.rootPath, library.rootPath) &&
        Objects.equals(this.version, library.version) &&
        Objects.equals(this.enabled, library.enabled) &&
        Objects.equals(this.initializationJobFile, library.initializationJobFile) &&
        Objects.equals(this.healthCheckJobFile, library.healthCheckJobFile) &&
        Objects.equals(this.label, library.label) &&
        Objects.equals(this.description, library.description) &&
        Objects.equals(this.customDescription, library.customDescription) &&
        Objects.equals(this.healthCheckSchedule, library.healthCheckSchedule) &&
        Objects.equals(this.parameters, library.parameters) &&
        Objects.equals(this.connections, library.connections) &&
        Objects.equals(this.dependencies, library.dependencies);
  }

  @Override
  public int hashCode() {
    // Hashes the same eighteen fields that equals compares, so equal libraries hash alike. Because
    // list contents are hashed, changing a list after storing the library in a hash-based
    // collection makes the library unfindable there.
    return Objects.hash(atSelf, atType, atLinks, name, code, libraryId, rootPath, version, enabled, initializationJobFile, healthCheckJobFile, label, description, customDescription, healthCheckSchedule, parameters, connections, dependencies);
  }

  @Override
  public String toString() {
    // Builds one line per field; nested objects such as atLinks print their own multi-line text,
    // which toIndentedString shifts right so it sits under the label.
    StringBuilder sb = new StringBuilder();
    sb.append("class Library {\n");
    sb.append("    atSelf: ").append(toIndentedString(atSelf)).append("\n");
    sb.append("    atType: ").append(toIndentedString(atType)).append("\n");
    sb.append("    atLinks: ").append(toIndentedString(atLinks)).append("\n");
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
    sb.append("    code: ").append(toIndentedString(code)).append("\n");
    sb.append("    libraryId: ").append(toIndentedString(libraryId)).append("\n");
    sb.append("    rootPath: ").append(toIndentedString(rootPath)).append("\n");
    sb.append("    version: ").append(toIndentedString(version)).append("\n");
    sb.append("    enabled: ").append(toIndentedString(enabled)).append("\n");
    sb.append("    initializationJobFile: ").append(toIndentedString(initializationJobFile)).append("\n");
    sb.append("    healthCheckJobFile: ").append(toIndentedString(healthCheckJobFile)).append("\n");
    sb.append("    label: ").append(toIndentedString(label)).append("\n");
    sb.append("    description: ").append(toIndentedString(description)).append("\n");
    sb.append("    customDescription: ").append(toIndentedString(customDescription)).append("\n");
    sb.append("    healthCheckSchedule: ").append(toIndentedString(healthCheckSchedule)).append("\n");
    // A list prints through List.toString in square brackets, each element as its own text, and
    // any line breaks inside are indented by four spaces.
    sb.append("    parameters: ").append(toIndentedString(parameters)).append("\n");
    sb.append("    connections: ").append(toIndentedString(connections)).append("\n");
    sb.append("    dependencies: ").append(toIndentedString(dependencies)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // A null field prints as the word null rather than being skipped, so every label appears in
    // the output.
    if (o == null) {
      return "null";
    }
    // Each newline gains four spaces after it, so nesting adds up: a LibraryLinks field printed at
    // four spaces inside LibraryLinks ends up at eight spaces here.
    return o.toString().replace("\n", "\n    ");
  }
}
