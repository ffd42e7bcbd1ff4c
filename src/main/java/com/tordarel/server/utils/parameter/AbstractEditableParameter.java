/*
 * Wraps a graph parameter as an editable value with two states: an original value that subclasses
 * read from the parameter, and a working value that is edited in a form. Subclasses supply the
 * string conversion of the working value, the input type and the explicit-value check. getMessages
 * then sends an empty value to the required check, lets a property reference through without
 * checks, and gives any other value to validateExplicitValue. updateOriginalState writes the
 * working string back into the graph parameter, so the original value that the shown subclasses
 * read afterwards matches the working value.
 */
package com.tordarel.server.utils.parameter;

import com.tordarel.server.web.gui.LibraryInstallSettings.Validation.AbstractValidatedValue;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetel.graph.GraphParameter;
import org.jetel.util.crypto.SecureParametersUtils;
import org.jetel.util.property.PropertyRefResolver;

public abstract class AbstractEditableParameter<V> extends AbstractValidatedValue<V> {
    private static final String requiredMessageKey = "msg_this_field_is_required";

    public enum InputType {
        AUTOCOMPLETE("autocomplete"), PASSWORD("password"), TEXT("text");

        private final String code;

        InputType(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    private final GraphParameter parameter;

    public AbstractEditableParameter(GraphParameter graphParameter) {
        // Every delegating getter below reads this parameter, so a null is rejected up front with
        // a named message.
        this.parameter = Objects.requireNonNull(graphParameter, "Null graphParameter");
    }

    @Override
    public void discardChanges() {
        // Resets the working value to whatever getOriginalValue currently derives from the graph
        // parameter.
        setWorkingValue(getOriginalValue());
    }

    public String getDefaultHint() {
        return parameter.getDefaultHint();
    }

    public String getDescription() {
        return parameter.getDescription();
    }

    public GraphParameter getGraphParameter() {
        return parameter;
    }

    protected abstract InputType getInputType();
    
    public String getLabelOrName() {
        return parameter.getLabelOrName();
    }
    
    public String getName() {
        return parameter.getName();
    }

    @Override
    public List<Message> getMessages() {
        List<Message> ret = new ArrayList<>();
        
        // The empty check comes first, so the required flag matters only for empty values; an
        // empty, optional value yields an empty list.
        if (isValueEmpty()) {
            if (isRequired()) {
                ret.add(Message.createKeyMsg(Response.MessageType.error, requiredMessageKey));
            }
        } else if (!isValueReference()) {
            ret.addAll(validateExplicitValue(getWorkingValueAsString()));
        } // reference -> skip
        
        return ret;
    }

    public abstract String getWorkingValueAsString();
    
    public abstract String getWorkingValueLabel();
    
    @Override
    public boolean isChanged() {
        // Objects.equals treats two nulls as unchanged.
        return ! Objects.equals(getWorkingValue(), getOriginalValue());
    }
    
    public boolean isRequired() {
        return parameter.isRequired();
    }

    public boolean isSecure() {
        return parameter.isSecure();
    }

    public boolean isValueReference() {
        return PropertyRefResolver.isPropertyReference(getWorkingValueAsString());
    }
    
    public boolean isValueEmpty() {
        return getWorkingValueAsString().isEmpty();
    }
    
    public boolean isValueEncryptable() {
        // For example, a secure parameter holding plain text qualifies, but one that is empty, a
        // property reference or already encrypted text does not.
        return isSecure() && ! isValueEmpty() && ! isValueReference() && ! isValueEncrypted();
    }
    
    public boolean isValueEncrypted() {
        return isSecure() && SecureParametersUtils.isEncryptedText(getWorkingValueAsString());
    }

    public abstract void setWorkingValueAsString(String value);

    @Override
    public String toString() {
        return AbstractEditableParameter.class.getSimpleName() + "{label: " + getLabelOrName()
                + ", original: " + getOriginalValue() + ", working: " + getWorkingValue() + "}";
    }

    @Override
    public void updateOriginalState() {
        // Only the graph parameter is updated; the working value stays as it is, so isChanged
        // turns false once getOriginalValue reads the new value back.
        parameter.setValue(getWorkingValueAsString());
    }

    public abstract boolean usesValueLabels();
    
    public abstract List<Message> validateExplicitValue(String value);

}
