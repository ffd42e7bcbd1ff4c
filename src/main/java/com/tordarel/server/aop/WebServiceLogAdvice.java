/*
 * Writes one line per intercepted call to the serverIntegrationLog logger, naming the user,
 * operation, shown arguments, outcome and elapsed milliseconds. init must run after
 * setConfiguration, since it reads the enabling property once, and while that flag is false invoke
 * simply proceeds. Otherwise the level comes from a Logged annotation or defaults to INFO. Only
 * when the logger accepts that level are the user and arguments described, the call timed, and a
 * success or failure line written. Failures are rethrown unchanged, and setSecurity supplies the
 * session-token lookup used for the user part.
 */
package com.tordarel.server.aop;

import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.facade.api.exceptions.CloverSecurityException;
import com.tordarel.server.persistent.User;
import com.tordarel.server.security.SecurityService;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.util.ReflectionUtils;

public class WebServiceLogAdvice implements MethodInterceptor {

    private static final Logger LOG = Logger.getLogger(WebServiceLogAdvice.class);
    private static final Logger SERVER_INTEGRATION_LOG = Logger.getLogger("serverIntegrationLog");

    private static final String SUCCESS_PREFIX = "SUCCESS ";
    private static final String FAILED_PREFIX = "FAILED ";
    private static final String USER_PREFIX = "user=";
    private static final String OPERATION_PREFIX = "operation=";

    /**
     * Level used when neither the invoked method nor the target class's own declaration of it
     * carries a Logged annotation.
     */
    private Level defaultLevel = Level.INFO;

    private ServerConfiguration configuration;
    private SecurityService security;

    private boolean integrationLogEnabled;

    public void init() throws Exception {
        String propertyName = "logging.logger.server_integration.enabled";
        // Read once here and never re-read by invoke, so changing the property afterwards has no
        // effect on this instance.
        integrationLogEnabled = configuration.getBooleanProperty(propertyName);
        if (integrationLogEnabled) {
            String message = "Designer-server integration log enabled; Initializing on " + SERVER_INTEGRATION_LOG.getLevel()
                    + " level";
            LOG.info(message);
            SERVER_INTEGRATION_LOG.info(message);
        } else {
            SERVER_INTEGRATION_LOG.info("Designer-server integration log disabled");
        }
    }

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        // When disabled, even equals, hashCode and toString go straight to the target instead of
        // being answered below.
        if (!integrationLogEnabled) {
            return invocation.proceed();
        }

        Method method = invocation.getMethod();
        Object[] arguments = invocation.getArguments();
        Object target = invocation.getThis();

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

        Level level = resolveLevel(invocation);
        // The user and argument descriptions, which may query the security service, are built only
        // when this level is enabled, and they are taken before proceeding.
        if (SERVER_INTEGRATION_LOG.isEnabledFor(level)) {
            String user = describeUser(arguments);
            String args = describeArguments(method.getName(), arguments);
            long startTime = System.nanoTime();
            Object result = null;
            try {
                result = invocation.proceed();
                // nanoTime differences are truncated to whole milliseconds, so a call of 1,999,999
                // ns logs as 1 ms.
                logSuccess(level, method, args, result, user, System.nanoTime() - startTime);
            } catch (Throwable t) {
                logFailure(level, method, args, t, user, System.nanoTime() - startTime);
                // The original Throwable is rethrown after logging, so callers see the same
                // exception as they would without this advice.
                throw t;
            }
            return result;
        }

        return invocation.proceed();
    }

    private void logSuccess(Level level, Method method, String args, Object result, String user, long duration) {
        StringBuilder sb = buildLogPrefix(method, args, user, SUCCESS_PREFIX);
        sb.append("duration=" + TimeUnit.NANOSECONDS.toMillis(duration) + " ms");
        SERVER_INTEGRATION_LOG.log(level, sb.toString());
    }

    private void logFailure(Level level, Method method, String args, Throwable t, String user, long duration) {
        StringBuilder sb = buildLogPrefix(method, args, user, FAILED_PREFIX);
        sb.append("duration=" + TimeUnit.NANOSECONDS.toMillis(duration) + " ms, ");
        sb.append(t).append(",\n").append(ExceptionUtils.getStackTrace(t));
        SERVER_INTEGRATION_LOG.log(level, sb.toString());
    }

    /**
     * Builds, for example, 'user=u1, operation=deleteJob(42) SUCCESS ', to which the caller
     * appends the duration. When no user was resolved, user is empty and the line starts at
     * 'operation='.
     */
    private StringBuilder buildLogPrefix(Method method, String args, String user, String result) {
        StringBuilder sb = new StringBuilder();
        sb.append(user);
        sb.append(OPERATION_PREFIX);
        sb.append(method.getName());
        sb.append(args);
        sb.append(" ").append(result);
        return sb;
    }

    private String describeUser(Object[] args) {
        // A non-String first argument, a null user or a CloverSecurityException all yield an empty
        // string rather than failing the logged call.
        if (args != null && args.length > 0 && args[0] instanceof String) {
            String sessionToken = (String) args[0];
            try {
                User user = security.getUserBySessionToken(sessionToken);
                if (user == null) {
                    return "";
                }
                return USER_PREFIX + user.getUsername() + ", ";
            } catch (CloverSecurityException ex) {
                // skip the exception
            }
        }
        return "";
    }

    private String describeArguments(String methodName, Object[] args) {
        // With one argument or none, there is nothing besides the session token to show, so the
        // result is '()'.
        if (args != null && args.length > 1) {
            if (methodName.equals("login")) {
                // For login, only the first argument is logged and the rest are left out.
                return "(" + args[0] + ")";
            }

            StringBuilder sb = new StringBuilder("(");
            // encryptText, decryptText and updateSecureParamPasswd log as "()" so their text and
            // password arguments never reach the log.
            switch (methodName) {
            // skip huge and usually not interesting arguments
            case "encryptText":
            case "decryptText":
            // skip the password
            case "updateSecureParamPasswd":
                break;
            default:
                // skip the sessionToken parameter
                for (int i = 1; i < args.length; i++) {
                    if (i > 1) {
                        sb.append(", ");
                    }
                    sb.append(formatValue(args[i]));
                }
            }
            sb.append(")");
            return sb.toString();
        }

        return "()";
    }

    private String formatValue(Object value) {
        if (value == null) {
            return "null";
        }
        String str = null;
        try {
            // getMethod finds the public toString through inheritance. If it is still Object's,
            // the value is reduced to '<object ' plus its simple class name.
            if (value.getClass().getMethod("toString").getDeclaringClass() == Object.class) {
                // avoid excessive logging of contents just because of important parameter object has no useful toString() method
                return "<object " + value.getClass().getSimpleName() + ">";
            }
            // Runs after the Object.toString test, so only collections and maps whose class
            // overrides toString reach it, and their contents are reduced to a size.
            if (value instanceof Collection<?>) {
                str = "<collection of size " + ((Collection<?>) value).size() + ">";
            } else if (value instanceof Map<?, ?>) {
                str = "<map of size " + ((Map<?, ?>) value).size() + ">";
            } else {
                str = value.toString();
            }
        } catch (NoSuchMethodException | SecurityException e) {
            str = "<unknown>";
        }
        // Applies to every path above, including '<unknown>'. A 150-character string becomes
        // '<long value>' even if it also contains line breaks, since length is tested first.
        if (str.length() > 100) {
            // don't log long values (e.g. graphs)
            return "<long value>";
        }
        if (str.contains("\n")) {
            return "<multiline value>";
        }
        return str;
    }

    /**
     * Protected so subclasses can override it. An annotation on the invoked method wins. Otherwise
     * the method with the same name and parameter types declared directly on the target's own
     * class is checked, and an absent declaration is only traced.
     */
    protected Level resolveLevel(MethodInvocation invocation) {
        Method method = invocation.getMethod();
        Logged logged = method.getAnnotation(Logged.class);
        if (logged == null) {
            try {
                // fallback to the same method declared on the target class
                method = invocation.getThis().getClass().getDeclaredMethod(method.getName(), method.getParameterTypes());
                logged = method.getAnnotation(Logged.class);
            } catch (NoSuchMethodException | SecurityException e) {
                LOG.trace(e);
            }
        }
        // Logged's value is converted to a log4j Level; when no annotation is found, defaultLevel
        // (INFO) applies.
        return logged != null ? logged.value().getLog4jLevel() : defaultLevel;
    }

    /**
     * Injected by the container; init depends on this being set first.
     */
    @Resource
    public void setConfiguration(ServerConfiguration configuration) {
        this.configuration = configuration;
    }

    @Resource
    public void setSecurity(SecurityService security) {
        this.security = security;
    }

}
