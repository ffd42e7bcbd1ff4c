/*
 * Implements primitive sandbox file operations by passing each call to a ServerAuthorityProxy that
 * is looked up again on every call from the current context. Calls that change files get a
 * FileOperationResult back, and checkResult turns its problem type into a FileNotFoundException or
 * IOException, so these methods only ever return true or the target URI. Item lookups and folder
 * listings are wrapped in SandboxInfo2 objects. Moves go through moveFile2 or renameTo, because
 * moveFile is not supported.
 */
package com.tordarel.server.sandbox2;

import com.tordarel.server.authority.ServerAuthorityProxy;
import com.tordarel.server.commons.sandbox.SandboxSettings;
import com.tordarel.server.facade.api.exceptions.SandboxNotFoundException;
import com.tordarel.server.facade.api.resp.SandboxItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetel.component.fileoperation.Info;
import org.jetel.component.fileoperation.RecursiveDeleteHandler;
import org.jetel.component.fileoperation.URIUtils;
import org.jetel.graph.ContextProvider;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.runtime.IAuthorityProxy;
import org.jetel.graph.runtime.IAuthorityProxy.FileOperationResult;

/**
 * Provides primitive operations on sandboxes.
 *
 */
public class PrimitiveSandboxHandler implements RecursiveDeleteHandler {

    /**
     * Looks in a fixed order: a ServerAuthorityProxy stored as the "authorityProxy" context
     * parameter, then the current graph's proxy, then the default proxy. The last step is an
     * unchecked cast, so at runtime the default proxy must be a ServerAuthorityProxy or a
     * ClassCastException is thrown.
     */
    private ServerAuthorityProxy getAuthorityProxy() throws IOException {
        Object proxyContextParameter = ContextProvider.getContextParameter("authorityProxy");
        if (proxyContextParameter != null && proxyContextParameter instanceof ServerAuthorityProxy) {
            return (ServerAuthorityProxy) proxyContextParameter;
        }
        TransformationGraph graph = ContextProvider.getGraph();
        if (graph != null) {
            IAuthorityProxy graphProxy = graph.getAuthorityProxy();
            if (graphProxy instanceof ServerAuthorityProxy) {
                return (ServerAuthorityProxy) graphProxy;
            }
        }
        return (ServerAuthorityProxy) IAuthorityProxy.getDefaultProxy();
    }
    
    @Override
    public Info info(URI uri) throws IOException {
        ServerAuthorityProxy authorityProxy = getAuthorityProxy();
        SandboxItem item = authorityProxy.getSandboxItem(uri.normalize());
        
        // A missing item, or one that does not exist, gives null instead of an exception; create
        // and the copy and move code in SandboxOperationHandler read null as "not there".
        if (item == null || !item.exists()) {
            return null;
        }
        URI parentURI = URIUtils.getParentURI(uri);
        SandboxItem parentSandboxItem = (parentURI == null) ? null : authorityProxy.getSandboxItem(parentURI);
        // The parent URI is passed on only if the parent was found and is a directory; if there is
        // no parent URI, or the parent is not a directory, the info gets a null parent.
        return new SandboxInfo2(item, uri, (parentSandboxItem != null && parentSandboxItem.isDirectory()) ? parentURI : null);
    }

    @Override
    public List<URI> list(URI uri) throws IOException {
        SandboxItem[] children = getAuthorityProxy().getFolderContent(uri);
        // A null folder content becomes an empty list, so callers never get null.
        if (children == null) {
            return new ArrayList<URI>(0);
        }
        List<URI> ret = new ArrayList<URI>(children.length);
        for (SandboxItem child : children) {
            // Each child URI is the folder URI plus the child's name, kept in the order the proxy
            // returned the children.
            ret.add(URIUtils.getChildURI(uri, child.getName()));
        }
        return ret;
    }
    
    /**
     * Does the same as list, but wraps each child item directly with the listed URI as its parent,
     * so no separate info lookup is made per child.
     */
    public List<Info> listInfos(URI uri) throws IOException {
        SandboxItem[] children = getAuthorityProxy().getFolderContent(uri);
        if (children == null) {
            return new ArrayList<Info>(0);
        }
        List<Info> ret = new ArrayList<Info>(children.length);
        for (SandboxItem child : children) {
            ret.add(new SandboxInfo2(child, URIUtils.getChildURI(uri, child.getName()), uri));
        }
        return ret;
    }

    public boolean createFile(URI uri) throws IOException {
        return createFile2(uri, false);
    }
    
    /**
     * Creates a new empty file.
     * @param uri URI of the new file
     * @param makeParents whether to create the parent dirs if they don't exist
     */
    public boolean createFile2(URI uri, boolean makeParents) throws IOException {
        // The proxy reports failure in the result instead of throwing; checkResult throws on
        // failure, so true is the only value ever returned.
        FileOperationResult result = getAuthorityProxy().createFile(uri, makeParents);
        checkResult(result);
        return true;
    }
    
    public boolean makeDir(URI uri) throws IOException {
        // This result is returned as is, without checkResult, so a failed directory creation shows
        // up as false rather than as an exception.
        return getAuthorityProxy().makeDirectory(uri, false);
    }
    
    public boolean makeDirectory2(URI uri, boolean makeParents) throws IOException {
        return getAuthorityProxy().makeDirectory(uri, makeParents);
    }

    @Override
    public boolean deleteFile(URI uri) throws IOException {
        FileOperationResult result = getAuthorityProxy().deleteFile(uri);
        checkResult(result);
        return true;
    }

    /**
     * Used by both removeDir (non-recursive) and removeDirRecursively (recursive), so both get the
     * same checkResult error mapping.
     */
    private boolean removeDirectory(URI uri, boolean recursive) throws IOException {
        FileOperationResult result = getAuthorityProxy().removeDirectory(uri, recursive);
        checkResult(result);
        return true;
    }
    
    @Override
    public boolean removeDir(URI uri) throws IOException {
        return removeDirectory(uri, false);
    }
    
    public boolean removeDirRecursively(URI uri) throws IOException {
        return removeDirectory(uri, true);
    }

    public ReadableByteChannel read(URI uri) throws IOException {
        return getAuthorityProxy().getSandboxResourceInput(uri);
    }

    public WritableByteChannel write(URI uri) throws IOException {
        // false asks the proxy to overwrite; append passes true to add to the end of the existing
        // content.
        return getAuthorityProxy().getSandboxResourceOutput(uri, false);
    }

    public WritableByteChannel append(URI uri) throws IOException {
        return getAuthorityProxy().getSandboxResourceOutput(uri, true);
    }

    @Override
    public boolean setLastModified(URI uri, Date date) throws IOException {
        return getAuthorityProxy().setLastModified(uri, date);
    }

    @Override
    public URI moveFile(URI source, URI target) throws IOException {
        // Always throws; moves are done through moveFile2 or renameTo instead.
        throw new UnsupportedOperationException();
    }
    
    /**
     * Three problem types throw at once with their own messages. The general failure types share
     * one path that adds ": " and the file path when it is known and keeps the proxy's exception
     * as the cause; for example GENERAL_DELETE_ERROR on "/a/b" gives "Delete failed: /a/b". Any
     * problem type not listed leaves msg null, so the method returns normally.
     */
    private void checkResult(FileOperationResult result) throws IOException {
        String msg = null;
        
        switch (result.problemType) {
            case NO_PROBLEM:
                return;
            case FILE_NOT_FOUND:
                // Only the path is passed here; result.exception is not attached.
                throw new FileNotFoundException(result.filePath);
            case FILE_UNREADABLE:
                throw new IOException(MessageFormat.format("File cannot be read: {0}", result.filePath));
            case FILE_UNCHANGEABLE:
                throw new IOException(MessageFormat.format("Cannot write to file: {0}", result.filePath));
            case GENERAL_COPY_ERROR:
                msg = "Copy failed";
                break;
            case GENERAL_MOVE_ERROR:
                msg = "Move failed";
                break;
            case GENERAL_DELETE_ERROR:
                msg = "Delete failed";
                break;
            case GENERAL_OPERATION_FAILURE:
                msg = "Operation failed";
                break;
            case NOT_SANDBOX_URL:
                msg = "Not a sandbox URL";
                break;
        } //END switch
        
        if (msg != null) {
            if (result.filePath != null) {
                msg += ": " + result.filePath;
            }
            throw new IOException(msg, result.exception);
        }
    }
    
    public URI copyFile2(URI source, URI target, boolean makeParents) throws IOException {
        FileOperationResult result = getAuthorityProxy().copyFile(source, target, makeParents);
        checkResult(result);
        // Returns the requested target, not a URI from the proxy; callers test it against null to
        // decide success.
        return target;
    }
    
    public URI copyFile(URI source, URI target) throws IOException {
        return copyFile2(source, target, false);
    }
    
    public URI moveFile2(URI source, URI target, boolean makeParents) throws IOException {
        FileOperationResult result = getAuthorityProxy().moveFile(source, target, makeParents);
        checkResult(result);
        return target;
    }
    
    public URI renameTo(URI source, URI target) throws IOException {
        return moveFile2(source, target, false);
    }
    
    public File getLocalFile2(URI uri) throws IOException {
        try {
            File file = getAuthorityProxy().getLocalFile(uri);
            // A null local file means the item is not on the local file system.
            if (file == null) {
                throw new IOException(uri + " is located in a remote storage");
            }
            return file;
        } catch (SandboxNotFoundException e) {
            // The SandboxNotFoundException is wrapped so callers only have to handle IOException.
            throw new IOException("Storage not found", e);
        }
    }
    
    public SandboxSettings resolveLocation(String providerUrl) throws IOException {
        // Returned as is, with no result check.
        return getAuthorityProxy().getSandboxAccessInfo(providerUrl);
    }
    
    @Override
    public String toString() {
        return "PrimitiveSandboxOperationHandler";
    }
    
}
