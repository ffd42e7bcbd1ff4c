package com.tordarel.server.dataservice.errors;

import com.tordarel.server.facade.api.exceptions.CloverServerException;

import java.util.List;

import org.jetel.graph.rest.jaxb.RequestMethod;

/**
 * Used as indication the used method is not among the allowed methods.
 */
public class UnsupportedMethodException extends CloverServerException {
	
	private static final long SERIAL_VERSION_UID = 1160553141800482416l;
	
	/** Allowed methods */
	private List<RequestMethod> requestMethods;

	/**
	 * The list is kept as given, not copied; getMethodNames requires it to be non-null.
	 */
	public UnsupportedMethodException(String msg, List<RequestMethod> requestMethods) {
		super(msg);
		
		this.requestMethods = requestMethods;
	}
	
	/**
	 * @return allowed method names as a comma separated String
	 */
	public String getMethodNames() { 
		// Joins names with ", " and no trailing separator, e.g. GET and POST give "GET, POST"; an
		// empty list gives "".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < requestMethods.size(); i++) {
			sb.append(requestMethods.get(i).getName());
			if (i < requestMethods.size() -1) {
				sb.append(", ");				
			}
		}
		return sb.toString();
	}

}
