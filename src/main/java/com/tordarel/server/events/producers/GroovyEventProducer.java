package com.tordarel.server.events.producers;

import com.tordarel.server.Msg;
import com.tordarel.server.events.types.GroovyEvent;
import com.tordarel.server.persistent.GroovyEventListener;
import com.tordarel.server.utils.GroovyHelper;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.log4j.Logger;

import groovy.lang.Binding;

/**
 * Producer of a Groovy event listener: every check interval the listener's Groovy code is run;
 * when it returns {@code true}, a {@link GroovyEvent} is fired. The code may fill the variables
 * {@code properties} (passed to the task as event properties) and {@code data} (passed as
 * additional data). A failing run is reported as a failure of the listener, the next successful
 * run as its recovery.
 */
public class GroovyEventProducer extends EventProducerBase implements EventProducer<GroovyEventListener> {

	public static final String PRODUCER_NAME = "groovyEventProducer";

	private static final Logger log = Logger.getLogger(GroovyEventProducer.class);

	static final String PROPERTIES_VAR = "properties";
	static final String DATA_VAR = "data";

	private static final String NO_LICENSE_MSG = "MSG_GROOVY_LISTENER_NO_LICENSE";
	private static final String CODE_MISSING_MSG = "MSG_LISTENER_VALIDATION_SPECIFY_GROOVY_CODE";

	private GroovyHelper groovyHelper;

	private volatile GroovyEventListener listener;

	private volatile boolean destroyed;

	/** System.nanoTime of the last run of the code, 0 before the first */
	private long lastCheckNanos;

	/** whether the last run failed, so the next success is reported as recovery */
	private boolean lastCheckFailed;

	@Override
	public GroovyEventListener getEventListener() {
		return listener;
	}

	@Override
	public synchronized Response<Object> init(GroovyEventListener eventListener) {
		Response<Object> response = new Response<>();
		this.listener = eventListener;
		this.destroyed = false;
		this.lastCheckNanos = 0;
		this.lastCheckFailed = false;
		if (!licenseBean.isGroovyEventsListener()) {
			serverEventCreator.startTaskFailEvent(eventListener, Msg.getMsg(NO_LICENSE_MSG));
			response.addMessage(Message.createKeyMsg(Response.MessageType.error, NO_LICENSE_MSG));
			destroyed = true;
			return response;
		}
		// Blank code, including code of only whitespace, rejects the listener like a missing
		// licence.
		if (eventListener.getGroovyCode() == null || eventListener.getGroovyCode().trim().isEmpty()) {
			serverEventCreator.startTaskFailEvent(eventListener, Msg.getMsg(CODE_MISSING_MSG));
			response.addMessage(Message.createKeyMsg(Response.MessageType.error, CODE_MISSING_MSG));
			destroyed = true;
			return response;
		}
		return response;
	}

	@Override
	public synchronized Response<Object> destroy() {
		destroyed = true;
		return new Response<>();
	}

	/**
	 * Runs the listener's code when its check interval has passed since the last run.
	 */
	public void check() {
		final GroovyEventListener current = this.listener;
		if (destroyed || current == null) {
			return;
		}
		synchronized (this) {
			final long now = System.nanoTime();
			final Integer interval = current.getCheckInterval();
			// A missing or non-positive interval counts as 1 second.
			final long intervalNanos = TimeUnit.SECONDS.toNanos(interval != null && interval > 0 ? interval : 1);
			if (lastCheckNanos != 0 && now - lastCheckNanos < intervalNanos) {
				return;
			}
			// Set before the run, so a failing run also waits a full interval before the next one.
			lastCheckNanos = now;
		}
		// Run outside the lock, so long code does not block init or destroy. A run longer than the
		// interval can overlap the next one.
		runCode(current);
	}

	private void runCode(GroovyEventListener current) {
		// New variables for each run, so values filled in by one run never reach the next event.
		final Properties properties = new Properties();
		final Map<String, Object> data = new LinkedHashMap<>();
		final Object result;
		try {
			Binding binding = groovyHelper.prepareBinding(current.getOwner());
			binding.setVariable(PROPERTIES_VAR, properties);
			binding.setVariable(DATA_VAR, data);
			result = groovyHelper.execute(current.getGroovyCode(), binding);
		} catch (Exception e) {
			log.warn("Groovy event listener " + current.getName() + " failed", e);
			synchronized (this) {
				lastCheckFailed = true;
			}
			// Unlike the file producer, every failing run is reported, not only the first of a
			// series.
			serverEventCreator.startTaskFailEvent(current, e);
			return;
		}
		boolean recovered;
		synchronized (this) {
			// Read and cleared together, so one recovery is reported only once.
			recovered = lastCheckFailed;
			lastCheckFailed = false;
		}
		if (recovered) {
			serverEventCreator.startTaskSuccessEvent(current, false);
		}
		// Only a Boolean true fires an event; other values, even ones Groovy treats as true, do
		// not. A run that ends after destroy fires nothing.
		if (Boolean.TRUE.equals(result) && !destroyed) {
			GroovyEvent event = new GroovyEvent(current, properties);
			event.addAdditionalData(data);
			if (log.isDebugEnabled()) {
				log.debug("Groovy event listener " + current.getName() + " fired " + event);
			}
			serverEventNotificator.notifyListeners(event);
		}
	}

	@Resource
	public void setGroovyHelper(GroovyHelper groovyHelper) {
		this.groovyHelper = groovyHelper;
	}

	@Override
	public String toString() {
		return "GroovyEventProducer$" + (listener != null ? listener.getName() : null);
	}
}
