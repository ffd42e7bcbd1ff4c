/*
 * Adapts a SandboxItem to the file-operation Info interface. Name, type, flags, size and
 * modification time are read from the item on every call, while the URI and parent directory are
 * fixed when the object is built. Link status, creation time and access time are not known and are
 * returned as null.
 */
package com.tordarel.server.sandbox2;

import com.tordarel.server.facade.api.resp.SandboxItem;

import java.net.URI;
import java.util.Date;

import org.jetel.component.fileoperation.Info;

/**
 * Sandbox file information.
 *
 */
public class SandboxInfo2 implements Info {

    private final SandboxItem sandboxItem;
    private final URI uri;
    /**
     * Null when the creator did not know the parent to be a directory.
     */
    private final URI parentDir;
    
    public SandboxInfo2(SandboxItem sandboxItem, URI uri, URI parentDir) {
        this.sandboxItem = sandboxItem;
        // Stored normalized, so getURI and toString give "a/./b" as "a/b"; copy and move compare
        // these URIs to find the same file.
        this.uri = uri.normalize();
        this.parentDir = parentDir;
    }
    
    public String getName() {
        return sandboxItem.getName();
    }

    public URI getURI() {
        return uri;
    }
    
    public URI getParentDir() {
        return parentDir;
    }
    
    @Override
    public boolean isDirectory() {
        return sandboxItem.isDirectory();
    }
    
    @Override
    public boolean isFile() {
        // Anything that is not a directory counts as a file, so getType only ever gives DIR or
        // FILE.
        return !sandboxItem.isDirectory();
    }
    
    @Override
    public Boolean isLink() {
        return null;
    }
    
    @Override
    public Boolean isHidden() {
        return sandboxItem.isHidden();
    }
    
    @Override
    public Boolean canRead() {
        return sandboxItem.canRead();
    }
    
    @Override
    public Boolean canWrite() {
        return sandboxItem.canWrite();
    }

    @Override
    public Boolean canExecute() {
        return sandboxItem.canExecute();
    }

    @Override
    public Type getType() {
        if (sandboxItem.isDirectory()) {
            return Type.DIR;
        } else {
            return Type.FILE;
        }
    }

    public Date getLastModified() {
        // The item's value is read as milliseconds since the epoch, as Date(long) expects; a new
        // Date is made on each call, so changing it does not touch the item.
        return new Date(sandboxItem.getLastModified());
    }

    @Override
    public Date getCreated() {
        return null;
    }
    
    @Override
    public Date getLastAccessed() {
        return null;
    }
    
    @Override
    public Long getSize() {
        return sandboxItem.getSize();
    }
    
    @Override
    public String toString() {
        return getURI().toString();
    }
    
}
