/*
 * Wraps another LifecycleAware and marks the current thread as busy for the whole of each
 * delegated hook call. The mark is cleared afterwards even when the delegate throws. Other code
 * can ask isNotInProgress whether the current thread is inside such a call. The mark lives in a
 * static ThreadLocal, so it is shared by all wrapper instances but kept separate per thread.
 */
package com.tordarel.server.lifecycle.cluster;

import com.tordarel.server.lifecycle.LifecycleAware;
import com.tordarel.server.worker.commons.facade.api.Response;

public class ReentrancyGuardLifecycleAware<T, U> implements LifecycleAware<T, U> {

    private LifecycleAware<T, U> delegate;
    
    /**
     * {@link Boolean#FALSE} means a call is in progress on this thread, no value means no call in progress
     *  
     */
    private static ThreadLocal<Boolean> inProgressFlag = new ThreadLocal<Boolean>();
    
    
    public ReentrancyGuardLifecycleAware(LifecycleAware<T, U> delegate) {
        super();
        this.delegate = delegate;
    }


    /**
     * @return true if there is no flag or the flag is not {@link Boolean#FALSE}
     */
    public static boolean isNotInProgress() {
        // Only a stored FALSE means in progress; TRUE and no value both read as not in progress.
        // Calling get on an unset ThreadLocal stores its null initial value, so remove discards
        // that entry again.
        Boolean status = inProgressFlag.get();
        if (status == null) {
            inProgressFlag.remove();
        }
        return status == null || Boolean.TRUE.equals(status);
    }
    
    private static void markInProgress() {
        inProgressFlag.set(Boolean.FALSE);
    }
    
    private static void clearInProgress() {
        inProgressFlag.remove();
    }

    @Override
    public Response<U> validateAttributes(T target) {
        try {
            // The finally block removes the flag whether the delegate returns or throws, so a
            // failed call never leaves the thread marked.
            markInProgress();
            return delegate.validateAttributes(target);
        } finally {
            clearInProgress();
        }
    }

    @Override
    public Response<U> validate(T target) {
        try {
            markInProgress();
            return delegate.validate(target);
        } finally {
            clearInProgress();
        }
    }

    @Override
    public Response<U> preCreate(T target) {
        try {
            markInProgress();
            return delegate.preCreate(target);
        } finally {
            clearInProgress();
        }
    }

    @Override
    public Response<U> created(T target) {
        try {
            markInProgress();
            return delegate.created(target);
        } finally {
            clearInProgress();
        }
    }

    @Override
    public Response<U> preUpdate(T target) {
        try {
            markInProgress();
            return delegate.preUpdate(target);
        } finally {
            clearInProgress();
        }
    }

    @Override
    public Response<U> updated(T target) {
        try {
            markInProgress();
            return delegate.updated(target);
        } finally {
            clearInProgress();
        }
    }

    @Override
    public Response<U> preDelete(T target) {
        try {
            markInProgress();
            return delegate.preDelete(target);
        } finally {
            clearInProgress();
        }
    }

    @Override
    public Response<U> deleted(T target) {
        try {
            markInProgress();
            return delegate.deleted(target);
        } finally {
            clearInProgress();
        }
    }

}
