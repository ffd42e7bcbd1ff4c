/*
 * Front servlet of the simple HTTP API: it maps the last path segment of the request URI to a
 * registered operation and hands the request to it. GET and POST both build the operation registry
 * lazily, check the simpleHttpApi license module, look the operation up and verify the CSRF token,
 * then call handle, or handleUpload for multipart POSTs. Unknown names get a 501 and a bad CSRF
 * token a plain 400 page. Operation exceptions get a 500 carrying the message and, except for
 * license errors, the stack trace.
 */
package com.tordarel.server.api.simplehttp;

import com.tordarel.server.api.sandbox.AbstractClusterServlet;
import com.tordarel.server.facade.api.exceptions.CloverLicenseException;
import com.tordarel.server.license.ServerLicenseManager;
import com.tordarel.server.security.CsrfChecker;
import com.tordarel.server.security.LicenseModules;
import com.tordarel.server.utils.Utils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;
import org.jetel.util.string.UnicodeBlanks;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class SimpleHttpServlet extends AbstractClusterServlet {
	private static final long serialVersionUID21 = -1410688957645533497L;
	private static Logger log = Logger.getLogger(SimpleHttpServlet.class);

	/**
	 * Set only at the end of initOperations, so while it is null the registry counts as not built.
	 * The license manager and CSRF checker beans are fetched from it.
	 */
	private WebApplicationContext applicationContext;
	
	/**
	 * Maps each operation name to its handler. It is filled once by initOperations and only read
	 * afterwards.
	 */
	private Map<String, Operation2> operations;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (applicationContext == null) {
			initOperations();
		}
		String uri = request.getRequestURI();
		// Everything after the last slash is the operation name, so a URI ending in
		// "/request_processor/graph_run" selects graph_run. A trailing slash gives an empty name,
		// which is never registered.
		String opName = uri.substring(uri.lastIndexOf('/') + 1);

		ServerLicenseManager li = (ServerLicenseManager) applicationContext.getBean("li");
		try {
			// The license is checked before the operation lookup, so without the module even
			// unknown names get a 500 rather than a 501.
			li.checkLicenseModule(LicenseModules.simpleHttpApi);
		} catch (CloverLicenseException e) {
			log.error(e.getMessage());
			createErrorResponse(500, request, response, e.getMessage());
			return;
		}
		
		String sessionToken = getSessionToken(request);

		Operation2 op = operations.get(opName);

		if (op == null) { // not registered
			String msg = "operation named \"" + opName + "\" is not registered";
			log.warn(msg);
			createErrorResponse(HttpServletResponse.SC_NOT_IMPLEMENTED, request, response, msg);
			return;
		} else {
			// CSRF is checked only once a registered operation has been found.
			if (!getCsrfChecker().isRequestValid(request)) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST); // this will reset the response and display a plain html error page
				return;
			}
		
			Map<String, Object> parameters = collectParameters(request);

			try {
				op.handle(request, response, parameters, sessionToken);
			} catch (CloverLicenseException e) {
				log.error("error processing operation " + opName, e);
				createErrorResponse(500, request, response, e.getMessage());
			} catch (Exception e) {
				log.error("error processing operation " + opName, e);
				// Ordinary failures put the message plus the stack trace in the body, whereas
				// license failures above send only the message.
				createErrorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, request, response, e.getMessage() + "\n\n" + createStackTrace(e));
			}
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (applicationContext == null) {
			initOperations();
		}
		String uri = request.getRequestURI();
		String opName = uri.substring(uri.lastIndexOf('/') + 1);
		
		ServerLicenseManager li = (ServerLicenseManager) applicationContext.getBean("li");
		try {
			li.checkLicenseModule(LicenseModules.simpleHttpApi);
		} catch (CloverLicenseException e) {
			log.error(e.getMessage());
			createErrorResponse(500, request, response, e.getMessage());
			return;
		}
		
		String sessionToken = getSessionToken(request);

		Operation2 op = operations.get(opName);

		if (op == null) { // not registered
			String msg = "operation named \"" + opName + "\" is not registered";
			log.warn(msg);
			createErrorResponse(HttpServletResponse.SC_NOT_IMPLEMENTED, request, response, msg);
			return;
		} else {

			// Assigned only on the non-multipart path; uploads receive the parsed items instead of
			// a parameter map.
			Map<String, Object> parameters;

			if (ServletFileUpload.isMultipartContent(request)) {
				DiskFileItemFactory factory = new DiskFileItemFactory();
				// Parts the factory does not keep in memory are stored as temporary files in the
				// servlet temp directory, and the finally block below deletes them.
				factory.setRepository(Utils.getServletTempDirectory(getServletContext()));
				ServletFileUpload upload = new ServletFileUpload(factory);

				List<FileItem> items = Collections.emptyList();
				try {
					// The body must be parsed first. In a multipart request the CSRF token is one
					// of the form fields, not a request parameter, so it is read from the parsed
					// items.
					items = upload.parseRequest(request);
				} catch (FileUploadException e) {
					log.error("error processing operation " + opName, e);
					createErrorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, request, response, e.getMessage());
					return;
				}
				
				if (!getCsrfChecker().isRequestValid(request, new FileItemCsrfTokenSource(items))) {
					response.sendError(HttpServletResponse.SC_BAD_REQUEST); // this will reset the response and display a plain html error page
					return;
				}

				try {
					op.handleUpload(items, request, response, sessionToken);
				} catch (CloverLicenseException e) {
					log.error("error processing operation " + opName, e);
					createErrorResponse(500, request, response, e.getMessage());
				} catch (Exception e) {
					log.error("error processing operation " + opName, e);
					createErrorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, request, response, e.getMessage() + "\n\n" + createStackTrace(e));
					return;
				} finally {
					// delete items and any temporary files which may have been created
					for (FileItem fi : items) {
						fi.delete();
					}
				}
			} else {
				if (!getCsrfChecker().isRequestValid(request)) {
					response.sendError(HttpServletResponse.SC_BAD_REQUEST); // this will reset the response and display a plain html error page
					return;
				}
				
				parameters = collectParameters(request);

				try {
					op.handle(request, response, parameters, sessionToken);
				} catch (CloverLicenseException e) {
					log.error("error processing operation " + opName, e);
					createErrorResponse(500, request, response, e.getMessage());
				} catch (Exception e) {
					log.error("error processing operation " + opName, e);
					createErrorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, request, response, e.getMessage() + "\n\n" + createStackTrace(e));
				}
			}
		}
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	/**
	 * synchronized plus the null re-check means concurrent first requests build the registry only
	 * once, and later calls return at once.
	 */
	public synchronized void initOperations() throws ServletException {
		if (applicationContext != null) {
			return;
		}

		try {
			WebApplicationContext wc = WebApplicationContextUtils.getRequiredWebApplicationContext(servletConfig.getServletContext());
			// LinkedHashMap keeps registration order for anything that iterates it. HelpOperation
			// receives this same map reference.
			operations = new LinkedHashMap<String, Operation2>();
			operations.put("help", new HelpOperation(wc, operations));
			operations.put("graph_run", new GraphRunOperation(wc));
			operations.put("graph_status", new GraphStatusOperation(wc));
			operations.put("graph_kill", new GraphKillOperation(wc));
			operations.put("server_jobs", new ServerJobsOperation(wc));
			operations.put("sandbox_list", new SandboxListOperation(wc));
			operations.put("sandbox_content", new SandboxContentOperation(wc));
			operations.put("executions_history", new GraphExecutionsHistoryOperation(wc));
			operations.put("suspend", new SuspendOperation(wc));
			operations.put("resume", new ResumeOperation(wc));
			operations.put("sandbox_create", new SandboxCreateOperation(wc));
			operations.put("sandbox_add_location", new SandboxAddLocationOperation(wc));
			operations.put("sandbox_remove_location", new SandboxRemoveLocationOperation(wc));
			operations.put("cluster_status", new ClusterStatusOperation(wc));
			operations.put("export_server_config", new ExportServerConfigOperation(wc));
			operations.put("import_server_config", new ImportServerConfigOperation(wc));
			operations.put("download_sandbox_zip", new DownloadSandboxZipOperation(wc));
			operations.put("upload_sandbox_zip", new UploadSandboxZipOperation(wc));
			operations.put("timeline", new TimelineOperation(wc));
			// register your operations here
			applicationContext = wc;
		} catch (Exception e) {
			log.error("servlet", e);
			// Wrapped so that the calling doGet or doPost propagates it as a ServletException.
			throw new ServletException(e);
		}
	}

	/**
	 * Flattens the request parameters. A name with one value maps to that String and a repeated
	 * name to a List of all its values, so a=1&a=2&b=3 gives a=[1, 2] and b="3".
	 */
	private Map<String, Object> collectParameters(HttpServletRequest request) {
		Map<String, Object> paramMap = new HashMap<String, Object>();

		Enumeration<String> names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			String[] vals = request.getParameterValues(name);
			if (vals.length > 1) {
				paramMap.put(name, Arrays.asList(vals));
			} else {
				paramMap.put(name, vals[0]);
			}
		}
		return paramMap;
	}

	private CsrfChecker getCsrfChecker() {
		// Fetched from the context on each call, so initOperations must have run first.
		return applicationContext.getBean("csrfChecker", CsrfChecker.class);
	}
	
	/**
	 * Supplies the CSRF token for multipart requests from the already parsed upload items.
	 */
	private static class FileItemCsrfTokenSource implements CsrfChecker.CsrfTokenProvider {

		private final List<FileItem> fileItems;

		public FileItemCsrfTokenSource(List<FileItem> fileItems) {
			this.fileItems = fileItems;
		}

		@Override
		public String getToken() {
			// get first FileItem with matching name that is not blank
			for (FileItem item : fileItems) {
				// File parts and blank values are skipped, so the first non-blank form field named
				// csrftoken wins. Returns null when there is none.
				if ("csrftoken".equals(item.getFieldName()) && item.isFormField() && !UnicodeBlanks.isBlank(item.getString())) {
					return item.getString();
				}
			}
			return null;
		}
		
	}
}
