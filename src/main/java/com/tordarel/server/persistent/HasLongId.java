package com.tordarel.server.persistent;

/**
 * Entity identified by a generated primary key of type long. Lets DAOs carry the ids of persisted
 * entities over to detached instances when merging collections.
 */
public interface HasLongId {

	long getId();

	/**
	 * Lets a persisted id be copied onto another instance, so that merging updates that row.
	 */
	void setId(long id);
}
