/*
 * Represents a Target that writes through a data connector. It adds one ConnectorProperties field
 * to the fields it inherits from Target and maps it with Jackson under the name
 * connectorProperties. Each fluent method from Target, including targetType and errorHandling, is
 * overridden only to call the Target version and return this as a ConnectorTarget, so chained
 * calls keep this type. equals, hashCode and toString first handle the added field and then
 * combine it with the results from Target.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.OffsetDateTime;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Target writing through a data connector
 */
@Schema(name = "ConnectorTarget", description = "Target writing through a data connector")
public class ConnectorTarget extends Target {

  /**
   * Holds a reference to the ConnectorProperties object rather than a copy, so changing that
   * object afterwards also changes this object's equality and hash.
   */
  private ConnectorProperties connectorProperties;

  public ConnectorTarget connectorProperties(ConnectorProperties connectorProperties) {
    this.connectorProperties = connectorProperties;
    return this;
  }

  /**
   * Get connectorProperties
   * @return connectorProperties
  */
  @Valid 
  @Schema(name = "connectorProperties", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("connectorProperties")
  public ConnectorProperties getConnectorProperties() {
    return connectorProperties;
  }

  public void setConnectorProperties(ConnectorProperties connectorProperties) {
    this.connectorProperties = connectorProperties;
  }

  /**
   * Delegates to Target and narrows the return type; without these overrides, a chain such as
   * id(x).connectorProperties(p) would fail to compile because id would return a plain Target.
   */
  @Override
  public ConnectorTarget atSelf(String atSelf) {
    super.atSelf(atSelf);
    return this;
  }

  @Override
  public ConnectorTarget atType(String atType) {
    super.atType(atType);
    return this;
  }

  @Override
  public ConnectorTarget id(String id) {
    super.id(id);
    return this;
  }

  @Override
  public ConnectorTarget name(String name) {
    super.name(name);
    return this;
  }

  @Override
  public ConnectorTarget targetType(TargetType targetType) {
    super.targetType(targetType);
    return this;
  }

  /**
   * The error-handling setting is stored by Target; this override only keeps the fluent chain
   * typed as ConnectorTarget.
   */
  @Override
  public ConnectorTarget errorHandling(TargetErrorHandling errorHandling) {
    super.errorHandling(errorHandling);
    return this;
  }

  @Override
  public ConnectorTarget modified(OffsetDateTime modified) {
    super.modified(modified);
    return this;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Because classes must match exactly, a ConnectorTarget is never equal to a plain Target or to
    // another Target subclass, whatever their fields hold.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ConnectorTarget connectorTarget = (ConnectorTarget) o;
    // The connector properties are compared first, and then the inherited state is checked through
    // Target.equals; only when both match are the objects equal.
    return Objects.equals(this.connectorProperties, connectorTarget.connectorProperties) &&
        super.equals(o);
  }

  @Override
  public int hashCode() {
    // Includes the Target hash as one input so that the hash covers the same state as equals.
    return Objects.hash(connectorProperties, super.hashCode());
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ConnectorTarget {\n");
    // The Target text is embedded under this class's heading with an extra four spaces of indent,
    // followed by the connector properties.
    sb.append("    ").append(toIndentedString(super.toString())).append("\n");
    sb.append("    connectorProperties: ").append(toIndentedString(connectorProperties)).append("\n");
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
