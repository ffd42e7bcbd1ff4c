/*
 * Decimal parameter entered as free text and checked by two regular expressions. A value that uses
 * a comma as the decimal separator gets a message asking for a point; any other value that is not
 * a plain signed decimal gets a generic invalid-decimal message.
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
 * Editable implementation of a parameter of type Decimal.
 */
public class EditableDecimalParameter extends AbstractUnlabeledEditableParameter {

    public static final String decimalTypeCode = "decimalStr";
    public static final String decimalTypeLabel = "Decimal";
    
    /**
     * asMatchPredicate requires the whole string to match: "12", "-3.5" and "+0.25" pass, while
     * ".5", "5.", "1e3" and "1 000" fail.
     */
    private static final Predicate<String> decimalPattern = Pattern.compile("^[+-]?[0-9]+([.][0-9]+)?").asMatchPredicate();
    /**
     * Matches values like "3,14" or "-1,5", which the point-only pattern would reject.
     */
    private static final Predicate<String> decimalCommaPattern = Pattern.compile("^[+-]?[0-9]+[,][0-9]+").asMatchPredicate();

    public EditableDecimalParameter(GraphParameter graphParameter) {
        super(graphParameter);
    }

    @Override
    public InputType getInputType() {
        return InputType.TEXT;
    }

    @Override
    public String getTypeLabel() {
        return decimalTypeLabel;
    }
    
    @Override
    public List<Message> validateExplicitValue(String value) {
        List<Message> ret = new ArrayList<>();
        
        // The comma check runs first, so "3,14" gets the specific point hint instead of the
        // generic error.
        if (decimalCommaPattern.test(value)) {
            ret.add(Message.createKeyMsg(Response.MessageType.error, "library_invalid_decimal_use_point"));
        } else if (! decimalPattern.test(value)) {
            ret.add(Message.createKeyMsg(Response.MessageType.error, "library_invalid_decimal"));
        }
        
        return ret;
    }
}
