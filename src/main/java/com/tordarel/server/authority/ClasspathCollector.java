/*
 * Builds classpaths for sandbox jobs by merging a sandbox's Eclipse-style .classpath file, its
 * trans folder, its lib jars and caller-supplied path lists into one Classpath object.
 * readEclipseClasspath unmarshals the XML through JAXB into ClasspathRoot and ClasspathEntry, then
 * sorts the entries by kind into an EclipseClasspath. parseEclipseClasspath resolves those library
 * paths to sandbox items. Separately, getCompileResourceUrls gathers the web application's classes
 * folder and jar files, plus any external plugins, as URLs for the Java compiler and caches them
 * on first use. External plugins join that cache only if getEnginePluginsDir has run before the
 * first getCompileResourceUrls call.
 */
package com.tordarel.server.authority;

import com.tordarel.commons.ClasspathError;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.exceptions.SandboxItemNotFoundException;
import com.tordarel.server.facade.api.resp.Classpath;
import com.tordarel.server.facade.api.resp.SandboxItem;
import com.tordarel.server.job.JobManager;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.sandbox.SandboxManager2;
import com.tordarel.server.security.SecurityService;
import com.tordarel.server.utils.Utils;
import com.tordarel.server.utils.ZipUtils;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;
import org.jetel.component.fileoperation.CloverURI;
import org.jetel.data.Defaults;
import org.jetel.util.JAXBContextProvider;
import org.jetel.util.file.FileUtils;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.io.Resource;
import org.springframework.web.context.ServletContextAware;

/**
 * <p>Collects Java runtime and compilation classpaths/resources from various sources
 * and organizes them to structures of type {@link Classpath}.</p>
 * 
 */
public class ClasspathCollector implements ApplicationContextAware, ServletContextAware {

	/**
	 * One logger for the whole class, used for debug, trace, warn and fatal messages, including
	 * those from the plugin directory preparation.
	 */
	private static Logger log = Logger.getLogger(ClasspathCollector.class);
	
	/**
	 * Full name of this classpath collector as it should be registered to
	 * Spring application context.
	 */
    public final static String CLASSPATH_COLLECTOR_NAME = "classpathCollector";

    /**
     * Path of classpath file (relative to sandbox root).
     */
    public final static String CLASSPATH_FILE_PATH = "/.classpath";
    
//------------------------------------------------------------------------------

    private ServerConfiguration configuration;
    private SandboxManager2 sandboxManager;
    private SecurityService security;
    private ApplicationContext applicationContext;
    private ServletContext servletContext;
    /**
     * Set by getEnginePluginsDir and read by getCompileResourceUrls; null means no external plugin
     * jars are added.
     */
    private File externalPluginsDir;
    /**
     * Cache of compile resource URLs; null until the first successful build, and reset to null
     * when a build fails so the next call tries again.
     */
    private Set<URL> javaResourceUrls;

//------------------------------------------------------------------------------

	public Response<List<ClasspathError>> validateClasspath(Sandbox sandbox) {
		// Passes no extra runtime or compile paths, so validation covers only the .classpath
		// entries, the trans folder and the lib jars.
		Classpath classpath = buildClasspath(sandbox, null, null);
		return classpath.validate(); 
	}
    
//------------------------------------------------------------------------------
    
	public Classpath buildClasspath(Sandbox sandbox, String pathsToRuntimeResources, String pathsToJavaCompileResources) {
		// Starts from the parsed .classpath content, or from an empty Classpath when the sandbox
		// has no such file; def and config entries are then added to this same object.
		Classpath classpath = loadSandboxClasspath(sandbox);
		
		String sandboxRootPath = sandboxManager.getSandboxRootPath(sandbox);
		// The trailing slash marks the local path as a directory, matching how resolveLocalPath
		// marks directory items.
		String transformationsDirectoryLocalPath = sandboxRootPath + "/trans/";
		
		// put the "trans" folder to the correct position
		SandboxItem transFolder = sandboxManager.getSandboxItem(security.getCurrentUser(), sandbox, "/trans/");
        // trans is looked up as the current user, while lib jars and extra paths use the system
        // user; when present it goes onto both the runtime and compile classpaths.
        if (transFolder.exists()) {
        	classpath.addRuntimeClasspathEntry(Classpath.ClasspathEntryGroup.def, transFolder, transformationsDirectoryLocalPath);
        	classpath.addCompileClasspathEntry(Classpath.ClasspathEntryGroup.def, transFolder, transformationsDirectoryLocalPath);
		}

        // put the "lib" JARs to the correct position
        File libFolder = new File(sandboxRootPath, "lib");
        if (libFolder.exists() && libFolder.isDirectory()) {
        	// Only names ending exactly in ".jar" or ".JAR" match, so a name such as "util.Jar" is
        	// skipped; lib jars go onto the compile classpath only, not the runtime one.
        	File[] libJars = libFolder.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.endsWith(".jar") || name.endsWith(".JAR");
				}
			});
        	// listFiles returns null on an I/O error, in which case no lib jars are added.
        	if (libJars != null) {
        		for (File file : libJars) {
        			// Each sandbox item is addressed by "/lib/" plus the file name, while its
        			// local path is the file's absolute path on disk.
        			SandboxItem libItem = sandboxManager.getSandboxItem(security.getSystemUser(), sandbox, "/lib/" + file.getName());
    				classpath.addCompileClasspathEntry(Classpath.ClasspathEntryGroup.def, libItem, file.getAbsolutePath());
        		}
        	}
        }

		// add the <code>pathsToRuntimeResources</code> files
		if (pathsToRuntimeResources != null && !pathsToRuntimeResources.trim().isEmpty()) {
			// The list is split with the engine's default path separator regex, and each piece is
			// handled on its own.
			String[] configPaths = pathsToRuntimeResources.split(Defaults.DEFAULT_PATH_SEPARATOR_REGEX);
			for (String path : configPaths) {
				// Relative paths are resolved against the sandbox, for example
				// "conf/app.properties" gives the local path root + "/conf/app.properties" and a
				// matching sandbox item; absolute paths are added as plain strings with no item.
				if (!Utils.isAbsolutePath(path)) {
					String localPath = sandboxRootPath + "/" + path;
					SandboxItem item = sandboxManager.getSandboxItem(security.getSystemUser(), sandbox, path);
					classpath.addRuntimeClasspathEntry(Classpath.ClasspathEntryGroup.config, item, localPath);
				} else {
					classpath.addRuntimeClasspathEntry(Classpath.ClasspathEntryGroup.config, path);
				}
			}
		}
		
		// add the <code>pathsToJavaCompileResources</code> files
		if (pathsToJavaCompileResources != null && !pathsToJavaCompileResources.trim().isEmpty()) {
			// Same splitting and resolution rules as for runtime resources, but the entries go
			// onto the compile classpath.
			String[] configPaths = pathsToJavaCompileResources.split(Defaults.DEFAULT_PATH_SEPARATOR_REGEX);
			for (String path : configPaths) {
				if (!Utils.isAbsolutePath(path)) {
					String localPath = sandboxRootPath + "/" + path;
					SandboxItem item = sandboxManager.getSandboxItem(security.getSystemUser(), sandbox, path);
					classpath.addCompileClasspathEntry(Classpath.ClasspathEntryGroup.config, item, localPath);
				} else {
					classpath.addCompileClasspathEntry(Classpath.ClasspathEntryGroup.config, path);
				}
			}
		}		
		
		return classpath;
	}
    
//------------------------------------------------------------------------------

    private Classpath loadSandboxClasspath(Sandbox sandbox) {
    	// Reads /.classpath as the system user; a missing file or a directory at that path leads
    	// to an empty Classpath.
    	SandboxItem item = sandboxManager.getSandboxItem(security.getSystemUser(), sandbox, CLASSPATH_FILE_PATH);
    	if (item.exists() && !item.isDirectory()) {
    		try {
    			// If the item vanishes between the existence check and the read, the exception is
    			// swallowed and the empty Classpath below is returned.
    			return parseEclipseClasspath(sandboxManager.getFileContent(security.getSystemUser(), sandbox.getCode(), CLASSPATH_FILE_PATH).getInputStream(), sandbox);
    		} catch (SandboxItemNotFoundException e) {
    			// shouldn't happen
    		}
    	}
    	return new Classpath();
    }
    
    private Classpath parseEclipseClasspath(InputStream is, Sandbox sandbox) {
		EclipseClasspath eclipseClasspath = readEclipseClasspath(is);
		
		Classpath classpath = new Classpath();
		// Each Eclipse "lib" entry goes onto both the runtime and compile classpaths in the file
		// group, as a resolved sandbox item when one is found, otherwise as the raw path string.
		for (String libraryPath : eclipseClasspath.getLibraries()) {
			SandboxItem item = resolveSandboxItem(libraryPath, sandbox);
			if (item != null) {
				classpath.addRuntimeClasspathEntry(Classpath.ClasspathEntryGroup.file, item, resolveLocalPath(item));
				classpath.addCompileClasspathEntry(Classpath.ClasspathEntryGroup.file, item, resolveLocalPath(item));
			} else {
				classpath.addRuntimeClasspathEntry(Classpath.ClasspathEntryGroup.file, libraryPath);
				classpath.addCompileClasspathEntry(Classpath.ClasspathEntryGroup.file, libraryPath);
			}
		}
		// Containers, sources, variables and the output folder are copied unchanged; no resolution
		// is applied to them.
		classpath.getEclipseContainers().addAll(eclipseClasspath.getEclipseContainers());
		classpath.getEclipseSources().addAll(eclipseClasspath.getSources());
		classpath.getEclipseVariables().addAll(eclipseClasspath.getEclipseVariables());
		classpath.setEclipseOutput(eclipseClasspath.getEclipseOutput());
		return classpath;
	}
    
    public EclipseClasspath readEclipseClasspath(InputStream is) {
    	EclipseClasspath parsedClasspath = new EclipseClasspath();
		// The caller's context class loader is saved so the finally block can restore it even when
		// parsing fails.
		ClassLoader origClassLoader = Thread.currentThread().getContextClassLoader();
		try {
			// use the class loader of the JAXB classes while creating the context
			Thread.currentThread().setContextClassLoader(ClasspathRoot.class.getClassLoader());
			// The JAXB context covers only ClasspathRoot; ClasspathEntry is reached through its
			// annotated getter.
			Unmarshaller unmarshaller = JAXBContextProvider.getInstance().getContext(new Class[] {ClasspathRoot.class}).createUnmarshaller();
			// DTDs and external entities are not resolved
			XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
			xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			// The stream reader reads straight from the given stream, which is not closed here, so
			// the caller keeps ownership of it.
			ClasspathRoot parsedClasspathRoot = (ClasspathRoot) unmarshaller.unmarshal(xmlInputFactory.createXMLStreamReader(is));
			
			// Entries whose kind matches none of the five known values are silently ignored.
			for (ClasspathEntry entry : parsedClasspathRoot.getClasspathEntries()) {
				if ("lib".equals(entry.getKind())) {
					parsedClasspath.getLibraries().add(entry.getPath());
				}
				if ("src".equals(entry.getKind())) {
					parsedClasspath.getSources().add(entry.getPath());
				}					
				if ("con".equals(entry.getKind())) {
					parsedClasspath.getEclipseContainers().add(entry.getPath());
				}
				if ("var".equals(entry.getKind())) {
					parsedClasspath.getEclipseVariables().add(entry.getPath());
				}
				// If several "output" entries exist, the last one read wins.
				if ("output".equals(entry.getKind())) {
					parsedClasspath.setEclipseOutput(entry.getPath());
				}
			}
		} catch (JAXBException | XMLStreamException e) {
			// Any JAXB or StAX failure is wrapped in a CloverServerException, so callers see one
			// exception type for a malformed file.
			throw new CloverServerException("Eclipse .classpath file parsing failed.", e);
		} finally {
			Thread.currentThread().setContextClassLoader(origClassLoader);
        }
		return parsedClasspath;
	}

	private SandboxItem resolveSandboxItem(String libraryPath, Sandbox sandbox) {
		if (libraryPath.startsWith("/")) { // sandbox-absolute path, e.g. "/Trunk/lib/foo.jar"
			URI uri = null;
			try {
				uri = CloverURI.createURI("sandbox://" + libraryPath.substring(1)).getSingleURI().toURI();
				SandboxManager2.StorageAndPath targetSandboxAndPath = sandboxManager.translateSandboxUriToStorageAndPath(uri);
				return sandboxManager.getSandboxItem(security.getSystemUser(), targetSandboxAndPath.storage, targetSandboxAndPath.path);
			} catch (Exception e) {
				return null; // this library is not on the classpath then
			}
		} else if (!Utils.isAbsolutePath(libraryPath)) { // sandbox-relative
			return sandboxManager.getSandboxItem(security.getSystemUser(), sandbox, libraryPath);
		} else {
			// Absolute file system paths have no sandbox item; returning null makes the caller add
			// them as plain strings.
			return null;
		}
	}
	
	/**
	 * Returns null when the item does not exist or has no local file; a directory gets a trailing
	 * slash, so ".../classes" becomes ".../classes/".
	 */
	private String resolveLocalPath(SandboxItem item) {
		if (item.exists()) {
			File localFile = sandboxManager.getLocalFile(security.getSystemUser(), item.getStorage(), item.getPath());
			if (localFile != null) {
				String localPath = localFile.toString();
				if (item.isDirectory()) {
					localPath = FileUtils.appendSlash(localPath);
				}
				return localPath;
			}
		}
		return null;
	}

//------------------------------------------------------------------------------    
    
    public synchronized URL[] getCompileResourceUrls(URL[] additionalUrls) {
    	// The URL set is built once per cache lifetime; the method is synchronized so concurrent
    	// callers cannot build it twice.
    	if (javaResourceUrls == null) {
    		Set<URL> resourceSet = new HashSet<URL>();
    		try {
    			Resource libResource = applicationContext.getResource("/WEB-INF/lib");
    			Resource pluginsResource = applicationContext.getResource("/WEB-INF/plugins");
    			// If /WEB-INF/lib does not exist, nothing is collected and an empty set is cached.
    			if (libResource.exists()) {
    				try {
    					// getFile throws FileNotFoundException when the web resources are not
    					// plain files on disk, which switches to the extraction branch below.
    					File libDir = libResource.getFile();
    					File pluginsDir = pluginsResource.getFile();
    
        				Resource classesResource = applicationContext.getResource("/WEB-INF/classes");
        				File classesDir = classesResource.getFile();
        				// The classes folder is added before any jar, although the HashSet does
        				// not keep insertion order.
        				resourceSet.add(classesDir.toURI().toURL());
        				
        				collectJarUrls(resourceSet, libDir);
        				collectJarUrls(resourceSet, pluginsDir);
        				
        				// The external plugin jars are included only if getEnginePluginsDir has
        				// already set this field.
        				if (externalPluginsDir != null) {
        					collectJarUrls(resourceSet, externalPluginsDir);
        				}
        				
    				} catch (FileNotFoundException e) {
    				    // the resources are not available as files,
    				    // so we need to extract the resources from the web application context
    				    String tmpDirectoryName = configuration.getProperty("temp.default_subdir");
    				    // create temporary resource directory
                        File compilationResourcesTmp = new File(Utils.getTempDirectory() + "/" + tmpDirectoryName + "/compilationResources");
                        // extract classes dir
                        File classesDir = new File(compilationResourcesTmp + "/classes");
                        // mkdirs returns false when the folder already exists, which only skips
                        // the debug message.
                        if (classesDir.mkdirs()) {
                        	if (log.isDebugEnabled())
                        		log.debug("Parent created: " + classesDir);
                        }
                        // Copies the WAR's classes resources into the temp folder so the compiler
                        // can read them as ordinary files.
                        Utils.copyWarResourceToDirectory(servletContext, applicationContext, "/WEB-INF/classes/", classesDir);
                        resourceSet.add(classesDir.toURI().toURL());
                        
                        // extract lib dir
                        File libDir = new File(compilationResourcesTmp + "/lib");
                        if (libDir.mkdirs()) {
                        	log.debug("Parent created: " + libDir);
                        }
                        Utils.copyWarResourceToDirectory(servletContext, applicationContext, "/WEB-INF/lib/", libDir);
                        collectJarUrls(resourceSet, libDir);
                        
                        File pluginsDir = new File(compilationResourcesTmp + "/plugins");
                        if (pluginsDir.mkdirs()) {
                        	log.debug("Parent created: " + pluginsDir);
                        }
                        Utils.copyWarResourceToDirectory(servletContext, applicationContext, "/WEB-INF/plugins/", pluginsDir);
                        collectJarUrls(resourceSet, pluginsDir);

                        if (externalPluginsDir != null) {
                        	collectJarUrls(resourceSet, externalPluginsDir);
                        }
    				}
    				
    			}
    			// Only reached when no exception occurred, so a partial set is never cached.
    			javaResourceUrls = resourceSet;
    			
    			if (log.isTraceEnabled()) {
    				log.trace("javaRecourcesUrls: " + javaResourceUrls);
    			}
    			
    		} catch (Exception e) {
    			// Clearing the cache lets a later call retry; the failure is logged and rethrown
    			// with the cause attached.
    			javaResourceUrls = null;
    			log.warn("Cannot get java resources URLs", e);
				throw new CloverServerException("Compile classpath cannot be prepared into valid URLs. " + e.getMessage(), e);
    		}
    	}
	    // copy the resources
    	Set<URL> allResources = new LinkedHashSet<URL>(javaResourceUrls);
	    if (additionalUrls != null) {
	    	allResources.addAll(Arrays.asList(additionalUrls)); // add given additional resources to resources collected automatically
	    }
	    
	    if (log.isTraceEnabled()) {
	    	log.trace("Resources for Java compiler: " + formatCollection(allResources));
	    }
	    // The same listing also goes to the job logger, so it can appear in job logs.
	    if (JobManager.JOB_LOGGER.isTraceEnabled()) {
	    	JobManager.JOB_LOGGER.trace("Resources for Java compiler: " + formatCollection(allResources));
	    }
	    
	    return allResources.toArray(new URL[allResources.size()]);    	
    }

    /**
     * Puts one element per line, tab-indented, between brackets; two URLs u1 and u2 give "[",
     * "\tu1", "\tu2", "]" on separate lines.
     */
    private String formatCollection(Collection<?> collection) {
    	StringBuilder s = new StringBuilder("[");
    	s.append(System.lineSeparator());
    	for (Object element : collection) {
    		s.append("\t");
    		s.append(String.valueOf(element));
			s.append(System.lineSeparator());
		}
    	s.append("]");
    	return s.toString();
    }
    
    /**
     * Recursively collects all jars starting from given directory and adds them as urls to given result set.
     * 
     * @param resultSet
     * @param dir
     * @throws MalformedURLException
     */
    private void collectJarUrls(Set<URL> resultSet, File dir) throws MalformedURLException {
    	// A path that is not a directory adds nothing.
    	if (dir.isDirectory()) {
    		for (String relPath : dir.list()) {
    			File file = new File(dir, relPath);
    			if (file.isDirectory()) {
    				collectJarUrls(resultSet, file);
    			} else {
    				// Matches any file name ending in "jar", checked on the name alone.
    				if (relPath.endsWith("jar")) {
    					resultSet.add(file.toURI().toURL());
    				}
    			}
    		}
    	}
    }
    
    /**
     * Reads the source property on each call and rebuilds the directory; on failure it logs and
     * returns whatever value the field held before.
     */
    public synchronized File getEnginePluginsDir() {
        String engineSrc = configuration.getProperty("engine.plugins.additional.src");
        try {
        	externalPluginsDir = preparePluginsDirectory(servletContext, engineSrc);
        } catch (Exception e) {
            log.fatal("Cannot init external engine plugins stored in: " + engineSrc + " (proceeding without them) " + e.getMessage(), e);
        }
        return externalPluginsDir;
    }
    
    private synchronized File preparePluginsDirectory(ServletContext sc, String engineSrc) throws IOException {
        File tmpDir = Utils.getServletTempDirectory(sc);
        File pluginDir = new File(tmpDir, "enginePlugins");
        // Any earlier copy is deleted first so plugins from a previous source do not remain.
        if (pluginDir.exists())
            org.apache.commons.io.FileUtils.deleteDirectory(pluginDir);
        if (pluginDir.mkdirs()) {
        	log.debug("Parent created: " + pluginDir);
        }
        // A blank source returns null and leaves the freshly created empty directory in place.
        if (engineSrc == null || engineSrc.trim().length() == 0) {
            // nothing to do
            log.info("External plugins source not specified.");
            return null;
        }
        
        File engineSrcFile = new File(engineSrc);
        if (! engineSrcFile.exists()) {
            log.info("External plugins source specified, but doesn't exist. " + engineSrc);
            return null;
        }
        
        // A directory source is copied as-is, while a regular file is treated as a zip archive and
        // unpacked into the plugin directory.
        if (engineSrcFile.isDirectory()) {
            log.info("Preparing external plugins directory: " + pluginDir + " from directory: " + engineSrcFile);
            org.apache.commons.io.FileUtils.copyDirectory(engineSrcFile, pluginDir);
        } else if (engineSrcFile.isFile()) {
            log.info("Preparing external plugins directory: " + pluginDir + " from zip package: " + engineSrcFile);
            ZipUtils.unzip(engineSrcFile, pluginDir, 0);
        } else {
            // Reached only when the path exists but is neither a regular file nor a directory.
            throw new CloverServerException("Unknown plugins source! " + engineSrcFile);
        }
        
        return pluginDir;
    }
    
//------------------------------------------------------------------------------

    @XmlRootElement(name="classpath")
    private static class ClasspathRoot {
    	
        /**
         * Filled by JAXB from the classpathentry elements of the root.
         */
        private List<ClasspathEntry> classpathEntries;
        
        @SuppressWarnings("unused")
		public ClasspathRoot() {
        	// default constructor for JAXB
        }
        
        @XmlElement(name="classpathentry") 
        public List<ClasspathEntry> getClasspathEntries() {
        	// Lazily created so the getter never returns null, even when the file has no entries.
        	if (classpathEntries == null) {
        		classpathEntries = new LinkedList<ClasspathEntry>();
        	}
        	return classpathEntries;
        }
        
        public void setClasspathEntries(List<ClasspathEntry> classpathEntries) {
        	this.classpathEntries = classpathEntries;
        }
    }
    
    private static class ClasspathEntry {
    
        private String kind;
        
        private String path;
        
        @SuppressWarnings("unused")
		public ClasspathEntry() {
        	// default constructor for JAXB
        }
        
        /**
         * Bound to the "kind" attribute, whose value readEclipseClasspath compares against lib,
         * src, con, var and output.
         */
        @XmlAttribute(name="kind")
        public String getKind() {
			return kind;
		}
        
		public void setKind(String kind) {
			this.kind = kind;
		}
		
		/**
		 * Bound to the "path" attribute, stored as written in the file with no resolution.
		 */
		@XmlAttribute(name="path")
		public String getPath() {
			return path;
		}
		
		public void setPath(String path) {
			this.path = path;
		}
    } 
//------------------------------------------------------------------------------
 
	public static class EclipseClasspath {
		
		/**
		 * All lists start empty, so readEclipseClasspath can add to them directly and callers
		 * never get null.
		 */
		private List<String> libraries = new ArrayList<String>();
		private List<String> eclipseContainers = new ArrayList<String>();
		private List<String> sources = new ArrayList<String>();
		private List<String> eclipseVariables = new ArrayList<String>();
		/**
		 * Stays null unless the file has an "output" entry.
		 */
		private String eclipseOutput;
		
		public EclipseClasspath() {
		}
		
		public String getEclipseOutput() {
				return eclipseOutput;
		}
		public void setEclipseOutput(String eclipseOutput) {
			this.eclipseOutput = eclipseOutput;
		}
		public List<String> getLibraries() {
			return libraries;
		}
		public List<String> getEclipseContainers() {
			return eclipseContainers;
		}
		public List<String> getSources() {
			return sources;
		}
		public List<String> getEclipseVariables() {
			return eclipseVariables;
		}
	}


//------------------------------------------------------------------------------    
    
	/**
	 * @param configuration the configuration to set
	 */
	@javax.annotation.Resource
	public synchronized void setConfiguration(ServerConfiguration configuration) {
		this.configuration = configuration;
	}

//------------------------------------------------------------------------------

	/**
	 * @param sandboxManager the sandboxManager to set
	 */
	@javax.annotation.Resource
	public void setSandboxManager(SandboxManager2 sandboxManager) {
		// Must be set before buildClasspath or validateClasspath is called, since both use the
		// sandbox manager directly.
		this.sandboxManager = sandboxManager;
	}
	
//------------------------------------------------------------------------------
	
	/**
	 * @param security the security to set
	 */
	@javax.annotation.Resource
	public void setSecurity(SecurityService security) {
		// Supplies the current and system users under which all sandbox lookups in this class are
		// made.
		this.security = security;
		
	}
	
//------------------------------------------------------------------------------
    
	/* (non-Javadoc)
	 * @see org.springframework.context.ApplicationContextAware#setApplicationContext(org.springframework.context.ApplicationContext)
	 */
	public synchronized void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		// Used by getCompileResourceUrls to resolve the /WEB-INF resources and by the WAR copy
		// helper.
		this.applicationContext = applicationContext;
	}
	
	/* (non-Javadoc)
	 * @see org.springframework.web.context.ServletContextAware#setServletContext(javax.servlet.ServletContext)
	 */
	public synchronized void setServletContext(ServletContext servletContext) {
		// Needed for extracting WAR resources and for the servlet temp directory used when
		// preparing the plugins directory.
		this.servletContext = servletContext;        
	}



}
