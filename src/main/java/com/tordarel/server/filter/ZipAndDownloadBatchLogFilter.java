/*
 * Supplies the request-specific part of the integration log line: the method, the URL-decoded
 * servlet path, the storage parameter and, at debug level only, every filePath value.
 */
package com.tordarel.server.filter;

import com.tordarel.server.utils.Utils;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

public class ZipAndDownloadBatchLogFilter extends AbstractServerIntegrationLogFilter {

	@Override
	protected void appendRequestDetails(HttpServletRequest request, StringBuilder requestDataText) {
		requestDataText.append(", operation=")
			.append(request.getMethod())
			.append(" ")
			.append(Utils.urlDecode(request.getServletPath()));
		// A missing storage parameter is written as the text "null".
		requestDataText.append(", storage=" + request.getParameter("storage"));
		if (integrationLogger.isDebugEnabled()) {
			// The file paths are gathered only when debug logging is enabled, so the list can be
			// left out of normal logs; a request with no filePath adds nothing.
			String[] filePaths= request.getParameterValues("filePath");
			if (filePaths != null) {
				requestDataText.append(", filePath=" + Arrays.toString(filePaths));
			}
		}
	}
}
