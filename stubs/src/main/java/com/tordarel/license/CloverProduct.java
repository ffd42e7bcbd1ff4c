/*
 * Stand-in for the maker's licence library: a product (name, product id, version) that a running
 * installation is, or that a licence covers.
 */
package com.tordarel.license;

import java.io.Serializable;
import java.util.Objects;

public class CloverProduct implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String productName;
	private final String productId;
	private final ProductVersion productVersion;

	public CloverProduct(String productName, String productId, int major, int minor) {
		this.productName = productName;
		this.productId = productId;
		this.productVersion = new ProductVersion(major, minor);
	}

	public String getProductName() {
		return productName;
	}

	public String getProductId() {
		return productId;
	}

	public ProductVersion getProductVersion() {
		return productVersion;
	}

	/** @return name and version, e.g. "Product 6.4" */
	public String getProductInfo() {
		return productName + " " + productVersion;
	}

	/**
	 * @return true when the other product is the same product (id) and the version of the other,
	 *         e.g. a licensed one, is of the same major version and not older
	 */
	public boolean isCompatible(CloverProduct other) {
		return other != null && Objects.equals(productId, other.productId)
				&& other.productVersion.getMajor() == productVersion.getMajor()
				&& other.productVersion.getMinor() >= productVersion.getMinor();
	}

	/** @return true when the other is the same product (id), whatever its version */
	public boolean isSameProduct(CloverProduct other) {
		return other != null && Objects.equals(productId, other.productId);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CloverProduct)) {
			return false;
		}
		CloverProduct o = (CloverProduct) obj;
		return Objects.equals(productId, o.productId) && productVersion.equals(o.productVersion);
	}

	@Override
	public int hashCode() {
		return Objects.hash(productId, productVersion);
	}

	@Override
	public String toString() {
		return getProductInfo() + " (" + productId + ")";
	}
}
