/*
 * Describes one classpath problem by its severity, the classpath entry it concerns and a message.
 * All three are marked required and travel in that order.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * One problem found while validating a sandbox classpath.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ClasspathError", propOrder = {
    "severity",
    "classpathElement",
    "errorMessage"
})
public class ClasspathError {

    // Mapped to xs:string, so the value travels as a ClasspathErrorSeverity constant name, either
    // ERROR or WARNING.
    @XmlElement(required = true)
    @XmlSchemaType(name = "string")
    protected ClasspathErrorSeverity severity;
    // The classpath entry the problem refers to, kept as a plain string.
    @XmlElement(required = true)
    protected String classpathElement;
    // This is free text describing the problem; unlike severity, it has no fixed set of values.
    @XmlElement(required = true)
    protected String errorMessage;

    public ClasspathErrorSeverity getSeverity() {
        return severity;
    }

    public void setSeverity(ClasspathErrorSeverity value) {
        this.severity = value;
    }

    public String getClasspathElement() {
        return classpathElement;
    }

    public void setClasspathElement(String value) {
        this.classpathElement = value;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String value) {
        this.errorMessage = value;
    }

}
