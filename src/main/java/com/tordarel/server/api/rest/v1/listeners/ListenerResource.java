/*
 * Represents the REST location of event listeners: either the whole "/listeners" collection under
 * ROOT, or one listener chosen by id or by Reference. It turns that location into the generated
 * response models. ListenerService creates one per listener to fill the self, type and link
 * fields, then adds the data fields itself. getReference lets other code embed a short reference
 * to the listener.
 */
package com.tordarel.server.api.rest.v1.listeners;

import com.tordarel.server.api.common.rest.ReferenceProvider;
import com.tordarel.server.api.common.rest.ResourceReference;
import com.tordarel.server.api.rest.generated.v1.model.Listener;
import com.tordarel.server.api.rest.generated.v1.model.ListenerCollection;
import com.tordarel.server.api.rest.generated.v1.model.MonitorableLinks;
import com.tordarel.server.api.rest.generated.v1.model.MonitorableReference;
import com.tordarel.server.api.rest.generated.v1.model.Reference;
import com.tordarel.server.api.rest.v1.monitorables.actions.DisableAction;
import com.tordarel.server.api.rest.v1.monitorables.actions.EnableAction;

public class ListenerResource extends ResourceReference implements ReferenceProvider {

	private static final long serialVersionUID = 1L;

	public static final String LISTENERS_PATH = "/listeners";
	
	/**
	 * The simple class names of the generated models are written as the type values, so renaming
	 * Listener or ListenerCollection changes the type strings in responses.
	 */
	public static final String LISTENER_TYPE = Listener.class.getSimpleName();

	public static final String LISTENER_COLLECTION_TYPE = ListenerCollection.class.getSimpleName();

	public ListenerResource() {
		super(ROOT, LISTENERS_PATH);
	}

	public ListenerResource(long listenerId) {
		super(ROOT, LISTENERS_PATH, listenerId);
	}

	public ListenerResource(Reference reference) {
		super(ROOT, LISTENERS_PATH, reference);
	}

	public Listener createListener() {
		Listener result = new Listener();
		result.setAtSelf(getUrl());
		result.setAtType(LISTENER_TYPE);
		MonitorableLinks links = new MonitorableLinks();
		// The enable and disable action URLs are built from this resource, so they follow its id.
		links.enable(new EnableAction(this).getUrl());
		links.disable(new DisableAction(this).getUrl());

		result.setAtLinks(links);
		return result;
	}
	
	public MonitorableReference createReference() {
		MonitorableReference result = new MonitorableReference();
		result.setAtSelf(getUrl());
		result.setAtType(LISTENER_TYPE);
		return result;
	}

	public ListenerCollection createListenerCollection() {
		ListenerCollection result = new ListenerCollection();
		// A collection takes its self link from getUrlPrefix, while single listeners and
		// references use getUrl.
		result.setAtSelf(getUrlPrefix());
		result.setAtType(LISTENER_COLLECTION_TYPE);
		return result;
	}

	@Override
	public Reference getReference() {
		return createReference();
	}
}
