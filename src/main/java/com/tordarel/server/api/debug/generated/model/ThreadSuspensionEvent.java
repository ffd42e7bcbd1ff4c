/*
 * Reports where a CTL thread stopped: the thread id, the source path and line, the step that
 * finished if any, and a flag marking a stop on a breakpoint.
 */
package com.tordarel.server.api.debug.generated.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * A CTL thread has stopped, on a breakpoint or at the end of a step.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ThreadSuspensionEvent", propOrder = {
    "threadId",
    "path",
    "lineNumber",
    "finishedStep",
    "breakpoint"
})
public class ThreadSuspensionEvent extends DebugEvent {

    protected long threadId;
    protected String path;
    // Integer here, unlike the int line number in Breakpoint, so the line can be null and is then
    // left out of the XML.
    protected Integer lineNumber;
    // Written as the StepType constant name; null leaves the element out.
    @XmlSchemaType(name = "string")
    protected StepType finishedStep;
    // A plain flag, not a Breakpoint object as in BreakpointConditionErrorEvent; it reads false
    // unless set.
    protected boolean breakpoint;

    public long getThreadId() {
        return threadId;
    }

    public void setThreadId(long value) {
        this.threadId = value;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String value) {
        this.path = value;
    }

    public Integer getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(Integer value) {
        this.lineNumber = value;
    }

    public StepType getFinishedStep() {
        return finishedStep;
    }

    public void setFinishedStep(StepType value) {
        this.finishedStep = value;
    }

    public boolean isBreakpoint() {
        return breakpoint;
    }

    public void setBreakpoint(boolean value) {
        this.breakpoint = value;
    }

}
