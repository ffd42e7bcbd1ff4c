/*
 * Serves edge debug data recorded during job runs: the records that passed over a graph edge, the
 * debug recordings available for a run, and the metadata of their records. Each method builds its
 * request from its arguments and calls the server facade with the current session token. It
 * converts facade result types into the generated API models. Security exceptions become Forbidden
 * and lookup failures become NotFound. readEdgeDebugData reads the recorded stream through
 * EdgeDebugReader and renders it as a JSON array with one object per record.
 */
package com.tordarel.server.api.inspector.edgedebug;

import com.tordarel.server.api.common.rest.exception.ForbiddenException;
import com.tordarel.server.api.common.rest.exception.InternalServerErrorException;
import com.tordarel.server.api.common.rest.exception.NotFoundException;
import com.tordarel.server.api.common.rest.BaseRestController;
import com.tordarel.server.api.inspector.generated.v1.model.EdgeDebugInfo;
import com.tordarel.server.api.inspector.generated.v1.model.Metadata;
import com.tordarel.server.facade.api.commands.EdgeDebugOptions;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.exceptions.OperationSecurityException;
import com.tordarel.server.facade.api.exceptions.SandboxSecurityException;
import com.tordarel.server.connection.MetadataConverter;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.fasterxml.jackson.databind.SequenceWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetel.data.DataField;
import org.jetel.data.DataRecord;
import org.jetel.data.DataRecordFactory;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.graph.EdgeDebugReader;
import org.jetel.util.json.JsonObjectMapperHolder;

public class EdgeDebugService extends BaseRestController {

	private static final Logger LOG = LogManager.getLogger(EdgeDebugService.class);

	/**
	 * The sandbox is resolved first so it can travel inside EdgeDebugOptions with the run IDs,
	 * edge ID, offset and limit; the facade applies the paging.
	 */
	public String readEdgeDebugData(String sandboxCode, String jobPath, Long runId, Long readerRunId, String edgeId, Integer offset, Integer limit) {
		Sandbox sandbox = getServerFacade().getSandbox(getSessionToken(), sandboxCode);
		EdgeDebugOptions edgeDebugOptions = new EdgeDebugOptions(sandbox, jobPath, readerRunId, runId, edgeId, offset, limit, null, new String[0]);
		
		try {
			Response response = getServerFacade().getEdgeDebugData(getSessionToken(), edgeDebugOptions);
			if (response.isOk()) {
				// Try-with-resources closes the source stream, the string buffer and the JSON
				// array writer on every exit, including a read error.
				try (InputStream result = (InputStream) response.getBean();
						StringWriter writer = new StringWriter();
						SequenceWriter seqWriter = JsonObjectMapperHolder.getObjectWriter().writeValuesAsArray(writer);) {

					EdgeDebugReader debugReader = new EdgeDebugReader(result);
					debugReader.init();

					// One record instance is reused for every row; reset clears it after each
					// write so no value carries over into the next record.
					DataRecord record = DataRecordFactory.newRecord(debugReader.getMetadata());
					while (debugReader.readRecord(record) > 0) {
						// LinkedHashMap keeps keys in metadata field order, so each JSON object
						// lists fields in column order. A null field is written as JSON null and
						// any other field as its string form, e.g. {"id":"1","name":null}.
						Map<String,String> row = new LinkedHashMap<>();
						for (DataField field: record.getFields()) {
							String value = field.isNull() ? null : field.toString();
							row.put(field.getMetadata().getName(), value);
						}
						seqWriter.write(row);
						record.reset();
					}
					// The array writer is closed explicitly before the buffer is read, so the
					// closing bracket is already written; the automatic close would only run after
					// toString.
					seqWriter.close();
					
					return writer.toString();
				}
			} else {
				// A response that is not OK is reported as missing data rather than as a server
				// error.
				throw new NotFoundException("Unable to load edge debug data");
			}
		} catch (SandboxSecurityException e) {
			throw new ForbiddenException("Could not read sandbox", e);
		} catch (OperationSecurityException e) {
			throw new ForbiddenException(e.getMessage(), e);
		} catch (InterruptedException | IOException | ComponentNotReadyException e) {
			LOG.error("Unable to load edge debug data", e);
			throw new InternalServerErrorException("Unable to load edge debug data");
		}
	}

	/**
	 * Converts every facade recording for the run and edge into the API model. An
	 * IllegalArgumentException from the facade is treated as an unknown run.
	 */
	public List<EdgeDebugInfo> listEdgeDebugInfos(Long runId, String edgeId) {
		
		try {
			List<EdgeDebugInfo> debugInfos = new ArrayList<>();
			for (com.tordarel.server.facade.api.resp.EdgeDebugInfo info: getServerFacade().getEdgeDebugInfo(getSessionToken(), runId, edgeId)) {
				debugInfos.add(toEdgeDebugInfo(info));
			}
			return debugInfos;
		} catch (IllegalArgumentException e) {
			throw new NotFoundException(String.format("Job with runId '%s' not found", runId), e);
		} catch (SandboxSecurityException e) {
			throw new ForbiddenException("Could not read sandbox", e);
		} catch (OperationSecurityException e) {
			throw new ForbiddenException(e.getMessage(), e);
		}
	}

	/**
	 * Builds a facade request holding only the edge and the two run IDs, and converts the returned
	 * metadata with MetadataConverter. Any other CloverServerException is reported as NotFound.
	 */
	public Metadata getEdgeDebugMetadata2(Long readerRunId, Long writerRunId, String edgeId) {
		try {
			com.tordarel.server.facade.api.resp.EdgeDebugInfo info = createEdgeDebugInfo(readerRunId, writerRunId, edgeId);
			return MetadataConverter.toMetadata(null, getServerFacade().getEdgeDebugMetadata(getSessionToken(), info), null);
		} catch (IllegalArgumentException e) {
			throw new NotFoundException(String.format("Job with runId '%s' not found", readerRunId), e);
		} catch (SandboxSecurityException e) {
			throw new ForbiddenException("Could not read sandbox", e);
		} catch (OperationSecurityException e) {
			throw new ForbiddenException(e.getMessage(), e);
		} catch (CloverServerException e) {
			throw new NotFoundException("Unable to load debug metadata", e);
		}
	}
	
	/**
	 * Copies each field from the facade type into the generated API model of the same name.
	 */
	private EdgeDebugInfo toEdgeDebugInfo(com.tordarel.server.facade.api.resp.EdgeDebugInfo info) {
		com.tordarel.server.api.inspector.generated.v1.model.EdgeDebugInfo edgeInfo = new com.tordarel.server.api.inspector.generated.v1.model.EdgeDebugInfo();
		edgeInfo.setReaderRunId(info.getReaderRunId());
		edgeInfo.setReaderNodeId(info.getReaderNodeId());
		edgeInfo.setWriterRunId(info.getWriterRunId());
		edgeInfo.setWriterNodeId(info.getWriterNodeId());
		edgeInfo.setEdgeId(info.getEdgeId());
		edgeInfo.setAvailable(info.isAvailable());
		return edgeInfo;
	}

	private com.tordarel.server.facade.api.resp.EdgeDebugInfo createEdgeDebugInfo(Long readerRunId, Long writerRunId, String edgeId) {
		com.tordarel.server.facade.api.resp.EdgeDebugInfo info = new com.tordarel.server.facade.api.resp.EdgeDebugInfo();
		info.setEdgeId(edgeId);
		info.setWriterRunId(writerRunId);
		info.setReaderRunId(readerRunId);
		return info;
	}

}
