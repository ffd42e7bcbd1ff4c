package com.tordarel.server.web.gui;

/**
 * Holds the state of an edited CRON expression.
 */
public class CronExpressionController extends BaseController {

	/** serialVersionUID */
	private static final long serialVersionUID = 983125698445216984L;
	
	/**
	 * Six-field Quartz form with a trailing "?" for day-of-week, so the default fires daily at
	 * 01:00:00.
	 */
	public final static String DEFAULT_CRON_EXPRESSION = "0 0 1 * * ?";
	
	/** a CRON expression */
	private String cronExpression;
	/** Parameter indicates cron expression is valid. */
	private boolean validExpression = false;
	
	/** Parameter indicates that cron expression is default. */
	private boolean isDefault = false;
	
	public void updateCronExpression(String cronExpression, boolean validExpression) {
		this.cronExpression = cronExpression;
		this.validExpression = validExpression;
		// The default flag only ever turns off here; setting a different expression clears it, but
		// re-entering the default never sets it back.
		if (this.isDefault && !CronExpressionController.DEFAULT_CRON_EXPRESSION.equals(this.cronExpression)) {
			this.isDefault = false;
		}
	}
	
	public boolean isValidExpression() {
		return this.validExpression;
	}
	
	public void setValidExpression(boolean validExpression) {
		this.validExpression = validExpression;
	}
	
	public void setDefaultExpression(boolean isDefault) {
		this.isDefault = isDefault;
	}
	
	public boolean isDefaultExpression() {
		return this.isDefault;
	}
}
