package com.tordarel.server.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.tordarel.server.TestServer;
import com.tordarel.server.api.sandbox.ServletHarness;
import com.tordarel.server.facade.api.listing.EventListenerFilter;
import com.tordarel.server.facade.api.misc.TempSpaceInfo;
import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.persistent.jaxb.CloverServerConfiguration;
import com.tordarel.server.persistent.jaxb.ConfigurationImportOptions;
import com.tordarel.server.persistent.jaxb.ConfigurationImportRecord;
import com.tordarel.server.worker.commons.facade.api.Response;

/**
 * A server configuration import (REST/SOAP import of an exported file): the XML passes the
 * schema the reader validates against and its new items are created.
 */
public class ConfigurationImportTest {

	private static final String XML = "<cloverServerConfiguration xmlns=\"http://tordarel.com/server/data\" cloverVersion=\"1.0.0.0\" timeZone=\"Etc/UTC\">"
			+ "<eventListeners><eventListener xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"graphEventListener\" enabled=\"false\">"
			+ "<name>imported graph error</name><ownerUsername>clover</ownerUsername>"
			+ "<task xsi:type=\"taskExecuteGroovyCode\" taskType=\"groovy\"><sourceCode>return 1</sourceCode></task>"
			+ "<sandboxCode>Examples</sandboxCode><jobFile>graph/Imported.grf</jobFile><timeout>0</timeout>"
			+ "<healthConfiguration><useFailureRatio>false</useFailureRatio><useConsecutiveFailures>false</useConsecutiveFailures></healthConfiguration><graphEventType>GRAPH_ERROR</graphEventType></eventListener></eventListeners>"
			+ "<tempSpaces><tempSpace><disabled>false</disabled><id>999</id><nodeId>node01</nodeId><path>${clover.home}/tempspaces/imported</path></tempSpace></tempSpaces>"
			+ "</cloverServerConfiguration>";

	@Test
	public void importedListenerAndTempSpaceAreCreated() throws Exception {
		TestServer.start();
		CloverServerConfiguration configuration = ServerConfigurationReader.readConfiguration(
				new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8)), new ArrayList<>(), ServletHarness.webContext());
		ConfigurationImportOptions options = new ConfigurationImportOptions();
		options.selectAll();
		options.setDryRun(false);
		Response<?> response = TestServer.bean("serverConfigurationImportExport", ServerConfigurationImportExport.class)
				.applyServerConfiguration(configuration, options);

		assertTrue(response.toString(), response.isOk());
		List<AbstractEventListener> imported = TestServer.facade().findEventListeners(TestServer.login(), new EventListenerFilter(), -1, -1).getBean()
				.stream().filter(listener -> "imported graph error".equals(listener.getName())).collect(Collectors.toList());
		assertEquals(1, imported.size());
		TestServer.facade().deleteServerEventListener(TestServer.login(), imported.get(0));
		assertTrue(TestServer.facade().getAllTempSpaces(TestServer.login()).stream().map(TempSpaceInfo::getResolvedPath)
				.collect(Collectors.toList()).toString().contains("tempspaces/imported"));
	}

	/** an item the DAO refuses fails the import with its reason in the record, and nothing of it is stored */
	@Test
	public void refusedItemAnswersItsReason() throws Exception {
		TestServer.start();
		String xml = XML.replace("imported graph error", "refused listener").replaceAll("<healthConfiguration>.*</healthConfiguration>", "")
				.replaceAll("<tempSpaces>.*</tempSpaces>", "");
		CloverServerConfiguration configuration = ServerConfigurationReader.readConfiguration(
				new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), new ArrayList<>(), ServletHarness.webContext());
		ConfigurationImportOptions options = new ConfigurationImportOptions();
		options.selectAll();
		options.setDryRun(false);
		Response<ConfigurationImportRecord> response = TestServer.bean("serverConfigurationImportExport", ServerConfigurationImportExport.class)
				.applyServerConfiguration(configuration, options);

		assertTrue(response.toString(), response.getBean().getImportMessages().stream().flatMap(message -> message.getMessages().stream())
				.anyMatch(message -> message.getMessageText().contains("HealtConfiguration can not be null")));
		assertTrue(TestServer.facade().findEventListeners(TestServer.login(), new EventListenerFilter(), -1, -1).getBean().stream()
				.noneMatch(listener -> "refused listener".equals(listener.getName())));
	}
}
