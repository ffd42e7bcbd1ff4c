/*
 * Holds the server's license details as a mutable Jackson bean. It carries self and type markers
 * serialized under the keys @self and @type, a license number and type, a company, an expiration
 * timestamp and a list of licensed products. Every property is optional and can be set by a fluent
 * method that returns this or by a void setter. The products list can be replaced whole or grown
 * one LicenseProduct at a time. equals, hashCode and toString walk into that list, so the contents
 * of each product take part in comparison and output.
 */
package com.tordarel.server.api.rest.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.validation.Valid;

/**
 * License of the server
 */
@Schema(name = "License", description = "License of the server")
public class License {

  private String atSelf;

  private String atType;

  private String licenseNumber;

  private String licenseType;

  private String company;

  /**
   * OffsetDateTime.equals compares both the local date-time and the offset. So 10:00Z and
   * 12:00+02:00 mark the same instant yet make two licenses unequal; use isEqual where only the
   * instant matters.
   */
  private OffsetDateTime expirationDate;

  @Valid
  private List<LicenseProduct> products;

  public License atSelf(String atSelf) {
    this.atSelf = atSelf;
    return this;
  }

  /**
   * Get atSelf
   * @return atSelf
  */
  @Schema(name = "@self", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("@self")
  public String getAtSelf() {
    return atSelf;
  }

  public void setAtSelf(String atSelf) {
    this.atSelf = atSelf;
  }

  public License atType(String atType) {
    this.atType = atType;
    return this;
  }

  /**
   * Get atType
   * @return atType
  */
  @Schema(name = "@type", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("@type")
  public String getAtType() {
    return atType;
  }

  public void setAtType(String atType) {
    this.atType = atType;
  }

  public License licenseNumber(String licenseNumber) {
    this.licenseNumber = licenseNumber;
    return this;
  }

  /**
   * Get licenseNumber
   * @return licenseNumber
  */
  @Schema(name = "licenseNumber", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("licenseNumber")
  public String getLicenseNumber() {
    return licenseNumber;
  }

  public void setLicenseNumber(String licenseNumber) {
    this.licenseNumber = licenseNumber;
  }

  public License licenseType(String licenseType) {
    this.licenseType = licenseType;
    return this;
  }

  /**
   * Get licenseType
   * @return licenseType
  */
  @Schema(name = "licenseType", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("licenseType")
  public String getLicenseType() {
    return licenseType;
  }

  public void setLicenseType(String licenseType) {
    this.licenseType = licenseType;
  }

  public License company(String company) {
    this.company = company;
    return this;
  }

  /**
   * Get company
   * @return company
  */
  @Schema(name = "company", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("company")
  public String getCompany() {
    return company;
  }

  public void setCompany(String company) {
    this.company = company;
  }

  public License expirationDate(OffsetDateTime expirationDate) {
    this.expirationDate = expirationDate;
    return this;
  }

  /**
   * Get expirationDate
   * @return expirationDate
  */
  @Schema(name = "expirationDate", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("expirationDate")
  public OffsetDateTime getExpirationDate() {
    return expirationDate;
  }

  public void setExpirationDate(OffsetDateTime expirationDate) {
    this.expirationDate = expirationDate;
  }

  /**
   * The list reference is stored as given, so the caller and this license share one list.
   */
  public License products(List<LicenseProduct> products) {
    this.products = products;
    return this;
  }

  /**
   * The ArrayList is created lazily, so the first product can be added to an unset list. Later
   * calls append products in the order of the calls.
   */
  public License addProductsItem(LicenseProduct productsItem) {
    if (this.products == null) {
      this.products = new ArrayList<>();
    }
    this.products.add(productsItem);
    return this;
  }

  /**
   * Get products
   * @return products
  */
  @Valid 
  @Schema(name = "products", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("products")
  public List<LicenseProduct> getProducts() {
    return products;
  }

  public void setProducts(List<LicenseProduct> products) {
    this.products = products;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Because of the getClass check, an instance of a subclass never equals a License.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    License license = (License) o;
    // Product lists are compared element by element through LicenseProduct.equals. Two lists match
    // only when they hold equal products in the same order.
    return Objects.equals(this.atSelf, license.atSelf) &&
        Objects.equals(this.atType, license.atType) &&
        Objects.equals(this.licenseNumber, license.licenseNumber) &&
        Objects.equals(this.licenseType, license.licenseType) &&
        Objects.equals(this.company, license.company) &&
        Objects.equals(this.expirationDate, license.expirationDate) &&
        Objects.equals(this.products, license.products);
  }

  @Override
  public int hashCode() {
    // The hash covers the products list. Adding a product after the license is stored in a
    // hash-based collection changes its hash.
    return Objects.hash(atSelf, atType, licenseNumber, licenseType, company, expirationDate, products);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class License {\n");
    sb.append("    atSelf: ").append(toIndentedString(atSelf)).append("\n");
    sb.append("    atType: ").append(toIndentedString(atType)).append("\n");
    sb.append("    licenseNumber: ").append(toIndentedString(licenseNumber)).append("\n");
    sb.append("    licenseType: ").append(toIndentedString(licenseType)).append("\n");
    sb.append("    company: ").append(toIndentedString(company)).append("\n");
    sb.append("    expirationDate: ").append(toIndentedString(expirationDate)).append("\n");
    // Worked example: a list with one product whose productInfo is a prints as [class
    // LicenseProduct {\n    productInfo: a\n}]. toIndentedString turns that into [class
    // LicenseProduct {\n        productInfo: a\n    }], so the product nests one level deeper than
    // the license's own fields.
    sb.append("    products: ").append(toIndentedString(products)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // Null fields are printed as the text null rather than left out of the output.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
