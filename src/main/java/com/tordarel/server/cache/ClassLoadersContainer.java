package com.tordarel.server.cache;

import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.cluster.event.ResetCacheClusterEvent;
import com.tordarel.server.cluster.ClusterEventCreator;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.events.NotificationFilter;
import com.tordarel.server.events.ServerEventListener;
import com.tordarel.server.facade.api.misc.IServerEvent;
import com.tordarel.server.facade.api.resp.ClassLoaderCacheEntryInfo;
import com.tordarel.server.sandbox.SandboxManager2;
import com.tordarel.server.security.SecurityService;
import com.tordarel.server.utils.Utils;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.jetel.graph.ContextProvider;
import org.jetel.graph.GraphElement;
import org.jetel.util.classloader.GreedyURLClassLoader;
import org.jetel.util.compile.ClassLoaderUtils;
import org.jetel.util.file.FileUtils;
import org.jetel.util.file.SandboxUrlUtils;
import org.springframework.util.FileCopyUtils;

/**
 * Container and factory of ClassLoader for the graph.
 *
 * Internally the Container stores the ClassLoader in cache if the path given to be loaded is the same.
 */
public class ClassLoadersContainer implements ServerEventListener {

	private static Logger log = Logger.getLogger(ClassLoadersContainer.class);

	private static final String resetMessageKey = "MSG_CLASSLOADERS_RESETED";
	private static final String cacheName = "ClassLoaders";

	// server configuration is used just for getting temp dir prefix
	private ServerConfiguration configuration;
	private SandboxManager2 sandboxManager;
	private SecurityService security;
	private ClusterEventCreator clusterEventCreator;

	private ClusterInfoGatherer clusterInfoGatherer;

	/*
	 * This set sustain temp dir even between refreshes
	 */
	private File tempDir = null;

	
	/**
	 * Key in the cache made of the URLs and their order, the parent ClassLoader and the greedy flag.
	 * Changes of the classpath content are detected separately by comparing the classpath size.
	 */
	private class CacheKey {
		private List<URL> urls;
		private ClassLoader loader;
		private boolean greedy;

		private CacheKey(List<URL> urls, ClassLoader loader, boolean greedy) {
			super();
			this.urls = urls;
			this.loader = loader;
			this.greedy = greedy;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// The outer instance is part of the hash, so keys from different containers never
			// match; equals checks the same, keeping the two consistent.
			result = prime * result + getOuterType().hashCode();
			// Same constants as Boolean.hashCode, so true and false give different hashes.
			result = prime * result + (greedy ? 1231 : 1237);
			result = prime * result + ((loader == null) ? 0 : loader.hashCode());
			// List hash depends on URL order, so the same URLs in another order make a different
			// key.
			result = prime * result + ((urls == null) ? 0 : urls.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof CacheKey))
				return false;
			CacheKey other = (CacheKey) obj;
			// Keys of different container instances are never equal, matching hashCode.
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (greedy != other.greedy)
				return false;
			if (loader == null) {
				if (other.loader != null)
					return false;
			} else if (!loader.equals(other.loader))
				return false;
			if (urls == null) {
				if (other.urls != null)
					return false;
			} else if (!urls.equals(other.urls))
				return false;
			return true;
		}
		
		private ClassLoadersContainer getOuterType() {
			return ClassLoadersContainer.this;
		}
	}

	private static class CacheEntry {

		private final long timestamp;
		private final ClassLoader classLoader;

		/**
		 * Size of the classpath ClassLoader is loaded from.
		 */
		private final long classpathSize;
		private final List<URL> urls;

		public CacheEntry(ClassLoader classLoader,
				List<URL> urls, long classpathSize) {
			this.classLoader = classLoader;
			this.classpathSize = classpathSize;
			this.urls = urls;
			// Creation time, shown in the cache info for this entry.
			this.timestamp = System.currentTimeMillis();
		}

		public ClassLoader getClassLoader() {
			return classLoader;
		}

		public long getClasspathSize() {
			return classpathSize;
		}

		public List<URL> getUrls() {
			return urls;
		}
		
		public ClassLoaderCacheEntryInfo toInfo() {
			List<String> classpaths = new ArrayList<String>();
			for (URL url: urls) {
				classpaths.add(url.toString());
			}
			return new ClassLoaderCacheEntryInfo(timestamp, classLoader.getClass().toString(), classpaths, classLoader.toString());
		}
		
		@Override
		public String toString() {
			return "ClassLoaderInfo [classLoader=" + classLoader
					+ ", classpathSize=" + classpathSize + "]";
		}
	}

	/**
	 * Cache of created ClassLoaders; access is guarded by synchronizing on the map itself.
	 */
	private Map<CacheKey, CacheEntry> cache = new HashMap<CacheKey, CacheEntry>();

	/**
	 * Gives the ClassLoader.<br>
	 * If the List of path and parent classloader is the same; tries to find the ClassLoader in cache (If there is one).<br>
	 * Or creates the ClassLoader.<br>
	 */
	public ClassLoader getClassLoader(List<URL> urls, ClassLoader parent, boolean greedy) {

		ClassLoader result;
		// The key holds the sandbox URLs as passed in, while the entry stores the converted local
		// URLs used for size checks.
		CacheKey key = createCacheKey(urls, parent, greedy);
		CacheEntry clinfo;
		// The whole lookup, conversion and creation runs under the cache lock, so two callers with
		// one key never build two loaders; a remote copy therefore blocks other lookups.
		synchronized (cache) {
			clinfo = cache.get(key);
			if (clinfo == null) {
				log.trace("ClassLoader wasn't found in the CL cache - creating new ClassLoader ...");
				// no cache entry yet; converting list of sandbox URLs to local URLs and creating ClassLoader
				List<URL> localUrls = convertSandboxUrlsToLocalUrls(urls);
				// Size is taken before creating the loader and is the baseline for detecting later
				// changes.
				long classpathSize = computeClasspathSize(localUrls);
				result = newClassLoader(localUrls, parent, greedy);
				clinfo = new CacheEntry(result, localUrls, classpathSize);
				cache.put(key, clinfo);
				if (log.isTraceEnabled()) {
					log.trace("ClassLoader created and cached: " + clinfo);
				}
			} else {
				// Recomputed on every cache hit; for directories this walks the whole tree each
				// time.
				long classpathSize = computeClasspathSize(clinfo.getUrls());
				// Only a total byte change is detected; a change that keeps the summed size, e.g.
				// replacing a 10 byte file with another 10 byte file, reuses the old loader.
				if (classpathSize != clinfo.getClasspathSize()) {
					// cache entry is present but the ClassLoader has been modified on disk
					result = newClassLoader(clinfo.getUrls(), parent, greedy);
					clinfo = new CacheEntry(result, clinfo.getUrls(), classpathSize);
					cache.put(key, clinfo);
					if (log.isTraceEnabled()) {
						log.trace("ClassLoader re-created due to classpath size change.");
					}
				} else {
					// cache entry is present and the ClassLoader is most likely valid (not modified from the moment the entry has been stored in cache)
					if (log.isTraceEnabled()) {
						log.trace("Using ClassLoader from cache: " + clinfo);
					}
				}
			}
		}
		// After a rebuild this returns the new loader; the replaced one is dropped from the cache
		// but stays with any callers already holding it.
		return clinfo.getClassLoader();
	}

	/**
	 * Remove all values from all caches (located on this node) for ClassLoader.
	 *
	 * @param notifyCluster whether the other cluster nodes are asked to reset their cache too
	 * @return response with the reset message
	 */
	public Response<Object> resetClassLoaderCache(boolean notifyCluster) {
		Response<Object> result = new Response<Object>();

		synchronized (cache) {
			log.trace("Clearing classloaders' cache");

			this.cache.clear();

			log.trace("Classloaders' cache cleared");
		}

		// Queries the current node info and discards the result.
		this.clusterInfoGatherer.getCurrentNodeInfo();

		if (notifyCluster) {
			// Other nodes clear their cache on this event; they call back with false, so no event
			// goes round again.
			this.clusterEventCreator.startEventResetCache(cacheName);
		}

		Message msg = Message.createKeyMsg(Response.MessageType.info, resetMessageKey);
		result.addMessage(msg);

		return result;
	}

	private long computeClasspathSize(List<URL> urls) {
		// Only file URLs count; other protocols add zero, so their changes are never detected.
		long size = 0l;
		for (URL url: urls) {
			if ("file".equals(url.getProtocol())) {
				// For a file URL that does not exist, length() gives 0, so a missing jar counts as
				// size 0.
				File file = FileUtils.getJavaFile(null, url.toString());
				if (file.isDirectory()) {
					size += directorySize(file);
				} else {
					size += file.length();
				}
			}
		}
		return size;
	}

	private long directorySize(File dir) {
		long size = 0;
		File[] files = dir.listFiles();
		// listFiles returns null for unreadable dirs; they count as 0.
		if (files != null) {
			for (File file: files) {
				if (file.isFile()) {
					size += file.length();
				} else if (file.isDirectory()) {
					size += directorySize(file);
				}
			}
		}
		return size;
	}

	/**
	 * Create the key for ClassLoader (in cache).
	 */
	private CacheKey createCacheKey(List<URL> urls, ClassLoader loader,
			boolean greedy) {

		return new CacheKey(urls, loader, greedy);
	}

	/**
	 * Creates a new ClassLoader without using the cache.
	 *
	 * Additionally registers a created {@link URLClassLoader} with the current node or graph if requested.
	 *
	 * @param greedy
	 *            if set to <code>true</code> {@link GreedyURLClassLoader} is created instead of {@link URLClassLoader}.
	 */
	public ClassLoader createClassLoader(List<URL> urls, ClassLoader parent, boolean greedy, boolean saveInGraph) {
		// Not cached; each call gives a new loader even for equal arguments.
		ClassLoader result = newClassLoader(urls, parent, greedy);

		if (log.isTraceEnabled())
			log.trace("ClassLoader created: " + result);

		// The loader is attached to the current node, or the graph if there is no node; with
		// neither, nothing holds it.
		if (saveInGraph && (result instanceof URLClassLoader)) {
			// holding classloaders reference in graph
			Object graphOrNode = ContextProvider.getNode();
			if (graphOrNode == null) {
				graphOrNode = ContextProvider.getGraph();
			}
			
			if (graphOrNode != null) {
				((GraphElement) graphOrNode).addClassLoader((URLClassLoader) result);
			}
			
		}

		return result;
	}

	private static ClassLoader newClassLoader(List<URL> urls, ClassLoader parent, boolean greedy) {
		ClassLoader clazz = null;

		// if owner classLoader is not defined get the basic one
		if (parent == null) {
			parent = ClassLoadersContainer.class.getClassLoader();
		}

		// With no URLs the parent itself is returned, so no new loader is created.
		if (urls == null || urls.isEmpty()) {
			clazz = parent;
		} else {
			URL[] urlsArray = urls.toArray(new URL[urls.size()]);

			if (greedy) {
				clazz = new GreedyURLClassLoader(urlsArray, parent);
			} else {
				clazz = new URLClassLoader(urlsArray, parent);
			}
		}
		return clazz;
	}
	
	public List<ClassLoaderCacheEntryInfo> getClassLoadersCacheInfo() {
		List<ClassLoaderCacheEntryInfo> result = new ArrayList<ClassLoaderCacheEntryInfo>();
		synchronized(cache) {
			for (CacheEntry info: cache.values()) {
				result.add(info.toInfo());
			}
		}
		return result;
	}
	
	
	/**
	 * Converts a list of URLs belonging to a ClassLoader.
	 * Sandbox URLs (e.g. "sandbox://test/lib/commons-lang-2.1.jar") are converted to local file URLs;
	 * files of remote sandboxes are copied to a local temp dir first.
	 * Any other URLs are returned untouched.
	 *
	 * @param urls list of URLs that are in fact sandbox URLs (see {@link SandboxUrlUtils#isSandboxUrl(URL)})
	 * @return new list of URLs where all sandbox URLs are converted to local file URLs
	 */
	public synchronized List<URL> convertSandboxUrlsToLocalUrls(List<URL> urls) {
		List<URL> result = new ArrayList<URL>();
		if (urls != null) {
			for (URL url : urls) {
				if (SandboxUrlUtils.isSandboxUrl(url)) {
					try {
						URL sandboxUrl = SandboxUrlUtils.toLocalFileUrl(url);
						if (sandboxUrl != null) {
							// this is a local sandbox URL here
							
							result.add(ClassLoaderUtils.cleanURL(sandboxUrl));
						} else {
							// we will download the URL file to a local dir

							File tempDir = getTempDir(); // will create local dirs
							File destFile = new File(tempDir, url.getHost() + url.getPath());
							// An existing copy is reused without checking it against the remote
							// file, so a remote change is seen only once the temp dir is cleared.
							if (!destFile.exists()) {
								// copy file to target dir for first time only
								String sandboxName = url.getHost();
								String pathInSandbox = url.getPath();
								log.info("Sandbox \"" + sandboxName +
										"\" is remote; Copying file \""
										+ pathInSandbox + "\" to local temp \"" +
										destFile + "\" ");
								// Parent dirs may not exist yet for nested paths.
								destFile.getParentFile().mkdirs();
								
								// getting file stream from remote sandbox
								try {
									FileCopyUtils.copy(sandboxManager.getFileContent(
											security.getSystemUser(), sandboxName,  pathInSandbox).getInputStream(),
											new FileOutputStream(destFile));
								} catch (Exception copyException) {
									// do not leave a partial copy behind to be reused later
									destFile.delete();
									throw copyException;
								}
							} else {
								log.debug("ClassPath entry \"" + destFile + "\" already exists ");
							}
							// Local copies become file URLs, so computeClasspathSize includes
							// them.
							result.add(destFile.toURI().toURL());
						}
					} catch (Exception e) {
						// Any failure, including IO, a missing sandbox or a missing file, is
						// wrapped in one unchecked exception for the URL.
						throw new ClassLoaderUtils.SandboxURLException(
								"Could not convert sandbox URL: " + url + " to local URL", e);
					}
				} else {
					// this is a normal URL that we just pass forward
					result.add(url);
				}
			}
		}
		return result;
	}

	/**
	 * Lazy creation and getting of temp dir for a filesystem documents.
	 *
	 * An existing temp dir is deleted when it is created for the first time.
	 */
	private synchronized File getTempDir()
			throws IOException {

		// Created once per instance; later calls reuse it even if it was deleted on disk.
		if (tempDir != null) {
			return tempDir;
		}

		// create the full name of the tmp dir
		String prefixOfTempDir = configuration
				.getProperty("temp.default_subdir");
		String tempDirName = Utils.getTempDirectory() + "/" + prefixOfTempDir
				+ "/classpaths/";

		// create the tmp dir
		File tempDir = new File(tempDirName);
		// Copies left by an earlier run are removed on first use, so stale remote files are not
		// reused.
		if (tempDir.exists()) {
			log.info("Removing temp dir " + tempDirName);
			FileUtils.deleteRecursively(tempDir);
		}
		tempDir.mkdirs();

		this.tempDir = tempDir;

		return tempDir;
	}

	@Override
	public NotificationFilter getNotificationFilter() {
		//listen to all events
		return null;
	}


	@Override
	public void notifyListener(IServerEvent event) {
		if (event instanceof ResetCacheClusterEvent) {
			// no need to re-handle an event from myself
			ResetCacheClusterEvent e = (ResetCacheClusterEvent) event;
			// Events from this node are skipped, so a reset it started is not run twice.
			if (e.getSourceName().equals(this.clusterInfoGatherer.getNodeId())) {
				return;
			}

			// Only resets for this cache's name apply; false stops the event from being sent on
			// again.
			if (this.cacheName.equals(((ResetCacheClusterEvent) event).getCacheName())) {
				this.resetClassLoaderCache(false);
			}
		}
	}

	// -------------------- resource injections ------------------------
	@Resource
	public void setConfiguration(ServerConfiguration configuration) {
		this.configuration = configuration;
	}

	@Resource
	public void setSandboxManager(SandboxManager2 sandboxManager) {
		this.sandboxManager = sandboxManager;
	}

	@Resource
	public void setSecurity(SecurityService security) {
		this.security = security;
	}

	@Resource
	public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
		this.clusterInfoGatherer = clusterInfoGatherer;
	}

	@Resource
	public void setClusterEventCreator(ClusterEventCreator clusterEventCreator) {
		this.clusterEventCreator = clusterEventCreator;
	}

}
