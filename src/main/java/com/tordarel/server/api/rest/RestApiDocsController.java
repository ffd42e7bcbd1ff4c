/*
 * Serves an HTML table of the Spring MVC handler methods whose controller class directly
 * implements an interface from the generated v1 package. docs walks every mapping in the injected
 * RequestMappingHandlerMapping and keeps those that isV1Operation accepts. For each one it reads
 * the group and summary from @Operation and emits one row per path pattern. The mapping is
 * injected by the @Resource setter, which has to run before docs is called.
 */
package com.tordarel.server.api.rest;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.stereotype.Controller;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;
import org.springframework.web.util.HtmlUtils;

import io.swagger.v3.oas.annotations.Operation;

/**
 * The REST API catalog of the GUI menu ({@code /api/rest/v1/docs.html}): a plain HTML list of the
 * v1 operations (the handler methods of the generated {@code api.rest.generated.v1} interfaces)
 * that this MVC context serves, with their HTTP methods, paths and summaries.
 */
@Controller
public class RestApiDocsController {

	private static final String V1_API_PACKAGE = "com.tordarel.server.api.rest.generated.v1";

	private RequestMappingHandlerMapping handlerMapping;

	@GetMapping(path = "/docs.html", produces = MediaType.TEXT_HTML_VALUE)
	@ResponseBody
	public String docs(HttpServletRequest request) {
		// The prefix shown before every path; for example, context "/app" and servlet "/api" give
		// "/app/api", so "/cluster/nodes" appears as "/app/api/cluster/nodes".
		String base = request.getContextPath() + request.getServletPath();
		List<String[]> rows = new ArrayList<>();
		for (Map.Entry<RequestMappingInfo, HandlerMethod> entry : handlerMapping.getHandlerMethods().entrySet()) {
			HandlerMethod handler = entry.getValue();
			if (!isV1Operation(handler)) {
				continue;
			}
			// The merged lookup also finds @Operation declared on the implemented interface
			// method; when there is no @Operation, the group and summary cells are empty.
			Operation operation = AnnotatedElementUtils.findMergedAnnotation(handler.getMethod(), Operation.class);
			String tag = operation != null && operation.tags().length > 0 ? operation.tags()[0] : "";
			String summary = operation != null ? operation.summary() : "";
			for (String path : entry.getKey().getPatternValues()) {
				// Row layout is group, path, sorted HTTP method names and summary; a mapping
				// without a method condition gets an empty method cell.
				rows.add(new String[] { tag, path, String.join(", ", entry.getKey().getMethodsCondition().getMethods().stream().map(Enum::name).sorted().toArray(String[]::new)), summary });
			}
		}
		rows.sort(Comparator.<String[], String>comparing(r -> r[0]).thenComparing(r -> r[1]).thenComparing(r -> r[2]));

		StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>REST API v1</title></head><body>\n")
				.append("<h1>REST API v1</h1>\n<p>Base URL: <code>").append(HtmlUtils.htmlEscape(base)).append("</code></p>\n")
				.append("<table border=\"1\">\n<tr><th>Group</th><th>Method</th><th>Path</th><th>Summary</th></tr>\n");
		for (String[] row : rows) {
			// Each cell is escaped and printed in the order group, method, path, summary, so
			// row[2] comes before row[1].
			html.append("<tr><td>").append(HtmlUtils.htmlEscape(row[0]))
					.append("</td><td>").append(HtmlUtils.htmlEscape(row[2]))
					.append("</td><td><code>").append(HtmlUtils.htmlEscape(base + row[1]))
					.append("</code></td><td>").append(HtmlUtils.htmlEscape(row[3])).append("</td></tr>\n");
		}
		return html.append("</table>\n</body></html>\n").toString();
	}

	private static boolean isV1Operation(HandlerMethod handler) {
		// Only interfaces declared by the bean class itself count, not ones inherited through a
		// superclass or taken from a subpackage such as model; this controller implements none, so
		// it never lists itself.
		for (Class<?> type : handler.getBeanType().getInterfaces()) {
			if (type.getPackage() != null && V1_API_PACKAGE.equals(type.getPackage().getName())) {
				return true;
			}
		}
		return false;
	}

	@Resource
	public void setRequestMappingHandlerMapping(RequestMappingHandlerMapping handlerMapping) {
		this.handlerMapping = handlerMapping;
	}
}
