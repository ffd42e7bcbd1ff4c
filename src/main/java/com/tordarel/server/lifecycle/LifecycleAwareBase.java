/*
 * Supplies a default for every LifecycleAware hook that returns a new, empty Response, so a
 * subclass overrides only the hooks it needs. A shared anonymous subclass with no overrides serves
 * as a do-nothing handler.
 */
package com.tordarel.server.lifecycle;

import com.tordarel.server.worker.commons.facade.api.Response;

public abstract class LifecycleAwareBase<T, U> implements LifecycleAware<T, U> {
    
    public static final LifecycleAware DUMMY_LIFECYCLE_AWARE = new LifecycleAwareBase(){};

    @SuppressWarnings("unchecked")
    static public <T, U>LifecycleAware<T, U> dummyLifecycleAware() {
        return DUMMY_LIFECYCLE_AWARE;
    }
    
    @Override
    public Response<U> validateAttributes(T target) {
        return new Response<U>();
    }
    @Override
    public Response<U> validate(T target) {
        return new Response<U>();
    }
    @Override
    public Response<U> preCreate(T target) {
        return new Response<U>();
    }

    @Override
    public Response<U> created(T target) {
        return new Response<U>();
    }

    @Override
    public Response<U> preUpdate(T target) {
        return new Response<U>();
    }

    @Override
    public Response<U> updated(T target) {
        return new Response<U>();
    }

    @Override
    public Response<U> preDelete(T target) {
        return new Response<U>();
    }

    @Override
    public Response<U> deleted(T target) {
        return new Response<U>();
    }

}
