/*
 * Dependency parameter built as an enumeration over the existing dependencies with custom values
 * disallowed. Because it is always required and never secure, an empty value reports the required
 * error and any value outside the options reports the invalid-dependency error.
 */
package com.tordarel.server.utils.parameter;

import com.tordarel.commons.parameter.LabeledString;
import com.tordarel.server.worker.commons.facade.api.Message;

import java.util.List;
import java.util.Objects;

import org.jetel.graph.GraphParameter;

/**
 * Editable implementation for parameters representing a library dependency.
 */
public class EditableDependencyParameter extends EditableEnumerationParameter {
    
    private static final String invalidDependencyMsgKey = "library_invalid_dependency";
    
    public EditableDependencyParameter(GraphParameter graphParameter,
            List<LabeledString> existingDependencies) {
        // The null check runs as an argument, so it fires before the superclass stores the list.
        super(graphParameter, false, Objects.requireNonNull(existingDependencies, "Null library URLs"));
    }

    @Override
    public boolean isRequired() {
        return true;
    }

    @Override
    public boolean isSecure() {
        return false;
    }

    @Override
    public List<Message> validateExplicitValue(String value) {
        // Reuses the enumeration option check with the dependency-specific message key.
        return super.validateAgainstOptions(value, invalidDependencyMsgKey);
    }
}
