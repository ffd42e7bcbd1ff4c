/*
 * Stand-in for the maker's licence library: LicenseStorage, a licence source that can also store
 * and remove licences.
 */
package com.tordarel.license;

import java.io.IOException;
import java.text.ParseException;

import com.tordarel.license.api.ActivationMarkIssueType;
import com.tordarel.license.descriptor.LicenseDescriptor;

public interface LicenseStorage {

	/**
	 * @param removeAllLicenses true to drop all stored licences first
	 * @return the stored licence as parsed
	 */
	CloverLicense storeLicense(LicenseDescriptor licenseDescriptor, boolean removeAllLicenses) throws IOException, ParseException;

	/** @return the removed licence, null when no licence had this number and id */
	LicenseDescriptor removeLicense(String licenseNo, long id);

	boolean canStoreLicense(String organizationName);

	boolean canRemoveLicense(long id);

	/** @return the problem with the storage's activation mark, null for none */
	ActivationMarkIssueType getActivationMarkIssue(String organizationName);

	/** @return the storage seen as a source of licences */
	LicenseSource getLicenseSource();
}
