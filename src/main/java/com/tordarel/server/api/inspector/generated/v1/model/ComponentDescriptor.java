/*
 * Describes one component type for clients: identifying strings (type, name, plugin id, icon path,
 * short and long description), the lists of input and output ports, and a list of property maps.
 * Every field is optional in the schema and starts null. The add...Item methods create an
 * ArrayList on first use so they can be called on a fresh instance, while the fluent and plain
 * setters store the caller's list reference as given. Equality and hashing cover all nine fields,
 * in the same order as the text form.
 */
package com.tordarel.server.api.inspector.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Description of a component type
 */
@Schema(name = "ComponentDescriptor", description = "Description of a component type")
public class ComponentDescriptor {

  private String type;

  private String name;

  private String pluginId;

  private String iconPath;

  private String shortDescription;

  private String description;

  @Valid
  private List<PortDescriptor> inputPorts;

  @Valid
  private List<PortDescriptor> outputPorts;

  /**
   * Each list entry is one property given as its own string-to-string map, and several entries may
   * hold identical contents.
   */
  @Valid
  private List<Map<String, String>> properties;

  public ComponentDescriptor type(String type) {
    this.type = type;
    return this;
  }

  /**
   * Get type
   * @return type
  */
  @Schema(name = "type", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("type")
  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public ComponentDescriptor name(String name) {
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

  public ComponentDescriptor pluginId(String pluginId) {
    this.pluginId = pluginId;
    return this;
  }

  /**
   * Get pluginId
   * @return pluginId
  */
  @Schema(name = "pluginId", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("pluginId")
  public String getPluginId() {
    return pluginId;
  }

  public void setPluginId(String pluginId) {
    this.pluginId = pluginId;
  }

  public ComponentDescriptor iconPath(String iconPath) {
    this.iconPath = iconPath;
    return this;
  }

  /**
   * Get iconPath
   * @return iconPath
  */
  @Schema(name = "iconPath", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("iconPath")
  public String getIconPath() {
    return iconPath;
  }

  public void setIconPath(String iconPath) {
    this.iconPath = iconPath;
  }

  public ComponentDescriptor shortDescription(String shortDescription) {
    this.shortDescription = shortDescription;
    return this;
  }

  /**
   * Get shortDescription
   * @return shortDescription
  */
  @Schema(name = "shortDescription", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("shortDescription")
  public String getShortDescription() {
    return shortDescription;
  }

  public void setShortDescription(String shortDescription) {
    this.shortDescription = shortDescription;
  }

  public ComponentDescriptor description(String description) {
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

  /**
   * Replaces the whole list, so items added earlier through addInputPortsItem are dropped; passing
   * null resets the field, and the next add starts a fresh list.
   */
  public ComponentDescriptor inputPorts(List<PortDescriptor> inputPorts) {
    this.inputPorts = inputPorts;
    return this;
  }

  public ComponentDescriptor addInputPortsItem(PortDescriptor inputPortsItem) {
    // Lazily creates the list so adding works on a fresh descriptor; if the field holds a
    // caller-supplied list that is unmodifiable, add throws UnsupportedOperationException.
    if (this.inputPorts == null) {
      this.inputPorts = new ArrayList<>();
    }
    this.inputPorts.add(inputPortsItem);
    return this;
  }

  /**
   * Get inputPorts
   * @return inputPorts
  */
  @Valid 
  @Schema(name = "inputPorts", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("inputPorts")
  public List<PortDescriptor> getInputPorts() {
    return inputPorts;
  }

  public void setInputPorts(List<PortDescriptor> inputPorts) {
    this.inputPorts = inputPorts;
  }

  public ComponentDescriptor outputPorts(List<PortDescriptor> outputPorts) {
    this.outputPorts = outputPorts;
    return this;
  }

  /**
   * Uses the same lazy creation as addInputPortsItem, with a separate list, so the input and
   * output port lists are built independently.
   */
  public ComponentDescriptor addOutputPortsItem(PortDescriptor outputPortsItem) {
    if (this.outputPorts == null) {
      this.outputPorts = new ArrayList<>();
    }
    this.outputPorts.add(outputPortsItem);
    return this;
  }

  /**
   * Get outputPorts
   * @return outputPorts
  */
  @Valid 
  @Schema(name = "outputPorts", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("outputPorts")
  public List<PortDescriptor> getOutputPorts() {
    return outputPorts;
  }

  public void setOutputPorts(List<PortDescriptor> outputPorts) {
    this.outputPorts = outputPorts;
  }

  public ComponentDescriptor properties(List<Map<String, String>> properties) {
    this.properties = properties;
    return this;
  }

  /**
   * Adds the map object itself rather than a copy, so later changes to that map also show in this
   * descriptor and in its equals and hashCode.
   */
  public ComponentDescriptor addPropertiesItem(Map<String, String> propertiesItem) {
    if (this.properties == null) {
      this.properties = new ArrayList<>();
    }
    this.properties.add(propertiesItem);
    return this;
  }

  /**
   * Get properties
   * @return properties
  */
  @Valid 
  @Schema(name = "properties", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("properties")
  public List<Map<String, String>> getProperties() {
    return properties;
  }

  public void setProperties(List<Map<String, String>> properties) {
    this.properties = properties;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ComponentDescriptor componentDescriptor = (ComponentDescriptor) o;
    // List comparison is element-wise and order-sensitive, so two descriptors with the same ports
    // in a different order are unequal; a null list also differs from an empty one.
    return Objects.equals(this.type, componentDescriptor.type) &&
        Objects.equals(this.name, componentDescriptor.name) &&
        Objects.equals(this.pluginId, componentDescriptor.pluginId) &&
        Objects.equals(this.iconPath, componentDescriptor.iconPath) &&
        Objects.equals(this.shortDescription, componentDescriptor.shortDescription) &&
        Objects.equals(this.description, componentDescriptor.description) &&
        Objects.equals(this.inputPorts, componentDescriptor.inputPorts) &&
        Objects.equals(this.outputPorts, componentDescriptor.outputPorts) &&
        Objects.equals(this.properties, componentDescriptor.properties);
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals, so equal descriptors hash alike; changing a list after the
    // descriptor is put in a HashSet or used as a map key changes its hash and can make it
    // unfindable.
    return Objects.hash(type, name, pluginId, iconPath, shortDescription, description, inputPorts, outputPorts, properties);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ComponentDescriptor {\n");
    sb.append("    type: ").append(toIndentedString(type)).append("\n");
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
    sb.append("    pluginId: ").append(toIndentedString(pluginId)).append("\n");
    sb.append("    iconPath: ").append(toIndentedString(iconPath)).append("\n");
    sb.append("    shortDescription: ").append(toIndentedString(shortDescription)).append("\n");
    sb.append("    description: ").append(toIndentedString(description)).append("\n");
    // Lists print through their own toString, and any line breaks inside that text get the
    // four-space indent.
    sb.append("    inputPorts: ").append(toIndentedString(inputPorts)).append("\n");
    sb.append("    outputPorts: ").append(toIndentedString(outputPorts)).append("\n");
    sb.append("    properties: ").append(toIndentedString(properties)).append("\n");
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
