/*
 * Builds an export of the selected kinds of configuration objects from the DAOs, and can narrow
 * that export to one sandbox. It also merges an imported configuration back in, kind by kind. On
 * import, each kind first resolves owners, groups and sandboxes by name or code through the DAOs.
 * Then merge keys the stored objects, records each addition or change, and writes it unless the
 * run is a dry run. The kinds run in a fixed order: groups come before users, which look groups up
 * by code, and sandboxes come before the job configs, schedules, listeners and data services that
 * look sandboxes up by code. A failing item is recorded and marks the current transaction
 * rollback-only, so the loop goes on but none of the import's writes is kept.
 */
package com.tordarel.server.dao;

import com.tordarel.server.facade.api.listing.JobConfigFilter;
import com.tordarel.server.facade.api.listing.ServerTempSpaceFilter;
import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.persistent.AbstractJobEventListener;
import com.tordarel.server.persistent.Dashboard;
import com.tordarel.server.persistent.DataServiceJob;
import com.tordarel.server.persistent.DataSet;
import com.tordarel.server.persistent.DataSetXml;
import com.tordarel.server.persistent.IdentitySupport;
import com.tordarel.server.persistent.JobConfig;
import com.tordarel.server.persistent.LibraryRepository;
import com.tordarel.server.persistent.Monitor;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.SandboxPermission;
import com.tordarel.server.persistent.Schedule;
import com.tordarel.server.persistent.SecretManager;
import com.tordarel.server.persistent.SecretManagerPermission;
import com.tordarel.server.persistent.ServerTempSpace;
import com.tordarel.server.persistent.User;
import com.tordarel.server.persistent.UserGroup;
import com.tordarel.server.persistent.jaxb.CloverServerConfiguration;
import com.tordarel.server.persistent.jaxb.ConfigurationExportOptions;
import com.tordarel.server.persistent.jaxb.ConfigurationImportOptions;
import com.tordarel.server.persistent.jaxb.ConfigurationImportRecord;
import com.tordarel.server.persistent.jaxb.ConfigurationImportRecord.ConfigurationUpdate;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.transaction.interceptor.TransactionAspectSupport;

/**
 * Reads the server configuration for export and merges an imported one into the database, kind by
 * kind as the options select. Imported objects are matched with the stored ones by their natural
 * keys (user name, group code, sandbox code, schedule description, listener name, data service
 * sandbox and job file, ...); unmatched ones are added, matched ones that differ are updated
 * (unless only new objects are wanted). A dry run records the changes without writing them.
 * References by name (owners, sandboxes) are resolved against the database. Schedules, event
 * listeners and data services that come without a health configuration get the default one.
 */
public class ServerConfigurationImportExportDelegate {

	/**
	 * Each DAO reads and writes its own kind. The user, user group and sandbox DAOs also resolve
	 * names and codes for the other kinds on import.
	 */
	private UserDao userDao;
	private UserGroupDao userGroupDao;
	private SandboxDao sandboxDao;
	private LibraryRepositoryDao libraryRepositoryDao;
	private GraphConfigDao graphConfigDao;
	private ScheduleDao scheduleDao;
	private EventListenerDao eventListenerDao;
	private DataServiceJobDao dataServiceJobDao;
	private DataSetDao dataSetDao;
	private ServerTempSpaceDao serverTempSpaceDao;
	private SecretManagerDao secretManagerDao;
	private DashboardDao dashboardDao;

	@Resource
	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	@Resource
	public void setUserGroupDao(UserGroupDao userGroupDao) {
		this.userGroupDao = userGroupDao;
	}

	@Resource
	public void setSandboxDao(SandboxDao sandboxDao) {
		this.sandboxDao = sandboxDao;
	}

	@Resource
	public void setLibraryRepositoryDao(LibraryRepositoryDao libraryRepositoryDao) {
		this.libraryRepositoryDao = libraryRepositoryDao;
	}

	@Resource
	public void setGraphConfigDao(GraphConfigDao graphConfigDao) {
		this.graphConfigDao = graphConfigDao;
	}

	@Resource
	public void setScheduleDao(ScheduleDao scheduleDao) {
		this.scheduleDao = scheduleDao;
	}

	@Resource
	public void setEventListenerDao(EventListenerDao eventListenerDao) {
		this.eventListenerDao = eventListenerDao;
	}

	@Resource
	public void setDataServiceJobDao(DataServiceJobDao dataServiceJobDao) {
		this.dataServiceJobDao = dataServiceJobDao;
	}

	@Resource
	public void setDataSetDao(DataSetDao dataSetDao) {
		this.dataSetDao = dataSetDao;
	}

	@Resource
	public void setServerTempSpaceDao(ServerTempSpaceDao serverTempSpaceDao) {
		this.serverTempSpaceDao = serverTempSpaceDao;
	}

	@Resource
	public void setSecretManagerDao(SecretManagerDao secretManagerDao) {
		this.secretManagerDao = secretManagerDao;
	}

	@Resource
	public void setDashboardDao(DashboardDao dashboardDao) {
		this.dashboardDao = dashboardDao;
	}

	/**
	 * @return the configuration objects of the kinds the options select
	 */
	public CloverServerConfiguration getServerConfiguration(ConfigurationExportOptions options) {
		// Kinds the options do not select keep whatever lists a new configuration starts with.
		CloverServerConfiguration configuration = new CloverServerConfiguration();
		// isSet treats a null option like false.
		if (isSet(options.isExportUsers())) {
			configuration.setUsersList(userDao.findUsers(null, null, -1, -1));
		}
		if (isSet(options.isExportUserGroups())) {
			configuration.setUserGroupsList(userGroupDao.getUserGroups());
		}
		// Sandboxes and libraries share one list, and each sandbox goes in only if its own kind is
		// selected. Exporting libraries alone gives only the library sandboxes.
		if (isSet(options.isExportSandboxes()) || isSet(options.isExportLibraries())) {
			List<Sandbox> sandboxes = new ArrayList<>();
			for (Sandbox sandbox : sandboxDao.getSandboxes()) {
				if (sandbox.isLibrary() ? isSet(options.isExportLibraries()) : isSet(options.isExportSandboxes())) {
					sandboxes.add(sandbox);
				}
			}
			configuration.setSandboxesList(sandboxes);
		}
		if (isSet(options.isExportLibraryRepositories())) {
			configuration.setLibraryRepositoriesList(libraryRepositoryDao.findAll());
		}
		if (isSet(options.isExportJobConfigs())) {
			configuration.setJobConfigsList(graphConfigDao.findJobConfigProperties(new JobConfigFilter()));
		}
		if (isSet(options.isExportSchedules())) {
			// A null filter and a null order list every schedule, without paging.
			configuration.setSchedulesList(scheduleDao.findScheduleList(null, null));
		}
		if (isSet(options.isExportEventListeners())) {
			configuration.setEventListenersList(eventListenerDao.findEventListeners(null, null, -1, -1));
		}
		if (isSet(options.isExportDataServices())) {
			configuration.setDataServicesList(dataServiceJobDao.findDataServiceJobs(null, null, -1, -1));
		}
		if (isSet(options.isExportDataSets())) {
			// Data sets are exported as DataSetXml objects built from each stored data set.
			configuration.setDataSetsList(dataSetDao.findDataSets(null, null, -1, -1).stream().map(DataSetXml::new).collect(Collectors.toList()));
		}
		if (isSet(options.isExportTempSpaces())) {
			configuration.setTempSpacesList(serverTempSpaceDao.findByFilter(new ServerTempSpaceFilter()));
		}
		if (isSet(options.isExportSecretManagers())) {
			configuration.setSecretManagersList(secretManagerDao.findSecretManagers(null, null, -1, -1));
		}
		if (isSet(options.isExportOperationsDashboards())) {
			configuration.setOperationsDashboardsList(dashboardDao.findAll());
		}
		// Runs after all lists are filled, so only the five sandbox-bound lists are narrowed;
		// users, groups and other kinds stay whole.
		if (options.isExportOfParticularSandbox()) {
			keepSandbox(configuration, options.getSandboxCode());
		}
		return configuration;
	}

	/**
	 * Scopes an export to one sandbox: the sandbox itself and the job configs, schedules, event
	 * listeners and data services that belong to it (by their own sandbox, else by their task's).
	 */
	private static void keepSandbox(CloverServerConfiguration configuration, String sandboxCode) {
		// keep matches codes with equals, so an item whose code is null is dropped.
		configuration.setSandboxesList(keep(configuration.getSandboxesList(), s -> s.getCode(), sandboxCode));
		configuration.setJobConfigsList(keep(configuration.getJobConfigsList(), c -> c.getSandboxCode(), sandboxCode));
		// A schedule has no sandbox of its own, so it is kept by its task's sandbox. A task that
		// is not SandboxRelated gives null and is dropped.
		configuration.setSchedulesList(keep(configuration.getSchedulesList(), s -> sandboxCodeOf(s.getTask()), sandboxCode));
		configuration.setEventListenersList(keep(configuration.getEventListenersList(),
				l -> l instanceof com.tordarel.server.persistent.SandboxRelated ? sandboxCodeOf(l) : sandboxCodeOf(l.getTask()), sandboxCode));
		configuration.setDataServicesList(keep(configuration.getDataServicesList(), j -> j.getSandboxCode(), sandboxCode));
	}

	private static <T> List<T> keep(List<T> items, Function<T, String> sandboxCodeOf, String sandboxCode) {
		// The order of the kept items is the same as the input order.
		return items.stream().filter(item -> sandboxCode.equals(sandboxCodeOf.apply(item))).collect(Collectors.toList());
	}

	private static String sandboxCodeOf(Object item) {
		// Gives null for an item that is not SandboxRelated, null included.
		return item instanceof com.tordarel.server.persistent.SandboxRelated ? ((com.tordarel.server.persistent.SandboxRelated) item).getSandboxCode() : null;
	}

	/**
	 * Merges the configuration into the database as the options select and records what changed
	 * (or would change, in a dry run) in the record.
	 * @return the record
	 */
	public ConfigurationImportRecord mergeServerConfiguration(CloverServerConfiguration configuration, ConfigurationImportOptions options,
			ConfigurationImportRecord record) {
		// Groups are merged first, so the users and permissions below can find new groups by code.
		if (options.isImportUserGroups()) {
			for (UserGroup group : configuration.getUserGroupsList()) {
				group.applyPermissionsAssigned();
			}
			merge(configuration.getUserGroupsList(), UserGroup::getCode, userGroupDao.getUserGroups(), record.getUserGroups(), options, record,
					UserGroup::setId, userGroupDao::create, userGroupDao::update);
		}
		if (options.isImportUsers()) {
			for (User user : configuration.getUsersList()) {
				List<UserGroup> groups = new ArrayList<>();
				// The user's standard groups are replaced by the groups found for its codes;
				// unknown codes are skipped. For example, codes [a, unknown] give one group.
				for (String code : user.getStandardGroupCodes()) {
					UserGroup group = userGroupDao.findByCode(code);
					if (group != null) {
						groups.add(group);
					}
				}
				user.setStandardGroups(groups);
			}
			merge(configuration.getUsersList(), User::getUsername, userDao.findUsers(null, null, -1, -1), record.getUsers(), options, record,
					User::setId, userDao::create, userDao::update);
		}
		if (options.isImportSandboxes() || options.isImportLibraries()) {
			// Uses the same rule as the export: each sandbox is imported only if its own kind,
			// library or not, is selected.
			List<Sandbox> incoming = configuration.getSandboxesList().stream()
					.filter(s -> s.isLibrary() ? options.isImportLibraries() : options.isImportSandboxes()).collect(Collectors.toList());
			for (Sandbox sandbox : incoming) {
				// Gives a null owner when the username is null or no such user is stored.
				sandbox.setOwner(findUser(sandbox.getOwnerUsername()));
				// permissions read from XML name their group by code and have no sandbox yet
				for (SandboxPermission permission : sandbox.getPermissions()) {
					UserGroup group = userGroupDao.findByCode(permission.getUserGroupCode());
					// A permission naming an unknown group code gets a null group id.
					permission.setUserGroupId(group == null ? null : group.getId());
					permission.setSandbox(sandbox);
				}
			}
			merge(incoming, Sandbox::getCode, sandboxDao.getSandboxes(), record.getSandboxes(), options, record,
					Sandbox::setId, sandboxDao::create, sandboxDao::update);
		}
		if (options.isImportLibraryRepositories()) {
			merge(configuration.getLibraryRepositoriesList(), LibraryRepository::getName, libraryRepositoryDao.findAll(), record.getLibraryRepositories(),
					options, record, LibraryRepository::setId, libraryRepositoryDao::create, libraryRepositoryDao::update);
		}
		if (options.isImportJobConfigs()) {
			for (JobConfig config : configuration.getJobConfigsList()) {
				// A code with no stored sandbox leaves the config's sandbox null.
				config.setSandbox(sandboxDao.findByCode(config.getSandboxCode()));
			}
			// The key joins sandbox code, job file and property key with colons. For example, s1,
			// a.grf and k give "s1:a.grf:k", and a null part turns into the text "null".
			merge(configuration.getJobConfigsList(), c -> c.getSandboxCode() + ":" + c.getJobFile() + ":" + c.getPropertyKey(),
					graphConfigDao.findJobConfigProperties(new JobConfigFilter()), record.getJobConfigs(), options, record,
					JobConfig::setId, graphConfigDao::create, graphConfigDao::update);
		}
		if (options.isImportSchedules()) {
			for (Schedule schedule : configuration.getSchedulesList()) {
				// Resolves owner and task sandbox and adds the default health configuration before
				// merge compares items, so both the comparison and the write see the resolved
				// state.
				schedule.setOwner(findUser(schedule.getOwnerUsername()));
				resolveTaskSandbox(schedule.getTask());
				HealthConfigurationCreator.create(schedule);
			}
			// Wraps the checked exception, which a UnaryOperator cannot throw. The
			// IllegalStateException is then caught in merge like any other failure. Passing true
			// writes the imported health fields instead of keeping the stored ones.
			UnaryOperator<Schedule> update = s -> {
				try {
					return scheduleDao.update(s, true);
				} catch (EntityAlreadyDeletedException e) {
					throw new IllegalStateException(e.getMessage(), e);
				}
			};
			// a new schedule is updated once stored, which sets its trigger up (as the schedule manager does)
			merge(configuration.getSchedulesList(), Schedule::getDescription, scheduleDao.findScheduleList(null, null), record.getSchedules(), options,
					record, Schedule::setId, s -> update.apply(scheduleDao.create(s)), update);
		}
		if (options.isImportEventListeners()) {
			for (AbstractEventListener listener : configuration.getEventListenersList()) {
				listener.setOwner(findUser(listener.getOwnerUsername()));
				// Only job listeners carry their own sandbox; other listeners are resolved only
				// through their task.
				if (listener instanceof AbstractJobEventListener) {
					AbstractJobEventListener jobListener = (AbstractJobEventListener) listener;
					jobListener.setSandbox(sandboxDao.findByCode(jobListener.getSandboxCode()));
				}
				resolveTaskSandbox(listener.getTask());
				HealthConfigurationCreator.create(listener);
			}
			merge(configuration.getEventListenersList(), AbstractEventListener::getName, eventListenerDao.findEventListeners(null, null, -1, -1),
					record.getEventListeners(), options, record, AbstractEventListener::setId, eventListenerDao::create, eventListenerDao::update);
		}
		if (options.isImportDataServices()) {
			for (DataServiceJob job : configuration.getDataServicesList()) {
				job.setOwner(findUser(job.getOwnerUsername()));
				job.setSandbox(sandboxDao.findByCode(job.getSandboxCode()));
				HealthConfigurationCreator.create(job);
			}
			// The key is sandbox code and job file, so a data service is matched even when it is
			// stored under another owner.
			merge(configuration.getDataServicesList(), j -> j.getSandboxCode() + ":" + j.getJobFile(),
					dataServiceJobDao.findDataServiceJobs(null, null, -1, -1), record.getDataServices(), options, record,
					DataServiceJob::setId, dataServiceJobDao::create, dataServiceJobDao::update);
		}
		if (options.isImportDataSets()) {
			importDataSets(configuration.getDataSetsList(), options, record);
		}
		if (options.isImportTempSpaces()) {
			merge(configuration.getTempSpacesList(), t -> t.getNodeId() + ":" + t.getPath(), serverTempSpaceDao.findByFilter(new ServerTempSpaceFilter()),
					record.getTempSpaces(), options, record, (t, id) -> t.setId(id == 0L ? null : id), serverTempSpaceDao::create, serverTempSpaceDao::update);
		}
		if (options.isImportSecretManagers()) {
			for (SecretManager manager : configuration.getSecretManagersList()) {
				manager.setOwner(findUser(manager.getOwnerUsername()));
				// properties and permissions read from XML have no manager yet; permissions name their group by code
				manager.getProperties().forEach(property -> property.setSecretManager(manager));
				// A null code list adds no permission. Unknown group codes are skipped, and each
				// found group is appended to the manager's permission list.
				if (manager.getPermissionsCodes() != null) {
					manager.getPermissionsCodes().stream().map(userGroupDao::findByCode).filter(Objects::nonNull)
							.forEach(group -> manager.getPermissions().add(new SecretManagerPermission(group, manager)));
				}
			}
			merge(configuration.getSecretManagersList(), SecretManager::getName, secretManagerDao.findSecretManagers(null, null, -1, -1),
					record.getSecretManagers(), options, record, SecretManager::setId, secretManagerDao::create, secretManagerDao::update);
		}
		if (options.isImportOperationsDashboards()) {
			importDashboards(configuration.getOperationsDashboardsList(), options, record);
		}
		return record;
	}

	private static boolean isSet(Boolean option) {
		// Treats a null option like false.
		return Boolean.TRUE.equals(option);
	}

	private User findUser(String username) {
		// A null username skips the lookup and gives no owner.
		return username == null ? null : userDao.findUserByUsername(username);
	}

	private void resolveTaskSandbox(com.tordarel.server.persistent.Task task) {
		// Sets the sandbox only for a SandboxRelated task whose code names a stored sandbox, and
		// only for the three task types handled below. Any other task is left as it is.
		if (task instanceof com.tordarel.server.persistent.SandboxRelated) {
			com.tordarel.server.persistent.SandboxRelated related = (com.tordarel.server.persistent.SandboxRelated) task;
			Sandbox sandbox = related.getSandboxCode() == null ? null : sandboxDao.findByCode(related.getSandboxCode());
			if (sandbox != null && task instanceof com.tordarel.server.persistent.TaskExecute) {
				((com.tordarel.server.persistent.TaskExecute) task).setSandbox(sandbox);
			} else if (sandbox != null && task instanceof com.tordarel.server.persistent.TaskKillJob) {
				((com.tordarel.server.persistent.TaskKillJob) task).setSandbox(sandbox);
			} else if (sandbox != null && task instanceof com.tordarel.server.persistent.TaskExecuteGroovyCode) {
				((com.tordarel.server.persistent.TaskExecuteGroovyCode) task).setSandbox(sandbox);
			}
		}
	}

	/**
	 * Matches the incoming objects with the stored ones by key; adds the unmatched and updates the
	 * changed ones, recording every change. A failure of one object is recorded as an error message
	 * for it and the import is rolled back as a whole (see {@link #failed}).
	 */
	private <T extends IdentitySupport.IdentityTestSupport & Serializable> void merge(List<T> incoming, Function<T, Object> key, List<T> stored,
			List<ConfigurationUpdate<T>> updates, ConfigurationImportOptions options, ConfigurationImportRecord record, BiConsumer<T, Long> setId,
			UnaryOperator<T> create, UnaryOperator<T> update) {
		// If two stored items share a key, the later one is the one matched.
		Map<Object, T> storedByKey = new HashMap<>();
		for (T item : stored) {
			storedByKey.put(key.apply(item), item);
		}
		for (T item : incoming) {
			// Incoming items are not keyed, so two incoming items with the same key are each
			// handled on their own.
			T existing = storedByKey.get(key.apply(item));
			try {
				// An unmatched item is recorded as added, and then, outside a dry run, created
				// with id 0.
				if (existing == null) {
					updates.add(ConfigurationUpdate.createAdded(item));
					if (!options.isDryRun()) {
						setId.accept(item, 0L);
						create.apply(item);
					}
				} else if (!existing.isIdentic(item) && !options.isNewOnly()) {
					// a copy: the update writes the new state into the stored (managed) entity
					updates.add(ConfigurationUpdate.createUpdated(copyOf(existing), item));
					if (!options.isDryRun()) {
						// Gives the incoming item the stored id, so the update writes over the
						// matched row.
						setId.accept(item, idOf(existing));
						update.apply(item);
					}
				}
			} catch (RuntimeException e) {
				failed(record, "Cannot import " + key.apply(item) + ": " + e.getMessage(), e, item);
			}
		}
	}

	/**
	 * Records the failure of one item and rolls the import's transaction (the persistence
	 * service's) back: the failed DAO call has already marked it for rollback, and a rollback the
	 * import asks for itself ends without UnexpectedRollbackException, so the record with this
	 * message reaches the caller.
	 */
	private static void failed(ConfigurationImportRecord record, String text, RuntimeException e, Serializable item) {
		// Needs a transaction driven by Spring's transaction interceptor, because
		// currentTransactionStatus throws NoTransactionException when there is none.
		TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
		// Attaches the failure message to the item, so the record shows which object failed.
		record.addImportMessage(Message.createTextMsg(Response.MessageType.error, text, e), item);
	}

	@SuppressWarnings("unchecked")
	private static <T> T copyOf(T entity) {
		try {
			// Calls a public no-argument createCopy by reflection. An entity without one raises an
			// IllegalStateException, which merge records like any other failure.
			return (T) entity.getClass().getMethod("createCopy").invoke(entity);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Entity without copy: " + entity, e);
		}
	}

	private static long idOf(Object entity) {
		try {
			// Reads the id through a public getId and widens any Number to long.
			Object id = entity.getClass().getMethod("getId").invoke(entity);
			return ((Number) id).longValue();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Entity without id: " + entity, e);
		}
	}

	private void importDataSets(List<DataSetXml> incoming, ConfigurationImportOptions options, ConfigurationImportRecord record) {
		// Stored data sets are keyed by code, and the comparison is done in DataSetXml form.
		Map<String, DataSet> stored = new HashMap<>();
		for (DataSet dataSet : dataSetDao.findDataSets(null, null, -1, -1)) {
			stored.put(dataSet.getCode(), dataSet);
		}
		for (DataSetXml xml : incoming) {
			DataSet existing = stored.get(xml.getCode());
			DataSetXml existingXml = existing == null ? null : new DataSetXml(existing);
			// Skips an unchanged data set, and skips every existing one when newOnly is set.
			if (existing != null && (existingXml.isIdentic(xml) || options.isNewOnly())) {
				continue;
			}
			// Records the change before the dry-run check, so a dry run reports the same additions
			// and updates as a real run.
			record.getDataSets().add(existing == null ? ConfigurationUpdate.createAdded(xml) : ConfigurationUpdate.createUpdated(existingXml, xml));
			if (options.isDryRun()) {
				continue;
			}
			try {
				// A matched data set is the stored entity, which is changed in place; an unmatched
				// one starts as a new DataSet.
				DataSet dataSet = existing != null ? existing : new DataSet();
				dataSet.setCode(xml.getCode());
				dataSet.setName(xml.getName());
				dataSet.setDescription(xml.getDescription());
				dataSet.setEnabled(xml.isEnabled());
				dataSet.setRetentionDays(xml.getRetentionDays());
				dataSet.setLayoutBinary(xml.getLayoutBinary());
				// The owner is looked up by username; an unknown or null name leaves the data set
				// without an owner.
				dataSet.setOwner(findUser(xml.getOwnerUsername()));
				if (existing == null) {
					dataSetDao.create(dataSet);
				} else {
					dataSetDao.update(dataSet);
				}
			} catch (RuntimeException e) {
				failed(record, "Cannot import data set " + xml.getCode() + ": " + e.getMessage(), e, xml);
			}
		}
	}

	private void importDashboards(List<Dashboard> incoming, ConfigurationImportOptions options, ConfigurationImportRecord record) {
		// Stored dashboards are keyed by name; with duplicate names the later one is matched.
		Map<String, Dashboard> stored = new HashMap<>();
		for (Dashboard dashboard : dashboardDao.findAll()) {
			stored.put(dashboard.getName(), dashboard);
		}
		for (Dashboard dashboard : incoming) {
			Dashboard existing = stored.get(dashboard.getName());
			// Skips an unchanged dashboard, and skips every existing one when newOnly is set.
			if (existing != null && (existing.isIdentic(dashboard) || options.isNewOnly())) {
				continue;
			}
			// Records the change before the dry-run check, the same way as for data sets.
			record.getOperationsDashboards().add(existing == null ? new ConfigurationImportRecord.DashboardUpdate(dashboard)
					: new ConfigurationImportRecord.DashboardUpdate(existing, dashboard));
			if (options.isDryRun()) {
				continue;
			}
			try {
				// Resets every monitor id to 0, the same value merge gives new items, for both
				// added and updated dashboards.
				for (Monitor monitor : dashboard.getMonitors()) {
					monitor.setId(0L);
				}
				if (existing == null) {
					// An added dashboard is written with id 0; an updated one takes the stored
					// dashboard's id so it writes over that row.
					dashboard.setId(0);
					dashboardDao.create(dashboard);
				} else {
					dashboard.setId(existing.getId());
					dashboardDao.update(dashboard);
				}
			} catch (RuntimeException e) {
				failed(record, "Cannot import dashboard " + dashboard.getName() + ": " + e.getMessage(), e, Objects.requireNonNull(dashboard));
			}
		}
	}
}
