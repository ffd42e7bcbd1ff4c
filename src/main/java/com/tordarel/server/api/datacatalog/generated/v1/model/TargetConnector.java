/*
 * Extends Connector with an optional canExecute flag for connectors used as targets. Each chaining
 * method taken from Connector is overridden to call the parent and then return this as a
 * TargetConnector. That way a chain such as icon(...).canExecute(...) compiles without a cast.
 * equals, hashCode and toString combine the flag with the parent's results.
 */
package com.tordarel.server.api.datacatalog.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Target connector of a library
 */
@Schema(name = "TargetConnector", description = "Target connector of a library")
public class TargetConnector extends Connector {

  /**
   * A boxed Boolean, so an unset flag stays null rather than false, and JSON can leave it out.
   */
  private Boolean canExecute;

  public TargetConnector canExecute(Boolean canExecute) {
    this.canExecute = canExecute;
    return this;
  }

  /**
   * Get canExecute
   * @return canExecute
  */
  @Schema(name = "canExecute", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("canExecute")
  public Boolean getCanExecute() {
    return canExecute;
  }

  public void setCanExecute(Boolean canExecute) {
    this.canExecute = canExecute;
  }

  /**
   * Hands the value to Connector, which keeps owning the field; only the return type is narrowed.
   * The same pattern follows for each chaining method below.
   */
  @Override
  public TargetConnector name(String name) {
    super.name(name);
    return this;
  }

  @Override
  public TargetConnector description(String description) {
    super.description(description);
    return this;
  }

  @Override
  public TargetConnector filePath(String filePath) {
    super.filePath(filePath);
    return this;
  }

  @Override
  public TargetConnector icon(String icon) {
    super.icon(icon);
    return this;
  }

  @Override
  public TargetConnector parameters(List<ConnectorParameter> parameters) {
    super.parameters(parameters);
    return this;
  }

  @Override
  public TargetConnector addParametersItem(ConnectorParameter parametersItem) {
    super.addParametersItem(parametersItem);
    return this;
  }

  @Override
  public TargetConnector fields(List<ConnectorField> fields) {
    super.fields(fields);
    return this;
  }

  @Override
  public TargetConnector addFieldsItem(ConnectorField fieldsItem) {
    super.addFieldsItem(fieldsItem);
    return this;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      // Uses a getClass check, so a TargetConnector never equals a SourceConnector even when
      // fields and flag match.
      return false;
    }
    TargetConnector targetConnector = (TargetConnector) o;
    // Checks the flag first and then defers to Connector.equals for the inherited fields.
    return Objects.equals(this.canExecute, targetConnector.canExecute) &&
        super.equals(o);
  }

  @Override
  public int hashCode() {
    // Folds the parent's hash in with the flag, so the inherited fields count as well.
    return Objects.hash(canExecute, super.hashCode());
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class TargetConnector {\n");
    // Embeds the parent's output as an indented block before the flag line.
    sb.append("    ").append(toIndentedString(super.toString())).append("\n");
    sb.append("    canExecute: ").append(toIndentedString(canExecute)).append("\n");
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
