package com.tordarel.server.facade.api.resp;

import com.tordarel.commons.ClasspathError;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.io.File;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Class path of the jobs of a sandbox: the runtime and the compile entries, each in groups by where
 * they come from, plus what the sandbox's Eclipse project file (.classpath) declares.
 */
public class Classpath implements Serializable {

	private static final long serialVersionUID = -6541260829046119466L;

	/**
	 * Where class path entries come from.
	 */
	public static enum ClasspathEntryGroup {
		/** the sandbox's default folders (trans, lib) */
		def,
		/** the class path configured for the sandbox or job */
		config,
		/** config entries configured for the job */
		config_job,
		/** config entries configured for the sandbox */
		config_sandbox,
		/** entries of the Eclipse project file */
		file
	}

	/**
	 * One entry: a sandbox item with its local path, or just a path.
	 */
	public static class ClasspathEntry implements Serializable {

		private static final long serialVersionUID = 1L;

		private final SandboxItem sandboxItem;
		private final String path;

		public ClasspathEntry(SandboxItem sandboxItem, String path) {
			this.sandboxItem = sandboxItem;
			this.path = path;
		}

		/**
		 * @return the sandbox item, null for an entry outside sandboxes
		 */
		public SandboxItem getSandboxItem() {
			return sandboxItem;
		}

		/**
		 * @return the local path (file or directory) of the entry
		 */
		public String getPath() {
			return path;
		}

		/**
		 * @return the name shown: the sandbox path of the item, else the local path
		 */
		public String getName() {
			return sandboxItem != null ? sandboxItem.getFullStoragePath() : path;
		}

		/**
		 * @return true when the entry is a JAR (or ZIP) archive, false for a directory
		 */
		public boolean isJar() {
			// A null path counts as not an archive. The test ignores case, so "LIB.JAR" counts.
			String lower = path == null ? "" : path.toLowerCase(java.util.Locale.ENGLISH);
			return lower.endsWith(".jar") || lower.endsWith(".zip");
		}

		/**
		 * @return the URL of the local path (directories end with a slash)
		 */
		public URL toUrl() throws MalformedURLException {
			// A relative path is resolved against the working directory. File.toURI adds the
			// trailing slash only for a directory that exists. A null path throws
			// NullPointerException.
			return new File(path).toURI().toURL();
		}

		@Override
		public String toString() {
			return getName();
		}
	}

	/**
	 * EnumMap iterates in declaration order (def, config, config_job, config_sandbox, file), and
	 * that fixes the group order of the URL arrays.
	 */
	private final Map<ClasspathEntryGroup, List<ClasspathEntry>> runtimeEntries = new EnumMap<>(ClasspathEntryGroup.class);
	private final Map<ClasspathEntryGroup, List<ClasspathEntry>> compileEntries = new EnumMap<>(ClasspathEntryGroup.class);
	private final List<String> eclipseContainers = new ArrayList<>();
	private final List<String> eclipseSources = new ArrayList<>();
	private final List<String> eclipseVariables = new ArrayList<>();
	private String eclipseOutput;

	public void addRuntimeClasspathEntry(ClasspathEntryGroup group, SandboxItem item, String localPath) {
		// The group's list is created on first use. Within a group, entries keep the order they
		// were added in.
		runtimeEntries.computeIfAbsent(group, g -> new ArrayList<>()).add(new ClasspathEntry(item, localPath));
	}

	public void addRuntimeClasspathEntry(ClasspathEntryGroup group, String path) {
		// With no sandbox item, getName falls back to the path.
		addRuntimeClasspathEntry(group, null, path);
	}

	public void addCompileClasspathEntry(ClasspathEntryGroup group, SandboxItem item, String localPath) {
		compileEntries.computeIfAbsent(group, g -> new ArrayList<>()).add(new ClasspathEntry(item, localPath));
	}

	public void addCompileClasspathEntry(ClasspathEntryGroup group, String path) {
		addCompileClasspathEntry(group, null, path);
	}

	/**
	 * @return the runtime entries of the group, empty when there are none
	 */
	public List<ClasspathEntry> getRuntimeEntries(ClasspathEntryGroup group) {
		// A group that has entries returns its live list. A missing group returns a new detached
		// list, and adding to that list stores nothing.
		return runtimeEntries.getOrDefault(group, new ArrayList<>());
	}

	public List<ClasspathEntry> getCompileEntries(ClasspathEntryGroup group) {
		return compileEntries.getOrDefault(group, new ArrayList<>());
	}

	/**
	 * @return URLs of all runtime entries, in group order
	 */
	public URL[] getRuntimeClasspathResources() {
		return toUrls(runtimeEntries);
	}

	/**
	 * @return URLs of all compile entries, in group order
	 */
	public URL[] getCompileClasspathResources() {
		return toUrls(compileEntries);
	}

	private static URL[] toUrls(Map<ClasspathEntryGroup, List<ClasspathEntry>> entries) {
		List<URL> urls = new ArrayList<>();
		for (List<ClasspathEntry> group : entries.values()) {
			for (ClasspathEntry entry : group) {
				try {
					urls.add(entry.toUrl());
				} catch (MalformedURLException e) {
					// One malformed entry aborts the whole conversion with an unchecked exception.
					throw new IllegalStateException("Invalid class path entry " + entry.getPath(), e);
				}
			}
		}
		return urls.toArray(new URL[urls.size()]);
	}

	public List<String> getEclipseContainers() {
		return eclipseContainers;
	}

	public List<String> getEclipseSources() {
		return eclipseSources;
	}

	public List<String> getEclipseVariables() {
		return eclipseVariables;
	}

	public String getEclipseOutput() {
		return eclipseOutput;
	}

	public void setEclipseOutput(String eclipseOutput) {
		this.eclipseOutput = eclipseOutput;
	}

	/**
	 * Checks that the local path of every entry exists.
	 * @return the problems found (as the bean, also as warning messages)
	 */
	public Response<List<ClasspathError>> validate() {
		Response<List<ClasspathError>> response = new Response<>();
		List<ClasspathError> errors = new ArrayList<>();
		List<ClasspathEntry> all = new ArrayList<>();
		runtimeEntries.values().forEach(all::addAll);
		compileEntries.values().forEach(all::addAll);
		List<String> checked = new ArrayList<>();
		for (ClasspathEntry entry : all) {
			// A path listed in both runtime and compile entries is checked and reported once.
			// Entries with a null path are skipped.
			if (entry.getPath() == null || checked.contains(entry.getPath())) {
				continue;
			}
			checked.add(entry.getPath());
			// Checks the file system of the JVM running this method.
			if (!new File(entry.getPath()).exists()) {
				String message = "Class path entry " + entry.getName() + " does not exist";
				errors.add(new ClasspathError(ClasspathError.Severity.WARNING, entry.getName(), message));
				response.addMessage(Message.createTextMsg(Response.MessageType.warn, message));
			}
		}
		// The bean is always set. An empty list means every path exists.
		response.setBean(errors);
		return response;
	}
}
