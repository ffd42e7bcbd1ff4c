package com.tordarel.server.dao;

/**
 * Thrown when an entity is to be updated but has been deleted in the meantime (e.g. by another
 * user or cluster node).
 */
public class EntityAlreadyDeletedException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * This is the message used when no more specific text is given.
	 */
	public EntityAlreadyDeletedException() {
		super("The entity has already been deleted");
	}

	public EntityAlreadyDeletedException(String message) {
		super(message);
	}
}
