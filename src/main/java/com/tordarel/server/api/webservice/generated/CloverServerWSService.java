/*
 * Creates JAX-WS client proxies for the CloverServerWS port. A static block parses a built-in WSDL
 * file URL once, when the class loads. The constructors that take no URL read it back through
 * __getWsdlLocation. If parsing failed, the stored WebServiceException is thrown from those
 * constructors instead of during class loading, so the class still loads and the constructors that
 * take a URL still work. getCloverServerWSPort asks the Service base class for a proxy typed as
 * CloverServerWS, bound to a port name in the same namespace as the service.
 */
package com.tordarel.server.api.webservice.generated;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "CloverServerWS_service", targetNamespace = "http://server.tordarel.com/CloverServerWS/", wsdlLocation = "file:/C:/Sources/cloverrepo/master/tordarel.server/web/WEB-INF/wsdl/CloverServerWS.wsdl")
public class CloverServerWSService
    extends Service
{

    private final static URL CLOVERSERVERWSSERVICE_WSDL_LOCATION;
    /**
     * Holds the parse failure, or null on success; exactly one of this field and the location
     * field ends up non-null.
     */
    private final static WebServiceException CLOVERSERVERWSSERVICE_EXCEPTION;
    /**
     * Service name used by every constructor that is not handed its own QName; it must match the
     * service entry in the WSDL.
     */
    private final static QName CLOVERSERVERWSSERVICE_QNAME = new QName("http://server.tordarel.com/CloverServerWS/", "CloverServerWS_service");

    static {
        // Both values are gathered in locals first because each static final field must be
        // assigned exactly once, whichever way the try ends.
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("file:/C:/Sources/cloverrepo/master/tordarel.server/web/WEB-INF/wsdl/CloverServerWS.wsdl");
        } catch (MalformedURLException ex) {
            e = new WebServiceException(ex);
        }
        CLOVERSERVERWSSERVICE_WSDL_LOCATION = url;
        CLOVERSERVERWSSERVICE_EXCEPTION = e;
    }

    /**
     * Throws the stored WebServiceException here if the built-in URL could not be parsed.
     */
    public CloverServerWSService() {
        super(__getWsdlLocation(), CLOVERSERVERWSSERVICE_QNAME);
    }

    public CloverServerWSService(WebServiceFeature... features) {
        super(__getWsdlLocation(), CLOVERSERVERWSSERVICE_QNAME, features);
    }

    /**
     * Lets callers point at a reachable WSDL copy, bypassing the built-in location and its stored
     * failure.
     */
    public CloverServerWSService(URL wsdlLocation) {
        super(wsdlLocation, CLOVERSERVERWSSERVICE_QNAME);
    }

    public CloverServerWSService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, CLOVERSERVERWSSERVICE_QNAME, features);
    }

    /**
     * The caller's QName replaces the default service name, so it must name a service present in
     * the given WSDL.
     */
    public CloverServerWSService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public CloverServerWSService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }


    @WebEndpoint(name = "CloverServerWS_port")
    public CloverServerWS getCloverServerWSPort() {
        // Builds a fresh port QName on each call; its namespace and local part must match the port
        // declared in the WSDL for getPort to resolve it.
        return super.getPort(new QName("http://server.tordarel.com/CloverServerWS/", "CloverServerWS_port"), CloverServerWS.class);
    }

    @WebEndpoint(name = "CloverServerWS_port")
    public CloverServerWS getCloverServerWSPort(WebServiceFeature... features) {
        return super.getPort(new QName("http://server.tordarel.com/CloverServerWS/", "CloverServerWS_port"), CloverServerWS.class, features);
    }

    /**
     * Rethrows the same stored exception instance on every call, so each default-location
     * constructor fails the same way.
     */
    private static URL __getWsdlLocation() {
        if (CLOVERSERVERWSSERVICE_EXCEPTION!= null) {
            throw CLOVERSERVERWSSERVICE_EXCEPTION;
        }
        return CLOVERSERVERWSSERVICE_WSDL_LOCATION;
    }

}
