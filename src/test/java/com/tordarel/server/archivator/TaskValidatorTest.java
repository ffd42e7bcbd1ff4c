/*
 * Checks that TaskValidator judges a task by the owner's group permissions in the sandbox the task
 * names by code. setUp gives the validator a real SecurityService and a PersistenceService proxy
 * that answers only findSandboxByCode, from the sandboxes map; any other method throws, so a test
 * fails loudly if validation reaches for more of the database. Each test registers sandboxes
 * through sandbox(), granting rights to the owner's only group. It then points the task at a
 * sandbox lacking the needed right, expects an error, and switches to one that has it.
 */
package com.tordarel.server.archivator;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.facade.api.misc.Operation;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.SandboxPermission;
import com.tordarel.server.persistent.SandboxPermission.PermissionType;
import com.tordarel.server.persistent.TaskExecuteGraph;
import com.tordarel.server.persistent.TaskExecuteGroovyCode;
import com.tordarel.server.persistent.User;
import com.tordarel.server.persistent.UserGroup;
import com.tordarel.server.security.SecurityService;

/**
 * The task check of schedules and event listeners: the owner's rights in the sandbox the task
 * names; the sandboxes live in an in-memory stand-in of the system database.
 */
public class TaskValidatorTest {

	/**
	 * Keyed by sandbox code and filled by sandbox(); JUnit creates a new instance per test, so
	 * each test starts with an empty map.
	 */
	private final Map<String, Sandbox> sandboxes = new HashMap<>();
	private final UserGroup developers = new UserGroup();
	private final User owner = new User();
	private TaskValidator validator;

	@Before
	public void setUp() {
		// For an unregistered code the proxy returns null, since HashMap.get does.
		PersistenceService persistence = (PersistenceService) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { PersistenceService.class }, (proxy, method, args) -> {
					if (method.getName().equals("findSandboxByCode")) {
						return sandboxes.get((String) args[0]);
					}
					throw new UnsupportedOperationException(method.getName());
				});
		developers.setCode("developers");
		// The group holds execute_groovy, so the groovy test turns only on the sandbox read right.
		developers.addOperationPermission(Operation.execute_groovy);
		owner.setId(50L);
		owner.setUsername("bob");
		// developers is the owner's only group, and every sandbox grant made here goes to it.
		owner.setStandardGroups(new ArrayList<>(List.of(developers)));
		validator = new TaskValidator();
		validator.setSecurity(new SecurityService());
		validator.setPersistenceService(persistence);
	}

	/**
	 * With no permissions given, the sandbox is registered with no grants at all.
	 */
	private Sandbox sandbox(String code, PermissionType... permissions) {
		Sandbox sandbox = new Sandbox();
		sandbox.setCode(code);
		for (PermissionType permission : permissions) {
			sandbox.addPermission(SandboxPermission.create(sandbox, developers, permission));
		}
		sandboxes.put(code, sandbox);
		return sandbox;
	}

	@Test
	public void jobTaskNamingItsSandboxByCodeNeedsTheOwnersExecutePermission() {
		// Reports grants only read and Tools grants read and execute; a graph task is accepted
		// only where execute is granted.
		sandbox("Reports", PermissionType.read);
		sandbox("Tools", PermissionType.read, PermissionType.execute);
		TaskExecuteGraph task = new TaskExecuteGraph();
		task.setJobFile("graph/report.grf");

		task.setSandboxCode("Reports");
		assertTrue(validator.validateTask(owner, task).isError());

		task.setSandboxCode("Tools");
		assertFalse(validator.validateTask(owner, task).isError());
	}

	@Test
	public void groovyFileTaskNamingItsSandboxByCodeNeedsTheOwnersReadPermission() {
		// Reports grants nothing and Tools grants read; the groovy file task needs read.
		sandbox("Reports");
		sandbox("Tools", PermissionType.read);
		TaskExecuteGroovyCode task = new TaskExecuteGroovyCode();
		task.setFilePath("scripts/cleanup.groovy");

		task.setSandboxCode("Reports");
		assertTrue(validator.validateTask(owner, task).isError());

		task.setSandboxCode("Tools");
		assertFalse(validator.validateTask(owner, task).isError());
	}
}
