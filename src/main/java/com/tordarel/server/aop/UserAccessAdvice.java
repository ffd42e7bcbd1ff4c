/*
 * Intercepts method calls to record which user session invoked each state-changing operation.
 * invoke answers equals, hashCode and toString itself from the target's identity. For any other
 * method whose name lacks a read-only prefix, it selects the audit arguments and resolves the
 * first one as a session token into a UserAccess through the SecurityService. It then stamps that
 * UserAccess with the method name, hands it back to the service and proceeds. The lookup happens
 * before proceeding, so an audited call that later fails is still recorded. setSecurity must be
 * called before the first audited invocation.
 */
package com.tordarel.server.aop;

import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.facade.api.exceptions.CloverSecurityException;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.persistent.User;
import com.tordarel.server.security.SecurityService;
import com.tordarel.server.security.UserAccess;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.log4j.Logger;
import org.springframework.util.ReflectionUtils;

public class UserAccessAdvice implements MethodInterceptor {

    final static Logger LOG = Logger.getLogger(UserAccessAdvice.class);

    /**
     * Keyed by ServerFacade Method objects. Method.equals also compares the declaring class, so an
     * invocation only hits an entry when its Method is the one declared by ServerFacade. Methods
     * without an entry pass all their arguments through.
     */
    private final Map<Method, int[]> argumentIndexesByMethod = new HashMap<Method, int[]>();

    private SecurityService security;

    public UserAccessAdvice() {
        try {
            // getMethod throws NoSuchMethodException if any listed signature is absent from
            // ServerFacade, which makes construction fail with CloverServerException.
            argumentIndexesByMethod.put(ServerFacade.class.getMethod("login", String.class, String.class), new int[] { 0 });
            argumentIndexesByMethod.put(ServerFacade.class.getMethod("login", String.class, String.class, String.class), new int[] { 0 });
            argumentIndexesByMethod.put(ServerFacade.class.getMethod("createUser", String.class, User.class, String.class,
                    String.class), new int[] { 0, 1 });
            argumentIndexesByMethod.put(ServerFacade.class.getMethod("updateUserPassword", String.class, long.class, String.class,
                    String.class, String.class), new int[] { 0, 1, 2 });
            argumentIndexesByMethod.put(ServerFacade.class.getMethod("updateUserPassword", String.class, long.class, String.class,
                    String.class), new int[] { 0, 1 });
        } catch (NoSuchMethodException e) {
            LOG.error("There is a missing method on ServerFacade", e);
            throw new CloverServerException(e);
        }
    }

    public void init() throws Exception {
        LOG.info("User access log enabled");
    }

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        Method method = invocation.getMethod();
        Object[] arguments = invocation.getArguments();
        Object target = invocation.getThis();

        // Object methods are answered here without proceeding: equals is true only when the
        // argument is the very target object.
        if (ReflectionUtils.isEqualsMethod(method)) {
            return (target == arguments[0]);
        }
        if (ReflectionUtils.isHashCodeMethod(method)) {
            return System.identityHashCode(target);
        }
        if (ReflectionUtils.isToStringMethod(method)) {
            return target.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(target))
                    + ", with InvocationHandler " + this;
        }

        if (!isReadOnlyMethod(method)) {
            Object[] accessArgs = selectAccessArguments(method, arguments);
            UserAccess userAccess = loadAuditEntry(accessArgs);
            recordAccess(method, userAccess);
        }

        try {
            return invocation.proceed();
        } catch (Throwable t) {
            throw t;
        }
    }

    private boolean isReadOnlyMethod(Method method) {
        String name = method.getName();
        // Plain prefix match: names such as 'getUser' or 'isActive' count as read-only, while
        // 'login' and 'createUser' do not, so those are audited.
        return name.startsWith("get") || name.startsWith("find") || name.startsWith("is") || name.startsWith("check")
                || name.startsWith("filterDismissedMessages") || name.startsWith("analyseGraph");
    }

    private Object[] selectAccessArguments(Method method, Object[] arguments) {
        int[] argumentIndexes = argumentIndexesByMethod.get(method);
        if (argumentIndexes != null) {
            Object[] result = new Object[argumentIndexes.length];
            // Copies while the listed index equals the running output position; for {0, 1} it
            // copies arguments[0] and arguments[1] into a two-slot array.
            for (int i = 0, index = 0; i < argumentIndexes.length; ++i) {
                if (argumentIndexes[i] == index) {
                    result[index++] = arguments[argumentIndexes[i]];
                }
            }
            return result;
        }
        return arguments;
    }

    private UserAccess loadAuditEntry(Object[] arguments) {
        UserAccess result = null;
        // Only the first selected argument is used, and only if it is a String; a
        // CloverSecurityException leaves null, so recordAccess records nothing.
        if (arguments != null && arguments.length > 0 && arguments[0] instanceof String) {
            String sessionToken = (String) arguments[0];
            try {
                result = security.getUserAccessBySessionToken(sessionToken);
            } catch (CloverSecurityException ex) {
                // skip the exception
            }
        }
        return result;
    }

    private void recordAccess(Method method, final UserAccess userAccess) {
        if (userAccess != null) {
            // The UserAccess returned by the service is modified in place with the invoked method
            // name before being added to the recent accesses.
            userAccess.setMethod(method.getName());
            security.addRecentAccess(userAccess);
        }
    }

    public void setSecurity(SecurityService security) {
        this.security = security;
    }

}
