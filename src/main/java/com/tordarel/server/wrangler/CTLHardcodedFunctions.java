/*
 * Describes CTL functions that the language handles directly, giving each one a name, return type,
 * parameter types and names, and a description in the same shape as regular functions, so callers
 * can list them alongside the rest. Each enum constant keeps its data in final fields that the
 * constructor sets once, and plain getters read them back.
 */
package com.tordarel.server.wrangler;

import org.jetel.ctl.data.TLType;
import org.jetel.ctl.data.TLTypePrimitive;

/**
 * List of CTL functions which are hardcoded within the transformation language,
 * described in the same way as regular functions.
 * 
 */
public enum CTLHardcodedFunctions {
	NVL("nvl", TLType.OBJECT, new TLType[] { TLType.OBJECT, TLType.OBJECT }, new String[] { "o", "nullValue" }, "Returns the first argument, if its value is not null, otherwise the function returns the second argument"),
	NVL2("nvl2", TLType.OBJECT, new TLType[] { TLType.OBJECT, TLType.OBJECT, TLType.OBJECT }, new String[] { "testObject", "nonNullValue", "nullValue" }, "Returns the second argument, if the first argument has not null value. If the first argument has null value, the function returns the third argument"),
	/**
	 * IF_THEN and IF_THEN_ELSE share the name "if" and differ only in parameter count (two versus
	 * three), so a lookup by name alone finds both of them.
	 */
	IF_THEN("if", TLType.OBJECT, new TLType[] { TLTypePrimitive.BOOLEAN, TLType.OBJECT }, new String[] { "condition", "then" }, "Returns the second argument if the condition is true"),
	IF_THEN_ELSE("if", TLType.OBJECT, new TLType[] { TLTypePrimitive.BOOLEAN, TLType.OBJECT, TLType.OBJECT }, new String[] { "condition", "then", "else" }, "Returns the second argument if the condition is true, otherwise returns third argument"),
	
	IN("in", TLTypePrimitive.BOOLEAN, new TLType[] { TLType.OBJECT, TLType.createList(TLTypePrimitive.OBJECT) }, new String[] { "o", "collection" }, "Checks if a collection contains a specified object");
	
	    private final String functionName;
	    private final TLType returnType;
	    private final TLType[] paramTypes;
	    private final String[] paramNames;
	    private final String description;

	    CTLHardcodedFunctions(String functionName, TLType returnType, TLType[] paramTypes, String[] paramNames, String description) {
	        this.functionName = functionName;
	        this.returnType = returnType;
	        // A null type or name array becomes an empty one, so the getters never hand out null.
	        this.paramTypes = paramTypes != null ? paramTypes : new TLType[0];
	        this.paramNames = paramNames != null ? paramNames : new String[0];
	        this.description = description;
	    }
	    
	    public String getName() {
	    	return functionName;
	    }
	    
	    public String getDescription() {
	    	return description;
	    }
	    
	    public TLType getReturnType() {
	    	return returnType;
	    }
	    
	    public TLType[] getParamTypes() {
	    	// Returns the stored array itself, so a change made by a caller is seen by every later
	    	// user of this constant.
	    	return paramTypes;
	    }
	    
	    public String[] getParamNames() {
	    	return paramNames;
	    }
	    
	    @Override
	    public String toString() {
	        // Both "if" constants print the same text, so toString alone cannot tell them apart.
	        return functionName;
	    }
}
