/*
 * Reads an enumeration's configuration from the simple parameters of the graph parameter's single
 * type and holds the result. That result is the custom-value flag and the list of labeled options,
 * which EditableEnumerationParameter.create passes on to its constructor.
 */
package com.tordarel.server.utils.parameter;

import com.tordarel.commons.parameter.EnumerationParameterUtils;
import com.tordarel.commons.parameter.LabeledString;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetel.graph.GraphParameter;

/**
 * Simple data holder for a parameter of type Enumeration.
 */
public class SimpleEnumerationParameter {

    /**
     * Separator between the items in the "values" setting.
     */
    public static final char valueSeparator = ';';
    public static final String simpleEnumTypeCode = "simpleEnum";
    
    private final boolean allowCustomValues;
    private final List<LabeledString> labeledPredefinedOptions;

    public SimpleEnumerationParameter(boolean allowCustomValues, List<LabeledString> labeledPredefinedOptions) {
        this.allowCustomValues = allowCustomValues;
        this.labeledPredefinedOptions = Objects.requireNonNull(labeledPredefinedOptions, "Null predefined options");
    }

    public static SimpleEnumerationParameter create(GraphParameter graphParameter) {
        // Assumes the parameter has a single type; the factory reaches this code only when the
        // type name is the simple enumeration code.
        Map<String, String> simpleParameters = graphParameter.getSingleType().getTypeConfig().getSimpleParameters();

        String allowCustomValuesString = simpleParameters.get("allowCustomValues");
        String predefinedOptionsString = simpleParameters.get("values");
        
        List<LabeledString> labeledPredefinedOptions;
        try {
            // A missing "values" entry and a ParseException both leave an empty option list
            // instead of failing.
            labeledPredefinedOptions = (predefinedOptionsString == null) ? List.of() : EnumerationParameterUtils
                    .parseLabeledItems(predefinedOptionsString, Character.valueOf(valueSeparator), true);
        } catch (ParseException e) {
            labeledPredefinedOptions = List.of();
        }
        
        // Only the exact string "true" enables custom values; a missing entry, "TRUE" or "yes" all
        // give false.
        return new SimpleEnumerationParameter(Objects.equals(allowCustomValuesString, "true"),
                labeledPredefinedOptions);
    }

    public boolean getAllowCustomValues() {
        return allowCustomValues;
    }

    public List<LabeledString> getLabeledPredefinedOptions() {
        return labeledPredefinedOptions;
    }

    /** Retrieves the values of the predefined options (labels are not taken into account). */
    public List<String> getPredefinedOptionsValues() {
        if (labeledPredefinedOptions == null) {
            return List.of();
        }
        
        List<String> ret = new ArrayList<>();
        // Collects each option's value in order, dropping its label.
        for (LabeledString option : labeledPredefinedOptions) {
            ret.add(option.getValue());
        }
        
        return ret;
    }

}
