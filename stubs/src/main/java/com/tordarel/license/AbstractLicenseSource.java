/*
 * Stand-in for the maker's licence library: AbstractLicenseSource, the common part of licence
 * sources (a read-only source described by its class name unless it says otherwise).
 */
package com.tordarel.license;

public abstract class AbstractLicenseSource implements LicenseSource {

	@Override
	public String getDescription() {
		return getClass().getSimpleName();
	}

	@Override
	public boolean isLicenseStorage() {
		return false;
	}

	@Override
	public String toString() {
		return getDescription() + " (" + getAllCloverLicenses().size() + " licences)";
	}
}
