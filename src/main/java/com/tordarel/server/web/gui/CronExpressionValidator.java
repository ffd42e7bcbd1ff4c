/*
 * Checks a submitted CRON expression in two steps, parsing it with Quartz and then having the cron
 * parser library describe it, and turns any failure into a JSF error message. The raw text and the
 * verdict are always pushed into the cron expression state of the scheduleCtrl bean, so the page
 * can react to validity.
 */
package com.tordarel.server.web.gui;

import java.text.ParseException;
import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.validator.Validator;
import javax.faces.validator.ValidatorException;

import net.redhogs.cronparser.CronExpressionDescriptor;
import net.redhogs.cronparser.Options;

import org.apache.log4j.Logger;
import org.primefaces.PrimeFaces;
import org.quartz.CronExpression;

/**
 * Validates the CRON expression submitted in the request and stores the result
 * in the schedule controller's cron expression state.
 */
public class CronExpressionValidator implements Validator {

	private static Logger log = Logger.getLogger(CronExpressionValidator.class);
	
	@Override
	public void validate(FacesContext facesContext, UIComponent component, Object value) throws ValidatorException {
		
		// Reads the raw request parameter by the component's client id instead of using the value
		// argument, so the text checked is exactly what the browser sent.
		Map<String, String> map = facesContext.getExternalContext().getRequestParameterMap();
	    String cronExpressionField = map.get(component.getClientId(facesContext));
	    
		ScheduleController scheduleController = (ScheduleController) GuiUtils.getJsfBean("scheduleCtrl");
		// Stays false unless both steps succeed; the finally block records it.
		boolean valid = false;
		try {
			// An empty or missing field passes validation, yet the finally block still stores it
			// as not valid.
			if (cronExpressionField == null || cronExpressionField.isEmpty()) {
				return;
			}
			// cron expression syntax validation
			new CronExpression(cronExpressionField);
			// checks if the cron expression can be described
			Options options = new Options();
			options.setVerbose(true);
			options.setTwentyFourHourTime(true);
			options.setZeroBasedDayOfWeek(false);
			
			// The description is discarded; the call only proves the expression can be described.
			CronExpressionDescriptor.getDescription(cronExpressionField, options);
			
			valid = true;
		} catch (ParseException e) {
			if (log.isTraceEnabled()) {
				log.trace("Validation error [" + cronExpressionField + "] parse error: " + e.getMessage());
			}
			throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR, e.getMessage(), null), e);
		} catch (NumberFormatException e) {
			if (log.isTraceEnabled()) {
				log.trace("Validation error [" + cronExpressionField + "] number format error: " + e.getMessage());
			}
			// Caught before the generic case so the message gets the "Number format error: "
			// prefix; anything else gets "Error: ".
			throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR, "Number format error: " + e.getMessage(), null), e);
		} catch (Exception e) {
			if (log.isTraceEnabled()) {
				log.trace("Validation error [" + cronExpressionField + "] error: " + e.getMessage());
			}
			throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR, "Error: " + e.getMessage(), null), e);
		} finally {
			// Runs on success, on failure and on the early return, so the stored state follows the
			// last submitted text.
			scheduleController.getCronExpressionController().setValidExpression(valid);
			scheduleController.getCronExpressionController().updateCronExpression(cronExpressionField, valid);
		}

	}

	/**
	 * Resets the inputs under form:panel so they redisplay bean values instead of previously
	 * submitted ones.
	 */
	public void clear() {
		PrimeFaces.current().resetInputs(new String[]{"form:panel"});
	}
}
