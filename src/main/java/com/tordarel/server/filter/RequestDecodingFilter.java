/*
 * Wraps each request so that parameters are parsed by the wrapper itself instead of the container.
 * Query-string pairs are decoded as UTF-8. For POST, PUT and PATCH requests whose content type
 * matches HttpErrorResponder.formContentTypes, the body pairs are also decoded, using the request
 * charset. Multipart requests instead take a copy of the container's parameter map. Parsing runs
 * on the first call to any parameter accessor and the result is cached in the wrapper; path info
 * is likewise computed once through HttpErrorResponder.readPathInfo.
 */
package com.tordarel.server.filter;

import com.tordarel.server.utils.http.HttpErrorResponder;
import com.tordarel.server.worker.commons.filter.HttpFilterBase;

import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class RequestDecodingFilter extends HttpFilterBase {
	private static final Logger logger = Logger.getLogger(RequestDecodingFilter.class);
   
    private static class DecodedHttpRequest extends HttpServletRequestWrapper {
        /**
         * Captured once in the constructor from the wrapped request, so getQueryString and
         * readParameters both see that value.
         */
        private final String queryString;
        private String pathInfo;
        /**
         * Separate flag so a null result from readPathInfo is also cached, and readPathInfo runs
         * at most once per request.
         */
        private boolean pathInfoLoaded;
        /**
         * Stays null until the first parameter accessor runs; afterwards every parameter getter
         * reads this same cached map.
         */
        private Map<String, String[]> parameters;
        
        public DecodedHttpRequest(HttpServletRequest request) {
            super(request);
            this.queryString = request.getQueryString();
        }
     
        @Override 
        public String getCharacterEncoding() {
            String charset = super.getCharacterEncoding();
            
            return charset != null ? charset : "UTF-8";
        }
        
        @Override
        public String getPathInfo() {
            if (!pathInfoLoaded) {
                pathInfo = HttpErrorResponder.readPathInfo(this);
                
                pathInfoLoaded = true;
            }
            
            return pathInfo;
        }
        
        @Override
        public String getParameter(String name) {
            String[] values = loadParameters().get(name);
            // A missing name or an empty value array both give null; otherwise only the first
            // value is returned, e.g. "a=1&a=2" gives "1".
            return values != null && values.length > 0 ? values[0] : null;
        }
        
        @Override
        public Map<String, String[]> getParameterMap() {
            return Collections.unmodifiableMap(loadParameters());
        }
        
        @Override
        public String[] getParameterValues(String name) {
            String[] values = loadParameters().get(name);
            // Cloned so a caller that modifies the returned array cannot change the cached values.
            return values != null ? values.clone() : null;
        }
        
        @Override
        public Enumeration<String> getParameterNames() {
            return Collections.enumeration(loadParameters().keySet());
        }
        
        // parameters are parsed lazily on first access
        private Map<String, String[]> loadParameters() {
            // Lower-casing makes the check case-insensitive, so "Multipart/Form-Data" also takes
            // the container's map. The null check keeps the copy from being repeated on later
            // calls.
            if (parameters == null && getContentType() != null && getContentType().toLowerCase().startsWith("multipart/")) {
                // multipart fields are parsed by the container (the servlet's multipart config)
                parameters = new LinkedHashMap<>(super.getParameterMap());
            }
            // Reached on the first call for every non-multipart request; once the multipart branch
            // has filled the map, this block is skipped.
            if (parameters == null) {
                try {
                    Map<String, List<String>> tempParameters = readParameters();
                    
                    parameters = new LinkedHashMap<>(tempParameters.size());
                    
                    for (Map.Entry<String, List<String>> e : tempParameters.entrySet()) {
                        // The LinkedHashMap keeps keys in order of first appearance, and each list
                        // becomes an array in arrival order.
                        parameters.put(e.getKey(), e.getValue().toArray(new String[e.getValue().size()]));
                    }
                } catch (IOException e) {
                    logger.error("Could not parse request parameters", e);
                    // On a read failure an empty map is cached, so later calls return no
                    // parameters instead of retrying the read.
                    parameters = Collections.emptyMap();
                }
            }
            
            return parameters;
        }
        
        @Override
        public String getQueryString() {
            return queryString;
        }
        
        private Map<String, List<String>> readParameters() throws IOException {
            LinkedHashMap<String, List<String>> parameters = new LinkedHashMap<>();
            
            // The query string is parsed before the body, so for a repeated key the query values
            // come first in the array.
            String queryString = getQueryString();
            if (queryString != null) {
                parseQuery(queryString, "UTF-8", parameters);
            }
            
            boolean bodyReading = "POST".equalsIgnoreCase(getMethod()) || "PUT".equalsIgnoreCase(getMethod()) || "PATCH".equalsIgnoreCase(getMethod());
            // Body parsing needs three things: a body-carrying method, a non-null content type,
            // and a form content type; otherwise only the query string counts.
            if (bodyReading && getContentType() != null && HttpErrorResponder.formContentTypes.match(getContentType())) {
                Reader reader = null;
                try {
                    reader = getReader();
                    char[] buff = new char[1024];
                    StringBuilder builder = new StringBuilder();
                    int len;
                    // read returns -1 at end of stream, which ends the loop; the whole body is
                    // buffered before any decoding.
                    while ((len = reader.read(buff)) >= 0) {
                        builder.append(buff, 0, len);
                    }
                    
                    String charset = getCharacterEncoding();
                    if (charset == null) {
                        charset = "UTF-8";
                    }
                    // The body is decoded with getCharacterEncoding, which falls back to UTF-8
                    // when the client declared no charset.
                    parseQuery(builder.toString(), charset, parameters);
                } finally {
                    IOUtils.closeQuietly(reader);
                }
            }
            
            return parameters;
        }
        
        private void parseQuery(String query, String charset, Map<String, List<String>> parameters) throws UnsupportedEncodingException {
            // StringTokenizer skips empty tokens, so "a=1&&b=2" yields exactly two pairs and an
            // empty query adds nothing.
            StringTokenizer st = new StringTokenizer(query, "&");
            
            while (st.hasMoreTokens()) {
                String pair = st.nextToken();
                String key, value;
                
                // Splits at the first '=' only: "a=b=c" gives key "a" and value "b=c", "x=" gives
                // value "", and "flag" with no '=' gives key "flag" and value "".
                int i = pair.indexOf('=');
                if (i >= 0) {
                    // URLDecoder turns '+' into a space and %XX sequences into characters. A
                    // malformed escape such as "%zz" throws IllegalArgumentException, which is not
                    // an IOException and so escapes the handler in loadParameters.
                    key = URLDecoder.decode(pair.substring(0, i), charset);
                    if (i + 1 < pair.length()) {
                        value = URLDecoder.decode(pair.substring(i + 1), charset);
                    } else {
                        value = "";
                    }
                } else {
                    key = URLDecoder.decode(pair, charset);
                    value = "";
                }
                
                // Repeated keys append to the existing list, so "a=1&a=2" stores ["1", "2"] under
                // "a".
                List<String> list = parameters.get(key);
                if (list == null) {
                    list = new ArrayList<>(1);
                    parameters.put(key, list);
                }
                list.add(value);
            }
        }
     
    }

    @Override
    public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Only the wrapper travels down the chain, so later filters and servlets see the decoded
        // parameters.
        chain.doFilter(new DecodedHttpRequest(request), response);
    }

}
