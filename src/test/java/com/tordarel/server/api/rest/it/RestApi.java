package com.tordarel.server.api.rest.it;

import static org.junit.Assert.assertEquals;

import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.ResourceHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.tordarel.server.TestServer;
import com.tordarel.server.api.common.rest.GlobalExceptionHandler;
import com.tordarel.server.api.rest.CustomTypeConverters;
import com.tordarel.server.filter.AuthenticationFilter;

import org.openapitools.jackson.nullable.JsonNullableModule;

/**
 * The REST v1 MVC set-up of api-servlet.xml for one controller: the controller is wired with the
 * started server's beans (its @Resource setters), errors go through GlobalExceptionHandler, parameters through CustomTypeConverters and
 * JSON through the same Jackson set-up. Requests carry an HTTP session holding a session token,
 * the way AuthenticationFilter leaves it.
 */
final class RestApi {

	/**
	 * Java time values are written as ISO strings instead of numeric timestamps. JsonNullable
	 * fields are handled by their module. The same mapper writes responses and parses them in
	 * call.
	 */
	static final ObjectMapper JSON = Jackson2ObjectMapperBuilder.json()
			.modules(new JavaTimeModule(), new JsonNullableModule())
			.featuresToDisable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS).build();

	private RestApi() {
	}

	/** @param controller a controller whose @Resource setters the caller has already wired */
	static MockMvc mvc(Object controller) {
		// Runs on every mvc() call, so each test class reaches a started server before its first
		// request.
		TestServer.start();
		// Only this controller is mapped, and no servlet filter is registered. The byte-array and
		// string converters come before Jackson, so byte[] and String bodies such as zips and XML
		// are written as they are, not as JSON.
		return MockMvcBuilders.standaloneSetup(controller)
				.setControllerAdvice(new GlobalExceptionHandler(), new CustomTypeConverters())
				.setMessageConverters(new ByteArrayHttpMessageConverter(), new StringHttpMessageConverter(),
						new ResourceHttpMessageConverter(), new MappingJackson2HttpMessageConverter(JSON))
				.build();
	}

	static <T> T bean(String name, Class<T> type) {
		return TestServer.bean(name, type);
	}

	/** @return a session of the administrator, logged in anew */
	static MockHttpSession admin() {
		// Every call logs in again, so each session holds its own token.
		return session(TestServer.login());
	}

	static MockHttpSession session(String token) {
		MockHttpSession session = new MockHttpSession();
		// AuthenticationFilter is not in the chain, so the token must already be in the session
		// under the attribute the filter would set.
		session.setAttribute(AuthenticationFilter.TOKEN_ATTR, token);
		return session;
	}

	/** Performs the request, checks the status and returns the JSON body (null when empty). */
	static JsonNode call(MockMvc mvc, RequestBuilder request, int expectedStatus) throws Exception {
		MockHttpServletResponse response = mvc.perform(request).andReturn().getResponse();
		String body = response.getContentAsString();
		// The body is the assertion message, so a wrong status shows the server's answer.
		assertEquals(body, expectedStatus, response.getStatus());
		// An empty body gives null, so callers must not dereference the result of a call whose
		// response has no body.
		return body.isEmpty() ? null : JSON.readTree(body);
	}
}
