/*
 * Reports a breakpoint whose condition could not be evaluated, carrying the error message and the
 * breakpoint after the runId inherited from DebugEvent.
 */
package com.tordarel.server.api.debug.generated.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The condition of a breakpoint could not be evaluated.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BreakpointConditionErrorEvent", propOrder = {
    "erroMessage",
    "breakpoint"
})
public class BreakpointConditionErrorEvent extends DebugEvent {

    // The field name erroMessage is also the XML element name, so renaming the field changes the
    // wire format.
    protected String erroMessage;
    protected Breakpoint breakpoint;

    public String getErroMessage() {
        return erroMessage;
    }

    public void setErroMessage(String value) {
        this.erroMessage = value;
    }

    public Breakpoint getBreakpoint() {
        return breakpoint;
    }

    public void setBreakpoint(Breakpoint value) {
        this.breakpoint = value;
    }

}
