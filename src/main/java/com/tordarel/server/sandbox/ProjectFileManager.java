/*
 * Keeps server-side copies of the ".project" and ".classpath" files for a storage, in a
 * per-storage folder under the servlet temp directory. handlesFileOperations accepts only these
 * two names and only when the user's combined access to the storage works out as read-only. Each
 * file method first rejects any other name, then resolves the folder through getTempDirectory,
 * which also tries to create it. getAccessLevel combines sandbox permissions, the JVM security
 * manager and OS permissions on the storage root folder.
 */
package com.tordarel.server.sandbox;

import com.tordarel.server.facade.api.exceptions.CloverSecurityException;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.exceptions.SandboxItemException;
import com.tordarel.server.facade.api.resp.InputStreamHandler;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.SandboxPermission.PermissionType;
import com.tordarel.server.persistent.Storage;
import com.tordarel.server.persistent.User;
import com.tordarel.server.security.SecurityService;
import com.tordarel.server.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.ServletContext;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.springframework.web.context.ServletContextAware;

public class ProjectFileManager implements ServletContextAware {

	private static Logger log = Logger.getLogger(ProjectFileManager.class);
	
	/**
	 * Names are matched as whole strings, so "sub/.project" or ".Project" are not in the list.
	 */
	final static List<String> PROJECT_METADATA_FILES = Collections.unmodifiableList(
			Arrays.asList(
					".project", 
					".classpath"
			)
	);
	
	private ServletContext servletContext;
	
	private SecurityService security;

	private SandboxManager localSandboxManager;

	private enum FileAccessLevel { READ_ONLY, WRITE_ONLY, READ_WRITE, NONE };
	
	public boolean handlesFileOperations(Storage storage, String file, User user) {
		if (!PROJECT_METADATA_FILES.contains(file)) {
			return false;
		}
		// Read-write, write-only and no access all give false here.
		return (getAccessLevel(storage, user) == FileAccessLevel.READ_ONLY);
	}
	
	/**
	 * Returns the path whether or not the file exists yet.
	 */
	public File getFile(Storage storage, String fname) {
		checkMetadataFileName(fname);
		File tmp = getTempDirectory(storage);
		return new File(tmp, fname);
	}
	
	public File createFile(Storage storage, String fname) {
		checkMetadataFileName(fname);
		File tmp = getTempDirectory(storage);
		// getTempDirectory already tried mkdirs and only logged a failure; this second attempt
		// turns a failure into an exception.
		if (!tmp.exists()) {
			try {
				Files.createDirectories(tmp.toPath());
			} catch (IOException e) {
				throw new CloverServerException(tmp + " could not be created.");
			}
		}
		File file = new File(tmp, fname);
		try {
			// Files.createFile does not overwrite, so an existing file ends in
			// CloverServerException.
			Files.createFile(file.toPath());
		} catch (IOException e) {
			throw new CloverServerException("Could not create file " + fname, e);
		}
		return file;
	}
	
	public void deleteFile(Storage storage, String fname) {
		checkMetadataFileName(fname);
		File tmp = getTempDirectory(storage);
		File file = new File(tmp, fname);
		try {
			Files.delete(file.toPath());
		} catch (IOException e) {
			throw new CloverServerException("Could not delete " + file);
		}
	}
	
	public InputStreamHandler getFileContent(Storage storage, String fname) {
		checkMetadataFileName(fname);
		File tmp = getTempDirectory(storage);
		File file = new File(tmp, fname);
		try {
			// The opened stream is passed on inside the handler without being closed here; a
			// missing file fails with FileNotFoundException, rethrown as SandboxItemException.
			return InputStreamHandler.create(new FileInputStream(file), file.length(), file.lastModified());
		} catch (IOException e) {
			throw new SandboxItemException(e.getMessage(), e);
		}
	}
	
	public File updateFileContent(Storage storage, String fname, InputStream input, boolean append) {
		checkMetadataFileName(fname);
		File tmp = getTempDirectory(storage);
		File file = new File(tmp, fname);
		FileOutputStream out = null;
		try {
			// With append false the file is created or truncated; this needs the folder that
			// getTempDirectory tries to create.
			out = new FileOutputStream(file, append);
			IOUtils.copy(input, out);
		} catch (IOException e) {
			throw new SandboxItemException(e.getMessage(), e);
		} finally {
			// Both the caller's input and the output are closed on every path, so the input is
			// consumed and closed here.
			IOUtils.closeQuietly(input);
			IOUtils.closeQuietly(out);
		}
		return file;
	}
		
	private FileAccessLevel getAccessLevel(Storage storage, User user) {
		boolean srpLogical = false, swpLogical = false; 
		
		Sandbox sandbox = storage.getSandbox();
		try {
			// A denied permission shows up as a thrown CloverSecurityException, so the flag stays
			// false only when that exception is caught.
			security.checkSandboxPermission(PermissionType.read, user, sandbox);
			srpLogical = true;
		} catch (CloverSecurityException e) {}
		try {
			security.checkSandboxPermission(PermissionType.write, user, sandbox);
			swpLogical = true;
		} catch (CloverSecurityException e) {}
		
		// Without read or write sandbox permission, neither the security manager nor the file
		// system is consulted.
		if (!(swpLogical || srpLogical)) {
			return FileAccessLevel.NONE;
		}

		boolean srpFileSystem = false, swpFileSystem = false;
		
		String sandboxRootRaw = localSandboxManager.getStorageRootPath(storage);
		SecurityManager sman = System.getSecurityManager();
		// With no security manager installed, this layer counts as allowing both read and write.
		if (sman != null) {
			try {
				sman.checkWrite(sandboxRootRaw);
				swpFileSystem = true;
			} catch (SecurityException e) {}
			try {
				sman.checkRead(sandboxRootRaw);
				srpFileSystem = true;
			} catch (SecurityException e) {}
		} else {
			srpFileSystem = true;
			swpFileSystem = true;
		}
		if (!(srpFileSystem || swpFileSystem)) {
			return FileAccessLevel.NONE;
		}

		Path sandboxRoot = Paths.get(sandboxRootRaw);
		// The last layer asks the OS whether this process can read or write the storage root
		// folder.
		boolean srpOsFileSystem = Files.isReadable(sandboxRoot);
		boolean swpOsFileSystem = Files.isWritable(sandboxRoot);
		
		// Make sure that user cannot both read and write if one of the checks above failed.
		boolean rp = srpLogical && srpFileSystem && srpOsFileSystem;
		boolean wp = swpLogical && swpFileSystem && swpOsFileSystem;
		
		if (rp) {
			// Example: read passes all three layers, but the OS reports the root as not writable,
			// so wp is false and the result is READ_ONLY.
			return (wp ? FileAccessLevel.READ_WRITE : FileAccessLevel.READ_ONLY);
		} else {
			return (wp ? FileAccessLevel.WRITE_ONLY : FileAccessLevel.NONE);
		}
	}
	
	private void checkMetadataFileName(String fname) {
		if (!PROJECT_METADATA_FILES.contains(fname)) {
			throw new CloverServerException(fname + " is not a project metadata file.");
		}
	}
	
	private File getTempDirectory(Storage storage) {
		File servletTemp = Utils.getServletTempDirectory(servletContext);
		// One folder per storage code, as servletTemp/clover-project-files/<code>.
		File tempDirStorage = new File(servletTemp, "clover-project-files/" + storage.getCode());
		if (!tempDirStorage.exists()) {
			if (!tempDirStorage.mkdirs()) {
				// A failure is only logged; the path is still returned, and later file operations
				// on it fail.
				log.error("Failed to create temp dir " + tempDirStorage);
			}
		}
		return tempDirStorage;
	}
	
	public void setLocalSandboxManager(SandboxManager localSandboxManager) {
		this.localSandboxManager = localSandboxManager;
	}
	
	@Override
	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;		
	}
	
	@Resource
	public void setSecurity(SecurityService security) {
		this.security = security;		
	}
	
}
