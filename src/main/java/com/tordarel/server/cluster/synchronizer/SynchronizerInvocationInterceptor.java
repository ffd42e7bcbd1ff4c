/*
 * Remoting trace interceptor that routes each call through a wrapper which catches
 * ServerResourceLockedException from the target and returns null instead. The parent interceptor
 * therefore sees a normal result and does not trace it as a failure; afterwards the captured
 * exception is logged at debug level and rethrown, so the remote caller still gets the refusal.
 * Other exceptions pass through the parent unchanged.
 */
package com.tordarel.server.cluster.synchronizer;

import com.tordarel.server.facade.api.exceptions.ServerResourceLockedException;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInvocation;
import org.springframework.remoting.support.RemoteInvocationTraceInterceptor;
import org.springframework.util.ClassUtils;

public class SynchronizerInvocationInterceptor extends RemoteInvocationTraceInterceptor {

    public SynchronizerInvocationInterceptor() {
        super();
    }

    public SynchronizerInvocationInterceptor(String exceptionLogLevel) {
        super(exceptionLogLevel);
    }
    
    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        MethodInvocationWrapper invocationWrapper = new MethodInvocationWrapper(invocation);
    	Object invocationResult = super.invoke(invocationWrapper);
    	
        // Set only when the target threw ServerResourceLockedException; the null result from the
        // wrapper is then discarded.
        if (invocationWrapper.getIgnoredException() != null) {
            Exception ignoredException = invocationWrapper.getIgnoredException(); 
            
            if (logger.isDebugEnabled()) {
                logger.debug("Processing of remote call resulted in expected exception: " +
                            ClassUtils.getQualifiedMethodName(invocation.getMethod()) + "\n" +
                            ignoredException.getClass().getCanonicalName() + ": " + ignoredException.getMessage());
            }
            
            // Rethrowing keeps refusal handling working, such as the catch in Synchronizer's
            // approval tasks.
            throw ignoredException;
        }
        return invocationResult;
    }
    
    /**
     * Delegates every call to the real invocation, except that proceed records a
     * ServerResourceLockedException.
     */
    private final class MethodInvocationWrapper implements MethodInvocation {
		private final MethodInvocation invocation;
		private Exception ignoredException;

		private MethodInvocationWrapper(MethodInvocation invocation) {
			this.invocation = invocation;
		}
		
		public Exception getIgnoredException() {
			return ignoredException;
		}
		
		public Method getMethod() {
			return invocation.getMethod();
		}

		public Object[] getArguments() {
			return invocation.getArguments();
		}

		public Object proceed() throws Throwable {
        	try {
        		return invocation.proceed();
    		} catch (ServerResourceLockedException e) {
    			// processing of request will be interrupted and method will return null
    			ignoredException = e;
    			return null;
			}
		}

		public Object getThis() {
			return invocation.getThis();
		}

		public AccessibleObject getStaticPart() {
			return invocation.getStaticPart();
		}
	}
}
