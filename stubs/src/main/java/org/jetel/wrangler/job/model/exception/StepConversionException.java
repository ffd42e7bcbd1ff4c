/*
 * Stand-in for the ETL engine's StepConversionException: a step of a wrangler job that cannot be
 * converted; it names the step.
 */
package org.jetel.wrangler.job.model.exception;

import org.jetel.wrangler.job.model.step.WStep;

public class StepConversionException extends ConversionException {

	private static final long serialVersionUID = 1L;

	private final transient WStep step;

	public StepConversionException(String message, WStep step) {
		super(message);
		this.step = step;
	}

	public StepConversionException(String message, WStep step, Throwable cause) {
		super(message, cause);
		this.step = step;
	}

	public WStep getStep() {
		return step;
	}
}
