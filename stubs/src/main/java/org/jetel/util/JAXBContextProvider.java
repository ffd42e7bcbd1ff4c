/*
 * Stand-in for the ETL engine's JAXBContextProvider: creating a JAXBContext is expensive, so
 * one context per set of classes is created and kept.
 */
package org.jetel.util;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

public final class JAXBContextProvider {

	private static final JAXBContextProvider INSTANCE = new JAXBContextProvider();

	private final ConcurrentMap<List<Class<?>>, JAXBContext> contexts = new ConcurrentHashMap<>();

	private JAXBContextProvider() {
	}

	public static JAXBContextProvider getInstance() {
		return INSTANCE;
	}

	/** The shared context for the classes, created on first use. */
	public JAXBContext getContext(Class<?>... classes) throws JAXBException {
		List<Class<?>> key = Arrays.asList(classes.clone());
		JAXBContext context = contexts.get(key);
		if (context == null) {
			context = JAXBContext.newInstance(classes);
			JAXBContext previous = contexts.putIfAbsent(key, context);
			if (previous != null) {
				context = previous;
			}
		}
		return context;
	}
}
