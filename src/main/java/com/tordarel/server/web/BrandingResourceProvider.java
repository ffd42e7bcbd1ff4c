/*
 * Serves entries of a branding JAR (zip) file as in-memory resources, optionally cached. A blank
 * file path in the constructor disables branding, after which getBrandingResource returns null for
 * every path. Otherwise each lookup checks the cache first. On a miss it opens the zip, copies the
 * matching entry into a BrandingResource and closes the file again; only found entries are cached.
 */
package com.tordarel.server.web;

import com.tordarel.server.facade.api.exceptions.CloverServerException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.collections4.map.AbstractReferenceMap;
import org.apache.commons.collections4.map.ReferenceMap;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.jetel.util.string.UnicodeBlanks;

/**
 * Provides access to branding resources stored in a branding JAR file.
 */
public class BrandingResourceProvider {

	private static final Logger LOG = Logger.getLogger(BrandingResourceProvider.class);

	/**
	 * Holds information about a resource.
	 */
	public static class BrandingResource {
		private final String name;
		private final long size;
		private final long lastModified;
		private final byte[] content;

		/**
		 * Copies the whole entry into memory, so the resource stays usable after the zip file is
		 * closed.
		 */
		public BrandingResource(final ZipFile srcZipFile, final ZipEntry zipEntry) throws IOException {
			name = zipEntry.getName();
			size = zipEntry.getSize();
			lastModified = zipEntry.getLastModifiedTime().toMillis();
			try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				InputStream inputStream = srcZipFile.getInputStream(zipEntry)) {
				IOUtils.copy(inputStream, outputStream);
				content = outputStream.toByteArray();
			}
		}

		/**
		 * Each call returns a new stream over the same bytes, so the resource can be read any
		 * number of times, also from several threads.
		 */
		public InputStream getInputStream() throws IOException {
			return new ByteArrayInputStream(content);
		}

		public long getLastModified() {
			return lastModified;
		}

		/**
		 * @return zip entry size; returns -1 if size is unknown.
		 */
		public long getSize() {
			return size;
		}

		public String getName() {
			return name;
		}

	}

	/**
	 * Keys and values are soft references, so the garbage collector may drop entries under memory
	 * pressure; a dropped entry just reads as a miss and is loaded again. The synchronized wrapper
	 * serializes single get and put calls across threads.
	 */
	private final Map<String, BrandingResource> cache = Collections.synchronizedMap(new ReferenceMap<>(AbstractReferenceMap.ReferenceStrength.SOFT, AbstractReferenceMap.ReferenceStrength.SOFT));
	private final String brandingFilePath;
	private final boolean cacheEnabled;

	public BrandingResourceProvider(final String brandingFilePath, final boolean cacheEnabled) {
		// A blank path leaves brandingFilePath null, which isBrandingEnabled reads as branding
		// off; a given path is trimmed.
		if (!UnicodeBlanks.isBlank(brandingFilePath)) {
			this.brandingFilePath = brandingFilePath.trim();
		} else {
			this.brandingFilePath = null;
		}
		this.cacheEnabled = cacheEnabled;
	}

	/**
	 * Fails at once with CloverServerException when branding is on but the file cannot be read;
	 * with branding off it does nothing.
	 */
	public void init() {
		if (isBrandingEnabled()) {
			LOG.info(String.format("Webapps branding enabled, branding file path: %s", brandingFilePath));
			if(!isFileReadable(brandingFilePath)) {
				throw new CloverServerException("Cannot read Webapps branding file " + brandingFilePath);
			}
		}
	}

	/**
	 * @return whether branding is enabled
	 */
	public boolean isBrandingEnabled() {
		return brandingFilePath != null;
	}

	/**
	 * Returns the resource stored under the given path in the branding file,
	 * taken from the cache if caching is enabled.
	 *
	 * @param brandingResPath path of the entry within the branding file
	 * @return resource or <code>null</code>
	 */
	public BrandingResourceProvider.BrandingResource getBrandingResource(final String brandingResPath) throws IOException {
		if (!isBrandingEnabled()) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Webapps branding file is not set, branding is disabled");
			}
			return null;
		}

		BrandingResource resource = null;
		// With caching off, every call reopens the zip.
		if (cacheEnabled) {
			resource = cache.get(brandingResPath);
		}
		if (resource == null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Resource not found in the cache");
			}
			resource = loadResource(brandingResPath);
			// Absent entries are not cached, so a path missing from the file costs a zip open on
			// every request.
			if (cacheEnabled && resource != null) {
				cache.put(brandingResPath, resource);
			}
		}
		return resource;
	}

	private BrandingResourceProvider.BrandingResource loadResource(final String path) throws IOException {
		BrandingResourceProvider.BrandingResource resource = null;
		// Readability is checked on every load, not only in init, so a file that becomes
		// unreadable later gives a CloverServerException here.
		if (!isFileReadable(brandingFilePath)) {
			throw new CloverServerException("Cannot read Webapps branding file " + brandingFilePath);
		}
		try (final ZipFile srcZipFile = openZipFile(brandingFilePath)) {
			final ZipEntry zipEntry = findZipEntry(path, srcZipFile);
			if (zipEntry != null) {
				resource = new BrandingResource(srcZipFile, zipEntry);
			}
		}
		return resource;
	}

	/**
	 * The caller owns the returned ZipFile and must close it; loadResource does so with
	 * try-with-resources.
	 */
	@SuppressWarnings({ "PMD.CloseResource", "squid:S2095" })
	protected ZipFile openZipFile(final String path) throws IOException {
		return new ZipFile(path);
	}

	private ZipEntry findZipEntry(final String path, final ZipFile zipFile) {
		final ZipEntry entry = zipFile.getEntry(path);
		if (entry == null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Resource not found within Webapps branding jar: %s!%s", brandingFilePath, path));
			}
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Resource found: " + entry.getName());
			}
		}
		return entry;
	}

	protected boolean isFileReadable(final String filePath) {
		return Files.isReadable(Paths.get(filePath));
	}
}
