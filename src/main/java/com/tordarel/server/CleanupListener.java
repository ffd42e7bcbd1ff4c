package com.tordarel.server;

import com.tordarel.commons.utils.ExceptionUtils;

import java.beans.Introspector;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Enumeration;

import javax.servlet.ServletContextEvent;

import org.jetel.graph.runtime.EngineInitializer;

/**
 * Cleans up leftover stuff when the servlet container, or application within
 * it, shuts down or is undeployed.
 */
public class CleanupListener extends ServletContextListenerAdapter {

	/**
	 * Each cleanup step has its own try block so that a failure in one still lets the later steps
	 * run; ThreadDeath is passed to handleThreadDeath before anything is logged.
	 */
	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		
		// JavaBeans introspector caches
		try {
			Introspector.flushCaches();
		} catch(Throwable t) {
			ExceptionUtils.handleThreadDeath(t);
			logger.error("Failed to cleanup javaBeans introspector", t);
		}

		// JDBC drivers loaded by this application's classloader
		try {
			Enumeration<Driver> drivers = DriverManager.getDrivers();
			while ( drivers.hasMoreElements() ) {
				Driver driver = drivers.nextElement();
				// Only drivers whose class was loaded by this application's classloader are
				// deregistered; drivers owned by the container or by other applications are left
				// alone.
				if ( driver.getClass().getClassLoader() == getClass().getClassLoader() ) {
					DriverManager.deregisterDriver(driver);
				}
			}
		} catch(Throwable t) {
			ExceptionUtils.handleThreadDeath(t);
			logger.error("Failed to cleanup JDBC drivers", t);
		}

		// TordaRel engine
		try {
			EngineInitializer.shutdown();
		} catch(Throwable t) {
			ExceptionUtils.handleThreadDeath(t);
			logger.error("Failed to stop the Engine", t);
		}
		
	}

}
