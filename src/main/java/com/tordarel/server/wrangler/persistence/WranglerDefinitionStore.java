/*
 * Stores wrangler source, target and job definitions as XML files inside sandboxes, and records
 * the last run of each job through the persistence service. Each save serializes the definition
 * into memory, writes it through the sandbox manager, and on success remembers which file holds
 * that identifier. Each find first tries the remembered file for the identifier, then the files
 * listed in the matching directory, loading each one until the identifier matches. Every
 * successful load also records its identifier-to-file mapping, so one scan fills the cache for the
 * other definitions it passes. Both collaborators are injected through the setters and must be set
 * before any other call.
 */
package com.tordarel.server.wrangler.persistence;

import com.tordarel.commons.collections.TemporaryContainer;
import com.tordarel.server.Msg;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.resp.SandboxItem;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.User;
import com.tordarel.server.persistent.WranglerJobLastRun;
import com.tordarel.server.sandbox.SandboxManager;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.wrangler.WranglerService;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.attribute.FileTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.annotation.Resource;
import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLStreamException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetel.exception.JetelRuntimeException;
import org.jetel.util.FileType;
import org.jetel.util.LazyConcatenatedIterable;
import org.jetel.util.file.SandboxUrlUtils;
import org.jetel.wrangler.job.model.WJob;
import org.jetel.wrangler.job.model.source.WSource;
import org.jetel.wrangler.job.model.target.WTarget;
import org.jetel.wrangler.job.persistence.job.JobRepository;
import org.jetel.wrangler.job.persistence.source.SourceRepository;
import org.jetel.wrangler.job.persistence.target.TargetRepository;

/**
 * Provides functionality for persisting wrangler source, target and job definitions into
 * underlying sandbox manager store.
 */
public class WranglerDefinitionStore {
	
	private static final Logger logger = LogManager.getLogger(WranglerDefinitionStore.class);
	
	/**
	 * Holds the identifier-to-path mappings of a single sandbox; one instance exists per sandbox
	 * code in the map below.
	 */
	private static class SandboxCache {
		/**
		 * Entries expire after one day.
		 */
		private TemporaryContainer<String, String> entries = new TemporaryContainer<>(TimeUnit.DAYS.toMillis(1));
		
		private void putEntry(String name, String path) {
			entries.put(name, path);
		}
		
		private String getEntry(String name) {
			return entries.get(name);
		}
	}
	
	/**
	 * Caches identifier - sandbox file mappings, per sandbox code.
	 */
	private ConcurrentHashMap<String,SandboxCache> sandboxCaches = new ConcurrentHashMap<>();
	
	@SuppressFBWarnings("MT_CORRECTNESS")
	private void putCachedName(Sandbox sandbox, String name, String path) {
		SandboxCache cache = sandboxCaches.get(sandbox.getCode());
		if (cache == null) {
			cache = new SandboxCache();
			sandboxCaches.put(sandbox.getCode(), cache);
		}

		cache.putEntry(name, path);
	}
	
	/**
	 * Returns null when the sandbox has no cache yet; otherwise the answer comes from the
	 * container, so a mapping that is absent or expired yields whatever that container returns.
	 */
	private String getCachedName(Sandbox sandbox, String name) {
		SandboxCache cache =  sandboxCaches.get(sandbox.getCode());
		if (cache != null) {
			return cache.getEntry(name);
		}
		
		return null;
	}
	
	/**
	 * Forgets every mapping for the sandbox, so later finds in it start from the directory
	 * listing.
	 */
	public void clearCache(Sandbox sandbox) {
		sandboxCaches.remove(sandbox.getCode());
	}
	
	/**
	 * Defers the listing until the supplier is called; each call asks the sandbox manager again.
	 * Only names ending in a dot plus the extension are kept, and the directory is prefixed as
	 * given, so with extension "xyz" the item "a.xyz" becomes directory + "a.xyz" while
	 * "a.xyz.bak" is dropped.
	 */
	private Supplier<Iterable<String>> listSandboxFiles(final User user, final Sandbox sandbox, final String directory, final String extension) {
		return () -> {
			Collection<String> items = localSandboxManager.getSandboxItemNames(user, sandbox, directory);
			Iterator<String> stream = items.stream()
					.filter(itemName -> itemName.endsWith("." + extension))
					.map(itemName -> directory + itemName)
					.iterator();
			// The Iterable hands out the same iterator every time, so the listing can be walked
			// only once.
			return () -> { return stream; };
		};
	}
	
	private SandboxManager localSandboxManager;
	private PersistenceService persistenceService;
	
	/**
	 * Writes to the path derived from the source itself; the identifier is cached only after the
	 * sandbox manager reports success.
	 */
	public void saveSource(final User user, final Sandbox sandbox, WSource source) {

		final String path = WranglerService.sourceFilePath(source);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			SourceRepository.save(source, baos);
		} catch (JAXBException | XMLStreamException e) {
			// Serialization failures surface unchecked, before anything is written to the sandbox.
			throw new JetelRuntimeException(e);
		}
		ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
		
		final Response response = localSandboxManager.updateSandboxFile(user, sandbox, path, bais, false, true);
		if (response.isOk()) {
			putCachedName(sandbox, source.getId(), path);
		} else {
			// The first exception carried by the failed response becomes the cause.
			throw new CloverServerException("Failed to save source", Msg.getFirstException(response));
		}
	}

	/**
	 * Returns null when no file holds the identifier, including when some files failed to load.
	 */
	public WSource findSource(User user, Sandbox sandbox, String id) {
		CloverServerException ex = null;
		String path = null;
		
		String cachedName = getCachedName(sandbox, id);
		
		Supplier<Iterable<String>> sandboxFiles = listSandboxFiles(user, sandbox, WranglerService.SOURCE_DIR_PREFIX, FileType.WRANGLER_SOURCE.getExtension());
				
		// The cached path is passed ahead of a supplier of the directory listing. A cached path
		// that no longer holds this identifier, for example after the file was overwritten, simply
		// fails the id check, and the search goes on through the listed files.
		for (String filePath: new LazyConcatenatedIterable<>(cachedName, sandboxFiles)) {
			try {
				WSource result = loadSourceFile(sandbox, filePath);
				if (result.getId().equals(id)) {
					return result;
				}
			} catch (CloverServerException e) {
				// A broken file does not stop the search; only the last failure and its path are
				// kept for logging.
				ex = e;
				path = filePath;
			}
		}
		
		if (ex != null) {
			logLoadError(sandbox, path, ex);
		}

		return null;
	}

	/**
	 * Caches the identifier read from the file itself, not one the caller supplied. Any load
	 * problem, including an unchecked one from parsing, is rethrown as a CloverServerException
	 * carrying the sandbox name and path.
	 */
	public WSource loadSourceFile(Sandbox sandbox, String path) {
		
		File file = localSandboxManager.getLocalFile(sandbox, path);
		
		try (FileInputStream inputStream = new FileInputStream(file)) {
			WSource result = SourceRepository.load(inputStream);
			putCachedName(sandbox, result.getId(), path);
			return result;
		} catch (JAXBException | IOException | RuntimeException e) {
			throw new CloverServerException("Cannot load source definition " + sandbox.getName() + "/" + path, e);
		}
	}
	
	/**
	 * Same flow as saveSource, but with the target serializer and the target file path.
	 */
	public void saveTarget(final User user, final Sandbox sandbox, WTarget target) {
		
		final String path = WranglerService.targetFilePath(target);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			TargetRepository.save(target, baos);
		} catch (JAXBException | XMLStreamException e) {
			throw new JetelRuntimeException(e);
		}
		ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
		
		final Response response = localSandboxManager.updateSandboxFile(user, sandbox, path, bais, false, true);
		if (response.isOk()) {
			putCachedName(sandbox, target.getId(), path);
		} else {
			throw new CloverServerException("Failed to save target", Msg.getFirstException(response));
		}
	}

	/**
	 * Same lookup as findSource, over the target directory and extension.
	 */
	public WTarget findTarget(User user, Sandbox sandbox, String id) {
		CloverServerException ex = null;
		String path = null;
		
		String cachedName = getCachedName(sandbox, id);
		
		Supplier<Iterable<String>> sandboxFiles = listSandboxFiles(user, sandbox, WranglerService.TARGET_DIR_PREFIX, FileType.WRANGLER_TARGET.getExtension());
		
		for (String filePath: new LazyConcatenatedIterable<String>(cachedName, sandboxFiles)) {
			try {
				WTarget result = loadTargetFile(sandbox, filePath);
				if (result.getId().equals(id)) {
					return result;
				}
			} catch (CloverServerException e) {
				ex = e;
				path = filePath;
			}
		}
		
		if (ex != null) {
			logLoadError(sandbox, path, ex);
		}

		return null;
	}
	
	/**
	 * Same loading and caching as loadSourceFile, but for target definitions.
	 */
	public WTarget loadTargetFile(Sandbox sandbox, String path) {
		File file = localSandboxManager.getLocalFile(sandbox, path);
		
		try (FileInputStream inputStream = new FileInputStream(file)) {
			WTarget result = TargetRepository.load(inputStream);
			putCachedName(sandbox, result.getId(), path);
			return result;
		} catch (JAXBException | IOException | RuntimeException e) {
			throw new CloverServerException("Cannot load target definition " + sandbox.getName() + "/" + path, e);
		}
	}
	
	/**
	 * On success the job object itself is changed: its modified time is set to the time reported
	 * for the saved file, so callers see the stored timestamp rather than one they set.
	 */
	public void saveJob(final User user, final Sandbox sandbox, WJob job) {
		final String path = WranglerService.jobFilePath(job);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			JobRepository.save(job, baos);
		} catch (JAXBException | XMLStreamException e) {
			throw new JetelRuntimeException(e);
		}
		ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());

		final Response response = localSandboxManager.updateSandboxFile(user, sandbox, path, bais, false, true);
		if (response.isOk()) {
			//set timestamp from the actually saved file
			job.setModified(toOffsetDateTime(((SandboxItem) response.getBean()).getLastModified()));
			putCachedName(sandbox, job.getId(), path);
		} else {
			throw new CloverServerException("Failed to save job", Msg.getFirstException(response));
		}
	}

	/**
	 * Same lookup as findSource, over the job directory, loading through loadJobFile.
	 */
	public WJob findJob(User user, Sandbox sandbox, String id) {
		CloverServerException ex = null;
		String path = null;
		
		String cachedName = getCachedName(sandbox, id);
		
		Supplier<Iterable<String>> sandboxFiles = listSandboxFiles(user, sandbox, WranglerService.JOB_DIR_PREFIX, FileType.WRANGLER_JOB.getExtension());
		
		for (String filePath: new LazyConcatenatedIterable<String>(cachedName, sandboxFiles)) {
			try {
				WJob result = loadJobFile(user, sandbox, filePath);
				if (result.getId().equals(id)) {
					return result;
				}
			} catch (CloverServerException e) {
				ex = e;
				path = filePath;
			}
		}
		
		if (ex != null) {
			logLoadError(sandbox, path, ex);
		}

		return null;
	}

	/**
	 * The path may be a sandbox URL that names a different sandbox. In that case the file is read
	 * from that sandbox, using the URL's relative part. The cache entry, however, is stored under
	 * the sandbox passed in and holds only the relative part.
	 */
	public WJob loadJobFile(User user, Sandbox sandbox, String path) {
		
		String sandboxCode = sandbox.getCode();
		String relativeUrl = path;
		
		if (SandboxUrlUtils.isSandboxUrl(path)) {
			sandboxCode = SandboxUrlUtils.getSandboxCode(path);
			relativeUrl = SandboxUrlUtils.getRelativeUrl(path);
		}

		Sandbox jobSandbox = localSandboxManager.getCachedSandboxByCode(sandboxCode);

		File file = localSandboxManager.getLocalFile(jobSandbox, relativeUrl);
		
		try (FileInputStream inputStream = new FileInputStream(file)) {
			WJob result = JobRepository.load(inputStream);
			
			//extract job timestamp from the job file
			result.setModified(toOffsetDateTime(file.lastModified()));
			
			putCachedName(sandbox, result.getId(), relativeUrl);
			return result;
		} catch (JAXBException | IOException | RuntimeException e) {
			throw new CloverServerException("Cannot load job definition, sandbox: " + sandbox.getName() + ", file: " + path, e);
		}
	}

	/**
	 * The stack trace is logged only when debug logging is on; otherwise a single line with the
	 * sandbox name and path.
	 */
	public void logLoadError(Sandbox sandbox, String path, CloverServerException e) {
		if (logger.isDebugEnabled()) {
			//print stack trace as well
			logger.atError().withThrowable(e).log("Error while loading file: {}/{}", sandbox.getName(), path);
		} else {
			logger.error("Error while loading file: {}/{}", sandbox.getName(), path);
		}
	}
	
	/**
	 * Wraps the job identifier and run record in a new entity; the returned instance is whatever
	 * the persistence service gives back after saving.
	 */
	public WranglerJobLastRun saveLastRun(String jobId, RunRecord runRecord) {
		WranglerJobLastRun lastRun = new WranglerJobLastRun();
		lastRun.setJobId(jobId);
		lastRun.setRunRecord(runRecord);
		return persistenceService.saveWranglerJobLastRun(lastRun);
	}
	
	/**
	 * Hands the identifiers straight to the persistence service.
	 */
	public List<WranglerJobLastRun> findLastRuns(List<String> jobIds) {
		return persistenceService.findWranglerJobsLastRuns(jobIds);
	}
	
	@Resource
	public void setLocalSandboxManager(SandboxManager localSandboxManager) {
		this.localSandboxManager = localSandboxManager;
	}
	
	@Resource
	public void setPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}

	/**
	 * Interprets the millis as epoch time and applies the JVM default zone's offset; 0 becomes the
	 * epoch instant, shown at that zone's offset.
	 */
	private OffsetDateTime toOffsetDateTime(long fileTimestamp) {
		return OffsetDateTime.ofInstant(FileTime.fromMillis(fileTimestamp).toInstant(), ZoneId.systemDefault());
	}
}
