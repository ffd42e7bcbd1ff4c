/*
 * Carries every input of an ExecuteGraph call: the session token, the sandbox and the graph path,
 * plus optional graph properties, a runtime context, CTL debug options and a mocked HTTP request.
 * The two nested static classes map the DebugOptions and HttpRequestMockup elements. They have
 * anonymous XML types, so their structure is inlined in the request rather than shared. JAXB binds
 * all fields directly, in the order given by propOrder. Optional parts that are left null are
 * omitted from the XML.
 */
package com.tordarel.server.api.webservice.generated;

import com.tordarel.server.api.debug.generated.model.Breakpoint;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper of the ExecuteGraph operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sessionToken",
    "sandboxCode",
    "graphPath",
    "debugEnabled",
    "graphProperties",
    "runtimeContext",
    "debugOptions",
    "httpRequestMockup"
})
@XmlRootElement(name = "ExecuteGraph")
public class ExecuteGraph {

    // Only these three elements and the method of HttpRequestMockup are marked required;
    // everything else may be absent.
    @XmlElement(required = true)
    protected String sessionToken;
    @XmlElement(required = true)
    protected String sandboxCode;
    @XmlElement(required = true)
    protected String graphPath;
    // A primitive boolean, so a request without the element reads back as false.
    protected boolean debugEnabled;
    // graphProperties and runtimeContext share the WSProperties type but are separate elements.
    // Either one may be null when not sent.
    protected WSProperties graphProperties;
    protected WSProperties runtimeContext;
    // The XML names are capitalised, DebugOptions and HttpRequestMockup, while the Java fields are
    // not, so renaming a field leaves the XML unchanged. propOrder, though, uses the field names.
    @XmlElement(name = "DebugOptions")
    protected DebugOptions debugOptions;
    @XmlElement(name = "HttpRequestMockup")
    protected HttpRequestMockup httpRequestMockup;

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String value) {
        this.sessionToken = value;
    }

    public String getSandboxCode() {
        return sandboxCode;
    }

    public void setSandboxCode(String value) {
        this.sandboxCode = value;
    }

    public String getGraphPath() {
        return graphPath;
    }

    public void setGraphPath(String value) {
        this.graphPath = value;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public void setDebugEnabled(boolean value) {
        this.debugEnabled = value;
    }

    public WSProperties getGraphProperties() {
        return graphProperties;
    }

    public void setGraphProperties(WSProperties value) {
        this.graphProperties = value;
    }

    public WSProperties getRuntimeContext() {
        return runtimeContext;
    }

    public void setRuntimeContext(WSProperties value) {
        this.runtimeContext = value;
    }

    public DebugOptions getDebugOptions() {
        return debugOptions;
    }

    public void setDebugOptions(DebugOptions value) {
        this.debugOptions = value;
    }

    public HttpRequestMockup getHttpRequestMockup() {
        return httpRequestMockup;
    }

    public void setHttpRequestMockup(HttpRequestMockup value) {
        this.httpRequestMockup = value;
    }

    /**
     * CTL debugging options: the breakpoints and whether execution stops at them.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "breakpoint",
        "breakingEnabled"
    })
    public static class DebugOptions {

        // Breakpoints are Breakpoint objects from the debug model package, written as one repeated
        // breakpoint element per entry. There is no setter, so callers add to the list that
        // getBreakpoint returns.
        protected List<Breakpoint> breakpoint;
        // A primitive boolean, so breaking stays off (false) when the element is absent, even when
        // breakpoints are listed.
        protected boolean breakingEnabled;

        public List<Breakpoint> getBreakpoint() {
            // Created lazily so the getter never returns null; the returned list is the field
            // itself.
            if (breakpoint == null) {
                breakpoint = new ArrayList<Breakpoint>();
            }
            return this.breakpoint;
        }

        public boolean isBreakingEnabled() {
            return breakingEnabled;
        }

        public void setBreakingEnabled(boolean value) {
            this.breakingEnabled = value;
        }

    }

    /**
     * A mocked HTTP request that a REST job is run against.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "method",
        "uri",
        "parameters",
        "headers",
        "body"
    })
    public static class HttpRequestMockup {

        // method is required; uri, parameters, headers and body are optional and read back as null
        // when absent.
        @XmlElement(required = true)
        protected String method;
        protected String uri;
        // parameters and headers are separate WSProperties elements, written in the order method,
        // uri, parameters, headers, body.
        protected WSProperties parameters;
        protected WSProperties headers;
        // body is a plain String, so any binary payload would need an encoding chosen by the
        // caller.
        protected String body;

        public String getMethod() {
            return method;
        }

        public void setMethod(String value) {
            this.method = value;
        }

        public String getUri() {
            return uri;
        }

        public void setUri(String value) {
            this.uri = value;
        }

        public WSProperties getParameters() {
            return parameters;
        }

        public void setParameters(WSProperties value) {
            this.parameters = value;
        }

        public WSProperties getHeaders() {
            return headers;
        }

        public void setHeaders(WSProperties value) {
            this.headers = value;
        }

        public String getBody() {
            return body;
        }

        public void setBody(String value) {
            this.body = value;
        }

    }

}
