/*
 * Reports that a CTL thread ended, adding only its threadId after the inherited runId.
 */
package com.tordarel.server.api.debug.generated.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A CTL thread has ended.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ThreadStopEvent", propOrder = {
    "threadId"
})
public class ThreadStopEvent extends DebugEvent {

    // Primitive long, so it reads 0 if never set.
    protected long threadId;

    public long getThreadId() {
        return threadId;
    }

    public void setThreadId(long value) {
        this.threadId = value;
    }

}
