/*
 * Compares a client's list of sandbox items with a fresh scan of the sandbox's storage root on the
 * server and returns the entries that differ. The client items are turned into FileInfo objects
 * keyed by path to build a DirectoryIndex, which DirScanner compares against the server index.
 * Each difference becomes a SandboxItemDifference holding a client side and a server side, either
 * of which may be null. The configuration and sandbox manager come in through setters and must be
 * set before synchronizeSandboxIndex runs. Failures are reported as an error message in the
 * returned Response instead of being thrown.
 */
package com.tordarel.server.sandbox.sync;

import com.tordarel.commons.dirscanner.DirScanner;
import com.tordarel.commons.dirscanner.DirectoryIndex;
import com.tordarel.commons.dirscanner.FileDifference;
import com.tordarel.commons.dirscanner.FileInfo;
import com.tordarel.commons.dirscanner.ProjectFilesFilter;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.facade.api.misc.FileFilter;
import com.tordarel.server.facade.api.resp.SandboxItem;
import com.tordarel.server.facade.api.resp.SandboxItemDifference;
import com.tordarel.server.persistent.Storage;
import com.tordarel.server.sandbox.SandboxManager;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Resource;

import org.apache.log4j.Logger;

public class SandboxIndexSynchronizer {

	private static Logger log = Logger.getLogger(SandboxIndexSynchronizer.class);
	public static final String STORAGE_INDEXER_BEAN_NAME = "storageIndexer";
	
	private ServerConfiguration configuration;
	private SandboxManager localSandboxManager;

	public Response<List<SandboxItemDifference>> synchronizeSandboxIndex(Storage localStorage, FileFilter fileFilter, List<SandboxItem> sandboxItemsFromClient) {
		Response<List<SandboxItemDifference>> response = new Response<>();
		try {
			String temporaryFileSuffix = configuration.getProperty("sandboxes.upload.temporary_file.suffix");
			// The ignore pattern is added to the caller's FileFilter object itself, so the caller
			// sees it afterwards. Files carrying the upload temporary suffix are left out of both
			// the server scan and the comparison.
			fileFilter.addIgnored("*" + temporaryFileSuffix);
			ProjectFilesFilter filter = new ProjectFilesFilter(fileFilter.getIgnoredFiles(), null);

			String storageRootPath = localSandboxManager.getStorageRootPath(localStorage);
			DirScanner dirScanner = DirScanner.getDefault();
			DirectoryIndex serverDirectoryStructure = dirScanner.createCurrentIndex(storageRootPath, filter);

			DirectoryIndex clientDirectoryStructure = new DirectoryIndex();
			// Keyed by path in a TreeMap, so entries are ordered by path. When two client items
			// share a path, the later one replaces the earlier.
			Map<String, FileInfo> clientFiles = new TreeMap<>();
			for (SandboxItem item : sandboxItemsFromClient) {
				FileInfo fileInfo = new FileInfo(item.getPath(), item.getName(), item.isDirectory(), item.getLastModified(), item.getSize());
				clientFiles.put(fileInfo.getPath(), fileInfo);
			}
			clientDirectoryStructure.setFiles(clientFiles);

			// The client index is passed first and the server index second, matching the
			// getClientFile and getServerFile sides read below.
			Map<String, FileDifference> differences = dirScanner.compare(clientDirectoryStructure, serverDirectoryStructure);
			List<SandboxItemDifference> diff = new ArrayList<>(differences.size());
			for (FileDifference diffItem : differences.values()) {
				SandboxItem clientFile = null;
				SandboxItem serverFile = null;
				// A side is null when the file exists only on the other side, so each side is
				// wrapped only when present.
				if (diffItem.getClientFile() != null) {
					clientFile = new SandboxItem(localStorage, diffItem.getClientFile());
				}
				if (diffItem.getServerFile() != null) {
					serverFile = new SandboxItem(localStorage, diffItem.getServerFile());
				}
				diff.add(new SandboxItemDifference(clientFile, serverFile));
			}
			response.setBean(diff);
		} catch (Throwable t) {
			response.addMessage(Message.createTextMsg(Response.MessageType.error, "Error synchronizing " + localStorage, t));
		}
		return response;
	}

	@Resource
	public void setConfiguration(ServerConfiguration configuration) {
		this.configuration = configuration;
	}

	@Resource
	public void setLocalSandboxManager(SandboxManager manager) {
		this.localSandboxManager = manager;
	}

}
