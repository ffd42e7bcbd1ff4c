/*
 * Free-text string parameter with no format check. It renders as a password field when the
 * parameter is secure. Its type label comes from the parameter's single type name when one exists,
 * otherwise from the secure flag.
 */
package com.tordarel.server.utils.parameter;

import com.tordarel.server.worker.commons.facade.api.Message;

import java.util.List;
import java.util.Optional;

import org.jetel.graph.GraphParameter;

/**
 * Editable implementation of a parameter of type String.
 */
public class EditableStringParameter extends AbstractUnlabeledEditableParameter {

    public static final String stringTypeLabel = "String";
    public static final String secureStringTypeLabel = "Secure String";
    
    private final boolean secure;
    private final String typeLabel;
    
    public EditableStringParameter(GraphParameter graphParameter) {
        super(graphParameter);
        this.secure = graphParameter.isSecure();
        // The single type name is capitalised, for example "password" becomes "Password"; without
        // a single type, the label is "Secure String" or "String".
        this.typeLabel = Optional.ofNullable(graphParameter.getSingleType())
                .map(GraphParameter.SingleType::getName)
                .map(type -> type.substring(0, 1).toUpperCase() + type.substring(1))
                .orElse((graphParameter.isSecure()) ? secureStringTypeLabel : stringTypeLabel);
    }

    @Override
    public InputType getInputType() {
        // The secure flag is captured once in the constructor rather than read from the parameter
        // each time.
        return (secure) ? InputType.PASSWORD : InputType.TEXT;
    }

    @Override
    public String getTypeLabel() {
        return typeLabel;
    }

    @Override
    public List<Message> validateExplicitValue(String value) {
        // Every non-empty, non-reference value is accepted, so only the required check can produce
        // a message.
        return List.of();
    }
}
