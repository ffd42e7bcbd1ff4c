/*
 * Exports the server configuration over HTTP. The "include" parameter is turned into
 * ConfigurationExportOptions flags, one per configuration section. The server facade builds the
 * configuration under the caller's session, and ServerConfigurationUtils writes it to the
 * response. A non-ok facade response becomes a 500 with its formatted messages. Any exception is
 * logged and answered with a 500 carrying the full error detail.
 */
package com.tordarel.server.api.simplehttp;

import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.persistent.jaxb.CloverServerConfiguration;
import com.tordarel.server.persistent.jaxb.ConfigurationExportOptions;
import com.tordarel.server.utils.ServerConfigurationUtils;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.context.WebApplicationContext;

/**
 * Export server configuration operation.
 * 
 */
public class ExportServerConfigOperation extends AbstractOperation {

	public static final String EXPORT_SERVER_CONFIG_NAME = "export_server_config";
	/**
	 * Accepted values are the section constants below plus "all", which is also the declared
	 * default.
	 */
	public static final String INCLUDE_PARAM = "include";
	
	/**
	 * Each of these values enables one export section when it appears in the include list; "all"
	 * enables every section.
	 */
	private static final String ALL_VALUE = "all";
	private static final String USERS_VALUE = "users";
	private static final String USER_GROUPS_VALUE = "userGroups";
	private static final String SANDBOXES_VALUE = "sandboxes";
	private static final String LIBRARY_REPOSITORIES_VALUE = "libraryRepositories";
	private static final String LIBRARIES_VALUE = "libraries";
	private static final String JOB_CONFIGS_VALUE = "jobConfigs";
	private static final String SCHEDULES_VALUE = "schedules";
	private static final String EVENT_LISTENERS_VALUE = "eventListeners";
	private static final String DATA_SERVICES_VALUE = "dataServices";
	private static final String TEMP_SPACES_VALUE = "tempSpaces";
	private static final String SECRET_MANAGERS_VALUE = "secretManagers";
	private static final String OPERATIONS_DASHBOARDS_VALUE = "operationsDashboards";
	


	private static final Logger log = Logger.getLogger(ExportServerConfigOperation.class);

	public ExportServerConfigOperation(WebApplicationContext webContext) {
		super(webContext);
		// "include" is optional and declared with "all" as its default.
		this.paramDefinitions = new OperationParameter[] {
			new OperationParameter(INCLUDE_PARAM, false, ALL_VALUE, "operation.export_server_config.param.include.desc")
		};
	}

	@Override
	public void handle(HttpServletRequest request, HttpServletResponse response, Map<String,Object> params, String sessionId) throws Exception {
		try {
			// The facade is looked up by bean name in the Spring context on every request.
			ServerFacade serverFacade = (ServerFacade) webContext.getBean("serverFacade");
			
			final ConfigurationExportOptions options = new ConfigurationExportOptions();
			
			// The value may arrive as a single String or as a List; any other non-null type leaves
			// the list empty, so every section ends up disabled.
			Object param = params.get(INCLUDE_PARAM);
			List<String> valueList = Collections.emptyList();

			if (param instanceof String) {
				valueList = Collections.singletonList((String) param);
			} else if (param instanceof List) {
				valueList = (List) param;
			}
			
			// An absent parameter exports everything, and "all" anywhere in the list wins over the
			// other values. For example, include=[users, all] enables all twelve sections.
			if (param == null || valueList.contains(ALL_VALUE)) {
				options.setExportUsersEnabled(true);
				options.setExportUserGroupsEnabled(true);
				options.setExportSandboxesEnabled(true);
				options.setExportLibraryRepositoriesEnabled(true);
				options.setExportLibrariesEnabled(true);
				options.setExportJobConfigsEnabled(true);
				options.setExportSchedulesEnabled(true);
				options.setExportEventListenersEnabled(true);
				options.setExportDataServicesEnabled(true);
				options.setExportTempSpacesEnabled(true);
				options.setExportSecretManagersEnabled(true);
				options.setExportOperationsDashboards(true);
			} else {
				// Each flag is set only by an exact, case-sensitive match, and unknown values are
				// ignored. For example, include=[users, sandboxes] turns on just those two
				// sections and the other ten stay off.
				options.setExportUsersEnabled(valueList.contains(USERS_VALUE));
				options.setExportUserGroupsEnabled(valueList.contains(USER_GROUPS_VALUE));
				options.setExportSandboxesEnabled(valueList.contains(SANDBOXES_VALUE));
				options.setExportLibraryRepositoriesEnabled(valueList.contains(LIBRARY_REPOSITORIES_VALUE));
				options.setExportLibrariesEnabled(valueList.contains(LIBRARIES_VALUE));
				options.setExportJobConfigsEnabled(valueList.contains(JOB_CONFIGS_VALUE));
				options.setExportSchedulesEnabled(valueList.contains(SCHEDULES_VALUE));
				options.setExportEventListenersEnabled(valueList.contains(EVENT_LISTENERS_VALUE));
				options.setExportDataServicesEnabled(valueList.contains(DATA_SERVICES_VALUE));
				options.setExportTempSpacesEnabled(valueList.contains(TEMP_SPACES_VALUE));
				options.setExportSecretManagersEnabled(valueList.contains(SECRET_MANAGERS_VALUE));
				options.setExportOperationsDashboards(valueList.contains(OPERATIONS_DASHBOARDS_VALUE));
			}
			
			Response r = serverFacade.getServerConfiguration(sessionId, options);
			// On an ok response the bean is cast to CloverServerConfiguration and written to the
			// response.
			if (r.getType() == Response.ResponseType.ok) {
				ServerConfigurationUtils.writeServerConfiguration((CloverServerConfiguration) r.getBean(), response);
			} else {
				// The facade's messages are formatted in the request locale and become the 500
				// body.
				SimpleHttpServlet.createErrorResponse(500, request, response, formatMessages(r, request.getLocale()));
			}
			
		} catch (Exception ex) {
			// This handler catches failures from the facade call and from writing the output.
			// Detail is always Verbose.FULL here, because this operation has no verbose parameter.
			log.error("servlet", ex);
			String errorDescription = messageSource.getMessage("operation.export_server_config.error", null, request.getLocale());
			SimpleHttpServlet.createErrorResponse(500, request, response, formatError(errorDescription, ex, Verbose.FULL));
		}
	}
	
	
	@Override
	public String getName() {
		return EXPORT_SERVER_CONFIG_NAME;
	}
	
	@Override
	public String getDescriptionKey() {
		return "operation.export_server_config.desc";
	}

}
