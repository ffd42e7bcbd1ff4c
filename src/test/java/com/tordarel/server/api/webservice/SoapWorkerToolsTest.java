/*
 * Before any test runs, waits for the worker to reach RUNNING and writes into the sandbox a copy
 * of the Examples graph with deliberate problems. The tests then call check config, connection
 * validation and JNDI through the SOAP service, and the WS-JDBC adapter directly, and each of
 * these is served on the worker. For each start/get pair, the result is fetched with the handle
 * returned by the start call. JDBC connections use in-memory Derby databases, so no database is
 * left on disk.
 */
package com.tordarel.server.api.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

import com.tordarel.server.TestServer;
import com.tordarel.server.api.webservice.generated.CloverServerWS;
import com.tordarel.server.api.webservice.generated.ConfigurationProblem;
import com.tordarel.server.api.webservice.generated.ValidateConnectionOperationResult;
import com.tordarel.server.api.webservice.generated.WSProperties;
import com.tordarel.server.api.webservice.generated.WSProperty;
import com.tordarel.server.api.wsjdbc.WsJdbcAdapterImpl;
import com.tordarel.server.api.wsjdbc.generated.Properties;
import com.tordarel.server.api.wsjdbc.generated.Property;
import com.tordarel.server.api.wsjdbc.generated.QueryResult;
import com.tordarel.server.api.wsjdbc.generated.SqlFault_Exception;
import com.tordarel.server.worker.manager.WorkerLifeCycleImpl.WorkerState;
import com.tordarel.server.worker.manager.WorkerManager;
import com.tordarel.server.wsjdbc.WebServiceJdbcDelegate.AdapterHandle;

/**
 * The Designer's tools that the server hands to its worker, called through the SOAP
 * services. Runs with WorkerStartTest in the test JVM that asks for one worker (surefire execution
 * "worker").
 */
public class SoapWorkerToolsTest {

	private static final String GRAPH = "graph/SubgraphsSimplifyingGraph.grf";
	/** The Examples graph with one more edge, whose metadata no one defines, and a component of a type no plugin describes. */
	private static final String PROBLEMS_GRAPH = "graph/Problems.grf";
	/**
	 * Only these two messages are required; containsAll lets the worker report others as well.
	 */
	private static final List<String> PROBLEMS = List.of("Edge E9 refers to unknown metadata Unknown",
			"Component U is of unknown type NO_SUCH_COMPONENT");
	/**
	 * The Derby embedded driver class, which the JDBC tests load by name.
	 */
	private static final String DERBY = "org.apache.derby.jdbc.EmbeddedDriver";

	@BeforeClass
	public static void waitForTheWorkerAndWriteGraphWithProblems() throws Exception {
		WorkerManager workers = TestServer.bean(WorkerManager.BEAN_NAME, WorkerManager.class);
		// Polls every half second, up to 120 times, which is about 60 seconds in all. The loop
		// ends early once the state is RUNNING. It does not fail if that never happens, so the
		// tests themselves fail afterwards.
		for (int i = 0; i < 120 && workers.getWorkerState().getState() != WorkerState.RUNNING; i++) {
			Thread.sleep(500);
		}
		// The Examples sandbox folder under the test server's home directory.
		Path examples = TestServer.home().toPath().resolve("sandboxes/Examples");
		// Right after the opening of phase 0, inserts a TRASH node X, an edge E9 into it whose
		// metadata id Unknown is defined nowhere, and a node U of type NO_SUCH_COMPONENT. The edge
		// and the node give the two messages in PROBLEMS.
		String graph = new String(Files.readAllBytes(examples.resolve(GRAPH)), StandardCharsets.UTF_8).replace("<Phase number=\"0\">",
				"<Phase number=\"0\">\n<Node id=\"X\" type=\"TRASH\"/>\n<Edge id=\"E9\" fromNode=\"GENERATE_GREETINGS:1\" toNode=\"X:0\" metadata=\"Unknown\"/>"
				+ "\n<Node id=\"U\" type=\"NO_SUCH_COMPONENT\"/>");
		// Written next to the original graph as graph/Problems.grf; Files.write replaces any
		// earlier copy.
		Files.write(examples.resolve(PROBLEMS_GRAPH), graph.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Reduces the problems to their message texts, so they can be compared with PROBLEMS as
	 * strings.
	 */
	private static List<String> messages(List<ConfigurationProblem> problems) {
		return problems.stream().map(ConfigurationProblem::getMessage).collect(Collectors.toList());
	}

	/** The worker checks the job the server names by its path. */
	@Test
	public void checkConfigOperationAnswersTheJobsProblems() throws Exception {
		CloverServerWS ws = SoapCalls.service();
		String token = SoapCalls.login(ws);
		// The start call returns a handle, which the following get call uses to fetch this check's
		// result.
		long handle = ws.startCheckConfigOperation(token, "Examples", GRAPH, null);
		// The unaltered graph yields no problems, so the list prints as [].
		assertEquals("[]", messages(ws.getCheckConfigOperationResult(token, handle, 30000L).getProblems()).toString());
		// The same start/get sequence is repeated for the altered graph, with a new handle.
		handle = ws.startCheckConfigOperation(token, "Examples", PROBLEMS_GRAPH, null);
		List<String> messages = messages(ws.getCheckConfigOperationResult(token, handle, 30000L).getProblems());
		assertTrue(messages.toString(), messages.containsAll(PROBLEMS));
	}

	/** The worker's status of a job with problems on an edge and a component reaches CheckConfigManager. */
	@Test
	public void checkConfigAnswersTheProblemsOfAnEdgeAndAComponent() throws Exception {
		CloverServerWS ws = SoapCalls.service();
		// The same problems must come back through the single getCheckConfigResult call.
		List<String> messages = messages(ws.getCheckConfigResult(SoapCalls.login(ws), "Examples", PROBLEMS_GRAPH, null));
		assertTrue(messages.toString(), messages.containsAll(PROBLEMS));
	}

	/**
	 * Builds connection properties as key/value pairs: type JDBC, id DB, and the given driver
	 * class and URL. The id DB reappears in the expected error text.
	 */
	private static WSProperties jdbc(String driver, String url) {
		WSProperties properties = new WSProperties();
		// Each row is a key and its value; the loop turns each row into one WSProperty.
		String[][] values = { { "type", "JDBC" }, { "id", "DB" }, { "dbDriver", driver }, { "dbURL", url } };
		for (String[] value : values) {
			WSProperty property = new WSProperty();
			property.setKey(value[0]);
			property.setValue(value[1]);
			properties.getProperties().add(property);
		}
		return properties;
	}

	/** The worker validates a connection of the type given in its properties, by connecting. */
	@Test
	public void connectionValidationConnects() throws Exception {
		CloverServerWS ws = SoapCalls.service();
		String token = SoapCalls.login(ws);
		// The create=true URL makes Derby create the in-memory database on connect, so validation
		// succeeds.
		long handle = ws.startValidateConnectionOperation(token, "Examples", GRAPH, jdbc(DERBY, "jdbc:derby:memory:validation;create=true"));
		// The status enum is compared by its name.
		assertEquals("OK", ws.getValidateConnectionOperationResult(token, handle, 30000L).getStatus().name());
		// The same driver with a URL that no registered driver accepts, so no connection can be
		// made.
		handle = ws.startValidateConnectionOperation(token, "Examples", GRAPH, jdbc(DERBY, "jdbc:bogus:db"));
		ValidateConnectionOperationResult bogus = ws.getValidateConnectionOperationResult(token, handle, 30000L);
		assertEquals("ERROR", bogus.getStatus().name());
		// The worker's message wraps the JDBC error text together with the connection id DB taken
		// from the properties.
		assertEquals("Connection DB cannot be opened: No suitable driver found for jdbc:bogus:db", bogus.getErrorMessage());
	}

	/** The worker's JNDI tree. */
	@Test
	public void jndiTreeOfTheWorker() throws Exception {
		CloverServerWS ws = SoapCalls.service();
		// The root node of the returned tree is named after the starting context that was passed
		// in.
		assertEquals("java:comp/env", ws.fetchJndiTree(SoapCalls.login(ws), "java:comp/env", "Examples", GRAPH).getName());
	}

	/**
	 * WS-JDBC properties use a different generated Property class, set through name rather than
	 * key, and carry only the driver and the URL.
	 */
	private static Properties wsJdbc(String driver, String url) {
		Properties properties = new Properties();
		String[][] values = { { "dbDriver", driver }, { "dbURL", url } };
		for (String[] value : values) {
			Property property = new Property();
			property.setName(value[0]);
			property.setValue(value[1]);
			properties.getProperties().add(property);
		}
		return properties;
	}

	/** The WS-JDBC adapter of the worker answers the server's SOAP endpoint. */
	@Test
	public void wsJdbcQueriesADatabaseOnTheWorker() throws Exception {
		// The adapter is created directly, not taken from the server; its webServiceContext field
		// is set by reflection to a mocked call context.
		WsJdbcAdapterImpl adapter = new WsJdbcAdapterImpl();
		ReflectionTestUtils.setField(adapter, "webServiceContext", SoapCalls.callContext());
		String token = TestServer.login();
		// createAdapter returns a handle string. Parsing it back with AdapterHandle shows that it
		// records a worker port above zero.
		String handle = adapter.createAdapter(token, wsJdbc(DERBY, "jdbc:derby:memory:wsjdbc;create=true"));
		assertTrue(handle, AdapterHandle.fromString(handle).getWorkerPort() > 0);
		// Handles chain: the adapter handle yields a connection handle, which yields a query
		// result with its own handle, and each call takes the handles before it.
		String connection = adapter.openJdbcConnection(token, handle);
		// Derby's VALUES clause produces two rows without needing a table.
		QueryResult result = adapter.executeQuery(token, handle, connection, "VALUES ('one', 1), ('two', 2)");
		// Takes the first field of each fetched row, which is the string column.
		List<Object> names = adapter.fetchNextResultData(token, handle, connection, result.getHandle()).getRows().stream()
				.map(row -> row.getFields().get(0).getValue()).collect(Collectors.toList());
		// The rows arrive in query order, so the list prints as [one, two].
		assertEquals("[one, two]", names.toString());
		try {
			// An unknown driver class already fails at createAdapter, with SqlFault_Exception.
			adapter.createAdapter(token, wsJdbc("com.example.NoSuchDriver", "jdbc:none"));
			fail("an adapter with an unknown driver was created");
		} catch (SqlFault_Exception e) {
			// The fault message names the driver class that could not be loaded.
			assertEquals("JDBC driver com.example.NoSuchDriver not found", e.getMessage());
		}
	}
}
