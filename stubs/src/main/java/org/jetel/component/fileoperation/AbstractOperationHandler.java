// Stand-in for the ETL engine's file operations: operation handler built on a primitive handler: copy, move, delete, list, info, create,
// read and write of files and directories, with hooks a storage can override.
package org.jetel.component.fileoperation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jetel.component.fileoperation.SimpleParameters.CopyParameters;
import org.jetel.component.fileoperation.SimpleParameters.CreateParameters;
import org.jetel.component.fileoperation.SimpleParameters.DeleteParameters;
import org.jetel.component.fileoperation.SimpleParameters.FileParameters;
import org.jetel.component.fileoperation.SimpleParameters.InfoParameters;
import org.jetel.component.fileoperation.SimpleParameters.ListParameters;
import org.jetel.component.fileoperation.SimpleParameters.MoveParameters;
import org.jetel.component.fileoperation.SimpleParameters.ReadParameters;
import org.jetel.component.fileoperation.SimpleParameters.ResolveParameters;
import org.jetel.component.fileoperation.SimpleParameters.WriteParameters;

public abstract class AbstractOperationHandler implements IOperationHandler {

	protected final SimpleHandler simpleHandler;

	protected AbstractOperationHandler(SimpleHandler simpleHandler) {
		this.simpleHandler = simpleHandler;
	}

	private static void checkInterrupted() throws IOException {
		if (Thread.currentThread().isInterrupted()) {
			throw new IOException(FileOperationMessages.getString("IOperationHandler.interrupted"));
		}
	}

	/** A target that is an existing directory receives the source under its own name. */
	private URI effectiveTarget(URI source, URI target) throws IOException {
		Info targetInfo = simpleHandler.info(target);
		Info sourceInfo = simpleHandler.info(source);
		if (targetInfo != null && targetInfo.isDirectory() && sourceInfo != null && !sourceInfo.getURI().normalize().equals(targetInfo.getURI().normalize())
				&& (sourceInfo.isFile() || target.toString().endsWith("/"))) {
			return URIUtils.getChildURI(target, sourceInfo.getName());
		}
		return target;
	}

	@Override
	public SingleCloverURI copy(SingleCloverURI source, SingleCloverURI target, CopyParameters parameters) throws IOException {
		URI targetUri = effectiveTarget(source.toURI(), target.toURI());
		return copyInternal(source.toURI(), targetUri, parameters) ? CloverURI.createSingleURI(targetUri) : null;
	}

	@Override
	public SingleCloverURI move(SingleCloverURI source, SingleCloverURI target, MoveParameters parameters) throws IOException {
		URI targetUri = effectiveTarget(source.toURI(), target.toURI());
		return moveInternal(source.toURI(), targetUri, parameters) ? CloverURI.createSingleURI(targetUri) : null;
	}

	@Override
	public ReadableContent getInput(final SingleCloverURI source, ReadParameters parameters) throws IOException {
		final URI uri = source.toURI();
		return new ReadableContent() {
			@Override
			public ReadableByteChannel read() throws IOException {
				return simpleHandler.read(uri);
			}
		};
	}

	@Override
	public WritableContent getOutput(final SingleCloverURI target, WriteParameters parameters) throws IOException {
		final URI uri = target.toURI();
		return new WritableContent() {
			@Override
			public WritableByteChannel write() throws IOException {
				return simpleHandler.write(uri);
			}

			@Override
			public WritableByteChannel append() throws IOException {
				return simpleHandler.append(uri);
			}
		};
	}

	@Override
	public SingleCloverURI delete(SingleCloverURI target, DeleteParameters parameters) throws IOException {
		URI uri = target.toURI();
		Info info = simpleHandler.info(uri);
		if (info == null) {
			throw new FileNotFoundException(FileOperationMessages.formatMessage("IOperationHandler.file_not_found", uri));
		}
		boolean recursive = parameters != null && parameters.isRecursive();
		boolean result;
		if (info.isDirectory()) {
			if (recursive) {
				result = simpleHandler instanceof RecursiveDeleteHandler ? ((RecursiveDeleteHandler) simpleHandler).removeDirRecursively(uri)
						: deleteRecursively(uri);
			} else {
				List<URI> children = simpleHandler.list(uri);
				if (children != null && !children.isEmpty()) {
					throw new IOException(FileOperationMessages.formatMessage("IOperationHandler.cannot_remove_directory", uri));
				}
				result = simpleHandler.removeDir(uri);
			}
		} else {
			result = simpleHandler.deleteFile(uri);
		}
		if (!result) {
			throw new IOException(FileOperationMessages.formatMessage("IOperationHandler.delete_failed", uri));
		}
		return target;
	}

	private boolean deleteRecursively(URI uri) throws IOException {
		checkInterrupted();
		Info info = simpleHandler.info(uri);
		if (info == null) {
			return true;
		}
		if (info.isDirectory()) {
			boolean result = true;
			for (URI child : simpleHandler.list(uri)) {
				result &= deleteRecursively(child);
			}
			return result && simpleHandler.removeDir(uri);
		}
		return simpleHandler.deleteFile(uri);
	}

	@Override
	public List<SingleCloverURI> resolve(SingleCloverURI wildcards, ResolveParameters parameters) throws IOException {
		return FileManager.getInstance().defaultResolve(wildcards);
	}

	@Override
	public List<Info> list(SingleCloverURI target, ListParameters parameters) throws IOException {
		URI uri = target.toURI();
		Info info = simpleHandler.info(uri);
		if (info == null) {
			throw new FileNotFoundException(FileOperationMessages.formatMessage("IOperationHandler.file_not_found", uri));
		}
		if (!info.isDirectory()) {
			if (uri.toString().endsWith("/")) {
				throw new FileNotFoundException(FileOperationMessages.formatMessage("IOperationHandler.not_a_directory", uri));
			}
			return Collections.singletonList(info);
		}
		List<Info> result = new ArrayList<>();
		collect(info.getURI(), parameters != null && parameters.isRecursive(), result);
		return result;
	}

	private void collect(URI directory, boolean recursive, List<Info> result) throws IOException {
		checkInterrupted();
		for (Info child : listDirectory(directory)) {
			result.add(child);
			if (recursive && child.isDirectory()) {
				collect(child.getURI(), true, result);
			}
		}
	}

	@Override
	public Info info(SingleCloverURI target, InfoParameters parameters) throws IOException {
		return simpleHandler.info(target.toURI());
	}

	@Override
	public SingleCloverURI create(SingleCloverURI target, CreateParameters parameters) throws IOException {
		return create(target.toURI(), parameters == null ? new CreateParameters() : parameters) ? target : null;
	}

	@Override
	public File getFile(SingleCloverURI uri, FileParameters parameters) throws IOException {
		URI u = uri.toURI();
		if (u.getScheme() == null || "file".equalsIgnoreCase(u.getScheme())) {
			return u.isAbsolute() ? new File(u) : new File(u.getPath());
		}
		throw new IOException(FileOperationMessages.formatMessage("IOperationHandler.no_local_file", u));
	}

	// --- hooks ---

	/** Creates a file or a directory (or only updates its modification time when it exists). */
	protected boolean create(URI uri, CreateParameters parameters) throws IOException {
		boolean directory = Boolean.TRUE.equals(parameters.isDirectory()) || uri.toString().endsWith("/");
		boolean makeParents = Boolean.TRUE.equals(parameters.isMakeParents());
		Info info = simpleHandler.info(uri);
		boolean result = true;
		if (info == null) {
			if (makeParents) {
				makeParents(uri);
			}
			result = directory ? simpleHandler.makeDir(uri) : simpleHandler.createFile(uri);
		} else if (parameters.isDirectory() != null && parameters.isDirectory() != info.isDirectory()) {
			throw new IOException(FileOperationMessages.formatMessage("IOperationHandler.create_failed", uri));
		}
		Date lastModified = parameters.getLastModified();
		if (result) {
			result = simpleHandler.setLastModified(uri, lastModified != null ? lastModified : new Date());
		}
		return result;
	}

	private void makeParents(URI uri) throws IOException {
		URI parent = URIUtils.getParentURI(uri);
		if (parent == null || parent.equals(uri) || parent.getPath() == null || parent.getPath().equals("/") || parent.getPath().isEmpty()) {
			return;
		}
		if (simpleHandler.info(parent) == null) {
			makeParents(parent);
			simpleHandler.makeDir(parent);
		}
	}

	/** The entries of a directory. */
	protected List<Info> listDirectory(URI directory) throws IOException {
		List<Info> result = new ArrayList<>();
		for (URI child : simpleHandler.list(directory)) {
			Info info = simpleHandler.info(child);
			if (info != null) {
				result.add(info);
			}
		}
		return result;
	}

	protected boolean copyInternal(URI source, URI target, CopyParameters parameters) throws IOException {
		checkInterrupted();
		Info sourceInfo = simpleHandler.info(source);
		if (sourceInfo == null) {
			throw new FileNotFoundException(FileOperationMessages.formatMessage("IOperationHandler.file_not_found", source));
		}
		Info targetInfo = simpleHandler.info(target);
		if (targetInfo != null && sourceInfo.getURI().normalize().equals(targetInfo.getURI().normalize())) {
			throw new SameFileException(source, target);
		}
		if (Boolean.TRUE.equals(parameters.isMakeParents())) {
			makeParents(target);
		}
		if (sourceInfo.isDirectory()) {
			if (!parameters.isRecursive()) {
				throw new IOException(FileOperationMessages.formatMessage("IOperationHandler.cannot_copy_directory", source));
			}
			if (targetInfo != null && !targetInfo.isDirectory()) {
				throw new IOException(FileOperationMessages.formatMessage("IOperationHandler.cannot_overwrite_not_a_directory", source, target));
			}
			if (targetInfo == null && !simpleHandler.makeDir(target)) {
				throw new IOException(FileOperationMessages.formatMessage("IOperationHandler.create_failed", target));
			}
			boolean result = true;
			for (Info child : listDirectory(source)) {
				result &= copyInternal(child.getURI(), URIUtils.getChildURI(target, child.getName()), parameters);
			}
			return result;
		}
		if (targetInfo != null) {
			if (parameters.isNoOverwrite()) {
				return true;
			}
			if (parameters.isUpdate() && sourceInfo.getLastModified() != null && targetInfo.getLastModified() != null
					&& sourceInfo.getLastModified().compareTo(targetInfo.getLastModified()) <= 0) {
				return true;
			}
		}
		return simpleHandler.copyFile(source, target) != null;
	}

	protected boolean moveInternal(URI source, URI target, MoveParameters parameters) throws IOException {
		checkInterrupted();
		Info sourceInfo = simpleHandler.info(source);
		if (sourceInfo == null) {
			throw new FileNotFoundException(FileOperationMessages.formatMessage("IOperationHandler.file_not_found", source));
		}
		Info targetInfo = simpleHandler.info(target);
		if (targetInfo != null && sourceInfo.getURI().normalize().equals(targetInfo.getURI().normalize())) {
			throw new SameFileException(source, target);
		}
		if (Boolean.TRUE.equals(parameters.isMakeParents())) {
			makeParents(target);
		}
		if (targetInfo != null && !sourceInfo.isDirectory()) {
			if (parameters.isNoOverwrite()) {
				return true;
			}
			if (parameters.isUpdate() && sourceInfo.getLastModified() != null && targetInfo.getLastModified() != null
					&& sourceInfo.getLastModified().compareTo(targetInfo.getLastModified()) <= 0) {
				return true;
			}
			simpleHandler.deleteFile(target);
		}
		if (simpleHandler.moveFile(source, target) != null) {
			return true;
		}
		CopyParameters copy = new CopyParameters().setRecursive(true).setMakeParents(parameters.isMakeParents());
		return copyInternal(source, target, copy) && deleteRecursively(source);
	}
}
