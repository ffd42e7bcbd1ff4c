package com.tordarel.server.dao;

import com.tordarel.server.persistent.CloverLicense;

import java.util.List;

/**
 * DAO of the licences stored in the database.
 */
public class CloverLicenseDao extends AbstractDao<CloverLicense> {

	/**
	 * @return all stored licences, the latest updated first
	 */
	public List<CloverLicense> getAllLicenses() {
		// id DESC breaks ties between equal update times, so the order is stable.
		return list("SELECT l FROM CloverLicense l ORDER BY l.updateTime DESC, l.id DESC", null, -1, -1);
	}

	/**
	 * Removes all stored licences.
	 * @return the number of removed licences
	 */
	public int deleteAll() {
		// A bulk JPQL delete bypasses the persistence context, so licences already loaded stay
		// managed in memory.
		return execute("DELETE FROM CloverLicense", null);
	}
}
