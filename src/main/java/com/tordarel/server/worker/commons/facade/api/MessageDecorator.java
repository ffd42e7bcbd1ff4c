/*
 * Single hook that can modify each Message once, right after a Message factory builds it.
 */
package com.tordarel.server.worker.commons.facade.api;

public interface MessageDecorator {
	
	public void decorate(Message msg);

}
