/*
 * Handles the "sandbox" URI scheme for the file-operation framework. It accepts single-URI
 * operations on sandbox URIs, and copy or move only when both ends are sandbox URIs. The
 * constructor gives a PrimitiveSandboxHandler to the base class and keeps a typed reference to it
 * for the calls that take makeParents, listInfos, copyFile2 and moveFile2, while plain calls go
 * through simpleHandler. Copy and move walk directory trees one item at a time and check for
 * thread interruption at each step. Move first tries a direct move and falls back to copy or
 * recreate, then delete.
 */
package com.tordarel.server.sandbox2;

import com.tordarel.server.Msg;
import com.tordarel.server.commons.sandbox.SandboxSettings;
import com.tordarel.server.commons.sandbox.SandboxHandlerContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;

import org.jetel.component.fileoperation.AbstractOperationHandler;
import org.jetel.component.fileoperation.FileManager;
import org.jetel.component.fileoperation.FileOperationMessages;
import org.jetel.component.fileoperation.Info;
import org.jetel.component.fileoperation.Operation;
import org.jetel.component.fileoperation.SameFileException;
import org.jetel.component.fileoperation.SimpleParameters;
import org.jetel.component.fileoperation.SingleCloverURI;
import org.jetel.component.fileoperation.URIUtils;
import org.jetel.util.ExceptionUtils;

/**
 * Sandbox operation handler.
 *
 */
public class SandboxOperationHandler extends AbstractOperationHandler implements SandboxHandlerContract {

    /** URI scheme of this handler. */
    public static final String SCHEME = "sandbox";
    
    /**
     * Shared FileManager instance, used only for default URI resolution.
     */
    private FileManager fileManager = FileManager.getInstance();
    
    /**
     * The same object as the base class's simpleHandler, cast once in the constructor so the
     * extended methods can be reached.
     */
    private PrimitiveSandboxHandler primitiveHandler;

    /**
     * Constructs a new SandboxOperationHandler with a PrimitiveSandboxHandler
     * as the simple handler.
     */
    public SandboxOperationHandler() {
        super(new PrimitiveSandboxHandler());
        // The cast cannot fail, because the base class was just given a PrimitiveSandboxHandler.
        this.primitiveHandler = (PrimitiveSandboxHandler) simpleHandler;
    }

    @Override
    public int getPriority(Operation operation) {
        return Integer.MAX_VALUE - 100;
    }

    @Override
    public boolean canPerform(Operation operation) {
        switch (operation.kind) {
        case READ:
        case WRITE:
        case INFO:
        case LIST:
        case RESOLVE:
        case DELETE:
        case CREATE:
        case FILE:
            // The scheme match ignores case, so "SANDBOX:" URIs are accepted as well.
            return operation.scheme().equalsIgnoreCase(SCHEME);
        case COPY:
        case MOVE:
            // Index 0 is the source and index 1 the target, so a copy from a local file into a
            // sandbox returns false here.
            return operation.scheme(0).equalsIgnoreCase(SCHEME) && operation.scheme(1).equalsIgnoreCase(SCHEME);
        default:
            return false;
        }
    }
    
    @Override
    public List<SingleCloverURI> resolve(SingleCloverURI uri, SimpleParameters.ResolveParameters parameters) throws IOException {
        // The resolve parameters are ignored; wildcard and other expansion is left to the
        // FileManager's default.
        return fileManager.defaultResolve(uri);
    }
    
    @Override
    protected boolean create(URI uri, SimpleParameters.CreateParameters parameters) throws IOException {
        Boolean dir = parameters.isDirectory();
        // A null isDirectory means the type was not given: a new item is then made as a file, and
        // an existing item of either type is accepted.
        boolean directory = Boolean.TRUE.equals(dir);
        boolean makeParents = Boolean.TRUE.equals(parameters.isMakeParents());
        Info info = simpleHandler.info(uri);
        boolean result = true;
        Date lastModified = parameters.getLastModified();
        if (info == null) {
            if (directory) {
                result = primitiveHandler.makeDirectory2(uri, makeParents);
            } else {
                result = primitiveHandler.createFile2(uri, makeParents);
            }
            if (lastModified != null) {
                // The result is true only if both the creation and setting the timestamp succeed.
                result &= simpleHandler.setLastModified(uri, lastModified);
            }
        } else {
            if (dir != null && !dir.equals(info.isDirectory())) {
                // The item exists with the other type; the message key is chosen from the actual
                // type of the item found.
                throw new IOException(MessageFormat.format(info.isDirectory() ? Msg.getMsg("SandboxOperationHandler.exists_not_file") : Msg.getMsg("SandboxOperationHandler.exists_not_directory"), uri));
            }
            if (lastModified != null) {
                result &= simpleHandler.setLastModified(uri, lastModified);
            } else {
                // An existing item with no requested date gets the current time, like touch, and
                // the result of this call is ignored.
                simpleHandler.setLastModified(uri, new Date());
            }
        }
        return result;
    }
    
    @Override
    protected List<Info> listDirectory(URI dirURI) throws IOException {
        // Uses listInfos so that each child's Info comes from the listing itself, not from one
        // lookup per child.
        return primitiveHandler.listInfos(dirURI);
    }
    
    @Override
    protected boolean copyInternal(URI sourceURI, URI targetURI, SimpleParameters.CopyParameters parameters) throws IOException {
        // Checked on every recursive call, so a copy of a large tree stops at the next item after
        // the thread is interrupted.
        if (Thread.currentThread().isInterrupted()) {
            throw new IOException(FileOperationMessages.getString("IOperationHandler.interrupted"));
        }
        Info sourceInfo = simpleHandler.info(sourceURI);
        Info targetInfo = simpleHandler.info(targetURI);
        if (sourceInfo == null) {
            throw new FileNotFoundException(MessageFormat.format(FileOperationMessages.getString("IOperationHandler.file_not_found"), sourceURI.toString()));
        }
        // Normalized URIs are compared, so "a/./f" and "a/f" count as the same file and are
        // refused.
        if (targetInfo != null && (sourceInfo.getURI().normalize().equals(targetInfo.getURI().normalize()))) {
            throw new SameFileException(sourceURI, targetURI);
        }
        boolean makeParents = Boolean.TRUE.equals(parameters.isMakeParents());
        if (sourceInfo.isDirectory()) {
            if (parameters.isRecursive()) {
                // A recursive directory copy needs the target to be a directory or missing; a
                // missing target is created first, with parents only if makeParents is set.
                if (targetInfo != null && !targetInfo.isDirectory()) {
                    throw new IOException(MessageFormat.format(FileOperationMessages.getString("IOperationHandler.cannot_overwrite_not_a_directory"), sourceInfo, targetInfo));
                } else if (targetInfo == null && !primitiveHandler.makeDirectory2(targetURI, makeParents)) {
                    throw new IOException(MessageFormat.format(FileOperationMessages.getString("IOperationHandler.create_failed"), targetInfo));
                } else {
                    boolean result = true;
                    for (Info childInfo : listDirectory(sourceURI)) {
                        // Results are combined with AND, so a false from one child does not stop
                        // the loop, but an exception from any child ends the whole copy.
                        result &= copyInternal(childInfo.getURI(), URIUtils.getChildURI(targetURI, childInfo.getName()), parameters);
                    }
                    return result;
                }
            } else {
                throw new IOException(MessageFormat.format(FileOperationMessages.getString("IOperationHandler.cannot_copy_directory"), sourceInfo));
            }
        } else {
            if (targetInfo != null) {
                // An existing target is left alone and reported as a success when noOverwrite is
                // set. With update set, it is also left alone unless the source is strictly newer,
                // so equal timestamps skip the copy.
                if (parameters.isNoOverwrite()) {
                    return true;
                } else if (parameters.isUpdate() && (sourceInfo.getLastModified().compareTo(targetInfo.getLastModified()) <= 0)) {
                    return true;
                }
            }
            // copyFile2 either returns the target or throws, so this is true whenever it returns.
            return primitiveHandler.copyFile2(sourceURI, targetURI, makeParents) != null;
        }
    }

    @Override
    protected boolean moveInternal(URI sourceURI, URI targetURI, SimpleParameters.MoveParameters parameters) throws IOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new IOException(FileOperationMessages.getString("IOperationHandler.interrupted"));
        }
        Info sourceInfo = simpleHandler.info(sourceURI);
        Info targetInfo = simpleHandler.info(targetURI);
        if (sourceInfo == null) {
            throw new FileNotFoundException(MessageFormat.format(FileOperationMessages.getString("IOperationHandler.file_not_found"), sourceURI.toString()));
        }
        if (targetInfo != null && (sourceInfo.getURI().normalize().equals(targetInfo.getURI().normalize()))) {
            throw new SameFileException(sourceURI, targetURI);
        }
        boolean makeParents = Boolean.TRUE.equals(parameters.isMakeParents());
        if (sourceInfo.isDirectory()) {
            // A directory can replace only an empty target directory, which is removed first; a
            // non-empty directory or a file as target is an error.
            if (targetInfo != null) {
                if (targetInfo.isDirectory()) {
                    List<URI> children = simpleHandler.list(targetURI);
                    if (children != null && children.size() > 0) {
                        throw new IOException(MessageFormat.format(FileOperationMessages.getString("IOperationHandler.not_empty"), targetInfo));
                    } else {
                        simpleHandler.removeDir(targetURI);
                    }
                } else {
                    throw new IOException(MessageFormat.format(FileOperationMessages.getString("IOperationHandler.cannot_overwrite_not_a_directory"), sourceInfo, targetInfo));
                }
            }
            IOException firstError = null;
            try {
                // A direct move is tried first; its exception is kept so it is not lost if the
                // fallback also fails.
                if (primitiveHandler.moveFile2(sourceURI, targetURI, makeParents) != null) {
                    return true;
                }
            } catch (IOException ioe) {
                firstError = ioe;
            }
            // move failed, try recursive copy and delete source dir
            try {
                // Fallback: create the target directory, move each child recursively, and remove
                // the source directory only after every child move reported true.
                if (primitiveHandler.makeDirectory2(targetURI, makeParents)) {
                    // move children recursively and delete source dir
                    boolean result = true;
                    for (Info childInfo : listDirectory(sourceURI)) {
                        result &= moveInternal(childInfo.getURI(), URIUtils.getChildURI(targetURI, childInfo.getName()), parameters);
                    }
                    return result && simpleHandler.removeDir(sourceURI);
                } else {
                    throw new IOException(MessageFormat.format(FileOperationMessages.getString("IOperationHandler.create_failed"), targetInfo));
                }
            } catch (IOException ioe) {
                // The fallback's exception is thrown, with the direct move's error passed along to
                // it through ExceptionUtils.addSuppressed.
                throw ExceptionUtils.addSuppressed(ioe, firstError);
            }
        } else {
            if (targetInfo != null) {
                if (parameters.isNoOverwrite()) {
                    return true;
                } else if (parameters.isUpdate() && (sourceInfo.getLastModified().compareTo(targetInfo.getLastModified()) <= 0)) {
                    return true;
                }
                // An existing target file is deleted before the move, so the move does not run
                // into it.
                simpleHandler.deleteFile(targetURI);
            }
            IOException firstError = null;
            try {
                if (primitiveHandler.moveFile2(sourceURI, targetURI, makeParents) != null) {
                    return true;
                }
            } catch (IOException ioe) {
                firstError = ioe;
            }
            // move failed, try copy and delete source
            try {
                // The short-circuit AND deletes the source only after copyFile2 returned; a failed
                // copy throws, and the source is kept.
                return (primitiveHandler.copyFile2(sourceURI, targetURI, makeParents) != null) && simpleHandler.deleteFile(sourceURI);
            } catch (IOException ioe) {
                throw ExceptionUtils.addSuppressed(ioe, firstError);
            }
        }
    }
    
    @Override
    public File getFile(SingleCloverURI uri, SimpleParameters.FileParameters parameters) throws IOException {
        // Succeeds only for sandboxes on local storage; remote storage and unknown sandboxes give
        // an IOException.
        return primitiveHandler.getLocalFile2(uri.toURI());
    }
    
    @Override
    public SandboxSettings resolveLocation(String providerUrl) throws IOException {
        // Delegates to the primitive handler, which asks the proxy for the sandbox access settings
        // of the provider URL.
        return primitiveHandler.resolveLocation(providerUrl);
    }

    @Override
    public String toString() {
        return "SandboxOperationHandler";
    }

}
