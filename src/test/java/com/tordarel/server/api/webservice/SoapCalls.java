package com.tordarel.server.api.webservice;

import java.util.HashMap;

import javax.xml.ws.EndpointReference;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import org.springframework.mock.web.MockHttpServletRequest;
import org.w3c.dom.Element;

import com.tordarel.server.TestServer;
import com.tordarel.server.api.sandbox.ServletHarness;
import com.tordarel.server.api.webservice.generated.CloverServerWS;

/**
 * The SOAP service bean of the running server, handed the web service context of a call the way
 * CloverServerWSWrapper does before it delegates.
 */
final class SoapCalls {

	private SoapCalls() {
	}

	static CloverServerWS service() {
		// The bean is shared. Each call hands it a fresh call context, the way the wrapper does
		// before delegating.
		CloverServerWS ws = TestServer.bean("cloverServerWs", CloverServerWS.class);
		((WebServiceContextAware) ws).setWebServiceContext(callContext());
		return ws;
	}

	/** The context of one web service call arriving over HTTP at the server's servlet context. */
	static WebServiceContext callContext() {
		return new CallContext();
	}

	/** A session of the administrator opened through the SOAP login. */
	static String login(CloverServerWS ws) {
		// The administrator's name is also the password.
		return ws.login(TestServer.ADMIN, TestServer.ADMIN, "en").getSessionToken();
	}

	/**
	 * Scopes are ignored: every property reads as APPLICATION scope.
	 */
	private static class CallMessageContext extends HashMap<String, Object> implements MessageContext {
		private static final long serialVersionUID = 1L;

		@Override
		public void setScope(String name, Scope scope) {
		}

		@Override
		public Scope getScope(String name) {
			return Scope.APPLICATION;
		}
	}

	private static class CallContext implements WebServiceContext {
		private final CallMessageContext messageContext = new CallMessageContext();

		CallContext() {
			// A local POST to the web service path. Code that reads the caller's address sees the
			// loopback address.
			MockHttpServletRequest request = new MockHttpServletRequest(ServletHarness.webContext(), "POST", "/clover/webservice");
			request.setRemoteAddr("127.0.0.1");
			messageContext.put(MessageContext.SERVLET_REQUEST, request);
			// Beans that reach the server through the servlet context find the harness's web
			// context here.
			messageContext.put(MessageContext.SERVLET_CONTEXT, ServletHarness.webContext());
		}

		@Override
		public MessageContext getMessageContext() {
			return messageContext;
		}

		/**
		 * There is no container authentication: no principal and no roles. The session token is
		 * the only identity.
		 */
		@Override
		public java.security.Principal getUserPrincipal() {
			return null;
		}

		@Override
		public boolean isUserInRole(String role) {
			return false;
		}

		@Override
		public EndpointReference getEndpointReference(Element... referenceParameters) {
			return null;
		}

		@Override
		public <T extends EndpointReference> T getEndpointReference(Class<T> clazz, Element... referenceParameters) {
			return null;
		}
	}

}
