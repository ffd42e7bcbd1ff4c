/*
 * Builds error `Message`s whose text comes from `Msg.getMsg` for the key and arguments, with an
 * exception created from that same text attached; `createErrorNotFound` attaches a
 * `NoSuchElementException`.
 */
package com.tordarel.server;

import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.NoSuchElementException;
import java.util.function.Function;

/**
 * Factory for error messages. 
 */
public class MessageFactory {
	
	public static Message createErrorNotFound(String key, Object...args) {
		return createError(NoSuchElementException::new, key, args);
	}
	
	public static Message createError(Function<String, Exception> exceptionFactory, String key, Object...args) {
		String text = Msg.getMsg(key, args);
		return Message.createTextMsg(Response.MessageType.error, text, exceptionFactory.apply(text));
	}
}
