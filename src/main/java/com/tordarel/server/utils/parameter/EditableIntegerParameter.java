/*
 * Integer parameter entered as free text and checked against a single regular expression for an
 * optionally signed string of digits. It reports one error when the value does not match.
 */
package com.tordarel.server.utils.parameter;

import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.jetel.graph.GraphParameter;

/**
 * Editable implementation of a parameter of type Integer.
 */
public class EditableIntegerParameter extends AbstractUnlabeledEditableParameter {

    public static final String intTypeCode = "int";
    public static final String integerTypeLabel = "Integer";
    
    /**
     * Whole-string match: "42", "-7" and "+0" pass, while "4.0", " 42" and "1_000" fail.
     */
    private static final Predicate<String> integerPattern = Pattern.compile("^[+-]?[0-9]+$").asMatchPredicate();

    public EditableIntegerParameter(GraphParameter graphParameter) {
        super(graphParameter);
    }

    @Override
    public InputType getInputType() {
        return InputType.TEXT;
    }

    @Override
    public String getTypeLabel() {
        return integerTypeLabel;
    }
    
    @Override
    public List<Message> validateExplicitValue(String value) {
        List<Message> ret = new ArrayList<>();
        
        // Empty values never reach this check, because getMessages handles them first.
        if (! integerPattern.test(value)) {
            ret.add(Message.createKeyMsg(Response.MessageType.error, "library_invalid_integer"));
        }
        
        return ret;
    }
}
