/*
 * Converts event listeners held by the server facade into the generated REST models, and runs the
 * listener actions: read one, list all, enable or disable, and reset health status. Each action
 * calls the facade with the session token and passes the returned TriggerWrapper to toListener.
 * toListener combines the trigger's fields, the status the base class builds from the wrapper's
 * error message, the related sandbox and the GUI links. Security failures become ResourceException
 * and missing listeners become ConflictException.
 */
package com.tordarel.server.api.rest.v1.listeners;

import com.tordarel.server.api.common.rest.exception.ConflictException;
import com.tordarel.server.api.common.rest.exception.ResourceException;
import com.tordarel.server.api.rest.generated.v1.model.Listener;
import com.tordarel.server.api.rest.generated.v1.model.ListenerCollection;
import com.tordarel.server.api.rest.generated.v1.model.MonitorableExternalLinks;
import com.tordarel.server.api.rest.generated.v1.model.MonitorableReference;
import com.tordarel.server.api.rest.v1.monitorables.AbstractMonitorableStatusBuilder;
import com.tordarel.server.api.rest.v1.monitorables.urls.EventListenerUrlBuilder;
import com.tordarel.server.facade.api.exceptions.CloverSecurityException;
import com.tordarel.server.facade.api.listing.EventListenerFilter;
import com.tordarel.server.facade.api.listing.EventListenerOrder;
import com.tordarel.server.healthmonitor.TriggerKey;
import com.tordarel.server.monitor.TriggerWrapper;
import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.persistent.Trigger;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class ListenerService extends AbstractMonitorableStatusBuilder {

	/**
	 * Overrides the base builder's link hook: the trigger's id selects the ListenerResetStatusLink
	 * whose URL is returned.
	 */
	@Override
	protected String getTriggerLink(Trigger trigger) {
		//event listeners link to their reset-status resource
		return new ListenerResetStatusLink(trigger.getId()).getUrl();
	}

	public Listener getListener(long listenerId) {
		return toListener(findListenerWrapper(listenerId));
	}

	public ListenerCollection listListeners() {
		try {
			EventListenerFilter filter = new EventListenerFilter();
			// Listeners are listed with an empty filter and ordered by name, and every returned
			// wrapper is converted without further filtering.
			EventListenerOrder order = new EventListenerOrder(EventListenerOrder.OrderBy.name, false);
			return toListenerCollection(getServerFacade().findEventListenerWrappers(
					getSessionToken(), filter, order, 0, -1));
		} catch (CloverSecurityException e) {
			throw new ResourceException("Could not list event listeners", e);
		}
	}
	
	public Listener setListenerEnabled(long id, boolean enabled) {
		try {
			// The wrapper returned by enableListener is converted directly, with no second lookup.
			return toListener(getServerFacade().enableListener(getSessionToken(), id, enabled));
		} catch (CloverSecurityException e) {
			throw new ResourceException("Could not update event listener", e);
		} catch (IllegalArgumentException e) {
			throw new ConflictException("Event listener was not found", e);
		}
	}

	public Listener resetListenerStatus(long id) {
		try {
			// The listener is addressed by a TriggerKey built from its id. A null result means no
			// listener has that id and is reported as a conflict, which the security catch below
			// does not intercept.
			TriggerWrapper listener = getServerFacade().resetListenerHealthState(getSessionToken(), TriggerKey.createListener(id));
			if (listener == null) {
				throw new ConflictException("Event listener was not found");
			}
			return toListener(listener);
		} catch (CloverSecurityException e) {
			throw new ResourceException("Could not reset event listener status", e);
		}
	}
	
	public TriggerWrapper findListenerWrapper(long id) {
		// The resource is built before the lookup so that both the conflict and the security error
		// carry the listener's location.
		ListenerResource listenerResource = new ListenerResource(id);
		try {
			TriggerWrapper listener = getServerFacade().findEventListenerWrapper(getSessionToken(), id);
			if (listener == null) {
				throw new ConflictException("Event listener was not found", listenerResource);
			}
			return listener;
		} catch (CloverSecurityException e) {
			throw new ResourceException("Could not read event listener", listenerResource, e);
		}
	}
	
	/**
	 * The listener must also be a Trigger, because the status and the external links are built
	 * from it by cast; any other listener fails with ClassCastException. The optional message goes
	 * to the status builder unchanged.
	 */
	public MonitorableReference toMonitorableReference(AbstractEventListener listener, Optional<String> message) {
		MonitorableReference result = new ListenerResource(listener.getId()).createReference();
		result.setName(listener.getName());
		result.setEnabled(listener.isEnabled());
		result.setAlertLevel(toMonitorableLevel(listener.getAlertLevel()));
		result.setStatus(buildStatus((Trigger) listener, message));
		result.setAtExternalLinks(createExternalLinks((Trigger) listener));
		return result;
	}

	public Listener toListener(TriggerWrapper triggerWrapper) {
		Trigger trigger = triggerWrapper.getTrigger();
		Listener result = new ListenerResource(trigger.getId()).createListener();
		result.setName(trigger.getName());
		result.setEnabled(trigger.isEnabled());
		result.setAlertLevel(toMonitorableLevel(trigger.getAlertLevel()));
		result.setStatus(buildStatus(trigger, triggerWrapper.getErrorMessage()));
		// The related sandbox is set only when the trigger belongs to one; otherwise the field
		// stays unset.
		if (trigger.getSandboxOfTask().isPresent()) {
			result.setRelatedSandbox(getSandboxService().toReference(trigger.getSandboxOfTask().get()));
		}
		// The description comes from the wrapper's name, not from the trigger's name, which fills
		// the name field above.
		result.setTriggerDescription(triggerWrapper.getName());
		result.setAtExternalLinks(createExternalLinks(trigger));
		return result;
	}
	
	private MonitorableExternalLinks createExternalLinks(Trigger trigger) {
		MonitorableExternalLinks result = new MonitorableExternalLinks();
		// Both GUI links, detail and history, come from one URL builder for this trigger.
		EventListenerUrlBuilder urlFactory = new EventListenerUrlBuilder(trigger);
		result.setGuiSelf(urlFactory.getDetailUrl());
		result.setGuiHistory(urlFactory.getHistoryUrl());
		return result;
	}

	public ListenerCollection toListenerCollection(List<TriggerWrapper> listeners) {
		// totalItems is the number of converted members, so an empty input list gives an empty
		// collection with 0 items.
		ListenerCollection collection = new ListenerResource().createListenerCollection();
		ArrayList<Listener> members = new ArrayList<>();
		for (TriggerWrapper listener : listeners) {
			members.add(toListener(listener));
		}
		collection.setMembers(members);
		collection.setAtTotalItems(members.size());
		return collection;
	}

}
