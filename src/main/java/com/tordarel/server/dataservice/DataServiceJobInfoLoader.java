/*
 * Builds a RestJobConfiguration for a data service job by reading the job's graph file from its
 * sandbox, with the job owner as the user. loadConfiguration calls three readers in turn. Each one
 * opens the file, parses one part (endpoint settings, output format or response statuses) with a
 * TransformationGraphXMLReaderWriter, and closes the stream. It then loads the whole graph to find
 * the output record metadata. Endpoint settings get the sandbox's configured base path put in
 * front of their URL path. The four collaborators arrive through the @Resource setters and must be
 * set before loadConfiguration runs.
 */
package com.tordarel.server.dataservice;

import com.tordarel.commons.utils.ExceptionUtils;
import com.tordarel.server.execution.MetadataPropagationOperation;
import com.tordarel.server.execution.TransformationGraphLoader;
import com.tordarel.server.authority.ExecutionContexts;
import com.tordarel.server.authority.JobConfigService;
import com.tordarel.server.facade.api.resp.InputStreamHandler;
import com.tordarel.server.persistent.DataServiceJob;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.User;
import com.tordarel.server.sandbox.SandboxManager2;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import javax.annotation.Resource;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.jetel.exception.GraphConfigurationException;
import org.jetel.exception.JetelRuntimeException;
import org.jetel.graph.InputPort;
import org.jetel.graph.JobType;
import org.jetel.graph.Node;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.TransformationGraphXMLReaderWriter;
import org.jetel.graph.rest.jaxb.EndpointSettings;
import org.jetel.graph.rest.jaxb.RestJobResponseStatus;
import org.jetel.jobconfig.PropertyKey;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.util.string.StringUtils;

/**
 * Reads data service job configuration ({@link DataServiceJob}) and endpoint configuration ({@link EndpointSettings}).
 */
public class DataServiceJobInfoLoader {
    static final Logger logger = Logger.getLogger(DataServiceJobInfoLoader.class);

    private SandboxManager2 sandboxManager;
    private JobConfigService graphConfigManager;
    private TransformationGraphLoader transformationGraphManager;
    private MetadataPropagationOperation metadataPropagationManager;

	/**
	 * The bean is set only when all three reads and the constructor succeed. Otherwise the
	 * Response carries one error message and no bean, and callers in the validator test for that.
	 * A failure to find output metadata never reaches this catch, because findOutputMetadata
	 * handles its own exceptions and returns null.
	 */
	public Response<RestJobConfiguration> loadConfiguration(DataServiceJob dataServiceJob) {
        Response<RestJobConfiguration> loadResponse = new Response();

        try {
            // The owner is passed as the authorized user, so file access is checked against the
            // owner rather than the caller.
            EndpointSettings endpointSettings = readEndpointSettings(dataServiceJob, dataServiceJob.getOwner());
            String outputFormat = readOutputFormat(dataServiceJob, dataServiceJob.getOwner());
            RestJobResponseStatus responseStatus = readResponseStatus(dataServiceJob, dataServiceJob.getOwner());
            DataRecordMetadata outMetadata = findOutputMetadata(dataServiceJob);

            loadResponse.setBean(new RestJobConfiguration(dataServiceJob, endpointSettings, outputFormat, responseStatus, outMetadata));

		} catch (Exception ex) {
            logger.error(String.format("Could not read endpoint or output format for REST Job %s", dataServiceJob), ex);
            loadResponse.addMessage(Message.createTextMsg(Response.MessageType.error, ex.getMessage()));
        }

        return loadResponse;
	}

    /**
     * The stream is closed in finally, so it is released both after a successful parse and when
     * readEndpointSettings or applyBasePath throws.
     */
    private EndpointSettings readEndpointSettings(DataServiceJob dataServiceJob, User authorizedUser) throws Exception {
        InputStreamHandler file = null;
		try {
            file = sandboxManager.getFileContent(authorizedUser, dataServiceJob.getSandbox().getCode(), dataServiceJob.getJobFile());
            TransformationGraphXMLReaderWriter reader = new TransformationGraphXMLReaderWriter(null);
            EndpointSettings settings = reader.readEndpointSettings(file.getInputStream());
            applyBasePath(settings, dataServiceJob.getSandbox());
            return settings;
        } finally {
            if (file != null) {
                IOUtils.closeQuietly(file.getInputStream());
            }
		}
	}

    /**
     * The base path is a sandbox-level property looked up in the sandbox's execution context. When
     * it is null or empty, the settings are left untouched. Example: base path "api" with URL path
     * "/orders" gives "/api/orders", and with an empty URL path gives "/api".
     */
    private void applyBasePath(EndpointSettings settings, Sandbox sandbox) {
        String basePath = (String) graphConfigManager.getPropertyValue(PropertyKey.data_service_base_path, ExecutionContexts.forSandbox(sandbox, null), false).getValue();
        if (!StringUtils.isEmpty(basePath)) {
            // The raw base path is stored as well as being folded into the URL path, so both forms
            // stay available on the settings.
            settings.setBasePath(basePath);
            String newUrlPath = settings.getUrlPath();
            String basePathWithSlash = "/" + basePath;
            if (StringUtils.isEmpty(newUrlPath)) {
                newUrlPath = basePathWithSlash;
            } else {
                newUrlPath = basePathWithSlash + newUrlPath;
            }
            settings.setUrlPath(newUrlPath);
        }
    }

    /**
     * Re-reads the same job file independently of readEndpointSettings, and each read opens and
     * closes its own stream.
     */
    private String readOutputFormat(DataServiceJob dataServiceJob, User authorizedUser) throws Exception {
        InputStreamHandler file = null;
        try {
            file = sandboxManager.getFileContent(authorizedUser, dataServiceJob.getSandbox().getCode(), dataServiceJob.getJobFile());
            TransformationGraphXMLReaderWriter reader = new TransformationGraphXMLReaderWriter(null);
            return reader.readOutputFormat(file.getInputStream());
        } finally {
            if (file != null) {
                IOUtils.closeQuietly(file.getInputStream());
            }
        }
    }

    /**
     * Parses the response status settings from the job file; the stream is closed in finally even
     * when parsing fails.
     */
    private RestJobResponseStatus readResponseStatus(DataServiceJob dataServiceJob, User authorizedUser)
    		throws Exception, GraphConfigurationException {
        InputStreamHandler file = null;
        try {
            file = sandboxManager.getFileContent(authorizedUser, dataServiceJob.getSandbox().getCode(), dataServiceJob.getJobFile());
            TransformationGraphXMLReaderWriter reader = new TransformationGraphXMLReaderWriter(null);
            return reader.readResponseStatuses(file.getInputStream());
        } finally {
            if (file != null) {
                IOUtils.closeQuietly(file.getInputStream());
            }
        }
    }

	/**
     * We either get metadata directly assigned to REST Job Output component,
     * or propagate metadata to the edge of its first input port.
     */
	private DataRecordMetadata findOutputMetadata(DataServiceJob dataServiceJob) {
        // Stays null when the graph has no REST Job Output component, or when that component has
        // no input metadata entries.
        TransformationGraph graph = null;
        DataRecordMetadata outMetadata = null;
        try {
            // Loads the full graph through the loader as the owner, unlike the readers above,
            // which go through the sandbox manager.
            graph = transformationGraphManager.loadGraphForUser(dataServiceJob.getOwner(), dataServiceJob.getSandbox(), dataServiceJob.getJobFile());
        	Node restJobOutput = graph.getRestJobOutputComponent();
            if (restJobOutput != null && restJobOutput.getInMetadata().size() > 0) {
                outMetadata = restJobOutput.getInMetadata().get(0);
                // The first input has no metadata assigned directly, so propagation works it out
                // from the edge attached to input port 0, identified by its edge id.
                if (outMetadata == null) {
                    outMetadata = metadataPropagationManager.propagateMetadata(dataServiceJob.getOwner(),
                            dataServiceJob.getSandbox(), dataServiceJob.getJobFile(),
                            restJobOutput.getInPorts().get(0).getEdge().getId(), JobType.RESTJOB);
                }
            }
		} catch (Exception ex) {
            // Logs the nearest JetelRuntimeException in the cause chain when there is one, so the
            // log shows the graph-level reason. Otherwise it logs the original exception.
            Exception cause = (Exception) ExceptionUtils.getCause(ex, JetelRuntimeException.class);
            if (cause == null) {
                cause = ex;
            }
			logger.warn("Could not obtain output metadata for " + dataServiceJob.toString(), cause);
            // Any failure degrades to "no output metadata" instead of failing loadConfiguration.
            outMetadata = null;
		} finally {
			// freeGraph is called on every path, including when loading threw and graph is still
			// null.
			transformationGraphManager.freeGraph(graph);
		}

		return outMetadata;
	}

    @Resource
    public void setTransformationGraphManager(TransformationGraphLoader transformationGraphManager) {
        this.transformationGraphManager = transformationGraphManager;

    }

    @Resource
    public void setMetadataPropagationManager(MetadataPropagationOperation metadataPropagationManager) {
        this.metadataPropagationManager = metadataPropagationManager;
    }

    @Resource
    public void setSandboxManager(SandboxManager2 sandboxManager) {
        this.sandboxManager = sandboxManager;
    }

    @Resource
    public void setGraphConfigManager(JobConfigService graphConfigManager) {
        this.graphConfigManager = graphConfigManager;
    }
}
