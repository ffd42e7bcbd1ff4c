package com.tordarel.server.api.simplehttp;

import com.tordarel.server.facade.api.ServerFacade;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.springframework.context.support.StaticMessageSource;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.support.StaticWebApplicationContext;

/**
 * The web application context the simple HTTP operations look their beans up in: a message source
 * with the texts the tests check and a server facade that answers through a handler and records
 * its calls.
 */
class OperationContext {

	/** One recorded facade call. */
	static class Call {
		final String method;
		final List<Object> args;

		Call(String method, Object[] args) {
			this.method = method;
			// Reflection passes null args for methods without parameters. An empty list keeps args
			// usable in assertions.
			this.args = args == null ? new ArrayList<>() : Arrays.asList(args);
		}
	}

	/** Answers a facade call; may throw the exception the facade would. */
	interface Answer {
		Object answer(String method, Object[] args) throws Exception;
	}

	final List<Call> calls = new ArrayList<>();
	final StaticMessageSource messages = new StaticMessageSource();
	final StaticWebApplicationContext context = new StaticWebApplicationContext();

	OperationContext(Answer answer) {
		// Texts exist for Locale.ENGLISH only, so test requests must prefer that locale. {0} and
		// {1} are filled by the operation.
		messages.addMessage("operation.error.sandbox_notFound", Locale.ENGLISH, "sandbox {0} not found");
		messages.addMessage("operation.error.runId_notFound", Locale.ENGLISH, "run {0} not found");
		messages.addMessage("operation.error.PARAM_IS_NOT_A_NUMBER", Locale.ENGLISH, "parameter {0} is not a number: {1}");
		messages.addMessage("operation.graph_run.error", Locale.ENGLISH, "cannot run {0}/{1}");
		messages.addMessage("operation.graph_status.error", Locale.ENGLISH, "cannot get status of {0}");
		InvocationHandler handler = (proxy, method, args) -> {
			// Object methods are not recorded. toString answers a fixed name, and equals and
			// hashCode run on this OperationContext.
			if (method.getDeclaringClass() == Object.class) {
				return method.getName().equals("toString") ? "fake facade" : method.invoke(this, args);
			}
			calls.add(new Call(method.getName(), args));
			try {
				return answer.answer(method.getName(), args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		};
		ServerFacade facade = (ServerFacade) Proxy.newProxyInstance(ServerFacade.class.getClassLoader(),
				new Class<?>[] { ServerFacade.class }, handler);
		context.setServletContext(new MockServletContext());
		// Registered under the bean names the operations look up.
		context.getBeanFactory().registerSingleton("resourceBundleMessageSource", messages);
		context.getBeanFactory().registerSingleton("serverFacade", facade);
		// Refreshed only after both singletons are registered.
		context.refresh();
	}
}
