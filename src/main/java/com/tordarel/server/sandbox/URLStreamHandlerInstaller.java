/*
 * Makes the JVM route "sandbox" URLs to SandboxStreamHandler while other protocols keep their
 * previous handling. install first tries the public URL.setURLStreamHandlerFactory, which throws
 * an Error once a factory is already set. In that case installFactory reads URL's static factory
 * field by reflection. It then either registers the new factory through an addUserFactory method
 * or wraps the existing factory as its parent, clears the field and the handler cache, and sets
 * the factory again. The static fields record what was done, so uninstall can restore the wrapped
 * parent or remove the factory from the existing one's list.
 */
package com.tordarel.server.sandbox;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Hashtable;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetel.util.protocols.sandbox.SandboxStreamHandler;

/**
 * Installs {@link SandboxStreamHandlerFactory}.
 */
public class URLStreamHandlerInstaller {

	private static Logger log = org.apache.log4j.Logger.getLogger(URLStreamHandlerInstaller.class);
	
	/**
	 * Factory installed by either path; uninstall compares the current URL factory with it by
	 * identity to decide whether it is the wrapper.
	 */
	private static SandboxStreamHandlerFactory installedFactory = null;
	/**
	 * Existing factory that accepted the new one through addUserFactory; it stays null after the
	 * public setter or the wrapping path.
	 */
	private static URLStreamHandlerFactory originalFactory = null;
	
	/**
	 * Resolves only the "sandbox" protocol itself and hands every other protocol to parentFactory
	 * when one is set.
	 */
	static class SandboxStreamHandlerFactory implements URLStreamHandlerFactory {

		/**
		 * Set only when this factory wraps a previous one; while it is null, other protocols get a
		 * null handler, so URL falls back to its built-in handlers.
		 */
		URLStreamHandlerFactory parentFactory = null;
		
		/**
		 * @return the parentFactory
		 */
		public URLStreamHandlerFactory getParentFactory() {
			return parentFactory;
		}

		/**
		 * @param parentFactory the parentFactory to set
		 */
		public void setParentFactory(URLStreamHandlerFactory parentFactory) {
			this.parentFactory = parentFactory;
		}
		
		@Override
		public URLStreamHandler createURLStreamHandler(String protocol) {
			URLStreamHandler handler = null;
			if (log.isDebugEnabled()) {
				log.debug("URL.URLStreamHandlerFactory#createURLStreamHandler(\"" + protocol + "\")");
			}
			if ("sandbox".equals(protocol)) {
				log.debug("URL.URLStreamHandlerFactory#createURLStreamHandler sandbox");
				handler = new SandboxStreamHandler();
			} else {
				if (parentFactory != null) {
					log.debug("URL.URLStreamHandlerFactory#createURLStreamHandler parent factory");
					handler = parentFactory.createURLStreamHandler(protocol);
				} else {
					log.debug("URL.URLStreamHandlerFactory#createURLStreamHandler no factory");
				}
			}
			
			if (log.isDebugEnabled()) {
				log.debug("URL.URLStreamHandlerFactory#createURLStreamHandler result: " + handler);
			}
			return handler;
		}
		
	}

	/**
	 * Error is caught because the public setter signals an already-set factory with an Error, not
	 * an Exception. A failing reflective fallback only logs a warning, so install never throws.
	 */
	public static void install() {
		SandboxStreamHandlerFactory sandboxStreamHandlerFactory = new SandboxStreamHandlerFactory();
		try {
			log.info("Setting URL.URLStreamHandlerFactory by public setter ...");
			URL.setURLStreamHandlerFactory(sandboxStreamHandlerFactory);
			installedFactory = sandboxStreamHandlerFactory;
			log.info("Setting URL.URLStreamHandlerFactory by public setter successful");
		} catch (Error e) {
			log.info("Setting URL.URLStreamHandlerFactory by public setter failed");
			try {
				log.info("Setting URL.URLStreamHandlerFactory by brutal force ...");
				installFactory(sandboxStreamHandlerFactory);
				log.info("Setting URL.URLStreamHandlerFactory by brutal force successful");
			} catch (Exception ex) {
				log.warn("Can't set URLStreamHandlerFactory by brutal force", ex);
			}
		}
	}

	/**
	 * Installs the factory by reflection. If the current URL factory offers
	 * <tt>addUserFactory</tt>, the given factory is registered there, otherwise
	 * the current factory is wrapped by the given one. The resulting factory is
	 * then set again as the URL factory.
	 * 
	 * @throws Exception 
	 */
	private static void installFactory(SandboxStreamHandlerFactory sandboxStreamHandlerFactory) throws Exception {
		// Looks for URL's static field whose type is exactly URLStreamHandlerFactory.
		Field URLStreamHandlerFactoryField = findField(URL.class, URLStreamHandlerFactory.class, false);
		
		if (URLStreamHandlerFactoryField == null) {
			throw new Exception("URL.URLStreamHandlerFactory field not found");
		}
		
			// Holds URL's own handler lock, so URL code guarded by the same lock does not see the
			// field or the cache while they are being replaced.
			synchronized(getStreamHandlerLock()) {
				URLStreamHandlerFactory urlStreamHandlerFactory = (URLStreamHandlerFactory) URLStreamHandlerFactoryField.get(null);
				if (urlStreamHandlerFactory == null) {
					throw new NullPointerException("URL.URLStreamHandlerFactory is null !?");
				} else {
					log.info("Current URL.URLStreamHandlerFactory: " + urlStreamHandlerFactory);
				}
				try {
					log.debug("Calling URL.URLStreamHandlerFactory#addUserFactory() ...");
					// If the current factory has a public addUserFactory(URLStreamHandlerFactory),
					// the new factory is registered there and the current factory stays the URL
					// factory.
					urlStreamHandlerFactory.getClass().getMethod("addUserFactory", URLStreamHandlerFactory.class).
					invoke(urlStreamHandlerFactory, sandboxStreamHandlerFactory);
					originalFactory = urlStreamHandlerFactory;
					log.debug("Calling URL.URLStreamHandlerFactory#addUserFactory() successful");
				} catch (NoSuchMethodException e) {
					log.debug("Calling URL.URLStreamHandlerFactory#addUserFactory() failed", e);
					log.debug("Wrapping original factory ...");
					// Without that method, the new factory takes the current one as parent and
					// replaces it, so other protocols keep working.
					sandboxStreamHandlerFactory.setParentFactory(urlStreamHandlerFactory);
					urlStreamHandlerFactory = sandboxStreamHandlerFactory;
				}
				// The field must be null before the public setter is called again; otherwise the
				// setter throws an Error as it did in install.
				URLStreamHandlerFactoryField.set(null, null);
				// Otherwise, handlers cached from the old factory would keep serving their
				// protocols.
				clearHandlerCache();
				URL.setURLStreamHandlerFactory(urlStreamHandlerFactory);
				log.debug("Current URL.URLStreamHandlerFactory: " + urlStreamHandlerFactory);
				installedFactory = sandboxStreamHandlerFactory;
			}
	}
	
	/**
	 * Reverses installFactory. It either restores the wrapped factory or removes the new one from
	 * the current and original factories. Failures are only logged, and the static state is reset
	 * in every case.
	 */
	public static void uninstall() {
		Field URLStreamHandlerFactoryField = findField(URL.class, URLStreamHandlerFactory.class, false);
		
		if (URLStreamHandlerFactoryField == null) {
			log.debug("Can't uninstall handlerFactory, URL.URLStreamHandlerFactory field not found");
			return;
		}
		
		try {
			synchronized(getStreamHandlerLock()) {
				URLStreamHandlerFactory urlStreamHandlerFactory = (URLStreamHandlerFactory) URLStreamHandlerFactoryField.get(null);
				log.info("Current HandlerFactory: " + urlStreamHandlerFactory);
				URLStreamHandlerFactory finalUrlStreamHandlerFactory;
				// Identity test. After the public setter succeeded in install, this branch also
				// matches with a null parentFactory, so URL ends up with no factory.
				if (urlStreamHandlerFactory == installedFactory) {
					// our wrapper is installed, restore the wrapped factory
					finalUrlStreamHandlerFactory = installedFactory.getParentFactory();
					log.info("Replacing wrapper factory: " + urlStreamHandlerFactory + " by original: " + finalUrlStreamHandlerFactory);
				} else {
					finalUrlStreamHandlerFactory = urlStreamHandlerFactory;
					log.info("Unregister from factory: " + urlStreamHandlerFactory);
					// Removal is tried on the current factory and again on originalFactory, in
					// case the two differ.
					removeCustomFactory(finalUrlStreamHandlerFactory);
					if (originalFactory != null) {
						log.info("Unregister from original factory: " + originalFactory);
						removeCustomFactory(originalFactory);
					} 
				}
				URLStreamHandlerFactoryField.set(null, null);
				clearHandlerCache();
				// A null result leaves URL without a factory, so it uses its built-in handlers
				// again.
				if (finalUrlStreamHandlerFactory != null) {
					URL.setURLStreamHandlerFactory(finalUrlStreamHandlerFactory);
				}
				log.info("Current HandlerFactory: " + finalUrlStreamHandlerFactory);
			}
		} catch (Exception e) {
			log.info("Uninstall custom factory failed", e);
		}
		// Reset even after a failure, so a later install starts from a clean state.
		originalFactory = null;
		installedFactory = null;
	}
	
	/**
	 * Tries two ways to remove installedFactory from a factory that keeps user factories. The
	 * first is the first List instance field declared by its class; the second is a public
	 * unregister(Object) method. If both fail, this is only logged.
	 */
	private static void removeCustomFactory(URLStreamHandlerFactory urlStreamHandlerFactory) {
		try {
			log.debug("Removing custom factory from URL.URLStreamHandlerFactory.List ...");
		    Field handlerFactories = findField(urlStreamHandlerFactory.getClass(), List.class, true);
		    List<URLStreamHandlerFactory> list = (List<URLStreamHandlerFactory>) handlerFactories.get(urlStreamHandlerFactory);
		    // Reads the static installedFactory, so this must run before uninstall clears the
		    // static fields.
		    list.remove(installedFactory);
			log.debug("Removing custom factory from URL.URLStreamHandlerFactory.List successful");
		} catch (Exception e) {
        	try {
    			log.debug("Removing custom factory from URL.URLStreamHandlerFactory.List failed", e);
    			log.debug("Unregistering custom factory URL.URLStreamHandlerFactory#unregister() ...");
                Method unregisterURLStreamHandlerFactory = urlStreamHandlerFactory.getClass().getMethod("unregister", Object.class);
                unregisterURLStreamHandlerFactory.invoke(urlStreamHandlerFactory, installedFactory);
    			log.debug("Unregistering custom factory URL.URLStreamHandlerFactory#unregister() successful");
    		} catch (Exception e1) {
    			log.debug("Unregistering custom factory URL.URLStreamHandlerFactory#unregister() failed", e1);
            }
		}
	}

	/**
	 * Returns the value of URL's "streamHandlerLock" field, or URL.class
	 * if there is no such field.
	 */
	private static Object getStreamHandlerLock() throws IllegalAccessException {
		Field streamHandlerLockField;
		try {
			streamHandlerLockField = URL.class.getDeclaredField("streamHandlerLock");
			streamHandlerLockField.setAccessible(true);
			Object lock = streamHandlerLockField.get(null);
			log.debug("URL#streamHandlerLock found");
			return lock;
		} catch (NoSuchFieldException e) {
			log.debug("URL#streamHandlerLock not found");
			// Falling back to the class object still gives install and uninstall one shared lock.
			return URL.class;
		}
	}

	private static void clearHandlerCache() throws IllegalAccessException {
		// Treats the first static Hashtable field of URL as the protocol handler cache; if there
		// is none, nothing is cleared.
		Field protocolHandlerField = findField(URL.class, Hashtable.class, false);
		if (protocolHandlerField != null) {
			@SuppressWarnings("unchecked")
            Hashtable<String, URLStreamHandler> protocolCache = (Hashtable<String, URLStreamHandler>) protocolHandlerField.get(null);
        	log.debug("URL.Hashtable found");
			if (protocolCache != null) {
				protocolCache.clear();
			}
		}
	}

	/**
	 * Returns the first declared field of the specified class with the specified type,
	 * made accessible. Only instance fields are searched if onlyInstances is true,
	 * only static fields otherwise. Returns null if there is no such field.
	 */
	public static Field findField(Class c, Class fieldType, boolean onlyInstances) {
		// getDeclaredFields ignores inherited fields, so only fields declared by c itself can
		// match, and their order is not specified.
		Field[] fields = c.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			if (onlyInstances == Modifier.isStatic(fields[i].getModifiers())) {
				continue;
			}
			// The type must match exactly; a field declared with a subtype or supertype of
			// fieldType is not found.
			if (fields[i].getType().equals(fieldType)) {
				// hack this value accessible.
				fields[i].setAccessible(true);
				return fields[i];
			}
		}
		return null;
	}
}
