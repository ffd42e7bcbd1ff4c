/*
 * Defines the callbacks that tell an implementation when server-side objects change. The methods
 * that take a pair of lists pass a collection's state before and after a change. The
 * single-argument methods report one object that was added, updated or deleted, and
 * onDataServicesExamplesChanged carries no data. The interface extends Serializable, so every
 * implementation, including ChangeListenerManager's broadcaster, is Serializable by type.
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

import java.io.Serializable;
import java.util.List;

public interface ChangeListener extends Serializable {
	/**
	 * Receives the full old and new job lists rather than a difference, so an implementation has
	 * to compare them itself to find what changed.
	 */
	public void onDataServiceJobsChanged(List<DataServiceJob> oldJobs, List<DataServiceJob> newJobs);

	public void onDataServiceJobsDeleted(List<DataServiceJob> deletedJobs);

	public void onSchedulesChanged(List<Schedule> oldSchedules, List<Schedule> newSchedules);

	public void onEventListenersChanged(List<AbstractEventListener> oldEventListeners,
			List<AbstractEventListener> newEventListeners);

	public void onGroupChanged(UserGroup oldGroup, UserGroup newGroup);

	public void onGroupDeleted(UserGroup deletedGroup);

	public void onUserChanged(User oldUser, User newUser);

	public void onSandboxesChanged(List<Sandbox> oldSandboxes, List<Sandbox> newSandboxes);

	public void onDataServicesExamplesChanged();

	public void onGroupsChanged(List<UserGroup> oldGroups, List<UserGroup> newGroups);

	public void onUsersChanged(List<User> oldUsers, List<User> newUsers);

	public void onEventListenerAdded(AbstractEventListener addedEventListener);

	public void onEventListenerDeleted(AbstractEventListener deletedEventListener);

	public void onEventListenerUpdated(AbstractEventListener updatedEventListener);

	public void onSslConfigurationDeleted(SslConfiguration deletedConfig);

	public void onScheduleUpdated(Schedule schedule);

	public void onDataServiceJobUpdated(DataServiceJob updatedJob);

	public void onSecretManagersChanged(List<SecretManager> oldSecretManagers,
			List<SecretManager> newSecretManagers);

	public void onLibraryRepositoriesChanged(List<LibraryRepository> oldLibraryRepositories,
			List<LibraryRepository> newLibraryRepositories);
	/**
	 * ChangeListenerManager's broadcaster forwards this call, like every other callback here, to
	 * each registered listener. It catches and logs exceptions separately for each listener.
	 */
	public void onLibrariesChanged(List<Library> oldLibraries, List<Library> newLibraries);
}
