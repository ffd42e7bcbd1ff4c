/*
 * Lists files inside a sandbox while keeping the listing within the sandbox root and its settings.
 * directoryStream takes the sandbox code from the URL and loads its settings through getConfig.
 * When there is no root, it defers to the default handler; otherwise it checks the relative path,
 * resolves it under the root and builds a SandboxContext. A single file yields a one-entry stream,
 * and a directory is listed by listDirectory, either directly or through recursiveDirectoryStream.
 * listDirectory reads the local directory through the registered file-list handler and wraps each
 * entry in SandboxInfo, and withoutExcludedDirectories drops excluded directories from the result.
 */
package com.tordarel.server.commons.sandbox;

import com.tordarel.commons.sandbox.SandboxPathUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.nio.file.DirectoryStream;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.jetel.component.fileoperation.CloverURI;
import org.jetel.component.fileoperation.DirectoryStreamHandler;
import org.jetel.component.fileoperation.FileManager;
import org.jetel.component.fileoperation.FileOperationMessages;
import org.jetel.component.fileoperation.IOperationHandler;
import org.jetel.component.fileoperation.Info;
import org.jetel.component.fileoperation.Operation;
import org.jetel.component.fileoperation.RecursiveDirectoryStream;
import org.jetel.component.fileoperation.SimpleParameters;
import org.jetel.component.fileoperation.SingleCloverURI;
import org.jetel.util.file.SandboxUrlUtils;
import org.jetel.util.file.stream.DirectoryStreams;
import org.jetel.util.file.stream.FilterDirectoryStream;
import org.jetel.util.file.stream.MapDirectoryStream;
import org.jetel.util.file.stream.MapFunction;

/**
 * Provides operations for CloverDataServer sandboxes.
 */
public interface SandboxOperationHandler extends IOperationHandler {

	/**
	 * Shared by the default and static methods; interface fields are implicitly public, static and
	 * final.
	 */
	static final FileManager fileManager = FileManager.getInstance();

	/**
	 * A single shared parameter object, used for every local listing made in listDirectory.
	 */
	static final SimpleParameters.ListParameters listParameters = new SimpleParameters.ListParameters();

	public SandboxSettings getConfig(String sandboxCode) throws IOException;

	/**
	 * @see org.jetel.component.fileoperation.IOperationHandler#directoryStream(org.jetel.component.fileoperation.SingleCloverURI,
	 * org.jetel.component.fileoperation.SimpleParameters.ListParameters)
	 */
	@Override
	public default DirectoryStream<Info> directoryStream(SingleCloverURI uri, SimpleParameters.ListParameters parameters) throws IOException {
		String url = uri.toURI().toString();
		String sandboxCode = SandboxUrlUtils.getSandboxCode(url);
		SandboxSettings config = getConfig(sandboxCode);
		File rootFile = config.root;
		if (rootFile == null) {
			// no security constraints
			return IOperationHandler.super.directoryStream(uri, parameters);
		}
		URI rootDir = rootFile.toURI().normalize();
		// The sandbox-relative path is rejected if it points outside the sandbox, before it is
		// resolved against the root.
		String relativePath = SandboxUrlUtils.getRelativeUrl(url);
		// perform check sandbox security
		if (SandboxPathUtils.isOutsideSandbox(relativePath)) {
			throw new IOException(FileOperationMessages.formatMessage("MSG_ITEM_IS_NOT_SANDBOX_SUBELEMENT", relativePath));
		}
		// Resolving against the normalized root URI maps the sandbox-relative path to a local
		// file.
		File directory = new File(rootDir.resolve(relativePath));
		if (!directory.exists()) {
			throw new FileNotFoundException(url);
		}
		// A URL ending in a slash must name a directory; a plain file at that URL is reported as
		// not found.
		if (url.endsWith("/")) {
			if (!directory.isDirectory()) {
				throw new FileNotFoundException(FileOperationMessages.formatMessage("IOperationHandler.not_a_directory", url));
			}
		}
		// Captures the root and settings so that the static helpers and the SandboxInfo entries
		// can reach them without this handler.
		SandboxContext context = new SandboxContext() {

			@Override
			public URI getRootURI() {
				return rootDir;
			}

			@Override
			public SandboxSettings getConfig() {
				return config;
			}

		};
		DirectoryStream<Info> directoryStream;
		// The info is taken from the file manager for the original sandbox URI, and its getURI is
		// what the listing helpers receive.
		Info info = fileManager.info(uri).getInfo();
		if (!info.isDirectory()) {
			// not a directory case
			directoryStream = DirectoryStreams.singleton(info);
		} else if (parameters.isRecursive()) {
			directoryStream = recursiveDirectoryStream(info.getURI(), context);
		} else {
			directoryStream = listDirectory(info.getURI(), context);
		}
		// Applied after the listing, so in a recursive listing an excluded directory is left out
		// of the results. Its contents are skipped by the filter in recursiveDirectoryStream.
		return withoutExcludedDirectories(directoryStream, config);
	}

	/**
	 * Hides directories whose name matches any exclude pattern of the settings; the stream is
	 * returned as it is when there are none.
	 */
	static DirectoryStream<Info> withoutExcludedDirectories(DirectoryStream<Info> directoryStream, final SandboxSettings config) {
		// A null or empty pattern list means there is nothing to hide.
		if (CollectionUtils.isEmpty(config.excludePatterns)) {
			return directoryStream;
		}
		DirectoryStream.Filter filter = new DirectoryStream.Filter() {

			public boolean isVisible(Info entry) throws IOException {
				// Files always pass; only directories are tested against the patterns.
				if (!entry.isDirectory()) {
					return true;
				}
				for (Pattern excludePattern : config.excludePatterns) {
					// The whole name must match, not just part of it: the pattern "tmp" hides a
					// directory named "tmp" but not one named "tmp2".
					if (excludePattern.matcher(entry.getName()).matches()) {
						return false;
					}
				}
				return true;
			}

			@Override
			public boolean accept(Object entry) throws IOException {
				return isVisible((Info) entry);
			}

		};
		return new FilterDirectoryStream<Info>(directoryStream, filter);
	}

	/**
	 * Walks the tree below uri, listing each directory through listDirectory with the exclude
	 * filter applied.
	 */
	static DirectoryStream<Info> recursiveDirectoryStream(final URI uri, final SandboxContext context) throws IOException {
		DirectoryStreamHandler directoryStreamHandler = new DirectoryStreamHandler() {

			@Override
			public DirectoryStream<Info> directoryStream(URI uri) throws IOException {
				// excluded directories are neither returned nor descended into
				return withoutExcludedDirectories(listDirectory(uri, context), context.getConfig());
			}

		};
		return new RecursiveDirectoryStream(uri, directoryStreamHandler);
	}

	static DirectoryStream<Info> listDirectory(final URI uri, final SandboxContext context) throws IOException {
		String url = uri.toString();
		// Converts the sandbox URL back to a local file under the root taken from the context.
		String relativePath = SandboxUrlUtils.getRelativeUrl(url);
		File directory = new File(context.getRootURI().resolve(relativePath));
		if (!directory.exists()) {
			throw new FileNotFoundException(url);
		}
		if (url.endsWith("/")) {
			if (!directory.isDirectory()) {
				throw new FileNotFoundException(FileOperationMessages.formatMessage("IOperationHandler.not_a_directory", url));
			}
		}
		// The actual listing uses the handler registered for local file URIs.
		IOperationHandler operationHandler = fileManager.findHandler(Operation.list("file"));
		DirectoryStream<Info> localDirectoryStream = operationHandler.directoryStream(CloverURI.createSingleURI(directory.toURI()), listParameters);
		MapFunction<Info, Info> map = new MapFunction<Info, Info>() {

			@Override
			public Info map(Info info) {
				// Each local entry is wrapped again with the sandbox directory uri as its parent,
				// so listed URIs stay in sandbox form instead of local file form.
				return new SandboxInfo(info, uri, context);
			}

		};
		return new MapDirectoryStream<>(localDirectoryStream, map);
	}

	/**
	 * @see org.jetel.component.fileoperation.IOperationHandler#wildcardDirectoryStream(org.jetel.component.fileoperation.SingleCloverURI)
	 */
	public default DirectoryStream<SingleCloverURI> wildcardDirectoryStream(SingleCloverURI uri) throws IOException {
		// Wildcard expansion is delegated to the file manager's default implementation.
		return fileManager.defaultWildcardDirectoryStream(uri);
	}

}
