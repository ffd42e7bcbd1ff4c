/*
 * Stand-in for the maker's licence library: LicenseManager, the process-wide register of licence
 * sources and of the licence storage, answering what the loaded licences grant. Only valid
 * licences (signature verified, within their dates; see LicenseDescriptor.isValid) grant
 * anything; since this stand-in trusts no signing key, none does, and every question about a
 * grant is answered as for an unlicensed installation.
 */
package com.tordarel.license;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.tordarel.license.api.LicenseType;
import com.tordarel.license.descriptor.LicenseDescriptor;

public final class LicenseManager {

	private static final LicenseManager INSTANCE = new LicenseManager();

	private final List<LicenseSource> sources = new ArrayList<>();
	private LicenseStorage storage;

	private LicenseManager() {
	}

	public static LicenseManager getInstance() {
		return INSTANCE;
	}

	/** Forgets all sources and the storage. */
	public synchronized void reinit() {
		sources.clear();
		storage = null;
	}

	public synchronized void setLicenseStorage(LicenseStorage storage) {
		this.storage = storage;
	}

	public synchronized void addLicenseSource(LicenseSource source) {
		if (source != null && !sources.contains(source)) {
			sources.add(source);
		}
	}

	/** @return descriptors of all licences of all sources */
	public synchronized List<LicenseDescriptor> getAllLicenseDescriptors() {
		List<LicenseDescriptor> result = new ArrayList<>();
		for (LicenseSource source : sources) {
			for (CloverLicense license : source.getAllCloverLicenses()) {
				result.add(license.createLicenseDescriptor());
			}
		}
		return result;
	}

	/** @return one descriptor per licence number (the first found), in source order */
	public synchronized List<LicenseDescriptor> getUniqueLicenseDescriptors() {
		Map<String, LicenseDescriptor> unique = new LinkedHashMap<>();
		for (LicenseDescriptor d : getAllLicenseDescriptors()) {
			unique.putIfAbsent(d.getLicenseNo(), d);
		}
		return new ArrayList<>(unique.values());
	}

	/** @return descriptors of the stored licences (a new, modifiable list) */
	public synchronized List<LicenseDescriptor> getAllStoredLicenseDescritors() {
		List<LicenseDescriptor> result = new ArrayList<>();
		if (storage != null && storage.getLicenseSource() != null) {
			for (CloverLicense license : storage.getLicenseSource().getAllCloverLicenses()) {
				result.add(license.createLicenseDescriptor());
			}
		}
		return result;
	}

	/** @return the licence with the storage id, or null */
	public synchronized LicenseDescriptor getLicenseDescriptor(long licenseId) {
		for (LicenseDescriptor d : getAllLicenseDescriptors()) {
			if (d.getId() == licenseId) {
				return d;
			}
		}
		return null;
	}

	/**
	 * @param allowOldLicense true to accept a valid licence of the product in another version
	 * @return the valid licence for the product that lasts longest, or null
	 */
	public synchronized LicenseDescriptor getValidCloverProductLicense(CloverProduct product, boolean allowOldLicense) {
		if (product == null) {
			return null;
		}
		LicenseDescriptor best = null;
		for (LicenseDescriptor d : getUniqueLicenseDescriptors()) {
			if (!d.isValid()) {
				continue;
			}
			if (!(d.isVersionCompatible(product) || (allowOldLicense && d.coversProduct(product)))) {
				continue;
			}
			if (best == null || lastsLonger(d, best)) {
				best = d;
			}
		}
		return best;
	}

	private static boolean lastsLonger(LicenseDescriptor a, LicenseDescriptor b) {
		if (b.getExpirationDate() == null) {
			return false;
		}
		return a.getExpirationDate() == null || a.getExpirationDate().after(b.getExpirationDate());
	}

	private List<LicenseDescriptor> validLicenses(CloverProduct product) {
		List<LicenseDescriptor> result = new ArrayList<>();
		for (LicenseDescriptor d : getUniqueLicenseDescriptors()) {
			if (d.isValid() && d.isVersionCompatible(product)) {
				result.add(d);
			}
		}
		return result;
	}

	/** @return true when some valid licence is loaded */
	public synchronized boolean isLicenseLoaded() {
		for (LicenseDescriptor d : getUniqueLicenseDescriptors()) {
			if (d.isValid()) {
				return true;
			}
		}
		return false;
	}

	/** @return true when no valid licence covers the product now */
	public synchronized boolean isExpired(CloverProduct product) {
		return getValidCloverProductLicense(product, false) == null;
	}

	public synchronized boolean isNonProduction(CloverProduct product) {
		return hasType(product, LicenseType.NON_PRODUCTION);
	}

	public synchronized boolean isCommercial(CloverProduct product) {
		return hasType(product, LicenseType.COMMERCIAL);
	}

	public synchronized boolean isEvaluation(CloverProduct product) {
		LicenseDescriptor d = getValidCloverProductLicense(product, false);
		return d != null && d.getLicenseType() == LicenseType.EVALUATION;
	}

	private boolean hasType(CloverProduct product, LicenseType type) {
		for (LicenseDescriptor d : validLicenses(product)) {
			if (d.getLicenseType() == type) {
				return true;
			}
		}
		return false;
	}

	/** @return true when a valid licence for the product has the feature set to "true" */
	public synchronized boolean isFeatureLicensed(CloverProduct product, String feature) {
		for (LicenseDescriptor d : validLicenses(product)) {
			if (Boolean.parseBoolean(d.getFeatures().get(feature))) {
				return true;
			}
		}
		return false;
	}

	/** @return the comma separated values of the feature in the valid licences, empty when none */
	public synchronized String[] getLicensedValue(CloverProduct product, String feature) {
		List<String> values = new ArrayList<>();
		for (LicenseDescriptor d : validLicenses(product)) {
			String v = d.getFeatures().get(feature);
			if (v != null) {
				for (String part : v.split(",")) {
					values.add(part.trim());
				}
			}
		}
		return values.toArray(new String[0]);
	}

	/**
	 * @return the highest number the valid licences grant for the feature, -1 when no valid
	 *         licence grants one
	 */
	public synchronized int getLicensedValueCount(CloverProduct product, String feature) {
		int max = -1;
		for (LicenseDescriptor d : validLicenses(product)) {
			String v = d.getFeatures().get(feature);
			if (v != null) {
				try {
					max = Math.max(max, Integer.parseInt(v.trim()));
				} catch (NumberFormatException e) {
					// not a count
				}
			}
		}
		return max;
	}

	/** @return the features written in the licence with the id (valid or not), empty when none */
	public synchronized Map<String, String> getLicenseDetail(CloverProduct product, long licenseId) {
		LicenseDescriptor d = getLicenseDescriptor(licenseId);
		return d == null ? Collections.emptyMap() : new LinkedHashMap<>(d.getFeatures());
	}

	public synchronized boolean canRemoveLicense(long licenseId) {
		return storage != null && storage.canRemoveLicense(licenseId);
	}

	public synchronized boolean isLicenseActive(long licenseId) {
		LicenseDescriptor d = getLicenseDescriptor(licenseId);
		return d != null && d.isValid();
	}

	public synchronized boolean isLicenseActiveInFuture(long licenseId) {
		LicenseDescriptor d = getLicenseDescriptor(licenseId);
		return d != null && d.isActiveInFuture();
	}

	/** @return true when another loaded licence has the same number */
	public synchronized boolean isLicenseDuplicate(long licenseId) {
		LicenseDescriptor d = getLicenseDescriptor(licenseId);
		if (d == null) {
			return false;
		}
		for (LicenseDescriptor other : getAllLicenseDescriptors()) {
			if (other.getId() != licenseId && other.getLicenseNo().equals(d.getLicenseNo())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Stores the licence in the licence storage.
	 *
	 * @return the stored licence
	 */
	public synchronized LicenseDescriptor storeLicense(LicenseDescriptor licenseDescriptor, boolean removeAllLicenses)
			throws IOException, ParseException {
		if (storage == null) {
			throw new IOException("No licence storage");
		}
		if (!storage.canStoreLicense(licenseDescriptor.getCompany())) {
			throw new IOException("The licence storage refuses licence " + licenseDescriptor.getLicenseNo());
		}
		return storage.storeLicense(licenseDescriptor, removeAllLicenses).createLicenseDescriptor();
	}

	/** @return the removed licence, null when none matched */
	public synchronized LicenseDescriptor removeLicense(String licenseNo, long licenseId) {
		if (storage == null) {
			return null;
		}
		return storage.removeLicense(licenseNo, licenseId);
	}
}
