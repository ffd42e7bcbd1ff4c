/*
 * Names the data connector that a source or target uses, through a library code, a connector path
 * and a map of string parameters. Jackson reads and writes all three under their field names. The
 * map is created on demand by putConnectorParametersItem, so it stays null until an entry is added
 * or a map is handed in. The map getter and field are marked @Valid for Bean Validation. equals,
 * hashCode and toString all cover the map as well as the two strings.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Data connector of a source or target
 */
@Schema(name = "ConnectorProperties", description = "Data connector of a source or target")
public class ConnectorProperties {

  private String libraryCode;

  private String connectorPath;

  /**
   * Starts as null rather than an empty map, and null and empty are not equal under equals; a JSON
   * object without this property therefore gives a different object than one with an empty map.
   */
  @Valid
  private Map<String, String> connectorParameters;

  public ConnectorProperties libraryCode(String libraryCode) {
    this.libraryCode = libraryCode;
    return this;
  }

  /**
   * Get libraryCode
   * @return libraryCode
  */
  @Schema(name = "libraryCode", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("libraryCode")
  public String getLibraryCode() {
    return libraryCode;
  }

  public void setLibraryCode(String libraryCode) {
    this.libraryCode = libraryCode;
  }

  public ConnectorProperties connectorPath(String connectorPath) {
    this.connectorPath = connectorPath;
    return this;
  }

  /**
   * Get connectorPath
   * @return connectorPath
  */
  @Schema(name = "connectorPath", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("connectorPath")
  public String getConnectorPath() {
    return connectorPath;
  }

  public void setConnectorPath(String connectorPath) {
    this.connectorPath = connectorPath;
  }

  /**
   * Stores the caller's map itself, without copying it, so later changes to that map also show in
   * this object, and putConnectorParametersItem will write into it.
   */
  public ConnectorProperties connectorParameters(Map<String, String> connectorParameters) {
    this.connectorParameters = connectorParameters;
    return this;
  }

  /**
   * Creates a HashMap on the first call if no map is held yet, then adds the entry; this lets
   * callers chain puts without setting a map first.
   */
  public ConnectorProperties putConnectorParametersItem(String key, String connectorParametersItem) {
    if (this.connectorParameters == null) {
      this.connectorParameters = new HashMap<>();
    }
    // A repeated key replaces the earlier value, so putting "k"→"a" and then "k"→"b" leaves the
    // single entry "k"→"b".
    this.connectorParameters.put(key, connectorParametersItem);
    return this;
  }

  /**
   * Get connectorParameters
   * @return connectorParameters
  */
  @Valid 
  @Schema(name = "connectorParameters", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("connectorParameters")
  public Map<String, String> getConnectorParameters() {
    // Returns the stored map itself, so a caller who changes it changes this object's state and
    // hash code.
    return connectorParameters;
  }

  public void setConnectorParameters(Map<String, String> connectorParameters) {
    this.connectorParameters = connectorParameters;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ConnectorProperties connectorProperties = (ConnectorProperties) o;
    // Map.equals compares entries and ignores insertion order, so two maps with the same pairs
    // match even when they are different map types.
    return Objects.equals(this.libraryCode, connectorProperties.libraryCode) &&
        Objects.equals(this.connectorPath, connectorProperties.connectorPath) &&
        Objects.equals(this.connectorParameters, connectorProperties.connectorParameters);
  }

  @Override
  public int hashCode() {
    // The hash includes the map's contents, so changing the map after this object is placed in a
    // HashSet or used as a HashMap key makes it impossible to find there again.
    return Objects.hash(libraryCode, connectorPath, connectorParameters);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ConnectorProperties {\n");
    sb.append("    libraryCode: ").append(toIndentedString(libraryCode)).append("\n");
    sb.append("    connectorPath: ").append(toIndentedString(connectorPath)).append("\n");
    // Maps print in the usual {key=value} form; any newlines inside a value get four spaces of
    // indent.
    sb.append("    connectorParameters: ").append(toIndentedString(connectorParameters)).append("\n");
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
