/*
 * Runs SandboxValidator against a persistence proxy that answers only findSandboxByCode, from the
 * stored map, and throws on any other call. Each case builds sandboxes with an id, a code and a
 * distribution type, then collects the keys of the error messages in the response. Each assertion
 * only checks that one key is present, so other errors may appear alongside it.
 */
package com.tordarel.server.sandbox;

import static org.junit.Assert.assertTrue;

import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.Sandbox.DistributionType;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * Rules a sandbox must meet before it is created or saved (REST, simple HTTP, GUI sandbox
 * pages): a code unique among sandboxes, an unchanged distribution type, and the root path or
 * locations its distribution type needs.
 */
public class SandboxValidatorTest {

	/**
	 * Saved sandboxes by code; this is the only lookup the validator is given.
	 */
	private final Map<String, Sandbox> stored = new HashMap<>();
	private SandboxValidator validator;

	@Before
	public void setUp() {
		validator = new SandboxValidator();
		// A StoragesInfoProvider with its defaults; none of these sandboxes has locations set.
		validator.setStoragesInfoProvider(new StoragesInfoProvider());
		validator.setPersistenceService((PersistenceService) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { PersistenceService.class }, (p, m, a) -> {
					if (m.getName().equals("findSandboxByCode")) {
						return stored.get(a[0]);
					}
					throw new UnsupportedOperationException(m.getName());
				}));
	}

	private static Sandbox sandbox(long id, String code, DistributionType type) {
		Sandbox s = new Sandbox();
		s.setId(id);
		s.setCode(code);
		s.setDistributionType(type);
		return s;
	}

	/**
	 * Collects error-type messages only, so a warning with the same key cannot satisfy an
	 * assertion.
	 */
	private static List<String> errors(Response<?> response) {
		List<String> keys = new ArrayList<>();
		for (Message m : response.getMessages(Response.MessageType.error)) {
			keys.add(m.getMessageKey());
		}
		return keys;
	}

	@Test
	public void codeOfAnotherSandboxOfTheSameTypeIsNotUnique() {
		stored.put("Examples", sandbox(1, "Examples", DistributionType.partitioned));

		// Ids 1 and 2 differ, so this is a different sandbox claiming a code that is already
		// taken.
		List<String> errors = errors(validator.validateSandbox(sandbox(2, "Examples", DistributionType.partitioned), false));

		assertTrue(errors.toString(), errors.contains("msg_sandbox_code_is_not_unique"));
	}

	@Test
	public void savedSandboxCannotChangeItsDistributionType() {
		stored.put("Examples", sandbox(1, "Examples", DistributionType.shared));

		// It has the same id 1 as the stored sandbox, so this is a save of that sandbox that
		// switches it from shared to partitioned.
		List<String> errors = errors(validator.validateSandbox(sandbox(1, "Examples", DistributionType.partitioned), false));

		assertTrue(errors.toString(), errors.contains("MSG_SANDBOX_DIST_TYPE_CANT_BE_CHANGED"));
	}

	@Test
	public void sandboxTypesNeedTheirRootOrLocations() {
		// None of these sandboxes sets a root path or locations. The keys show that local needs
		// exactly one location, partitioned needs some locations and shared needs a root path. The
		// codes L, P and S are not stored, so no uniqueness error is involved.
		assertTrue(errors(validator.validateSandbox(sandbox(1, "L", DistributionType.local), false)).contains("MSG_LOCAL_LOCATION_IS_NOT_SINGLE"));
		assertTrue(errors(validator.validateSandbox(sandbox(1, "P", DistributionType.partitioned), false)).contains("MSG_SANDBOX_LOCATIONS_ARE_EMPTY"));
		assertTrue(errors(validator.validateSandbox(sandbox(1, "S", DistributionType.shared), false)).contains("MSG_SANDBOX_ROOT_PATH_IS_EMPTY"));
	}
}
