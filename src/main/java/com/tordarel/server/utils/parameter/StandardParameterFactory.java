/*
 * Picks the editable wrapper for a graph parameter by the name of its single type: boolean,
 * decimal, simple enumeration or integer codes map to their classes. A parameter with no single
 * type, or with any other type name, becomes a string parameter. Enumeration parameters go through
 * their own factory so that their options are read from the type configuration.
 */
package com.tordarel.server.utils.parameter;

import java.util.Objects;

import org.jetel.graph.GraphParameter;

public final class StandardParameterFactory {

    private StandardParameterFactory() {}

    public static AbstractEditableParameter<?> create(GraphParameter graphParameter) {
        Objects.requireNonNull(graphParameter, "Null parameter");
        
        // Checked before reading the name, since the switch would otherwise dereference a null
        // type.
        if (graphParameter.getSingleType() == null) {
            return new EditableStringParameter(graphParameter);
        } else {
            switch (graphParameter.getSingleType().getName()) {
            case EditableBooleanParameter.boolTypeCode:
                return new EditableBooleanParameter(graphParameter);
            case EditableDecimalParameter.decimalTypeCode:
                return new EditableDecimalParameter(graphParameter);
            case SimpleEnumerationParameter.simpleEnumTypeCode:
                return EditableEnumerationParameter.create(graphParameter);
            case EditableIntegerParameter.intTypeCode:
                return new EditableIntegerParameter(graphParameter);
            default:
                // Unrecognised type names fall back to a string parameter, whose label is then the
                // capitalised type name.
                return new EditableStringParameter(graphParameter);
            }
        }
    }
}
