/*
 * Builds two MockMvc instances once per class, each from a WEB-INF XML context whose parent is the
 * started test server, and drives pages and filters through them. Only the web instance is wrapped
 * in the session-token filter, on the URL patterns web.xml gives that filter. Other tests call the
 * authenticator, the REST token lookup and the gzip and decoding filters directly on mock
 * requests.
 */
package com.tordarel.server.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.context.support.XmlWebApplicationContext;

import com.tordarel.server.TestServer;
import com.tordarel.server.api.rest.RestUtils;
import com.tordarel.server.api.sandbox.ServletHarness;
import com.tordarel.server.filter.AuthenticationFilter;
import com.tordarel.server.filter.GzipInputFilter;
import com.tordarel.server.filter.RequestDecodingFilter;
import com.tordarel.server.filter.SessionTokenFilter;
import com.tordarel.server.security.HttpAuthenticator;
import com.tordarel.server.security.SecurityService;

/**
 * Web paths: the web and api MVC contexts of web-servlet.xml and api-servlet.xml over the
 * started server, with the filters web.xml maps to the request's path.
 */
public class WebPathsTest {

	/**
	 * Built once in setUp and shared by every test; both contexts use TestServer.start() as
	 * parent, so controllers reach the server's beans.
	 */
	private static MockMvc web;
	private static MockMvc api;

	@BeforeClass
	public static void setUp() {
		web = mvc("web-servlet.xml", true);
		api = mvc("api-servlet.xml", false);
	}

	/**
	 * sessionToken chooses whether the session-token filter wraps the dispatcher, registered on
	 * every pattern web.xml maps it to.
	 */
	private static MockMvc mvc(String config, boolean sessionToken) {
		// Resources resolve from src/main/webapp on the file system, so the /WEB-INF/ location
		// below names the real descriptor files.
		MockServletContext servletContext = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
		XmlWebApplicationContext context = new XmlWebApplicationContext();
		context.setParent(TestServer.start());
		context.setServletContext(servletContext);
		context.setConfigLocation("/WEB-INF/" + config);
		// Refresh loads the beans from the parent, servlet context and location, so all three have
		// to be set before it.
		context.refresh();
		return sessionToken
				? MockMvcBuilders.webAppContextSetup(context).addFilter(new SessionTokenFilter(), WebXml.filterPatterns("SessionToken")).build()
				: MockMvcBuilders.webAppContextSetup(context).build();
	}

	/**
	 * Stores a freshly logged token under the attribute the authentication filter reads, so
	 * requests with this session count as logged in.
	 */
	private static MockHttpSession loggedSession() {
		MockHttpSession session = new MockHttpSession();
		session.setAttribute(AuthenticationFilter.TOKEN_ATTR, TestServer.login());
		return session;
	}

	/** The pages see the session's user */
	@Test
	public void pagesAnswerTheLoggedUserTheirOwnPage() throws Exception {
		MockHttpSession session = loggedSession();
		MvcResult home = web.perform(get("/home").servletPath("/home").session(session)).andReturn();
		// The home model's config value, taken as a string, has to name the admin user the token
		// belongs to.
		assertTrue(String.valueOf(home.getModelAndView().getModel().get("config")).contains(TestServer.ADMIN));
		for (String page : new String[] { "data-manager", "wrangler", "data-app" }) {
			MvcResult result = web.perform(get("/" + page).servletPath("/" + page).session(session)).andReturn();
			assertEquals(page, result.getModelAndView().getViewName());
		}
		// The same page without a session renders the login view instead.
		assertEquals("login", web.perform(get("/data-manager").servletPath("/data-manager")).andReturn().getModelAndView().getViewName());
	}

	/** Password change and logout reach the session; the logout redirect keeps the target as given */
	@Test
	public void changePasswordAndLogoutUseTheSession() throws Exception {
		MockHttpSession session = loggedSession();
		String token = (String) session.getAttribute(AuthenticationFilter.TOKEN_ATTR);
		MockHttpServletResponse empty = web.perform(post("/changepwd").servletPath("/changepwd").param("p", "").session(session)).andReturn().getResponse();
		assertEquals(400, empty.getStatus());
		assertTrue(empty.getContentAsString(), empty.getContentAsString().contains("error"));

		// The URI includes the /clover context, so contextPath and servletPath are both set for
		// the dispatcher to map /logout; redirectTo comes back as the redirect unchanged.
		MockHttpServletResponse logout = web.perform(get("/clover/logout").servletPath("/logout").param("redirectTo", "/clover/gui/login.jsf")
				.contextPath("/clover").session(session)).andReturn().getResponse();
		assertEquals("/clover/gui/login.jsf", logout.getRedirectedUrl());
		assertTrue(session.isInvalid());
		// Logout both invalidates the HTTP session and revokes the token, so the token saved
		// before no longer validates.
		assertFalse(TestServer.bean("security", SecurityService.class).isSessionTokenValid(token));
	}

	/** Basic credentials without a session give REST its token */
	@Test
	public void basicAuthenticationGivesRestItsToken() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/clover/api/rest/v1/sandboxes");
		// The Basic scheme sends Base64 of username:password after the scheme name.
		request.addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString("clover:clover".getBytes(StandardCharsets.UTF_8)));
		assertTrue(TestServer.bean("httpAuthenticator", HttpAuthenticator.class).checkAuthentication(request, new MockHttpServletResponse()));
		// getSessionToken takes no request argument, so the checked request is bound to the thread
		// first; finally unbinds it for later tests.
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
		try {
			assertTrue(TestServer.bean("security", SecurityService.class).isSessionTokenValid(RestUtils.getSessionToken()));
		} finally {
			RequestContextHolder.resetRequestAttributes();
		}
	}

	/** /model and /resource read their paths under the servlet mappings /model/* and /resource/* */
	@Test
	public void modelAndResourcePathsUnderTheirMappings() throws Exception {
		MockHttpSession session = loggedSession();
		assertEquals("/model/*", WebXml.filterPatterns("SessionToken")[8]);
		// With servletPath /model, the app name is read from the rest of the path; the bare path
		// lists the models, none here.
		assertEquals("[]", web.perform(get("/clover/model").contextPath("/clover").servletPath("/model").session(session)).andReturn().getResponse().getContentAsString());
		MockHttpServletResponse unknown = web.perform(get("/clover/model/no-such-app").contextPath("/clover").servletPath("/model").session(session)).andReturn().getResponse();
		assertEquals(404, unknown.getStatus());
		// The 404 text may land in the error message or in the body, so both are joined before
		// looking for the quoted path.
		assertTrue(unknown.getContentAsString(), (unknown.getErrorMessage() + unknown.getContentAsString()).contains("'/no-such-app'"));
		// no branding configured: the code's own 404 naming the full path
		MockHttpServletResponse branding = web.perform(get("/clover/resource/branding/logo.png").contextPath("/clover").servletPath("/resource").session(session)).andReturn().getResponse();
		assertEquals(404, branding.getStatus());
		assertTrue(branding.getContentAsString(), (branding.getErrorMessage() + branding.getContentAsString()).contains("'/resource/branding/logo.png'"));
	}

	/** The REST catalog of the GUI menu lists the v1 operations */
	@Test
	public void docsPageListsTheV1Operations() throws Exception {
		// The api context has no session-token filter, so the docs page is fetched without a
		// session.
		MockHttpServletResponse docs = api.perform(get("/clover/api/rest/v1/docs.html").contextPath("/clover").servletPath("/api/rest/v1")).andReturn().getResponse();
		assertEquals(200, docs.getStatus());
		assertTrue(docs.getContentAsString().contains("/clover/api/rest/v1/sandboxes/{sandboxCode}"));
		assertTrue(docs.getContentAsString().contains("List users"));
	}

	/** A gzip form reaches the cluster data pipe unpacked */
	@Test
	public void gzipFormIsUnpackedBeforeItIsDecoded() throws Exception {
		List<String> chain = WebXml.filtersFor("/clusterDataPipe");
		// filtersFor keeps web.xml mapping order, so this pins GzipInput ahead of RequestDecoding
		// for this path.
		assertTrue(chain.toString(), chain.indexOf("GzipInput") < chain.indexOf("RequestDecoding"));

		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(body)) {
			// The form is gzip-compressed, and %3A is the URL-encoded colon that decoding has to
			// turn back into A:B.
			gzip.write("dataSourceRunId=1&graphElementId=A%3AB".getBytes(StandardCharsets.UTF_8));
		}
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/clover/clusterDataPipe");
		request.addHeader("Content-Encoding", "gzip");
		request.setContentType("application/x-www-form-urlencoded");
		request.setContent(body.toByteArray());
		// The final servlet records the two parameters it receives, so the assertions see what the
		// filters handed on.
		String[] seen = new String[2];
		HttpServlet servlet = new HttpServlet() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void service(HttpServletRequest req, HttpServletResponse resp) {
				seen[0] = req.getParameter("dataSourceRunId");
				seen[1] = req.getParameter("graphElementId");
			}
		};
		GzipInputFilter gzipFilter = new GzipInputFilter();
		// The gzip filter is initialised with a config over the harness's web context; the
		// decoding filter is used without init.
		gzipFilter.init(new MockFilterConfig(ServletHarness.webContext()));
		new MockFilterChain(servlet, gzipFilter, new RequestDecodingFilter()).doFilter(request, new MockHttpServletResponse());
		assertEquals("1", seen[0]);
		assertEquals("A:B", seen[1]);
	}
}
