/*
 * Describes one field of a connector's output or input: name, a type chosen from a fixed set of
 * string codes, description, label and a nullable flag. TypeEnum carries the JSON codes: Jackson
 * writes a type through getValue and reads it through fromValue. As a result the JSON holds codes
 * such as "decimal" rather than constant names. Each property has a fluent setter returning this
 * and a plain setter, all start as null, and equals, hashCode and toString cover all five.
 */
package com.tordarel.server.api.datacatalog.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Field of a connector's output or input
 */
@Schema(name = "ConnectorField", description = "Field of a connector's output or input")
public class ConnectorField {

  /**
   * Gets or Sets type
   */
  public enum TypeEnum {
    STRING("string"),

    DATE("date"),

    NUMBER("number"),

    INTEGER("integer"),

    LONG("long"),

    DECIMAL("decimal"),

    BYTE("byte"),

    CBYTE("cbyte"),

    BOOLEAN("boolean"),

    VARIANT("variant");

    /**
     * The exact JSON code of the constant, case included; fromValue matches against it.
     */
    private String value;

    TypeEnum(String value) {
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
    public static TypeEnum fromValue(String value) {
      // Scans the constants in declaration order and compares codes with equals, so the match is
      // case-sensitive: "date" yields DATE, but "Date" is refused. An unknown code, and also a
      // null input (equals(null) is false for every constant), ends in the
      // IllegalArgumentException.
      for (TypeEnum b : TypeEnum.values()) {
        if (b.value.equals(value)) {
          return b;
        }
      }
      throw new IllegalArgumentException("Unexpected value '" + value + "'");
    }
  }

  private String name;

  private TypeEnum type;

  private String description;

  private String label;

  /**
   * A boxed Boolean, so null (not given) stays distinct from false; unboxing it without a null
   * check throws NullPointerException.
   */
  private Boolean nullable;

  public ConnectorField name(String name) {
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

  /**
   * Accepts only a constant, so a code string must first go through TypeEnum.fromValue.
   */
  public ConnectorField type(TypeEnum type) {
    this.type = type;
    return this;
  }

  /**
   * Get type
   * @return type
  */
  @Schema(name = "type", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("type")
  public TypeEnum getType() {
    return type;
  }

  public void setType(TypeEnum type) {
    this.type = type;
  }

  public ConnectorField description(String description) {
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

  public ConnectorField label(String label) {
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

  public ConnectorField nullable(Boolean nullable) {
    this.nullable = nullable;
    return this;
  }

  /**
   * Get nullable
   * @return nullable
  */
  @Schema(name = "nullable", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("nullable")
  public Boolean getNullable() {
    return nullable;
  }

  public void setNullable(Boolean nullable) {
    this.nullable = nullable;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ConnectorField connectorField = (ConnectorField) o;
    // Enum types are compared through Objects.equals, which for enum constants amounts to
    // identity, together with the four other properties.
    return Objects.equals(this.name, connectorField.name) &&
        Objects.equals(this.type, connectorField.type) &&
        Objects.equals(this.description, connectorField.description) &&
        Objects.equals(this.label, connectorField.label) &&
        Objects.equals(this.nullable, connectorField.nullable);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, type, description, label, nullable);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ConnectorField {\n");
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
    // The type prints through TypeEnum.toString, so the code appears (for example "decimal"), not
    // the constant name DECIMAL.
    sb.append("    type: ").append(toIndentedString(type)).append("\n");
    sb.append("    description: ").append(toIndentedString(description)).append("\n");
    sb.append("    label: ").append(toIndentedString(label)).append("\n");
    sb.append("    nullable: ").append(toIndentedString(nullable)).append("\n");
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
