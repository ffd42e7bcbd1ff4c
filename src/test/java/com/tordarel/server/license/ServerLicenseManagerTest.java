/*
 * Exercises ServerLicenseManager in three cases: with no licence, with a text upload that is not a
 * licence, and with garbage both in a licence file and in the database. Each manager gets the
 * webapp configuration loaded with the test's map, a persistence proxy and a cluster gatherer
 * built with its defaults. The proxy serves storedLicenses read-only, answers 0 to
 * deleteAllCloverLicenses, records every method name in calls and throws on any other method. So
 * an unexpected persistence call fails the test, and the calls list shows whether storing was
 * tried.
 */
package com.tordarel.server.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.tordarel.license.descriptor.LicenseDescriptor;
import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.config.ServerConfigurations;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.facade.api.exceptions.CloverLicenseException;
import com.tordarel.server.persistent.CloverLicense;
import com.tordarel.server.security.LicenseModules;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

/**
 * The licence checks every gated job passes (refusal of job starts, scheduling,
 * simple HTTP API, data services, user seats): without a valid licence the server refuses, and
 * a text that is not a licence is neither accepted nor stored.
 */
public class ServerLicenseManagerTest {

	/**
	 * Each test gets a fresh folder that JUnit removes afterwards; it holds the licence file.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Licences in the system database, and what was stored there. */
	private final List<CloverLicense> storedLicenses = new ArrayList<>();
	/**
	 * Names of the persistence methods invoked, repeats included; read to prove that nothing was
	 * added or deleted.
	 */
	private final List<String> calls = new ArrayList<>();

	/**
	 * Any method not listed throws UnsupportedOperationException, so a test also fails if the
	 * manager reaches for persistence it was not expected to use.
	 */
	private PersistenceService persistence() {
		return (PersistenceService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { PersistenceService.class },
				(proxy, method, args) -> {
					calls.add(method.getName());
					switch (method.getName()) {
					case "getAllLicenses":
						// An unmodifiable view, so the manager cannot change the test's list
						// through it.
						return Collections.unmodifiableList(storedLicenses);
					case "deleteAllCloverLicenses":
						return 0;
					default:
						throw new UnsupportedOperationException(method.getName());
					}
				});
	}

	private ServerLicenseManager manager(Map<String, String> configuration) {
		ServerLicenseManager manager = new ServerLicenseManager();
		// The map's entries are added to the configuration loaded for the webapp project; an empty
		// map adds none.
		manager.setConfiguration(ServerConfigurations.load(ServerConfigurations.PROJECT_WEBAPP, configuration));
		manager.setPersistenceService(persistence());
		manager.setClusterInfoGatherer(new ClusterInfoGatherer());
		return manager;
	}

	private ServerLicenseManager unlicensed() {
		return manager(new HashMap<>());
	}

	@Test
	public void withoutLicenceJobStartsAreRefused() {
		ServerLicenseManager manager = unlicensed();

		try {
			manager.checkServerLicense();
			fail("an unlicensed server must refuse to run jobs");
		} catch (CloverLicenseException expected) {
		}
		// Even after the check, isLoaded stays false: a refused check does not load a licence.
		assertFalse(manager.isLoaded());
	}

	@Test
	public void withoutLicenceGatedModulesAreRefused() {
		ServerLicenseManager manager = unlicensed();

		assertFalse(manager.isScheduling());
		assertFalse(manager.isClustering());
		try {
			manager.checkLicenseModule(LicenseModules.simpleHttpApi);
			fail("the simple HTTP API is a licensed module");
		} catch (CloverLicenseException expected) {
		}
		try {
			manager.checkCanUseDataService();
			fail("data services are a licensed module");
		} catch (CloverLicenseException expected) {
		}
	}

	@Test
	public void withoutLicenceNoCpuOrSeatIsLicensed() {
		ServerLicenseManager manager = unlicensed();

		// With no licence the CPU limit is 0, and checkCpus refuses.
		assertEquals(0, manager.getMaxCpus());
		assertFalse(manager.hasDataManagerLicenseSeat());
		try {
			manager.checkCpus();
			fail("no CPU is licensed without a licence");
		} catch (CloverLicenseException expected) {
		}
	}

	@Test
	public void garbageLicenceUploadIsRejectedAndNotStored() {
		ServerLicenseManager manager = unlicensed();
		CloverLicense upload = new CloverLicense();
		upload.setLicenseData("this is not a licence");

		Response<LicenseDescriptor> response = manager.storeLicense(upload, true);

		assertNull(response.getBean());
		List<Message> errors = response.getErrorMessages();
		assertEquals(1, errors.size());
		assertEquals("MSG_KEY_LICENSE_INVALID_FORMAT_SHORT", errors.get(0).getMessageKey());
		// Neither add nor delete-all was called, so a rejected upload leaves the stored licences
		// as they were.
		assertFalse(calls.contains("addCloverLicense"));
		assertFalse(calls.contains("deleteAllCloverLicenses"));
	}

	@Test
	public void garbageLicenceFileAndStoredGarbageLeaveTheServerUnlicensed() throws Exception {
		// The file and the database record both hold text that is not a licence, so whichever one
		// the manager reads, it finds no valid licence.
		File file = tmp.newFile("license.dat");
		Files.write(file.toPath(), "garbage".getBytes(StandardCharsets.UTF_8));
		CloverLicense stored = new CloverLicense();
		stored.setId(1);
		stored.setLicenseData("=== not a licence ===");
		storedLicenses.add(stored);
		Map<String, String> configuration = new HashMap<>();
		// Points the manager at the garbage file through its licence-file property.
		configuration.put(ServerLicenseManager.PROPERTY_LICENSE_FILE, file.getAbsolutePath());
		ServerLicenseManager manager = manager(configuration);

		// Loading garbage must not throw, since the test declares no expected exception; the
		// server just stays unlicensed, as checked below.
		manager.tryToLoadLicense();

		assertFalse(manager.isLoaded());
		assertNull(manager.getLicenseDescriptor());
		try {
			manager.checkServerLicense();
			fail("a garbage licence must not license the server");
		} catch (CloverLicenseException expected) {
		}
	}
}
