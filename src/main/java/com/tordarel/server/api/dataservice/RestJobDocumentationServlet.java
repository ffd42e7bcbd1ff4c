/*
 * Serves an HTML documentation page for data services, built from a template whose model points at
 * the swagger file servlet. GET and POST both go to DocumentationRenderer. It checks execute
 * permission, picks list or full expansion from the path info, confirms that a requested job has
 * an executable data service, then fills and evaluates the template. Failures become 403, 404, 503
 * or 500 responses with localized messages.
 */
package com.tordarel.server.api.dataservice;

import com.tordarel.server.Msg;
import com.tordarel.server.api.sandbox.AbstractClusterServlet;
import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.facade.api.misc.Operation;
import com.tordarel.server.persistent.User;
import com.tordarel.server.utils.Utils;
import com.tordarel.server.utils.http.HttpErrorResponder;
import com.tordarel.server.utils.dataservicejob.SwaggerFileGenerator;
import com.tordarel.server.web.jsf.JsfApplication;
import com.tordarel.server.web.jsf.JsfResourceResolver;
import com.google.common.html.HtmlEscapers;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.http.entity.ContentType;
import org.apache.log4j.Logger;
import org.jetel.component.fileoperation.URIUtils;
import org.jetel.util.string.UnicodeBlanks;

/**
 * Servlet that generates the documentation page for data services. The page
 * points to the swagger file of the documented data services.
 * @see com.tordarel.server.dataservice.DataServiceSwaggerFile
 * @see SwaggerFileGenerator
 *
 */
@SuppressFBWarnings("SE_TRANSIENT_FIELD_NOT_RESTORED")
public class RestJobDocumentationServlet extends AbstractClusterServlet {

	private static final long serialVersionUID = 197981361919916164L;

	private static final Logger LOGGER = Logger.getLogger(RestJobDocumentationServlet.class);

	private static final String CONTEXT_PATH_KEY = "contextPath";
	private static final String DOC_EXPANSION_KEY = "docExpansion";
	private static final String SERVER_URL_KEY = "serverUrl";
	private static final String CURL_USERNAME_ATTR_KEY = "curlUsernameAttr";

	/**
	 * Expansion mode handed to the template: list for the index of all services, full for one job.
	 */
	public enum DocExpansion { none, list, full };

	public static final String SERVLET_PATH = "/data-service-doc";
	private transient DocumentationRenderer documentationRenderer = new DocumentationRenderer();

	public static class DocumentationRenderer {

		public void render(final ServerFacade facade, final String sessionToken, final ServletContext servletContext, final HttpServletRequest request, final HttpServletResponse response)
				throws IOException, ServletException {

			final User user = facade.getUser(sessionToken);
			// Checked first, so a user lacking data_service_execute gets 403 even for an unknown
			// job id.
			if (!user.hasPermission(Operation.data_service_execute)) {
				HttpErrorResponder.respond(response, request, HttpServletResponse.SC_FORBIDDEN, Msg.getMsg(DataServiceKeys.NO_EXECUTION_PERM_KEY));
				return;
			}

			try {
				String jobId = request.getPathInfo();
				final DocExpansion docExpansion;

				// Missing or blank path info, or a bare slash, means the index page with an empty
				// job id. Any other path, such as /orders, names one job.
				if (UnicodeBlanks.isBlank(jobId) || "/".equals(jobId)) {
					docExpansion = DocExpansion.list;
					jobId = "";
				} else {
					docExpansion = DocExpansion.full;
					try {
						// False gives 404 and a facade exception gives 503. Both return before the
						// outer handler's 500.
						final boolean documentationPage = facade.isThereExecutableDataService(sessionToken, jobId);
						if (!documentationPage) {
							response.sendError(HttpServletResponse.SC_NOT_FOUND, Msg.getMsg(DataServiceKeys.DOC_NOT_FOUND_KEY));
							return;
						}
					} catch (Exception e) {
						HttpErrorResponder.respond(response, request, HttpServletResponse.SC_SERVICE_UNAVAILABLE,
								Msg.getMsg(DataServiceKeys.UNAVAILABLE_KEY), e);
						return;
					}
				}

				String content = null;
				try (InputStream stream = servletContext.getResourceAsStream("/WEB-INF/doc_templates/dataServiceDoc.html")) {
					content = IOUtils.toString(stream, StandardCharsets.UTF_8.name());
				}

				final String view = buildTemplate(content, request, response, servletContext, docExpansion, jobId, user);
				response.setContentType(ContentType.TEXT_HTML.getMimeType());
				response.getWriter().print(view);
			} catch (Exception e) {
				LOGGER.error("Show documentation failed", e);
				// Once output is committed no error status can be sent, so the failure is only
				// logged.
				if (response.isCommitted()) {
					return;
				}
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Msg.getMsg(DataServiceKeys.SERVER_ERROR_KEY));
				return;
			}
		}

		/**
		 * Fills the model with the context path, expansion mode, swagger URL, group-by flags, curl
		 * user option, a JSF resource resolver and an HTML escaper, then evaluates the template
		 * against it.
		 */
		private String buildTemplate(final String content, final HttpServletRequest request, final HttpServletResponse response, final ServletContext servletContext,
				final DocExpansion docExpansion, final String jobId, final User user) throws Exception {
			try {
				final Map<String, Object> model = new HashMap<>();
				model.put(CONTEXT_PATH_KEY, request.getContextPath());
				model.put(DOC_EXPANSION_KEY, docExpansion != null ? docExpansion : DocExpansion.list.name());

				final String id = jobId != null ? jobId : "";
				// Only jobId and groupBy are forwarded to the swagger URL, and only when they are
				// present in the request.
				final List<String> forwardParameters = Arrays.asList(DataServiceKeys.JOB_ID_PARAM, DataServiceKeys.GROUP_BY_PARAM);
				final Map<String, String> parameters = new HashMap<>();
				for (String parameterName : forwardParameters) {
					if (request.getParameter(parameterName) != null) {
						parameters.put(parameterName, request.getParameter(parameterName));
					}
				}

				model.put(SERVER_URL_KEY, request.getScheme() + "://" + request.getServerName() +
						":" + request.getServerPort() + request.getContextPath()
								+ RestJobSwaggerFileServlet.SERVLET_PATH + URIUtils.urlEncodePath(id.toString()) + buildQueryString(parameters));

				// Group-by controls appear only on the index page, where the job id is blank. The
				// checked state is parsed from the groupBy parameter.
				if (UnicodeBlanks.isBlank(jobId)) {
					model.put("groupByShow", "true");
					model.put("groupByChecked", SwaggerFileGenerator.parseGroupBy(parameters.get(DataServiceKeys.GROUP_BY_PARAM)).toString());
				}

				String curlUsername = "";
				// Unless the request attribute dsPublicAccess is Boolean.TRUE, the curl examples
				// on the page get -u and the current username.
				if (!Boolean.TRUE.equals(request.getAttribute("dsPublicAccess"))) {
					curlUsername = "-u " + user.getUsername();
				}
				model.put(CURL_USERNAME_ATTR_KEY, curlUsername);

				model.put("jsfResource", new JsfResourceResolver(request, response, servletContext, request.getContextPath()));
				model.put("htmlEsc", HtmlEscapers.htmlEscaper());

				return Utils.evaluateTemplate(model, "dataServiceDoc", content);
			} finally {
				JsfApplication.releaseFacesContext(request);
			}
		}

		/**
		 * Joins the entries as key=value after a ?, in map iteration order, then deletes the
		 * trailing &. For example, {groupBy=tag} gives ?groupBy=tag, and an empty map gives an
		 * empty string.
		 */
		private String buildQueryString(final Map<String, String> parameters) {
			StringBuilder sb = new StringBuilder();
			if (!parameters.isEmpty()) {
				sb.append("?");
				for (Map.Entry<String, String> parameter : parameters.entrySet()) {
					sb.append(parameter.getKey()).append("=").append(parameter.getValue()).append("&");
				}
				sb = sb.delete(sb.length() - 1, sb.length());
			}
			return sb.toString();
		}
	}

	@Override
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		documentationRenderer.render(getServerFacade(), getSessionToken(request), getServletContext(), request, response);
	}

	@Override
	protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}
}
