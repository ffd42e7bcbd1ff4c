/*
 * A not-found exception that keeps the graph file name apart from the message and cause and
 * exposes it through getGraphFile.
 */
package com.tordarel.server.facade.api.exceptions;

public class GraphNotFoundException extends CloverServerException implements NotFoundServerException {

	private static final long serialVersionUID = 3584012903640131131L;

	String fileName = null;


	public GraphNotFoundException (String fileName, String message, Throwable cause) {
		super(message, cause);
		this.fileName = fileName;
	}
	
	public String getGraphFile() {
		return fileName;
	}
}
