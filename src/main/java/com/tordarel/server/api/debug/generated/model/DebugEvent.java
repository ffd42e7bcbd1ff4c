/*
 * Abstract base of the debug events, holding the runId of the job run each event belongs to.
 */
package com.tordarel.server.api.debug.generated.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Event of a debugged job run.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DebugEvent", propOrder = {
    "runId"
})
@XmlSeeAlso({
    // Lists the eight subclasses so a JAXB context built on DebugEvent knows them and can marshal
    // or read them by their xsi:type; a new event subclass needs an entry here.
    StartEvent.class,
    InitEvent.class,
    TerminateEvent.class,
    ThreadSuspensionEvent.class,
    ThreadResumeEvent.class,
    ThreadStartEvent.class,
    ThreadStopEvent.class,
    BreakpointConditionErrorEvent.class
})
public abstract class DebugEvent {

    protected long runId;

    public long getRunId() {
        return runId;
    }

    public void setRunId(long value) {
        this.runId = value;
    }

}
