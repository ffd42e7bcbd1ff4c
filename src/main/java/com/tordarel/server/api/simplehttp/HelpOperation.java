/*
 * Builds a plain-text help page that lists the registered simple HTTP operations after a
 * deprecation notice. The constructor keeps the map of operations it is given, and handle walks
 * that map. For each operation it prints the name, the localized description and the parameter
 * list, with tabs marking nesting depth. Every label is resolved through messageSource in the
 * request's locale.
 */
package com.tordarel.server.api.simplehttp;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.WebApplicationContext;

public class HelpOperation extends AbstractOperation {
	
	public static final String helpName = "help";
	
	public static final String deprecationNotice = "Simple HTTP API is deprecated. Use REST API instead.";
		
	private Map<String, Operation2> operations = null;

	public HelpOperation(WebApplicationContext appContext, Map<String, Operation2> refOperations) {
		super(appContext);
		operations = refOperations;
		
		// The help operation takes no parameters, so if it is in the map it is listed with the
		// no-parameters label.
		this.paramDefinitions = new OperationParameter[0];
	}
	
	@Override
	public void handle(HttpServletRequest request, HttpServletResponse response, Map<String, Object> uploadedFiles, String sessionId) throws Exception {
		StringBuilder out = new StringBuilder();
		out.append(deprecationNotice + "\n\n");
		// Operations appear in the iteration order of the supplied map.
		for (String operationKey : operations.keySet()) {
			Operation2 operation = operations.get(operationKey);
			out.append(operation.getName() + "\n");
			out.append("\t" + getLocalizedMessage("http-api.help.label.description", request) + "\n");
			out.append("\t\t" + messageSource.getMessage(operation.getDescriptionKey(), null, request.getLocale()) + "\n");
			out.append("\t" + getLocalizedMessage("http-api.help.label.parameters", request) + "\n");
			if (operation.getParameters().length == 0) {
				out.append("\t\t" + getLocalizedMessage("http-api.help.no-parameters", request) + "\n");
			} else for (OperationParameter param : operation.getParameters()) {
				out.append("\t\t" + param.getName() + "\n");
				out.append("\t\t\t" + getLocalizedMessage("http-api.help.label.description", request) + "\n");
				out.append("\t\t\t\t" + messageSource.getMessage(param.getDescriptionKey(), null, request.getLocale()) + "\n");
				out.append("\t\t\t" + getLocalizedMessage("http-api.help.label.mandatory", request) + "\n");
				out.append("\t\t\t\t");
				if (param.isRequired()) {
					out.append(getLocalizedMessage("http-api.help.yes", request));
				} else {
					out.append(getLocalizedMessage("http-api.help.no", request));
				}
				out.append("\n");
				// A default line is printed only when the default is non-null, e.g. for verbose
				// with DEFAULT_VERBOSE but not for graphID.
				if (param.getDefaultValue() != null) {
					out.append("\t\t\t" + getLocalizedMessage("http-api.help.label.default", request) + "\n");
					out.append("\t\t\t\t" + param.getDefaultValue() + "\n");
				}
			}
		}
		SimpleHttpServlet.createResponse(response, out.toString());
	}
	
	/**
	 * Shorthand for label keys that take no message arguments.
	 */
	private String getLocalizedMessage(String key, HttpServletRequest request) {
		return messageSource.getMessage(key, null, request.getLocale());
	}
	
	@Override
	public String getDescriptionKey() {
		return "operation.help.desc";
	}

	@Override
	public String getName() {
		return helpName;
	}
}
