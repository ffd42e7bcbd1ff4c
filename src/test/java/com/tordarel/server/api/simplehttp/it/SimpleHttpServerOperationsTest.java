/*
 * Drives several simple HTTP API operations directly through HttpApiCalls.handle, each with a
 * fresh administrator session from TestServer.login, and checks the text of each mock response.
 * The job list, run history, cluster status, user export and timeline tests only read. The import
 * test builds a multipart upload by hand from commons-fileupload items, hands it to the operation,
 * and then confirms through the server facade that the imported schedule exists.
 */
package com.tordarel.server.api.simplehttp.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import com.tordarel.server.TestServer;
import com.tordarel.server.api.simplehttp.ClusterStatusOperation;
import com.tordarel.server.api.simplehttp.ExportServerConfigOperation;
import com.tordarel.server.api.simplehttp.GraphExecutionsHistoryOperation;
import com.tordarel.server.api.simplehttp.ImportServerConfigOperation;
import com.tordarel.server.api.simplehttp.ServerJobsOperation;
import com.tordarel.server.api.simplehttp.TimelineOperation;
import com.tordarel.server.facade.api.listing.ScheduleFilter;
import com.tordarel.server.persistent.Schedule;

/**
 * Job, server, configuration and timeline operations of the simple HTTP API as
 * the servlet hands them on.
 */
public class SimpleHttpServerOperationsTest {

	@Test
	public void noJobRunsAndHistoryListsRunIds() throws Exception {
		String token = TestServer.login();
		MockHttpServletResponse jobs = HttpApiCalls.handle(new ServerJobsOperation(HttpApiCalls.webContext()), token);
		// The empty body is asserted, so no job may be running on the shared server when this call
		// is made.
		assertEquals("", jobs.getContentAsString());

		MockHttpServletResponse history = HttpApiCalls.handle(new GraphExecutionsHistoryOperation(HttpApiCalls.webContext()), token);
		assertEquals(200, history.getStatus());
		// Each line must be blank or all digits, so both an empty history and a list of run ids
		// pass. An empty body splits into one blank string, which passes isEmpty; "12\n15" splits
		// into 12 and 15, and both match.
		for (String line : history.getContentAsString().split("\n")) {
			assertTrue(line, line.isEmpty() || line.matches("\\d+"));
		}
	}

	@Test
	public void clusterStatusShowsThisNodeReady() throws Exception {
		MockHttpServletResponse status = HttpApiCalls.handle(new ClusterStatusOperation(HttpApiCalls.webContext()), TestServer.login());
		// trim removes surrounding whitespace such as a final newline, so endsWith checks the real
		// last field.
		String line = status.getContentAsString().trim();
		// The line is pipe-separated: it starts with this node's id as the facade reports it and
		// ends with the READY status, whatever fields lie between.
		assertTrue(line, line.startsWith(TestServer.facade().getNodeId() + "|"));
		assertTrue(line, line.endsWith("|READY"));
	}

	@Test
	public void exportOfUsersHoldsTheAdministrator() throws Exception {
		// The trailing arguments are passed as the pair include=users, which selects the user part
		// of the configuration.
		MockHttpServletResponse export = HttpApiCalls.handle(new ExportServerConfigOperation(HttpApiCalls.webContext()), TestServer.login(), "include", "users");
		// startsWith also accepts a charset suffix after text/xml, for example
		// text/xml;charset=UTF-8.
		assertTrue(export.getContentType(), export.getContentType().startsWith("text/xml"));
		String xml = export.getContentAsString();
		// The administrator's user name must appear in the export, together with an empty
		// sandboxes element.
		assertTrue(xml, xml.contains("<cs:username>clover</cs:username>"));
		assertTrue(xml, xml.contains("<cs:sandboxes/>"));
	}

	@Test
	public void timelineShowsTheServerStart() throws Exception {
		// A from date far in the past makes the window reach back over the server's start.
		MockHttpServletResponse timeline = HttpApiCalls.handle(new TimelineOperation(HttpApiCalls.webContext()), TestServer.login(),
				"from", "2000-01-01 00:00");
		String content = timeline.getContentAsString();
		// Both substrings are searched for in the whole body.
		assertTrue(content, content.contains("status:\"READY\"") && content.contains("group:\"server\""));
	}

	/** include=all selects every kind of item: the new schedule of the file is added */
	@Test
	public void importOfAllAddsTheNewItems() throws Exception {
		// This is a minimal export holding one disabled schedule whose description, 'http all', is
		// what the last assertion looks for. The cron expression fires daily at 01:00:00.
		String xml = "<cs:cloverServerConfiguration xmlns:cs=\"http://tordarel.com/server/data\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
				+ "cloverVersion=\"1.0.0.0\" timeZone=\"Etc/UTC\"><cs:schedules><cs:schedule><cs:description>http all</cs:description><cs:enabled>false</cs:enabled>"
				+ "<cs:onetime>false</cs:onetime><cs:intervalPeriodicity>false</cs:intervalPeriodicity><cs:interval>0</cs:interval><cs:cronExpression>0 0 1 * * ?</cs:cronExpression>"
				+ "<cs:fireMisfired>false</cs:fireMisfired><cs:task xsi:type=\"cs:taskExecuteGroovyCode\" taskType=\"groovy\"><cs:sourceCode>return 1</cs:sourceCode></cs:task>"
				+ "<cs:healthConfiguration><cs:useFailureRatio>false</cs:useFailureRatio><cs:useConsecutiveFailures>false</cs:useConsecutiveFailures></cs:healthConfiguration>"
				+ "</cs:schedule></cs:schedules></cs:cloverServerConfiguration>";
		List<FileItem> items = new ArrayList<>();
		// Three form fields: the configuration file, dryRun=false so the import is applied, and
		// include=all.
		String[][] fields = { { "xmlFile", xml }, { "dryRun", "false" }, { "include", "all" } };
		for (String[] field : fields) {
			// isFormField is true for every field except xmlFile, so the operation sees the XML as
			// an uploaded file and the other fields as plain parameters. The field name also
			// serves as the file name.
			FileItem item = new DiskFileItemFactory().createItem(field[0], "text/plain", !field[0].equals("xmlFile"), field[0]);
			// The value is written as UTF-8 bytes, which become the item's content.
			item.getOutputStream().write(field[1].getBytes(StandardCharsets.UTF_8));
			items.add(item);
		}
		String token = TestServer.login();
		// handleUpload is called with the already built items, so no multipart parsing takes
		// place. The response is discarded, and success is judged only through the facade below.
		new ImportServerConfigOperation(HttpApiCalls.webContext()).handleUpload(items, HttpApiCalls.request("import_server_config", token), new MockHttpServletResponse(), token);
		// Lists the schedules visible to the session with an empty filter and looks for the
		// imported description.
		assertTrue(TestServer.facade().findScheduleList(token, new ScheduleFilter(), null).getBean().stream().map(Schedule::getDescription).anyMatch("http all"::equals));
	}
}
