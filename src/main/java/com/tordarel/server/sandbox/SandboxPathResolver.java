package com.tordarel.server.sandbox;

import com.tordarel.server.facade.api.resp.SandboxItem;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.SandboxLocation;
import com.tordarel.server.persistent.Storage;
import com.tordarel.server.persistent.Storage.StorageType;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.jetel.util.file.FileUtils;
import org.springframework.util.StringUtils;

/**
 * Handles path of sandbox locations. 
 * Sandbox location is considered to be a relative path which starts with {@value #LOCATIONS_DIR} folder and location code,
 * e.g. <tt>_locations/pset001</tt>
 * 
 */
public final class SandboxPathResolver {
    
	public static final String LOCATIONS_DIR = "_locations";

    /**
     * Resolves path to sandbox location and returns a pair of {@link SandboxLocation} and path relative to location root.
     * If given path is not a location path, just returns given params.
     * 
     * @param storagePath
     * @return relative path to location root and resolved <code>SandboxLocation</code> or
     *         <code>storagePath.getStorage()</code> and <code>storagePath.getPath()</code>
     *         if <code>storagePath.getPath()</code> is not a location path
     * @throws IllegalArgumentException 
     *          if <code>storagePath</code> is a location path and
     *          location code is wrong (the location is not found by given code in the sandbox)
     */
    StoragePath resolveLocationPath(final StoragePath storagePath) {
		if (storagePath == null) {
			throw new IllegalArgumentException("param. storagePath can not be null");
		}
    	// Leading slashes are dropped so "/_locations/x" and "_locations/x" resolve alike.
    	String path = FileUtils.removeLeadingSlash(storagePath.getPath());
    	Storage storage = storagePath.getStorage();
		// Only sandbox storages can contain locations; any other storage type is returned
		// unchanged.
		if (storagePath.getStorage().getStorageType() == StorageType.sandbox && path.startsWith(LOCATIONS_DIR + "/")) {
    		String[] pathParts = path.split("/");
    		// Kept as a guard; "_locations/" alone splits into a single part, since split drops
    		// trailing empty strings.
    		if (pathParts.length < 2) {
    			return storagePath; // this is not a path to the location, return unchanged path
    		}
    		String locationCode = pathParts[1];
			Sandbox sandbox = (Sandbox) storage;
    		SandboxLocation location = null;
    		for (SandboxLocation each : sandbox.getLocations()) {
    	    	if (locationCode.equals(each.getCode())) {
    	    		location = each;
    	    		break;
    	    	}
    		}
    		if (location == null) {
    			throw new IllegalArgumentException(String.format("wrong path – location '%s' given by path not a location of sandbox %s", locationCode, sandbox));
    		}
    		// cut off the location path prefix from the original path
    		String relativePath = StringUtils.arrayToDelimitedString(Arrays.copyOfRange(pathParts, 2, pathParts.length), "/");
			return new StoragePath(location, relativePath);
    	} else {
    		return storagePath;
    	}
    }
    
    boolean isLocationsRoot(final StoragePath storagePath) {
		// Matches "_locations" with or without a trailing slash.
		return storagePath.getStorage().getStorageType() == StorageType.sandbox
				&& LOCATIONS_DIR.equals(FileUtils.removeTrailingSlash(storagePath.getPath()));
	}

	boolean isLocationsPath(final StoragePath storagePath) {
		// A plain prefix test, without stripping slashes, so names such as "_locationsX" also
		// match.
		return storagePath.getStorage().getStorageType() == StorageType.sandbox
				&& storagePath.getPath().startsWith(LOCATIONS_DIR);
    }

    SandboxItem createLocationsItem(Storage storage, long tabId) {
    	// The locations folder is shown as a directory named after LOCATIONS_DIR, carrying the
    	// given tab id.
    	return new SandboxItem(storage, LOCATIONS_DIR, LOCATIONS_DIR, true, 0L, tabId, 0L, true);
    }

	SandboxItem createStorageRootItem(Storage storage) {
		// A storage root has an empty path and is shown under the storage code.
		return new SandboxItem(storage, "", storage.getCode(), true, 0L, 0L, 0L, true);
	}

    SandboxItem[] getLocationItems(Sandbox sandbox) {
    	// using LinkedHashSet to preserve the order of locations and remove possible duplicates 
    	Set<SandboxItem> result = new LinkedHashSet<SandboxItem>();
    	for (SandboxLocation location : sandbox.getLocations()) {
        	result.add(new SandboxItem(sandbox, LOCATIONS_DIR + "/" + location.getCode(), location.getCode(), true, 0L, 0L, 0L, true));
    	}
    	return result.toArray(new SandboxItem[result.size()]);
    }
    
    /**
     * Codes keep the order of sandbox.getLocations(), and duplicates are kept.
     */
    List<String> getLocationCodes(Sandbox sandbox) {
    	List<String> result = new LinkedList<String>();
    	for (SandboxLocation location : sandbox.getLocations()) {
    		result.add(location.getCode());
    	}
    	return result;
    }

}
