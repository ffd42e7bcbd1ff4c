/*
 * Client-side JAX-WS service factory for the WsJdbcAdapter port. The static block parses the
 * built-in WSDL location once. If parsing fails, the error is stored rather than thrown, and
 * __getWsdlLocation rethrows it only when a constructor that relies on that location runs.
 * Constructors that take a URL skip the built-in location entirely. The port getters ask the base
 * Service for a proxy that implements WsJdbcAdapter and is bound to the named port.
 */
package com.tordarel.server.api.wsjdbc.generated;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "WsJdbcAdapterService", targetNamespace = "http://server.tordarel.com/WsJdbcAdapter/", wsdlLocation = "file:/C:/Users/builder/dev/git/cloverdx-master/tordarel.server/web/WEB-INF/wsdl/WsJdbcAdapter.wsdl")
public class WsJdbcAdapterService
        extends Service {

    private final static URL WSJDBCADAPTERSERVICE_WSDL_LOCATION;
    private final static WebServiceException WSJDBCADAPTERSERVICE_EXCEPTION;
    private final static QName WSJDBCADAPTERSERVICE_QNAME = new QName("http://server.tordarel.com/WsJdbcAdapter/", "WsJdbcAdapterService");
    private static final String WSDLLURL_STR = "file:/C:/Users/builder/dev/git/cloverdx-master/tordarel.server/web/WEB-INF/wsdl/WsJdbcAdapter.wsdl";

    static {
        URL url = null;
        WebServiceException e = null;
        // The catch matters because an exception escaping a static initializer makes the class
        // fail to load; storing it instead lets constructors given their own URL still work.
        try {
            url = new URL(WSDLLURL_STR);
        } catch (MalformedURLException ex) {
            e = new WebServiceException(ex);
        }
        // Both static finals are assigned exactly once, after the try, as the language requires.
        WSJDBCADAPTERSERVICE_WSDL_LOCATION = url;
        WSJDBCADAPTERSERVICE_EXCEPTION = e;
    }

    /**
     * Throws the stored WebServiceException if the built-in WSDL location could not be parsed.
     */
    public WsJdbcAdapterService() {
        super(__getWsdlLocation(), WSJDBCADAPTERSERVICE_QNAME);
    }

    public WsJdbcAdapterService(WebServiceFeature... features) {
        super(__getWsdlLocation(), WSJDBCADAPTERSERVICE_QNAME, features);
    }

    /**
     * A caller-supplied location bypasses the built-in one and its stored error.
     */
    public WsJdbcAdapterService(URL wsdlLocation) {
        super(wsdlLocation, WSJDBCADAPTERSERVICE_QNAME);
    }

    public WsJdbcAdapterService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, WSJDBCADAPTERSERVICE_QNAME, features);
    }

    public WsJdbcAdapterService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public WsJdbcAdapterService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    @WebEndpoint(name = "WsJdbcAdapterPort")
    public WsJdbcAdapter getWsJdbcAdapterPort() {
        return super.getPort(new QName("http://server.tordarel.com/WsJdbcAdapter/", "WsJdbcAdapterPort"), WsJdbcAdapter.class);
    }

    @WebEndpoint(name = "WsJdbcAdapterPort")
    public WsJdbcAdapter getWsJdbcAdapterPort(WebServiceFeature... features) {
        // A fresh QName is built on each call, and the given features configure the returned
        // proxy.
        return super.getPort(new QName("http://server.tordarel.com/WsJdbcAdapter/", "WsJdbcAdapterPort"), WsJdbcAdapter.class, features);
    }

    private static URL __getWsdlLocation() {
        if (WSJDBCADAPTERSERVICE_EXCEPTION != null) {
            throw WSJDBCADAPTERSERVICE_EXCEPTION;
        }
        return WSJDBCADAPTERSERVICE_WSDL_LOCATION;
    }

}
