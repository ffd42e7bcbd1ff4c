/*
 * Stand-in for the maker's licence library: one parsed licence with the place it was loaded from
 * and, for stored licences, its storage id.
 */
package com.tordarel.license;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.tordarel.license.api.LicenseType;
import com.tordarel.license.descriptor.LicenseDescriptor;

public class CloverLicense {

	private long id = -1;
	private String location;
	private final String licenseNo;
	private final String company;
	private final LicenseType licenseType;
	private final Date validFrom;
	private final Date validTo;
	private final List<CloverProduct> products;
	private final Map<String, String> features;
	private final String licenseKey;
	private final String signedContent;
	private final byte[] signature;

	CloverLicense(String licenseNo, String company, LicenseType licenseType, Date validFrom, Date validTo,
			List<CloverProduct> products, Map<String, String> features, String licenseKey, String signedContent,
			byte[] signature) {
		this.licenseNo = licenseNo;
		this.company = company;
		this.licenseType = licenseType;
		this.validFrom = validFrom;
		this.validTo = validTo;
		this.products = new ArrayList<>(products);
		this.features = new LinkedHashMap<>(features);
		this.licenseKey = licenseKey;
		this.signedContent = signedContent;
		this.signature = signature;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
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

	public String getLicenseKey() {
		return licenseKey;
	}

	/** @return true when the licence's signature verifies against a trusted key */
	public boolean isSignatureValid() {
		return LicenseVerifier.verify(signedContent, signature);
	}

	public LicenseDescriptor createLicenseDescriptor() {
		return new LicenseDescriptor(id, location, licenseNo, company, licenseType, validFrom, validTo, products,
				features, licenseKey, isSignatureValid());
	}

	@Override
	public String toString() {
		return "License " + licenseNo + " from " + location;
	}
}
