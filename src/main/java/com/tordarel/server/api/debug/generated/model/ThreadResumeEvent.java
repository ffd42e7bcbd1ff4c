/*
 * Reports that a CTL thread resumed, with the thread's id and, optionally, the kind of step it
 * resumed with.
 */
package com.tordarel.server.api.debug.generated.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * A CTL thread has resumed.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ThreadResumeEvent", propOrder = {
    "threadId",
    "steppingType"
})
public class ThreadResumeEvent extends DebugEvent {

    protected long threadId;
    // Written as the StepType constant name; a null steppingType is left out of the XML.
    @XmlSchemaType(name = "string")
    protected StepType steppingType;

    public long getThreadId() {
        return threadId;
    }

    public void setThreadId(long value) {
        this.threadId = value;
    }

    public StepType getSteppingType() {
        return steppingType;
    }

    public void setSteppingType(StepType value) {
        this.steppingType = value;
    }

}
