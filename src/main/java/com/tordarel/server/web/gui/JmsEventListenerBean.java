/*
 * Backs the form for creating, editing and viewing a JMS event listener, keeping form-only state
 * (the custom-initial-context flag, the plain-text password and the Groovy script text) beside the
 * listener being edited. createEventListener seeds a new listener and loads the example script
 * from the web application resources, while initModifyForm and actionDetailEventListener fill that
 * state from a stored listener. Both save actions first clear an unused initial context, keep the
 * script only when it differs from the example, and encrypt the password through the server
 * facade, stopping with messages if encryption fails. Before the JNDI selector opens, it is synced
 * with the listener's factory class and URL, and a selection writes the chosen path and context
 * settings back.
 */
package com.tordarel.server.web.gui;

import com.tordarel.server.web.gui.tree.JndiEntry;
import com.tordarel.commons.utils.StringUtils;
import com.tordarel.server.events.jms.JmsScriptVariables;
import com.tordarel.server.events.types.JmsEvent;
import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.persistent.JmsEventListener;
import com.tordarel.server.security.DigestAuthorizersSupplier;
import com.tordarel.server.utils.GroovyHelper;
import com.tordarel.server.utils.Utils;
import com.tordarel.server.web.gui.jndi.JndiConfigurationBean;
import com.tordarel.server.web.gui.jndi.JndiConfigurationSelector;
import com.tordarel.server.web.gui.ScriptVariable;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;
import javax.servlet.ServletContext;

import org.apache.commons.collections4.ListUtils;
import org.jetel.util.crypto.SecureParametersUtils;
import org.jetel.util.string.UnicodeBlanks;
import org.springframework.web.context.ServletContextAware;

public class JmsEventListenerBean extends AbstractNodeListenerBean implements ServletContextAware {

	private static final long serialVersionUID = 4766330310320546460L;

	private static final String GROOVY_EXAMPLE_PATH = "/WEB-INF/groovy_examples/listener_example.jms";

	private static final String JMS_LISTENER_NAME="JmsMessageListener";
	
	private static final String MSG_LISTENER_CANNOT_GET_KEY = "MSG_LISTENER_CANNOT_GET";
	
	private JndiConfigurationSelector jndiSelectionBean;
	
	private ServletContext servletContext;
	
	/**
	 * Tells whether the listener uses its own initial context factory or provider URL; it is set
	 * from whether either value is non-blank, and when it is false the save actions null both
	 * values.
	 */
	private boolean customInitialContext; 

	/**
	 * Script text edited in the form; it is copied to the listener only when it differs from the
	 * bundled example (see updateGroovyCode).
	 */
	private String groovyCode;
	
	/**
	 * Plain-text password shown in the form: encrypted on save, and recovered from the stored
	 * value by resolvePassword when editing starts.
	 */
	private String password;

	@Override
	public AbstractEventListener.EventSourceType getEventSourceType() {
		return AbstractEventListener.EventSourceType.jms;
	}

	@Override
	AbstractEventListener createEventListener() {
		final JmsEventListener newListener = new JmsEventListener();
		initListener(newListener, JMS_LISTENER_NAME);
		// Clears a password left from a previously edited listener so the new form starts empty.
		password = null;
		try {
			// Preloads the form with the example script; if reading fails, the error is logged and
			// groovyCode keeps whatever value it had.
			groovyCode = Utils.getStringFromStream(servletContext.getResourceAsStream(GROOVY_EXAMPLE_PATH), StandardCharsets.UTF_8, 0L);
		} catch (IOException e) {
			LOG.error("cannot load groovy code example; using empty values", e);
		}

		return newListener;
	}
	
	@Override
	public String actionCreateEventListenerRecord() {
		final JmsEventListener listenerToModify = getEventListenerToModify();
		// These preparation steps must run before the superclass saves, because they change the
		// listener object that it persists.
		resetInitialContext(listenerToModify);
		updateGroovyCode(listenerToModify);
		// encryptPassword returns a response holding either the encrypted text or the messages
		// explaining why encryption failed.
		Response<String> password = encryptPassword(this.password);
		if (password.isOk()) {
			listenerToModify.setPassword(password.getBean());
			return super.actionCreateEventListenerRecord();
		} else {
			messagesBean.addMessages(password);
			// Errors are shown at the new-listener form's message location, and null keeps the
			// user on the form with nothing saved.
			messagesBean.setMessageLocation("newListenerMessages");
			return null;
		}
	}

	@Override
	public String actionUpdateEventListenerRecord() {
		final JmsEventListener listenerToModify = getEventListenerToModify();
		resetInitialContext(listenerToModify);
		updateGroovyCode(listenerToModify);
		
		final Response<String> password = encryptPassword(this.password);
		if (password.isOk()) {
			listenerToModify.setPassword(password.getBean());
		} else {
			messagesBean.addMessages(password);
			// Returning null keeps JSF on the form, and the superclass update is never reached.
			return null;
		}
		
		final String nav = super.actionUpdateEventListenerRecord();
		// When a detail view is open after saving, the listener is fetched again so the detail
		// shows the stored state; if the server no longer returns it, the detail is reset and an
		// error is shown.
		if (eventListenerController.getEventListenerDetail() != null) {
			try {
				final AbstractEventListener listener = serverFacade.getEventListener(loginController.getSessionToken(), eventListenerController.getEventListenerToDetail().getId());
				if (listener != null) {
					eventListenerController.setEventListenerToDetail(listener);
				} else {
					eventListenerController.resetEventListenerDetail();
					messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.error, MSG_LISTENER_CANNOT_GET_KEY));
				}
			} catch (Exception ex) {
				messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.error, MSG_LISTENER_CANNOT_GET_KEY, ex));
			}
		}
		return nav;
	}

	private void resetInitialContext(final JmsEventListener listenerToModify) {
		if (!customInitialContext) {
			listenerToModify.setInitialCtxFactoryClass(null);
			listenerToModify.setUrl(null);
		}
	}

	/**
	 * Both texts are normalised with convertUnixToDos before comparing, so an example read with
	 * "\n" endings equals the same text submitted with "\r\n" endings, and null is then stored.
	 * Null is also stored when the example resource yields null.
	 */
	private void updateGroovyCode(final JmsEventListener listenerToModify) {
		try {
			final String contextFromFile = Utils.getStringFromStream(servletContext.getResourceAsStream(GROOVY_EXAMPLE_PATH), StandardCharsets.UTF_8, 0L);
			
			// store the code only when it differs from the example
			if (contextFromFile != null && !StringUtils.convertUnixToDos(contextFromFile).equals(StringUtils.convertUnixToDos(groovyCode))) {
				listenerToModify.setGroovyCode(groovyCode);
			} else {
				listenerToModify.setGroovyCode(null);
			}
		}
		catch (IOException ex) {
			// On a read failure the listener's script is left unchanged and the error is shown to
			// the user.
			messagesBean.addMessage(ex);
		}
	}
	
	/**
	 * A blank password skips the facade call and returns the new, empty response. Facade error
	 * messages and thrown exceptions are copied into the response instead of being thrown.
	 */
	private Response<String> encryptPassword(String password) {
		final Response<String> response = new Response<>();
		if (!UnicodeBlanks.isBlank(password)) {
			try {
				final Response<String> passwordResp = serverFacade.encryptText(loginController.getSessionToken(), password);
				if (passwordResp.isOk()) {
					response.setBean(passwordResp.getBean());
				} else {
					response.addMessages(passwordResp);
				}
			} catch (Exception ex) {
				response.addMessage(Message.createKeyMsg(Response.MessageType.error, "msg_error", ex));
			}
		}
		return response;
	}

	@Override
	public String actionDetailEventListener() {
		String nav = super.actionDetailEventListener();
		if (eventListenerController.getEventListenerDetail() != null) {
			final AbstractEventListener listener = eventListenerController.getEventListenerToDetail();
			if (listener instanceof JmsEventListener) {
				// The detail view shows the stored script exactly, including a null one.
				groovyCode = ((JmsEventListener)listener).getGroovyCode();
			}
		}
		return nav;
	}
	
	@Override
	protected void initModifyForm() {
		super.initModifyForm();
		final JmsEventListener listenerToModify = getEventListenerToModify();
		// The checkbox starts ticked whenever the stored listener has a non-blank factory class or
		// URL.
		customInitialContext = !UnicodeBlanks.isBlank(listenerToModify.getInitialCtxFactoryClass()) || !UnicodeBlanks.isBlank(listenerToModify.getUrl());
		password = resolvePassword(listenerToModify.getPassword());
	}
	
	/**
	 * The selector is reloaded only when syncing changed its context settings; otherwise it is
	 * just prepared. Then the listener's current connection-factory name is preselected.
	 */
	public String openJndiSelectorConnectionFactory() {
		if (syncJndiConfiguration()) {
			jndiSelectionBean.reload();
		} else {
			jndiSelectionBean.prepare();
		}
		final JmsEventListener listenerToModify = getEventListenerToModify();
		jndiSelectionBean.setSelectedName(listenerToModify.getConnectionFactoryJndi());
		return null;
	}
	
	public String openJndiSelectorDestination() {
		if (syncJndiConfiguration()) {
			jndiSelectionBean.reload();
		} else {
			jndiSelectionBean.prepare();
		}
		final JmsEventListener listenerToModify = getEventListenerToModify();
		jndiSelectionBean.setSelectedName(listenerToModify.getDestinationJndi());
		return null;
	}

	/**
	 * Copies the listener's factory class and URL into the selector's JNDI configuration and
	 * returns true if either one differed; for example, editing the URL since the last opening
	 * makes this true and forces a reload.
	 */
	private boolean syncJndiConfiguration() {
		boolean changed = false;
		final JmsEventListener listenerToModify = getEventListenerToModify();
		final JndiConfigurationBean jndiConfig = jndiSelectionBean.getJndiConfiguration();
		if (!Objects.equals(jndiConfig.getInitialContextFactoryClass(), listenerToModify.getInitialCtxFactoryClass())) {
			jndiConfig.setInitialContextFactoryClass(listenerToModify.getInitialCtxFactoryClass());
			changed = true;
		}
		if (!Objects.equals(jndiConfig.getProviderUrl(), listenerToModify.getUrl())) {
			jndiConfig.setProviderUrl(listenerToModify.getUrl());
			changed = true;
		}
		return changed;
	}
	
	/**
	 * Without a selection nothing changes. Otherwise the chosen path is stored and the selector's
	 * context settings are copied back.
	 */
	public String connectionFactorySelected() {
		final JndiEntry selection = jndiSelectionBean.getSelection();
		if (selection != null) {
			getEventListenerToModify().setConnectionFactoryJndi(selection.getPath());
			applyJndiSelection();
		}
		return null;
	}

	public String destinationSelected() {
		final JndiEntry selection = jndiSelectionBean.getSelection();
		if (selection != null) {
			getEventListenerToModify().setDestinationJndi(selection.getPath());
			applyJndiSelection();
		}
		return null;
	}
	
	/**
	 * The selector's factory class and URL replace the listener's, and the custom-context flag is
	 * recomputed so the checkbox matches them.
	 */
	private void applyJndiSelection() {
		final JmsEventListener listenerToModify = getEventListenerToModify();
		final JndiConfigurationBean jndiConfig = jndiSelectionBean.getJndiConfiguration();
		listenerToModify.setInitialCtxFactoryClass(jndiConfig.getInitialContextFactoryClass());
		listenerToModify.setUrl(jndiConfig.getProviderUrl());
		customInitialContext = !UnicodeBlanks.isBlank(listenerToModify.getInitialCtxFactoryClass()) || !UnicodeBlanks.isBlank(listenerToModify.getUrl());
	}
	
	/**
	 * Handles three cases: a blank value is returned as given, encrypted text is decrypted by the
	 * facade with its messages added to messagesBean, and any other value is treated as digested
	 * and checked by the JMS digest authorizer. An exception adds a message and yields null.
	 */
	private String resolvePassword(final String password) {
		if (UnicodeBlanks.isBlank(password)) { //blank password
			return password;
		} else { //stored password
			try {
				if (SecureParametersUtils.isEncryptedText(password)) {
					final Response<String> response = serverFacade.decryptText(loginController.getSessionToken(), password);
					messagesBean.addMessages(response);
					return response.getBean();
				} else {//digested password
					return DigestAuthorizersSupplier.getJmsEventListenerDigestAuthorizer().verifyToken(password);
				}
			} catch (Exception ex) {
				messagesBean.addMessage(ex);
			}
		}
		return null;
	}

	public boolean isCustomInitialContext() {
		return customInitialContext;
	}

	/**
	 * Unticking clears the factory class and URL on the listener at once, not only when saving.
	 */
	public void setCustomInitialContext(boolean customInitialContext) {
		this.customInitialContext = customInitialContext;
		if (!customInitialContext) {
			final JmsEventListener listenerToModify = getEventListenerToModify();
			listenerToModify.setInitialCtxFactoryClass(null);
			listenerToModify.setUrl(null);
		}
	}

	/**
	 * Only the ACCEPT processing mode reads as true; the setter writes ACCEPT for true and REFUSE
	 * for false.
	 */
	public boolean isNewTaskForEveryMessage() {
		final JmsEventListener listener = getEventListenerToModify();
		return listener.getJmsProcessingMode() == JmsEventListener.JmsProcessingMode.ACCEPT;
	}

	public void setNewTaskForEveryMessage(boolean newTaskForEveryMessage) {
		final JmsEventListener listener = getEventListenerToModify();
		listener.setJmsProcessingMode(newTaskForEveryMessage ? JmsEventListener.JmsProcessingMode.ACCEPT : JmsEventListener.JmsProcessingMode.REFUSE);
	}

	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	/**
	 * Lists the Groovy implicit properties followed by the JMS script variable names.
	 */
	public List<ScriptVariable> getJmsGroovyProperties() {
		return ScriptVariableUtils.createScriptVariables(ListUtils.union(GroovyHelper.IMPLICIT_PROPERTIES, JmsScriptVariables.VARIABLE_NAMES));
	}
	
	@Override
	public List<ScriptVariable> getTaskVariables() {
		// Event variables are appended to the list returned by the superclass.
		List<ScriptVariable> taskVariables = super.getTaskVariables();
		taskVariables.addAll(getEventVariables());
		return taskVariables;
	}
	
	@Override
	public List<String> getEventProperties() {
		return JmsEvent.IMPLICIT_PROPERTIES;
	}

	@Override
	public List<String> getEventDictionaryEntries() {
		return JmsEvent.IMPLICIT_DICTIONARY_ENTRIES;
	}

	public String getJmsGroovyCode() {
		return groovyCode;
	}

	public void setJmsGroovyCode(final String groovyCode) {
		this.groovyCode = groovyCode;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	/**
	 * Callers depend on the edited listener being a JmsEventListener; any other type fails this
	 * cast with ClassCastException.
	 */
	@Override
	public JmsEventListener getEventListenerToModify() {
		return (JmsEventListener) super.getEventListenerToModify();
	}
	
	public JndiConfigurationSelector getJndiSelectionBean() {
		return jndiSelectionBean;
	}

	@Resource(name="jndiSelector")
	public void setJndiSelectionBean(JndiConfigurationSelector jndiSelectionBean) {
		this.jndiSelectionBean = jndiSelectionBean;
	}
}
