package com.tordarel.server.wrangler;

import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.sandbox.SandboxManager;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.BiPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.jetel.wrangler.SourceCacheProvider;
import org.jetel.wrangler.job.model.source.WSource;

/**
 * <p>Cache manager for Wrangler import sources. Allows:</p>
 * <ul>
 * <li>to look up if a cache for an import source exists,</li>
 * <li>to generate a new unique cache file name for a given import source,</li>
 * <li>cleaning of the cache by file age,</li>
 * <li>cleaning of cache files related to a particular import source.</li>
 * </ul>
 * 
 * <p>The cache manager works on a single sandbox. Cache files of all
 * import sources within the sandbox are handled by the cache manager.</p>
 * 
 * <p>Cache directories are per-sandbox. Missing directories are created through {@link SandboxManager}.</p>
 */
public class SourceCacheManager implements SourceCacheProvider {

	private static final String CACHE_DIR_NAME = ".cache";

	private Path rootPath;
	private Path cachePath;
	
	public SourceCacheManager(Sandbox sandbox, SandboxManager sandboxManager) {
		this(sandbox, sandboxManager, true);
	}
	
	/**
	 * The cleaner path passes create=false, so cleaning never creates the cache directory and its
	 * methods return early when it is missing.
	 */
	private SourceCacheManager(Sandbox sandbox, SandboxManager sandboxManager, boolean create) {
		rootPath = Paths.get(sandboxManager.getStorageRootPath(sandbox));
		cachePath = Paths.get(rootPath.toString(), CACHE_DIR_NAME);
		if (create && !cacheDirExists()) {
			sandboxManager.createSandboxFolder(sandbox, CACHE_DIR_NAME, false);
		}
	}
	
	/**
	 * Generates new unique name for a cache of a given import source in a sandbox.
	 * 
	 * @param source
	 * @return relative path from sandbox root to a cache file
	 */
	@Override
	public Path newCacheFileName(WSource source) {
		// The name holds id prefix, parameters hash and record limit, e.g. "src1_h-42_r1000.data";
		// getExistingCache parses these back.
		return Paths.get(CACHE_DIR_NAME, CacheNames.buildCacheFileName(source));
	}
	
	/**
	 * Gets path to existing cache for a given import source if there is a reusable cache.
	 * <p>Acceptable cache must have same id and same parameters as the source and that source's record limit must be less then or equal to
	 * the {@code recordLimit} in the cache.
	 * <p>If there are multiple caches acceptable for the source, the newest one is used.
	 * 
	 * @param source
	 * @return path to the cache file or {@code null} if cannot be found
	 */
	@Override
	public Path getExistingCache(WSource source) {
		CacheLookup lookup = new CacheLookup(source);
		Optional<Path> cache;
		try (Stream<Path> candidates = lookup.findCandidates()) {
			cache = candidates
				// only parsed files with a sufficient record limit and matching parameters
				.filter(path -> {
					CacheFileInfo info = new CacheFileInfo(path);
					if (!info.isParsed()) {
						return false;
					}
					
					Integer records = info.getRecords();
					
					// record limit check
					if (source.getRecordLimit() == null) {
						// if source has not limit, it requires max integer records
						if (records != Integer.MAX_VALUE) {
							return false;
						}
					} else {
						// A limited source can reuse any cache holding at least as many records,
						// e.g. limit 500 accepts r1000.
						if (source.getRecordLimit() > records) {
							return false;
						}
					}
					
					if (lookup.parametersHash() != info.getHash()) {
						return false;
					}
					
					return true;
					
				})
				// get the first.
				.findFirst();
		}
		if (cache.isPresent()) {
			return rootPath.relativize(cache.get());
		} else {
			return null;
		}
	}
	
	/**
	 * Checks if cache directory exists.
	 * 
	 * @return {@code true} if the cache directory exists
	 */
	public boolean cacheDirExists() {
		return Files.isDirectory(cachePath);
	}
	
	/**
	 * Creates new cache cleaner for a sandbox. The returned cleaner can be used independently of the cache manager.
	 * 
	 * @param sandbox
	 * @param sandboxManager
	 * @return
	 */
	public static CacheCleaner cleaner(Sandbox sandbox, SandboxManager sandboxManager) {
		return new SourceCacheManager(sandbox, sandboxManager, false).newCleaner();
	}
	
	private CacheCleaner newCleaner() {
		return new CacheCleaner();
	}

	/**
	 * Can be used to clean cache by specific parameters:
	 * <ul>
	 * <li>all cache files of a particular import source,</li>
	 * <li>cache files older then given age.</li>
	 * </ul>
	 */
	public class CacheCleaner {
		
		/**
		 * Clears all cache files for a particular import source.
		 * 
		 * @param source
		 */
		public void clearCache(WSource source) {
			if (!cacheDirExists()) {
				return;
			}
			CacheLookup lookup = new CacheLookup(source);
			lookup.deleteAll();
		}

		/**
		 * Clears all cache files last modified earlier than the given age in seconds
		 * 
		 * @param maxAgeS
		 */
		public void expireOlderThan(long maxAgeS) {
			
			if (!cacheDirExists()) {
				return;
			}
			
			// Data files and numbered data files are deleted in two passes because each matches a
			// different name pattern.
			try (Stream<Path> files = findExpiredDataFiles(maxAgeS)) {
				files.forEach(SourceCacheManager.this::deleteFile);
			}
			try (Stream<Path> files = findExpiredNumberedFiles(maxAgeS)) {
				files.forEach(SourceCacheManager.this::deleteFile);
			}
		}

		private Stream<Path> findExpiredDataFiles(long maxAgeS) {
			// This is a cutoff timestamp, not an age: files modified before now minus maxAgeS
			// seconds are expired.
			long maxAgeMs = System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(maxAgeS);
			return  findFiles(cachePath, (path, attrs) -> {
				if (!CacheNames.isDataFile(path)) {
					return false;
				}
				
				return attrs.lastModifiedTime().toMillis() < maxAgeMs;
			});
		}
		
		private Stream<Path> findExpiredNumberedFiles(long maxAgeS) {
			long maxAgeMs = System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(maxAgeS);
			
			return  findFiles(cachePath, (path, attrs) -> {
				if (!CacheNames.isNumberedDataFile(path)) {
					return false;
				}
				
				return(attrs.lastModifiedTime().toMillis() < maxAgeMs);
			});

		}
	}
	
	/**
	 * Private class to find caches for a particular import source.
	 */
	private class CacheLookup {
		private WSource source;
		private String idPrefix;
		private Integer parametersHash = null;
		
		CacheLookup(WSource source) {
			this.source = source;
			this.idPrefix = CacheNames.cacheIdPrefix(source);
		}
		
		/**
		 * The source hash is computed lazily and at most once per lookup, as the filter calls it
		 * for every candidate.
		 */
		int parametersHash() {
			if (parametersHash == null) {
				parametersHash = source.parametersHash();
			}
			return parametersHash;
		}
		
		/**
		 * Find all possible cache files for the import source
		 * 
		 * @return stream of paths to cache files
		 */
		Stream<Path> findCandidates() {
			// find all matching files and sort them by the last modification date
			return listDataFiles()
				.sorted((p1, p2) -> {
					try {
						BasicFileAttributes a1 = Files.readAttributes(p1, BasicFileAttributes.class);
						// p2 is compared to p1 to get descending modification time; an attribute
						// read failure is rethrown unchecked and aborts the stream.
						return Files.readAttributes(p2, BasicFileAttributes.class).lastModifiedTime().compareTo(a1.lastModifiedTime());
					} catch (IOException e) {
						throw new UncheckedIOException(e);
					}
				});
		}
		
		/**
		 * Delete all cache files matching the lookup parameters.
		 */
		void deleteAll() {
			try (Stream<Path> files = listDataFiles()) {
				files.forEach(SourceCacheManager.this::deleteFile);
			}
			try (Stream<Path> files = listNumberedFiles()) {
				files.forEach(SourceCacheManager.this::deleteFile);
			}
		}
		
		private Stream<Path> listDataFiles() {
			return findFiles(cachePath, (path, attrs) -> {
				if (!CacheNames.isDataFile(path)) {
					return false;
				}

				return matchesCache(path);
			});
		}

		private Stream<Path> listNumberedFiles() {
			return findFiles(cachePath, (path, attrs) -> {
				if (!CacheNames.isNumberedDataFile(path)) {
					return false;
				}
				
				return matchesCache(path);
			});
		}
		
		private boolean matchesCache(final Path path) {
			final Path fileName = path.getFileName();
			if (fileName == null) {
				return false;
			}
			
			// With an id, the prefix alone identifies the source. Without one, the prefix comes
			// from the name, so the parameters hash must also match.
			if (source.getId() != null) {
				return fileName.toString().startsWith(idPrefix);
			} else {
				if (fileName.toString().startsWith(idPrefix)) {
					CacheFileInfo info = new CacheFileInfo(path);
					if (!info.isParsed()) {
						return false;
					}
					// without an id, the parameters hash identifies the cache
					
					return parametersHash() == info.getHash().intValue();
				} else {
					return false;
				}
			}
		}

		
	}
	
	/**
	 * Information extracted from cache file name - hash and record limit
	 */
	private static class CacheFileInfo {
		private Path path;
		private Integer hash;
		private Integer records;
		
		CacheFileInfo(Path path) {
			this.path = path;
			CacheNames.parseFileName(this);
		}
		
		@SuppressFBWarnings("NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE")
		String getName() {
			return path.getFileName().toString();
		}
		
		boolean isParsed() {
			return hash != null && records != null;
		}
		
		Integer getHash() {
			return hash;
		}
		
		Integer getRecords() {
			return records;
		}
		
	}
	
	/**
	 * Few utility methods to handle cache file names
	 */
	private static class CacheNames {
		private static final String DATA_EXTENSION = "data";
		private static final String NO_ID_PREFIX = "noid_n";
		/**
		 * Group 1 is a signed hash and group 2 the record count; a name that does not match leaves
		 * both null and isParsed false.
		 */
		private static final Pattern FILE_NAME_PATTERN = Pattern.compile(".*_h(-?\\d+)_r(\\d+)\\." + DATA_EXTENSION);
		
		/**
		 * Matches names with a numeric suffix after ".data", e.g. "x.data.3", which isDataFile
		 * does not accept.
		 */
		private static final Pattern NUMBERED_DATA_PATTERN = Pattern.compile(".*\\." + DATA_EXTENSION + "\\.-?\\d+$");
		
		static String cacheIdPrefix(WSource source) {
			return source.getId() != null ? source.getId() : NO_ID_PREFIX + source.getName();
		}
		
		static boolean isDataFile(final Path path) {
			return path.toString().endsWith("." + DATA_EXTENSION);
		}

		static boolean isNumberedDataFile(final Path path) {
			return NUMBERED_DATA_PATTERN.matcher(path.toString()).matches();
		}
		
		static void parseFileName(CacheFileInfo info) {
			Matcher matcher = FILE_NAME_PATTERN.matcher(info.getName());
			if (matcher.matches()
					&& matcher.groupCount() == 2) {
				info.hash = Integer.parseInt(matcher.group(1));
				info.records = Integer.parseInt(matcher.group(2));
			}
		}
		
		static String buildCacheFileName(WSource source) {
			final StringBuilder name = new StringBuilder();
			name.append(cacheIdPrefix(source));
			name.append("_h");
			name.append(source.parametersHash());
			Integer recordLimit = source.getRecordLimit();
			if (recordLimit == null) {
				recordLimit = Integer.MAX_VALUE;
			}
			name.append("_r");
			name.append(recordLimit);
			name.append(".").append(DATA_EXTENSION);
			
			return name.toString();
		}
	}
	
	/*
	 * IO functions.
	 */
	
	private Stream<Path> findFiles(final Path path, final BiPredicate<Path, BasicFileAttributes> func) {
		try {
			// Depth 1 searches only the cache directory itself, not subdirectories. The returned
			// stream holds the directory open until it is closed.
			return Files.find(path, 1, func);
		} catch (IOException e) {
			throw new UncheckedIOException("Could not find cache files", e);
		}
	}
	
	/**
	 * A failed delete is rethrown unchecked and stops the surrounding forEach, leaving later files
	 * in place.
	 */
	private void deleteFile(final Path path) {
		try {
			Files.delete(path);
		} catch (IOException e) {
			throw new UncheckedIOException("Could not delete cache file", e);
		}
	}
}
