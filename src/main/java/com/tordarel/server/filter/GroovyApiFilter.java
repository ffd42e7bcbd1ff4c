/*
 * Answers 404 Not Found to every request unless GroovyApiAccessChecker reports the sandboxed
 * Groovy API as enabled for the server facade. The facade is looked up from the Spring web context
 * on the first request and then cached. init only records the servlet context for that lookup.
 */
package com.tordarel.server.filter;

import com.tordarel.server.api.sandbox.GroovyApiAccessChecker;
import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.worker.commons.filter.HttpFilterBase;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Servlet filter that checks whether access to sandboxed Groovy API is allowed
 * and send 404 response if not.
 *
 */
public class GroovyApiFilter extends HttpFilterBase {

    /**
     * Null until the first request; concurrent first requests may each resolve it.
     */
    private ServerFacade serverFacade;
    private ServletContext servletContext;

    @Override
    public void doFilter(final HttpServletRequest req, final HttpServletResponse resp, final FilterChain chain)
            throws IOException, ServletException {

        // The enablement check runs on every request, while the facade lookup happens only once.
        if (GroovyApiAccessChecker.isGroovyApiEnabled(getServerFacade())) {
            // proceed down the filter chain - pass through
            chain.doFilter(req, resp);
        } else {
            // return not found
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        this.servletContext = filterConfig.getServletContext();
    }

    private ServerFacade getServerFacade() {
        if (serverFacade == null) {
            // getRequiredWebApplicationContext throws IllegalStateException when no Spring context
            // is registered, instead of returning null.
            WebApplicationContext wac = WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext);
            serverFacade = (ServerFacade) wac.getBean("serverFacade");
        }
        return serverFacade;
    }
}
