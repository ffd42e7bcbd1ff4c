/*
 * Stores server licenses in the database and keeps a parsed copy in memory, keyed by database id.
 * init rebuilds that map from PersistenceService, parsing each stored license text and tagging it
 * with the "DATABASE" location and its id. Entries that fail to parse are logged and left out.
 * storeLicense and removeLicense write to the database and then call init, so the map matches the
 * database after every change made through this class.
 */
package com.tordarel.server.license;

import com.tordarel.license.AbstractLicenseSource;
import com.tordarel.license.CloverLicense;
import com.tordarel.license.LicenseParser;
import com.tordarel.license.LicenseSource;
import com.tordarel.license.LicenseStorage;
import com.tordarel.license.api.ActivationMarkIssueType;
import com.tordarel.license.descriptor.LicenseDescriptor;
import com.tordarel.server.dao.PersistenceService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Database license source and storage for TordaRel server licenses
 */
public class DatabaseLicenseStorage extends AbstractLicenseSource implements LicenseStorage {

	private static final Logger log = Logger.getLogger(DatabaseLicenseStorage.class);

	private PersistenceService persistenceService;
	
	/**
	 * Replaced in full by each init, so reads reflect the database only as of the last reload.
	 */
	private Map<Long, CloverLicense> licenses = new HashMap<>();
	
	public DatabaseLicenseStorage(PersistenceService theService) {
		persistenceService = theService;
		init();
	}
	
	public String getDescription() {
		return "DATABASE";
	}

	public boolean isLicenseStorage() {
		return true;
	}

	/**
	 * A license matches only if its id equals the argument and its license number equals the
	 * organization string. The delete uses an entity carrying only the id. Returns the descriptor
	 * of the match, or null when nothing matches, and reloads the map either way.
	 */
	public LicenseDescriptor removeLicense(String organization, long id) {
		LicenseDescriptor ret = null;
		for (Map.Entry<Long, CloverLicense> desc : licenses.entrySet()) {
			if ((desc.getKey() == id) && desc.getValue().getLicenseNo().equals(organization)) {
				com.tordarel.server.persistent.CloverLicense removedLicense =
						new com.tordarel.server.persistent.CloverLicense();
				removedLicense.setId(desc.getKey());
				persistenceService.deleteCloverLicense(removedLicense);
				ret = desc.getValue().createLicenseDescriptor();
			}
		}
		init();
		return ret;
	}

	/**
	 * The key is parsed before anything is deleted, so a malformed key throws and existing
	 * licenses stay intact even with removeAllLicenses. The returned object is parsed directly
	 * from the key and lacks the location and id that init assigns.
	 */
	public CloverLicense storeLicense(LicenseDescriptor licenseDescriptor, boolean removeAllLicenses) throws IOException, ParseException {
		com.tordarel.server.persistent.CloverLicense newLicense = new com.tordarel.server.persistent.CloverLicense();
		newLicense.setId(0L);
		newLicense.setLicenseData(licenseDescriptor.getLicenseKey());
		newLicense.setUpdateTime(new Date());
		CloverLicense newLicenseRepr = LicenseParser.parseLicense(
				new ByteArrayInputStream(newLicense.getLicenseData().getBytes()));
		if (removeAllLicenses) {
			persistenceService.deleteAllCloverLicenses();
		}
		persistenceService.addCloverLicense(newLicense);
		init();
		return newLicenseRepr;
	}
	
	public boolean canStoreLicense(String organizationName) {
		return true;
	}
	
	/**
	 * True only for ids loaded by the last init; a license that failed to parse cannot be removed
	 * through here.
	 */
	public boolean canRemoveLicense(long id) {
		if (licenses.containsKey(id)) { return true; }
		return false;
	}

	public ActivationMarkIssueType getActivationMarkIssue(String organizationName) {
		return null;
	}
	
	@Override
	public List<CloverLicense> getAllCloverLicenses() {
		List<CloverLicense> list = new ArrayList<CloverLicense>();
		for (Map.Entry<Long, CloverLicense> desc : this.licenses.entrySet()) {
			list.add(desc.getValue());
		}
		// The list is a fresh copy wrapped read-only, so later reloads do not change a list
		// already returned.
		return Collections.unmodifiableList(list);
	}

	public LicenseSource getLicenseSource() {
		return this;
	}
	
	/**
	 * Clearing first means licenses deleted from the database vanish from the map as well.
	 */
	private void init() {
		licenses.clear();
		for (com.tordarel.server.persistent.CloverLicense license : persistenceService.getAllLicenses()) {
			try {
				CloverLicense parsed = LicenseParser.parseLicense(
						new ByteArrayInputStream(license.getLicenseData().getBytes()));
				parsed.setLocation(getDescription());
				parsed.setId(license.getId());
				licenses.put(license.getId(), parsed);
			} catch (IOException | ParseException e) {
				log.error("Invalid license found in database", e);
			}
		}
	}
	
}
