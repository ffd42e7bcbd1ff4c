/*
 * Calls the SOAP service bean obtained from SoapCalls.service, which carries a mocked web service
 * call context, after logging in through that same service. The log test attaches a capturing
 * log4j2 appender and switches on the advice's integrationLogEnabled flag by reflection. It
 * restores both in a finally block and clears the master password there too, so later tests see
 * the server unchanged. The import test builds a configuration file from a schedule template and
 * checks the outcome both in the import report and through the facade.
 */
package com.tordarel.server.api.webservice;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;
import javax.mail.util.ByteArrayDataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.StreamUtils;
import org.w3c.dom.Element;

import com.tordarel.server.TestServer;
import com.tordarel.server.aop.WebServiceLogAdvice;
import com.tordarel.server.api.webservice.generated.CloverServerWS;
import com.tordarel.server.api.webservice.generated.ConfigurationExportOptions;
import com.tordarel.server.api.webservice.generated.ImportServerConfigurationOptions;
import com.tordarel.server.facade.api.listing.ScheduleFilter;
import com.tordarel.server.persistent.Schedule;
import com.tordarel.server.api.webservice.generated.PublishRestJobFault_Exception;

/**
 * Administration over the SOAP service: secure parameters, server configuration export and import,
 * and data service publishing.
 */
public class SoapAdministrationTest {

	@Test
	public void withoutMasterPasswordNothingIsEncrypted() {
		CloverServerWS ws = SoapCalls.service();
		String token = SoapCalls.login(ws);
		// With no master password set, the server reports that none is available.
		assertFalse(ws.isSecureParamPasswdAvailable(token));
		// encryptText then answers null instead of cipher text.
		assertNull(ws.encryptText(token, "secret"));
	}

	@Test
	public void integrationLogLeavesOutTheMasterPassword() {
		// Looks up, by its bean name, the advice bean that writes web service calls to the
		// integration log.
		WebServiceLogAdvice advice = TestServer.bean("webServiceLogAdvice", WebServiceLogAdvice.class);
		List<String> lines = new ArrayList<>();
		// The logger is cast to the log4j2 core Logger because only that class offers addAppender.
		org.apache.logging.log4j.core.Logger log = (org.apache.logging.log4j.core.Logger) LogManager.getLogger("serverIntegrationLog");
		// An anonymous appender with no filter or layout that keeps each event's formatted message
		// in lines. The true flag tells log4j to ignore exceptions thrown while appending.
		AbstractAppender capture = new AbstractAppender("capture", null, null, true, Property.EMPTY_ARRAY) {
			@Override
			public void append(LogEvent event) {
				lines.add(event.getMessage().getFormattedMessage());
			}
		};
		// An appender must be started before log4j passes events to it.
		capture.start();
		log.addAppender(capture);
		// Switches integration logging on for this one call; the finally block switches it off
		// again.
		ReflectionTestUtils.setField(advice, "integrationLogEnabled", true);
		CloverServerWS ws = SoapCalls.service();
		String token = SoapCalls.login(ws);
		try {
			// This is the one call whose log line is inspected. The password value is distinctive,
			// so it can be searched for in the captured text.
			ws.updateSecureParamPasswd(token, "log-master-123");
		} catch (Exception e) {
			// Any failure becomes a test failure, but only after the finally block has undone the
			// setup.
			throw new AssertionError(e);
		} finally {
			ReflectionTestUtils.setField(advice, "integrationLogEnabled", false);
			log.removeAppender(capture);
			// Clears the master password set above, so withoutMasterPasswordNothingIsEncrypted
			// still holds whatever order the tests run in.
			TestServer.facade().clearSecureParamPasswd(token);
		}
		// The call must be logged by its operation name.
		assertTrue(lines.toString(), lines.stream().anyMatch(line -> line.contains("operation=updateSecureParamPasswd()")));
		// The whole captured list is searched as one string, so the password may not appear in any
		// line.
		assertFalse(lines.toString(), lines.toString().contains("log-master-123"));
	}

	@Test
	public void exportOfUsersHoldsTheAdministrator() throws Exception {
		CloverServerWS ws = SoapCalls.service();
		String token = SoapCalls.login(ws);
		ConfigurationExportOptions options = new ConfigurationExportOptions();
		options.setExportUsers(true);
		// exportServerConfiguration returns a DataHandler, whose stream is read fully as UTF-8
		// text.
		String xml = StreamUtils.copyToString(ws.exportServerConfiguration(token, options).getInputStream(), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("<cs:username>clover</cs:username>"));
		assertTrue(xml, xml.contains("<cs:sandboxes/>"));
	}

	@Test
	public void graphIsNotPublishedAsDataServiceWithoutLicence() throws Exception {
		CloverServerWS ws = SoapCalls.service();
		String token = SoapCalls.login(ws);
		try {
			// Publishing is expected to throw PublishRestJobFault_Exception; reaching the next
			// line means the call succeeded.
			ws.publishRestJob(token, "Examples", "graph/SubgraphsSimplifyingGraph.grf");
			fail("a graph was published as a data service");
		} catch (PublishRestJobFault_Exception expected) {
		}
		// The failed call left nothing behind: the list of published data services is empty.
		assertTrue(ws.getAllPublishedRestJobs(token, false).isEmpty());
	}

	/** importAll selects every kind of item: the two new schedules of the file are reported and added */
	@Test
	public void importAllAddsTheNewItems() throws Exception {
		CloverServerWS ws = SoapCalls.service();
		String token = SoapCalls.login(ws);
		// A schedule template whose %s takes a distinguishing word, so the two schedules differ
		// only in their description.
		String schedule = "<cs:schedule><cs:description>soap all %s</cs:description><cs:enabled>false</cs:enabled><cs:onetime>false</cs:onetime>"
				+ "<cs:intervalPeriodicity>false</cs:intervalPeriodicity><cs:interval>0</cs:interval><cs:cronExpression>0 0 1 * * ?</cs:cronExpression>"
				+ "<cs:fireMisfired>false</cs:fireMisfired><cs:task xsi:type=\"cs:taskExecuteGroovyCode\" taskType=\"groovy\"><cs:sourceCode>return 1</cs:sourceCode></cs:task>"
				+ "<cs:healthConfiguration><cs:useFailureRatio>false</cs:useFailureRatio><cs:useConsecutiveFailures>false</cs:useConsecutiveFailures></cs:healthConfiguration></cs:schedule>";
		// Wraps two copies of the template, filled with 'one' and 'two', in a configuration root
		// that declares the namespaces the elements use.
		String xml = "<cs:cloverServerConfiguration xmlns:cs=\"http://tordarel.com/server/data\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
				+ "cloverVersion=\"1.0.0.0\" timeZone=\"Etc/UTC\"><cs:schedules>" + String.format(schedule, "one") + String.format(schedule, "two")
				+ "</cs:schedules></cs:cloverServerConfiguration>";
		ImportServerConfigurationOptions options = new ImportServerConfigurationOptions();
		options.setImportAll(true);
		// The file is sent as an in-memory text/xml attachment.
		DataHandler content = new DataHandler(new ByteArrayDataSource(xml.getBytes(StandardCharsets.UTF_8), "text/xml"));
		// The report comes back as a DOM element, and its text content is read as one string.
		String report = ((Element) ws.importServerConfiguration(token, options, content).getReport()).getTextContent();
		// The file holds two schedules, so the report must count 2 items added.
		assertTrue(report, report.contains("2 items added"));
		// A fresh facade session counts the schedules whose description starts with 'soap all ',
		// and exactly two must exist.
		assertTrue(TestServer.facade().findScheduleList(TestServer.login(), new ScheduleFilter(), null).getBean().stream().map(Schedule::getDescription)
				.filter(description -> description.startsWith("soap all ")).count() == 2);
	}
}
