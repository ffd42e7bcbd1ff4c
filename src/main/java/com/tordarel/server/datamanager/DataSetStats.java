/*
 * Serializable holder for one data set's record counts (new, edited, approved, committed) and for
 * the time and record count of its last load. It has only plain accessors, except that the last
 * load time can also be read as a java.util.Date.
 */
package com.tordarel.server.datamanager;

import java.io.Serializable;
import java.time.Instant;
import java.util.Date;

public class DataSetStats implements Serializable {

    private static final long serialVersionUID = 1L;

    private long newRecords;
    private long editedRecords;
    private long approvedRecords;
    private long committedRecords;
    /**
     * Stays null until it is set, so readers must allow for there being no last load, while the
     * counters default to zero.
     */
    private Instant lastLoadTimestamp;
    private long lastLoadRecords;

    public long getNewRecords() {
		return newRecords;
	}

	public void setNewRecords(long newRecords) {
		this.newRecords = newRecords;
	}

	public long getEditedRecords() {
		return editedRecords;
	}

	public void setEditedRecords(long editedRecords) {
		this.editedRecords = editedRecords;
	}

	public long getApprovedRecords() {
		return approvedRecords;
	}

	public void setApprovedRecords(long approvedRecords) {
		this.approvedRecords = approvedRecords;
	}

	public long getCommittedRecords() {
		return committedRecords;
	}

	public void setCommittedRecords(long committedRecords) {
		this.committedRecords = committedRecords;
	}

	public Instant getLastLoadTimestamp() {
        return lastLoadTimestamp;
    }

    public Date getLastLoadDate() {
        // A missing timestamp yields null instead of an exception. Date.from throws
        // IllegalArgumentException for an instant outside Date's range.
        if (lastLoadTimestamp != null) {
            return Date.from(lastLoadTimestamp);
        } else {
            return null;
        }
    }

    public void setLastLoadTimestamp(Instant lastLoadTimestamp) {
        this.lastLoadTimestamp = lastLoadTimestamp;
    }

	public long getLastLoadRecords() {
        return lastLoadRecords;
    }

    public void setLastLoadRecords(long lastLoadRecords) {
        this.lastLoadRecords = lastLoadRecords;
    }

}
