package com.tordarel.server.web.gui.task;

import com.tordarel.server.persistent.AbstractEventListener.EventSourceType;
import com.tordarel.server.persistent.JmsMessageTemplate;
import com.tordarel.server.persistent.Task;
import com.tordarel.server.persistent.TaskSendJmsMessage;
import com.tordarel.server.security.DigestAuthorizersSupplier;
import com.tordarel.server.web.gui.jndi.JndiConfigurationBean;
import com.tordarel.server.web.gui.jndi.JndiConfigurationSelector;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Resource;
import javax.faces.model.SelectItem;

import org.jetel.util.crypto.SecureParametersUtils;
import org.jetel.util.string.UnicodeBlanks;

public class JmsMessageTaskController extends TaskEditor {
	public static final String MESSAGE_TASK_CTRL_NAME = "jmsMessageTaskCtrl";
	private static final String graphFinishedXmlPattern = "graph finished XML";
	private static final String taskFailedXmlPattern = "task failed XML";
	/**
	 * Map which says which event sources are compatible with which JMS patterns.
	 */
	private static final Map<String, Set<EventSourceType>> eventSourceTypesByJmsPattern;
	static {
		// Built in a temporary map and then wrapped, so neither the map nor its sets can be
		// changed after class initialization. The XML variants share the source types of their
		// plain counterparts.
		final Map<String, Set<EventSourceType>> tmpMap = new HashMap<String, Set<EventSourceType>>();
		tmpMap.put("graph finished",
				Collections.unmodifiableSet(new HashSet<EventSourceType>(Arrays.asList(new EventSourceType[] { EventSourceType.graph, EventSourceType.jobflow }))));
		tmpMap.put(graphFinishedXmlPattern,
				Collections.unmodifiableSet(new HashSet<EventSourceType>(Arrays.asList(new EventSourceType[] { EventSourceType.graph, EventSourceType.jobflow }))));
		tmpMap.put("task failed",
				Collections.unmodifiableSet(new HashSet<EventSourceType>(Arrays.asList(new EventSourceType[] { EventSourceType.task }))));
		tmpMap.put(taskFailedXmlPattern,
				Collections.unmodifiableSet(new HashSet<EventSourceType>(Arrays.asList(new EventSourceType[] { EventSourceType.task }))));

		eventSourceTypesByJmsPattern = Collections.unmodifiableMap(tmpMap);
	}

	/** Spring injection */
	private JndiConfigurationSelector jndiSelectionBean;

	/** Cached List of available JMS message patterns. */
	private transient List<JmsMessageTemplate> jmsMessagePatterns;
	
	/** true if the custom JNDI checkbox is checked */
	private boolean customJndi;
	
	/** the password for the JMS connection */
	private String password;
	
	/** Creates new task (Send JMS message). */
	protected TaskSendJmsMessage createJmsTask() {
		TaskSendJmsMessage task = new TaskSendJmsMessage();
		task.setJmsMessageTemplate(new JmsMessageTemplate());
		
		// These bean fields outlive a single task, so they are reset here to keep a previous
		// task's JNDI flag or password out of a new one.
		customJndi = false;
		password = null;
		
		return task;
	}

	/**
	 * Called by the "Use pattern" button; the pattern itself is applied in setJmsMessagePatternId.
	 */
	public void actionUseJmsMessagePattern() {
		// NOP - see method setJmsMessagePatternId(...)
	}
	
	/**
	 * This method is invoked upon the "Browse" button in the task configuration dialog.
	 * Prepares the JNDI selector with the current connection factory name.
	 */
	public String openJndiSelectorConnectionFactory() {
		// The selector is reloaded only when the task's context factory class or URL differ from
		// its configuration. Otherwise it is only prepared.
		if(syncJndiConfiguration()) {
			jndiSelectionBean.reload();
		} else {
			jndiSelectionBean.prepare();
		}
		jndiSelectionBean.setSelectedName(((TaskSendJmsMessage) currentTask).getConnectionFactoryJndi());
		
		return null;
	}
	
	/**
	 * This method is invoked upon the "Browse" button in the task configuration dialog.
	 * Prepares the JNDI selector with the current destination name.
	 */
	public String openJndiSelectorDestination() {
		if(syncJndiConfiguration()) {
			jndiSelectionBean.reload();
		} else {
			jndiSelectionBean.prepare();
		}
		jndiSelectionBean.setSelectedName(((TaskSendJmsMessage) currentTask).getDestinationJndi());
		
		return null;
	}
	
	/**
	 * Applies the selected JNDI entry as the connection factory.
	 */
	public String connectionFactorySelected() {
		if(jndiSelectionBean.getSelection() != null) {
			((TaskSendJmsMessage) currentTask).setConnectionFactoryJndi(
					jndiSelectionBean.getSelection().getPath());
			// The selector's context factory class and URL are copied back so the task matches the
			// configuration the entry was browsed from.
			applyJndiSelection();
		}
		return null;
	}
	
	/**
	 * Applies the selected JNDI entry as the destination.
	 */
	public String destinationSelected() {
		if(jndiSelectionBean.getSelection() != null) {
			((TaskSendJmsMessage) currentTask).setDestinationJndi(
					jndiSelectionBean.getSelection().getPath());
			applyJndiSelection();
		}
		return null;
	}
	
	private boolean syncJndiConfiguration() {
		boolean reloadJndiList = false;
		
		JndiConfigurationBean jndiConfiguration = jndiSelectionBean.getJndiConfiguration();

		// Objects.equals treats two nulls as equal, so unset values on both sides do not cause a
		// reload.
		if(!Objects.equals(jndiConfiguration.getInitialContextFactoryClass(),
				((TaskSendJmsMessage) currentTask).getInitialCtxFactoryClass()))
		{
			jndiConfiguration.setInitialContextFactoryClass(((TaskSendJmsMessage) currentTask).getInitialCtxFactoryClass());
			reloadJndiList = true;
		}
			
			
		if(!Objects.equals(jndiConfiguration.getProviderUrl(),
				((TaskSendJmsMessage) currentTask).getUrl()))
		{
			jndiConfiguration.setProviderUrl(((TaskSendJmsMessage) currentTask).getUrl());
			reloadJndiList = true;
		}
		return reloadJndiList;
	}

	/**
	 * Called when the user changes the pattern selection.
	 */
	public void setJmsMessagePatternId(Long id) {
		// A null ID is ignored. The list is read from the cached field directly, so
		// getJmsMessagePatternsList must already have loaded it.
		if (id == null) {
			return;	
		}
				
		for(JmsMessageTemplate pattern : jmsMessagePatterns) {
			if(id == pattern.getId()) {
				// copy the pattern object
				JmsMessageTemplate obj = pattern.createCopy();

				// reset the ID to the ID of the current object
				obj.setId(((TaskSendJmsMessage) currentTask).getJmsMessageTemplate()
						.getId());

				// make sure that this is not considered a pattern anymore
				obj.setPattern(false);

				// replace the content or the current object with the copy of the selected pattern
				((TaskSendJmsMessage) currentTask).setJmsMessageTemplate(obj);

				break;
			}
		}
	}
	
	/**
	 * Called to get the list of available patterns in the right format for the comboBox.
	 */
	public List<SelectItem> getJmsMessagePatternsList(EventSourceType eventSource) {
	    List<SelectItem> selectItemList = new ArrayList<SelectItem>();
	    
		// A null event source gives an empty list. Items are labelled with the raw pattern name.
		if (eventSource == null) {
			return selectItemList;
		}

	    List<JmsMessageTemplate> patterns = getJmsMessagePatterns();
	    
	    for(JmsMessageTemplate pattern : patterns) {
	    	if (matchesEventSource(pattern, eventSource)) {
	            selectItemList.add(new SelectItem(pattern.getId(), pattern.getName()));	    		
	    	}
	    }
	    
	    return selectItemList;	    
	}

	/**
	 * Gets currently used instance of JndiConfigurationSelector.
	 */
	public JndiConfigurationSelector getJndiSelectionBean() {
		return jndiSelectionBean;
	}
	
	/**
	 * Sets instance of JndiConfigurationSelector.
	 */
	@Resource(name = "jndiSelector")
	public void setJndiSelectionBean(JndiConfigurationSelector jndiSelectionBean) {
		this.jndiSelectionBean = jndiSelectionBean;
	}

	private void applyJndiSelection() {
		JndiConfigurationBean jndiConfiguration = jndiSelectionBean.getJndiConfiguration();
		((TaskSendJmsMessage) currentTask).setInitialCtxFactoryClass(jndiConfiguration.getInitialContextFactoryClass());
		((TaskSendJmsMessage) currentTask).setUrl(jndiConfiguration.getProviderUrl());
		updateCustomJndiFlag();
	}

	private List<JmsMessageTemplate> getJmsMessagePatterns() {
		if(jmsMessagePatterns == null) {
			jmsMessagePatterns = serverFacade.getJmsMessagePatternsList(loginController.getSessionToken());
		}
		return jmsMessagePatterns;
	}
	
	private String encryptPassword(String token, Response<?> resp) {
		// A null or blank password is returned unchanged, so a blank value is still stored while
		// null keeps the existing one. On an exception the error goes into resp and null is
		// returned.
		if (UnicodeBlanks.isBlank(token)) {
			return token;
		}
		
		try {
			Response<String> encryptResp = serverFacade.encryptText(loginController.getSessionToken(), token);
			resp.addMessages(encryptResp);
			return encryptResp.getBean();
		} catch (Exception e) {
			Message msg = Message.createKeyMsg(MessageType.error, "msg_error", e);
			resp.addMessage(msg);
			return null;
		}
	}
	
	private String decryptPassword(String secret) {
		if (UnicodeBlanks.isBlank(secret)) {
			return secret;
		}
		
		try {
			// Two stored formats are handled: text produced by encryptText is decrypted by the
			// server, and anything else is verified by the digest authorizer. Any failure is
			// reported and yields null.
			if (SecureParametersUtils.isEncryptedText(secret)) {  //encrypted by EncryptText
				Response<String> decryptResp = serverFacade.decryptText(loginController.getSessionToken(), secret);
				messagesBean.addMessages(decryptResp);
				return decryptResp.getBean(); 
			} else {                                              //encrypted by Digest authorizer
				return DigestAuthorizersSupplier.getTaskSendJmsMsgDigestAuthorizer().verifyToken(secret);
			}
		} catch (Exception e) {
			messagesBean.addMessage(e);
			return null;
		}
	}

	
	//----------------------------- PERSISTED STATE -------------------------
	
	/*
	 * The following properties belong to the persisted state of the backing bean.
	 * They are preserved in JSF session between requests.
	 * All other fields must not be set during handler method calls.
	 * All private fields NOT belonging to the persisted state must be transient.
	 */
	
	public Long getJmsMessagePatternId() {
		// Always null, so the combo never shows a current selection. The chosen pattern is applied
		// in setJmsMessagePatternId.
		return null;
	}
	
	public boolean isCustomJndi() {
		return customJndi;
	}
	
	public void setCustomJndi(boolean customJndi) {
		this.customJndi = customJndi;
		
		// Unchecking custom JNDI clears both the context factory class and the URL on the task.
		if(!customJndi) {
			((TaskSendJmsMessage) currentTask).setInitialCtxFactoryClass(null);
			((TaskSendJmsMessage) currentTask).setUrl(null);
		}
	}
	
	public String getPassword() {
		return password;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	//-----------------------------------------------------------------------

	private void updateCustomJndiFlag() {
		// True when either the context factory class or the URL is non-blank.
		customJndi = !UnicodeBlanks.isBlank(((TaskSendJmsMessage) currentTask).getInitialCtxFactoryClass()) || !UnicodeBlanks.isBlank(((TaskSendJmsMessage) currentTask).getUrl());			
	}

	@Override
	public void setTaskDataToModify(Task task) {
		// Any task that is not a TaskSendJmsMessage fails this cast with ClassCastException.
		setTaskDataToModify((TaskSendJmsMessage) task);
	}
	
	public void setTaskDataToModify(TaskSendJmsMessage jmsTask) {
		super.setTaskDataToModify(jmsTask);

		updateCustomJndiFlag();
		// The stored password is decrypted on load so the form field holds it in decrypted form.
		// It is encrypted again in prepareTaskDataForPersistence.
		password = decryptPassword(jmsTask.getPassword());
	}
		
	/**
	 * Creates new task (Send JMS message).
	 */
	@Override
	protected Task createTask() {
		return createJmsTask();
	}
	
	@Override
	public Response<Void> prepareTaskDataForPersistence() {
		Response<Void> response = super.prepareTaskDataForPersistence();
		
		String encrPassword = encryptPassword(password, response);
		// When encryption yields null, the task keeps the password it already had.
		if (encrPassword != null) {
			((TaskSendJmsMessage) currentTask).setPassword(encrPassword);
		}
		
		return response;
	}
	
	/**
	 * @param jmsPattern
	 * @param eventSource
	 * @return true, if the provided event source is compatible with the provided JMS message pattern
	 */
	private boolean matchesEventSource(JmsMessageTemplate jmsPattern, EventSourceType eventSource) {
		return isEventSourceAllowed(eventSourceTypesByJmsPattern, jmsPattern.getName(), eventSource);
	}

	
}
