/*
 * Applies SQL patch files to a database over a supplied JDBC connection, and records each applied
 * patch name with a timestamp in a patches table. Patches are gathered from file directories and
 * servlet-context paths, plus a dialect subfolder of each, into one map sorted by name in which
 * dialect files replace base files of the same name. execute() verifies or creates the patches
 * table, can reject a database that lists patch names not in the collected set, then runs each
 * missing patch in name order, one transaction per patch. Sources, dialect and reporter must be
 * set before the first collection, because the collected maps are cached. The connection is closed
 * when execute() ends, so an instance serves a single run.
 */
package com.tordarel.server.dbschema;

import com.tordarel.commons.utils.ExceptionUtils;
import com.tordarel.server.resource.BrandingSupport;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

public class DbSchemaUpdate {
    private static final Logger logger = Logger.getLogger(DbSchemaUpdate.class.getName());

    /**
     * A String prefix for a patch file comment with patch description (note).
     */
    private static final String notePrefix = "--#Note:";

    /**
     * A String prefix for an ordinary patch file comment.
     */
    private static final String commentPrefix = "--";  

    /**
     * A name of the system database table containing already applied schema patches.
     */
    private static final String patchesTableName   = "sys_schema_patches";
    
    /**
     * A SQL select statement to obtain a list of already applied patches from sys_schema_patches table.
     */
    private static final String selectPatchesSql = "SELECT patch FROM " + patchesTableName;

    /**
     * An insert SQL statement for sys_schema_patches table to insert a record about a new applied patch.
     */
    private static final String insertPatchSql = "INSERT INTO " + patchesTableName + " (patch,applied) values (?,?)";

    /**
     * Charset used to decode every patch file, both when its statements are read and when only its
     * note is looked up.
     */
    private static final String ENCODING = "UTF-8";
    
    /**
     * SQL to create the patches table if it is not found.
     */
    private static final String createTableSql = "CREATE TABLE "+patchesTableName+" ( patch varchar(255) unique not null, applied varchar(64) )";

    /**
     * Date format used for the time a patch was applied.
     */
    private static final DateTimeFormatter timestampFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss:SSS");
    
    /**
     * When true, execute() fails before applying anything if the patches table lists names with no
     * matching collected file; set only by the constructor.
     */
    private boolean checkUnknownPatches=true;


    /**
     * Paths inside the web application from which patches are collected.
     * You can use multiple paths in this variable.
     */
    private String[] patchesWarPaths;

    /* Required to access war for patchesWarPaths */
    private ServletContext servletContext;

    /**
     * Directories from which patches are collected.
     * You can use multiple paths in this variable.
     */
    private File[] patchesDirs;

    /**
     * Database connection. The connection is passed to {@link DbSchemaUpdate} constructor.
     */
    private final Connection connection;

    /**
     * SQL dialect of the server database. 
     */
    private String dialect;

    /**
     * Report writer (an application-specific interface).
     */
    private MessageDisplayer reporter;
    
    /**
     * Lazily built cache of base plus dialect patches, keyed by file name; the TreeMap's string
     * order is the apply order, so "10_a.sql" runs before "9_b.sql".
     */
    private Map<String, URL> allPatches;
    
    /**
     * Cache of patches from the base sources only; findPatchNote also uses it to read the note of
     * the base copy of an overridden patch.
     */
    private Map<String, URL> basePatches;
    
    /**
     * Created on the first commitPatch, reused for every later patch record, and closed by
     * disconnect.
     */
    private PreparedStatement insertStatement;

    /**
     * Structure to hold result of the patching process.
     */
    private Result result;
    
    /**
     * Counters for one run: once applyPatches has started, collected equals already + successful +
     * failed + unprocessed, because each attempted patch moves from unprocessed to exactly one of
     * the other three.
     */
    public static class Result {
        private int collectedCount;
        private int alreadyCount;
        private int successfulCount;
        private int failedCount;
        private int unprocessedCount;

        public int getAlreadyCount() {
            return alreadyCount;
        }
        public int getSuccessfulCount() {
            return successfulCount;
        }
        public int getFailedCount() {
            return failedCount;
        }
        public int getUnprocessedCount() {
            return unprocessedCount;
        }
        public int getCollectedCount() {
            return collectedCount;
        }
    }
    
    /**
     * Turns auto-commit off so that a patch's statements and its record insert commit or roll back
     * together; the flag is stored before the null check.
     */
    public DbSchemaUpdate(Connection connection, boolean checkUnknown) throws DbSchemaUpdateException {
    	this.checkUnknownPatches=checkUnknown;
    	
        if (connection == null) {
            throw new DbSchemaUpdateException("Connection for DB Schema update is null.");
        }
        this.connection = connection;
        logger.fine("using supplied connection " + connection);
        try {
            connection.setAutoCommit(false);
        } catch (SQLException ex) {
            throw new DbSchemaUpdateException("Communication with database failed", ex);
        }
    }

    /**
     * Fallback reporter that initResult installs when no reporter was set.
     */
    public static class LoggingMessageDisplayer implements MessageDisplayer {
    }


    /**
     * Accepts names by a case-sensitive ".sql" suffix; it reads only the name, so
     * collectWarPatches can pass a null directory.
     */
    private final FilenameFilter sqlFileFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            return name.endsWith(".sql");
        }
    };

    /**
     * Compares only the counts, not the names: with 5 collected and 5 recorded it returns false
     * even if the names differ. A missing table counts as zero recorded, so any collected patch
     * gives true.
     */
    public boolean areWantedPatches() throws DbSchemaUpdateException {
        try {
            Set<String> db = readAppliedPatches();
            int builtIn = countPatches();
            return builtIn != db.size();
        } catch (Exception e) {
            throw new DbSchemaUpdateException(e);
        }
    }

    /**
     * Any failure, including a missing patches table, yields an empty set instead of an exception.
     */
    private Set<String> readAppliedPatches() throws DbSchemaUpdateException {
        try {
            return queryAppliedPatches();
        } catch (Throwable e) {
            // HINT: the schema version table does not exist
            return Collections.emptySet();
        }        
    }

    /**
     * Example: 0 recorded gives false whatever is collected; 3 recorded and 5 collected gives
     * true; 5 and 5 gives false.
     */
    public boolean isConfirmationNeeded() throws DbSchemaUpdateException, IOException {
        Set<String> db = readAppliedPatches();
        // an empty or missing patches table needs no confirmation
        return db.size() > 0 && db.size() != countPatches();
    }
    
    /**
     * Executes the database schema update on this connection.
     * @return A {@link Result} containing the patch counts
     * @throws DbSchemaUpdateException if the update fails
     */
    public Result execute() throws DbSchemaUpdateException {
    	// Runs first so the patches table exists before the unknown-patch check and the apply loop
    	// read it.
    	this.verifyPatchesTable();
    	if(this.checkUnknownPatches) {
    		this.checkUnknownPatches();
    	}

        // Resets the counters that checkUnknownPatches may already have created, and installs a
        // default reporter if needed.
        initResult();
        // Starts as an empty set so that logSummary in the finally block has a set to measure even
        // when reading fails.
        Set<String> db = Collections.emptySet();
        try {
            result.collectedCount = getAllPatches().size();
            try {
                db = queryAppliedPatches();
            } catch (Throwable e) {
                // HINT: the schema version table does not exist
                logger.log(Level.WARNING, "Can't read patches table. Trying to create new one... Caused by: " + e.getMessage(), e);
                // On this path db stays empty, so every collected patch is treated as not yet
                // applied.
                createPatchesTable();
            }
            reporter.logReport(getAllPatches().size(), db.size());
            // Stops at the first failing patch; later patches remain in the unprocessed count.
            applyPatches(db);
        } catch (DbSchemaUpdateException e) {
            // The SQL exception chain sits on the cause of the wrapped exception, not on the
            // wrapper itself.
            logSqlCauses(e.getCause());
            throw e;
        } catch (Throwable e) {
            logSqlCauses(e);
            throw new DbSchemaUpdateException("Failed to update the database schema: " + e, e);
        } finally {
        	try {
                // Runs on success as well, so this instance cannot run execute() a second time.
                disconnect();
            } catch (Throwable e) {
                logger.log(Level.SEVERE, "And the subsequent connection cleanup also failed!", e);
            }
            // Counts are reported even after a failure, showing how far the run got.
            logSummary(db);
        }
        return result;
    }
    
    public File[] getPatchesDirs() {
        return patchesDirs;
    }

    /**
     * Sets patch directories scanned during the {@link #execute()}.
     * @param patchesDirs
     */
    public void setPatchesDir(final File[] patchesDirs) {
        // Must be called before the first collection, since collectBasePatches and getAllPatches
        // cache their maps and ignore later changes.
        this.patchesDirs = patchesDirs;
    }

    /**
     * Gets the SQL dialect of the server database the schema update is applied to.
     * @return the SQL dialect
     */
    public String getDialect() {
        return dialect;
    }

    /**
     * Sets the SQL dialect of the server database the schema update should be applied to.
     * @param dialect
     */
    public void setDialect(final String dialect) {
        this.dialect = dialect;
    }

    /**
     * Gets current report writer.
     * @return the report writer
     */
    public MessageDisplayer getReporter() {
        return reporter;
    }

    /**
     * Optional; if the reporter is null when a run starts, initResult supplies a
     * LoggingMessageDisplayer.
     */
    public void setReporter(final MessageDisplayer reporter) {
        this.reporter = reporter;
    }

    /**
     * Sets paths inside the web application from which patches are collected.
     * @param patchesWarPaths
     */
    public void setPatchesWarPaths(final String[] patchesWarPaths) {
        this.patchesWarPaths = patchesWarPaths;
    }
    
    /**
     * Sets the servlet context used to read patches from the web application.
     * @param context
     */
    public void setServletContext(final ServletContext context) {
        this.servletContext = context;
    }
    
    private int countPatches() throws IOException {

        return this.getAllPatches().size();
    }
    
    /**
     * Dialect patches are put in after base patches, so they win: a base "005_idx.sql" and a
     * dialect-folder "005_idx.sql" leave only the dialect URL under that key.
     */
    private Map<String, URL> getAllPatches() throws IOException {
        if(allPatches==null) {
            this.allPatches=new TreeMap<String, URL>(this.collectBasePatches());
            this.allPatches.putAll(this.collectDialectPatches());
        }
        return allPatches;
    }
    
    /**
     * Follows getNextException links and stops at null or at the first link that is not an
     * SQLException, so a null or non-SQL cause logs nothing.
     */
    private void logSqlCauses(Throwable e) {
        // hint: log SQL causes
        while (e != null && (e instanceof SQLException)) {
            logger.log(Level.SEVERE, "SQL cause Exception", e);
            e = ((SQLException)e).getNextException();
        }
    }

    private void initResult() {
        result = new Result();
        if (reporter == null) {
            reporter = new LoggingMessageDisplayer();
        }
    }

    /**
     * Closes the insert statement before the connection; if closing the statement throws, the
     * connection close is not reached.
     */
    public void disconnect() throws SQLException {
        if (insertStatement != null) {
            insertStatement.close();
        }
        if (connection != null) {
            connection.close();
        }
    }
    
    /**
     * Legacy count is recorded names minus those matched by a collected file: 12 recorded with 10
     * matched reports 2. It is shown only when the run reached every patch.
     */
    private void logSummary(Set<String> db) {
        reporter.log("All collected schema patches:              " + result.collectedCount);
        reporter.log("Already applied database schema patches:   " + result.alreadyCount);
        reporter.log("Successful database schema patches:        " + result.successfulCount);
        reporter.log("Failed database schema patches:            " + result.failedCount);
        if (result.unprocessedCount != 0) {
            reporter.log("Unprocessed database schema patches:       " + result.unprocessedCount);
        } else {
            reporter.log("Legacy patches recorded in this database:  " + (db.size() - result.alreadyCount));
        }
    }

    /**
     * Directories are read before war paths, and each later source replaces an earlier entry of
     * the same file name.
     */
    private Map<String, URL> collectBasePatches() throws IOException {
        if(this.basePatches==null) {
            this.basePatches=new TreeMap<String, URL>();

            if (patchesDirs != null) {
                for (int i = 0; i < patchesDirs.length; i++) {
                    basePatches.putAll(collectPatchesFromDir(patchesDirs[i]));
                }
            }
            
            if (patchesWarPaths != null) {
                for (int i = 0; i < patchesWarPaths.length; i++) {
                    basePatches.putAll(collectWarPatches(patchesWarPaths[i]));
                }
            }
        }
        return basePatches;
    }

    /**
     * Looks for a subfolder named after the dialect under each source; missing directories are
     * skipped silently, while missing war paths only log a warning. Unlike the base map, this
     * result is not cached.
     */
    private Map<String, URL> collectDialectPatches() throws IOException {
        Map<String, URL> res = new TreeMap<String, URL>();
        if (patchesDirs != null && dialect != null) {
            for (int i = 0; i < patchesDirs.length; i++) {
                File dialectDir = new File(patchesDirs[i], dialect);
                if (dialectDir.exists()) {
                    res.putAll(collectPatchesFromDir(dialectDir));
                }
            }
        }

        if (patchesWarPaths != null && getDialect() != null) {
            for (int i = 0; i < patchesWarPaths.length; i++) {
                res.putAll(collectWarPatches(patchesWarPaths[i]+"/"+getDialect()));
            }
        }
        return res;
    }

    private void applyPatches(final Set<String> db) throws IOException, DbSchemaUpdateException {
        result.unprocessedCount = getAllPatches().size();
        for (Map.Entry<String, URL> fileAndLoc : getAllPatches().entrySet()) {
            applyPatch(fileAndLoc.getKey(), fileAndLoc.getValue(), db);
        }
    }

    /**
     * File.list returns null for a missing or unreadable directory, which gives a warning and an
     * empty map instead of an error. Keys are bare file names, so the same name in two directories
     * keeps only the later one.
     */
    private Map<String, URL> collectPatchesFromDir(final File patchesDir) throws MalformedURLException {
        Map<String, URL> res = new TreeMap<String, URL>();

        logger.fine("collecting db patches from dir " + patchesDir);
        URL dirPath = patchesDir.toURI().toURL(); //  ensure trailing /

        String[] files = patchesDir.list(sqlFileFilter);
        if (files == null) {
            logger.warning("db patches dir '" + patchesDir + "' don't exists");
        } else {
            for (int i = 0; i < files.length; i++) {
                String fileName = files[i];
                // Resolving against the directory URL, which ends in a slash, appends the file
                // name instead of replacing the last path segment.
                URL loc = new URL(dirPath, fileName);
                res.put(getFileName(loc), loc);
            }
        }
        return res;
    }

    /**
     * Returns a note only when the patch being applied comes from a location other than its base
     * copy, as with a dialect override, so an override without its own note shows the base file's
     * note.
     */
    private String findPatchNote(final String patch, final URL loc) throws DbSchemaUpdateException, IOException {
        URL baseLoc = collectBasePatches().get(patch);
        if (baseLoc != null && !baseLoc.equals(loc)) {
            return readPatchNote(patch, baseLoc);
        }
        return null;
    }

    /**
     * Returns the text after the first note prefix found, or null if the file has none; any read
     * failure is wrapped with the patch name.
     */
    private String readPatchNote(final String patch, final URL loc) throws DbSchemaUpdateException {
        try {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(loc.openStream(), ENCODING))) {
                String line;
                while ((line = in.readLine()) != null) {
                    String trimmed = line.trim();
                    if (trimmed.startsWith(notePrefix)) {
                        return trimmed.substring(notePrefix.length()).trim();
                    }
                }
                return null;
            }
        } catch (Throwable e) {
            throw new DbSchemaUpdateException("Unable to read patch " + patch, e);
        }
    }

    /**
     * Decrements unprocessed before the check, so skipped patches also leave that count. A missing
     * patch is parsed, reported, batched and committed; any Throwable along the way counts as
     * failed and is rethrown wrapped.
     */
    private void applyPatch(final String patch, final URL loc, final Set<String> db) throws IOException, DbSchemaUpdateException {
        logger.fine("Checking db schema update patch "+ patch);
        result.unprocessedCount--;
        if (!db.contains(patch)) {
            try (Statement add = connection.createStatement()) {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(loc.openStream(), ENCODING))) {
                    PatchFileContent p = parsePatchFile(in);
                    String note = p.note;
                    if (note == null) {
                        note = findPatchNote(patch, loc);
                    }
                    reporter.applyingPatch(patch, note);
                    addStatements(add, p.statements);
                    commitPatch(add, patch);
                }
                result.successfulCount++;
                reporter.patchApplied("Patch applied: "+ patch);
            } catch (Throwable e) {
                result.failedCount++;
                throw new DbSchemaUpdateException("Patch " + patch + " failed: " + e.getMessage(), e);
            }
        } else {
            result.alreadyCount++;
        }
    }

    /**
     * Statements are split by blank lines, not by semicolons. Lines are trimmed, and comment lines
     * are dropped without ending a statement. If several note lines appear, the last one wins.
     * Example: "CREATE TABLE t (", "  id int", ");", "", "INSERT ..." yields "CREATE TABLE t (\nid
     * int\n)" and "INSERT ...".
     */
    private PatchFileContent parsePatchFile(BufferedReader in) throws IOException, SQLException {
        StringBuffer stmt = new StringBuffer(120);
        String line;
        String note = null;
        List<String> statements = new ArrayList<String>();
        while ((line = in.readLine()) != null) {
            String trimmed = line.trim();
            if (trimmed.startsWith(notePrefix)) {
                note = trimmed.substring(notePrefix.length()).trim();
            } else if (trimmed.startsWith(commentPrefix)) {
                // comment, ignore
            } else if (trimmed.length() == 0) {
                if (stmt.length() != 0) {
                    statements.add(extractStatement(stmt));
                    stmt.setLength(0);
                }
            } else {
                stmt.append(trimmed).append("\n");
            }
        }
        // Flushes the last statement when the file does not end with a blank line.
        if (stmt.length() != 0) {
            statements.add(extractStatement(stmt));
        }
        return new PatchFileContent(note, statements);
    }

    /**
     * Inner class representing the contents of a patch file.
     */
    private static class PatchFileContent {
        /** Patch description (note). */
        final String note;
        /** List of SQL statements in this patch. */
        final List<String> statements;
        public PatchFileContent(String note, List<String> statements) {
            this.note = note;
            this.statements = statements;
        }
    }
    
    /**
     * Only queues the statements; nothing reaches the database until commitPatch calls
     * executeBatch.
     */
    @SuppressFBWarnings("SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE")
    private void addStatements(Statement add, List<String> statements) throws SQLException {
        for (String stmt : statements) {
            if (logger.isLoggable(Level.INFO)) {
                logger.info("Submitting SQL query: " + stmt.replace('\n', ' '));
            }
            add.addBatch(stmt); // WARNING: dynamic SQL - source is read from a patch file, not user input.
        }
    }

    /**
     * Removes one trailing newline and then one trailing semicolon, so "x;\n" becomes "x". Each
     * buffered line adds at least one character plus a newline, so the buffer never becomes empty
     * before the second check.
     */
    private String extractStatement(StringBuffer stmt) throws SQLException {
        if ('\n' == stmt.charAt(stmt.length() - 1)) {
            stmt.deleteCharAt(stmt.length() - 1);
        }
        if (';' == stmt.charAt(stmt.length() - 1)) {
            stmt.deleteCharAt(stmt.length() - 1);
        }
        return stmt.toString();
    }

    /**
     * The batch and the record insert share one transaction, so a patch is either fully applied
     * and recorded or rolled back with no record; on SQLException both are rolled back and the
     * original exception is rethrown.
     */
    private void commitPatch(Statement add, String patch) throws SQLException {
        try {
            add.executeBatch();
            if (insertStatement == null) {
                insertStatement = connection.prepareStatement(insertPatchSql);
            }
            insertStatement.setString(1, patch);
            insertStatement.setString(2, currentTimestamp());
            insertStatement.execute();
            connection.commit();
        } catch (SQLException ex) {
            try {
                connection.rollback();
            } catch (Throwable e) {
                logger.log(Level.SEVERE, "And the subsequent connection cleanup also failed!", e);
            }
            throw ex; // rethrow
        }
    }
    
    /**
     * Failure is raised as an unchecked IllegalStateException. Called from verifyPatchesTable's
     * catch block, it therefore leaves execute() unwrapped; from execute's own catch, it is
     * wrapped by the Throwable handler.
     */
    private void createPatchesTable() {
        try(Statement create = connection.createStatement()){
            String sql=createTableSql;
            logger.fine("executing create table: "+sql);
            create.execute(sql);
            connection.commit();
            logger.info("Database schema versioning table was not found and was created.");
        } catch (SQLException e) {
            try {
                connection.rollback();
            } catch (Throwable e1) {
                logger.log(Level.SEVERE, "Error connection rollback", e1);
            }    
            throw new IllegalStateException("Database schema versioning table was not found and an attempt to create it rolled back!", e);
        } 
    }

    /**
     * Rolls back before the read so it starts a fresh transaction, and again afterwards so no
     * transaction is left open. Any error is rethrown as an SQLException carrying the original as
     * its cause.
     */
    private Set<String> queryAppliedPatches() throws SQLException {
        Set<String> res = new TreeSet<String>();
        // roll back any pending transaction before reading
        connection.rollback();
        
        try(Statement query = connection.createStatement();
        		ResultSet result = query.executeQuery(selectPatchesSql);) {
            while (result.next()) {
                String applied = result.getString("patch");
                res.add(applied);
            }
        } catch (Exception e) {
        	logger.log(Level.FINE, "Error read table, possible first use of DbSchemaUpdate", e);
			// verifyPatchesTable inspects this wrapper's cause to decide whether the table should
			// be created.
			throw new SQLException("Error read table sys_schema_patches",e);
		} finally {
            try {
            	// always roll back after the select
                connection.rollback();
            } catch (Throwable e) {
                logger.log(Level.SEVERE, "Error connection rollback", e);
            }    

		}
        
        return res;
    }
    
    /**
     * Takes the segment after the last '/' or platform separator, e.g. "/x/patches/001_init.sql"
     * gives "001_init.sql"; a path with neither is returned whole.
     */
    private String getFileName(URL loc) {
        String path = loc.getPath();
        int lastSeparator = Math.max(path.lastIndexOf(File.separator), path.lastIndexOf('/'));
        return lastSeparator == -1 ? path : path.substring(lastSeparator + 1);
    }
    
    /**
     * Local time to milliseconds, with a colon before the milliseconds, stored as text in the
     * "applied" column.
     */
    private static String currentTimestamp() {
        return LocalDateTime.now().format(timestampFormat);
    }
    
    /**
     * A readable table returns at once. The table is created only when ExceptionUtils.isCausedBy
     * finds an SQLException in the wrapped cause; any other failure is wrapped and thrown.
     */
    private void verifyPatchesTable() throws DbSchemaUpdateException {
        try {
            queryAppliedPatches();
            //Patches query ok we don't need verify anything
            return;
        } catch (Throwable e) {
            if (e instanceof SQLException && ((SQLException) e).getCause() != null && ExceptionUtils.isCausedBy(((SQLException) e).getCause(), SQLException.class)) {
                // patches table does not exist
                createPatchesTable();
            } else {
                throw new DbSchemaUpdateException("Patches table verification/creation failed", e);
            }
        }
    }
    
    /**
     * A table that cannot be read counts as a first install and passes. Otherwise any recorded
     * name with no collected file, e.g. {001,002,003} recorded and {001,002} collected giving
     * [003], closes the connection and fails.
     */
    private void checkUnknownPatches() throws DbSchemaUpdateException {
    	try {
    		this.initResult();
    		
    		Set<String> db=null;
    		try {
	    		db = queryAppliedPatches();
    		} catch (Throwable e) {
    			//When this is first install, we can not found table, that is ok
    			//return patch bat not exist we can not check (That is not fail)
    			return;
    		}
    		List<String> unknown=new ArrayList<>(db);
    		unknown.removeAll(this.getAllPatches().keySet());

    		if(!unknown.isEmpty()) {
    			//Close database connection
                this.disconnect();
    			// The message names the server product from BrandingSupport and lists the unknown
    			// names.
    			throw new DbSchemaUpdateException("DB schema contains patches unknown to this server version.\n"+"Maybe the database was used by newer version of "+BrandingSupport.getServerProductName()+".\n"+"Unknown patches: " + unknown);
    		}

    	} catch (DbSchemaUpdateException e) {
    		//rethrow yours exception
    		throw e;
    	}  catch (Throwable e) {
			throw new DbSchemaUpdateException("Patches table verification failed", e);
		}
    }
    
    /**
     * Needs setServletContext to have been called whenever war paths are set. getResourcePaths
     * returns null for an absent path, which only logs a warning; keys are bare file names, as for
     * directories.
     */
    private Map<String, URL> collectWarPatches(final String warSource) throws MalformedURLException {
        logger.fine("collecting db patches from war path " + warSource);

        Map<String, URL> res = new TreeMap<String, URL>();

        Set<String> warFiles = servletContext.getResourcePaths(warSource);
        if (warFiles == null) {
            logger.warning("db patches war path '" + warSource + "' don't exists");
        } else {
            for (String path: warFiles) {
               if (sqlFileFilter.accept(null, path))  {
                   URL loc = servletContext.getResource(path);
                   res.put(getFileName(loc), loc);
               }
            }
        }
        return res;
    }
}
