/*
 * Serves resources under /resource over HTTP: custom icons of REST service jobs, entries of the
 * branding file, and internal resources that the branding file can override. Two @ModelAttribute
 * methods supply each handler with the session token from a request attribute and the path within
 * the application. Branding entries are looked up through BrandingResourceProvider and written by
 * BrandingResourceResponseWriter, and internal paths fall back to the JSF resource handler.
 * Failures surface as ResponseStatusException with 400, 404 or 500.
 */
package com.tordarel.server.web;

import com.tordarel.server.Msg;
import com.tordarel.server.dataservice.RestJobConfiguration;
import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.facade.api.listing.DataServiceJobFilter;
import com.tordarel.server.facade.api.listing.DataServiceJobOrder;
import com.tordarel.server.web.jsf.JsfApplication;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetel.util.file.FileUtils;
import org.jetel.util.file.SandboxUrlUtils;
import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.accept.PathExtensionContentNegotiationStrategy;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.util.UrlPathHelper;

@RestController
@RequestMapping(value = ResourcePaths.RESOURCE_PATH)
public class ResourceController {

	private static final Logger LOG = Logger.getLogger(ResourceController.class);

	private static final String INTERNAL_PATH = '/' + "internal";
	private static final String BRANDING_PATH = "/branding";
	/**
	 * Length of the prefix to strip to get the resource path: "/resource" (9) plus "/internal" (9)
	 * plus the slash after it gives 19, so "/resource/internal/css/a.css" yields "css/a.css".
	 */
	private static final int INTERNAL_PREFIX_LENGTH = ResourcePaths.RESOURCE_PATH.length() + INTERNAL_PATH.length() + 1;
	/**
	 * Same for branding: 9 + 9 + 1 = 19, so "/resource/branding/messages.json" yields
	 * "messages.json".
	 */
	private static final int BRANDING_PREFIX_LENGTH = ResourcePaths.RESOURCE_PATH.length() + BRANDING_PATH.length() + 1;

	private ServletContext servletContext;
	private ServerFacade serverFacade;
	private BrandingResourceProvider brandingResourceProvider;
	private BrandingResourceResponseWriter brandingResourceResponseWriter;

	/**
	 * Chooses the icon's content type from the file extension of its URL.
	 */
	private PathExtensionContentNegotiationStrategy contentNegotiationStrategy = new PathExtensionContentNegotiationStrategy();

	@ModelAttribute("sessionToken")
	public String getSessionToken(HttpServletRequest req) {
		// Reads the session token from the request attribute "sToken"; it is null when absent, and
		// handlers pass it on as is.
		return (String) req.getAttribute("sToken");
	}

	@ModelAttribute("pathInfo")
	public String getPathInfo(HttpServletRequest req) {
		// The path excludes the servlet context path, so the prefix lengths above match it.
		return UrlPathHelper.defaultInstance.getPathWithinApplication(req);
	}

	/**
	 * Returns REST service job's custom icon, if it's set in its job settings.
	 * Otherwise returns 404.
	 */
	@ResponseBody
	@GetMapping(path = "/icon/{dataAppId}")
	public ResponseEntity<Resource> getIcon(@ModelAttribute("sessionToken") String sToken, @PathVariable("dataAppId") Long dataAppId) throws IOException {
		// Only a null id is rejected with 400.
		if (dataAppId == null) {
			return ResponseEntity.badRequest().build();
		}
		final DataServiceJobFilter filter = new DataServiceJobFilter();
		filter.setId(dataAppId);
		// Looks the job up by id through the facade under the caller's session token.
		final Response serverResponse = serverFacade.findDataServiceJobs(sToken, filter, new DataServiceJobOrder(DataServiceJobOrder.OrderBy.name, true), -1, -1);
		if (serverResponse.isOk()) {
			List<RestJobConfiguration> data = (List<RestJobConfiguration>) serverResponse.getBean();
			// Exactly one job gives the icon; no job gives 404, more than one gives 500, and a
			// failed facade call gives 500 carrying its first error message.
			if (data.size() == 1) {
				final String iconUrlStr = data.get(0).getSettings() != null ? data.get(0).getSettings().getIconUrl() : null;

				if (!StringUtils.isEmpty(iconUrlStr)) {
					try {
						// The icon URL from the job settings is resolved against the URL of the
						// job's sandbox.
						URL fileURL = FileUtils.getFileURL(SandboxUrlUtils.getSandboxUrl(data.get(0).getJob().getSandboxCode()), iconUrlStr);
						// The stream is handed to InputStreamResource and read when Spring writes
						// the body.
						final InputStream is = fileURL.openStream();
						final MediaType contentType = contentNegotiationStrategy.getMediaTypeForResource(new UrlResource(fileURL));
						final HttpHeaders headers = new HttpHeaders();
						if (contentType != null) {
							headers.setContentType(contentType);
						}
						final Resource file = new InputStreamResource(is, fileURL.toString());
						return ResponseEntity.ok().headers(headers).body(file);
					} catch (IOException ex) {
						// An IOException, such as from opening the URL, means 404; any other
						// failure means 500.
						throw new ResponseStatusException(HttpStatus.NOT_FOUND, String.format("Invalid icon URL '%s' for data service id=%s", iconUrlStr, dataAppId));
					} catch (Exception ex) {
						throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, String.format("Unable to resolve icon url '%s' for data service id=%s", iconUrlStr, dataAppId));
					}
				} else {
					throw new ResponseStatusException(HttpStatus.NOT_FOUND, String.format("No icon defined for data service id=%s", dataAppId));
				}
			} else if (data.isEmpty()) {
				throw new ResponseStatusException(HttpStatus.NOT_FOUND, String.format("Data service not found id=%s", dataAppId));
			} else {
				throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, String.format("More than one data service found id=%s", dataAppId));
			}
		} else {
			throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, String.format("Data service not found id=%s with error message '%s'", dataAppId, Msg.getMsg((Message) serverResponse.getErrorMessages().get(0))));
		}
	}

	/**
	 * Writes the branding file entry found under the path following
	 * /resource/branding/ to http response.
	 */
	@GetMapping(path = BRANDING_PATH + "/**")
	public void serveBranding(@ModelAttribute("pathInfo") String path, HttpServletResponse resp, HttpServletRequest req) throws IOException {
		boolean found = false;
		// A path ending at the prefix, like "/resource/branding/" (19 characters), has nothing
		// after it and gives 404.
		if (path.length() > BRANDING_PREFIX_LENGTH) {
			final String brandingResPath = path.substring(BRANDING_PREFIX_LENGTH);

			try {
				final BrandingResourceProvider.BrandingResource brandingResource = brandingResourceProvider.getBrandingResource(brandingResPath);
				if (brandingResource != null) {
					brandingResourceResponseWriter.writeToResponse(brandingResource, req, resp);
					found = true;
				}
			} catch (Exception ex) {
				// Any failure, including one while writing the response, becomes a logged 500; the
				// 404 below is thrown outside the try, so it stays a 404.
				throw resourceReadError(brandingResPath, ex);
			}
		}
		if (!found) {
			throw resourceNotFound(path);
		}
	}

	/**
	 * Writes the resource found under the path following /resource/internal/ to http response,
	 * taken from the branding file if present there, otherwise from the JSF resources.
	 */
	@GetMapping(path = INTERNAL_PATH + "/**")
	public void serveInternal(@ModelAttribute("pathInfo") String path, HttpServletResponse resp, HttpServletRequest req) throws IOException {
		boolean found = false;
		if (path.length() > INTERNAL_PREFIX_LENGTH) {
			final String resourcePath = path.substring(INTERNAL_PREFIX_LENGTH);

			try {
				// The branding file is checked first, so an entry with the same path there
				// replaces the built-in resource.
				final BrandingResourceProvider.BrandingResource brandingResource = brandingResourceProvider.getBrandingResource(resourcePath);
				if (brandingResource != null) {
					brandingResourceResponseWriter.writeToResponse(brandingResource, req, resp);
					found = true;
				}

				// Falls back to the JSF resource library "primefaces-clover" when the branding
				// file has no such entry.
				if (!found) {
					// create JSF resource instance
					final javax.faces.application.Resource resource = JsfApplication.getFacesContext(servletContext, req, resp)
							.getApplication().getResourceHandler().createResource(resourcePath, "primefaces-clover");

					if (resource != null) {
						// resource found
						for (final Map.Entry<String, String> entry: resource.getResponseHeaders().entrySet()) {
							resp.setHeader(entry.getKey(), entry.getValue());
						}
						try (final InputStream is = resource.getInputStream()) {
							IOUtils.copy(is, resp.getOutputStream());
						}
						found = true;
					}
				}
			} catch (Exception ex) {
				throw resourceReadError(resourcePath, ex);
			}
		}
		if (!found) {
			throw resourceNotFound(path);
		}
	}

	/**
	 * Logs the cause; the response carries only the message.
	 */
	private ResponseStatusException resourceReadError(final String resourcePath, final Exception ex) {
		final String msg = String.format("Unable to read resource '%s'", resourcePath);
		LOG.error(msg, ex);
		return new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, msg);
	}

	/**
	 * The message shows the full request path, prefix included.
	 */
	private ResponseStatusException resourceNotFound(String path) {
		return new ResponseStatusException(HttpStatus.NOT_FOUND, String.format("Resource not found '%s'", path));
	}

	@javax.annotation.Resource
	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	@javax.annotation.Resource
	public void setServerFacade(ServerFacade serverFacade) {
		this.serverFacade = serverFacade;
	}

	@javax.annotation.Resource
	public void setBrandingResourceProvider(BrandingResourceProvider brandingResourceProvider) {
		this.brandingResourceProvider = brandingResourceProvider;
	}

	@javax.annotation.Resource
	public void setBrandingResourceResponseWriter(BrandingResourceResponseWriter brandingResourceResponseWriter) {
		this.brandingResourceResponseWriter = brandingResourceResponseWriter;
	}
}
