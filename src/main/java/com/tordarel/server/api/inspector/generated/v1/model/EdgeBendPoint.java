/*
 * Holds one bend point of an edge as integer x and y coordinates under the JSON keys "x" and "y",
 * both optional. Boxed Integers keep an unset coordinate null, distinct from 0. Two points are
 * equal only when both coordinates match, with null matching only null.
 */
package com.tordarel.server.api.inspector.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Bend point of an edge
 */
@Schema(name = "EdgeBendPoint", description = "Bend point of an edge")
public class EdgeBendPoint {

  private Integer x;

  private Integer y;

  public EdgeBendPoint x(Integer x) {
    this.x = x;
    return this;
  }

  /**
   * Get x
   * @return x
  */
  @Schema(name = "x", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("x")
  public Integer getX() {
    return x;
  }

  public void setX(Integer x) {
    this.x = x;
  }

  public EdgeBendPoint y(Integer y) {
    this.y = y;
    return this;
  }

  /**
   * Get y
   * @return y
  */
  @Schema(name = "y", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("y")
  public Integer getY() {
    return y;
  }

  public void setY(Integer y) {
    this.y = y;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    EdgeBendPoint edgeBendPoint = (EdgeBendPoint) o;
    return Objects.equals(this.x, edgeBendPoint.x) &&
        Objects.equals(this.y, edgeBendPoint.y);
  }

  @Override
  public int hashCode() {
    // Objects.hash mixes the values in order, so swapped coordinates usually hash differently: for
    // x=1, y=2 the result is 31*(31*1+1)+2 = 994, while x=2, y=1 gives 31*(31*1+2)+1 = 1024.
    return Objects.hash(x, y);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class EdgeBendPoint {\n");
    sb.append("    x: ").append(toIndentedString(x)).append("\n");
    sb.append("    y: ").append(toIndentedString(y)).append("\n");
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
