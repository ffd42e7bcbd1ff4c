/*
 * Picks the navigation outcome for a user. It uses the last visited section recorded for the
 * current Faces request if there is one. Otherwise it walks a fixed chain of permission checks,
 * and the first branch that matches wins. When no permission matches, it returns the literal
 * outcome "success".
 */
package com.tordarel.server.web.gui;

import com.tordarel.server.facade.api.misc.Operation;
import com.tordarel.server.filter.LastPageFilter;
import com.tordarel.server.persistent.User;
import com.tordarel.server.web.gui.MenuController.Section;

import javax.faces.context.FacesContext;

public class DefaultNavigation {
	public static String getDefaultNavigationOutcome(User user) {
		Section section = null;
		
		// The last visited section takes priority over every permission check below.
		Section lastVisitedSection = LastPageFilter.getLastVisitedSection(GuiUtils.getRequest(FacesContext.getCurrentInstance()));
		if (lastVisitedSection != null) {
			return lastVisitedSection.getViewIdWithRedirect();
		}
		
		// Monitoring goes to the operations dashboard only when the user also holds its read-only
		// permission; otherwise it goes to the status page.
		if (user.hasPermission(Operation.monitoring_section)) {
			if (user.hasPermission(Operation.operations_dashboard_read_only)) {
				section = Section.monitoring_ops_dashboard;
			} else {
				section = Section.monitoring_status;
			}
		} else if (user.hasPermission(Operation.run_record_list_limited)) {
			// Branch order sets priority. For example, a user holding both user_list and setup
			// lands on configuration_users, because that check comes first.
			section = Section.executions;
		} else if (user.hasPermission(Operation.task_log_all)) {
			section = Section.tasksHistory;
		} else if (user.hasPermission(Operation.scheduling_list_limited)) {
			section = Section.schedule;
        } else if (user.hasPermission(Operation.data_service_list)) {
        	section = Section.dataServiceManagement_endpoints;
        } else if (user.hasPermission(Operation.data_sets_server_admin)) {
        	section = Section.dataSets;
		} else if (user.hasPermission(Operation.event_listener_list)
				|| user.hasPermission(Operation.jobflow_listener_list_limited)
				|| user.hasPermission(Operation.graph_listener_list_limited)
				|| user.hasPermission(Operation.file_listener_list_limited)
				|| user.hasPermission(Operation.jms_listener_list_limited)
				|| user.hasPermission(Operation.groovy_listener_list_limited)
				|| user.hasPermission(Operation.task_listener_list_limited)
				|| user.hasPermission(Operation.manual_task_execution)) {
			// Holding any one of these eight listener or manual task permissions is enough for the
			// event listeners section.
			section = Section.eventListeners;
		} else if (user.hasPermission(Operation.sandbox_list)) {
			section = Section.sandboxes;
		} else if (user.hasPermission(Operation.libraries_administration)) {
			section = Section.libraries;
		} else if (user.hasPermission(Operation.user_list)) {
			section = Section.configuration_users;
		} else if (user.hasPermission(Operation.group_list)) {
			section = Section.configuration_groups;
		} else if (user.hasPermission(Operation.secure_params)) {
			section = Section.configuration_security;
		} else if (user.hasPermission(Operation.temp_space_management)) {
			section = Section.configuration_tempSpaceMgmt;
		} else if (user.hasPermission(Operation.info_sections) || user.hasPermission(Operation.heap_dump)) {
			section = Section.configuration_systemInfo;
		} else if (user.hasPermission(Operation.server_config_export)) {
			section = Section.configuration_serverConfigExport;
		} else if (user.hasPermission(Operation.server_config_import)) {
			section = Section.configuration_serverConfigImport;
		} else if (user.hasPermission(Operation.setup)) {
			section = Section.configuration_setup;
		}
		
		// With no section chosen, for example a user holding none of the listed permissions, the
		// plain outcome "success" is returned instead of a redirect view id.
		return section != null ? section.getViewIdWithRedirect() : "success";
	}
}
