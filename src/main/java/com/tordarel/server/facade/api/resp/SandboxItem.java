/*
 * Describes one file or directory inside a storage as a serializable value: its storage, path,
 * name, directory flag, timestamps, size, existence and access flags. Items are built from a local
 * File through newInstance, from a scanned FileInfo, from explicit values, or by copying another
 * item under a new storage and path. Callers then classify an item by file-name suffix, build
 * storage-qualified or sandbox-relative paths from the storage code and path, and sort lists
 * either directories-first by name or by path alone.
 */
package com.tordarel.server.facade.api.resp;

import com.tordarel.commons.dirscanner.FileInfo;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.Storage;
import com.tordarel.server.utils.Utils;
import com.tordarel.server.worker.commons.facade.api.IToStringComplete;

import java.io.File;
import java.io.Serializable;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.DosFileAttributes;
import java.util.Comparator;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.jetel.util.FileType;

public class SandboxItem implements IToStringComplete, Serializable, Comparable<SandboxItem> {

	private static final long serialVersionUID = 4604302897920034805L;

    /**
     * A fixed forward slash, independent of the host platform's File.separator.
     */
    public static final String FILE_SEPARATOR = "/";
	/**
	 * Each extension constant is a leading dot plus the extension the file-type enum reports, so
	 * the endsWith checks below match only a real suffix and not a name that merely ends in the
	 * same letters.
	 */
	public static final String FILE_EXTENSION_JOBFLOW = "." + FileType.JOBFLOW.getExtension();
	public static final String FILE_EXTENSION_GRAPH = "." + FileType.ETL_GRAPH.getExtension();
	public static final String FILE_EXTENSION_METADATA = "." + FileType.METADATA.getExtension();
	public static final String FILE_EXTENSION_WRANGLER_JOB = "." + FileType.WRANGLER_JOB.getExtension();
	public static final String FILE_EXTENSION_WRANGLER_SOURCE = "." + FileType.WRANGLER_SOURCE.getExtension();
	public static final String FILE_EXTENSION_WRANGLER_TARGET = "." + FileType.WRANGLER_TARGET.getExtension();
	public static final String FILE_EXTENSION_SUBGRAPH = "." + FileType.SUBGRAPH.getExtension();
	/**
	 * This suffix and the connection and parameter suffixes are literals rather than values taken
	 * from the file-type enum.
	 */
	public static final String FILE_EXTENSION_GROOVY_SCRIPT = ".groovy";
	public static final String FILE_EXTENSION_REST_JOB = "." + FileType.RESTJOB.getExtension();
	public static final String FILE_EXTENSION_CONNECTION = ".cfg";
	public static final String FILE_EXTENSION_PARAMETERS = ".prm";

	protected Storage storage;
	/**
	 * Path of the item within its storage; it is joined with the storage code in
	 * getFullStoragePath and getSandboxRelativePath, and compared exactly in isEqual.
	 */
	protected String path;

	protected String name;
	private final boolean isDirectory;
	protected boolean exists;
	protected long created;
	protected long lastModified;
	protected long size;
	/**
	 * Access and hidden flags are boxed so that null can mean unknown; the FileInfo constructor
	 * and the eight-argument constructor leave them null, so callers must check before unboxing.
	 */
	protected Boolean canRead;
	protected Boolean canWrite;
	protected Boolean canExecute;
    protected Boolean hidden;
    protected boolean virtual;

	/**
	 * Reads all attributes in one call when possible; if Utils.readAttributes gives null it falls
	 * back to the single File getters, and created then stays 0. A missing file yields an item
	 * with exists false, every flag false and zero times and size, still keeping the name and the
	 * virtual flag.
	 */
	public static SandboxItem newInstance(Storage storage, String path, File file, boolean virtual) {
	    if (file.exists()) {
	        BasicFileAttributes attrs = Utils.readAttributes(file);
	        boolean isDirectory;
	        long created = 0;
	        long lastModified;
	        long size;
	        boolean hidden;
	        if (attrs != null) {
	            isDirectory = attrs.isDirectory();
	            created = attrs.creationTime().toMillis();
	            lastModified = attrs.lastModifiedTime().toMillis();
	            size = attrs.size();
	            // DOS attributes carry the hidden bit directly; otherwise File.isHidden decides,
	            // which on Unix-like systems means a name starting with a dot.
	            hidden = (attrs instanceof DosFileAttributes ? ((DosFileAttributes) attrs).isHidden() : file.isHidden());
	        } else {
	            isDirectory = file.isDirectory();
	            lastModified = file.lastModified();
	            size = file.length();
	            hidden = file.isHidden();
	        }
	        // canExecute is passed as false here and is not read from the file.
	        return new SandboxItem(storage, path, file.getName(), isDirectory, created, lastModified, size, true, Utils.isReadable(file), Utils.isWriteable(file), false, hidden, virtual);
	    } else {
	        return new SandboxItem(storage, path, file.getName(), false, 0, 0, 0, false, false, false, false, false, virtual);
	    }
	}

	/**
	 * Rebinds an item to another storage and path while keeping its name, timestamps, size and
	 * flags; the access flags are read from the fields, so null values are copied as null without
	 * unboxing.
	 */
	public SandboxItem(Storage storage, String path, SandboxItem item) {
	    this(storage, path, item.getName(), item.isDirectory(), item.getCreated(), item.getLastModified(), item.getSize(), item.exists(), item.canRead, item.canWrite, item.canExecute, item.isHidden(), item.isVirtual());
	}

    /**
     * Leaves the three access flags and the hidden flag null and virtual false.
     */
    public SandboxItem(Storage storage, String path, String name, boolean isDirectory, long created, long lastModified, long size, boolean exists) {
        this(storage, path, name, isDirectory, created, lastModified, size, exists, null, null, null, null, false);
    }

    public SandboxItem(Storage storage, String path, String name, boolean isDirectory, long created, long lastModified, long size, boolean exists, Boolean canRead, Boolean canWrite, Boolean canExecute, Boolean hidden, boolean virtual) {
        this.storage = storage;
        this.path = path;
        this.name = name;
        this.isDirectory = isDirectory;
        this.created = created;
        this.lastModified = lastModified;
        this.size = size;
        this.exists = exists;
        this.canRead = canRead;
        this.canWrite = canWrite;
        this.canExecute = canExecute;
        this.hidden = hidden;
        this.virtual = virtual;
    }

    /**
     * Items from a directory scan carry no creation time, so created is 0, and are taken to exist.
     */
    public SandboxItem(Storage storage, FileInfo fileInfo) {
        this(storage,
             fileInfo.getPath(),
             fileInfo.getName(),
             fileInfo.isDirectory(),
             0,
             fileInfo.getLastModified(),
             fileInfo.getSize(),
             true,
             null,
             null,
             null,
             null,
             false);
    }

	public Sandbox getSandbox() {
		return storage.getSandbox();
	}

	public Storage getStorage() {
		return storage;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public boolean isDirectory() {
		return isDirectory;
	}

	public long getCreated() {
		return created;
	}

	public long getLastModified() {
		return lastModified;
	}

	public long getSize() {
		return size;
	}

    public String getFullStoragePath() {
        return createFullStoragePath(getStorage().getCode(), getPath());
    }

    /**
     * When the storage is not its own sandbox, the path is prefixed with _locations and the
     * storage code: code X with path a/b gives _locations/X/a/b, and an empty path gives just
     * _locations/X. When the storage equals its sandbox, the path is returned unchanged.
     */
    public String getSandboxRelativePath() {
        if (!storage.equals(storage.getSandbox())) {
            String relativePath = "_locations/" + storage.getCode();

            if (!path.isEmpty()) {
                relativePath = relativePath + "/" + path;
            }

            return relativePath;
        } else {
            return path;
        }
    }

    /**
     * Joins with a colon and no normalisation: code S and path dir/f give S:dir/f.
     */
    public static String createFullStoragePath(String storageCode, String path) {
        return storageCode + ":" + path;
    }

	public Boolean canRead() {
		return canRead;
	}

    public void setCanRead(boolean canRead) {
        this.canRead = canRead;
    }

	public Boolean canWrite() {
		return canWrite;
	}

    public void setCanWrite(boolean canWrite) {
        this.canWrite = canWrite;
    }

	public Boolean canExecute() {
		return canExecute;
	}

    public void setCanExecute(boolean canExecute) {
        this.canExecute = canExecute;
    }

    public Boolean isHidden() {
        return hidden;
    }

	/**
	 * Suffix checks are case-sensitive and always false for directories.
	 */
	public boolean isGraph() {
	    return !isDirectory && name.endsWith(FILE_EXTENSION_GRAPH);
	}

    public boolean isMetadata() {
        return !isDirectory && name.endsWith(FILE_EXTENSION_METADATA);
    }

	public boolean isJobflow() {
	    return !isDirectory && name.endsWith(FILE_EXTENSION_JOBFLOW);
	}

    public boolean isRestJob() {
        return !isDirectory && name.endsWith(FILE_EXTENSION_REST_JOB);
    }

    public boolean isSubgraph() {
        return !isDirectory && name.endsWith(FILE_EXTENSION_SUBGRAPH);
    }

    public boolean isWranglerJob() {
        return !isDirectory && name.endsWith(FILE_EXTENSION_WRANGLER_JOB);
    }

    public boolean isWranglerSource() {
        return !isDirectory && name.endsWith(FILE_EXTENSION_WRANGLER_SOURCE);
    }

    public boolean isWranglerTarget() {
        return !isDirectory && name.endsWith(FILE_EXTENSION_WRANGLER_TARGET);
    }

	public boolean exists() {
	    return exists;
	}

    public boolean isVirtual() {
        return virtual;
    }

    /**
     * Puts directories before files and sorts each group by name ignoring case: a directory zeta
     * sorts before a file Alpha, and a file b sorts before a file C.
     */
    @Override
    public int compareTo(SandboxItem sandboxItem) {
        if (isDirectory()) {
            if (sandboxItem.isDirectory()) {
                return name.compareToIgnoreCase(sandboxItem.name);
            } else {
                return -1;
            }
        } else if (sandboxItem.isDirectory()) {
            return 1;
        } else {
            return name.compareToIgnoreCase(sandboxItem.name);
        }
    }

	@Override
	public String toString() {
	    // Uses the storage code and path, not the name.
	    return "SandboxItem: " + getStorage().getCode() + "#" + path;
	}

	@Override
	public String toStringComplete() {
		return ToStringBuilder.reflectionToString(this);
	}

	/**
	 * Matches only on the sandbox code against this item's storage code and on an exact,
	 * case-sensitive path; every other field is ignored.
	 */
	public boolean isEqual(Sandbox sandbox, String path) {
	    if (!sandbox.getCode().equals(this.storage.getCode())) {
	        return false;
	    }
        if (!path.equals(this.path)) {
            return false;
        }
        return true;
	}

    /**
     * Sorts by the whole path ignoring case, with no grouping of directories first, unlike
     * compareTo.
     */
    public static class SandboxItemPathComparator<T extends SandboxItem> implements Comparator<T> {
        @Override
        public int compare(T o1, T o2) {
            return o1.getPath().compareToIgnoreCase(o2.getPath());
        }
    }

}
