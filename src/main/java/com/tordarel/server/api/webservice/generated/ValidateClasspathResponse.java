/*
 * Returns the ClasspathError entries produced by ValidateClasspath as repeated out elements.
 */
package com.tordarel.server.api.webservice.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper of the ValidateClasspath operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "out"
})
@XmlRootElement(name = "ValidateClasspathResponse")
public class ValidateClasspathResponse {

    protected List<ClasspathError> out;

    // Lazily creates the list and returns it live with no setter, so it is never null and an empty
    // list writes no out elements.
    public List<ClasspathError> getOut() {
        if (out == null) {
            out = new ArrayList<ClasspathError>();
        }
        return this.out;
    }

}
