/*
 * Gives an empty body to every ChangeListener callback, so a listener type extends this class and
 * overrides only the notifications it needs while the rest do nothing. Because the class is
 * abstract, it is used through subclasses, named or anonymous. Any callback added to
 * ChangeListener needs an empty body here as well, or every concrete subclass that does not
 * implement it stops compiling.
 */
package com.tordarel.server.web.gui.listener;

import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.persistent.DataServiceJob;
import com.tordarel.server.persistent.Library;
import com.tordarel.server.persistent.LibraryRepository;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.Schedule;
import com.tordarel.server.persistent.SecretManager;
import com.tordarel.server.persistent.SslConfiguration;
import com.tordarel.server.persistent.User;
import com.tordarel.server.persistent.UserGroup;

import java.util.List;

public abstract class AbstractChangeListener implements ChangeListener {

	/**
	 * A fixed serialization id, which this class needs because ChangeListener extends Serializable
	 * and every subclass inherits that.
	 */
	private static final long serialVersionUID = 1L;

	@Override
	public void onDataServiceJobsChanged(List<DataServiceJob> oldJobs, List<DataServiceJob> newJobs) {
	}

	@Override
	public void onDataServiceJobsDeleted(List<DataServiceJob> deletedJobs) {
	}

	@Override
	public void onSchedulesChanged(List<Schedule> oldSchedules, List<Schedule> newSchedules) {
	}

	@Override
	public void onEventListenersChanged(List<AbstractEventListener> oldEventListeners,
			List<AbstractEventListener> newEventListeners) {
	}

	@Override
	public void onGroupChanged(UserGroup oldGroup, UserGroup newGroup) {
	}

	@Override
	public void onGroupDeleted(UserGroup deletedGroup) {
	}

	@Override
	public void onUserChanged(User oldUser, User newUser) {
	}

	@Override
	public void onSandboxesChanged(List<Sandbox> oldSandboxes, List<Sandbox> newSandboxes) {
	}

	/**
	 * Takes no arguments, so an override learns only that the examples changed and must fetch any
	 * new state itself.
	 */
	@Override
	public void onDataServicesExamplesChanged() {
	}

	@Override
	public void onGroupsChanged(List<UserGroup> oldGroups, List<UserGroup> newGroups) {
	}

	@Override
	public void onUsersChanged(List<User> oldUsers, List<User> newUsers) {
	}

	@Override
	public void onEventListenerAdded(AbstractEventListener addedEventListener) {
	}

	@Override
	public void onEventListenerDeleted(AbstractEventListener deletedEventListener) {
	}

	@Override
	public void onEventListenerUpdated(AbstractEventListener changedEventListener) {
	}

	@Override
	public void onSslConfigurationDeleted(SslConfiguration sslConfig) {
	}

	@Override
	public void onScheduleUpdated(Schedule changedSchedule) {
	}

	@Override
	public void onDataServiceJobUpdated(DataServiceJob updatedJob) {
	}

	/**
	 * Like every callback here, it ignores its arguments, so a subclass that does not override it
	 * gets no notice of secret manager changes.
	 */
	@Override
	public void onSecretManagersChanged(List<SecretManager> oldSecretManagers, List<SecretManager> newSecretManagers) {

	}

	@Override
	public void onLibraryRepositoriesChanged(List<LibraryRepository> oldLibraryRepositories,
			List<LibraryRepository> newLibraryRepositories) {
	}

	@Override
	public void onLibrariesChanged(List<Library> oldLibraries, List<Library> newLibraries) {
	}

}
