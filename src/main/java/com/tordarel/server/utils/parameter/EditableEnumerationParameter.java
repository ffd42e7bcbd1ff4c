/*
 * Enumeration parameter whose values are LabeledString options; it also acts as a JSF converter
 * between option values and LabeledString objects and as an autocomplete suggester. findOption is
 * the shared lookup: it maps a plain string to the matching predefined option, or to an unlabeled
 * LabeledString carrying that string. The original value, the working value set from a string and
 * the converted objects all keep their option labels whenever the value matches an option. Values
 * outside the options are reported only when custom values are disallowed.
 */
package com.tordarel.server.utils.parameter;

import com.tordarel.commons.parameter.LabeledString;
import com.tordarel.server.web.gui.LibraryInstallSettings.ValueSuggester;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;

import org.jetel.graph.GraphParameter;

/**
 * Editable implementation of a parameter of type Enumeration.
 * Holds the original and working state of a Library parameter of this type and its possible value
 * given by the parameter's metadata.
 */
public class EditableEnumerationParameter extends AbstractEditableParameter<LabeledString>
        implements ValueSuggester<LabeledString>, Converter<LabeledString> {

    public static final String enumerationTypeLabel = "Enumeration";
    
    private static final String customValueNotPermittedMsgKey = "library_invalid_enum_custom_value_not_permitted";
    
    private final boolean allowCustomValues;
    private final List<LabeledString> predefinedOptions;

    public EditableEnumerationParameter(GraphParameter graphParameter, boolean allowCustomValues,
            List<LabeledString> predefinedOptions) {
        super(graphParameter);
        this.allowCustomValues = allowCustomValues;
        this.predefinedOptions = Objects.requireNonNull(predefinedOptions, "Null predefined options");
        // Must run after predefinedOptions is assigned, because getOriginalValue calls findOption
        // on that list.
        discardChanges();
    }
    
    /**
     * Reads the custom-value flag and the labeled options from the parameter's type configuration
     * through SimpleEnumerationParameter.
     */
    public static EditableEnumerationParameter create(GraphParameter graphParameter) {
        SimpleEnumerationParameter enumParameter = SimpleEnumerationParameter.create(graphParameter);
        return new EditableEnumerationParameter(graphParameter, enumParameter.getAllowCustomValues(),
                enumParameter.getLabeledPredefinedOptions());
    }

    /**
     * The first option with an equal value wins if values repeat; with no match, a new
     * LabeledString with a null label is returned. The fallback is built on every call, even when
     * a match is found.
     */
    private LabeledString findOption(String wantedValue) {
        return predefinedOptions.stream()
                .filter(option -> Objects.equals(option.getValue(), wantedValue))
                .findFirst()
                .orElse(new LabeledString(wantedValue, null));
    }
    
    @Override
    public LabeledString getAsObject(FacesContext context, UIComponent component, String value) {
        return findOption(value);
    }
    
    @Override
    public String getAsString(FacesContext context, UIComponent component, LabeledString value) {
        // A null object converts to "".
        return (value == null) ? "" : value.getValue();
    }

    @Override
    public InputType getInputType() {
        return InputType.AUTOCOMPLETE;
    }
    
    @Override
    public LabeledString getOriginalValue() {
        // The parameter value may be null; findOption then looks for an option with a null value
        // before falling back to LabeledString(null, null).
        String originalValue = super.getGraphParameter().getValue();
        return findOption(originalValue);
    }
    
    @Override
    public String getWorkingValueAsString() {
        // Optional.map gives an empty result when getValue returns null, so both a null working
        // value and a null inner value become "".
        return Optional.ofNullable(getWorkingValue())
                .map(LabeledString::getValue)
                .orElse("");
    }
    
    @Override
    public String getWorkingValueLabel() {
        // Shows the option's label when present, otherwise its value.
        return Optional.ofNullable(getWorkingValue())
                .map(LabeledString::getLabelOrValue)
                .orElse("");
    }

    public String getTypeLabel() {
        return enumerationTypeLabel;
    }
    
    @Override
    public void setWorkingValueAsString(String value) {
        setWorkingValue(findOption(value));
    }

    @Override
    public List<LabeledString> suggestValues(String filter) {
        // Matches on label-or-value ignoring case: "pro" matches an option labelled "Production",
        // and an empty filter returns every option.
        String lowerValue = filter.toLowerCase();
        return predefinedOptions.stream()
                .filter(option -> option.getLabelOrValue().toLowerCase().contains(lowerValue))
                .collect(Collectors.toList());
    }
    
    @Override
    public boolean usesValueLabels() {
        return true;
    }
    
    @Override
    public List<Message> validateExplicitValue(String value) {
        return validateAgainstOptions(value, customValueNotPermittedMsgKey);
    }

    /** Checks the custom value against the predefined values if custom values are not allowed. */
    protected List<Message> validateAgainstOptions(String value, String invalidValueMsgKey) {
        // Membership compares raw values exactly and case-sensitively; labels are ignored.
        boolean isInOptions = predefinedOptions.stream().anyMatch(option -> Objects.equals(value, option.getValue()));
        
        List<Message> ret = new ArrayList<>();
        
        // When custom values are allowed, the result is always an empty list.
        if (! allowCustomValues && ! isInOptions) {
            ret.add(Message.createKeyMsg(Response.MessageType.error, invalidValueMsgKey));
        
        }
        
        return ret;
    }
}
