/*
 * Finds lookup tables as files in the "lookup" folder of the sandbox named by the
 * datamanager.lookup.home property, and hands their loading to ReferenceDataManagerCache. A
 * lookup's name is its file's base name, so "lookup/countries.csv" is called "countries". Listing
 * names tolerates a missing sandbox and returns nothing. Fetching one lookup's data fails if the
 * sandbox is missing or no file matches. All three collaborators arrive through setters and must
 * be set before any lookup call.
 */
package com.tordarel.server.datamanager;

import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.exceptions.SandboxItemNotFoundException;
import com.tordarel.server.facade.api.resp.SandboxItem;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.sandbox.SandboxManager;
import com.tordarel.server.security.SystemUsers;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Resource;

import org.apache.commons.io.FilenameUtils;
import org.jetel.util.string.StringUtils;

/**
 * Loads lookup tables from data manager
 */
public class ReferenceDataLookupService {

	private static final String LOOKUP_HOME_PROPERTY = "datamanager.lookup.home";
	
	private ReferenceDataManagerCache referenceDataManagerCache;
	private SandboxManager localSandboxManager;
	private ServerConfiguration configuration;
	
	public static String getLookupName(SandboxItem sandboxItem) {
		return FilenameUtils.getBaseName(sandboxItem.getSandboxRelativePath());
	}
	
	/**
	 * With failIfMissing false, a missing sandbox yields an empty array, so a plain listing shows
	 * no lookups instead of an error.
	 */
	private SandboxItem[] getLookupItems(boolean failIfMissing) {
		String lookupSandboxCode = configuration.getProperty(LOOKUP_HOME_PROPERTY);
		Sandbox lookupSandbox = localSandboxManager.getCachedSandboxByCode(lookupSandboxCode);
		if (lookupSandbox == null) {
			// the lookup sandbox does not exist
			if (failIfMissing) {
				throw new CloverServerException("Sandbox " + StringUtils.apostrophe(lookupSandboxCode) + " defined by property datamanager.lookup.home does not exist");
			} else {
				return new SandboxItem[0];
			}
		}
		// all items of the lookup folder are considered to be lookups
		return localSandboxManager.getFolderContent(SystemUsers.SYSTEM_USER, lookupSandbox, "lookup", false, null);
	}
	
	/**
	 * Names are sorted and duplicates are kept, so two files that differ only in extension both
	 * appear under one name.
	 */
	public List<String> getLookupNames() {
		return Stream.of(getLookupItems(false))
				.map(item -> getLookupName(item))
				.sorted()
				.collect(Collectors.toList());
	}
	
	public ReferenceDataManagerCache.LookupTable getLookupData(String lookupName) {
		SandboxItem lookupItem = null;
		// the first lookup file with the given name is used
		for (SandboxItem item : getLookupItems(true)) {
			if (getLookupName(item).equals(lookupName)) {
				lookupItem = item;
				break;
			}
		}
		if (lookupItem == null) {
			throw new SandboxItemNotFoundException("Lookup for name " + StringUtils.apostrophe(lookupName) + " not found");
		}
		// The cache keys on the lookup name, so an already cached table is returned even if a
		// different file with that name is now first.
		return referenceDataManagerCache.loadLookup(lookupItem);
	}
	
	public void invalidateCache() {
		referenceDataManagerCache.clearCache(true);
	}
	
	@Resource
	public void setReferenceDataManagerCache(ReferenceDataManagerCache referenceDataManagerCache) {
		this.referenceDataManagerCache = referenceDataManagerCache;
	}

	@Resource
	public void setLocalSandboxManager(SandboxManager localSandboxManager) {
		this.localSandboxManager = localSandboxManager;
	}

	@Resource
	public void setConfiguration(ServerConfiguration configuration) {
		this.configuration = configuration;
	}
	
}
