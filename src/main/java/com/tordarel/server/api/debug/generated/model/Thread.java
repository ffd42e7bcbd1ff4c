/*
 * Describes one CTL thread of a run: its runId, threadId, required name, and whether it is
 * stepping or suspended. Inside this package the simple name Thread means this class, not
 * java.lang.Thread, so code here that needs the platform thread must use its full name.
 */
package com.tordarel.server.api.debug.generated.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * CTL thread of a debugged job run.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Thread", propOrder = {
    "runId",
    "threadId",
    "name",
    "stepping",
    "suspended"
})
public class Thread {

    protected long runId;
    protected long threadId;
    @XmlElement(required = true)
    protected String name;
    // stepping and suspended are independent flags; this class does not tie one to the other, and
    // both read false until set.
    protected boolean stepping;
    protected boolean suspended;

    public long getRunId() {
        return runId;
    }

    public void setRunId(long value) {
        this.runId = value;
    }

    public long getThreadId() {
        return threadId;
    }

    public void setThreadId(long value) {
        this.threadId = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public boolean isStepping() {
        return stepping;
    }

    public void setStepping(boolean value) {
        this.stepping = value;
    }

    public boolean isSuspended() {
        return suspended;
    }

    public void setSuspended(boolean value) {
        this.suspended = value;
    }

}
