/*
 * Stand-in for the maker's licence library: LicenseSource, a place licences are read from.
 */
package com.tordarel.license;

import java.util.List;

public interface LicenseSource {

	/** @return the licences of this source that parsed */
	List<CloverLicense> getAllCloverLicenses();

	/** @return a text naming the source, shown as the licences' location */
	String getDescription();

	/** @return true when the source can also store and remove licences */
	boolean isLicenseStorage();
}
