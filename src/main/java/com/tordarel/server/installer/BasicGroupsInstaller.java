/*
 * Seeds the server's built-in user groups and their operation permissions when
 * isFirstStartOnTheEmptyDatabase reports a first start on an empty database. doInstall builds each
 * UserGroup in turn: it sets a name and code, usually a description fetched by message key through
 * Msg, and then adds Operation permissions. It hands the group to
 * persistenceService.createUserGroup before moving to the next. The public constants carry names,
 * codes and message keys for the groups from L2 support onward, while the admin and all-users
 * groups use literals. The job developer and QA engineer groups share one permission list from
 * addDeveloperPermissions.
 */
package com.tordarel.server.installer;

import com.tordarel.server.Msg;
import com.tordarel.server.facade.api.misc.Operation;
import com.tordarel.server.persistent.UserGroup;

import org.apache.log4j.Logger;

public class BasicGroupsInstaller extends AbstractInstaller {
	
	private static Logger log = Logger.getLogger(BasicGroupsInstaller.class);

	/**
	 * Constants come in triples of display name, code and description message key, one triple per
	 * group from L2 support onward. doInstall reads them instead of literals. The key is only
	 * passed to getMessage, so the description text itself is whatever Msg returns for that key.
	 */
	public static final String L2_SUPPORT_NAME = "L2 support";
	public static final String L2_SUPPORT_CODE = "l2_support";
	public static final String L2_SUPPORT_DESCRIPTION_KEY = "MSG_L2_SUPPORT_DESCRIPTION";
	public static final String L1_SUPPORT_NAME = "L1 support";
	public static final String L1_SUPPORT_CODE = "l1_support";
	public static final String L1_SUPPORT_DESCRIPTION_KEY = "MSG_L1_SUPPORT_DESCRIPTION";
	public static final String JOB_DEVELOPER_NAME = "Job developer";
	public static final String JOB_DEVELOPER_CODE = "job_developer";
	public static final String JOB_DEVELOPER_DESCRIPTION_KEY = "MSG_JOB_DEVELOPER_DESCRIPTION";
	public static final String QA_ENGINEER_NAME = "QA engineer";
	public static final String QA_ENGINEER_CODE = "qa_engineer";
	public static final String QA_ENGINEER_DESCRIPTION_KEY = "MSG_QA_ENGINEER_DESCRIPTION";
	public static final String DATA_APP_USERS_NAME = "Data App users";
	public static final String DATA_APP_USERS_CODE = "data_app_users";
	public static final String DATA_APP_USERS_DESCRIPTION_KEY = "MSG_DATA_APP_USERS_DESCRIPTION";
	public static final String READ_ONLY_USERS_NAME = "Read-only users";
	public static final String READ_ONLY_USERS_CODE = "read_only_users";
	public static final String READ_ONLY_USERS_DESCRIPTION_KEY = "MSG_READ_ONLY_USERS_DESCRIPTION";
	public static final String WRANGLER_NAME = "Wrangler";
	public static final String WRANGLER_CODE = "wrangler";
	public static final String WRANGLER_DESCRIPTION_KEY = "MSG_WRANGLER_USERS_DESCRIPTION";
	public static final String DATA_MANAGER_ADMIN_NAME = "Data Manager administrator";
	public static final String DATA_MANAGER_ADMIN_CODE = "data_manager_admin";
	public static final String DATA_MANAGER_ADMIN_DESCRIPTION_KEY = "MSG_DATA_MANAGER_ADMIN_DESCRIPTION";
	public static final String DATA_MANAGER_USERS_NAME = "Data Manager users";
	public static final String DATA_MANAGER_USERS_CODE = "data_manager_users";
	public static final String DATA_MANAGER_USERS_DESCRIPTION_KEY = "MSG_DATA_MANAGER_USERS_DESCRIPTION";

	@Override
	public String getName() {
		return "BasicGroupsInstaller";
	}

	@Override
	public boolean isInstallationNeccessary() {
		// Installation is needed only when isFirstStartOnTheEmptyDatabase is true.
		return isFirstStartOnTheEmptyDatabase();
	}

	/**
	 * Creates eleven groups in a fixed order: admin, all users, L2 support, L1 support, job
	 * developer, QA engineer, Data App users, read-only users, Wrangler, Data Manager
	 * administrator and Data Manager users. Each group is passed to createUserGroup separately, so
	 * an exception from one call stops every group that comes after it.
	 */
	@Override
	protected void doInstall() {

		// Create admin user group
		
		log.info("Creating admin user group");
		
		// The admin group is the only one given data_sets_server_admin, configuration_all and
		// execute_groovy. It also carries sandbox_unlimited_access and the wrangler operation, and
		// it is the one group without user_edit_me.
		UserGroup admin = new UserGroup();
		admin.setName("Administrator");
		admin.setCode("admin");
		
		// This description key is written inline, unlike the later groups, whose keys come from
		// the constants above.
		String adminUserGroupDescription = getMessage("MSG_ADMIN_GROUP_DESCRIPTION");
		admin.setDescription(adminUserGroupDescription);

		admin.addOperationPermission(Operation.sandbox_unlimited_access);

		admin.addOperationPermission(Operation.libraries_administration);

		admin.addOperationPermission(Operation.scheduling_all);

		admin.addOperationPermission(Operation.event_listener_all);

		admin.addOperationPermission(Operation.run_record_all);
		
		admin.addOperationPermission(Operation.view_debug_data);

		admin.addOperationPermission(Operation.data_service_all);
		
		admin.addOperationPermission(Operation.data_sets_server_admin);
		
		admin.addOperationPermission(Operation.task_log_all);

		admin.addOperationPermission(Operation.monitoring_all);

		admin.addOperationPermission(Operation.configuration_all);

		admin.addOperationPermission(Operation.execute_groovy);

		admin.addOperationPermission(Operation.open_server_console);

		admin.addOperationPermission(Operation.wrangler);
		
		// All permissions are added before createUserGroup, so the group passed in already carries
		// them.
		persistenceService.createUserGroup(admin);
		

		// Create all_users user group

		log.info("Creating all_users user group");
		
		// The all-users group gets no description, since setDescription is never called for it. It
		// takes sandbox_all rather than sandbox_unlimited_access. Otherwise it mixes broad _all
		// operations for runs, listeners, scheduling, task logs, monitoring and data services.
		UserGroup usersGroup = new UserGroup();
		usersGroup.setName("All users");
		usersGroup.setCode("all_users");

		usersGroup.addOperationPermission(Operation.run_record_all);

		usersGroup.addOperationPermission(Operation.event_listener_all);

		usersGroup.addOperationPermission(Operation.sandbox_all);

		usersGroup.addOperationPermission(Operation.scheduling_all);

		usersGroup.addOperationPermission(Operation.task_log_all);

		// user_edit_me appears in every group this method creates except admin.
		usersGroup.addOperationPermission(Operation.user_edit_me);

		usersGroup.addOperationPermission(Operation.monitoring_all);

		usersGroup.addOperationPermission(Operation.open_server_console);
		
		usersGroup.addOperationPermission(Operation.data_service_all);
		
		usersGroup.addOperationPermission(Operation.view_debug_data);
			
		persistenceService.createUserGroup(usersGroup);

		
		// Create L2 support group
		
		log.info("Creating L2 support user group");
		
		// L2 support starts from the admin operations minus data_sets_server_admin,
		// configuration_all, execute_groovy and wrangler. It then adds user and group operations
		// and server diagnostics.
		UserGroup l2SupportGroup = new UserGroup();
		l2SupportGroup.setName(BasicGroupsInstaller.L2_SUPPORT_NAME);
		l2SupportGroup.setCode(BasicGroupsInstaller.L2_SUPPORT_CODE);

		String l2SupportGroupDescription = getMessage(BasicGroupsInstaller.L2_SUPPORT_DESCRIPTION_KEY);
		l2SupportGroup.setDescription(l2SupportGroupDescription);

		l2SupportGroup.addOperationPermission(Operation.sandbox_unlimited_access);

		l2SupportGroup.addOperationPermission(Operation.libraries_administration);

		l2SupportGroup.addOperationPermission(Operation.scheduling_all);

		l2SupportGroup.addOperationPermission(Operation.event_listener_all);

		l2SupportGroup.addOperationPermission(Operation.run_record_all);
		
		l2SupportGroup.addOperationPermission(Operation.view_debug_data);

		l2SupportGroup.addOperationPermission(Operation.data_service_all);

		l2SupportGroup.addOperationPermission(Operation.task_log_all);

		l2SupportGroup.addOperationPermission(Operation.monitoring_all);
		
		// This block of user_ and group_ operations is shared with L1 support, whose list repeats
		// user_list through group_list in the same order.
		l2SupportGroup.addOperationPermission(Operation.user_list);

		l2SupportGroup.addOperationPermission(Operation.user_edit_me);

		l2SupportGroup.addOperationPermission(Operation.user_edit_password);

		l2SupportGroup.addOperationPermission(Operation.user_unlock);

		l2SupportGroup.addOperationPermission(Operation.group_list);

		
		l2SupportGroup.addOperationPermission(Operation.info_sections);

		l2SupportGroup.addOperationPermission(Operation.clover_properties);

		
		// server_config_export and heap_dump also reach job developers and QA engineers through
		// addDeveloperPermissions. temp_space_management is given only to L2 support.
		l2SupportGroup.addOperationPermission(Operation.server_config_export);

		l2SupportGroup.addOperationPermission(Operation.heap_dump);

		l2SupportGroup.addOperationPermission(Operation.open_server_console);

		l2SupportGroup.addOperationPermission(Operation.temp_space_management);

		persistenceService.createUserGroup(l2SupportGroup);

		// Create L1 support group

		log.info("Creating L1 support user group");
		
		// L1 support gets list, execute and limited operations instead of the _all variants for
		// sandboxes, scheduling, listeners and data services. It keeps run_record_all and
		// task_log_all. It is the only group with reset_error_state and reset_caches.
		UserGroup l1SupportGroup = new UserGroup();
		l1SupportGroup.setName(BasicGroupsInstaller.L1_SUPPORT_NAME);
		l1SupportGroup.setCode(BasicGroupsInstaller.L1_SUPPORT_CODE);

		String l1SupportGroupDescription = getMessage(BasicGroupsInstaller.L1_SUPPORT_DESCRIPTION_KEY);
		l1SupportGroup.setDescription(l1SupportGroupDescription);

		l1SupportGroup.addOperationPermission(Operation.sandbox_list);

		// Both scheduling_list_unlimited and scheduling_list_limited are added, as are both
		// running_jobs_list variants further down.
		l1SupportGroup.addOperationPermission(Operation.scheduling_list_unlimited);

		l1SupportGroup.addOperationPermission(Operation.scheduling_list_limited);

		l1SupportGroup.addOperationPermission(Operation.event_listener_list);

		l1SupportGroup.addOperationPermission(Operation.run_record_all);

		l1SupportGroup.addOperationPermission(Operation.data_service_list);

		l1SupportGroup.addOperationPermission(Operation.data_service_execute);
		
		l1SupportGroup.addOperationPermission(Operation.task_log_all);

		l1SupportGroup.addOperationPermission(Operation.monitoring_section);

		// operations_dashboard_full_access and operations_dashboard_read_only are both granted
		// here, and no other group receives the full-access one.
		l1SupportGroup.addOperationPermission(Operation.operations_dashboard_full_access);
		
		l1SupportGroup.addOperationPermission(Operation.reset_error_state);

		l1SupportGroup.addOperationPermission(Operation.operations_dashboard_read_only);
		
		l1SupportGroup.addOperationPermission(Operation.reset_caches);
		
		l1SupportGroup.addOperationPermission(Operation.running_jobs_list_unlimited);
		
		l1SupportGroup.addOperationPermission(Operation.running_jobs_list_limited);

		l1SupportGroup.addOperationPermission(Operation.user_list);
		
		l1SupportGroup.addOperationPermission(Operation.user_edit_me);

		l1SupportGroup.addOperationPermission(Operation.user_edit_password);

		l1SupportGroup.addOperationPermission(Operation.user_unlock);

		l1SupportGroup.addOperationPermission(Operation.group_list);

		
		l1SupportGroup.addOperationPermission(Operation.info_sections);

		l1SupportGroup.addOperationPermission(Operation.clover_properties);

		l1SupportGroup.addOperationPermission(Operation.open_server_console);
		persistenceService.createUserGroup(l1SupportGroup);


		// Create Job developer group
		
		log.info("Creating Job developer user group");
		
		// Job developer and QA engineer differ only in name, code and description; both receive
		// the same list from addDeveloperPermissions.
		UserGroup jobDev = new UserGroup();
		jobDev.setName(BasicGroupsInstaller.JOB_DEVELOPER_NAME);
		jobDev.setCode(BasicGroupsInstaller.JOB_DEVELOPER_CODE);

		String jobDevDescription = getMessage(BasicGroupsInstaller.JOB_DEVELOPER_DESCRIPTION_KEY);
		jobDev.setDescription(jobDevDescription);

		// addDeveloperPermissions only changes the group passed in; persisting it stays with the
		// caller on the next call.
		addDeveloperPermissions(jobDev);

		persistenceService.createUserGroup(jobDev);

		
		// Create QA engineer group
		
		log.info("Creating QA engineer user group");
		UserGroup qaEngineer = new UserGroup();
		qaEngineer.setName(BasicGroupsInstaller.QA_ENGINEER_NAME);
		qaEngineer.setCode(BasicGroupsInstaller.QA_ENGINEER_CODE);

		String qaEngineerDescription = getMessage(BasicGroupsInstaller.QA_ENGINEER_DESCRIPTION_KEY);
		qaEngineer.setDescription(qaEngineerDescription);

		addDeveloperPermissions(qaEngineer);
		
		persistenceService.createUserGroup(qaEngineer);
		
		
		// Create Data App users group
		
		log.info("Creating Data App users user group");
		// Data App users can list schedules and each listener kind only in limited form, and can
		// list and execute data services. They also get run records, task logs and the read-only
		// operations dashboard.
		UserGroup dataAppUsers = new UserGroup();
		dataAppUsers.setName(BasicGroupsInstaller.DATA_APP_USERS_NAME);
		dataAppUsers.setCode(BasicGroupsInstaller.DATA_APP_USERS_CODE);

		String dataAppUsersDescription = getMessage(BasicGroupsInstaller.DATA_APP_USERS_DESCRIPTION_KEY);
		dataAppUsers.setDescription(dataAppUsersDescription);

		dataAppUsers.addOperationPermission(Operation.scheduling_list_limited);

		// Seven listener kinds each get a _list_limited operation: jobflow, graph, file, JMS,
		// Kafka, Groovy and task. The read-only group repeats the same seven in the same order.
		dataAppUsers.addOperationPermission(Operation.jobflow_listener_list_limited);
		
		dataAppUsers.addOperationPermission(Operation.graph_listener_list_limited);
		
		dataAppUsers.addOperationPermission(Operation.file_listener_list_limited);
		
		dataAppUsers.addOperationPermission(Operation.jms_listener_list_limited);
		
		dataAppUsers.addOperationPermission(Operation.kafka_listener_list_limited);
		
		dataAppUsers.addOperationPermission(Operation.groovy_listener_list_limited);

		dataAppUsers.addOperationPermission(Operation.task_listener_list_limited);
		
		dataAppUsers.addOperationPermission(Operation.data_service_list);

		dataAppUsers.addOperationPermission(Operation.data_service_execute);

		dataAppUsers.addOperationPermission(Operation.run_record_all);

		dataAppUsers.addOperationPermission(Operation.task_log_all);

		dataAppUsers.addOperationPermission(Operation.operations_dashboard_read_only);

		dataAppUsers.addOperationPermission(Operation.user_edit_me);
		
		dataAppUsers.addOperationPermission(Operation.open_server_console);

		persistenceService.createUserGroup(dataAppUsers);
		
		// Create Read-only users group
		
		log.info("Creating Read-only users user group");
		// Read-only users share the Data App users list, but they lack data_service_execute and
		// add sandbox_list.
		UserGroup readonlyUsers = new UserGroup();
		readonlyUsers.setName(BasicGroupsInstaller.READ_ONLY_USERS_NAME);
		readonlyUsers.setCode(BasicGroupsInstaller.READ_ONLY_USERS_CODE);

		String readOnlyUsersDescription = getMessage(BasicGroupsInstaller.READ_ONLY_USERS_DESCRIPTION_KEY);
		readonlyUsers.setDescription(readOnlyUsersDescription);

		readonlyUsers.addOperationPermission(Operation.scheduling_list_limited);

		readonlyUsers.addOperationPermission(Operation.jobflow_listener_list_limited);
		
		readonlyUsers.addOperationPermission(Operation.graph_listener_list_limited);
		
		readonlyUsers.addOperationPermission(Operation.file_listener_list_limited);
		
		readonlyUsers.addOperationPermission(Operation.jms_listener_list_limited);
		
		readonlyUsers.addOperationPermission(Operation.kafka_listener_list_limited);
		
		readonlyUsers.addOperationPermission(Operation.groovy_listener_list_limited);
		
		readonlyUsers.addOperationPermission(Operation.task_listener_list_limited);
		
		readonlyUsers.addOperationPermission(Operation.run_record_all);

		readonlyUsers.addOperationPermission(Operation.task_log_all);

		readonlyUsers.addOperationPermission(Operation.operations_dashboard_read_only);

		readonlyUsers.addOperationPermission(Operation.user_edit_me);
		
		readonlyUsers.addOperationPermission(Operation.open_server_console);
		
		readonlyUsers.addOperationPermission(Operation.sandbox_list);
		
		readonlyUsers.addOperationPermission(Operation.data_service_list);
		
		persistenceService.createUserGroup(readonlyUsers);
		
		log.info("Creating Wrangler user group");
		// Wrangler users get the wrangler operation plus sandbox_create and user_edit_me. They get
		// none of the listing, run, log or console operations given to most other groups.
		UserGroup wranglerUsers = new UserGroup();
		wranglerUsers.setName(BasicGroupsInstaller.WRANGLER_NAME);
		wranglerUsers.setCode(BasicGroupsInstaller.WRANGLER_CODE);

		String wranglerUsersDescription = getMessage(BasicGroupsInstaller.WRANGLER_DESCRIPTION_KEY);
		wranglerUsers.setDescription(wranglerUsersDescription);

		wranglerUsers.addOperationPermission(Operation.wrangler);
		wranglerUsers.addOperationPermission(Operation.user_edit_me);
		wranglerUsers.addOperationPermission(Operation.sandbox_create);
		
		persistenceService.createUserGroup(wranglerUsers);
		
		log.info("Creating Data Manager administrator user group");
		// The Data Manager administrator holds data_sets_manage and user_edit_me only. This is
		// distinct from data_sets_server_admin, which only the admin group has.
		UserGroup dataManagerAdministratorUsers = new UserGroup();
		dataManagerAdministratorUsers.setName(BasicGroupsInstaller.DATA_MANAGER_ADMIN_NAME);
		dataManagerAdministratorUsers.setCode(BasicGroupsInstaller.DATA_MANAGER_ADMIN_CODE);

		String dataManagerAdministratorUsersDescription = getMessage(BasicGroupsInstaller.DATA_MANAGER_ADMIN_DESCRIPTION_KEY);
		dataManagerAdministratorUsers.setDescription(dataManagerAdministratorUsersDescription);

		dataManagerAdministratorUsers.addOperationPermission(Operation.data_sets_manage);
		dataManagerAdministratorUsers.addOperationPermission(Operation.user_edit_me);
		
		persistenceService.createUserGroup(dataManagerAdministratorUsers);
		
		log.info("Creating Data Manager users user group");
		// Data Manager users get data_sets_access and user_edit_me only, and no other group here
		// receives data_sets_access.
		UserGroup dataManagerUsers = new UserGroup();
		dataManagerUsers.setName(BasicGroupsInstaller.DATA_MANAGER_USERS_NAME);
		dataManagerUsers.setCode(BasicGroupsInstaller.DATA_MANAGER_USERS_CODE);

		String dataManagerUsersDescription = getMessage(BasicGroupsInstaller.DATA_MANAGER_USERS_DESCRIPTION_KEY);
		dataManagerUsers.setDescription(dataManagerUsersDescription);

		dataManagerUsers.addOperationPermission(Operation.data_sets_access);
		dataManagerUsers.addOperationPermission(Operation.user_edit_me);
		
		persistenceService.createUserGroup(dataManagerUsers);
	}

	/**
	 * Adds the developer permission set to the given group in place. It covers the sandbox list,
	 * create, delete and edit operations and sandbox_zip_upload_delete_missing_files. It adds the
	 * broad _all operations for scheduling, listeners, runs, data services, task logs and
	 * monitoring. It also adds the user, group, info and diagnostic operations given to L2
	 * support. Compared with L2 it lacks sandbox_unlimited_access, user_edit_password, user_unlock
	 * and temp_space_management.
	 */
	private void addDeveloperPermissions(UserGroup group) {
		group.addOperationPermission(Operation.sandbox_list);

		group.addOperationPermission(Operation.sandbox_create);

		group.addOperationPermission(Operation.sandbox_delete);

		group.addOperationPermission(Operation.sandbox_edit);

		group.addOperationPermission(Operation.sandbox_zip_upload_delete_missing_files);

		group.addOperationPermission(Operation.libraries_administration);

		group.addOperationPermission(Operation.scheduling_all);

		group.addOperationPermission(Operation.event_listener_all);

		group.addOperationPermission(Operation.run_record_all);
		
		group.addOperationPermission(Operation.view_debug_data);

		group.addOperationPermission(Operation.data_service_all);

		group.addOperationPermission(Operation.task_log_all);

		group.addOperationPermission(Operation.monitoring_all);

		group.addOperationPermission(Operation.user_list);

		group.addOperationPermission(Operation.user_edit_me);

		group.addOperationPermission(Operation.group_list);

		group.addOperationPermission(Operation.info_sections);

		group.addOperationPermission(Operation.clover_properties);

		group.addOperationPermission(Operation.server_config_export);

		group.addOperationPermission(Operation.heap_dump);

		group.addOperationPermission(Operation.open_server_console);
	}

	
	/**
	 * Thin wrapper over Msg.getMsg, used for every description lookup in doInstall.
	 */
	private String getMessage(String messageKey) {
		return Msg.getMsg(messageKey);
	}
	
}
