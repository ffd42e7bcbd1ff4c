/*
 * Builds a support package through the internal server facade, sends the resulting zip file as an
 * attachment, and then deletes the file. Two optional boolean parameters control whether server
 * configuration is included and whether the package size is limited. An absent parameter leaves
 * that option at its default. An unsuccessful facade response is turned into a ServletException
 * carrying the first message's exception.
 */
package com.tordarel.server.api.sandbox;

import com.tordarel.server.facade.api.ServerFacadeInternal;
import com.tordarel.server.facade.api.resp.SupportPackageOptions;
import com.tordarel.server.security.SecurityService;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.springframework.http.ContentDisposition;
import org.springframework.util.FileCopyUtils;

public class SupportPackageServlet extends AbstractClusterServlet {

	private static final long serialVersionUID = -8230594520590657570L;

	public static final String DOWNLOAD_ACTION = "downloadSupportPackage";
	public static final String SERVER_CONFIGURATION_PARAM = "serverConfiguration";
	public static final String LIMIT_SIZE_PARAM = "limitSize";

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ServerFacadeInternal facade = getServerFacade();
		SecurityService securityService = getSecurityService();

		String clusterToken = getClusterToken(request);
		String sessionToken = getSessionToken(request);
		// This method has no catch block, so failures here and below reach the container as thrown
		// rather than wrapped.
		if (clusterToken != null && clusterToken.length() > 0) {
			securityService.verifyNodeToken(clusterToken);
		}

		SupportPackageOptions options = new SupportPackageOptions();

		String serverConfiguration = request.getParameter(SERVER_CONFIGURATION_PARAM);
		if (serverConfiguration != null) {
			// Boolean.valueOf treats any text other than "true", ignoring case, as false; e.g.
			// serverConfiguration=yes excludes the configuration.
			options.setIncludeServerConfiguration(Boolean.valueOf(serverConfiguration));
		}
		String limitSize = request.getParameter(LIMIT_SIZE_PARAM);
		if (limitSize != null) {
			options.setLimitPackageSize(Boolean.valueOf(limitSize));
		}

		File zipFile = null;
		try {
			Response<?> resp = facade.collectSupportPackage(sessionToken, options);
			if (!resp.isOk()) {
				Message msg = resp.getMessages().get(0);
				throw new ServletException(msg.getException());
			}

			// The bean is the package file on disk; it stays referenced so the finally block can
			// delete it.
			zipFile = (File) resp.getBean();

			// The file stream is closed before the finally block deletes the file; deleteQuietly
			// ignores a null file when collection failed.
			try (InputStream in = Files.newInputStream(zipFile.toPath())) {
				response.setContentType("application/zip");
				// Spring's ContentDisposition builds the attachment header from the package file's
				// own name.
				response.addHeader("Content-Disposition", ContentDisposition.attachment().filename(zipFile.getName()).build().toString());
				// The header carries the send time in epoch milliseconds, reusing the header name
				// defined by FileDownloadServlet.
				response.addHeader(FileDownloadServlet.FILE_LAST_MODIFIED_HEADER, String.valueOf(System.currentTimeMillis()));
				FileCopyUtils.copy(in, response.getOutputStream());
			}
		} finally {
			//the package is deleted once it has been sent
			FileUtils.deleteQuietly(zipFile);
		}
	}

}
