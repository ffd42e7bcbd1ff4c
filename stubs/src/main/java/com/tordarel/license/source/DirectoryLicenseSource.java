/*
 * Stand-in for the maker's licence library: DirectoryLicenseSource, the licences of all regular
 * files in a directory, read anew on each call; files that do not parse are logged and skipped.
 */
package com.tordarel.license.source;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

import com.tordarel.license.AbstractLicenseSource;
import com.tordarel.license.CloverLicense;
import com.tordarel.license.LicenseParser;

public class DirectoryLicenseSource extends AbstractLicenseSource {

	private static final Logger log = Logger.getLogger(DirectoryLicenseSource.class);

	private final File directory;

	public DirectoryLicenseSource(String directoryPath) {
		this.directory = new File(directoryPath);
	}

	@Override
	public List<CloverLicense> getAllCloverLicenses() {
		List<CloverLicense> result = new ArrayList<>();
		File[] files = directory.listFiles(File::isFile);
		if (files == null) {
			return result;
		}
		Arrays.sort(files);
		for (File file : files) {
			try (InputStream in = new FileInputStream(file)) {
				CloverLicense license = LicenseParser.parseLicense(in);
				license.setLocation(file.getAbsolutePath());
				result.add(license);
			} catch (IOException | ParseException e) {
				log.warn("Skipping " + file + ", not a licence: " + e.getMessage());
			}
		}
		return result;
	}

	@Override
	public String getDescription() {
		return directory.getAbsolutePath();
	}
}
