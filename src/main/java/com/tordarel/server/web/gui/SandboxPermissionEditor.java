/*
 * Shared logic for editing a sandbox's permissions, shown as one row per user group with that
 * group's granted permissions. buildPermissionRows groups the sandbox's entries by user group, and
 * collectPermissions flattens the rows back into a set of SandboxPermission entries. saveSandbox
 * sends that set through the facade, rebuilds the rows from the saved sandbox on success and
 * restores the old list on failure. Subclasses supply the editable and read-only tables and the
 * save and discard actions. It also lists the user groups not yet in the table and builds an info
 * message naming groups with unlimited sandbox access.
 */
package com.tordarel.server.web.gui;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.server.Msg;
import com.tordarel.server.facade.api.exceptions.CloverSecurityException;
import com.tordarel.server.facade.api.misc.Operation;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.SandboxPermission;
import com.tordarel.server.persistent.UserGroup;
import com.tordarel.server.persistent.comparator.UserGroupComparator;
import com.tordarel.server.security.SecurityService;
import com.tordarel.server.web.gui.tree.PermissionRow;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.faces.model.SelectItem;

public abstract class SandboxPermissionEditor extends AbstractBean {

	/**
	 * Null until rows are loaded; every method in this class treats null as no rows or does
	 * nothing.
	 */
	protected transient List<PermissionRow> sandboxPermissions;
	/**
	 * Bound to the add form. Once it is appended to the table, a new empty row takes its place.
	 */
	protected transient PermissionRow newSandboxPermissionRow = new PermissionRow();
	
	protected transient SecurityService security;
	protected transient RunJobController runJobController;
	
	protected static final String EXECUTE_PRIVILEGE_KEY = "priv_can_execute_short";
	protected static final String READ_PRIVILEGE_KEY = "priv_can_read_short";
	protected static final String WRITE_PRIVILEGE_KEY = "priv_can_write_short";
	private static final String UNLIMITED_ACCESS_MSG_KEY = "msg_sandbox_permission_info_unlimited_access";
	
	public abstract List<PermissionRow> getEditableSandboxPermissionTable();
	
	public abstract void actionSavePermissions();
	public abstract void actionDiscardPermissions();
	
	public abstract List<PermissionRow> getReadOnlySandboxPermissionTable();
	
	public void actionAddSandboxPermissionRow() {
		// Does nothing while no table is loaded. The user group is not checked here; the choice
		// list from getUserGroupsWithoutSandboxPermission excludes groups already in the table.
		if (sandboxPermissions != null && newSandboxPermissionRow != null) {
			sandboxPermissions.add(newSandboxPermissionRow);
			newSandboxPermissionRow = new PermissionRow();
		}
	}
	
	public PermissionRow getNewSandboxPermissionRow() {
		return newSandboxPermissionRow;
	}
	
	public List<Message> getSandboxPermissionMessages() {
		List<Message> messages = new ArrayList<>();
		
		buildUnlimitedAccessMessage().ifPresent(messages::add);
		
		return messages;
	}
	
	/**
	 * @return {@link Optional#isPresent()} is false if no user group has {@link Operation#sandbox_unlimited_access}
	 */
	private Optional<Message> buildUnlimitedAccessMessage() {
		List<String> unlimitedAccessUserGroupNames = new ArrayList<>();
		for (UserGroup userGroup : security.getUserGroupsList()) {
			if (userGroup.getPermissionsIncluded().contains(Operation.sandbox_unlimited_access)) {
				unlimitedAccessUserGroupNames.add(userGroup.getName());
			}
		}
		if (unlimitedAccessUserGroupNames.isEmpty()) {
			return Optional.empty();
		}
		
		List<String> privileges = List.of(Msg.getMsg(READ_PRIVILEGE_KEY), Msg.getMsg(WRITE_PRIVILEGE_KEY),
				Msg.getMsg(EXECUTE_PRIVILEGE_KEY));
		
		// Group names are sorted before joining. The message gets three parameters: the translated
		// read, write and execute labels joined with ", ", the group names joined the same way,
		// and the translated name of the unlimited-access operation.
		unlimitedAccessUserGroupNames.sort(StringUtils.DEFAULT_COMPARATOR);
		
		return Optional.of(Message.createKeyMsg(Response.MessageType.info, UNLIMITED_ACCESS_MSG_KEY)
				.addParams(String.join(", ", privileges), String.join(", ", unlimitedAccessUserGroupNames),
						Msg.getMsg(Operation.sandbox_unlimited_access.getMsgKey())));
	}

	/**
	 * User groups without permission to {@link #sandboxPermissions}.
	 */
	public List<SelectItem> getUserGroupsWithoutSandboxPermission() {
		List<SelectItem> ret = new ArrayList<SelectItem>();
		
		if (sandboxPermissions != null) {
			// Groups already in a row are excluded. A row whose group is still unset puts null
			// into the set, which matches no listed group.
			Set<UserGroup> selectedUserGroups = sandboxPermissions.stream().map(PermissionRow::getUserGroup).collect(Collectors.toSet());
			List<UserGroup> userGroups = security.getUserGroupsList();
			// Sorts the list returned by the security service in place.
			userGroups.sort(UserGroupComparator.NAME);
			
			// A leading empty choice with a null value, so the select starts with nothing chosen.
			ret.add(new SelectItem(null, ""));
			for (UserGroup userGroup : userGroups) {
				if (!selectedUserGroups.contains(userGroup)) {
					ret.add(new SelectItem(userGroup, userGroup.getName()));
				}
			}
		}
		
		return ret;
	}
	
	protected Response<Sandbox> saveSandbox(Sandbox sandbox) throws CloverSecurityException {
		Objects.requireNonNull(sandbox, "No sandbox specified");
		/*
		 * if the update fails, sandbox.getPermissions() have to be restored to its old state
		 */
		List<SandboxPermission> oldPermissions = sandbox.getPermissions();
		// Replaces the entity's list with the entries rebuilt from the rows, each pointed at this
		// sandbox, before the update is sent.
		sandbox.setPermissions(new ArrayList<>(collectPermissions(sandbox)));
		
		Response<Sandbox> r = null;
		// Library sandboxes are saved through the internal facade's updateLibrary and all others
		// through updateSandbox; both calls use the login session token.
		if (sandbox.isLibrary()) {
			//sandbox, which is a library
			r = serverFacadeInternal.updateLibrary(loginController.getSessionToken(), sandbox);
		} else {
			r = serverFacade.updateSandbox(loginController.getSessionToken(), sandbox);
		}
		if (r.isOk()) {
			// On success, the rows are rebuilt from the sandbox the server returned, so the table
			// shows what was actually stored.
			sandboxPermissions = buildPermissionRows(r.getBean());
		} else {
			sandbox.setPermissions(oldPermissions);
		}
		
		return r;
	}
	
	/**
	 * Build model for client components.
	 */
	protected List<PermissionRow> buildPermissionRows(Sandbox sandbox) {
		// A null sandbox gives a null table, which the other methods treat as no rows.
		if (sandbox == null) {
			return null;
		}
		
		Map<UserGroup, PermissionRow> map = new HashMap<>();
		// group permissions by user group
		for (SandboxPermission sandboxPermission : sandbox.getPermissions()) {
			UserGroup userGroup = sandboxPermission.getUserGroup();
			PermissionRow row;
			// Entries for the same group merge into one row. For example, two entries for one
			// group with different permissions yield a single row with both permissions switched
			// on.
			if (map.containsKey(userGroup)) {
				row = map.get(userGroup);
			} else {
				row = new PermissionRow();
				row.setUserGroup(userGroup);
				map.put(userGroup, row);
			}
			row.setPermission(sandboxPermission.getPermission(), true);
		}
		List<PermissionRow> rows = new ArrayList<>(map.values());
		// Rows are ordered by group name, and a row with no group sorts as the empty string.
		rows.sort(Comparator.comparing(row -> row.getUserGroup() == null ? "" : row.getUserGroup().getName(), StringUtils.DEFAULT_COMPARATOR));
		return rows;
	}
	
	protected boolean hasPermissionChanges(Sandbox sandbox) {
		if (sandbox == null) {
			return false;
		} else {
			// Compared as sets, so order and repeated entries in the sandbox's list do not count
			// as changes; a null sandbox never has changes.
			return !Objects.equals(new HashSet<SandboxPermission>(sandbox.getPermissions()), collectPermissions(sandbox));
		}
	}
	
	private Set<SandboxPermission> collectPermissions(Sandbox sandbox) {
		Set<SandboxPermission> permissions = new HashSet<>();
		
		if (sandboxPermissions != null) {
			for (PermissionRow row : sandboxPermissions) {
				for (SandboxPermission permission : row.generatePermissions()) {
					// Each generated entry is tied to the given sandbox; a row that generates no
					// entries adds nothing.
					permission.setSandbox(sandbox);
					permissions.add(permission);
				}
			}
		}
		return permissions;
	}

	@Resource
	public void setLoginController(LoginController loginController) {
		this.loginController = loginController;
	}
	
	@Resource
	public void setRunJobController(RunJobController runJobController) {
		this.runJobController = runJobController;
	}
	
	@Resource
	public void setSecurity(SecurityService security) {
		this.security = security;
	}
	
}
