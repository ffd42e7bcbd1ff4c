/*
 * Drives the users page. UserDataModel, an inner class, loads the table lazily: for each page it
 * asks the facade for a count and a page of users, using a filter built from filterExpression and
 * an order built from the table's sort field, and then rewrites the URL. Selecting a row or
 * opening /gui/users/<id> sets detailUser. The new, edit and password forms work on editedUser and
 * the shared password fields; each opening action calls closeForms first, so only one form is open
 * at a time. A successful change replaces detailUser with the user the server returns and passes
 * the old and new user to the operation handler.
 */
package com.tordarel.server.web.gui;

import com.tordarel.server.facade.api.listing.UserFilter;
import com.tordarel.server.facade.api.listing.UserOrder;
import com.tordarel.server.persistent.User;
import com.tordarel.server.persistent.UserGroup;
import com.tordarel.server.utils.Utils;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.primefaces.event.SelectEvent;
import org.primefaces.event.UnselectEvent;
import org.primefaces.model.DualListModel;

/**
 * Controller of the users page ({@code usersCtrl}, {@code /gui/users[/id]}): the list of users
 * with a full-text filter, the detail of the selected user and the forms to create a user, edit
 * the user's names, e-mail and groups, set a new password, disable, enable and unlock the user.
 * Everything is done through the server facade with the logged user's session token, so the
 * facade checks the permissions.
 */
public class UsersController extends BaseController implements ActionFilterable, UrlActionHandler, NewFormAware {

	private static final long serialVersionUID = 1L;

	public static final String BEAN_NAME = "usersCtrl";

	/**
	 * Ids of the page areas that receive messages when the new-user form or the detail forms fail.
	 */
	private static final String NEW_USER_MESSAGES_LOCATION = "newUserMessages";
	private static final String USER_MESSAGES_LOCATION = "userMessages";
	private static final String USER_NOT_FOUND_MSG_KEY = "MSG_USER_NOT_FOUND";
	private static final String PASSWORDS_DIFFER_MSG_KEY = "MSG_PASSWORDS_DO_NOT_MATCH";

	/**
	 * Created on first use by getUsersTableModel.
	 */
	private PagedLazyDataModel<User> usersTableModel;

	/** the user shown in detail */
	private transient User detailUser;
	/** copy of the detail user in the edit form, or the new user in the new form */
	private transient User editedUser;
	/** groups of the edited user: available (source) and assigned (target) */
	private transient DualListModel<UserGroup> editedUserGroups = new DualListModel<>();

	/**
	 * These are shared by the new-user form and the password form; clearPasswords empties both
	 * fields.
	 */
	private String newPassword;
	private String newPasswordConfirmation;

	/**
	 * Raw text typed by the user. It is trimmed when the filter is built, and blank text means no
	 * filter.
	 */
	private String filterExpression;
	private int pageSize = DEFAULT_PAGE_SIZE;

	/**
	 * At most one of these flags is true, because each opening action calls closeForms first.
	 */
	private boolean newFormOpen;
	private boolean editFormOpen;
	private boolean passwordFormOpen;

	private transient PrettyUrlHandler prettyUrlHandler = new PrettyUrlHandler();

	/**
	 * Non-static so that it can read the controller's facade, session token, filter text and URL
	 * handler on every load.
	 */
	private class UserDataModel extends PagedLazyDataModel<User> {

		private static final long serialVersionUID = 1L;

		@Override
		public String getRowKey(User user) {
			// The row key is the user id as text; getRowData compares keys in the same form.
			return String.valueOf(user.getId());
		}

		@Override
		public User getRowData(String rowKey) {
			// Only the rows of the page currently loaded are searched, so a key from another page
			// gives null.
			for (User user : getCurrentPage()) {
				if (Objects.equals(rowKey, String.valueOf(user.getId()))) {
					return user;
				}
			}
			return null;
		}

		@Override
		protected int count() {
			// A failing count is reported as a message and treated as 0, so the table shows no
			// rows instead of breaking the page.
			try {
				return serverFacade.findUsersCount(getSessionToken(), createUserFilter());
			} catch (Exception e) {
				messagesBean.addMessage(e);
			}
			return 0;
		}

		@Override
		protected List<User> loadPage(int first, int pageSize, String sortField, boolean sortDescending) {
			try {
				// The filter and order are rebuilt on every load, so the current filter text and
				// sort column always apply.
				Response<List<User>> response = serverFacade.findUsers(getSessionToken(), createUserFilter(), createUserOrder(sortField, sortDescending), first, pageSize);
				if (!response.isOk()) {
					messagesBean.addMessages(response);
					return Collections.emptyList();
				}
				// The URL is updated only after a successful load: first the sort from the data
				// table, then the filter, then changeUrl applies both.
				prettyUrlHandler.changeUrlBySort(requestScopeController.getDataTable());
				prettyUrlHandler.changeUrlByFilter();
				prettyUrlHandler.changeUrl();
				return response.getBean();
			} catch (Exception e) {
				messagesBean.addMessage(e);
			}
			return Collections.emptyList();
		}
	}

	@Resource
	public void setLoginController(LoginController loginController) {
		this.loginController = loginController;
	}

	private UserFilter createUserFilter() {
		UserFilter filter = new UserFilter();
		filter.setEnabledOnly(false); // disabled users are listed too: the page enables them
		// A blank or whitespace-only expression adds no filter; for example "  ann " is sent as
		// "ann".
		if (filterExpression != null && !filterExpression.trim().isEmpty()) {
			filter.setFilterExpression(filterExpression.trim());
		}
		return filter;
	}

	/**
	 * The sort field of the table is the name of a {@link UserOrder.OrderBy} constant; the users
	 * are sorted by user name when there is none.
	 */
	private UserOrder createUserOrder(String sortField, boolean sortDescending) {
		// Username is the default. The loop looks for a constant whose name equals the sort field;
		// for example an unknown field "foo" keeps username, with the direction still taken from
		// sortDescending.
		UserOrder.OrderBy orderBy = UserOrder.OrderBy.username;
		if (sortField != null) {
			for (UserOrder.OrderBy candidate : UserOrder.OrderBy.values()) {
				if (candidate.name().equals(sortField)) {
					orderBy = candidate;
				}
			}
		}
		return new UserOrder(orderBy, sortDescending);
	}

	/**
	 * The same model instance is returned on every later call.
	 */
	public PagedLazyDataModel<User> getUsersTableModel() {
		if (usersTableModel == null) {
			usersTableModel = new UserDataModel();
		}
		return usersTableModel;
	}

	// ---------------------------------------------------------------- section and URL

	@Override
	public void onSectionActivated() {
		// A new visit starts from a clean page: no form, no detail, no filter and no id in the
		// URL.
		closeForms();
		detailUser = null;
		filterExpression = null;
		prettyUrlHandler.setId(null);
	}

	/**
	 * The id in the URL ({@code /gui/users/<id>}) opens the detail of that user.
	 */
	@Override
	public void actionUrl() {
		prettyUrlHandler.clearUnusedParams();
		// The detail opens only when the URL carried an id.
		if (prettyUrlHandler.getId() != null) {
			actionDetailUrl();
		}
	}

	@Override
	public void actionDetailUrl() {
		Object id = prettyUrlHandler.getId();
		if (id == null) {
			return;
		}
		try {
			// The id is parsed as a long. For example "abc" throws and gives the not-found message
			// with the current detail left as it is, while an unknown number such as 999 gives the
			// message and closes the detail.
			User user = findUserById(Long.parseLong(id.toString()));
			if (user == null) {
				messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.error, USER_NOT_FOUND_MSG_KEY));
				actionCloseDetail();
			} else {
				showDetail(user);
			}
		} catch (NumberFormatException e) {
			messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.error, USER_NOT_FOUND_MSG_KEY));
		}
	}

	private User findUserById(long id) {
		UserFilter all = new UserFilter();
		all.setEnabledOnly(false);
		// Loads enabled and disabled users in one page of Integer.MAX_VALUE rows, sorted by user
		// name, and scans them for the id.
		for (User user : serverFacade.findUsers(getSessionToken(), all, createUserOrder(null, false), 0, Integer.MAX_VALUE).getBean()) {
			if (user.getId() == id) {
				return user;
			}
		}
		return null;
	}

	public PrettyUrlHandler getPrettyUrlHandler() {
		return prettyUrlHandler;
	}

	// ---------------------------------------------------------------- filter

	@Override
	public String actionFilter() {
		// Filtering closes the detail, since the selected user may drop out of the filtered list;
		// the URL then takes the new filter.
		actionCloseDetail();
		prettyUrlHandler.changeUrlByFilter();
		return null;
	}

	public String actionResetFilter() {
		// The text is cleared first so that actionFilter builds the URL with no filter.
		filterExpression = null;
		return actionFilter();
	}

	public String getFilterExpression() {
		return filterExpression;
	}

	public void setFilterExpression(String filterExpression) {
		this.filterExpression = filterExpression;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	// ---------------------------------------------------------------- detail

	public void rowSelectListener(SelectEvent<User> event) {
		// showDetail must run first, because the id for the URL is read from detailUser.
		showDetail(event.getObject());
		prettyUrlHandler.setId(detailUser.getId());
		prettyUrlHandler.changeUrlBySort(requestScopeController.getDataTable());
		prettyUrlHandler.changeUrl();
	}

	public void rowUnselectListener(UnselectEvent<User> event) {
		actionCloseDetail();
	}

	private void showDetail(User user) {
		// Closing the forms keeps a form opened for the previous user from staying open on the new
		// one.
		closeForms();
		detailUser = user;
	}

	@Override
	public void actionCloseDetail() {
		closeForms();
		detailUser = null;
		prettyUrlHandler.setId(null);
		prettyUrlHandler.changeUrl();
		if (requestScopeController.getDataTable() != null) { // no table yet when the URL's user is not found
			clearDataTableSelection();
		}
	}

	public User getDetailUser() {
		return detailUser;
	}

	public boolean isDetailOpen() {
		// The detail counts as open exactly when a detail user is set.
		return detailUser != null;
	}

	/**
	 * Users of other domains (LDAP, SAML) are managed there; only their groups are edited here.
	 */
	public boolean isInternalUser(User user) {
		// Only users whose domain equals the configured security.default_domain count as internal;
		// a null user or missing configuration properties give false.
		return user != null && serverFacade.getConfigProperties() != null
				&& Objects.equals(user.getDomain(), serverFacade.getConfigProperties().get("security.default_domain"));
	}

	// ---------------------------------------------------------------- new user

	@Override
	public void actionDisplayNewForm() {
		closeForms();
		newFormOpen = true;
		editedUser = new User();
		Object defaultDomain = serverFacade.getConfigProperties().get("security.default_domain");
		// The new user is placed in the default domain, or in no domain when that property is
		// missing.
		editedUser.setDomain(defaultDomain != null ? defaultDomain.toString() : null);
		// No groups are assigned at first, because initGroupsModel treats a missing group list as
		// empty.
		initGroupsModel(editedUser);
	}

	@Override
	public void actionCloseNewForm() {
		// Only the new-form state is reset here; opening the new form has already closed the other
		// forms.
		newFormOpen = false;
		editedUser = null;
		clearPasswords();
	}

	@Override
	public boolean isNewFormOpen() {
		return newFormOpen;
	}

	public String actionCreateUser() {
		// Nothing reaches the server unless both password fields are set and equal.
		if (!passwordsMatch()) {
			messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.error, PASSWORDS_DIFFER_MSG_KEY));
			messagesBean.setMessageLocation(NEW_USER_MESSAGES_LOCATION);
			return null;
		}
		// The groups the user moved to the target side of the picklist replace the user's groups
		// before the user is sent.
		editedUser.setStandardGroups(new ArrayList<>(editedUserGroups.getTarget()));
		// The password goes to the facade separately from the user object, together with the
		// client address.
		Response<User> response = serverFacade.createUser(getSessionToken(), editedUser, newPassword, getClientInfo());
		messagesBean.addMessages(response);
		if (!response.isOk()) {
			messagesBean.setMessageLocation(NEW_USER_MESSAGES_LOCATION);
			return null;
		}
		User created = response.getBean();
		// the listeners compare the groups of the user before and after: before, it was in none
		notifyUserChanged(new User(), created);
		// After creation the page switches from the new form to the created user's detail and puts
		// its id in the URL.
		actionCloseNewForm();
		showDetail(created);
		prettyUrlHandler.setId(created.getId());
		prettyUrlHandler.changeUrl();
		return null;
	}

	// ---------------------------------------------------------------- edit user

	public String actionEditUser() {
		if (detailUser == null) {
			return null;
		}
		closeForms();
		editFormOpen = true;
		editedUser = detailUser.createCopy();
		initGroupsModel(editedUser);
		return null;
	}

	public String actionUpdateUser() {
		// The picklist is the source of the group list, so group changes take effect only on
		// update.
		editedUser.setStandardGroups(new ArrayList<>(editedUserGroups.getTarget()));
		Response<User> response = serverFacade.updateUser(getSessionToken(), editedUser);
		messagesBean.addMessages(response);
		if (!response.isOk()) {
			messagesBean.setMessageLocation(USER_MESSAGES_LOCATION);
			return null;
		}
		// The previous detail user is kept so the handler receives both the old and the new state.
		User old = detailUser;
		detailUser = response.getBean();
		notifyUserChanged(old, detailUser);
		closeForms();
		return null;
	}

	public String actionCancelEdit() {
		closeForms();
		return null;
	}

	public boolean isEditFormOpen() {
		return editFormOpen;
	}

	public User getEditedUser() {
		return editedUser;
	}

	public DualListModel<UserGroup> getEditedUserGroups() {
		return editedUserGroups;
	}

	public void setEditedUserGroups(DualListModel<UserGroup> editedUserGroups) {
		this.editedUserGroups = editedUserGroups;
	}

	/**
	 * Assigned groups go to the target list, the other groups the logged user may see to the
	 * source list. Groups managed automatically (LDAP) are not offered.
	 */
	private void initGroupsModel(User user) {
		// A copy is taken so that moving groups in the picklist does not change the user's own
		// list before saving.
		List<UserGroup> assigned = user.getStandardGroups() != null ? new ArrayList<>(user.getStandardGroups()) : new ArrayList<>();
		List<UserGroup> available = new ArrayList<>();
		List<UserGroup> groups = serverFacade.getUserGroupsList(getSessionToken());
		if (groups != null) {
			for (UserGroup group : groups) {
				// Groups already assigned are left out of the source side, so no group appears in
				// both lists; assigned auto-managed groups stay in the target list.
				if (!group.isAutoManaged() && !assigned.contains(group)) {
					available.add(group);
				}
			}
		}
		// A new model replaces any earlier one, so picks left over from a previous form are lost.
		editedUserGroups = new DualListModel<>(available, assigned);
	}

	// ---------------------------------------------------------------- password

	public String actionDisplayPasswordForm() {
		closeForms();
		passwordFormOpen = true;
		return null;
	}

	/**
	 * Sets a new password of the detail user; an administrator does not give the old one.
	 */
	public String actionChangePassword() {
		if (detailUser == null) {
			return null;
		}
		if (!passwordsMatch()) {
			messagesBean.addMessage(Message.createKeyMsg(Response.MessageType.error, PASSWORDS_DIFFER_MSG_KEY));
			messagesBean.setMessageLocation(USER_MESSAGES_LOCATION);
			return null;
		}
		// The old password is passed as null, and the detail user object is kept as it is after
		// the change.
		Response<User> response = serverFacade.updateUserPassword(getSessionToken(), detailUser.getId(), null, newPassword, getClientInfo());
		messagesBean.addMessages(response);
		if (response.isOk()) {
			closeForms();
		} else {
			messagesBean.setMessageLocation(USER_MESSAGES_LOCATION);
		}
		return null;
	}

	public boolean isPasswordFormOpen() {
		return passwordFormOpen;
	}

	private boolean passwordsMatch() {
		// A null new password never matches; for example "x" and "x" match, while "x" and "X" do
		// not.
		return newPassword != null && newPassword.equals(newPasswordConfirmation);
	}

	private void clearPasswords() {
		newPassword = null;
		newPasswordConfirmation = null;
	}

	public String getNewPassword() {
		return newPassword;
	}

	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}

	public String getNewPasswordConfirmation() {
		return newPasswordConfirmation;
	}

	public void setNewPasswordConfirmation(String newPasswordConfirmation) {
		this.newPasswordConfirmation = newPasswordConfirmation;
	}

	// ---------------------------------------------------------------- state

	public String actionDisableUser() {
		// Each state action sends the current detail user to the facade and then lets applyState
		// handle the reply.
		return applyState(serverFacade.disableUser(getSessionToken(), detailUser));
	}

	public String actionEnableUser() {
		return applyState(serverFacade.enableUser(getSessionToken(), detailUser));
	}

	public String actionUnlockUser() {
		return applyState(serverFacade.unlockUser(getSessionToken(), detailUser));
	}

	private String applyState(Response<User> response) {
		messagesBean.addMessages(response);
		// Messages are shown in every case, but the detail is replaced only on success with a
		// returned user; otherwise it stays as it was.
		if (response.isOk() && response.getBean() != null) {
			User old = detailUser;
			detailUser = response.getBean();
			notifyUserChanged(old, detailUser);
		}
		return null;
	}

	// ---------------------------------------------------------------- helpers

	private void closeForms() {
		newFormOpen = false;
		editFormOpen = false;
		passwordFormOpen = false;
		editedUser = null;
		clearPasswords();
	}

	/**
	 * With no operation handler set, changes are not reported to anyone.
	 */
	private void notifyUserChanged(User oldUser, User newUser) {
		if (getOperationHandler() != null) {
			getOperationHandler().onUserChanged(oldUser, newUser);
		}
	}

	private static String getClientInfo() {
		HttpServletRequest request = GuiUtils.getRequest();
		// Outside a request there is no request to read, so the client info is null.
		return request != null ? Utils.getClientAddress(request) : null;
	}

}
