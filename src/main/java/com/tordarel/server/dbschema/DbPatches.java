package com.tordarel.server.dbschema;

import com.tordarel.commons.dblocker.DBLockException;
import com.tordarel.server.DBUpdateConfirmServlet;
import com.tordarel.server.dblock.PatchesDbLocker;
import com.tordarel.server.init.InitPhase;
import com.tordarel.server.init.InitializationLogger;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.web.context.ServletContextAware;

/**
 * Brings the schema of the server database up to date while the Spring context is created, before
 * the entity manager factory (which must depend on this bean) is built.
 * <p>
 * The patches are the *.sql files of the web-application folders {@link #setPatchesWarPaths(String[])}
 * (default {@value #DEFAULT_PATCHES_WAR_PATH}) plus the files of their dialect sub-folder
 * (e.g. {@code /WEB-INF/database/patches/derby}), a dialect file replacing the base file of the
 * same name. They are applied in file-name order, each recorded in the table sys_schema_patches
 * (see {@link DbSchemaUpdate}). The dialect is set explicitly or derived from the database product
 * name: derby, postgresql, mysql, oracle, mssql, db2.
 * <p>
 * If the database has patches recorded but not all of them, the update waits for the user's
 * confirmation in the GUI (servlet-context attributes of {@link DBUpdateConfirmServlet}). With the
 * database locker enabled, the update runs under the patches lock, so that one cluster node patches
 * at a time.
 * <p>
 * A failure does not stop the context creation here: it is kept and
 * {@link #getException()} reports it once the context is up.
 */
public class DbPatches implements InitializingBean, ServletContextAware {

	/**
	 * Bean name for a depends-on of the entity manager factory, so the schema is patched before
	 * that factory is built.
	 */
	public static final String BEAN_NAME = "dbPatches";

	/** the web-application folder holding the patches */
	public static final String DEFAULT_PATCHES_WAR_PATH = "/WEB-INF/database/patches";

	/** how often the confirmation of the user is checked */
	private static final long CONFIRMATION_POLL_MILLIS = 500;

	private static final Logger log = Logger.getLogger(DbPatches.class);

	/**
	 * Static so getException() works without the bean instance, and volatile since the thread
	 * reading it need not be the one that set it.
	 */
	private static volatile Throwable exception;

	private DataSource dataSource;
	private ServletContext servletContext;
	/**
	 * Each folder is searched with its dialect sub-folder; a dialect file replaces the base file
	 * of the same name.
	 */
	private String[] patchesWarPaths = { DEFAULT_PATCHES_WAR_PATH };
	private String dialect;
	private boolean dbLockerEnabled;
	private String nodeId;
	private boolean checkUnknownPatches = true;
	private DbSchemaUpdate.Result result;

	/**
	 * @return the failure of the latest schema update, null when it succeeded (or did not run)
	 */
	public static Throwable getException() {
		return exception;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	@Override
	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	public void setPatchesWarPaths(String[] patchesWarPaths) {
		this.patchesWarPaths = patchesWarPaths;
	}

	/**
	 * Sets the dialect sub-folder; null or empty derives it from the database.
	 */
	public void setDialect(String dialect) {
		this.dialect = dialect;
	}

	public void setDbLockerEnabled(boolean dbLockerEnabled) {
		this.dbLockerEnabled = dbLockerEnabled;
	}

	/**
	 * Sets the id of this node, which the patches lock records; defaults to the host name.
	 */
	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	/**
	 * Sets whether patches recorded in the database but unknown to the server stop the update.
	 */
	public void setCheckUnknownPatches(boolean checkUnknownPatches) {
		this.checkUnknownPatches = checkUnknownPatches;
	}

	/**
	 * @return the counts of the latest update, null before it ran or when it failed
	 */
	public DbSchemaUpdate.Result getResult() {
		return result;
	}

	@Override
	public void afterPropertiesSet() {
		// Cleared first so a later successful run does not keep reporting an earlier failure.
		exception = null;
		try {
			// Progress reporting is optional: a failure to switch the phase is logged at debug
			// level and never stops the patching.
			InitializationLogger.getInstance().switchPhase(InitPhase.DB_PATCHES_APPLY);
		} catch (RuntimeException e) {
			log.debug("Initialization progress is not reported", e);
		}
		try {
			// Every Throwable, Errors included, is kept in exception instead of being rethrown, so
			// the Spring context creation goes on and the failure is reported afterwards.
			apply();
		} catch (Throwable t) {
			log.error("Database schema update failed", t);
			exception = t;
		}
	}

	/**
	 * Applies the wanted patches, under the patches lock when the locker is enabled.
	 */
	public void apply() throws Exception {
		if (dataSource == null) {
			throw new DbSchemaUpdateException("No data source is set for the database schema update");
		}
		PatchesDbLocker locker = null;
		Connection lockConnection = null;
		if (dbLockerEnabled) {
			// The lock gets a connection of its own, separate from the patching connection, and
			// the locker closes it in the finally block below.
			lockConnection = dataSource.getConnection();
			// Without an explicit node id, the local host name is what the lock records for this
			// node.
			locker = new PatchesDbLocker(nodeId != null ? nodeId : InetAddress.getLocalHost().getHostName(), lockConnection);
			locker.lock();
		}
		try {
			result = update();
		} finally {
			// Unlock and close failures are only logged, so they never replace the outcome or
			// exception of the update itself.
			if (locker != null) {
				try {
					locker.unlock();
				} catch (DBLockException e) {
					log.error("Cannot unlock the system database", e);
				}
				try {
					locker.closeConnection();
				} catch (DBLockException e) {
					log.warn("Cannot close the connection of the patches lock", e);
				}
			}
		}
	}

	private DbSchemaUpdate.Result update() throws Exception {
		// This first connection only checks what is wanted; it is released on every path before
		// any wait or return.
		DbSchemaUpdate schemaUpdate = createSchemaUpdate(dataSource.getConnection());
		if (!schemaUpdate.areWantedPatches()) {
			log.info("Database schema is up to date");
			schemaUpdate.disconnect();
			return null;
		}
		if (schemaUpdate.isConfirmationNeeded()) {
			// The connection is released before the wait, which has no time limit, and a new
			// schema update is built from a fresh connection once the user has confirmed.
			schemaUpdate.disconnect();
			waitForConfirmation();
			schemaUpdate = createSchemaUpdate(dataSource.getConnection());
		}
		DbSchemaUpdate.Result updateResult = schemaUpdate.execute();
		// A single failed patch fails the whole update; the exception skips the assignment of
		// result in apply().
		if (updateResult.getFailedCount() > 0) {
			throw new DbSchemaUpdateException(updateResult.getFailedCount() + " database schema patch(es) failed");
		}
		return updateResult;
	}

	private DbSchemaUpdate createSchemaUpdate(Connection connection) throws DbSchemaUpdateException, SQLException {
		DbSchemaUpdate schemaUpdate = new DbSchemaUpdate(connection, checkUnknownPatches);
		schemaUpdate.setPatchesWarPaths(patchesWarPaths);
		schemaUpdate.setServletContext(servletContext);
		// An explicit dialect wins; null or empty falls back to the product name of the database.
		schemaUpdate.setDialect(dialect != null && !dialect.isEmpty() ? dialect : dialectOf(connection.getMetaData()));
		schemaUpdate.setReporter(new DbSchemaUpdate.LoggingMessageDisplayer());
		return schemaUpdate;
	}

	/**
	 * Asks the GUI to confirm the update and waits for the answer.
	 * @throws DbSchemaUpdateException when the user cancels the update (or there is no GUI to ask)
	 */
	private void waitForConfirmation() throws DbSchemaUpdateException, InterruptedException {
		if (servletContext == null) {
			throw new DbSchemaUpdateException("The database schema update needs a confirmation, which cannot be given without the web application");
		}
		log.info("The database schema update waits for a confirmation");
		// CANCELED is reset before WAITING is raised, so a cancel left over from an earlier wait
		// is not taken as the answer to this one.
		servletContext.setAttribute(DBUpdateConfirmServlet.DB_UPDATE_CONFIRM_CANCELED, Boolean.FALSE);
		servletContext.setAttribute(DBUpdateConfirmServlet.DB_UPDATE_CONFIRM_WAITING, Boolean.TRUE);
		// Polls every 500 ms until WAITING is no longer TRUE, whether set false or removed; the
		// loop has no time limit, and an interrupt ends it with InterruptedException.
		while (Boolean.TRUE.equals(servletContext.getAttribute(DBUpdateConfirmServlet.DB_UPDATE_CONFIRM_WAITING))) {
			Thread.sleep(CONFIRMATION_POLL_MILLIS);
		}
		if (Boolean.TRUE.equals(servletContext.getAttribute(DBUpdateConfirmServlet.DB_UPDATE_CONFIRM_CANCELED))) {
			throw new DbSchemaUpdateException("The database schema update has been canceled");
		}
	}

	/**
	 * @return the name of the dialect sub-folder for the database
	 */
	static String dialectOf(DatabaseMetaData metaData) throws SQLException {
		// Locale.ENGLISH keeps the lowercasing independent of the default locale, as the Turkish
		// dotless i would otherwise break "db2" or "mysql".
		String product = metaData.getDatabaseProductName().toLowerCase(Locale.ENGLISH);
		// First match wins, by substring: "Microsoft SQL Server" gives "mssql", "MariaDB" gives
		// "mysql".
		if (product.contains("derby")) {
			return "derby";
		} else if (product.contains("postgres")) {
			return "postgresql";
		} else if (product.contains("mysql") || product.contains("mariadb")) {
			return "mysql";
		} else if (product.contains("oracle")) {
			return "oracle";
		} else if (product.contains("microsoft") || product.contains("sql server")) {
			return "mssql";
		} else if (product.contains("db2")) {
			return "db2";
		}
		// Other products turn each run of non-alphanumerics into one underscore, e.g. "HSQL
		// Database Engine" gives "hsql_database_engine" and "H2" gives "h2".
		return product.replaceAll("[^a-z0-9]+", "_");
	}
}
