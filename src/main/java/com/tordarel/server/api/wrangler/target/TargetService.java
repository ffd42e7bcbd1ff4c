/*
 * Converts between the REST API's target descriptors (FileTarget, ConnectorTarget) and the
 * wrangler job model's targets (WCSVTarget, WExcelTarget, WConnectorTarget), and runs create,
 * list, get, update and delete through the server facade with the current session token. Requests
 * go through toWranglerTarget, which validates them and dispatches on both targetType and runtime
 * class before setting error handling. Each TargetItem the facade returns is mapped back by
 * toTarget, with TargetResource supplying the self URL, type name and id. Listing flattens the
 * per-sandbox map into one collection and sorts it with a comparator picked from COMPARATORS by
 * the requested sort key. Facade exceptions become ValidationException when an item already exists
 * and ConflictException otherwise.
 */
package com.tordarel.server.api.wrangler.target;

import com.tordarel.server.api.common.rest.exception.AccessException;
import com.tordarel.server.api.common.rest.exception.ConflictException;
import com.tordarel.server.api.common.rest.exception.MessageException;
import com.tordarel.server.api.common.rest.exception.ValidationException;
import com.tordarel.server.api.common.rest.PagingParams;
import com.tordarel.server.api.wrangler.base.WranglerResourceBase;
import com.tordarel.server.api.wrangler.generated.v1.model.ConnectorProperties;
import com.tordarel.server.api.wrangler.generated.v1.model.ConnectorTarget;
import com.tordarel.server.api.wrangler.generated.v1.model.CsvFileTargetProperties;
import com.tordarel.server.api.wrangler.generated.v1.model.CsvTargetFormatProperties;
import com.tordarel.server.api.wrangler.generated.v1.model.ExcelFileTargetProperties;
import com.tordarel.server.api.wrangler.generated.v1.model.ExcelTargetFormatProperties;
import com.tordarel.server.api.wrangler.generated.v1.model.FileFormat;
import com.tordarel.server.api.wrangler.generated.v1.model.FileTarget;
import com.tordarel.server.api.wrangler.generated.v1.model.FileTargetProperties;
import com.tordarel.server.api.wrangler.generated.v1.model.Reference;
import com.tordarel.server.api.wrangler.generated.v1.model.Target;
import com.tordarel.server.api.wrangler.generated.v1.model.TargetCollection;
import com.tordarel.server.api.wrangler.generated.v1.model.TargetErrorHandling;
import com.tordarel.server.api.wrangler.generated.v1.model.TargetType;
import com.tordarel.server.facade.api.exceptions.SandboxItemAlreadyExistsException;
import com.tordarel.server.facade.api.exceptions.SandboxItemException;
import com.tordarel.server.facade.api.exceptions.SandboxNotFoundException;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.wrangler.ConnectorTargetItem;
import com.tordarel.server.wrangler.FileTargetItem;
import com.tordarel.server.wrangler.TargetItem;

import java.nio.file.attribute.FileTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetel.util.string.UnicodeBlanks;
import org.jetel.wrangler.job.model.target.WCSVTarget;
import org.jetel.wrangler.job.model.target.WConnectorTarget;
import org.jetel.wrangler.job.model.target.WExcelTarget;
import org.jetel.wrangler.job.model.target.WFileTarget;
import org.jetel.wrangler.job.model.target.WTarget;
import org.jetel.wrangler.job.model.target.WTargetReference;

/**
 * Service for wrangler targets.
 * 
 */
public class TargetService extends WranglerResourceBase {

	/**
	 * Sort-key-to-comparator table, filled once by the static block below with "name", "modified"
	 * and "type". It is only read afterwards, through comparatorFor.
	 */
	private static final Map<String, Comparator<? super Target>> COMPARATORS = new HashMap<>();
	
	/**
	 * Case-insensitive name order, so "alpha" sorts before "Beta". It is used for "name" sorting
	 * and as the tie-breaker inside the "type" comparator, and it relies on every name being
	 * non-null.
	 */
	private static final Comparator<Target> NAME_COMPARATOR = Comparator.comparing(Target::getName, String.CASE_INSENSITIVE_ORDER);

	static {
		COMPARATORS.put("name", NAME_COMPARATOR);
		// timeLineOrder compares the instants only, so 10:00+02:00 and 08:00Z count as equal even
		// though their offsets differ.
		COMPARATORS.put("modified", Comparator.comparing(Target::getModified, OffsetDateTime.timeLineOrder()));
		// Puts connector targets before all others. Connectors are ordered by library code
		// ignoring case, then by name. File targets are ordered by format, then by name. For
		// example, connector "jdbc"/"b" precedes connector "jdbc"/"c", and both precede any file
		// target.
		COMPARATORS.put("type", (t1, t2) -> {
			if (t1 instanceof ConnectorTarget && !(t2 instanceof ConnectorTarget)) {
				return -1; // connector targets first, then file targets
			}
			if (!(t1 instanceof ConnectorTarget) && t2 instanceof ConnectorTarget) {
				return 1;
			}
			// Both are connectors: the library code decides, and the name only breaks ties.
			if (t1 instanceof ConnectorTarget && t2 instanceof ConnectorTarget) {
				int result = ((ConnectorTarget) t1).getConnectorProperties().getLibraryCode().compareToIgnoreCase(((ConnectorTarget) t2).getConnectorProperties().getLibraryCode());
				if (result == 0) {
					result = NAME_COMPARATOR.compare(t1, t2); // same library, sort by name
				}
				return result;
			}
			// Only two file targets are compared by format; any other pairing that reaches this
			// point falls through to the name comparison.
			if (t1 instanceof FileTarget && t2 instanceof FileTarget) {
				// Enum compareTo follows the declaration order of FileFormat constants, not the
				// alphabetical order of their names.
				int result = ((FileTarget) t1).getFileProperties().getFormat().compareTo(((FileTarget) t2).getFileProperties().getFormat());
				if (result != 0) {
					return result; // different file format
				}
			}
			return NAME_COMPARATOR.compare(t1, t2); // same type, sort by name
		});
	}

	/**
	 * Resolves a sort key to its comparator. An unsupported key, such as "size", fails with a
	 * MessageException that quotes the key back to the caller.
	 */
	private static Comparator<? super Target> comparatorFor(String orderBy) {
		Comparator<? super Target> comparator = COMPARATORS.get(orderBy);
		if (comparator != null) {
			return comparator;
		}
		throw new MessageException("Order by \"" + orderBy + "\" is not supported");
		
	}
	/**
	 * Creates new target within the sandbox.
	 * 
	 * @param sandbox sandbox identifier
	 * @param apiTarget new target descriptor
	 * @return created target
	 */
	public Target createTarget(String sandbox, Target apiTarget) {
		// Validation in toWranglerTarget runs before the facade call, so a malformed descriptor
		// fails with a MessageException and nothing is stored.
		try {
			WTarget newWranglerTarget = toWranglerTarget(apiTarget);
			TargetItem targetItem = getServerFacade().createWranglerTarget(getSessionToken(), sandbox, newWranglerTarget);
			return toTarget(sandbox, targetItem);
		} catch (SandboxItemAlreadyExistsException e) {
			// An existing item with the same identity is treated as a client input error rather
			// than a state conflict.
			throw new ValidationException("Could not create target", e);
		} catch (SandboxNotFoundException | SandboxItemException e) {
			throw new ConflictException("Could not create target", e);
		}
	}

	/**
	 * Lists existing targets in the sandbox.
	 * 
	 * @param sandbox identifier of the sandbox
	 * @param sort paging parameter for sorting
	 * @return target collection descriptor
	 */
	public TargetCollection listTargets(String sandbox, String sort) {
		TargetCollection targetCollection;
		try {
			// The facade returns the targets grouped by the sandbox that holds them;
			// toTargetCollection flattens them into one list.
			Map<Sandbox, List<TargetItem>> wranglerTargets = getServerFacade().listWranglerTargets(getSessionToken(), sandbox);
			targetCollection = toTargetCollection(wranglerTargets);
		} catch (SandboxNotFoundException e) {
			throw new ConflictException("Could not list targets", e);
		}

		// Only the sort string is parsed here; the paging arguments are null, so the whole list is
		// returned.
		PagingParams paging = new PagingParams(null, null, sort);
		// Descending order is applied only when ascending is explicitly FALSE. A missing direction
		// means ascending.
		boolean reverse = paging.getAscending() != null && Boolean.FALSE.equals(paging.getAscending());
		
		String sortBy = paging.getSortBy() == null ? "name" : paging.getSortBy();
		// Collections.sort is stable, and descending is produced by reversing the sorted list.
		// Targets that compare equal therefore also come out in reversed relative order.
		Collections.sort(targetCollection.getMembers(), comparatorFor(sortBy));
		if (reverse) {
			Collections.reverse(targetCollection.getMembers());
		}

		return targetCollection;
	}

	/**
	 * Returns target with specified ID.
	 * 
	 * @param sandbox identifier of the sandbox
	 * @param targetId identifier of the target
	 * @return target descriptor
	 */
	public Target getTarget(String sandbox, String targetId) {
		// Reuses loadWranglerTarget, so a missing target or sandbox surfaces as a
		// ConflictException before any conversion happens.
		TargetItem targetItem = loadWranglerTarget(sandbox, targetId);
		return toTarget(sandbox, targetItem);
	}

	/**
	 * Updates existing target with specified ID in the sandbox.
	 * 
	 * @param sandbox identifier of the sandbox
	 * @param targetId identifier of the target
	 * @param apiTarget updated target descriptor
	 * @return updated target
	 */
	public Target updateTarget(String sandbox, String targetId, Target apiTarget) {
		try {
			WTarget updatedWranglerTarget = toWranglerTarget(apiTarget);
			// The id from the request path overrides any id carried in the body, so the body
			// cannot retarget a different item.
			updatedWranglerTarget.setId(targetId);
			TargetItem targetItem = getServerFacade().updateWranglerTarget(getSessionToken(), sandbox, updatedWranglerTarget);
			// A null result from the facade means nothing was updated, and the caller gets a
			// conflict.
			if (targetItem == null) {
				throw new ConflictException("Could not update target");
			}
			return toTarget(sandbox, targetItem);
		} catch (SandboxItemAlreadyExistsException e) {
			throw new ValidationException("Could not update target", e);
		} catch (SandboxNotFoundException e) {
			throw new ConflictException("Could not update target", e);
		}
	}

	/**
	 * Deletes a target with specified ID from the sandbox.
	 * 
	 * @param sandbox identifier of the sandbox
	 * @param targetId identifier of the target
	 */
	public void deleteTarget(String sandbox, String targetId) {
		try {
			// The facade signals a missing target by returning null, which is turned into a
			// conflict naming the id.
			if(getServerFacade().deleteWranglerTarget(getSessionToken(), sandbox, targetId) == null) {
				throw new ConflictException("Target with id " + targetId + " was not found");
			}
		} catch (SandboxNotFoundException e) {
			throw new ConflictException("Could not delete target", e);
		}
	}

	/**
	 * Loads wrangler target from the sandbox.
	 * 
	 * @param sandbox identifier of the sandbox
	 * @param targetId identifier of the target
	 * @return target item
	 */
	public TargetItem loadWranglerTarget(String sandbox, String targetId) {
		try {
			TargetItem targetItem = getServerFacade().getWranglerTarget(getSessionToken(), sandbox, targetId);
			// A returned item that holds no target is treated as not found. The check is on the
			// wrapped target, not on the item itself.
			if(targetItem.getTarget() == null) {
				throw new ConflictException("Target with id " + targetId + " was not found");
			}
			return targetItem;
		} catch (SandboxNotFoundException e) {
			throw new ConflictException("Could not read target", e);
		}
	}

	/**
	 * Transforms reference descriptors to wrangler target references.
	 * 
	 * @param targetRefs target reference descriptors
	 * @return wrangler target references
	 */
	public List<WTargetReference> toTargetReferences(List<Reference> targetRefs) {
		// Only the id of each reference is copied, in input order.
		List<WTargetReference> refs = new ArrayList<>();
		for (Reference ref : targetRefs) {
			WTargetReference wRef = new WTargetReference();
			wRef.setId(ref.getId());
			refs.add(wRef);
		}
		return refs;
	}

	/**
	 * Transforms target descriptor of the Server API to wrangler target.
	 * 
	 * @param apiTarget target descriptor
	 * @return wrangler target
	 */
	public WTarget toWranglerTarget(Target apiTarget) {
		// check name
		checkName(apiTarget.getName(), "name");

		// The declared targetType and the runtime class must agree. For example, targetType FILE
		// sent with a ConnectorTarget body is rejected as an invalid targetType. The name check
		// above runs first, so a bad name is reported before any type problem.
		WTarget wranglerTarget = null;
		if (apiTarget.getTargetType() == TargetType.FILE && apiTarget instanceof FileTarget) {
			wranglerTarget = toWranglerFileTarget((FileTarget) apiTarget);
		} else if (apiTarget.getTargetType() == TargetType.DATACONNECTOR && apiTarget instanceof ConnectorTarget) {
			wranglerTarget = toWranglerConnectorTarget((ConnectorTarget) apiTarget);
		} else {
			throw new MessageException("Invalid property: targetType");
		}

		// set error handling
		wranglerTarget.setErrorHandling(toWranglerErrorHandling(apiTarget.getErrorHandling()));
		return wranglerTarget;
	}

	/**
	 * Checks run in a fixed order: fileProperties, then append, then filePath, then format. The
	 * first failing check decides the error message.
	 */
	private WFileTarget toWranglerFileTarget(FileTarget apiTarget) {
		if (apiTarget.getFileProperties() == null) {
			throw new MessageException("Missing property: fileProperties");
		}
		FileTargetProperties fileProperties = apiTarget.getFileProperties();

		if (fileProperties.getAppend() == null) {
			throw new MessageException("Empty or missing property: append");
		}
		// check filePath -- used only by file targets
		checkPath(fileProperties.getFilePath(), "filePath");

		WFileTarget newFileTarget;
		// As with targetType, both the format enum and the properties subclass must match, or the
		// request fails as an invalid format.
		if (fileProperties.getFormat() == FileFormat.CSV && fileProperties instanceof CsvFileTargetProperties) {
			newFileTarget = toWranglerCsvTarget(apiTarget, (CsvFileTargetProperties) fileProperties);
		} else if (fileProperties.getFormat() == FileFormat.EXCEL && fileProperties instanceof ExcelFileTargetProperties) {
			newFileTarget = toWranglerExcelTarget(apiTarget, (ExcelFileTargetProperties) fileProperties);
		} else {
			throw new MessageException("Invalid property: format");
		}
		return newFileTarget;
	}

	private WCSVTarget toWranglerCsvTarget(FileTarget apiTarget, CsvFileTargetProperties fileProperties) {
		if(fileProperties.getCsvProperties() == null) {
			throw new MessageException("Missing property: csvProperties");
		}
		CsvTargetFormatProperties csvProperties = fileProperties.getCsvProperties();
		// Name, path and append go into the constructor; each remaining property is set only after
		// its own check passes.
		WCSVTarget newCsvTarget = new WCSVTarget(apiTarget.getName(), fileProperties.getFilePath(), fileProperties.getAppend());

		// Encoding is checked with a Unicode blank test, so whitespace-only values are rejected.
		// The delimiters below reject only null or empty values, so a single space is accepted as
		// a delimiter.
		if(UnicodeBlanks.isBlank(csvProperties.getEncoding())) {
			throw new MessageException("Missing property: encoding");
		}
		newCsvTarget.setEncoding(csvProperties.getEncoding());
		
		String recordDelimiter = csvProperties.getRecordDelimiter();
		if(recordDelimiter == null || recordDelimiter.length() == 0) {
			throw new MessageException("Missing property: recordDelimiter");
		}
		newCsvTarget.setRecordDelimiter(recordDelimiter);
		
		String fieldDelimiter = csvProperties.getFieldDelimiter();
		if(fieldDelimiter == null || fieldDelimiter.length() == 0) {
			throw new MessageException("Missing property: fieldDelimiter");
		}
		newCsvTarget.setFieldDelimiter(fieldDelimiter);
		
		if(csvProperties.getWriteHeader() == null) {
			throw new MessageException("Missing property: writeHeader");
		}
		newCsvTarget.setWriteHeader(csvProperties.getWriteHeader());
		
		// Only the first character of the quote string is kept, so "\"x" becomes '"'. Null or
		// empty means no quote character, and fillCsvProperties turns that back into null.
		if(csvProperties.getQuoteChar() != null && csvProperties.getQuoteChar().length() != 0) {
			newCsvTarget.setQuoteChar(csvProperties.getQuoteChar().charAt(0));
		} else {
			newCsvTarget.setQuoteChar(null);
		}
		return newCsvTarget;
	}

	private WExcelTarget toWranglerExcelTarget(FileTarget apiTarget, ExcelFileTargetProperties fileProperties) {
		if(fileProperties.getExcelProperties() == null) {
			throw new MessageException("Missing property: excelProperties");
		}
		ExcelTargetFormatProperties excelProperties = fileProperties.getExcelProperties();
		// Excel targets need a non-empty sheet name in addition to the common file properties.
		WExcelTarget newExcelTarget = new WExcelTarget(apiTarget.getName(), fileProperties.getFilePath(), fileProperties.getAppend());
		
		String sheetName = excelProperties.getSheetName();
		if(sheetName == null || sheetName.length() == 0) {
			throw new MessageException("Missing property: sheetName");
		}
		newExcelTarget.setSheetName(sheetName);
		
		return newExcelTarget;		
	}

	/**
	 * Apart from requiring the properties object itself, connector fields are copied without
	 * checks, so null values pass through to the wrangler target.
	 */
	private WConnectorTarget toWranglerConnectorTarget(ConnectorTarget apiTarget) {
		if(apiTarget.getConnectorProperties() == null) {
			throw new MessageException("Missing property: connectorProperties");
		}
		
		ConnectorProperties connectorProperties = apiTarget.getConnectorProperties();
		WConnectorTarget newConnectorTarget = new WConnectorTarget(apiTarget.getName());
		newConnectorTarget.setLibraryCode(connectorProperties.getLibraryCode());
		newConnectorTarget.setConnectorPath(connectorProperties.getConnectorPath());
		newConnectorTarget.setParameters(connectorProperties.getConnectorParameters());
		return newConnectorTarget;
	}
	
	/**
	 * The reverse of toTargetErrorHandling. A null value is rejected up front. The default branch
	 * reaches the invalid-property error only for constants not listed here.
	 */
	private WTarget.ErrorHandling toWranglerErrorHandling(TargetErrorHandling errorHandling) {
		if (errorHandling == null) {
			throw new MessageException("Missing property: errorHandling");
		}
		switch (errorHandling) {
		case FAILJOB:
			return WTarget.ErrorHandling.FAIL_JOB;
		case SKIPINVALIDRECORD:
			return WTarget.ErrorHandling.SKIP_INVALID_RECORD;
		case IGNOREERRORS:
			return WTarget.ErrorHandling.IGNORE_ERRORS;
		default:
			break;
		}
		throw new MessageException("Invalid property: errorHandling");
	}

	/**
	 * Transforms a target item with specified sandbox identifier to target descriptor.
	 * 
	 * @param sandbox identifier of the sandbox
	 * @param targetItem target item
	 * @return target descriptor
	 */
	public Target toTarget(String sandbox, TargetItem targetItem) {
		// Dispatches on the item's runtime class. Error handling and modification time are set
		// afterwards, because they are common to both kinds.
		Target apiTarget = null;
		if (targetItem instanceof FileTargetItem) {
			apiTarget = toFileTarget(sandbox, (FileTargetItem) targetItem);
		} else if (targetItem instanceof ConnectorTargetItem) {
			apiTarget = toConnectorTarget(sandbox, (ConnectorTargetItem) targetItem);
		} else {
			throw new AccessException("Unknown target type");
		}

		apiTarget.setErrorHandling(toTargetErrorHandling(targetItem.getTarget().getErrorHandling()));
		
		// lastModified is epoch milliseconds; FileTime converts it to an Instant for the base
		// class's OffsetDateTime conversion.
		apiTarget.setModified(toOffsetDateTime(FileTime.fromMillis(targetItem.getLastModified()).toInstant()));
		
		return apiTarget;
	}

	private FileTarget toFileTarget(String sandbox, FileTargetItem fileTargetItem) {
		WFileTarget wTarget = fileTargetItem.getFileTarget();

		// A fresh TargetResource for this sandbox and id supplies the self URL, type name, id and
		// targetType FILE.
		FileTarget apiTarget = new TargetResource(sandbox, wTarget.getId()).newFileTarget();
		apiTarget.setName(wTarget.getName());

		if (wTarget instanceof WCSVTarget) {
			// Only CSV and Excel targets are supported; any other wrangler file target fails with
			// an AccessException.
			fillCsvProperties(apiTarget, (WCSVTarget) wTarget);
		} else if (wTarget instanceof WExcelTarget) {
			fillExcelProperties(apiTarget, (WExcelTarget) wTarget);
		} else {
			throw new AccessException("Unknown file target format");
		}
		return apiTarget;
	}

	private void fillCsvProperties(FileTarget fileTarget, WCSVTarget wFileTarget) {
		CsvFileTargetProperties csvProperties = new CsvFileTargetProperties();
		fileTarget.setFileProperties(csvProperties);
		csvProperties.setFormat(FileFormat.CSV);
		// The raw output path is returned, mirroring the filePath accepted by
		// toWranglerFileTarget.
		csvProperties.setFilePath(wFileTarget.getRawOutputFilePath());
		csvProperties.setAppend(wFileTarget.isAppend());

		CsvTargetFormatProperties formatProperties = new CsvTargetFormatProperties();
		csvProperties.setCsvProperties(formatProperties);
		formatProperties.setEncoding(wFileTarget.getEncoding());
		formatProperties.setRecordDelimiter(wFileTarget.getRecordDelimiter());
		formatProperties.setFieldDelimiter(wFileTarget.getFieldDelimiter());
		formatProperties.setWriteHeader(wFileTarget.isWriteHeader());
		Character qc = wFileTarget.getQuoteChar();
		formatProperties.setQuoteChar(qc != null ? qc.toString() : null);
	}

	private void fillExcelProperties(FileTarget fileTarget, WExcelTarget wFileTarget) {
		ExcelFileTargetProperties excelProperties = new ExcelFileTargetProperties();
		fileTarget.setFileProperties(excelProperties);
		excelProperties.setFormat(FileFormat.EXCEL);
		excelProperties.setFilePath(wFileTarget.getRawOutputFilePath());
		excelProperties.setAppend(wFileTarget.isAppend());

		ExcelTargetFormatProperties formatProperties = new ExcelTargetFormatProperties();
		excelProperties.setExcelProperties(formatProperties);
		formatProperties.setSheetName(wFileTarget.getSheetName());
	}

	private ConnectorTarget toConnectorTarget(String sandbox, ConnectorTargetItem connectorTargetItem) {
		WConnectorTarget wTarget = connectorTargetItem.getConnectorTarget();

		// Same as for file targets, with targetType DATACONNECTOR.
		ConnectorTarget apiTarget = new TargetResource(sandbox, wTarget.getId()).newConnectorTarget();
		apiTarget.setName(wTarget.getName());

		ConnectorProperties connectorProperties = new ConnectorProperties();
		apiTarget.setConnectorProperties(connectorProperties);
		connectorProperties.setLibraryCode(wTarget.getLibraryCode());
		connectorProperties.setConnectorPath(wTarget.getConnectorPath());
		connectorProperties.setConnectorParameters(wTarget.getParameters());
		return apiTarget;
	}

	private TargetErrorHandling toTargetErrorHandling(WTarget.ErrorHandling errorHandling) {
		// Maps each wrangler error-handling constant to its API counterpart; any unlisted constant
		// fails with an AccessException.
		switch (errorHandling) {
		case FAIL_JOB:
			return TargetErrorHandling.FAILJOB;
		case SKIP_INVALID_RECORD:
			return TargetErrorHandling.SKIPINVALIDRECORD;
		case IGNORE_ERRORS:
			return TargetErrorHandling.IGNOREERRORS;
		default:
			break;
		}
		throw new AccessException("Unknown error handling");
	}
	/**
	 * Creates target collection descriptor from the map of target items
	 * (indexed according to their sandbox).
	 * 
	 * @param map map of target items
	 * @return target collection descriptor
	 */
	public TargetCollection toTargetCollection(Map<Sandbox, List<TargetItem>> map) {
		// The collection's self URL comes from the root TargetResource, because members can come
		// from several sandboxes. Each member gets a URL under its own sandbox code.
		TargetCollection apiTargetCollection = new TargetResource().newTargetCollection();

		List<Target> apiTargetList = new ArrayList<>();
		for (Map.Entry<Sandbox, List<TargetItem>> entry : map.entrySet()) {
			Sandbox sandbox = entry.getKey();
			List<TargetItem> targetList = entry.getValue();
			for (TargetItem targetItem : targetList) {
				apiTargetList.add(toTarget(sandbox.getCode(), targetItem));
			}
		}
		apiTargetCollection.setMembers(apiTargetList);
		// The total equals the number of members, because listing applies no paging.
		apiTargetCollection.setAtTotalItems(apiTargetList.size());
		return apiTargetCollection;
	}
	
	/**
	 * Transforms target reference descriptors of Wrangler API, to reference
	 * descriptors of REST API.
	 * 
	 * @param targetRefs target references
	 * @return target reference descriptors
	 */
	public List<Reference> toReferences(List<WTargetReference> targetRefs) {
		// Builds one id-only Reference per wrangler reference, preserving order.
		List<Reference> refs = new ArrayList<>();
		for (WTargetReference ref : targetRefs) {
			refs.add(new Reference().id(ref.getId()));
		}
		return refs;
	}

}
