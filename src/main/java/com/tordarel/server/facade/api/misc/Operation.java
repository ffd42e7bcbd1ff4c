package com.tordarel.server.facade.api.misc;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import javax.xml.bind.annotation.XmlType;

/**
 * Defines arbitrary permission names to control access to operations.
 * 
 * As a guideline, take care of consistent naming schema, especially when adding new services and operations.
 * Verify naming consistency in the same module/service (avoid 'disable_*', 'hide_*', 'create_*' -> 'show_*').
 */
@XmlType(name = "operationType")
public enum Operation {
	/**
	 * Root of the permission tree; every other operation's parent chain ends here, except the
	 * deprecated open_reporting_console, which has no parent.
	 */
	all(null), // allows all operations even if other specific operation permission is not set
	/**
	 * Sandbox is projects including sandboxes in CloverDX Cluster
	 */
	sandbox_unlimited_access(all), // unlimited access to all sandboxes, bypass sandbox.type permissions
	sandbox_all(sandbox_unlimited_access),
	sandbox_list(sandbox_all),
	sandbox_create(sandbox_all),
	sandbox_delete(sandbox_all),
	sandbox_edit(sandbox_all),
	sandbox_zip_upload_delete_missing_files(sandbox_all),  // allow `deleteMissing` param for zip upload (can be only possible without access to Designer)
	
	/**
	 * Dictionaries and shared JARs
	 */
	libraries_administration(all),
	
	/**
	 * Scheduling and event listeners
	 */
	scheduling_all(all),
	scheduling_list_unlimited(scheduling_all),
	/**
	 * The limited variant is a child of the unlimited one, so the unlimited permission also covers
	 * it.
	 */
	scheduling_list_limited(scheduling_list_unlimited),
	scheduling_create(scheduling_all),
	scheduling_delete(scheduling_all),
	scheduling_edit(scheduling_all),
		/**
		 * The extra indentation only shows nesting; the real parent is the constructor argument,
		 * and event_listener_all hangs directly under all.
		 */
		event_listener_all(all),
		event_listener_list(event_listener_all),
			jobflow_listener_list_unlimited(event_listener_list),
			jobflow_listener_list_limited(jobflow_listener_list_unlimited),
			graph_listener_list_unlimited(event_listener_list),
			graph_listener_list_limited(graph_listener_list_unlimited),
			file_listener_list_unlimited(event_listener_list),
			file_listener_list_limited(file_listener_list_unlimited),
			jms_listener_list_unlimited(event_listener_list),
			jms_listener_list_limited(jms_listener_list_unlimited),
			kafka_listener_list_unlimited(event_listener_list),
			kafka_listener_list_limited(kafka_listener_list_unlimited),
			groovy_listener_list_unlimited(event_listener_list),
			groovy_listener_list_limited(groovy_listener_list_unlimited),
			task_listener_list_unlimited(event_listener_list),
			task_listener_list_limited(task_listener_list_unlimited),		
		event_listener_create(event_listener_all),
			jobflow_listener_create(event_listener_create),
			graph_listener_create(event_listener_create),
			file_listener_create(event_listener_create),
			jms_listener_create(event_listener_create),
			kafka_listener_create(event_listener_create),
			groovy_listener_create(event_listener_create),
			task_listener_create(event_listener_create),
		event_listener_edit(event_listener_all),
			jobflow_listener_edit(event_listener_edit),
			graph_listener_edit(event_listener_edit),
			file_listener_edit(event_listener_edit),
			jms_listener_edit(event_listener_edit),
			kafka_listener_edit(event_listener_edit),
			groovy_listener_edit(event_listener_edit),
			task_listener_edit(event_listener_edit),
		event_listener_delete(event_listener_all),
			jobflow_listener_delete(event_listener_delete),
			graph_listener_delete(event_listener_delete),
			file_listener_delete(event_listener_delete),
			jms_listener_delete(event_listener_delete),
			kafka_listener_delete(event_listener_delete),
			groovy_listener_delete(event_listener_delete),
			task_listener_delete(event_listener_delete),				
		manual_task_execution(event_listener_all),

	/**
	 * Execution and execution history
	 */
	run_record_all(all),
	run_record_list_unlimited(run_record_all),
	run_record_list_limited(run_record_list_unlimited),
	view_debug_data(all),
	
	/**
	 * Data Services
	 */
	data_service_all(all),
	data_service_list(data_service_all),
	data_service_change_status(data_service_all),
	data_service_execute(data_service_all),
	data_service_https_connectors(data_service_all),
	
	/**
	 * Data Sets
	 */
	data_sets_all(all), // allows all data sets operations
	data_sets_server_admin(data_sets_all), // performs Data Sets operations on user's behalf
	data_sets_manage(data_sets_all),           // "worker", updates existing datasets
	/**
	 * Reader access sits under manage, so a manager also has reader rights.
	 */
	data_sets_access(data_sets_manage),        // "reader", gains access to datasets
	
	/**
	 * CloverDX Cluster (supervisory node)
	 */
	task_log_all(all),

	/**
	 * Monitoring
	 */
	monitoring_all(all),
	monitoring_section(monitoring_all),
	operations_dashboard_full_access(monitoring_all),
	reset_error_state(operations_dashboard_full_access),
	operations_dashboard_read_only(operations_dashboard_full_access),
	suspend(monitoring_all),
	suspend_server(suspend),
	suspend_cluster_node(suspend),
	suspend_sandbox(suspend),
	reset_caches(monitoring_all),
	running_jobs_list_unlimited(monitoring_all),
	running_jobs_list_limited(running_jobs_list_unlimited),
	
	/**
	 * Configuration and set up
	 */
	configuration_all(all),
	user_all(configuration_all),
	user_list(user_all),
	user_edit_password(user_all),
	user_edit(user_all),
	/**
	 * Under user_edit, so the right to edit any user also covers editing oneself.
	 */
	user_edit_me(user_edit),
	user_unlock(user_all),
	user_delete(user_all),
	user_create(user_all),
	user_assign_groups(user_all),
	group_all(configuration_all),
	group_list(group_all),
	group_create(group_all),
	group_delete(group_all),
	group_edit(group_all),
	group_assign_users(group_all),
	group_assign_permission_rules(group_all),
	secure_params_admin(configuration_all),
	secure_params(secure_params_admin),
	secret_managers_unlimited(configuration_all),

	/**
	 *  internal operations used for hiding items subtrees from UI
	 */
	info_sections(configuration_all),
	clover_properties(configuration_all),
	
	license_reload(configuration_all),
	license_upload(configuration_all),
	
	server_config(configuration_all),
	server_config_export(server_config),
	server_config_import(server_config),

	temp_space_management(configuration_all), // deletes/edits temporary files/run records
	setup(configuration_all),
	heap_dump(configuration_all),

	/**
	 * Utilities and Developer Tools which currently resides in Server Console.
	 */
	execute_groovy(all),
	open_server_console(all),
	wrangler(all),
	
	/**
	 * Kept for compatibility only
	 */
	@Deprecated open_reporting_console(null, "The Profiler has been removed.");

	/**
	 * Each constant may name only a constant declared above it; a constant referenced before its
	 * declaration is still null here, so the child would never be registered.
	 */
	private final Operation parent;
	/**
	 * Filled in by the children's constructors as they run, in declaration order, which
	 * LinkedHashSet preserves.
	 */
	private final Set<Operation> children = new LinkedHashSet<>();
	private final Optional<String> deprecationMessage;

	private Operation(Operation parent) {
		this(parent, Optional.empty());
	}
	
	private Operation(Operation parent, String deprecationMessage) {
		this(parent, Optional.of(deprecationMessage));
	}
	
	/**
	 * Registers this constant with its parent while the enum is being initialised, so the whole
	 * tree is complete once the class is loaded.
	 */
	private Operation(Operation parent, Optional<String> deprecationMessage) {
		this.parent = parent;
		if (this.parent != null) {
			this.parent.addChild(this);
		}
		this.deprecationMessage = deprecationMessage;
	}
	
	private void addChild(Operation child) {
		this.children.add(child);
	}

	public Optional<String> getDeprecationMessage() {
		return deprecationMessage;
	}
	
	public Operation getParent() {
		return parent;
	}
	
	public Set<Operation> getChildren() {
		// Read-only view, so callers cannot change the tree.
		return Collections.unmodifiableSet(children);
	}

	public String getMsgKey() {
		// Message key built from the constant name, so renaming a constant changes its key.
		return "operation_" + this.name();
	}
	
	public boolean isDeprecated() {
		return deprecationMessage.isPresent();
	}
	
}
