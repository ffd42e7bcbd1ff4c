package com.tordarel.server.api.webservice;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.springframework.util.StreamUtils;

import com.tordarel.server.api.webservice.generated.CloverServerWS;
import com.tordarel.server.api.webservice.generated.ConfigurationExportOptions;
import com.tordarel.server.api.webservice.generated.PublishRestJobFault_Exception;

/**
 * E6, E7 and E8 over the SOAP service: secure parameters, server configuration export and data
 * service publishing.
 */
public class SoapAdministrationTest {

	@Test
	public void withoutMasterPasswordNothingIsEncrypted() {
		CloverServerWS ws = SoapCalls.service();
		String token = SoapCalls.login(ws);
		assertFalse(ws.isSecureParamPasswdAvailable(token));
		assertNull(ws.encryptText(token, "secret"));
	}

	@Test
	public void exportOfUsersHoldsTheAdministrator() throws Exception {
		CloverServerWS ws = SoapCalls.service();
		String token = SoapCalls.login(ws);
		ConfigurationExportOptions options = new ConfigurationExportOptions();
		options.setExportUsers(true);
		String xml = StreamUtils.copyToString(ws.exportServerConfiguration(token, options).getInputStream(), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("<cs:username>clover</cs:username>"));
		assertTrue(xml, xml.contains("<cs:sandboxes/>"));
	}

	@Test
	public void graphIsNotPublishedAsDataServiceWithoutLicence() throws Exception {
		CloverServerWS ws = SoapCalls.service();
		String token = SoapCalls.login(ws);
		try {
			ws.publishRestJob(token, "Examples", "graph/SubgraphsSimplifyingGraph.grf");
			fail("a graph was published as a data service");
		} catch (PublishRestJobFault_Exception expected) {
		}
		assertTrue(ws.getAllPublishedRestJobs(token, false).isEmpty());
	}
}
