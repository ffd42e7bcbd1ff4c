/*
 * Stand-in for the maker's licence library: SingleLicenseSource, one licence read from a stream
 * (e.g. a licence file), parsed when the source is made.
 */
package com.tordarel.license.source;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Collections;
import java.util.List;

import com.tordarel.license.AbstractLicenseSource;
import com.tordarel.license.CloverLicense;
import com.tordarel.license.LicenseParser;

public class SingleLicenseSource extends AbstractLicenseSource {

	private final String name;
	private final CloverLicense license;

	/**
	 * @param name where the licence comes from (e.g. the file name)
	 */
	public SingleLicenseSource(InputStream in, String name) throws IOException, ParseException {
		this.name = name;
		this.license = LicenseParser.parseLicense(in);
		this.license.setLocation(name);
	}

	@Override
	public List<CloverLicense> getAllCloverLicenses() {
		return Collections.singletonList(license);
	}

	@Override
	public String getDescription() {
		return name;
	}
}
