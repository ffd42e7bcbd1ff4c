package com.tordarel.server.api.webservice;

import javax.xml.ws.WebServiceContext;

/**
 * Implemented by a web service delegate that is created by Spring rather than by the JAX-WS
 * runtime, and so gets no {@code @Resource} injection of the {@link WebServiceContext}. The
 * endpoint that receives the call hands its own context over before delegating (see
 * {@link CloverServerWSWrapper}).
 */
public interface WebServiceContextAware {

	/**
	 * Gives the delegate the context of the web service call being served, from which it reads the
	 * message context (servlet request and context).
	 */
	void setWebServiceContext(WebServiceContext context);

}
