/*
 * Maps listener requests onto ListenerService to list, fetch, enable, disable and reset the status
 * of listeners by id. Each method passes its id through unchanged and returns the service's result
 * with 200 OK, so a missing id or other failure shows up only as whatever the service throws. The
 * service is set by setter injection and is null until the container calls setListenerService.
 */
package com.tordarel.server.api.rest.v1;

import com.tordarel.server.api.rest.generated.v1.ListenersApi;
import com.tordarel.server.api.rest.generated.v1.model.Listener;
import com.tordarel.server.api.rest.generated.v1.model.ListenerCollection;
import com.tordarel.server.api.rest.v1.listeners.ListenerService;

import javax.annotation.Resource;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("${openapi.cloverDX.base-path:/}")
public class ListenersApiController implements ListenersApi {

	private ListenerService listenerService;
	
	@Override
	public ResponseEntity<ListenerCollection> getAllListeners() {
		ListenerCollection result = listenerService.listListeners();
		return new ResponseEntity<>(result, HttpStatus.OK);
	}

	
	@Override
	public ResponseEntity<Listener> getListener(@PathVariable("listenerId") Long listenerId) {
		Listener result = listenerService.getListener(listenerId);
		return new ResponseEntity<>(result, HttpStatus.OK);
	}

	@Override
	public ResponseEntity<Listener> enableListener(Long listenerId) {
		// Enable and disable share setListenerEnabled and differ only in the boolean; both answer
		// with the updated listener rather than an empty body.
		Listener result = listenerService.setListenerEnabled(listenerId, true);
		return new ResponseEntity<>(result, HttpStatus.OK);
	}

	@Override
	public ResponseEntity<Listener> disableListener(Long listenerId) {
		Listener result = listenerService.setListenerEnabled(listenerId, false);
		return new ResponseEntity<>(result, HttpStatus.OK);
	}
	
	@Override
	public ResponseEntity<Listener> resetListenerStatus(@PathVariable("listenerId") Long listenerId) {
		// Returns the listener as it stands after the reset, so the client sees the new status
		// without a second request.
		Listener result = listenerService.resetListenerStatus(listenerId);
		return new ResponseEntity<>(result, HttpStatus.OK);
	}

	@Resource
	public void setListenerService(ListenerService listenerService) {
		this.listenerService = listenerService;
	}
	
}
