/*
 * Represents a Source that reads through a data connector, adding one nested ConnectorProperties
 * to the fields it inherits. Jackson maps the added field under the name connectorProperties. The
 * inherited fluent methods are overridden only so that they return ConnectorSource, which keeps a
 * chain of calls typed as this class. Each override delegates to the matching Source method.
 * equals, hashCode and toString combine the added field with the results from Source.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.OffsetDateTime;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Source reading through a data connector
 */
@Schema(name = "ConnectorSource", description = "Source reading through a data connector")
public class ConnectorSource extends Source {

  /**
   * Holds a reference to a ConnectorProperties object rather than a copy, so changes made to that
   * object show here too and affect hashCode.
   */
  private ConnectorProperties connectorProperties;

  public ConnectorSource connectorProperties(ConnectorProperties connectorProperties) {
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
   * Calls the Source method and then returns this with the narrower type, so a chain such as new
   * ConnectorSource().id(x).connectorProperties(p) compiles without a cast.
   */
  @Override
  public ConnectorSource atSelf(String atSelf) {
    super.atSelf(atSelf);
    return this;
  }

  @Override
  public ConnectorSource atType(String atType) {
    super.atType(atType);
    return this;
  }

  @Override
  public ConnectorSource id(String id) {
    super.id(id);
    return this;
  }

  @Override
  public ConnectorSource name(String name) {
    super.name(name);
    return this;
  }

  @Override
  public ConnectorSource sourceType(SourceType sourceType) {
    super.sourceType(sourceType);
    return this;
  }

  @Override
  public ConnectorSource modified(OffsetDateTime modified) {
    super.modified(modified);
    return this;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // An exact class match is required, so a ConnectorSource never equals a plain Source instance
    // or any other subclass of Source.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ConnectorSource connectorSource = (ConnectorSource) o;
    // The connector properties are compared first, and the inherited fields are then left to
    // Source.equals; both checks must pass.
    return Objects.equals(this.connectorProperties, connectorSource.connectorProperties) &&
        super.equals(o);
  }

  @Override
  public int hashCode() {
    // Mixes the Source hash in as one more value, so the inherited fields count toward the hash
    // just as they do in equals.
    return Objects.hash(connectorProperties, super.hashCode());
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ConnectorSource {\n");
    // The Source text is written first and nested under this class's own heading, with its inner
    // lines indented four more spaces.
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
