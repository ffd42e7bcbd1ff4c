/*
 * Maps wrangler data sources between the REST models (FileSource, ConnectorSource) and the
 * engine's WSource objects, and drives the server facade to create, replace, list, read, update
 * and delete them in a sandbox. Incoming models go through toWSource, which validates properties
 * and dispatches on source type and format. Facade results come back as SourceItem objects and go
 * through toSourceModel, which dispatches on item class and adds the modification time. File
 * sources first upload their content with uploadFile, which needs the injected WorkspaceService to
 * resolve the sandbox. Listing sorts with one of the static comparators, chosen by the paging sort
 * key.
 */
package com.tordarel.server.api.wrangler.source;

import com.tordarel.server.Msg;
import com.tordarel.server.api.common.rest.PagingParams;
import com.tordarel.server.api.common.rest.exception.AccessException;
import com.tordarel.server.api.common.rest.exception.ConflictException;
import com.tordarel.server.api.common.rest.exception.MessageException;
import com.tordarel.server.api.common.rest.exception.ValidationException;
import com.tordarel.server.api.wrangler.base.WranglerResourceBase;
import com.tordarel.server.api.wrangler.generated.v1.model.ConnectorProperties;
import com.tordarel.server.api.wrangler.generated.v1.model.ConnectorSource;
import com.tordarel.server.api.wrangler.generated.v1.model.CsvFileSourceProperties;
import com.tordarel.server.api.wrangler.generated.v1.model.CsvFormatProperties;
import com.tordarel.server.api.wrangler.generated.v1.model.ExcelFileSourceProperties;
import com.tordarel.server.api.wrangler.generated.v1.model.ExcelFormatProperties;
import com.tordarel.server.api.wrangler.generated.v1.model.FileFormat;
import com.tordarel.server.api.wrangler.generated.v1.model.FileSource;
import com.tordarel.server.api.wrangler.generated.v1.model.FileSourceProperties;
import com.tordarel.server.api.wrangler.generated.v1.model.Reference;
import com.tordarel.server.api.wrangler.generated.v1.model.Source;
import com.tordarel.server.api.wrangler.generated.v1.model.SourceCollection;
import com.tordarel.server.api.wrangler.generated.v1.model.SourceType;
import com.tordarel.server.api.wrangler.session.WorkspaceService;
import com.tordarel.server.facade.api.exceptions.SandboxItemAlreadyExistsException;
import com.tordarel.server.facade.api.exceptions.SandboxItemException;
import com.tordarel.server.facade.api.resp.SandboxItem;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.wrangler.ConnectorSourceItem;
import com.tordarel.server.wrangler.FileSourceItem;
import com.tordarel.server.wrangler.SourceItem;

import java.io.InputStream;
import java.nio.file.attribute.FileTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.jetel.util.string.UnicodeBlanks;
import org.jetel.wrangler.job.model.source.WCSVSource;
import org.jetel.wrangler.job.model.source.WConnectorSource;
import org.jetel.wrangler.job.model.source.WExcelSource;
import org.jetel.wrangler.job.model.source.WFileSource;
import org.jetel.wrangler.job.model.source.WSource;
import org.jetel.wrangler.job.model.source.WSourceReference;

public class SourceService extends WranglerResourceBase {

	/**
	 * Sort keys accepted by listSources, filled once in the static block; a key missing from this
	 * map is rejected by comparatorFor.
	 */
	private static final Map<String, Comparator<? super Source>> comparators = new HashMap<>();
	static {
		// Names are compared ignoring case, so "Sales" and "sales" compare equal and keep their
		// relative input order under the stable Collections.sort.
		final Comparator<Source> nameComparator = Comparator.comparing(Source::getName, String.CASE_INSENSITIVE_ORDER);
		
		comparators.put("name", nameComparator);
		// Ordered by instant on the timeline, so two times with different offsets that denote the
		// same instant compare equal.
		comparators.put("modified", Comparator.comparing(Source::getModified, OffsetDateTime.timeLineOrder()));
		// data sources go first, then sorted by library code; file sources sorted by format; rest is sorted by name
		comparators.put("type", (Comparator<Source>) (t, t1) -> {
			if (t instanceof ConnectorSource && !(t1 instanceof ConnectorSource))
				return -1;
			if (!(t instanceof ConnectorSource) && t1 instanceof ConnectorSource)
				return 1;
			if (t instanceof ConnectorSource && t1 instanceof ConnectorSource) {
				String obj1 = ((ConnectorSource) t).getConnectorProperties().getLibraryCode();
				String obj2 = ((ConnectorSource) t1).getConnectorProperties().getLibraryCode();
				int cmp = obj1.compareToIgnoreCase(obj2);
				if (cmp == 0) {
					return nameComparator.compare(t, t1);
				} else {
					return cmp;
				}
			} else {
				if (t instanceof FileSource && t1 instanceof FileSource) {
					FileSource file1 = (FileSource) t;
					FileSource file2 = (FileSource) t1;
					FileFormat format1 = file1.getFileProperties().getFormat();
					FileFormat format2 = file2.getFileProperties().getFormat();
					// Formats are compared by reference and ordered with FileFormat's compareTo;
					// only sources of the same format fall back to name order.
					if (format1 != format2) {
						return format1.compareTo(format2);
					} else {
						return nameComparator.compare(t, t1);
					}
				} else if (t instanceof FileSource) {
					return -1;
				} else if (t1 instanceof FileSource) {
					return 1;
				} else {
					return nameComparator.compare(t, t1);
				}
			}
		});
	}
	
	private WorkspaceService workspaceService;
	
	/**
	 * The key is looked up exactly as given, so "Name" does not match "name"; an unsupported key
	 * produces a MessageException that names it.
	 */
	private static Comparator<? super Source> comparatorFor(String sortBy) {
		if (comparators.containsKey(sortBy)) {
			return comparators.get(sortBy);
		} else {
			throw new MessageException("Order by \"" + sortBy + "\" is not supported");
		}
	}
	
	/**
	 * Name and path are checked before anything is uploaded. The upload does not overwrite, so an
	 * existing file at filePath ends the call with a ValidationException.
	 */
	public Source createFileSource(String sandboxId, String sourceName, String filePath, InputStream is) {
		checkName(sourceName, "sourceName");
		checkPath(filePath, "filePath");

		SandboxItem file = uploadFile(sandboxId, filePath, is, false);
		
		try {
			WFileSource fileSource = null;
			final String filePathLC = filePath.toLowerCase();
			// The format is chosen from the path's extension, ignoring case: "Report.XLSX" becomes
			// an Excel source, while "data.txt" or a path with no extension becomes a CSV source.
			// The source points to the path the upload returned.
			if (filePathLC.endsWith(".xls") || filePathLC.endsWith(".xlsx")) {
				fileSource = new WExcelSource(sourceName, file.getPath());
			} else {
				fileSource = new WCSVSource(sourceName, file.getPath());
			}
			
			return toSourceModel(sandboxId, getServerFacade().createWranglerSource(getSessionToken(), sandboxId, fileSource));
			
		} catch (com.tordarel.server.facade.api.exceptions.SandboxNotFoundException e) {
			throw new ConflictException("Could not create source", e);
		} catch (SandboxItemAlreadyExistsException e) {
			// remove the uploaded file again
			getServerFacade().deleteSandboxFile(getSessionToken(), file.getSandbox(), file.getPath());
			throw new ValidationException("Could not create source", e);
		}
	}

	/**
	 * The source is looked up first, so an unknown id fails before any upload; only file-based
	 * sources may have their file replaced.
	 */
	public Source replaceFileSource(String sandboxId, String sourceId, String filePath, InputStream is) {
		SourceItem existingItem = getWranglerSource2(sandboxId, sourceId);
		if (!(existingItem.getSource() instanceof WFileSource)) {
			throw new MessageException("File can only be replaced on file-based sources");
		}
		
		WFileSource existingFileSource = (WFileSource) existingItem.getSource();
		checkPath(filePath, "filePath");

		// The new content is written to the caller's filePath, overwriting any file there, and only
		// afterwards is the source's file path set to that filePath.
		uploadFile(sandboxId, filePath, is, true);
		existingFileSource.setFilePath(filePath);
		
		// Only the path of the stored WFileSource changes; its name and format options are sent
		// back to the facade as they were.
		return toSourceModel(sandboxId, getServerFacade().updateWranglerSource(getSessionToken(), sandboxId, existingFileSource));
	}
	
	/**
	 * The paging text is parsed by PagingParams, and the default is ascending by name. Sorting
	 * happens in memory over every source returned, across all sandboxes in the facade's result.
	 */
	public SourceCollection listSources(String sandboxId, String paging) {
		// read all
		SourceCollection collection = null;
		try {
			collection = toSourceCollection(getServerFacade().listWranglerSources(getSessionToken(), sandboxId));
		} catch (com.tordarel.server.facade.api.exceptions.SandboxNotFoundException e) {
			throw new ConflictException("Could not list sources", e);
		}
		
		PagingParams pagingParams = new PagingParams(null, null, paging);
		
		// The order is descending only when ascending is explicitly false; a missing flag counts
		// as ascending.
		final boolean reverse = pagingParams.getAscending() != null && !pagingParams.getAscending();
		final String sortBy = (pagingParams.getSortBy() == null) ? "name" : pagingParams.getSortBy();

		Collections.sort(collection.getMembers(), comparatorFor(sortBy));
		// Reversing after the stable sort also reverses the order of items that compared equal.
		if (reverse) {
			Collections.reverse(collection.getMembers());
		}
		
		return collection;
	}
	
	/**
	 * File models are refused here, because createFileSource is the path that uploads content for
	 * a file source. A duplicate item maps to a ValidationException; a missing sandbox or another
	 * sandbox item error maps to a conflict.
	 */
	public Source createSource(String sandboxId, Source sourceModel) {
		if (sourceModel instanceof FileSource) {
			throw new MessageException("Unsupported source type: file");
		}
		
		try {
			WSource source = toWSource(sourceModel);
			return toSourceModel(sandboxId, getServerFacade().createWranglerSource(getSessionToken(), sandboxId, source));
		} catch (SandboxItemAlreadyExistsException e) {
			throw new ValidationException("Could not create source", e);
		} catch (com.tordarel.server.facade.api.exceptions.SandboxNotFoundException | SandboxItemException e) {
			throw new ConflictException("Could not create source", e);
		}
	}


	public Source getSource(String sandboxId, String sourceId) {
		return toSourceModel(sandboxId, getWranglerSource2(sandboxId, sourceId));
	}

	public Source updateSource(String sandboxId, String sourceId, Source sourceModel) {
		try {
			WSource source = toWSource(sourceModel);
			// The id from the request replaces any id the model carried, so the facade updates the
			// source named by sourceId; a null result is reported as a conflict.
			source.setId(sourceId);
			SourceItem item = getServerFacade().updateWranglerSource(getSessionToken(), sandboxId, source);
			if (item == null) {
				throw new ConflictException("Could not update source");
			}
			return toSourceModel(sandboxId, item);
		} catch (SandboxItemAlreadyExistsException e) {
			throw new ValidationException("Could not update source", e);
		} catch (SandboxItemException e) {
			throw new MessageException("Could not update source", e);
		} catch (com.tordarel.server.facade.api.exceptions.SandboxNotFoundException e) {
			throw new ConflictException("Could not update source", e);
		}
	}

	public void deleteSource(String sandboxId, String sourceId) {
		try {
			// The facade returns null when nothing was deleted, and that is reported as not found.
			if (getServerFacade().deleteWranglerSource(getSessionToken(), sandboxId, sourceId) == null) {
				throw new ConflictException("Source with id " + sourceId + " was not found");
			}
		} catch (com.tordarel.server.facade.api.exceptions.SandboxNotFoundException e) {
			throw new ConflictException("Could not delete source", e);
		}
	}
	
	/**
	 * A returned item whose source is null means the id is unknown and becomes a conflict; a
	 * missing sandbox is also a conflict.
	 */
	public SourceItem getWranglerSource2(String sandboxId, String sourceId) {
		SourceItem item;
		try {
			item = getServerFacade().getWranglerSource(getSessionToken(), sandboxId, sourceId);
			if (item.getSource() == null) {
				throw new ConflictException("Source with id " + sourceId + " was not found");
			}
		} catch (com.tordarel.server.facade.api.exceptions.SandboxNotFoundException e) {
			throw new ConflictException("Could not read source", e);
		}
		return item; 
	}
	
	/**
	 * Only the id is carried into each engine reference, and an empty list gives an empty result.
	 */
	public List<WSourceReference> toSourceReferences(List<Reference> references) {
		List<WSourceReference> result = new ArrayList<>();
		for (Reference reference : references) {
			WSourceReference wref = new WSourceReference();
			wref.setId(reference.getId());
			result.add(wref);
		}
		return result;
	}
	
	/**
	 * The name is checked before any dispatch. The declared sourceType must agree with the model's
	 * class: a ConnectorSource labelled FILE, or any other mismatch, fails with "Invalid property:
	 * sourceType".
	 */
	public WSource toWSource(Source sourceModel) {
		checkName(sourceModel.getName(), "name");
		if (sourceModel.getSourceType() == SourceType.FILE && sourceModel instanceof FileSource) {
			return toWFileSource((FileSource) sourceModel);
		} else if (sourceModel.getSourceType() == SourceType.DATACONNECTOR && sourceModel instanceof ConnectorSource) {
			return toWConnectorSource((ConnectorSource) sourceModel);
		} else {
			throw new MessageException("Invalid property: sourceType");
		}
	}
	
	private WFileSource toWFileSource(FileSource sourceModel) {
		if (sourceModel.getFileProperties() == null) {
			throw new MessageException("Missing property: fileProperties");
		}
		
		FileSourceProperties fileProperties = sourceModel.getFileProperties();
		checkPath(fileProperties.getFilePath(), "filePath");
		
		// The same rule applies to formats: CSV must come with CsvFileSourceProperties and EXCEL
		// with ExcelFileSourceProperties, or the format is rejected.
		if (fileProperties.getFormat() == FileFormat.CSV && fileProperties instanceof CsvFileSourceProperties) {
			return toWCsvSource(sourceModel, (CsvFileSourceProperties) fileProperties);
		} else if (fileProperties.getFormat() == FileFormat.EXCEL && fileProperties instanceof ExcelFileSourceProperties) {
			return toWExcelSource(sourceModel, (ExcelFileSourceProperties) fileProperties);
		} else {
			throw new MessageException("Invalid property: format");
		}
	}
	
	private WCSVSource toWCsvSource(FileSource sourceModel, CsvFileSourceProperties fileProperties) {
		if (fileProperties.getCsvProperties() == null) {
			throw new MessageException("Missing property: csvProperties");
		}
		CsvFormatProperties csvProperties = fileProperties.getCsvProperties();
		
		WCSVSource csvSource = new WCSVSource(sourceModel.getName(), fileProperties.getFilePath());
		// Encoding and skipSourceRows are required, while a missing or empty delimiter or quote
		// character is passed on as null; a delimiter text of ";;" is stored as ';'.
		if (UnicodeBlanks.isBlank(csvProperties.getEncoding())) {
			throw new MessageException("Missing property: encoding");
		}
		csvSource.setEncoding(csvProperties.getEncoding());
		
		String fieldDelimiter = csvProperties.getFieldDelimiter();
		if (fieldDelimiter == null || fieldDelimiter.isEmpty()) {
			csvSource.setFieldDelimiter(null);
		} else {
			// Use only the first character of this field - the rest will be ignored
			csvSource.setFieldDelimiter(csvProperties.getFieldDelimiter().charAt(0));
		}
		String quoteChar = csvProperties.getQuoteChar();
		if (quoteChar == null || quoteChar.isEmpty()) {
			csvSource.setQuoteChar(null);
		} else {
			// Use only the first character of this field - the rest will be ignored
			csvSource.setQuoteChar(csvProperties.getQuoteChar().charAt(0));
		}
		if (csvProperties.getSkipSourceRows() == null) {
			throw new MessageException("Missing property: skipSourceRows");
		}
		csvSource.setSkipSourceRows(csvProperties.getSkipSourceRows());
		
		return csvSource;
	}

	private WExcelSource toWExcelSource(FileSource sourceModel, ExcelFileSourceProperties fileProperties) {
		ExcelFormatProperties excelProperties = fileProperties.getExcelProperties();
		if (excelProperties == null) {
			throw new MessageException("Missing property: excelProperties");
		}

		WExcelSource excelSource = new WExcelSource(sourceModel.getName(), fileProperties.getFilePath());
		
		// Each Excel option is optional; a null value leaves the WExcelSource as constructed
		// instead of overwriting it.
		String sheet = excelProperties.getSheet();
		if (sheet != null) {
			excelSource.setSheet(sheet);
		}

		String firstCell = excelProperties.getFirstCell();
		if (firstCell != null) {
			excelSource.setFirstCell(firstCell);
		}

		Boolean headerPresent = excelProperties.getHeaderPresent();
		if (headerPresent != null) {
			excelSource.setHeaderPresent(headerPresent);
		}
		
		return excelSource;
	}

	private WConnectorSource toWConnectorSource(ConnectorSource sourceModel) {
		if (sourceModel.getConnectorProperties() == null) {
			throw new MessageException("Missing property: connectorProperties");
		}
		
		ConnectorProperties connectorProperties = sourceModel.getConnectorProperties();
		// Connector values are copied as given, with no check beyond the presence of
		// connectorProperties.
		WConnectorSource connectorSource = new WConnectorSource(sourceModel.getName());
		connectorSource.setLibraryCode(connectorProperties.getLibraryCode());
		connectorSource.setConnectorPath(connectorProperties.getConnectorPath());
		connectorSource.setParameters(connectorProperties.getConnectorParameters());
		
		return connectorSource;
	}
	
	/**
	 * Dispatches on the item class and rejects any other class as an unknown source type. The
	 * modified time comes from the item's lastModified milliseconds, converted through FileTime to
	 * an Instant and then to an OffsetDateTime.
	 */
	public Source toSourceModel(String sandboxCode, SourceItem item) {
		Source sourceModel = null;
		
		if (item instanceof FileSourceItem) {
			sourceModel = toFileModel(sandboxCode, (FileSourceItem) item);
		} else if (item instanceof ConnectorSourceItem) {
			sourceModel = toConnectorModel(sandboxCode, (ConnectorSourceItem) item);
		} else {
			throw new AccessException("Unknown source type");
		}
		
		final OffsetDateTime modified = toOffsetDateTime(FileTime.fromMillis(item.getLastModified()).toInstant());
		sourceModel.setModified(modified);
		
		return sourceModel;
	}
	
	private FileSource toFileModel(String sandboxCode, FileSourceItem item) {
		WFileSource wSource = item.getFileSource();
		Long fileSize = item.getFileSize();
		// The SourceResource built from sandbox code and source id yields the FileSource model;
		// the format block is then filled according to the engine subtype.
		FileSource sourceModel = new SourceResource(sandboxCode, wSource.getId()).newFileSource();
		sourceModel.setName(wSource.getName());
		
		if (wSource instanceof WCSVSource) {
			fillCsvProperties(sourceModel, (WCSVSource) wSource, fileSize);
		} else if (wSource instanceof WExcelSource) {
			fillExcelProperties(sourceModel, (WExcelSource) wSource, fileSize);
		} else {
			throw new AccessException("Unknown file source format");
		}
		
		return sourceModel;
	}
	
	private void fillCsvProperties(FileSource sourceModel, WCSVSource csvSource, Long fileSize) {
		CsvFileSourceProperties properties = new CsvFileSourceProperties();
		
		// fillFileProperties attaches the properties object to the model first, so the CSV block
		// set afterwards is part of the model too.
		fillFileProperties(sourceModel, csvSource, fileSize, properties, FileFormat.CSV);
		
		CsvFormatProperties csvProperties = new CsvFormatProperties();
		properties.setCsvProperties(csvProperties);
		
		csvProperties.setEncoding(csvSource.getEncoding());
		
		final Character fd = csvSource.getFieldDelimiter();
		// Single characters become one-character strings, the reverse of toWCsvSource; a null
		// character stays null.
		csvProperties.setFieldDelimiter(fd != null ? fd.toString() : null);
		final Character qc = csvSource.getQuoteChar();
		csvProperties.setQuoteChar(qc != null ? qc.toString() : null);
		csvProperties.setSkipSourceRows(csvSource.getSkipSourceRows());
	}

	private void fillExcelProperties(FileSource sourceModel, WExcelSource excelSource, Long fileSize) {
		ExcelFileSourceProperties properties = new ExcelFileSourceProperties();
		fillFileProperties(sourceModel, excelSource, fileSize, properties, FileFormat.EXCEL);
		
		ExcelFormatProperties excelProperties = new ExcelFormatProperties();
		properties.setExcelProperties(excelProperties);
		
		excelProperties.setSheet(excelSource.getSheet());
		excelProperties.setFirstCell(excelSource.getFirstCell());
		excelProperties.setHeaderPresent(excelSource.isHeaderPresent());
		// Unlike the request side, the response also lists the workbook's sheet names.
		excelProperties.setSheetNames(excelSource.getSheetNames());
	}

	private void fillFileProperties(FileSource sourceModel, WFileSource wSource, Long fileSize, FileSourceProperties properties, FileFormat format) {
		sourceModel.setFileProperties(properties);
		properties.setFormat(format);
		// The raw file path is reported, and the size is passed through as the Long the item gave.
		properties.setFilePath(wSource.getRawFilePath());
		properties.setSize(fileSize);
	}

	private ConnectorSource toConnectorModel(String sandboxCode, ConnectorSourceItem item) {
		WConnectorSource wSource = item.getConnectorSource();
		ConnectorSource sourceModel = new SourceResource(sandboxCode, wSource.getId()).newConnectorSource();
		sourceModel.setName(wSource.getName());
		
		ConnectorProperties properties = new ConnectorProperties();
		sourceModel.setConnectorProperties(properties);
		properties.setLibraryCode(wSource.getLibraryCode());
		properties.setConnectorPath(wSource.getConnectorPath());
		properties.setConnectorParameters(wSource.getParameters());
		
		return sourceModel;
	}
	
	/**
	 * Flattens the per-sandbox lists into one member list, modelling each source with its own
	 * sandbox's code; the total counts sources across all sandboxes.
	 */
	public SourceCollection toSourceCollection(Map<Sandbox, List<SourceItem>> sources) {
		SourceCollection collection = new SourceResource().newSourceCollection();
		List<Source> members = new ArrayList<>();
		
		for (Map.Entry<Sandbox, List<SourceItem>> entry : sources.entrySet()) {
			final String sandboxCode = entry.getKey().getCode();
			
			for (SourceItem item : entry.getValue()) {
				members.add(toSourceModel(sandboxCode, item));
			}
		}
		
		collection.setMembers(members);
		collection.setAtTotalItems(members.size());
		
		return collection;
	}
	
	/**
	 * Only ids are copied, as the inverse of toSourceReferences.
	 */
	public List<Reference> toReferences(List<WSourceReference> refs) {
		List<Reference> references = new ArrayList<>();
		
		for (WSourceReference ref : refs) {
			references.add(new Reference().id(ref.getId()));
		}
		
		return references;
	}
	
	/**
	 * The sandbox is resolved through WorkspaceService before the upload. A response that is not
	 * ok or has no bean is an error: a MSG_CONFLICT key becomes a ValidationException saying the
	 * file exists, and anything else becomes a MessageException with the response messages.
	 */
	private SandboxItem uploadFile(String sandboxId, String filePath, InputStream fileInputStream, boolean overwrite) {
		Sandbox sandbox = workspaceService.findSandbox(sandboxId);
		
		try {
			Response response = getServerFacade().uploadFileContent(getSessionToken(), sandbox, filePath, fileInputStream, false, overwrite, null);
			if (!response.isOk() || response.getBean() == null) {
				// handle possible known errors
				if (Msg.containsKeyMsg(response, "MSG_CONFLICT")) {
					throw new ValidationException("File '" + filePath + "' already exists");
				}
				
				throw new MessageException("Could not upload file", response.getMessages());
			}
			// On success the bean is the stored sandbox item, whose path and sandbox the callers
			// use.
			return (SandboxItem) response.getBean();
		} catch (SandboxItemException e) {
			throw new MessageException("Could not save file", e);
		}
	}
	
	/**
	 * Injected resource, used only by uploadFile.
	 */
	@Resource
	public void setWorkspaceService(WorkspaceService workspaceService) {
		this.workspaceService = workspaceService;
	}
	
}
