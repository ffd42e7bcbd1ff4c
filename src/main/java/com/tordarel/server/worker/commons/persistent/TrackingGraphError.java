/*
 * Holds the failure details of a run as plain fields behind the GraphError getters: a message, the
 * cause exception, and the id and type of the graph element that caused it. TrackingGraph keeps
 * one of these through setGraphError.
 */
package com.tordarel.server.worker.commons.persistent;

import org.jetel.graph.runtime.jmx.GraphError;

public class TrackingGraphError implements GraphError {

	private static final long serialVersionUID = -6240849666384621319L;
	
	private String errorMessage;
	
	/**
	 * Stored as a Throwable object, so the error keeps the whole exception with its stack trace,
	 * not only its message.
	 */
	private Throwable causeException;
	
	private String causeGraphElementId;
	
	private String causeComponentType;
	
    @Override
	public String getErrorMessage() {
		return errorMessage;
	}
    
    @Override
	public Throwable getCauseException() {
		return causeException;
	}
    
    @Override
    public String getCauseGraphElementId() {
    	return causeGraphElementId;
    }
    
    @Override
    public String getCauseComponentType() {
    	return causeComponentType;
    }
	
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	public void setCauseGraphElementId(String causeGraphElementId) {
		this.causeGraphElementId = causeGraphElementId;
	}
	
	public void setCauseComponentType(String causeComponentType) {
		this.causeComponentType = causeComponentType;
	}
	
	public void setCauseException(Throwable causeException) {
		this.causeException = causeException;
	}

}
