package com.tordarel.server.cluster;

import com.tordarel.server.worker.commons.facade.api.Response;

import java.io.Serializable;
import java.util.List;

/**
 * Messages must be Serializable because they travel to other nodes. Sending is asynchronous, so
 * returning from multicast says nothing about delivery.
 */
public interface IAsyncMessaging {

	/**
	 * Bean name of the implementation; name-based lookups must use this constant.
	 */
	public static final String BEAN_NAME = "asyncMessaging";
	
	/**
	 * Sends message to all known nodes using reliable delivery.
	 * <p> Messaging by this method is asynchronous.
	 * Related bean: JGroupsAsyncMessaging.
	 * 
	 * @param msg message to send
	 */
	public void multicast(Serializable msg);

	/**
	 * Sends message to all known nodes using reliable or non-reliable delivery.
	 * Reliable message should be delivered and processed <b>exactly-once</b>, but it may take any time.
	 * <p> Messaging by this method is asynchronous.
	 * Related bean: JGroupsAsyncMessaging.
	 * 
	 * @param msg message to send
	 * @param reliable is delivery reliable?
	 */
	public void multicast(Serializable msg, boolean reliable);

	/**
	 * Start the async messaging service
	 * 
	 * @param nodeCoordinators additional initial hosts in the form host:port
	 * 
	 * @return response holding the address of this node
	 */
	public Response<String> init(List<String> nodeCoordinators);
	
	@Deprecated
	public Response<String> reinit(List<String> nodeCoordinators);
	
	/**
	 * Closing the async messaging
	 */
	public void close();
	
	/**
	 * Address of current node in async messaging
	 */
	public String getCurrentAddress();

	/**
	 * Get info about cluster - number of nodes, nodes, etc ...
	 */
	public String getInfo();
	
}
