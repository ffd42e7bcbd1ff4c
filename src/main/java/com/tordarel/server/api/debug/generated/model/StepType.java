/*
 * Names the three step kinds, converted to and from text by constant name, as in
 * CompositeVariableType.
 */
package com.tordarel.server.api.debug.generated.model;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Kind of a debugger step.
 */
@XmlType(name = "StepType")
@XmlEnum
public enum StepType {

    STEP_INTO,
    STEP_OVER,
    STEP_OUT;

    public String value() {
        return name();
    }

    /**
     * An unknown name makes valueOf throw IllegalArgumentException, and null a
     * NullPointerException.
     */
    public static StepType fromValue(String v) {
        return valueOf(v);
    }

}
