/*
 * Runs REST jobs on the inherited graph execution path and shapes the HTTP response around them.
 * Before execution it fills a missing request path template from the graph's endpoint settings and
 * adds a run id header for persistent runs. prepareResponse, called by the parent runner before
 * the graph starts, sets status, content type, encoding, filename and metadata headers from the
 * graph's output format and the output component's attributes. Failures caused by a license
 * exception set status 500 before the default failure handling.
 */
package com.tordarel.server.job.execution;

import com.tordarel.commons.utils.ExceptionUtils;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.dataservice.DataServiceJsonWriter;
import com.tordarel.server.dataservice.RestJobConfiguration;
import com.tordarel.server.authority.ServletHttpContext;
import com.tordarel.server.authority.TransformationJob;
import com.tordarel.server.facade.api.commands.JobExecutionCommand;
import com.tordarel.server.facade.api.exceptions.CloverLicenseException;
import com.tordarel.server.facade.api.misc.IRuntimeEnvironment;
import com.tordarel.server.utils.http.HttpErrorResponder;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import javax.annotation.Resource;
import javax.mail.internet.MimeUtility;
import javax.servlet.http.HttpServletResponse;

import org.jetel.data.Defaults;
import org.jetel.enums.RestJobResponseFormat;
import org.jetel.exception.JetelRuntimeException;
import org.jetel.graph.JobType;
import org.jetel.graph.Node;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.rest.jaxb.RestJobResponseStatus;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.util.string.StringUtils;

@SuppressWarnings("deprecation")
public class RestJobRunner extends GraphJobRunner {

	private static final String RUN_ID_HEADER = "X-Clover-Run-ID";
	private static final String META_HEADER = "X-CLOVER-DATA-APP-META";
	private static final String FILENAME_HEADER = "X-CLOVER-DATA-APP-FILENAME";
	private static final String MAX_METADATA_SIZE_PROPERTY = "dataapp.response.csv.maxMetadataSize";
	private static final String JSON_CONTENT_TYPE = "application/json";
	private static final String XML_CONTENT_TYPE = "application/xml";
	private static final String CSV_CONTENT_TYPE = "text/csv";
	private static final String OCTET_STREAM_CONTENT_TYPE = "application/octet-stream";
	
	/**
	 * Keys read from the output component's attribute properties through getAttribute.
	 */
	private static final String CONTENT_TYPE_KEY = "contentType";
	private static final String METADATA_ID_KEY = "metadataId";
	private static final String ENCODING_KEY = "encoding";
	private static final String ATTACHMENT_KEY = "attachment";
	private static final String FILE_URL_KEY = "fileURL";
	
	protected PersistenceService persistenceService;
	
	@Override
	public void preQueueCheck(IRuntimeEnvironment env) {
		// The superclass check runs first, then the data service check.
		super.preQueueCheck(env);
		li.checkCanUseDataService();
	}

	@Override
	public void preExecutePrepareJobDefinition(IRuntimeEnvironment env) throws Exception {
		super.preExecutePrepareJobDefinition(env);
		ServletHttpContext httpContext = env.getJobExecutionCommand().getHttpContext();
		// Only a request without a path template is filled in, so an explicit template is never
		// replaced; nothing happens when the graph or its endpoint settings are null.
		if(httpContext!=null && httpContext.getPathTemplate()==null) {
			TransformationGraph graph = env.getGraph();
			if(graph!=null && graph.getEndpointSettings()!=null) {
				// assigns the path which was set in endpoint setting to a request path template
				httpContext.setPathTemplate(graph.getEndpointSettings().getUrlPath());
			}
		}		
	}
	
	@Override
	public boolean isJobQueueSupported() {
		// Always throws, so callers must not ask this runner whether jobs can be queued.
		throw new UnsupportedOperationException();
	}
	
	@Override
	public boolean isApplicableForRequest(JobExecutionCommand command) {
		// Matches by job type alone; unlike the parent runner, there is no check on the command
		// class.
		return command.getJobType() == JobType.RESTJOB;
	}
	
	@Override
    public void preExecutePreparation(IRuntimeEnvironment environment) {
		super.preExecutePreparation(environment);
        if (environment instanceof TransformationJob) {
            final TransformationJob job = (TransformationJob) environment;
            ServletHttpContext httpContext = job.getHttpContext();
            // The run id header is added only when there is an HTTP context and a run record, the
            // command keeps its run record persistent, and the response is not yet committed,
            // because a committed servlet response no longer accepts headers.
            if (httpContext != null && job.getRunRecord() != null) {
                if (job.getJobExecutionCommand().isPersistentRunRecord()) {
                    HttpServletResponse response = httpContext.getResponse();
                    if(response!=null && !response.isCommitted()) {
                        response.addHeader(RUN_ID_HEADER, Long.toString(job.getRunRecord().getId()));    
                    }
                }
            }
        }
		
	}
	
	@Override
	protected void prepareResponse(IRuntimeEnvironment environment) {
        if (environment instanceof TransformationJob) {
            final TransformationJob job = (TransformationJob) environment;
            ServletHttpContext httpContext = job.getHttpContext();
            if (httpContext == null) {
                return;
            }
            TransformationGraph graph = job.getGraph();
            Node restJobOutputComponent = graph.getRestJobOutputComponent();
            RestJobResponseStatus restJobResponseStatus = graph.getRestJobResponseStatus();
            RestJobResponseFormat format = RestJobResponseFormat.fromString(graph.getOutputFormat());
            // The graph's success status code is applied only if nothing set a status earlier and
            // every level of the status object is non-null.
            if(!httpContext.isStatusSet()) {
                if(restJobResponseStatus!=null && restJobResponseStatus.getSuccess()!=null && restJobResponseStatus.getSuccess().getStatusCode()!=null) {
                    httpContext.setStatusCode(restJobResponseStatus.getSuccess().getStatusCode());
                }
            }
            // The content type is chosen when none is set yet, or always for CUSTOM so the
            // component's own type takes over. JSON is fixed to UTF-8, XML and CSV use the default
            // charset, and any other format sets nothing inside the switch.
            if (!httpContext.isContentTypeSet() || format == RestJobResponseFormat.CUSTOM) {
                switch (format) {
                case JSON: 
                    httpContext.setResponseContentType(JSON_CONTENT_TYPE);
                    httpContext.setResponseEncoding("utf-8"); // JSON is defined to be encoded in UTF-8
                    break;
                case XML:
                    httpContext.setResponseContentType(XML_CONTENT_TYPE);
                    httpContext.setResponseEncoding(Defaults.DataFormatter.DEFAULT_CHARSET_ENCODER);
                    break;
                case CSV:
                    httpContext.setResponseContentType(CSV_CONTENT_TYPE);
                    httpContext.setResponseEncoding(Defaults.DataFormatter.DEFAULT_CHARSET_ENCODER);
                    break;
                case CUSTOM:
                    if (restJobOutputComponent != null) {
                        // get content type
                        String contentType = getAttribute(restJobOutputComponent, CONTENT_TYPE_KEY);
                        if (!StringUtils.isEmpty(contentType)) {
                            httpContext.setResponseContentType(contentType);
                        }
                        // get encoding
                        String encoding = getAttribute(restJobOutputComponent, ENCODING_KEY);
                        if (!StringUtils.isEmpty(encoding)) {
                            httpContext.setResponseEncoding(encoding);
                        }
                        // if attachment is checked, set content disposition header
                        if (Boolean.valueOf(getAttribute(restJobOutputComponent, ATTACHMENT_KEY))) {
                            httpContext.setResponseHeader("Content-Disposition", "attachment");
                        }
                    }
                    break;
                default:
                    break;
                }
                // if the content type has not been set by output component, set default content type 
                if (!httpContext.isContentTypeSet()) {
                    httpContext.setResponseContentType(OCTET_STREAM_CONTENT_TYPE);
                }
            }
            // The filename header is sent only for FILE format without the attachment flag; the
            // name is taken from the component's fileURL attribute.
            if (format == RestJobResponseFormat.FILE && restJobOutputComponent != null) {
                // if attachment is checked, do not set filename header
                if (!Boolean.valueOf(getAttribute(restJobOutputComponent, ATTACHMENT_KEY))) {
                    String fileUrl = getAttribute(restJobOutputComponent, FILE_URL_KEY);
                    if (!StringUtils.isEmpty(fileUrl)) {
                        httpContext.setResponseHeader(FILENAME_HEADER, HttpErrorResponder.getFileName(fileUrl));
                    }
                }
            }
            // Metadata header rules: CSV uses the component's first input metadata, or the REST
            // job configuration's output metadata when that entry is null, and sends nothing if
            // the component has no inputs. CUSTOM and FILE send a header only when the contentType
            // attribute is exactly text/csv and a metadataId is given.
            if (restJobOutputComponent != null) {
                switch (format) {
                case CSV:
                    if(restJobOutputComponent.getInMetadata().size()>0) {
                        DataRecordMetadata metadata = restJobOutputComponent.getInMetadata().get(0);
                        if(metadata==null) {
                            // fall back to the output metadata of the REST job configuration
                            RestJobConfiguration restJobConfiguration = job.getGraphExecutionCommand().getRestJobConfiguration();
                            if(restJobConfiguration!=null) {
                                metadata = restJobConfiguration.getOutputMetadata();
                            }
                        }
                        writeMetadataHeader(httpContext, metadata);
                    }
                    break;
                case CUSTOM:
                case FILE:
                    // if content type is CSV, include metadata header
                    if (CSV_CONTENT_TYPE.equals(getAttribute(restJobOutputComponent, CONTENT_TYPE_KEY))) {
                        String metadataId = getAttribute(restJobOutputComponent, METADATA_ID_KEY);
                        if (!StringUtils.isEmpty(metadataId)) {
                            writeMetadataHeader(httpContext, graph.getDataRecordMetadata(metadataId));
                        }
                    }
                    break;
                default:
                    break;
                }
            }
        }
	}

	/**
	 * Returns null when the node or its attributes are null, or when the key is absent.
	 */
	private String getAttribute(Node node, String key) {
        if (node != null && node.getAttributes() != null) {
            return node.getAttributes().getProperty(key);
        }
        return null;
	}
	
	/**
	 * Does nothing for null metadata. The metadata JSON is MIME-encoded as UTF-8 so it fits in a
	 * header; pure ASCII text comes back unchanged. If the encoded length exceeds the configured
	 * limit, an error JSON is sent instead: for example, 5000 characters against a limit of 4096
	 * sends MAX_SIZE_EXCEEDED with "5000" and "4096".
	 */
	private void writeMetadataHeader(ServletHttpContext httpContext, DataRecordMetadata metadata) {
		if (metadata != null) {
			DataServiceJsonWriter writer = new DataServiceJsonWriter();
			String meta = writer.toJson(metadata);
			String encodedMeta;
			try {
				encodedMeta = MimeUtility.encodeText(meta, StandardCharsets.UTF_8.name(), null);
			} catch (UnsupportedEncodingException e) {
				throw new JetelRuntimeException(e);
			}
			int length = encodedMeta.length();
			int maxSize = ServerConfiguration.getInstance().getIntProperty(MAX_METADATA_SIZE_PROPERTY);
			if (length > maxSize) {
				encodedMeta = writer.errorJson("MAX_SIZE_EXCEEDED", String.valueOf(length), String.valueOf(maxSize));
			}
			// The header carries the encoded text that was measured, or the error JSON.
			httpContext.setResponseHeader(META_HEADER, encodedMeta);
		}
	}

	@Override
	public void handleFailure(IRuntimeEnvironment environment, Throwable t) {
		// Only failures caused by a license exception change the status, and only for a
		// TransformationJob with an HTTP context; the superclass handling always runs afterwards.
		if (ExceptionUtils.isCausedBy(t, CloverLicenseException.class)) {
			// license exception -> override the initial response status code
			if (environment instanceof TransformationJob) {
				ServletHttpContext httpContext = ((TransformationJob) environment).getHttpContext();
				if (httpContext != null) {
	                httpContext.setResponseStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}
			}
		}
		super.handleFailure(environment, t);
	}

	/**
	 * The persistence service is injected by the resource name persistenceService.
	 */
	@Resource(name="persistenceService")
	public void setPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}

}
