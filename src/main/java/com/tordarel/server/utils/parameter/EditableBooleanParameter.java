/*
 * Boolean parameter shown as an autocomplete field that suggests the literals "true" and "false".
 * Explicit values are checked by trying to parse them with CloverBooleanFormatter. A parse failure
 * yields a single error message; a value that parses yields none.
 */
package com.tordarel.server.utils.parameter;

import com.tordarel.server.web.gui.LibraryInstallSettings.ValueSuggester;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jetel.graph.GraphParameter;
import org.jetel.util.formatter.CloverBooleanFormatter;
import org.jetel.util.formatter.ParseBooleanException;

/**
 * Editable implementation of a parameter of type Boolean.
 */
public class EditableBooleanParameter extends AbstractUnlabeledEditableParameter implements ValueSuggester<String> {

    public static final String boolTypeCode = "bool";
    public static final String booleanTypeLabel = "Boolean";
    
    /**
     * One formatter instance is shared by every instance of this class.
     */
    private static final CloverBooleanFormatter formatter = new CloverBooleanFormatter();
    private static final List<String> booleanValues = List.of("true", "false");

    public EditableBooleanParameter(GraphParameter graphParameter) {
        super(graphParameter);
    }

    @Override
    public InputType getInputType() {
        return InputType.AUTOCOMPLETE;
    }

    @Override
    public String getTypeLabel() {
        return booleanTypeLabel;
    }

    @Override
    public List<String> suggestValues(String inputValue) {
        // Case-insensitive substring match: "RU" becomes "ru" and matches only "true", while an
        // empty input matches both literals.
        String lowerValue = inputValue.toLowerCase();
        return booleanValues.stream()
                .filter(option -> option.contains(lowerValue))
                .collect(Collectors.toList());
    }

    @Override
    public List<Message> validateExplicitValue(String value) {
        List<Message> ret = new ArrayList<>();
        
        try {
            // The parsed result is discarded; only whether the parse throws decides validity.
            formatter.parseBoolean(value);
        } catch (ParseBooleanException e) {
            ret.add(Message.createKeyMsg(Response.MessageType.error, "library_invalid_boolean"));
        }
        
        return ret;
    }
}
