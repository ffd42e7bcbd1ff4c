/*
 * Builds REST data previews for the wrangler by asking the server facade for a WranglerDataset and
 * handing it to toDataPreview. The dataset can be requested for a source model, for a stored
 * source id, or for one step of a job. toDataPreview turns the dataset's record metadata into
 * column descriptions and each grid row into a map keyed by field name, so column order and row
 * keys come from the same metadata. Facade exceptions are mapped to the REST exception types. The
 * injected SourceService must be set before previewSource is called, because it converts the
 * incoming model.
 */
package com.tordarel.server.api.wrangler.service.preview;

import com.tordarel.server.api.common.rest.exception.ConflictException;
import com.tordarel.server.api.common.rest.exception.MessageException;
import com.tordarel.server.api.wrangler.base.WranglerResourceBase;
import com.tordarel.server.api.wrangler.exception.WranglerJobException;
import com.tordarel.server.api.wrangler.exception.WranglerServiceException;
import com.tordarel.server.api.wrangler.exception.WranglerUserLimitException;
import com.tordarel.server.api.wrangler.generated.v1.model.Cell;
import com.tordarel.server.api.wrangler.generated.v1.model.CellError;
import com.tordarel.server.api.wrangler.generated.v1.model.ColumnMetadata;
import com.tordarel.server.api.wrangler.generated.v1.model.DataPreview;
import com.tordarel.server.api.wrangler.generated.v1.model.Source;
import com.tordarel.server.api.wrangler.source.SourceService;
import com.tordarel.server.facade.api.exceptions.NumberOfWranglerUsersExceededException;
import com.tordarel.server.facade.api.resp.WranglerDataset;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.jetel.metadata.DataFieldMetadata;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.wrangler.graph.model.MMetadataFieldType;
import org.jetel.wrangler.job.model.exception.ConversionException;
import org.jetel.wrangler.job.model.format.WPrimitiveType;
import org.jetel.wrangler.job.model.source.WSource;

public class PreviewService extends WranglerResourceBase {
	
	private SourceService sourceService;
	
	public PreviewService() {
	}
	
	/**
	 * Converting through SourceService.toWSource validates the model first (name, source type,
	 * file or connector properties), so an invalid model fails with a MessageException before the
	 * facade is asked for numrows rows.
	 */
	public DataPreview previewSource(String sandboxId, Source source, int numrows) {
		try {
			WSource wSource = sourceService.toWSource(source);
			WranglerDataset dataset = getServerFacade().getWranglerSourcePreview(getSessionToken(), sandboxId, wSource, numrows);
			return toDataPreview(dataset);
		} catch (ConversionException e) {
			throw translateException(e);
		} catch (NumberOfWranglerUsersExceededException e) {
			throw new WranglerUserLimitException(e);
		} catch (com.tordarel.server.facade.api.exceptions.SandboxNotFoundException e) {
			throw new ConflictException("Could not prepare preview", e);
		}
	}

	public DataPreview previewSourceById(String sandboxId, String sourceId, int numrows) {
		try {
			WranglerDataset dataset = getServerFacade().getWranglerSourcePreview(getSessionToken(), sandboxId, sourceId, numrows);
			// A null dataset means the stored source id is unknown in that sandbox, and it is
			// reported as a conflict naming the id.
			if (dataset == null) {
				throw new ConflictException("Source with id " + sourceId + " was not found");
			}
			return toDataPreview(dataset);
		} catch (ConversionException e) {
			throw translateException(e);
		} catch (NumberOfWranglerUsersExceededException e) {
			throw new WranglerUserLimitException(e);
		} catch (com.tordarel.server.facade.api.exceptions.SandboxNotFoundException e) {
			throw new ConflictException("Could not prepare preview", e);
		}
	}

	public DataPreview previewJob(String sandboxId, String jobId, int stepId, int limit, int offset) {
		try {
			// limit and offset page through the rows produced at stepId of the job.
			WranglerDataset dataset = getServerFacade().getWranglerJobPreview(getSessionToken(), sandboxId, jobId, stepId, limit, offset);
			if (dataset == null) {
				throw new ConflictException("Job with id " + jobId + " was not found");
			}
			return toDataPreview(dataset);
		} catch (ConversionException e) {
			// Handle known exceptions
			RuntimeException ex = translateException(e);
			
			// Only job and service errors from translateException pass through unchanged; any
			// other translation is replaced by a generic preview message that keeps the
			// ConversionException as its cause.
			if (ex instanceof WranglerJobException || ex instanceof WranglerServiceException) {
				throw ex;
			} else {
				throw new MessageException("Could not prepare preview", e);
			}
		} catch (NumberOfWranglerUsersExceededException e) {
			throw new WranglerUserLimitException(e);
		} catch (IllegalArgumentException e) {
			// An IllegalArgumentException raised inside the try block is also reported as a
			// generic preview failure.
			throw new MessageException("Could not prepare preview", e);
		} catch (com.tordarel.server.facade.api.exceptions.SandboxNotFoundException e) {
			throw new ConflictException("Could not prepare preview", e);
		}
	}

	/**
	 * Both metadata and grid are derived from dataset.getMetadata(), which keeps the grid keys
	 * aligned with the column list; stage and technical step are copied as they stand.
	 */
	public DataPreview toDataPreview(WranglerDataset dataset) {
		DataPreview preview = new DataPreview();
		preview.setMetadata(toColumnMetadata(dataset.getMetadata()));
		preview.setGrid(toGridRows(dataset.getGrid(), dataset.getMetadata()));
		preview.setStage(dataset.getStage());
		preview.setStep(dataset.getTechnicalStep());
		return preview;
	}
	
	private List<ColumnMetadata> toColumnMetadata(DataRecordMetadata metadata) {
		List<ColumnMetadata> members = new ArrayList<>();
		for (int idx = 0; idx < metadata.getNumFields(); idx++) {
			DataFieldMetadata fieldMetadata = metadata.getField(idx);
			ColumnMetadata colMetadata = new ColumnMetadata();
			colMetadata.setName(fieldMetadata.getName());
			colMetadata.setLabel(fieldMetadata.getLabel());
			
			// The engine data type goes through two lookups, first to a graph field type and then
			// to a W primitive type, whose name is parsed into the REST primitive type.
			WPrimitiveType wPrimitiveType = WPrimitiveType.fromGraphType(MMetadataFieldType.fromEngineType(fieldMetadata.getDataType()));
			colMetadata.setPrimitiveType(parsePrimitiveType(wPrimitiveType.getName()));
			
			// No semantic type is derived here, so every column reports it as null.
			colMetadata.setSemanticType(null);
			
			colMetadata.setFormat(fieldMetadata.getFormatStr());
			colMetadata.setLocale(fieldMetadata.getLocaleStr());
			colMetadata.setTimezone(fieldMetadata.getTimeZoneStr());
			
			members.add(colMetadata);
		}
		return members;
	}

	private List<Map<String, Cell>> toGridRows(List<WranglerDataset.Row> grid, DataRecordMetadata metadata) {
		List<Map<String, Cell>> rows = new ArrayList<>();
		for (WranglerDataset.Row row : grid) {
			rows.add(toRowMap(row, metadata));
		}
		return rows;
	}
	
	/**
	 * Cells are read by field index, so cell i belongs to field i; the LinkedHashMap keeps keys in
	 * metadata order, e.g. fields id, name give a row map {id=..., name=...}.
	 */
	private Map<String, Cell> toRowMap(WranglerDataset.Row row, DataRecordMetadata metadata) {
		Map<String, Cell> rowMap = new LinkedHashMap<>();
		for (int i = 0; i < metadata.getNumFields(); i++) {
			DataFieldMetadata fieldMetadata = metadata.getField(i);
			WranglerDataset.Cell cell = row.getCell(i);
			Cell rowCell = new Cell();
			rowCell.setValue(cell.value);
			
			// An error object is attached only when the dataset cell carries one; the error type
			// is sent as its toString text along with its message list.
			if (cell.error != null) {
				CellError error = new CellError();
				error.setErrorType(cell.error.type.toString());
				error.setErrorMessages(cell.error.messages);
				rowCell.setError(error);
			}
			
			rowMap.put(fieldMetadata.getName(), rowCell);
		}
		return rowMap;
	}
	
	/**
	 * Injected container resource that previewSource depends on.
	 */
	@Resource
	public void setSourceService(SourceService sourceService) {
		this.sourceService = sourceService;
	}
}
