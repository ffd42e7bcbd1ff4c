/*
 * Describes a library's connector: name, description, file path, icon, and lists of parameters and
 * of fields, each exposed to Jackson under the same JSON name. Every property has a fluent setter
 * that returns this for chaining, plus a plain setter. The two list properties also get add
 * methods that create an ArrayList on first use. The class is abstract, so every object is a
 * concrete subclass, and equals compares all six properties only between objects of exactly the
 * same runtime class.
 */
package com.tordarel.server.api.datacatalog.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Connector of a library
 */
@Schema(name = "Connector", description = "Connector of a library")
public abstract class Connector {

  private String name;

  private String description;

  private String filePath;

  private String icon;

  @Valid
  private List<ConnectorParameter> parameters;

  @Valid
  private List<ConnectorField> fields;

  public Connector name(String name) {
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

  public Connector description(String description) {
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

  public Connector filePath(String filePath) {
    this.filePath = filePath;
    return this;
  }

  /**
   * Get filePath
   * @return filePath
  */
  @Schema(name = "filePath", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("filePath")
  public String getFilePath() {
    return filePath;
  }

  public void setFilePath(String filePath) {
    this.filePath = filePath;
  }

  public Connector icon(String icon) {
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

  /**
   * Stores the caller's list reference itself, so later changes to that list show through this
   * connector, and passing null clears the property.
   */
  public Connector parameters(List<ConnectorParameter> parameters) {
    this.parameters = parameters;
    return this;
  }

  public Connector addParametersItem(ConnectorParameter parametersItem) {
    // Starts a new ArrayList when none is set, so items can be added to a fresh connector. If the
    // list came from parameters or setParameters, the item goes into that same caller-supplied
    // list object.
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
  public List<ConnectorParameter> getParameters() {
    return parameters;
  }

  public void setParameters(List<ConnectorParameter> parameters) {
    this.parameters = parameters;
  }

  public Connector fields(List<ConnectorField> fields) {
    this.fields = fields;
    return this;
  }

  public Connector addFieldsItem(ConnectorField fieldsItem) {
    // Same lazy creation as for parameters: the first added field creates the list, and later ones
    // append in call order.
    if (this.fields == null) {
      this.fields = new ArrayList<>();
    }
    this.fields.add(fieldsItem);
    return this;
  }

  /**
   * Get fields
   * @return fields
  */
  @Valid 
  @Schema(name = "fields", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("fields")
  public List<ConnectorField> getFields() {
    return fields;
  }

  public void setFields(List<ConnectorField> fields) {
    this.fields = fields;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass instead of using instanceof means objects of two different subclasses are
    // never equal, even with identical values. Properties that a subclass adds are not compared
    // here.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Connector connector = (Connector) o;
    return Objects.equals(this.name, connector.name) &&
        Objects.equals(this.description, connector.description) &&
        Objects.equals(this.filePath, connector.filePath) &&
        Objects.equals(this.icon, connector.icon) &&
        Objects.equals(this.parameters, connector.parameters) &&
        Objects.equals(this.fields, connector.fields);
  }

  @Override
  public int hashCode() {
    // Hashes the same six properties that equals compares, so equal connectors hash alike; list
    // contents take part through List.hashCode.
    return Objects.hash(name, description, filePath, icon, parameters, fields);
  }

  @Override
  public String toString() {
    // Builds one line per property; the nested lists go through toIndentedString so their
    // multi-line output stays indented.
    StringBuilder sb = new StringBuilder();
    sb.append("class Connector {\n");
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
    sb.append("    description: ").append(toIndentedString(description)).append("\n");
    sb.append("    filePath: ").append(toIndentedString(filePath)).append("\n");
    sb.append("    icon: ").append(toIndentedString(icon)).append("\n");
    sb.append("    parameters: ").append(toIndentedString(parameters)).append("\n");
    sb.append("    fields: ").append(toIndentedString(fields)).append("\n");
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
