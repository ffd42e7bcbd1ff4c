package com.tordarel.server.api.datacatalog.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Type of a connector parameter
 */
@Schema(name = "ConnectorParameterType", description = "Type of a connector parameter")
public class ConnectorParameterType {

  /**
   * Gets or Sets name
   */
  public enum NameEnum {
    /**
     * These wire strings mix styles ("multiline-string", "simpleEnum"), so exact spelling and case
     * matter when clients send them.
     */
    STRING("string"),

    MULTILINE_STRING("multiline-string"),

    INT("int"),

    LONG("long"),

    NUMBER("number"),

    DECIMAL("decimal"),

    BOOL("bool"),

    DATE("date"),

    FILE("file"),

    PASSWORD("password"),

    SIMPLE_ENUM("simpleEnum"),

    PROPERTIES("properties"),

    SORTKEY("sortkey");

    private String value;

    NameEnum(String value) {
      this.value = value;
    }

    @JsonValue
    public String getValue() {
      return value;
    }

    @Override
    public String toString() {
      return String.valueOf(value);
    }

    @JsonCreator
    public static NameEnum fromValue(String value) {
      for (NameEnum b : NameEnum.values()) {
        if (b.value.equals(value)) {
          return b;
        }
      }
      throw new IllegalArgumentException("Unexpected value '" + value + "'");
    }
  }

  private NameEnum name;

  public ConnectorParameterType name(NameEnum name) {
    this.name = name;
    return this;
  }

  /**
   * Get name
   * @return name
  */
  @Schema(name = "name", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("name")
  public NameEnum getName() {
    return name;
  }

  public void setName(NameEnum name) {
    this.name = name;
  }

  /**
   * A container for additional, undeclared properties.
   * This is a holder for any undeclared properties as specified with
   * the 'additionalProperties' keyword in the OAS document.
   */
  @JsonIgnore
  private Map<String, String> additionalProperties;

  /**
   * Set the additional (undeclared) property with the specified name and value.
   * If the property does not already exist, create it otherwise replace it.
   */
  @JsonAnySetter
  public ConnectorParameterType putAdditionalProperty(String key, String value) {
    // The map stays null until the first put, so an object that never received an extra key
    // returns null from getAdditionalProperties, not an empty map.
    if (this.additionalProperties == null) {
        this.additionalProperties = new HashMap<String, String>();
    }
    // A second put with the same key replaces the earlier value.
    this.additionalProperties.put(key, value);
    return this;
  }

  /**
   * Return the additional (undeclared) property.
   */
  @JsonAnyGetter
  public Map<String, String> getAdditionalProperties() {
    return additionalProperties;
  }

  /**
   * Return the additional (undeclared) property with the specified name.
   */
  public String getAdditionalProperty(String key) {
    // Guards the still-null map so a lookup returns null instead of throwing.
    if (this.additionalProperties == null) {
        return null;
    }
    return this.additionalProperties.get(key);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ConnectorParameterType connectorParameterType = (ConnectorParameterType) o;
    // A null map and an empty map compare unequal, so an object that never had an extra key
    // differs from one whose map was set empty elsewhere.
    return Objects.equals(this.name, connectorParameterType.name) &&
        Objects.equals(this.additionalProperties, connectorParameterType.additionalProperties);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, additionalProperties);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ConnectorParameterType {\n");
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
    sb.append("    additionalProperties: ").append(toIndentedString(additionalProperties)).append("\n");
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
