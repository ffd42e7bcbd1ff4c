/*
 * Backs the dialog that starts a job run from the web GUI. A run can start fresh from a job file
 * in a sandbox, or be prefilled from an earlier run record. init(RunRecord) loads the old run's
 * parameters and node, then delegates to init(jobFile, sandboxCode), which fetches the job's
 * declared parameters and merges them into the shared jobProperties without duplicating names.
 * actionRunJob encrypts secure properties, builds a wrangler or graph execution command from this
 * state and submits it asynchronously, returning the run id and a closeDialog flag to the client.
 * reset clears the state so the controller can serve the next dialog.
 */
package com.tordarel.server.web.gui;

import com.tordarel.server.Msg;
import com.tordarel.server.execution.ExecutionHelper;
import com.tordarel.server.facade.api.commands.GraphExecutionCommand;
import com.tordarel.server.facade.api.commands.JobExecutionCommand;
import com.tordarel.server.facade.api.commands.WranglerExecutionCommand;
import com.tordarel.server.facade.api.exceptions.CloverLicenseException;
import com.tordarel.server.facade.api.exceptions.CloverSecurityException;
import com.tordarel.server.facade.api.resp.NodeInfoHolder;
import com.tordarel.server.persistent.JobParameter;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.utils.DateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import javax.annotation.Resource;
import javax.faces.model.SelectItem;

import org.jetel.graph.JobType;
import org.primefaces.PrimeFaces;

public class RunJobController extends BaseController {

	private static final String EXEC_SOURCE_MSG_KEY = "MSG_EXEC_SOURCE_WEB_GUI";
	private static final String REQUIRED_PARAMETER_NO_REMOVE_MSG_KEY = "MSG_REQUIRED_PARAMETER_NO_REMOVE";
	private static final String CANNOT_LOAD_PARAMETERS_MSG_KEY = "MSG_CANNOT_LOAD_PARAMETERS";
	private static final String RUN_JOB_DIALOG_MESSAGE_LOCATION = "runJobDialogMessageLocation";

	private String jobFile;
	private String sandboxCode;
	private ManualTaskProperties jobProperties = new ManualTaskProperties();
	private RunRecord detailRecord;
	private RunRecord detailParentRecord;
	private NodeSelectionBean nodeAllocationController;

	/**
	 * Indicates whether the edge should debug data being processed in the graph.
	 */
	private boolean dataInspector = true;

	/**
	 * jobFile and sandboxCode are set first because getJobType derives the type from jobFile. When
	 * this is reached through init(RunRecord), jobProperties already holds the record's
	 * parameters, so loadGraphParameters only adds the names that are still missing.
	 */
	public void init(final String jobFile, final String sandboxCode) {
		this.jobFile = jobFile;
		this.sandboxCode = sandboxCode;
		// for WRANGLER jobs, parameters are not loaded by this controller
		if (getJobType() != JobType.WRANGLER_JOB) {
			loadGraphParameters();
		}
	}

	public void init(final RunRecord detailRecord) {
		Objects.requireNonNull(detailRecord);
		this.detailRecord = detailRecord;
		if (detailRecord.getParentRunId() != null) {
			try {
				// A failed parent lookup is logged and leaves detailParentRecord null instead of
				// stopping the dialog from opening.
				Response parentRecordResponse = requestScopeController.getExecution(detailRecord.getParentRunId(), true);
				detailParentRecord = (RunRecord)parentRecordResponse.getBean();
			} catch (Exception e) {
				LOG.error("Could not find run record", e);
				detailParentRecord = null;
			}
		} else {
			detailParentRecord = null;
		}
		// Record parameters must be loaded before the delegating init, so loadGraphParameters
		// skips those names and keeps the values from the earlier run.
		loadRecordParameters();
		init(detailRecord.getJobFile(), detailRecord.getSandboxCode());
	}
	
	public void reset() {
		detailRecord = null;
		detailParentRecord = null;
		jobFile = null;
		sandboxCode = null;
		dataInspector = true;
		jobProperties.clear();
		// Relies on nodeAllocationController having been injected through its setter.
		nodeAllocationController.reset();
	}

	/**
	 * Returns null on any failure; the runId callback parameter is sent only when a run was
	 * created.
	 */
	public Long actionRunJob() {
		Long newRunId = executeRunJob();
		if (newRunId != null) {
			addCallbackParam("runId", newRunId);
		}
		return newRunId;
	}
	
	public Long actionRunJob(final String notificationPanelId) {
		final Long newRunId = actionRunJob();
		if (notificationPanelId != null) {
			// The given panel is re-rendered whether or not the run started, so its messages
			// appear either way.
			PrimeFaces.current().ajax().update(notificationPanelId);
		}
		return newRunId;
	}

	private Long executeRunJob() {
		try {
			// Secure properties are encrypted before submission; if that step reports an error,
			// nothing is submitted and only its messages are shown.
			Response resp = jobProperties.enryptSecureProperties(serverFacadeInternal, loginController.getSessionToken());
			if(!resp.isOk()) {
				messagesBean.addMessages(resp);
			} else {
				resp = serverFacade.executeJobAsync(loginController.getSessionToken(), createExecutionCommand());
				messagesBean.addMessages(resp);
				// Execution links are inserted before the response status is checked, so this also
				// happens when the submission failed.
				insertExecutionLinks();
				if (resp.isOk()) {
					addCallbackParam("closeDialog", true);
					return ((RunRecord)resp.getBean()).getId();
				}
			}
		} catch (CloverLicenseException e) {
			messagesBean.addMessage(e);
		} catch (CloverSecurityException e) {
			messagesBean.addMessage(e);
		} catch (Exception e) {
			messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.error,
					"msg_graphRunErr", e).addParam(DateUtils.getCurrentTime()));
		}
		// Every failure path ends here: the client keeps the dialog open and messages are directed
		// to the dialog's own location.
		addCallbackParam("closeDialog", false);
		messagesBean.setMessageLocation(RUN_JOB_DIALOG_MESSAGE_LOCATION);
		return null;
	}

	private JobExecutionCommand createExecutionCommand() {
		final JobExecutionCommand command;
		// A wrangler command carries no properties, input dictionary or edge debugging; only
		// graph-type jobs receive these.
		if (getJobType() == JobType.WRANGLER_JOB) {
			command = new WranglerExecutionCommand(
					Msg.getMsg(EXEC_SOURCE_MSG_KEY),
					nodeAllocationController.getClusterNodeSelection(),
					sandboxCode,
					jobFile);
		} else {
			final GraphExecutionCommand graphExecCommand = new GraphExecutionCommand(
					Msg.getMsg(EXEC_SOURCE_MSG_KEY),
					nodeAllocationController.getClusterNodeSelection(),
					sandboxCode,
					jobFile,
					jobProperties.getProperties());
			// The input dictionary of the earlier run is reused only when the dialog was opened
			// from a run record.
			if (detailRecord != null) {	
				//set input dictionary
				graphExecCommand.setDictionaryValues(detailRecord.getDictionaryIn());
			}
			graphExecCommand.setEdgeDebugging(dataInspector);
			command = graphExecCommand;
		}
		// The suspended-node choice applies to both command kinds.
		command.setAllowSuspendedNode(nodeAllocationController.isConfirmWantSuspended());
		return command;
	}

	private void loadRecordParameters() {
		final Map<String, JobParameter> idParams = detailRecord.getParametersIn();
		if (idParams != null) {
			// Copying into a TreeMap adds the properties in key order; for example, keys "b" and
			// "a" are added as a, then b.
			final Map<String, JobParameter> parametersMap = new TreeMap<>(idParams);
			for (Object value : parametersMap.values()) {
				final JobParameter param = (JobParameter)value;
				//system properties shall not be added to be edited by user
				if (ExecutionHelper.RESERVED_PROPERTY_NAMES.contains(param.getName())) {
					continue;
				}
				jobProperties.addProperty(createProperty(param));
			}
		}
		if (isClusterEnabled()) {
			final String detailRecordNodeId = detailRecord.getNodeId();
			// The old node is selected first and cleared if it is missing from the current cluster
			// node map, so a run on a node that has since left ends with a null selection.
			nodeAllocationController.setClusterNodeSelection(detailRecordNodeId);
			// do not load previous allocated node as selected if it is no longer in the cluster
			// better to keep default option (as if no cluster node was explicitly specified)
			if (!getClusterInternalStatus().getClusterNodesMap().containsKey(detailRecordNodeId)) {
				nodeAllocationController.setClusterNodeSelection(null);
			}
		}
	}

	private void loadGraphParameters() {
		try {
			final List<JobParameter> params =
					serverFacade.getGraphParameters(loginController.getSessionToken(), sandboxCode, jobFile);

			// Templates come from the full parameter list, including parameters already taken from
			// a run record.
			jobProperties.initializePropertyTemplates(params);

			final Map<String, String> offeredParameters = new HashMap<>();
			for (JobParameter param : params) {
				//do not apply any parameter twice
				if (jobProperties.getPropertiesMap().containsKey(param.getName()))
					continue;

				final ManualTaskProperties.Property prop = createProperty(param);
				//required parameters are added with an empty value
				if (param.isRequired()) {
					jobProperties.addProperty(prop);
					prop.setValue("");
				}
				// Each parameter not yet applied goes into the offered map with its value;
				// required ones carry the empty value set just above.
				offeredParameters.put(prop.getName(), prop.getValue());
			}

			//parameters not yet applied are offered to the user
			jobProperties.setOfferedProperties(offeredParameters);
			// Sorting happens after the offered set is stored, once the whole list of properties
			// is known.
			jobProperties.sortProperties();

		} catch (Exception ex) {
			// On any failure the error names the job file and sandbox; jobProperties keeps
			// whatever was added before the exception.
			messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.error, CANNOT_LOAD_PARAMETERS_MSG_KEY, ex)
					.addParam(jobFile)
					.addParam(sandboxCode));
		}
	}



	/**
	 * Required parameters are marked non-removable, with a message key that the UI can show when a
	 * user tries to remove one.
	 */
	private ManualTaskProperties.Property createProperty(JobParameter param) {
		final ManualTaskProperties.Property prop = jobProperties.newProperty(param);
		if (param.isRequired()) {
			prop.setRemovable(false);
			prop.setRemovableMsgKey(REQUIRED_PARAMETER_NO_REMOVE_MSG_KEY);
		}
		return prop;
	}

	public ManualTaskProperties getJobProperties() {
		return jobProperties;
	}

	public void setJobProperties(final ManualTaskProperties jobProperties) {
		this.jobProperties = jobProperties;
	}

	public List<SelectItem> getAvailableClusterNodesList() {
		List<SelectItem> items = new ArrayList<>();

		for (NodeInfoHolder info : getClusterInternalStatus().getClusterNodes()) {
			// Each item uses the node id as its value and "id (status)" as its label, for example
			// "node1 (READY)".
			String label = info.getNodeId() + " (" + info.getNodeStatusWithWorker() + ")";
			items.add(new SelectItem(info.getNodeId(), label));
		}

		return items;
	}

	public boolean isClusterEnabled() {
		return requestScopeController.isClusterEnabled();
	}


	public RunRecord getDetailRecord() {
		return detailRecord;
	}

	public String getJobFile() {
		return jobFile;
	}

	public String getSandboxCode() {
		return sandboxCode;
	}

	public boolean isDataInspector() {
		return dataInspector;
	}

	public void setDataInspector(final boolean dataInspector) {
		this.dataInspector = dataInspector;
	}

	/**
	 * Recomputed from jobFile on every call, so it always follows the current jobFile.
	 */
	public JobType getJobType() {
		return JobType.fromFileName(jobFile);
	}

	public RunRecord getDetailParentRecord() {
		return detailParentRecord;
	}

	public NodeSelectionBean getNodeAllocationController() {
		return nodeAllocationController;
	}

	@Resource
	public void setLoginController(final LoginController loginController) {
		this.loginController = loginController;
	}

	@Resource
	public void setNodeAllocationController(final NodeSelectionBean controller) {
		this.nodeAllocationController = controller;
	}
}
