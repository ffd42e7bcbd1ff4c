/*
 * String-valued editable parameter whose value doubles as its label, with null normalised to an
 * empty string on both the original and the working side, so "unset" and "empty" behave alike in
 * the required and emptiness checks.
 */
package com.tordarel.server.utils.parameter;

import java.util.Optional;

import org.jetel.graph.GraphParameter;

/**
 * Abstract implementation of a parameter that has just a value without a label.
 */
public abstract class AbstractUnlabeledEditableParameter extends AbstractEditableParameter<String> {

    public AbstractUnlabeledEditableParameter(GraphParameter graphParameter) {
        super(graphParameter);
        // Copies the original into the working value, so a new instance reports isChanged as
        // false.
        discardChanges();
    }

    @Override
    public String getOriginalValue() {
        // A parameter without a value reads as "", which isValueEmpty treats as empty.
        return Optional.ofNullable(super.getGraphParameter().getValue()).orElse("");
    }

    public abstract String getTypeLabel();

    @Override
    public String getWorkingValue() {
        return Optional.ofNullable(super.getWorkingValue()).orElse("");
    }

    @Override
    public String getWorkingValueAsString() {
        return getWorkingValue();
    }
    
    @Override
    public String getWorkingValueLabel() {
        return getWorkingValue();
    }
    
    @Override
    public void setWorkingValueAsString(String value) {
        setWorkingValue(value);
    }
    
    @Override
    public boolean usesValueLabels() {
        return false;
    }
}
