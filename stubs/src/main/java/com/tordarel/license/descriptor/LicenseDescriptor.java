/*
 * Stand-in for the maker's licence library: LicenseDescriptor, a read-only, serializable view of
 * one parsed licence (who, what products, which features, from when to when, where it came from)
 * and whether it is valid. A licence is valid only when its signature verifies (see
 * LicenseVerifier, which trusts no key in this stand-in) and it is within its dates.
 */
package com.tordarel.license.descriptor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import com.tordarel.license.CloverProduct;
import com.tordarel.license.api.LicenseType;

public class LicenseDescriptor implements Serializable, Comparable<LicenseDescriptor> {

	private static final long serialVersionUID = 1L;

	private final long id;
	private final String location;
	private final String licenseNo;
	private final String company;
	private final LicenseType licenseType;
	private final Date validFrom;
	private final Date expirationDate;
	private final List<CloverProduct> products;
	private final Map<String, String> features;
	private final String licenseKey;
	private final boolean signatureValid;

	public LicenseDescriptor(long id, String location, String licenseNo, String company, LicenseType licenseType,
			Date validFrom, Date expirationDate, List<CloverProduct> products, Map<String, String> features,
			String licenseKey, boolean signatureValid) {
		this.id = id;
		this.location = location;
		this.licenseNo = licenseNo;
		this.company = company;
		this.licenseType = licenseType;
		this.validFrom = validFrom == null ? null : new Date(validFrom.getTime());
		this.expirationDate = expirationDate == null ? null : new Date(expirationDate.getTime());
		this.products = Collections.unmodifiableList(new ArrayList<>(products));
		this.features = Collections.unmodifiableMap(new LinkedHashMap<>(features));
		this.licenseKey = licenseKey;
		this.signatureValid = signatureValid;
	}

	public long getId() {
		return id;
	}

	/** @return where the licence was loaded from (file, directory, "DATABASE") */
	public String getLocation() {
		return location;
	}

	public String getLicenseNo() {
		return licenseNo;
	}

	public String getCompany() {
		return company;
	}

	public LicenseType getLicenseType() {
		return licenseType;
	}

	public Date getValidFrom() {
		return validFrom == null ? null : new Date(validFrom.getTime());
	}

	/** @return the end of validity, null for none */
	public Date getExpirationDate() {
		return expirationDate == null ? null : new Date(expirationDate.getTime());
	}

	public List<CloverProduct> getProducts() {
		return products;
	}

	/** @return the licensed product of the id, or null */
	public CloverProduct getProduct(String productId) {
		for (CloverProduct p : products) {
			if (Objects.equals(p.getProductId(), productId)) {
				return p;
			}
		}
		return null;
	}

	public String getProductsAsString() {
		return products.stream().map(CloverProduct::getProductInfo).collect(Collectors.joining(", "));
	}

	/** @return licensed features and values, keyed by feature name */
	public Map<String, String> getFeatures() {
		return features;
	}

	/** @return the licence text as it was parsed */
	public String getLicenseKey() {
		return licenseKey;
	}

	public boolean isSignatureValid() {
		return signatureValid;
	}

	public boolean isExpired() {
		return expirationDate != null && expirationDate.getTime() < System.currentTimeMillis();
	}

	public boolean isActiveInFuture() {
		return validFrom != null && validFrom.getTime() > System.currentTimeMillis();
	}

	/** @return true when the signature verifies and today lies within the licence's dates */
	public boolean isValid() {
		return signatureValid && !isExpired() && !isActiveInFuture();
	}

	/** @return true when a licensed product is compatible with the given (running) product */
	public boolean isVersionCompatible(CloverProduct product) {
		if (product == null) {
			return false;
		}
		for (CloverProduct p : products) {
			if (product.isCompatible(p)) {
				return true;
			}
		}
		return false;
	}

	/** @return true when a licensed product is the given one in any version */
	public boolean coversProduct(CloverProduct product) {
		for (CloverProduct p : products) {
			if (p.isSameProduct(product)) {
				return true;
			}
		}
		return false;
	}

	/** By licence number, then expiration (no expiration last), then id. */
	@Override
	public int compareTo(LicenseDescriptor o) {
		int c = Objects.compare(licenseNo, o.licenseNo, (a, b) -> a == null ? (b == null ? 0 : -1) : b == null ? 1 : a.compareTo(b));
		if (c != 0) {
			return c;
		}
		long e1 = expirationDate == null ? Long.MAX_VALUE : expirationDate.getTime();
		long e2 = o.expirationDate == null ? Long.MAX_VALUE : o.expirationDate.getTime();
		c = Long.compare(e1, e2);
		return c != 0 ? c : Long.compare(id, o.id);
	}

	@Override
	public String toString() {
		return "License " + licenseNo + " (" + licenseType + ", " + company + ") for " + getProductsAsString()
				+ (expirationDate != null ? ", expires " + expirationDate : "") + (isValid() ? "" : ", not valid");
	}
}
