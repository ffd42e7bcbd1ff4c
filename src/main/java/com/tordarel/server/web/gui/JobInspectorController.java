/*
 * Supplies the job inspector page with its configuration as HTML-escaped JSON and drives a run-job
 * dialog through the injected RunJobController. Opening the dialog resets that controller and then
 * initialises it either from an existing run record or from a job file and sandbox code, all read
 * from request parameters. actionRunJob hands execution to the same controller. Both actions
 * return null so the page stays open.
 */
package com.tordarel.server.web.gui;

import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.inspector.JobInspector;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import javax.annotation.Resource;
import javax.faces.context.FacesContext;

import org.apache.commons.text.StringEscapeUtils;
import org.jetel.util.json.JsonUtils;
import org.jetel.util.string.UnicodeBlanks;

public class JobInspectorController extends BaseController {
	
	private static final String MSG_CANNOT_CREATE_INSPECTOR_CONFIG_KEY = "MSG_CANNOT_CREATE_JOB_INSPECTOR_CONFIGURATION";

	private transient JobInspector jobInspectorConfiguration;

	private transient RunJobController runJobController;
	
	/**
	 * On any failure the error is logged and shown, and an empty string is returned instead of the
	 * configuration.
	 */
	public String getInspectorConfig() {
		try {
			return StringEscapeUtils.escapeHtml4(JsonUtils.generateJson(jobInspectorConfiguration.getConfigProperties()));
		} catch (Exception e) {
			LOG.error("Error creating configuration for Job Inspector", e);
			messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.error, MSG_CANNOT_CREATE_INSPECTOR_CONFIG_KEY, e));
		}
		
		return "";
	}
	
	public String actionRestartJobDialogOpen() {
		String runId = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap().get("runId");
		String jobFile = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap().get("jobFile");
		String sandboxCode = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap().get("sandboxCode");
		
		runJobController.reset();
		
		// A runId takes precedence over jobFile and sandboxCode. A non-numeric runId or an unknown
		// record ends in CloverServerException, because the catch wraps every exception from this
		// block.
		if (!UnicodeBlanks.isBlank(runId)) {
			try {
				RunRecord runRecord = serverFacade.findRunRecord(loginController.getSessionToken(), Long.parseLong(runId));
				if (runRecord == null) {
					throw new CloverServerException("Job not found with ID: " + runId);
				}
				runJobController.init(runRecord);
			} catch (Exception e) {
				throw new CloverServerException(e);
			}
		} else if (!UnicodeBlanks.isBlank(jobFile) && !UnicodeBlanks.isBlank(sandboxCode)) {
			runJobController.init(jobFile, sandboxCode);
		} else {
			// Reached only when there is no runId and either jobFile or sandboxCode is blank.
			throw new CloverServerException("Missing dialog configuration.");
		}
		
		return null;
	}
	
	public String actionRunJob() {
		runJobController.actionRunJob();
		
		// return null to stay on page
		return null;
	}
	
	@Resource
	public void setJobInspectorConfiguration(JobInspector jobInspectorConfiguration) {
		this.jobInspectorConfiguration = jobInspectorConfiguration;
	}
	
	@Resource
	public void setRunJobController(RunJobController runJobController) {
		this.runJobController = runJobController;
	}

	@Resource
	public void setLoginController(LoginController loginController) {
		this.loginController = loginController;
	}
}
