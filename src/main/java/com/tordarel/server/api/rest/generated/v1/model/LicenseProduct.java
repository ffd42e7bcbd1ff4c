/*
 * Wraps a single optional productInfo string as the Jackson bean that License lists as one
 * licensed product. Equality, hash and text output depend only on that string, so two products
 * with the same productInfo are interchangeable in lists and sets.
 */
package com.tordarel.server.api.rest.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Licensed product
 */
@Schema(name = "LicenseProduct", description = "Licensed product")
public class LicenseProduct {

  private String productInfo;

  /**
   * This returns this, so a product can be built inline, as in license.addProductsItem(new
   * LicenseProduct().productInfo("p")).
   */
  public LicenseProduct productInfo(String productInfo) {
    this.productInfo = productInfo;
    return this;
  }

  /**
   * Get productInfo
   * @return productInfo
  */
  @Schema(name = "productInfo", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("productInfo")
  public String getProductInfo() {
    return productInfo;
  }

  public void setProductInfo(String productInfo) {
    this.productInfo = productInfo;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LicenseProduct licenseProduct = (LicenseProduct) o;
    // Two products whose productInfo is null compare equal, because Objects.equals treats two
    // nulls as a match.
    return Objects.equals(this.productInfo, licenseProduct.productInfo);
  }

  @Override
  public int hashCode() {
    return Objects.hash(productInfo);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class LicenseProduct {\n");
    sb.append("    productInfo: ").append(toIndentedString(productInfo)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // Null is printed as the text null, so a missing productInfo still shows up in the output.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
