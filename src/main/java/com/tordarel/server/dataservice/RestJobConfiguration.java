/*
 * Holds one REST job's endpoint definition and answers whether incoming requests or other endpoint
 * definitions hit it. The full constructor compiles the URL path into a UriTemplate and a copy
 * with the variable names stripped. It then checks the path variables against the declared path
 * parameters. The second constructor records a known error and always gives an invalid
 * configuration. Matching and overlap methods call checkValid first, so they throw on an invalid
 * configuration.
 */
package com.tordarel.server.dataservice;

import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.persistent.CopySupport;
import com.tordarel.server.persistent.DataServiceJob;
import com.tordarel.server.utils.dataservicejob.DataServiceJobUtils;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.jetel.graph.rest.jaxb.EndpointSettings;
import org.jetel.graph.rest.jaxb.RequestMethod;
import org.jetel.graph.rest.jaxb.RequestParameter;
import org.jetel.graph.rest.jaxb.RestJobResponseStatus;
import org.jetel.metadata.DataRecordMetadata;
import org.springframework.web.util.UriTemplate;

public class RestJobConfiguration implements CopySupport<RestJobConfiguration>, Serializable {

    private static final long serialVersionUID = 7642132689619886177L;

    /**
     * The match is non-greedy, so each {...} is taken separately: "/a/{x}/b/{y}" becomes
     * "/a/{}/b/{}".
     */
    public final static Pattern RESTJOB_VARIABLE_PATTERN = Pattern.compile("\\{.*?\\}");

    private final static String RESTJOB_NO_VARIABLE = "{}";

    /**
     * Possible error message identifiers
     */
    private static final String MSG_DATA_SERVICE_BAD_PATH_URL_PARAMETERS = "MSG_DATA_SERVICE_BAD_PATH_URL_PARAMETERS";
    private static final String MSG_DATA_SERVICE_IS_INVALID = "MSG_DATA_SERVICE_IS_INVALID";

    /**
     * Returns null when the configuration is valid, otherwise an error message. Any missing input
     * gives MSG_DATA_SERVICE_IS_INVALID. "/orders" with a path parameter "id" fails, and so does
     * "/orders/{id}" when the path parameters lack "id". Extra path parameters are accepted once
     * the URL has at least one variable.
     */
    private static Message validateConfiguration(UriTemplate urlTemplate, EndpointSettings settings, DataServiceJob job, String outputFormat, RestJobResponseStatus responseStatus,
            String urlWithoutVariables) {
        if (settings == null || outputFormat == null || responseStatus == null
                || urlTemplate == null || urlWithoutVariables == null) {
            return Message.createKeyMsg(Response.MessageType.error, MSG_DATA_SERVICE_IS_INVALID);
        }

        List<String> existingVariableNames = new UriTemplate(urlTemplate.toString()).getVariableNames();
        // Only parameters located in the path take part; parameters in other locations are
        // ignored.
        Set<String> definedVariableNames = settings.getRequestParameters().stream()
                .filter(p -> p.getLocation() == RequestParameter.Location.path)
                .map(RequestParameter::getName)
                .collect(Collectors.toSet());

        if (existingVariableNames.isEmpty() && !definedVariableNames.isEmpty()) {
            //no variables defined in url, but we have path parameters defined
            return Message.createKeyMsg(Response.MessageType.error, MSG_DATA_SERVICE_BAD_PATH_URL_PARAMETERS);
        }

        Set<String> notDefinedVariables = new HashSet<>(existingVariableNames);
        notDefinedVariables.removeAll(definedVariableNames);
        if (!notDefinedVariables.isEmpty()) {
            //some path variable in url is not in parameters definitions
            return Message.createKeyMsg(Response.MessageType.error, MSG_DATA_SERVICE_BAD_PATH_URL_PARAMETERS);
        }

        return null;
    }

    private final UriTemplate uriTemplate;

    private DataServiceJob job;

    private final EndpointSettings settings;

    private final String urlWithoutVariable;

    private final String outputFormat;

    private final RestJobResponseStatus responseStatus;

    private boolean published;

    /**
     * Starts as the validation result and can be replaced through setErrorMessage.
     * validConfiguration, by contrast, is fixed at construction. isValid needs both to be clean.
     */
    private Message errorMessage;

    /**
     * Set only from outside through setEndpointValid, and not part of isValid.
     */
    private boolean endpointValid;

    private final boolean validConfiguration;

    private final DataRecordMetadata outputMetadata;

    public RestJobConfiguration(DataServiceJob job, EndpointSettings settings, String outputFormat, RestJobResponseStatus responseStatus, DataRecordMetadata outputMetadata) {
        Objects.requireNonNull(job);
        this.job = job;
        this.settings = settings;
        this.outputFormat = outputFormat;
        this.responseStatus = responseStatus;
        this.outputMetadata = outputMetadata;

        // Without a URL path both template fields stay null, and validateConfiguration then
        // reports the configuration as invalid.
        if (settings.getUrlPath() != null) {
            this.uriTemplate = new UriTemplate(settings.getUrlPath());
            this.urlWithoutVariable = RESTJOB_VARIABLE_PATTERN.matcher(settings.getUrlPath()).replaceAll(RESTJOB_NO_VARIABLE);
        } else {
            this.uriTemplate = null;
            this.urlWithoutVariable = null;
        }

        errorMessage = validateConfiguration(uriTemplate, this.settings, this.job, this.outputFormat, this.responseStatus, urlWithoutVariable);
        validConfiguration = errorMessage == null;
    }

    public RestJobConfiguration(DataServiceJob job, Message errorMessage) {
        this.job = job;
        this.errorMessage = errorMessage;
        validConfiguration = false;

        this.settings = null;
        this.outputFormat = null;
        this.responseStatus = null;
        this.uriTemplate = null;
        this.urlWithoutVariable = null;
        this.outputMetadata = null;
    }

    /**
     * The method name must equal a configured method name exactly, case included, before the path
     * is checked against the template.
     */
    public boolean matches(DataServiceUri uri, String method) {
        checkValid();
        if (settings != null) {
            for (RequestMethod requestMethod : settings.getRequestMethods()) {
                if (requestMethod.getName().equals(method)) {
                    return matches(uri);
                }
            }
        }
        return false;
    }

    public boolean matches(DataServiceUri uri) {
        checkValid();
        return matchesTemplate(uri, uriTemplate);
    }

    /**
     * Builds one template per configured method, such as "/get" followed by the job's path suffix,
     * and returns true when any of them matches the URI.
     */
    public boolean matchesMethodAndPath(DataServiceUri uri) {
        checkValid();
        if (settings != null) {
            String pathSuffix = DataServiceJobUtils.getPathSuffix(this);
            for (RequestMethod requestMethod : settings.getRequestMethods()) {
                UriTemplate urlTemplate = new UriTemplate("/" + requestMethod.getName().toLowerCase() + pathSuffix);
                if (matchesTemplate(uri, urlTemplate)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean matchesTemplate(DataServiceUri uri, UriTemplate uriTemplate) {
        String uriString = uri.getUri();
        if (uri.isDocumentation()) {
            // documentation requests keep the path variables, so the template text is compared literally
            return uriTemplate.toString().equals(uriString);
        } else {
            return uriTemplate.matches(uriString);
        }
    }

    /**
     * Counts the variable names in the URL template, for example 2 for "/a/{x}/b/{y}".
     */
    public int getNumberOfVariables() {
        checkValid();
        return uriTemplate.getVariableNames().size();
    }

    /**
     * Two definitions overlap only if they share a method name. If both URLs are templates, their
     * stripped forms are compared, so "/a/{id}" and "/a/{key}" overlap. A new template is tested
     * against an existing concrete path, so new "/a/{id}" hits existing "/a/7". A new concrete URL
     * is matched against the existing template, or compared as text when the existing URL is
     * concrete too.
     */
    public boolean hasOverlappingSettings(EndpointSettings newSettings) {
        checkValid();
        if (!CollectionUtils.intersection(settings.getRequestMethodNames(), newSettings.getRequestMethodNames()).isEmpty()) {
            String newUrl = newSettings.getUrlPath();
            if (newUrl.contains("{")) {
                if (uriTemplate.toString().contains("{")) {
                    //both URLs contain variables
                    String incUrlWithoutVariables = RESTJOB_VARIABLE_PATTERN.matcher(newUrl).replaceAll(RESTJOB_NO_VARIABLE);
                    return urlWithoutVariable.equals(incUrlWithoutVariables);
                } else {
                    //URL of the REST Job is concrete
                    UriTemplate newUrlTemplate = new UriTemplate(newUrl);
                    return newUrlTemplate.matches(uriTemplate.toString());
                }
            } else {
                //new URL is concrete
                //compare with REST Job, concrete or not
                if (uriTemplate.toString().contains("{")) {
                    return uriTemplate.matches(newUrl);
                } else {
                    return uriTemplate.toString().equals(newUrl);
                }
            }
        }
        return false;
    }

    /**
     * Returns the URI's variable values under this template, for example {"id":"7"} for
     * "/orders/7" against "/orders/{id}". Unlike the other matching methods, it does not call
     * checkValid.
     */
    public Map<String, String> match(String uri) {
        return uriTemplate.match(uri);
    }

    public DataServiceJob getJob() {
        return job;
    }

    /**
     * Null is rejected here, as in the full constructor.
     */
    public void setJob(DataServiceJob job) {
        Objects.requireNonNull(job);
        this.job = job;
    }

    public EndpointSettings getSettings() {
        return settings;
    }

    public DataRecordMetadata getOutputMetadata() {
        return outputMetadata;
    }

    public String getOutputFormat() {
        return outputFormat;
    }

    public RestJobResponseStatus getResponseStatus() {
        return responseStatus;
    }

    public boolean isValidConfiguration() {
        return validConfiguration;
    }

    public boolean isValid() {
        return isValidConfiguration() && errorMessage == null;
    }

    public boolean isEndpointValid() {
        return endpointValid;
    }

    public void setEndpointValid(boolean endpointValid) {
        this.endpointValid = endpointValid;
    }

    /**
     * Guard for the matching methods; the exception message names the job file and the sandbox.
     */
    private void checkValid() {
        if (!isValidConfiguration()) {
            throw new CloverServerException(String.format("Invalid Rest Job configuration, probably missing file '%s' in sandbox '%s'",
                    job.getJobFile(), job.getSandbox()));
        }
    }

    public Message getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(Message errorMessage) {
        this.errorMessage = errorMessage;
    }

    public boolean isPublished() {
        return published;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }

    /**
     * When settings are absent, the path and name are null and the method list is empty. The job
     * must be present, because its id, sandbox code, file and enabled flag are read.
     */
    public RestJobConfigurationInfo asRestJobConfigurationInfo() {
        List<String> methods = getMethods();

        String path = null;
        if (getSettings() != null) {
            path = getSettings().getUrlPath();
        }

        String name = null;
        if (getSettings() != null) {
            name = getSettings().getEndpointName();
        }

        return new RestJobConfigurationInfo(getJob().getId(), name, getJob().getSandbox().getCode(), getJob().getJobFile(), path, methods, getJob().isEnabled());
    }

    private List<String> getMethods() {
        List<String> methods = new ArrayList<>();
        if (getSettings() != null) {
            for (RequestMethod rm : getSettings().getRequestMethods()) {
                methods.add(rm.getName());
            }
        }
        return methods;
    }

    /**
     * Returns true when any request parameter is located in formData. It reads the settings
     * directly, so call it only on a configuration built with settings.
     */
    public boolean hasBodyParam() {
        for (RequestParameter p : getSettings().getRequestParameters()) {
            if (RequestParameter.Location.formData == p.getLocation()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The clone is shallow: settings, template, metadata and message are shared with the original,
     * and only the job is replaced by its own copy.
     */
    @Override
    public RestJobConfiguration createCopy() {
        try {
            RestJobConfiguration copy = (RestJobConfiguration) super.clone();
            if (this.job != null) {
                copy.setJob(this.job.createCopy());
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        // Produces, for example, "DataServiceJob [SB#graph.grf at /orders/{id}]". The sandbox code
        // and the URL path are left out when their objects are null.
        StringBuilder str = new StringBuilder();
        str.append("DataServiceJob [");
        if (job != null) {
            if (job.getSandbox() != null) {
                str.append(job.getSandbox().getCode());
            }
            str.append('#').append(job.getJobFile()).append(" at ");
            if (settings != null) {
                str.append(settings.getUrlPath());
            }
        }
        str.append(']');
        return str.toString();
    }

    /**
     * Uses the same four fields as equals, so published, endpointValid, errorMessage and output
     * metadata affect neither equality nor hashing.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((job == null) ? 0 : job.hashCode());
        result = prime * result + ((outputFormat == null) ? 0 : outputFormat.hashCode());
        result = prime * result + ((responseStatus == null) ? 0 : responseStatus.hashCode());
        result = prime * result + ((settings == null) ? 0 : settings.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        RestJobConfiguration other = (RestJobConfiguration) obj;
        if (job == null) {
            if (other.job != null) {
                return false;
            }
        } else if (!job.equals(other.job)) {
            return false;
        }
        if (outputFormat == null) {
            if (other.outputFormat != null) {
                return false;
            }
        } else if (!outputFormat.equals(other.outputFormat)) {
            return false;
        }
        if (responseStatus == null) {
            if (other.responseStatus != null) {
                return false;
            }
        } else if (!responseStatus.equals(other.responseStatus)) {
            return false;
        }
        if (settings == null) {
            if (other.settings != null) {
                return false;
            }
        } else if (!settings.equals(other.settings)) {
            return false;
        }
        return true;
    }

}
