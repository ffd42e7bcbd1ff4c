package com.tordarel.server.api.debug.generated.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Stack frame of a suspended CTL thread.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StackFrame", propOrder = {
    "name",
    "callId",
    "synthetic",
    "generated",
    "threadId",
    "lineNumber",
    "file",
    "parameterTypes"
})
public class StackFrame {

    // The name is the only required element of a frame.
    @XmlElement(required = true)
    protected String name;
    // Call and thread ids are primitive longs, so they read 0 when absent.
    protected long callId;
    // Both flags read false when their elements are absent.
    protected boolean synthetic;
    protected boolean generated;
    protected long threadId;
    // Reads 0 when absent, since it is a primitive int.
    protected int lineNumber;
    // The file may be null, unlike the required name.
    protected String file;
    // Parameter types are plain strings, kept in the order their elements appear.
    protected List<String> parameterTypes;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public long getCallId() {
        return callId;
    }

    public void setCallId(long value) {
        this.callId = value;
    }

    public boolean isSynthetic() {
        return synthetic;
    }

    public void setSynthetic(boolean value) {
        this.synthetic = value;
    }

    public boolean isGenerated() {
        return generated;
    }

    public void setGenerated(boolean value) {
        this.generated = value;
    }

    public long getThreadId() {
        return threadId;
    }

    public void setThreadId(long value) {
        this.threadId = value;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int value) {
        this.lineNumber = value;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String value) {
        this.file = value;
    }

    /**
     * Gets the value of the parameterTypes property.
     * <p>This accessor method returns a reference to the live list, not a snapshot, so any
     * modification made to the returned list is present inside the JAXB object; that is why
     * there is no <CODE>set</CODE> method for the parameterTypes property.
     */
    public List<String> getParameterTypes() {
        // Created on first access, so a frame without parameter types returns an empty list; there
        // is no setter, and types are added through this list.
        if (parameterTypes == null) {
            parameterTypes = new ArrayList<String>();
        }
        return this.parameterTypes;
    }

}
