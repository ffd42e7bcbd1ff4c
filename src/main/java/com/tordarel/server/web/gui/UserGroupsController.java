/*
 * Drives the user group screen, which has a lazily paged group table, a detail pane with tabs,
 * forms for new and edited groups, a member picker and a permissions tree. detailGroup holds the
 * group as the server last returned it, and editedGroup is a working copy made from it by
 * copyDetailGroup. Each save sends editedGroup to the server and, on success, replaces detailGroup
 * with the response and makes a fresh copy. Table sort, filter, selected group code and active tab
 * are mirrored to and restored from the URL through PrettyUrlHandler. init must run first, because
 * it creates the member picker model and registers the listener that keeps that picker current.
 */
package com.tordarel.server.web.gui;

import com.tordarel.server.api.sandbox.GroovyApiAccessChecker;
import com.tordarel.server.facade.api.listing.UserGroupFilter;
import com.tordarel.server.facade.api.listing.UserGroupOrder;
import com.tordarel.server.facade.api.misc.Operation;
import com.tordarel.server.persistent.OperationPermission;
import com.tordarel.server.persistent.User;
import com.tordarel.server.persistent.UserGroup;
import com.tordarel.server.persistent.comparator.UserComparator;
import com.tordarel.server.web.gui.helpers.GuiViewHelper;
import com.tordarel.server.web.gui.listener.AbstractChangeListener;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Resource;

import org.jetel.util.string.UnicodeBlanks;
import org.primefaces.component.datatable.DataTable;
import org.primefaces.component.tabview.TabView;
import org.primefaces.event.AbstractAjaxBehaviorEvent;
import org.primefaces.event.SelectEvent;
import org.primefaces.event.TabChangeEvent;
import org.primefaces.event.UnselectEvent;
import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.DualListModel;
import org.primefaces.model.LazyDataModel;
import org.primefaces.model.TreeNode;

public class UserGroupsController extends AbstractBean implements ActionFilterable, UrlActionHandler, NewFormAware, TabViewHandler {

	private static final long serialVersionUID = 5609430950697502930L;
	
	private static final String GROUP_NOT_FOUND_MSG_KEY = "MSG_GROUP_NOT_FOUND";
	
	private static final String LDAP_CHANGE_MSG_KEY = "MSG_CANNOT_ADD_OR_REMOVE_LDAP_USERS";
	
	private static final String NEW_GROUP_MESSAGES_LOCATION = "newGroupMessages";
	
	private static final String BASIC_INFO_TAB = "groupBasicInfoTab";
	private static final String PERMISSIONS_TAB = "groupPermissionsTab";
	
	private PagedLazyDataModel<UserGroup> groupsTableModel;
	
	private transient UserGroup detailGroup;
	
	private transient UserGroup newGroup;
	
	private transient UserGroup editedGroup;
	
	private transient DualListModel<User> editedGroupUsers;
	
	/**
	 * Null means the tree must be rebuilt; actionInitOperationsEditor builds it only while this is
	 * null, so code that changes editedGroup sets it back to null.
	 */
	private TreeNode<String> operationsTreeRoots = null;
	
	/**
	 * Holds the tree nodes the user checked; actionUpdatePermissionsAssignment turns them into the
	 * group's permissions.
	 */
	private TreeNode<OperationAdaptor>[] selectedOperations;
	
	private int activeTabIndex;
	
	private String activeTabId;
	
	private UserGroupOrder groupOrder = new UserGroupOrder(UserGroupOrder.OrderBy.name, false);
	
	//flag indicating that permissions have been changed by the user but not applied
	private transient boolean permissionsChanged;
	
	private String filterExpression;
	
	/**
	 * totalCount and filteredCount are filled only by actionFilter, and only when the filter
	 * expression is not blank.
	 */
	private int totalCount;
	
	private int filteredCount;
	
	private int pageSize = DEFAULT_PAGE_SIZE;
	
	/**
	 * Holds the code of the group shown in detail; it is what the URL carries and what
	 * actionDetailUrl looks up.
	 */
	private String code; 
	
	private boolean newFormOpen;
	private boolean editFormOpen;

	private transient PrettyUrlHandler prettyUrlHandler = new PrettyUrlHandler();

		
	/**
	 * Wraps an operation for the permissions tree, caching its visible children.
	 */
	public class OperationAdaptor {
		private final Operation operation;
		
		private List<OperationAdaptor> children;
		
		public OperationAdaptor(Operation operation) {
			this.operation = operation;
		}
		
		public Operation getOperation() {
			return operation;
		}
		
		/**
		 * Builds the child list on the first call and caches it, so later changes to the
		 * operation's children or to visibility are not seen by this adaptor.
		 */
		public List<OperationAdaptor> getChildren() {
			if (children == null) {
				Set<Operation> nextChildren = operation.getChildren();
				children = new ArrayList<>(nextChildren.size());
				
				for (Operation child : nextChildren) {
					if (isOperationVisible(child)) {
						children.add(new OperationAdaptor(child));
					}
				}
			}
			
			return children;
		}
		
		/**
		 * Only execute_groovy depends on a check, which is whether the Groovy API is enabled on
		 * the server; every other operation is shown.
		 */
		private boolean isOperationVisible(Operation child) {
			if (child == Operation.execute_groovy) {
				return GroovyApiAccessChecker.isGroovyApiEnabled(serverFacade);
			} else
				return true;
		}
		
		@Override
		public String toString() {
			return "OperationAdaptor[" + operation + "]";
		}
		
	}
	
	/**
	 * Each page is fetched from the server with the current filter, and rows are keyed by group id
	 * as a string.
	 */
	private class GroupDataModel extends PagedLazyDataModel<UserGroup> {
		
		private static final long serialVersionUID = 1L;

		@Override
		public String getRowKey(UserGroup group) {
			return String.valueOf(group.getId());
		}
		
		/**
		 * Searches only the rows of the current page, so a key for a group on another page gives
		 * null.
		 */
		@Override
		public UserGroup getRowData(String rowKey) {			
			for (UserGroup group : getCurrentPage()) {				
				if (Objects.equals(rowKey, String.valueOf(group.getId()))) {
					return group;
				}
			}
			return null;
		}

		/**
		 * Loads the whole filtered list (first 0, size -1) only to take its size; on failure the
		 * error is shown and the table reports 0 rows.
		 */
		@Override
		protected int count() {
			try {
				return serverFacade.findUserGroups(loginController.getSessionToken(), createGroupFilter(), groupOrder, 0, -1).getBean().size();
			} catch (Exception e) {
				messagesBean.addMessage(e);
			}
			return 0;
		}

		@Override
		protected List<UserGroup> loadPage(int first, int pageSize, String sortField, boolean sortDescending) {
			try {
				List<UserGroup> groups = serverFacade.findUserGroups(loginController.getSessionToken(), createGroupFilter(), createGroupOrder(sortField, sortDescending), first, pageSize).getBean();
				prettyUrlHandler.changeUrlBySort(requestScopeController.getDataTable());
				prettyUrlHandler.changeUrlByFilter();
				prettyUrlHandler.changeUrl();
				return groups;
			} catch (Exception e) {
				messagesBean.addMessage(e);
			}
			
			return Collections.emptyList();
		}
		
	}
	
	/**
	 * The listener reloads the member picker when another part of the GUI changes a user's
	 * membership in, or the data of, the group being edited.
	 */
	public void init() {
		editedGroupUsers = new DualListModel<>();
		
		controllerEventProcessor.addListener(new AbstractChangeListener() {

			@Override
			public void onUserChanged(User oldUser, User newUser) {
				refreshIfMembershipChanged(oldUser, newUser);
			}

			@Override
			public void onGroupsChanged(List<UserGroup> oldGroups, List<UserGroup> newGroups) {
				refreshIfEditedGroupChanged(newGroups);
			}
			
		});	
	}
	
	@Resource
	public void setLoginController(LoginController loginController) {
		this.loginController = loginController;
	}

	private void setFormFlags(boolean newFormOpen, boolean editFormOpen) {
		this.newFormOpen = newFormOpen;
		this.editFormOpen = editFormOpen;
	}
	
	/**
	 * Resolves the tab index from its id on the groups tab panel and pushes it to the URL. Opening
	 * the permissions tab builds the tree if it is not built yet.
	 */
	private void selectTab(String id) {
		activeTabId = id;
		activeTabIndex = GuiUtils.getTabIndexByTabIdSafe(requestScopeController.getGroupsTabPanel(), activeTabId);
		prettyUrlHandler.setActiveTabIndex(activeTabIndex);
		prettyUrlHandler.queryParamFromActiveTabIndex();
		prettyUrlHandler.changeUrl();
		
		if (activeTabId.equals(PERMISSIONS_TAB)) {
			actionInitOperationsEditor();
		}
	}
	
	@Override
	public void onTabChange(TabChangeEvent<TabView> event) {
		selectTab(event.getTab().getId());
	}
	
	public void onNodeChanged(AbstractAjaxBehaviorEvent event) {
		permissionsChanged = true;
	}
	
	/**
	 * actionDetail copies detailGroup, so the code written to the URL below is the code of
	 * detailGroup at this point.
	 */
	public void rowSelectListener(SelectEvent<UserGroup> event) {
		actionDetail();
		
		//initialize tab selection on node selection
		if (activeTabId == null) selectTab(BASIC_INFO_TAB);
		
		code = editedGroup.getCode();
		prettyUrlHandler.setId(code);
		prettyUrlHandler.changeUrlBySort(requestScopeController.getDataTable());
		prettyUrlHandler.changeUrlByFilter();
		prettyUrlHandler.changeUrl();
	}
	
	public void rowUnselectListener(UnselectEvent<UserGroup> event) {
		actionCloseDetail();
	}
	
	/**
	 * Makes a fresh working copy and drops the old tree so it is rebuilt for this group, right
	 * away if the permissions tab is open. Both forms are closed, and null keeps JSF on the same
	 * view.
	 */
	public String actionDetail() {
		editedGroup = copyDetailGroup();
		
		operationsTreeRoots = null;
		if (activeTabId != null && activeTabId.equals(PERMISSIONS_TAB)) {
			actionInitOperationsEditor();
		}
		
		setFormFlags(false, false);
		
		return null;
	}
	
	@Override
	public void actionUrl() {
		prettyUrlHandler.clearUnusedParams();
		try {
			DataTable table = requestScopeController.getDataTable();
			if (table == null) {
				table = new DataTable();
				requestScopeController.setDataTable(table);
			}
			if (prettyUrlHandler.getId() != null) {
				code = prettyUrlHandler.getId().toString();
			}
			prettyUrlHandler.sortTable(table);
			filterExpression = prettyUrlHandler.getFilterExpression();
			prettyUrlHandler.queryParamFromFilterExpression();
			prettyUrlHandler.queryParamFromActiveTabIndex();
			activeTabIndex = prettyUrlHandler.getActiveTabIndex();
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
	}
	
	@Override
	public void actionDetailUrl() {
		try {
			actionUrl();
			DataTable table = requestScopeController.getDataTable();
			if (table == null) {
				table = new DataTable();
				requestScopeController.setDataTable(table);
			}
			
			int rowIndex = serverFacade.findUserGroupIndex(getSessionToken(), createGroupFilter(), createGroupOrder(prettyUrlHandler.getSortField(), prettyUrlHandler.getSortOrder().isDescending()), code);
			if (rowIndex == -1) {
				messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.warn, GROUP_NOT_FOUND_MSG_KEY).addParam(code));
				return;
			}
			
			Response<UserGroup> response = serverFacade.findUserGroupByCode(code);
			if (!response.isOk()) {
				messagesBean.addMessages(response);
				return;
			}
			
			detailGroup = response.getBean();
			//set pagination to the page with the selected group
			table.setFirst(rowIndex / DEFAULT_PAGE_SIZE  * DEFAULT_PAGE_SIZE);  
			
			//display detail
			actionDetail();
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
	}
	
	/**
	 * Opens the edit form on a copy of the given group, so the table's instance stays unchanged
	 * until a save. The member picker is loaded only for users allowed to assign users.
	 */
	public String actionEditGroup(UserGroup selectedGroup) {
		setFormFlags(false, true);
		editedGroup = selectedGroup.createCopy();
		
		selectTab(BASIC_INFO_TAB);
		
		if (loginController.getLoggedUser().hasPermission(Operation.group_assign_users)) {
			loadEditedGroupUsers(editedGroup);
		}
		
		return null;
	}
	
	@Override
	public void actionCloseDetail() {
		resetEditState();
	}
	
	/**
	 * The tree has a plain "root" node above the subtree that starts at Operation.all.
	 */
	public void actionInitOperationsEditor() {
		if (operationsTreeRoots == null) {
			operationsTreeRoots = new DefaultTreeNode("root", null);
			addOperationNode(operationsTreeRoots, new OperationAdaptor(Operation.all));
		}
	}
	
	/**
	 * oldGroup is read before the update so the change notification can compare before and after.
	 * Members from the picker are applied only when the user may assign users and the group is not
	 * auto-managed. A change to LDAP members stops the save before any call to the server.
	 */
	public String actionUpdateGroup() {
		try {
			UserGroup oldGroup = findGroupById(editedGroup.getId());
			
			if (loginController.getLoggedUser().hasPermission(Operation.group_assign_users) && !editedGroup.isAutoManaged()) {
				editedGroup.setStandardUsers(editedGroupUsers.getTarget());
				
				if (hasLdapUserChanges(oldGroup)) {
					messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.error, LDAP_CHANGE_MSG_KEY));
					return null;
				}
			}
			// On success the server's version becomes the detail, a new copy is made and both
			// forms close; the response messages replace the shown messages either way.
			Response<UserGroup> response = serverFacade.updateUserGroup(loginController.getSessionToken(), editedGroup);
			if (response.isOk()) {
				detailGroup = response.getBean();
				editedGroup = copyDetailGroup();
				
				getOperationHandler().onGroupChanged(oldGroup, response.getBean());
				prettyUrlHandler.setId(editedGroup.getCode());
				setFormFlags(false, false);
			} 
			messagesBean.setMessages(response.getMessages());
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
		return null;
	}

	/**
	 * Compares the LDAP domain members before and after as sets, so their order does not matter.
	 * Adding or removing only local users leaves both sets equal and gives false, and with LDAP
	 * sync off the result is always false.
	 */
	private boolean hasLdapUserChanges(UserGroup oldGroup) {		
		if (!GuiViewHelper.ldapSyncEnabled())
			return false;
		
		Set<User> oldLdapUsers = new HashSet<>();
		for (User user : oldGroup.getStandardUsers()) {
			if (GuiViewHelper.isLdapDomainUser(user)) {
				oldLdapUsers.add(user);
			}
		}
		
		Set<User> newLdapUsers = new HashSet<>();
		for (User user : editedGroup.getStandardUsers()) {
			if (GuiViewHelper.isLdapDomainUser(user)) {
				newLdapUsers.add(user);
			}
		}
		
		return !oldLdapUsers.equals(newLdapUsers);
	}
	
	/**
	 * On success the form closes, the new group becomes the detail, the "formValid" callback
	 * parameter tells the page the form passed, and the basic tab is selected. On failure or error
	 * the messages go to the new group form's location.
	 */
	public String actionCreateNewGroup() {
		try {
			Response<UserGroup> response = serverFacade.createUserGroup(loginController.getSessionToken(), editedGroup);
			messagesBean.addMessages(response);
			if (response.isOk()) {
				setFormFlags(false, false);
				detailGroup = response.getBean();
				editedGroup = copyDetailGroup();
				addCallbackParam("formValid", true);
				prettyUrlHandler.setId(detailGroup.getCode());
				selectTab(BASIC_INFO_TAB);
				return null;
			}
			messagesBean.setMessageLocation(NEW_GROUP_MESSAGES_LOCATION);
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
		messagesBean.setMessageLocation(NEW_GROUP_MESSAGES_LOCATION);
		return null;
	}
	
	@Override
	public void actionDisplayNewForm() {
		// The new form starts from an empty group, and the old tree is dropped so it is not reused
		// for the new group.
		editedGroup = new UserGroup();
		operationsTreeRoots = null;
		setFormFlags(true, false);
	}
	
	public String actionCloseEditForm() {
		setFormFlags(false, false);
		return null;
	}
	
	public String actionDelete(UserGroup selectedGroup) {
		try {
			Response<Void> response = serverFacade.deleteUserGroup(loginController.getSessionToken(), selectedGroup);
			if (response.isOk()) {
				// The deletion is reported for selectedGroup; the detail is cleared only when it shows that group.
				getOperationHandler().onGroupDeleted(selectedGroup);		
				
				if (detailGroup != null && Objects.equals(detailGroup.getId(), selectedGroup.getId())) {
					detailGroup = null;
					editedGroup = copyDetailGroup();
				}
			}
			messagesBean.setMessages(response.getMessages());
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}		
		return null;
	}
	
	public String actionClose() {
		resetEditState();
		
		clearDataTableSelection();

		return null;
	}
	
	@Override
	public String actionFilter() {
		try {
			if (!UnicodeBlanks.isBlank(filterExpression)) {
				UserGroupFilter filter = new UserGroupFilter();
				totalCount = serverFacade.findUserGroups(loginController.getSessionToken(), filter, null, 0, -1).getBean().size();
				
				filter.setFilterExpression(filterExpression);
				filteredCount = serverFacade.findUserGroups(loginController.getSessionToken(), filter, null, 0, -1).getBean().size();
			}
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}

		resetEditState();
		
		return null;
	}

	public String actionResetFilter() {
		setFilterExpression(null);
		return null;
	}
	
	/**
	 * Closes both forms, clears the detail and the working copy, and removes the group id from the
	 * URL.
	 */
	private void resetEditState() {
		setFormFlags(false, false);
		detailGroup = null;
		editedGroup = null;
		
		prettyUrlHandler.setId(null);
		prettyUrlHandler.changeUrl();
	}
	
	/**
	 * Reloads only when the user's membership in the edited group flips, for example when the old
	 * user had the group and the new one does not.
	 */
	private void refreshIfMembershipChanged(User oldUser, User newUser) {
		if (editedGroup != null && oldUser.getGroups().contains(editedGroup) != newUser.getGroups().contains(editedGroup)) {
			reloadEditedGroupUsers();
		}
	}
	
	/**
	 * Reloads when the changed groups include the edited group.
	 */
	private void refreshIfEditedGroupChanged(List<UserGroup> groups) {
		if (groups.contains(editedGroup)) {
			reloadEditedGroupUsers();
		}
	}
	
	//reload the group and assign its users
	private void reloadEditedGroupUsers() {
		loadEditedGroupUsers(findGroupById(editedGroup.getId()));
	}
	
	/**
	 * The members go on the target side and all other users on the source side, both sorted by
	 * username. Users synchronized through LDAP are removed from the source side, so the picker
	 * cannot add them.
	 */
	private void loadEditedGroupUsers(UserGroup forGroup) {
		List<User> groupUsers = new ArrayList<>(forGroup.getUsers());
		groupUsers.sort(UserComparator.USERNAME);
		
		List<User> availableUsers = serverFacade.getUsersList(loginController.getSessionToken());
		availableUsers.removeAll(groupUsers);
		availableUsers.removeIf(this::isSynchronizedViaLdap);
		availableUsers.sort(UserComparator.USERNAME);		
		
		editedGroupUsers.setSource(availableUsers);
		editedGroupUsers.setTarget(groupUsers);
	}
	
	public boolean isSynchronizedViaLdap(User user) {
		return GuiViewHelper.ldapSyncEnabled() && GuiViewHelper.isLdapDomainUser(user);
	}
	
	/**
	 * Scans the full group list from the server and returns null when no group has the id.
	 */
	private UserGroup findGroupById(long id) {
		for (UserGroup group : serverFacade.getUserGroupsList(loginController.getSessionToken())) {
			if (group.getId() == id) {
				return group;
			}
		}
		return null;
	}

	/**
	 * Also clears permissionsChanged, because the new copy matches the stored permissions; returns
	 * null when no group is in detail.
	 */
	private UserGroup copyDetailGroup() {
		if (detailGroup == null)
			return null;
		permissionsChanged = false;
		return detailGroup.createCopy();
	}

	public TreeNode<String> getOperationsTreeRoots() {
		return operationsTreeRoots;
	}

	private void addChildNodes(TreeNode<OperationAdaptor> node) {
		for (OperationAdaptor child : node.getData().getChildren()) {
			addOperationNode(node, child);
		}
	}
	
	/**
	 * A node is checked when the group has the operation assigned or its parent is checked, so a
	 * group holding Operation.all gets the whole tree checked. Children are added depth first
	 * through addChildNodes, and editedGroup must not be null while the tree is built.
	 */
	private TreeNode<OperationAdaptor> addOperationNode(TreeNode<?> parentNode, OperationAdaptor operation) {
		TreeNode<OperationAdaptor> node = new DefaultTreeNode<>(operation, parentNode);
		node.setExpanded(true);
		
		if (editedGroup.getPermissionsAssigned().contains(operation.getOperation()) || parentNode.isSelected()) {
			node.setSelected(true);
		}
		
		addChildNodes(node);
		
		return node;
	}
	
	private UserGroupFilter createGroupFilter() {
		UserGroupFilter filter = new UserGroupFilter();
		if (!UnicodeBlanks.isBlank(filterExpression)) {
			filter.setFilterExpression(filterExpression);
		}
		
		return filter;
	}
	
	/**
	 * A blank field sorts by name ascending. Any other field must match an OrderBy constant name,
	 * or valueOf throws IllegalArgumentException, and a sort other than by name gets name
	 * ascending as a tie breaker.
	 */
	private UserGroupOrder createGroupOrder(String sortedField, boolean sortDescending) {
		if (UnicodeBlanks.isBlank(sortedField)) {
			return new UserGroupOrder(UserGroupOrder.OrderBy.name, false);
		}
		UserGroupOrder order = new UserGroupOrder(UserGroupOrder.OrderBy.valueOf(sortedField), sortDescending);
		if (order.getOrderBy() != UserGroupOrder.OrderBy.name) {
			order.setNextOrder(new UserGroupOrder(UserGroupOrder.OrderBy.name, false));
		}
		return order;
	}
	
	/**
	 * The permissions are rebuilt from the checked nodes only, with one OperationPermission per
	 * operation. If the server rejects the update, the working copy and the tree are reset from
	 * detailGroup so the checkboxes show the stored permissions again.
	 */
	public String actionUpdatePermissionsAssignment() {
		try {
			editedGroup.setPermissions(null);
			editedGroup.setPermissionsAssigned(null);
			for (TreeNode<OperationAdaptor> node : selectedOperations) {
				Operation operation = node.getData().getOperation();
				OperationPermission permission = new OperationPermission();
				permission.setOperation(operation);
				permission.setUserGroup(editedGroup);
				editedGroup.getPermissions().put(operation, permission);
			}
			
			UserGroup oldGroup = findGroupById(editedGroup.getId());			

			Response<UserGroup> response = serverFacade.updateUserGroup(loginController.getSessionToken(), editedGroup);
			if (response.isOk()) {
				detailGroup = response.getBean();
				editedGroup = copyDetailGroup();
				
				getOperationHandler().onGroupChanged(oldGroup, response.getBean());
			} else {
				editedGroup = copyDetailGroup();				
				operationsTreeRoots = null; //recreate tree nodes
				actionInitOperationsEditor();
			}
			
			messagesBean.setMessages(response.getMessages());
		} catch (Exception e) {
			messagesBean.addMessage(e);
		}
		
		return null;
	}
	
	public boolean isShowRightPanel() {
		return detailGroup != null; 
	}
	
	public UserGroup getNewGroup() {
		if (newGroup == null) {
			newGroup = new UserGroup();
		}
		
		return newGroup;
	}

	public LazyDataModel<UserGroup> getGroupsTableModel() {
		if (groupsTableModel == null) {
			groupsTableModel = new GroupDataModel();
		}
		return groupsTableModel;
	}

	public boolean isShowFilterStatusLabel() {
		return !UnicodeBlanks.isBlank(filterExpression);
	}

	public String getFilterExpression() {
		return filterExpression;
	}

	public void setFilterExpression(String filterExpression) {
		this.filterExpression = filterExpression;
		prettyUrlHandler.setFilterExpression(filterExpression);
	}

	public int getFilteredCount() {
		return filteredCount;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public DualListModel<User> getEditedGroupUsers() {
		return editedGroupUsers;
	}
	
	public void setEditedGroupUsers(DualListModel<User> editedGroupUsers) {
		this.editedGroupUsers = editedGroupUsers;
	}

	public UserGroup getEditedGroup() {
		return editedGroup;
	}

	@Override
	public int getActiveTabIndex() {
		return activeTabIndex;
	}
	
	@Override
	public void setActiveTabIndex(int activeTabIndex) {
		this.activeTabIndex = activeTabIndex;
	}

	public boolean isPermissionsChanged() {
		return permissionsChanged;
	}

	public TreeNode<OperationAdaptor>[] getSelectedOperations() {
		return selectedOperations;
	}

	/**
	 * First makes the previous selection selectable again, then locks each newly selected node
	 * whose parent is also selected. A child covered by a checked parent therefore cannot be
	 * toggled on its own.
	 */
	public void setSelectedOperations(TreeNode<OperationAdaptor>[] selectedOperations) {
		if (this.selectedOperations != null) {
			for (TreeNode<OperationAdaptor> selectedNode : this.selectedOperations) {
				selectedNode.setSelectable(true);
			}
		}
		
		this.selectedOperations = selectedOperations;
		
		if (this.selectedOperations != null) {
			for (TreeNode<OperationAdaptor> operationNode : selectedOperations) {
				operationNode.setSelectable(!operationNode.getParent().isSelected());
			}
		}
	}

	public UserGroup getDetailGroup() {
		return detailGroup;
	}

	/**
	 * Returns a sorted copy of the detail group's members, or an empty list when no group is in
	 * detail.
	 */
	public List<User> getDetailGroupOrderedUsers() {
		List<User> groupUsers = Optional.ofNullable(detailGroup).map(UserGroup::getUsers).map(ArrayList::new).orElseGet(ArrayList::new);
		groupUsers.sort(UserComparator.USERNAME);
		return groupUsers;
	}
	
	public void setDetailGroup(UserGroup detailGroup) {
		this.detailGroup = detailGroup;
	}

	public String getGroupCreatorMessageLocation() {
		return NEW_GROUP_MESSAGES_LOCATION;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	@Override
	public String getActiveTabId() {
		return activeTabId;
	}

	@Override
	public void setActiveTabId(String activeTabId) {
		this.activeTabId = activeTabId;
	}

	@Override
	public boolean isNewFormOpen() {
		return newFormOpen;
	}

	public boolean isEditFormOpen() {
		return editFormOpen;
	}

	public PrettyUrlHandler getPrettyUrlHandler() {
		return prettyUrlHandler;
	}

	public void setPrettyUrlHandler(PrettyUrlHandler prettyUrlHandler) {
		this.prettyUrlHandler = prettyUrlHandler;
	}

	public String getOverviewTitleKey() {
		if(editFormOpen) {
			return "tab_edit_group";
		} else {
			return "tab_overview";
		}
	}	
}
