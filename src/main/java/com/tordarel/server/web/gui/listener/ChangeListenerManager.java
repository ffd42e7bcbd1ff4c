/*
 * Keeps the registered ChangeListeners and passes each change notification on to all of them. Code
 * that reports a change calls the matching method on getBroadcaster(). The broadcaster walks the
 * shared listener list in insertion order and calls the same callback, with the same arguments, on
 * each listener. A listener that throws an Exception is logged and skipped, so the remaining
 * listeners are still notified. addListener and removeListener edit the same list that the
 * broadcaster reads on every call.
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
import com.tordarel.server.web.gui.BaseController;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class ChangeListenerManager extends BaseController {

	private static final long serialVersionUID = -4593916809064316447L;

	/**
	 * Shared by all the broadcaster's callbacks; each failing listener produces one error entry
	 * here with its stack trace.
	 */
	final static Logger logger = Logger.getLogger(ChangeListenerManager.class);

	/**
	 * A LinkedList kept in insertion order, which sets the order in which listeners are called. It
	 * must not change while a broadcast is iterating over it, for example when a listener adds or
	 * removes itself inside a callback. If it does, the iteration throws
	 * ConcurrentModificationException outside the per-listener try blocks.
	 */
	protected List<ChangeListener> listeners = new LinkedList<ChangeListener>();

	/**
	 * An anonymous ChangeListener whose methods read the enclosing listeners field on each call
	 * rather than a copy, so listeners added after getBroadcaster() was handed out still receive
	 * later events. Every callback passes its arguments through unchanged, so all listeners see
	 * the same list and object instances.
	 */
	protected ChangeListener broadcaster = new ChangeListener() {

		private static final long serialVersionUID = 1L;

		@Override
		public void onDataServiceJobsChanged(final List<DataServiceJob> oldJobs, final List<DataServiceJob> newJobs) {
			// Example: with listeners A, B and C registered in that order, if B throws, the error
			// is logged and C is still called, and nothing A did is undone.
			for (ChangeListener changeListener : listeners) {
				try {
					changeListener.onDataServiceJobsChanged(oldJobs, newJobs);
				} catch (Exception e) {
					logger.error("Unhandled error in listener.", e);
				}
			}
		}

		@Override
		public void onDataServiceJobsDeleted(List<DataServiceJob> deletedJobs) {
			for (ChangeListener changeListener : listeners) {
				try {
					changeListener.onDataServiceJobsDeleted(deletedJobs);
				} catch (Exception e) {
					logger.error("Unhandled error in listener.", e);
				}
			}
		}

		@Override
		public void onSchedulesChanged(final List<Schedule> oldSchedules, final List<Schedule> newSchedules) {
			for (ChangeListener changeListener : listeners) {
				try {
					changeListener.onSchedulesChanged(oldSchedules, newSchedules);
				} catch (Exception e) {
					logger.error("Unhandled error in listener.", e);
				}
			}
		}

		@Override
		public void onEventListenersChanged(final List<AbstractEventListener> oldEventListeners,
				final List<AbstractEventListener> newEventListeners) {
			for (ChangeListener changeListener : listeners) {
				try {
					changeListener.onEventListenersChanged(oldEventListeners, newEventListeners);
				} catch (Exception e) {
					logger.error("Unhandled error in listener.", e);
				}
			}
		}

		@Override
		public void onGroupChanged(UserGroup oldGroup, UserGroup newGroup) {
			for (ChangeListener changeListener : listeners) {
				try {
					changeListener.onGroupChanged(oldGroup, newGroup);
				} catch (Exception e) {
					logger.error("Unhandled error in listener.", e);
				}
			}
		}

		@Override
		public void onGroupDeleted(UserGroup deletedGroup) {
			for (ChangeListener changeListener : listeners) {
				try {
					changeListener.onGroupDeleted(deletedGroup);
				} catch (Exception e) {
					logger.error("Unhandled error in listener.", e);
				}
			}
		}

		@Override
		public void onUserChanged(User oldUser, User newUser) {
			for (ChangeListener changeListener : listeners) {
				try {
					changeListener.onUserChanged(oldUser, newUser);
				} catch (Exception e) {
					logger.error("Unhandled error in listener.", e);
				}
			}
		}

		@Override
		public void onSandboxesChanged(List<Sandbox> oldSandboxes, List<Sandbox> newSandboxes) {
			for (ChangeListener changeListener : listeners) {
				try {
					changeListener.onSandboxesChanged(oldSandboxes, newSandboxes);
				} catch (Exception e) {
					logger.error("Unhandled error in listener.", e);
				}
			}
		}

		@Override
		public void onDataServicesExamplesChanged() {
			for (ChangeListener changeListener : listeners) {
				try {
					changeListener.onDataServicesExamplesChanged();
				} catch (Exception e) {
					logger.error("Unhandled error in listener.", e);
				}
			}
		}

		@Override
		public void onGroupsChanged(List<UserGroup> oldGroups, final List<UserGroup> newGroups) {
			for (ChangeListener changeListener : listeners) {
				try {
					changeListener.onGroupsChanged(oldGroups, newGroups);
				} catch (Exception e) {
					logger.error("Unhandled error in listener.", e);
				}
			}
		}

		@Override
		public void onUsersChanged(List<User> oldUsers, final List<User> newUsers) {
			for (ChangeListener changeListener : listeners) {
				try {
					changeListener.onUsersChanged(oldUsers, newUsers);
				} catch (Exception e) {
					logger.error("Unhandled error in listener.", e);
				}
			}
		}

		@Override
		public void onEventListenerAdded(AbstractEventListener addedEventListener) {
			for (ChangeListener changeListener : listeners) {
				try {
					changeListener.onEventListenerAdded(addedEventListener);
				} catch (Exception e) {
					logger.error("Unhandled error in listener.", e);
				}
			}
		}

		@Override
		public void onEventListenerDeleted(AbstractEventListener deletedEventListener) {
			for (ChangeListener changeListener : listeners) {
				try {
					changeListener.onEventListenerDeleted(deletedEventListener);
				} catch (Exception e) {
					logger.error("Unhandled error in listener.", e);
				}
			}
		}

		@Override
		public void onEventListenerUpdated(AbstractEventListener updatedEventListener) {
			for (ChangeListener changeListener : listeners) {
				try {
					changeListener.onEventListenerUpdated(updatedEventListener);
				} catch (Exception e) {
					logger.error("Unhandled error in listener.", e);
				}
			}
		}

		@Override
		public void onSslConfigurationDeleted(SslConfiguration deleted) {
			for (ChangeListener changeListener : listeners) {
				try {
					changeListener.onSslConfigurationDeleted(deleted);
				} catch (Exception e) {
					logger.error("Unhandled error in listener.", e);
				}
			}
		}

		@Override
		public void onScheduleUpdated(Schedule schedule) {
			// Uses a stream instead of a loop, but still catches and logs each listener's
			// Exception separately.
			listeners.stream().forEach(listener -> {
				try {
					listener.onScheduleUpdated(schedule);
				} catch (Exception e) {
					logger.error("Unhandled error in listener.", e);
				}
			});
		}

		@Override
		public void onDataServiceJobUpdated(DataServiceJob updatedJob) {
			listeners.stream().forEach(listener -> {
				try {
					listener.onDataServiceJobUpdated(updatedJob);
				} catch (Exception e) {
					logger.error("Unhandled error in listener.", e);
				}
			});
		}

		@Override
		public void onSecretManagersChanged(List<SecretManager> oldSecretManagers,
				List<SecretManager> newSecretManagers) {
			for (ChangeListener changeListener : listeners) {
				try {
					changeListener.onSecretManagersChanged(oldSecretManagers, newSecretManagers);
				} catch (Exception e) {
					// This callback and the two below log under their own messages instead of the
					// shared one, so a log search for the common text misses them.
					logger.error("Unhandled error in secret managers.", e);
				}
			}
		}

		@Override
		public void onLibraryRepositoriesChanged(List<LibraryRepository> oldLibraryRepositories,
				List<LibraryRepository> newLibraryRepositories) {
			for (ChangeListener changeListener : listeners) {
				try {
					changeListener.onLibraryRepositoriesChanged(oldLibraryRepositories, newLibraryRepositories);
				} catch (Exception e) {
					logger.error("Unhandled error in library repositories", e);
				}
			}
		};

		@Override
		public void onLibrariesChanged(List<Library> oldLibraries, List<Library> newLibraries) {
			for (ChangeListener changeListener : listeners) {
				try {
					changeListener.onLibrariesChanged(oldLibraries, newLibraries);
				} catch (Exception e) {
					logger.error("Unhandled error in libraries", e);
				}
			};

		};

	};

	/**
	 * Duplicate registrations are ignored, judged by equals through contains, so registering the
	 * same listener twice here still gives one call per broadcast. The check scans the whole list,
	 * so it takes time linear in the list's size.
	 */
	public void addListener(ChangeListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * Removes the first element equal to the argument; removing a listener that was never
	 * registered does nothing. Calling this from inside a callback falls under the rule on the
	 * listeners field.
	 */
	public void removeListener(ChangeListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Returns this manager's single broadcaster instance, and anyone holding it always reaches the
	 * current listener list.
	 */
	public ChangeListener getBroadcaster() {
		return broadcaster;
	}
}
