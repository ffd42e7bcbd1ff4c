/*
 * Provides the editor bean for event listeners whose source type is groovy. createEventListener
 * builds a GroovyEventListener with a fixed name, a 60 check interval and example script code read
 * as UTF-8 through the injected GroovyHelper, so setGroovyHelper must have run before any listener
 * is created. The other methods supply the property and variable lists shown to the user.
 */
package com.tordarel.server.web.gui;

import com.tordarel.server.events.types.GroovyEvent;
import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.persistent.GroovyEventListener;
import com.tordarel.server.utils.GroovyHelper;
import com.tordarel.server.web.gui.ScriptVariable;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.collections4.ListUtils;

public class GroovyEventEditor extends AbstractNodeListenerBean {

	private static final long serialVersionUID = 3339878987135694517L;

	private static final String EVENT_LISTENER_NAME = "UniversalEventListener";
	
	private GroovyHelper groovyHelper;	
	

	@Override
	public AbstractEventListener.EventSourceType getEventSourceType() {
		return AbstractEventListener.EventSourceType.groovy;
	}

	@Override
	AbstractEventListener createEventListener() {
    	GroovyEventListener listener = new GroovyEventListener();
		initListener(listener, EVENT_LISTENER_NAME);
		listener.setCheckInterval(60);
		listener.setGroovyCode(groovyHelper.getResourceAsString("/WEB-INF/groovy_examples/listener_example.groovy", Charset.forName("UTF-8")));
		return listener;
	}	
	
	@Override
	public List<String> getEventProperties() {
		return GroovyEvent.GROOVY_EVENT_PROPERTIES;
	}
	
	/**
	 * Builds the variable list from the helper's implicit properties with "properties" and "data"
	 * appended after them.
	 */
	public List<ScriptVariable> getGroovyProperties() {
		return ScriptVariableUtils.createScriptVariables(ListUtils.union(GroovyHelper.IMPLICIT_PROPERTIES, 
				Arrays.asList("properties", "data")));
	}
	
	@Override
	public List<ScriptVariable> getTaskVariables() {
		// Event variables are appended after the task variables returned by the superclass, so
		// they come last in the list.
		List<ScriptVariable> variableList = super.getTaskVariables();
		variableList.addAll(getEventVariables());
		return variableList;
	}

	@Resource
	public void setGroovyHelper(GroovyHelper groovyHelper) {
		this.groovyHelper = groovyHelper;
	}	
}
