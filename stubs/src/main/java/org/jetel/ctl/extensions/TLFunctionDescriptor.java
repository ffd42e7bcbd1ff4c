// Stand-in for the ETL engine's CTL function description: name, parameters and return type.
package org.jetel.ctl.extensions;

import java.io.Serializable;

import org.jetel.ctl.data.TLType;

public class TLFunctionDescriptor implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String library;
	private final String name;
	private final String description;
	private final TLType returnType;
	private final TLType[] formalParameters;
	private final String[] parametersNames;
	private final boolean varArg;

	public TLFunctionDescriptor(String library, String name, String description, TLType returnType, TLType[] formalParameters,
			String[] parametersNames, boolean varArg) {
		this.library = library;
		this.name = name;
		this.description = description;
		this.returnType = returnType;
		this.formalParameters = formalParameters;
		this.parametersNames = parametersNames;
		this.varArg = varArg;
	}

	public String getLibrary() {
		return library;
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

	public TLType[] getFormalParameters() {
		return formalParameters;
	}

	/** Names of the parameters, in their order; an entry is null when the name is not declared. */
	public String[] getParametersNames() {
		return parametersNames;
	}

	public boolean isVarArg() {
		return varArg;
	}

	@Override
	public String toString() {
		return name + java.util.Arrays.toString(formalParameters) + " : " + returnType;
	}
}
