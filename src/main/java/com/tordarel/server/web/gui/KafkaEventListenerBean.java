/*
 * Backs the web form that creates, edits and shows an event listener whose source type is Kafka.
 * The Kafka connection comes either from a standalone ".cfg" connection file (CFG mode) or from a
 * connection defined inside a graph or jobflow file (JOB mode), and configFileType selects which.
 * The sandbox, file-type and job-file change handlers clear the choices that depend on the changed
 * field and reload file lists or connection descriptions through the server facade. The
 * autocomplete methods filter these cached lists. Before create or update, validateListener checks
 * the required fields and turns the chosen connection description into a connection id.
 */
package com.tordarel.server.web.gui;

import com.tordarel.server.events.types.KafkaEvent;
import com.tordarel.server.facade.api.resp.SandboxItem;
import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.persistent.AbstractEventListener.EventSourceType;
import com.tordarel.server.persistent.KafkaEventListener;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.utils.SandboxUtils;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.faces.event.AjaxBehaviorEvent;
import javax.faces.event.ValueChangeEvent;

import org.jetel.util.string.StringUtils;
import org.jetel.util.string.UnicodeBlanks;

public class KafkaEventListenerBean extends AbstractNodeListenerBean {

	private static final long serialVersionUID = -4711832655048601689L;
	
	/** event listener name */
	private static final String LISTENER_NAME = "KafkaMessageListener";
	
	/** i18n messages */
	private static final String
		MSG_SPECIFY_CONNECTION = "MSG_LISTENER_VALIDATION_SPECIFY_KAFKA_CONNECTION",
		MSG_SPECIFY_CONNECTION_ID = "MSG_LISTENER_VALIDATION_SPECIFY_KAFKA_CONNECTION_ID",
		MSG_SPECIFY_TOPIC = "MSG_LISTENER_VALIDATION_SPECIFY_KAFKA_TOPIC",
		MSG_SPECIFY_TOPIC_REGEXP = "MSG_LISTENER_VALIDATION_SPECIFY_KAFKA_TOPIC_REGEXP",
		MSG_SPECIFY_GROUP = "MSG_LISTENER_VALIDATION_SPECIFY_KAFKA_GROUP";
	
	/** file types */
	private enum ConfigFileType { CFG, JOB };
	
	/** list of files that are currently in the autocomplete menu */
	private List<String> currentJobFiles;
	
	/** list of all job files */
	private List<String> jobFiles;
	
	/** list of all kafka connections files in the selected sandbox */
	private List<String> connectionFiles;
	
	/** list of parameter .prm files */
	private List<String> paramFiles;
	
	/** list of connection descriptions of the currently selected job file */
	private List<String> internalConnDescs;
	
	/** mapping from object descriptions to actual connection ids */
	private Map<String, String> connectionIdsByDesc;
	
	/**
	 * CFG means the connection file ends with ".cfg" and needs no connection id; JOB means it is a
	 * graph or jobflow and a connection description must be picked. createEventListener sets it to
	 * CFG; actionDetailEventListener and setConfigFileType change it.
	 */
	private ConfigFileType configFileType;
	
	/** description of the selected connection in the currently selected job */
	private String internalConnectionDesc;
	
	@Override
	AbstractEventListener createEventListener() {
		// A new form starts in CFG mode with no description or lists. connectionFiles and jobFiles
		// are not cleared here because initModifyForm refills them.
		configFileType = ConfigFileType.CFG;
		internalConnectionDesc = null;
		currentJobFiles = Collections.emptyList();
		internalConnDescs = Collections.emptyList();
		paramFiles = Collections.emptyList();
		
		KafkaEventListener listener = new KafkaEventListener();
		initListener(listener, LISTENER_NAME);
		return listener;
	}
	
	@Override
	public String actionDetailEventListener() {
		String result = super.actionDetailEventListener();
		
		if (eventListenerController.getEventListenerDetail() != null) {
			AbstractEventListener listener = eventListenerController.getEventListenerToDetail();
			
			if (listener instanceof KafkaEventListener) {
				KafkaEventListener kafkaListener = (KafkaEventListener) listener;
				
				if (kafkaListener.getSandbox() != null) {
					// The mode is inferred from the stored listener: an empty id, an empty file or
					// a ".cfg" file means CFG. For example, file "graph/in.grf" with id "K1" gives
					// JOB.
					if (StringUtils.isEmpty(kafkaListener.getConnectionId()) || StringUtils.isEmpty(kafkaListener.getConnectionFile())
							|| kafkaListener.getConnectionFile().endsWith(getConfigFileExtension())) {
						configFileType = ConfigFileType.CFG;
						internalConnDescs = Collections.emptyList();
						paramFiles = Collections.emptyList();
					}
					else {
						configFileType = ConfigFileType.JOB;
					}
					
				}
			}
		}
		
		return result;
	}

	@Override
	public EventSourceType getEventSourceType() {
		return EventSourceType.kafka;
	}
	
	@Override
	public List<String> getEventProperties() {
		return KafkaEvent.IMPLICIT_PROPERTIES;
	}

	@Override
	public List<ScriptVariable> getTaskVariables() {
		List<ScriptVariable> taskVariables = super.getTaskVariables();
		// Appends the event variables to the list returned by the superclass and returns that same
		// list.
		taskVariables.addAll(getEventVariables());
		return taskVariables;
	}
	
	@Override
	public String actionCreateEventListenerRecord() {
		// Validation runs before the superclass persists anything. A null outcome leaves the user
		// on the form, and validateListener has already queued the error message.
		if (validateListener((KafkaEventListener) getEventListenerToModify())) {
			String result = super.actionCreateEventListenerRecord();
			
			if ("success".equals(result)) {
				return result;
			}
			else {
				// Only the create path sends superclass failure messages to the new-listener
				// message area; the update path does not.
				messagesBean.setMessageLocation("newListenerMessages");
			}
		}
		
		return null;
	}
	
	@Override
	public String actionUpdateEventListenerRecord() {
		if (validateListener((KafkaEventListener) getEventListenerToModify())) {
			String result = super.actionUpdateEventListenerRecord();
			
			if ("success".equals(result)) {
				return result;
			}
		}
		
		return null;
	}

	@Override
	public void initModifyForm() {
		initNodesBean();
		
		KafkaEventListener listener = (KafkaEventListener) getEventListenerToModify();
		
		// Both lists start empty so that a listener without a sandbox shows nothing.
		connectionFiles = new ArrayList<String>();
		jobFiles = new ArrayList<String>();
		
		if (listener.getSandbox() != null) {
			connectionFiles = listKafkaConnectionFiles(listener.getSandbox().getCode());
			jobFiles = listSandboxFiles(listener.getSandbox(), false,
					getGraphFileExtension(), getJobFileExtension());
			
			if (configFileType.equals(ConfigFileType.JOB)) {
				currentJobFiles = jobFiles;
				// The stored connection id is passed so that loadConnectionDescs preselects that
				// connection's description.
				loadConnectionDescs(listener.getSandboxCode(), listener.getConnectionFile(), listener.getConnectionId());
			}
			else {
				currentJobFiles = connectionFiles;
				// Parameter files are listed only in CFG mode; in JOB mode paramFiles keeps its
				// previous value.
				paramFiles = listSandboxFiles(listener.getSandbox(), false, getParamFileExtension());
			}
		}
	}

	/**
	 * Checks that the given listener contains all required properties and is valid.
	 * 
	 * @param listener listener to be created or updated
	 * @return <code>true</code> if the given listener is valid and can be added. <code>false</code> otherwise.
	 */
	private boolean validateListener(KafkaEventListener listener) {
		if (StringUtils.isEmpty(listener.getSandboxCode()) || StringUtils.isEmpty(listener.getConnectionFile())) {
			messagesBean.addMessage(Message.createKeyMsg(MessageType.error, MSG_SPECIFY_CONNECTION));
			messagesBean.setMessageLocation("newListenerMessages");
			return false;
		}
		
		// A file that does not end with ".cfg" is treated as a job file. The description chosen in
		// the form is then mapped back to its id through connectionIdsByDesc, which
		// loadConnectionDescs fills.
		if (!listener.getConnectionFile().endsWith(getConfigFileExtension())) {
			if (StringUtils.isEmpty(internalConnectionDesc)) {
				messagesBean.addMessage(Message.createKeyMsg(MessageType.error, MSG_SPECIFY_CONNECTION_ID));
				messagesBean.setMessageLocation("newListenerMessages");
				return false;
			}
			
			listener.setConnectionId(connectionIdsByDesc.get(internalConnectionDesc));
		}
		
		if (StringUtils.isEmpty(listener.getTopicNames())) {
			messagesBean.addMessage(Message.createKeyMsg(MessageType.error, MSG_SPECIFY_TOPIC));
			messagesBean.setMessageLocation("newListenerMessages");
			return false;
		}
		
		// The pattern is compiled only to check its syntax and the result is discarded; plain
		// topic names are not checked this way.
		if (listener.getTopicRegexp()) {
			try {
				Pattern.compile(listener.getTopicNames());
			}
			catch (PatternSyntaxException ex) {
				messagesBean.addMessage(Message.createKeyMsg(MessageType.error, MSG_SPECIFY_TOPIC_REGEXP));
				messagesBean.setMessageLocation("newListenerMessages");
				return false;
			}
		}
		
		if (StringUtils.isEmpty(listener.getGroupName())) {
			messagesBean.addMessage(Message.createKeyMsg(MessageType.error, MSG_SPECIFY_GROUP));
			messagesBean.setMessageLocation("newListenerMessages");
			return false;
		}
		
		return true;
	}
	
	public String actionSandboxChanged(ValueChangeEvent event) {
		// The old file, description and parameter choices belong to the previous sandbox, so they
		// are cleared before anything else.
		internalConnectionDesc = null;
		internalConnDescs = Collections.emptyList();
		
		Sandbox newSandbox = (Sandbox) event.getNewValue();
		KafkaEventListener listener = (KafkaEventListener) getEventListenerToModify();
		
		listener.setConnectionFile(null);
		listener.setParametersFile(null);
		
		if (newSandbox == null) {
			listener.setSandbox(null);
			currentJobFiles = Collections.emptyList();
			return null;
		}
		else {
			listener.setSandbox(newSandbox);
		}
		
		this.connectionFiles = listKafkaConnectionFiles(newSandbox.getCode());
		// Unlike initModifyForm, listing errors are shown here because the user has just picked
		// the sandbox.
		this.jobFiles = listSandboxFiles(newSandbox, true,
				getGraphFileExtension(), getJobFileExtension());
		
		// currentJobFiles points at whichever list fits the mode, so the autocomplete menu offers
		// connection files in CFG mode and graphs or jobflows in JOB mode.
		if (configFileType.equals(ConfigFileType.CFG)) {
			currentJobFiles = connectionFiles;
			paramFiles = listSandboxFiles(listener.getSandbox(), false, getParamFileExtension());
		}
		else {
			currentJobFiles = jobFiles;
		}
		
		return null;
	}
	
	public String actionFileTypeChanged(ValueChangeEvent event) {
		internalConnectionDesc = null;
		internalConnDescs = Collections.emptyList();
		currentJobFiles = Collections.emptyList();
		paramFiles = Collections.emptyList();
		
		KafkaEventListener listener = (KafkaEventListener) getEventListenerToModify();
		// The sandbox is cleared as well, so the user must pick it again and the lists are
		// reloaded for the new mode by actionSandboxChanged.
		listener.setSandbox(null);
		listener.setConnectionFile(null);
		listener.setConnectionId(null);
		listener.setParametersFile(null);
		
		return null;
	}
	
	public String actionJobFileChanged(AjaxBehaviorEvent event) {
		KafkaEventListener listener = (KafkaEventListener) getEventListenerToModify();
		
		// Nothing is reloaded until both a sandbox and a file are chosen.
		if (listener.getSandbox() == null || StringUtils.isEmpty(listener.getConnectionFile())) {
			return null;
		}
		
		if (configFileType.equals(ConfigFileType.CFG)) {
			internalConnDescs = Collections.emptyList();
		}
		else {
			// A null id is passed, so no description is preselected for a newly chosen job file.
			loadConnectionDescs(listener.getSandboxCode(), listener.getConnectionFile(), null);
		}
		
		// The previously chosen connection cannot be assumed to exist in the new file, so the
		// description and the id are both reset.
		internalConnectionDesc = null;
		listener.setConnectionId(null);
		return null;
	}

	/**
	 * Filters the list of graphs/jobflows depending on the entered value.
	 * 
	 * @param input    the value entered by user
	 * @return         filtered list of graphs/jobflows
	 */
	public List<String> jobFilesAutoComplete(String input) {
		// A blank input returns the cached list itself, not a filtered copy.
		if (UnicodeBlanks.isBlank(input)) {
			return currentJobFiles;
		}
		
		String in = input.trim().toLowerCase();
		List<String> filterdList = new ArrayList<String>();
		
		for (String filePath : currentJobFiles) {
			// The match is a case-insensitive substring test on the trimmed input. For example, "
			// Orders " becomes "orders" and matches "graph/NewOrders.grf".
			if (filePath.toLowerCase().contains(in)) {
				filterdList.add(filePath);
			}
		}
		
		return filterdList;
	}
	
	public List<String> paramFilesAutoComplete(String input) {
		if (UnicodeBlanks.isBlank(input)) {
			return paramFiles;
		}
		
		// Filters paramFiles the same way jobFilesAutoComplete filters currentJobFiles.
		String in = input.trim().toLowerCase();
		List<String> filterdList = new ArrayList<String>();
		
		for (String filePath : paramFiles) {
			if (filePath.toLowerCase().contains(in)) {
				filterdList.add(filePath);
			}
		}
		
		return filterdList;
	}
	
	public String getConfigFileType() {
		// The form works with the lowercase values "cfg" and "job". The setter uppercases them
		// back, and any other value makes valueOf throw IllegalArgumentException.
		return configFileType.toString().toLowerCase();
	}
	
	public void setConfigFileType(String configFileType) {
		this.configFileType = ConfigFileType.valueOf(configFileType.toUpperCase());
	}
	
	public List<String> getJobFilesList() {
		return currentJobFiles;
	}
	
	public List<String> getParamFilesList() {
		return paramFiles;
	}
	
	public List<String> getInternalConnDescList() {
		return internalConnDescs;
	}
	
	public String getInternalConnectionDesc() {
		return internalConnectionDesc;
	}

	public void setInternalConnectionDesc(String internalConnectionDesc) {
		this.internalConnectionDesc = internalConnectionDesc;
	}

	/**
	 * Returns name of the connection used by the listener shown in detail.
	 * 
	 * @return name of connection, <code>null</code> when it cannot be resolved
	 */
	public String getConnectionName() {
		AbstractEventListener eventListener = eventListenerController.getEventListenerToDetail();
		
		if (eventListener instanceof KafkaEventListener) {
			KafkaEventListener listener = (KafkaEventListener) eventListener;
			Response r;
			
			// When there is a connection id, the name is looked up for that id inside the file;
			// otherwise only the file is used. On a failed response the messages are queued and
			// null is returned, as it is for a listener that is not a Kafka listener.
			if (!StringUtils.isEmpty(listener.getConnectionId())) {
				r = serverFacade.getConnectionName(loginController.getSessionToken(),
						listener.getSandboxCode(),
						listener.getConnectionFile(),
						listener.getConnectionId());
			}
			else {
				r = serverFacade.getConnectionName(loginController.getSessionToken(),
						listener.getSandboxCode(),
						listener.getConnectionFile());
			}
			
			if (r.isOk()) {
				return (String) r.getBean();
			}
			
			messagesBean.addMessages(r);
		}
		
		return null;
	}
	
	/**
	 * @return code of the sandbox file extension containing Jobflows
	 */
	private String getJobFileExtension() {
		return SandboxItem.FILE_EXTENSION_JOBFLOW;
	}
	
	private String getGraphFileExtension() {
		return SandboxItem.FILE_EXTENSION_GRAPH;
	}
	
	private String getConfigFileExtension() {
		return ".cfg";
	}
	
	private String getParamFileExtension() {
		return ".prm";
	}
	
	private List<String> listSandboxFiles(Sandbox sandbox, boolean showErrors, String... extensions) {
		Response r = null;
		
		// Library sandboxes are listed through the internal facade's public-library call; other
		// sandboxes use the regular sandbox file listing.
		if (sandbox.isLibrary()) { // list files from library
			r = serverFacadeInternal.getPublicLibraryFiles(loginController.getSessionToken(), sandbox.getSandboxCode(), extensions);
		}
		else {
			r = serverFacade.getSandboxFiles(loginController.getSessionToken(), sandbox.getSandboxCode(), extensions);
		}
		
		if (r.isOk()) {
			SandboxItem[] items = (SandboxItem[]) r.getBean();
			// Items are sorted with the shared sandbox comparator before their paths are taken, so
			// the menus keep a stable order.
			Arrays.sort(items, SandboxUtils.SANDBOX_ITEM_COMPARATOR);
			
			List<String> files = new ArrayList<String>(items.length);
			
			for (SandboxItem item : items) {
				files.add(item.getPath());
			}
			
			return files;
		}
		
		// On failure the result is an empty immutable list; messages are queued only when
		// showErrors is set.
		if (showErrors) {
			messagesBean.addMessages(r);
		}
		
		return Collections.emptyList();
	}
	
	private List<String> listKafkaConnectionFiles(String sandboxCode) {
		// Only connection files of type "KAFKA" are requested. A failed response is always
		// reported and yields an empty list.
		Response r = serverFacade.getSandboxConnectionFiles(loginController.getSessionToken(), sandboxCode, "KAFKA");
		
		if (r.isOk()) {
			return (List<String>) r.getBean();
		}
		
		messagesBean.addMessages(r);
		
		return Collections.emptyList();
	}
	
	private void loadConnectionDescs(String sandboxCode, String graphFile, String connectionId) {
		Response r = serverFacade.getGraphConnectionList(loginController.getSessionToken(), sandboxCode, graphFile, "KAFKA");
		
		if (r.isOk()) {
			// Both collections are replaced only on success; on failure the previous descriptions
			// and mapping stay in place.
			this.internalConnDescs = new ArrayList<String>();
			this.connectionIdsByDesc = new HashMap<String, String>();
			
			for (Entry<String, String> entry : ((Map<String, String>) r.getBean()).entrySet()) {
				// entry.key = connection id, entry.value = connection name
				
				String desc = " " + entry.getValue() + " (" + entry.getKey() + ") ";
				// The description embeds the id, so two connections with the same name still map
				// to distinct keys. For example, name "Main" with id "c1" gives " Main (c1) ".
				internalConnDescs.add(desc);
				
				connectionIdsByDesc.put(desc, entry.getKey()); // store also mapping from description to connection id
				
				if (connectionId != null && connectionId.equals(entry.getKey())) {
					// internalConnectionDesc is changed only when an id matches; otherwise it
					// keeps whatever value the caller left there.
					internalConnectionDesc = desc;
				}
			}
		}
		else {
			messagesBean.addMessages(r);
		}
	}
	
}
