package com.tordarel.server.lifecycle;

import com.tordarel.server.worker.commons.facade.api.Response;

/**
 * Callbacks of an entity's life cycle (a sandbox, schedule, event listener, ...): validation, and
 * the phases before and after its creation, update and deletion. Each callback answers with a
 * response whose messages are passed to the user; an error message in the answer of a "pre"
 * phase or of a validation stops the operation.
 *
 * @param <T> type of the entity
 * @param <U> type of the beans of the responses
 */
public interface LifecycleAware<T, U> {

	/**
	 * Checks the attributes of the entity on their own, without looking at the environment.
	 */
	Response<U> validateAttributes(T target);

	/**
	 * Checks the entity against the environment it would run in (e.g. whether a listener can
	 * connect to its source).
	 */
	Response<U> validate(T target);

	/**
	 * Runs before the entity is created; an error message stops the creation.
	 */
	Response<U> preCreate(T target);

	/**
	 * Runs once the entity has been created; its messages are passed to the user.
	 */
	Response<U> created(T target);

	Response<U> preUpdate(T target);

	Response<U> updated(T target);

	Response<U> preDelete(T target);

	Response<U> deleted(T target);

}
