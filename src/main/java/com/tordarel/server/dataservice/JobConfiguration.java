package com.tordarel.server.dataservice;

import com.tordarel.server.persistent.CopySupport;
import com.tordarel.server.persistent.DataServiceJob;
import com.tordarel.server.worker.commons.facade.api.Message;

import org.jetel.graph.rest.jaxb.EndpointSettings;

/**
 * Mutable holder of a data service job's state. Equality uses only the invocation info, job and
 * settings.
 */
public class JobConfiguration implements CopySupport<JobConfiguration> {

    /**
     * Persistent object with all the job data
     */
    private DataServiceJob job;

    /**
     * Invocation info, can be null.
     */
    private JobInvocationInfo invocationInfo;

    /**
     * Endpoint settings, can be null.
     */
    private EndpointSettings settings;

    /**
     * Whether the data service endpoint has been published.
     */
    private boolean published;

    /**
     * Whether the data service endpoint was successfully created.
     */
    private boolean valid;

    /**
     * An error message describing the encountered problem or <code>null</code> if there was no problem.
     */
    private Message errorMessage;

    /**
     * Name of the SSL connector for this data service job.
     */
    private String sslConnectorName;

    /**
     * @return the job
     */
    public DataServiceJob getJob() {
        return job;
    }

    /**
     * @param job the job to set
     */
    public void setJob(DataServiceJob job) {
        this.job = job;
    }

    /**
     * @return the invocationInfo
     */
    public JobInvocationInfo getInvocationInfo() {
        return invocationInfo;
    }

    /**
     * @param invocationInfo the invocationInfo to set
     */
    public void setInvocationInfo(JobInvocationInfo invocationInfo) {
        this.invocationInfo = invocationInfo;
    }

    /**
     * @return the settings
     */
    public EndpointSettings getSettings() {
        return settings;
    }

    /**
     * @param settings the settings to set
     */
    public void setSettings(EndpointSettings settings) {
        this.settings = settings;
    }

    public boolean isPublished() {
        return published;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean isValid) {
        this.valid = isValid;
    }

    public Message getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(Message errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getSslConnectorName() {
        return sslConnectorName;
    }

    public void setSslConnectorName(String sslConnectorName) {
        this.sslConnectorName = sslConnectorName;
    }

    /**
     * The published, valid, error and SSL connector fields are left out, matching equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((invocationInfo == null) ? 0 : invocationInfo.hashCode());
        result = prime * result + ((job == null) ? 0 : job.hashCode());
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
        JobConfiguration other = (JobConfiguration) obj;
        if (invocationInfo == null) {
            if (other.invocationInfo != null) {
                return false;
            }
        } else if (!invocationInfo.equals(other.invocationInfo)) {
            return false;
        }
        if (job == null) {
            if (other.job != null) {
                return false;
            }
        } else if (!job.equals(other.job)) {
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

    @Override
    public JobConfiguration createCopy() {
        try {
            // Shallow copy: the invocation info, settings and error message are shared with the
            // original, and only the job is copied.
            JobConfiguration copy = (JobConfiguration) this.clone();
            if (this.job != null) {
                copy.setJob(this.job.createCopy());
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

}
