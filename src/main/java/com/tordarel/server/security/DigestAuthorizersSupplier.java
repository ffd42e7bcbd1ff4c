package com.tordarel.server.security;

import com.tordarel.commons.crypt.DigestAuthorizer;

import java.nio.charset.StandardCharsets;

/**
 * Supplies authorizers for MAC calculation for communication security.
 */
public class DigestAuthorizersSupplier {
	
	private static DigestAuthorizer jmsEventListenerAuthorizer;
	private static DigestAuthorizer taskSendJmsMsgAuthorizer;
	
	static {
		// Both authorizers are built when the class loads, so the getters never return null.
		prepareAuthorizers();
	}
	
	/**
	 * @return authorizer for messages of the JMS event listener
	 */
	public static DigestAuthorizer getJmsEventListenerDigestAuthorizer() {
		return jmsEventListenerAuthorizer;
	}
	
	/**
	 * @return authorizer for messages sent by the send JMS message task
	 */
	public static DigestAuthorizer getTaskSendJmsMsgDigestAuthorizer() {
		return taskSendJmsMsgAuthorizer;
	}

	/**
	 * Both authorizers use SHA1 with the same parameters 8 and -1 and ISO-8859-1; each uses its
	 * own key, so a MAC from one channel does not verify on the other.
	 */
	private static void prepareAuthorizers() {
		jmsEventListenerAuthorizer = new DigestAuthorizer(
				"<JMS_EVENT_LISTENER_DIGEST_KEY>".getBytes(), "SHA1", 8, -1, StandardCharsets.ISO_8859_1.name());
		taskSendJmsMsgAuthorizer = new DigestAuthorizer(
				"<TASK_SEND_JMS_MSG_DIGEST_KEY>".getBytes(), "SHA1", 8, -1, StandardCharsets.ISO_8859_1.name());
	}
}
