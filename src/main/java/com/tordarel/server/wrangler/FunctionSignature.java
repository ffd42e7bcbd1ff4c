/*
 * Serializable description of a function: its name, description, return type and variadic flag,
 * plus parameters that are added one at a time through addParameter.
 */
package com.tordarel.server.wrangler;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetel.ctl.data.TLType;

public class FunctionSignature implements Serializable {

    private static final long serialVersionUID = 5470086364369548533L;

    private String name;
    private String description;
    private TLType returnType;
    private boolean variadic;
    private Map<String, TLType> parameters;

    public FunctionSignature(String name, String description, TLType returnType, boolean variadic) {
        this.name = name;
        this.description = description;
        this.returnType = returnType;
        this.variadic = variadic;
        // LinkedHashMap keeps parameters in the order they were added; adding a name that already
        // exists replaces its type but keeps its first position.
        this.parameters = new LinkedHashMap<>();
    }
    
    public String getName() {
    	return name;
    }
    
    public String getDescription() {
    	return description;
    }
    
    public TLType getReturnType() {
    	return returnType;
    }
    
    public boolean isVariadic() {
    	return variadic;
    }
    
    public Map<String, TLType> getParameters() {
    	// Returns the live map, so changes made through it alter this signature.
    	return parameters;
    }
    
    public void addParameter(String parameterName, TLType type) {
    	parameters.put(parameterName, type);
    }
}
