/*
 * Tests DbSchemaUpdate against an embedded Derby database created in a fresh temporary folder for
 * each test. Each test writes SQL patch files and builds an updater on a new connection with the
 * derby dialect. It then runs execute and checks the Result counts and the table contents through
 * separate connections. The sys_schema_patches table records the names of applied patches. The
 * later tests rely on it to check which patches are skipped, refused or left unrecorded. After
 * each test the database is shut down.
 */
package com.tordarel.server.dbschema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockServletContext;

/**
 * Database schema patches applied at server start: order, dialect override,
 * bookkeeping in sys_schema_patches, unknown patches and failing patches.
 */
public class DbSchemaUpdateTest {

	/**
	 * A new folder for each test, so neither the database nor the patch files carry over between
	 * tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String url;
	private File patches;

	@Before
	public void setUp() throws IOException {
		// A file-based database under the temporary folder; connect adds create=true, so the first
		// connection creates it.
		url = "jdbc:derby:" + new File(tmp.getRoot(), "db").getAbsolutePath();
		patches = tmp.newFolder("patches");
	}

	@After
	public void shutDownDatabase() {
		// Shuts this test's database down, so it is not left open when the next test opens another
		// one.
		try {
			DriverManager.getConnection(url + ";shutdown=true").close();
		} catch (SQLException expected) {
			// Derby reports a successful shutdown with an exception
		}
	}

	private Connection connect() throws SQLException {
		// Each call opens a new connection. query closes its own, while the one passed to
		// DbSchemaUpdate is closed by execute or disconnect.
		return DriverManager.getConnection(url + ";create=true");
	}

	private void patch(String name, String sql) throws IOException {
		patch(patches, name, sql);
	}

	/**
	 * mkdirs allows nested targets, such as a dialect sub-folder that does not exist yet.
	 */
	private static void patch(File dir, String name, String sql) throws IOException {
		dir.mkdirs();
		Files.write(new File(dir, name).toPath(), sql.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * checkUnknown decides whether recorded patches missing from the patch folder stop the update,
	 * as unknownRecordedPatchStopsTheUpdate shows.
	 */
	private DbSchemaUpdate update(boolean checkUnknown) throws Exception {
		DbSchemaUpdate update = new DbSchemaUpdate(connect(), checkUnknown);
		update.setPatchesDir(new File[] { patches });
		update.setDialect("derby");
		return update;
	}

	/**
	 * Returns the first column of every row as a string, in the order the query returns them.
	 */
	private List<String> query(String sql) throws SQLException {
		List<String> rows = new ArrayList<>();
		try (Connection c = connect(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			while (rs.next()) {
				rows.add(rs.getString(1));
			}
		}
		return rows;
	}

	@Test
	public void patchesRunInFileNameOrderAndAreRecorded() throws Exception {
		// the insert only works after the create, which sorts first by name
		patch("002_fill.sql", "--#Note: fill\nINSERT INTO t (v) VALUES ('a');\n\nINSERT INTO t (v) VALUES ('b');\n");
		// A leading SQL comment and no trailing semicolon must still run.
		patch("001_create.sql", "-- a comment\nCREATE TABLE t (v VARCHAR(10))\n");

		DbSchemaUpdate.Result result = update(true).execute();

		// The count is per file: 2 patches, although the fill patch holds two insert statements.
		assertEquals(2, result.getSuccessfulCount());
		assertEquals(2, query("SELECT v FROM t").size());
		assertEquals(List.of("001_create.sql", "002_fill.sql"), query("SELECT patch FROM sys_schema_patches ORDER BY patch"));
	}

	@Test
	public void dialectPatchOfTheWebApplicationReplacesBasePatchOfTheSameName() throws Exception {
		// as the server runs it: patches from a web application folder and its dialect sub-folder
		File webapp = tmp.newFolder("webapp");
		File warPatches = new File(webapp, "WEB-INF/patches");
		patch(warPatches, "001_create.sql", "CREATE TABLE t (v VARCHAR(10))");
		patch(warPatches, "002_fill.sql", "INSERT INTO t (v) VALUES ('base')");
		// The derby sub-folder holds a patch with the same name as a base patch, which must win
		// for the derby dialect.
		patch(new File(warPatches, "derby"), "002_fill.sql", "INSERT INTO t (v) VALUES ('derby')");
		DbSchemaUpdate update = new DbSchemaUpdate(connect(), true);
		// The mock servlet context resolves the WAR paths against the webapp folder on disk.
		update.setServletContext(new MockServletContext("file:" + webapp.getAbsolutePath(), new FileSystemResourceLoader()));
		update.setPatchesWarPaths(new String[] { "/WEB-INF/patches" });
		update.setDialect("derby");

		DbSchemaUpdate.Result result = update.execute();

		// 2 patches collected, not 3, because the dialect patch replaces the base one; the table
		// then holds only its row.
		assertEquals(2, result.getCollectedCount());
		assertEquals(List.of("derby"), query("SELECT v FROM t"));
	}

	@Test
	public void recordedPatchesAreNotAppliedAgain() throws Exception {
		patch("001_create.sql", "CREATE TABLE t (v VARCHAR(10))");
		update(true).execute();
		patch("002_fill.sql", "INSERT INTO t (v) VALUES ('x')");

		DbSchemaUpdate.Result second = update(true).execute();

		// The create patch counts as already applied and is not run again, which would fail on the
		// existing table; only the new fill runs.
		assertEquals(1, second.getAlreadyCount());
		assertEquals(1, second.getSuccessfulCount());
		assertEquals(List.of("x"), query("SELECT v FROM t"));
	}

	@Test
	public void confirmationIsNeededOnlyForADatabaseWithSomePatchesMissing() throws Exception {
		patch("001_create.sql", "CREATE TABLE t (v VARCHAR(10))");
		DbSchemaUpdate fresh = update(true);
		assertFalse(fresh.isConfirmationNeeded()); // empty database: a first install
		assertTrue(fresh.areWantedPatches());
		fresh.execute();

		patch("002_fill.sql", "INSERT INTO t (v) VALUES ('x')");
		DbSchemaUpdate older = update(true);
		// Some patches are recorded and one is still missing, so this database needs confirmation,
		// unlike the empty one above.
		assertTrue(older.isConfirmationNeeded());
		// execute is never called here, so the connection is released with disconnect.
		older.disconnect();
	}

	@Test
	public void unknownRecordedPatchStopsTheUpdate() throws Exception {
		patch("001_create.sql", "CREATE TABLE t (v VARCHAR(10))");
		update(true).execute();
		try (Connection c = connect(); Statement s = c.createStatement()) {
			// A recorded name with no matching file stands for a database patched by a later set
			// of patches.
			s.executeUpdate("INSERT INTO sys_schema_patches (patch, applied) VALUES ('999_newer.sql', 'x')");
		}
		patch("002_fill.sql", "INSERT INTO t (v) VALUES ('x')");

		try {
			update(true).execute();
			fail("a database patched by a newer version must be refused");
		} catch (DbSchemaUpdateException e) {
			// The message names the unknown patch, and the check runs before any patch is applied,
			// so the table stays empty.
			assertTrue(e.getMessage(), e.getMessage().contains("999_newer.sql"));
		}
		assertTrue(query("SELECT v FROM t").isEmpty());

		// without the check the known patches are applied
		assertEquals(1, update(false).execute().getSuccessfulCount());
	}

	@Test
	public void failingPatchIsRolledBackNotRecordedAndStopsTheRun() throws Exception {
		patch("001_create.sql", "CREATE TABLE t (v VARCHAR(10))");
		// The first statement succeeds and the second fails on a missing table, so the failure
		// happens partway through the patch.
		patch("002_bad.sql", "INSERT INTO t (v) VALUES ('x')\n\nINSERT INTO missing_table (v) VALUES ('y')");
		patch("003_later.sql", "INSERT INTO t (v) VALUES ('z')");

		DbSchemaUpdate update = update(true);
		try {
			update.execute();
			fail("a failing patch must fail the update");
		} catch (DbSchemaUpdateException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("002_bad.sql"));
		}

		// The earlier insert of the failing patch is rolled back as well, and 003_later.sql never
		// runs.
		assertTrue(query("SELECT v FROM t").isEmpty());
		// Only the patch that completed is recorded; the failing one is not.
		assertEquals(List.of("001_create.sql"), query("SELECT patch FROM sys_schema_patches"));
	}
}
