/*
 * Serves the "executions_history" operation. It reads optional filters from the request map into a
 * RunRecordFilter. It then either returns a count, or fetches a page of run records and writes
 * them as newline-separated IDs, text descriptions or streamed XML. A BadParameterException
 * becomes a 400 response with a localized message. Any other throwable is logged and answered with
 * a 500, whose detail follows the verbose parameter. The class declares its own paramDefinitions
 * and serverFacade fields, which hide the base-class ones.
 */
package com.tordarel.server.api.simplehttp;

import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.facade.api.listing.RunRecordFilter;
import com.tordarel.server.facade.api.listing.RunRecordOrder;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.jaxb.ExecutionsList;
import com.tordarel.server.utils.IndentXMLEventWriter;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;
import org.jetel.graph.Result;
import org.jetel.util.JAXBContextProvider;
import org.jetel.util.string.UnicodeBlanks;
import org.springframework.web.context.WebApplicationContext;

public class GraphExecutionsHistoryOperation extends AbstractOperation {

	public final static String EXECUTIONS_HISTORY_OPERATION = "executions_history";
	public final static String FROM_PARAM = "from";
	public final static String TO_PARAM = "to";
	public final static String STOP_FROM_PARAM = "stopFrom";
	public final static String STOP_TO_PARAM = "stopTo";
	public final static String STATUS_PARAM = "status";
	public final static String SANDBOX_PARAM = "sandbox";
	public final static String GRAPH_ID_PARAM = "graphID";
	
	public final static String RETURN_TYPE_PARAM = "returnType";
	
	public final static String INDEX_PARAM = "index";
	public final static String RECORDS_PARAM = "records";
	
	public final static String ORDER_BY_PARAM = "orderBy";
	public final static String ORDER_DESCEND_PARAM = "orderDescend";
	
	/**
	 * Hides the base constant with the same value, so either name reads the same request
	 * parameter.
	 */
	public final static String VERBOSE_PARAM = "verbose";
	
	private static Logger log = Logger.getLogger(GraphExecutionsHistoryOperation.class);
	
	// default limit for the number of records returned (when records parameter not specified)
	private static int DEFAULT_RECORDS_LIMIT = 1000;

	/**
	 * Compared case-insensitively by getRecordsLimit and turned into -1 as the record count.
	 */
	private static String UNLIMITED_KEYWORD = "UNLIMITED";

	/**
	 * Parsed with ReturnType.valueOf, so the request value must match a constant name exactly,
	 * including case.
	 */
	public enum ReturnType {
		IDs, // list of record IDs
		DESCRIPTION,
		DESCRIPTION_XML, // records marshalled to XML
		COUNT
	}
	
	/**
	 * This field hides AbstractOperation.paramDefinitions, which stays null, so getParameters is
	 * overridden below to expose this array. The defaults listed here are descriptive; handle
	 * applies its own. The stop-date parameters reuse the from/to description keys.
	 */
	public OperationParameter[] paramDefinitions = new OperationParameter[] {
			new OperationParameter(FROM_PARAM, false, null, "operation.executions_history.param.from.desc"),
			new OperationParameter(TO_PARAM, false, null, "operation.executions_history.param.to.desc"),
			new OperationParameter(STOP_FROM_PARAM, false, null, "operation.executions_history.param.from.desc"),
			new OperationParameter(STOP_TO_PARAM, false, null, "operation.executions_history.param.to.desc"),
			new OperationParameter(STATUS_PARAM, false, null, "operation.executions_history.param.status.desc"),
			new OperationParameter(SANDBOX_PARAM, false, null, "operation.executions_history.param.sandbox.desc"),
			new OperationParameter(GRAPH_ID_PARAM, false, null, "operation.executions_history.param.graphID.desc"),
			new OperationParameter(RETURN_TYPE_PARAM, false, ReturnType.IDs.name(), "operation.executions_history.param.returnType.desc"),
			new OperationParameter(INDEX_PARAM, false, null, "operation.executions_history.param.index.desc"),
			new OperationParameter(RECORDS_PARAM, false, Integer.toString(DEFAULT_RECORDS_LIMIT), "operation.executions_history.param.records.desc"),
			new OperationParameter(ORDER_BY_PARAM, false, null, "operation.executions_history.param.orderBy.desc"),
			new OperationParameter(ORDER_DESCEND_PARAM, false, null, "operation.executions_history.param.orderDescend.desc"),
			new OperationParameter(VERBOSE_PARAM, false, DEFAULT_VERBOSE, "operation.executions_history.param.verbose.desc")
		};

	/**
	 * Separate from the inherited field of the same name; both are fetched from the "serverFacade"
	 * bean.
	 */
	private ServerFacade serverFacade;
	
	public GraphExecutionsHistoryOperation(WebApplicationContext webContext) {
		super(webContext);
		
		serverFacade = (ServerFacade) webContext.getBean("serverFacade");
	}
	
	@Override
	public void handle(HttpServletRequest request, HttpServletResponse response, Map<String, Object> params,
			String sessionToken) throws Exception {
		
		try {
			// An unknown or wrongly-cased value such as "count" throws IllegalArgumentException.
			// That exception reaches the generic catch and yields a 500, not a 400.
			ReturnType returnType = ReturnType.valueOf(getStringParam(params, RETURN_TYPE_PARAM, ReturnType.IDs.name()));
			
			RunRecordFilter filter = new RunRecordFilter();
			// All four date bounds use the pattern "yyyy-MM-dd HH:mm". A value that fails to parse
			// raises BadParameterException and so produces a 400 naming the pattern.
			filter.setDateFrom(getDateParam(params, FROM_PARAM, null, "yyyy-MM-dd HH:mm"));
			filter.setDateTo(getDateParam(params, TO_PARAM, null, "yyyy-MM-dd HH:mm"));
			filter.setStopDateFrom(getDateParam(params, STOP_FROM_PARAM, null, "yyyy-MM-dd HH:mm"));
			filter.setStopDateTo(getDateParam(params, STOP_TO_PARAM, null, "yyyy-MM-dd HH:mm"));
			filter.setJobFile(getStringParam(params, GRAPH_ID_PARAM, null));
			String sandboxName = getStringParam(params, SANDBOX_PARAM, null);
			if (sandboxName != null) {
				// When getSandbox returns null, no sandbox restriction is set and the query runs
				// across sandboxes.
				Sandbox sandbox = serverFacade.getSandbox(sessionToken, sandboxName);
				if (sandbox != null) {
					filter.setSandboxId(sandbox.getId());
				}
			}
			Result status = null;
			String statusString = (String) params.get(STATUS_PARAM);
			if (statusString != null && statusString.length() > 0) {
				// The status must be an exact Result constant name; any other value fails in
				// valueOf and ends as a 500.
				status = Result.valueOf(statusString);
			}
			filter.setStatus(status);
			
			// COUNT answers with the number of matching records only, so ordering and paging
			// parameters are not read.
			if (returnType == ReturnType.COUNT) {
				int count = serverFacade.findRunRecordsCount(sessionToken, filter);
				SimpleHttpServlet.createResponse(response, String.valueOf(count));
				
			} else {
				RunRecordOrder order = null;
				String orderByString = (String) params.get(ORDER_BY_PARAM);
				if (orderByString != null && orderByString.length() > 0) {
					orderByString = getStringParam(params, ORDER_BY_PARAM, "id"); 
					// Ordering applies only when orderBy is non-empty. Its value must name a
					// RunRecordOrder.OrderBy constant, and the direction defaults to descending.
					boolean descending = getBooleanParam(params, ORDER_DESCEND_PARAM, true);
					order = new RunRecordOrder(RunRecordOrder.OrderBy.valueOf(orderByString), descending);
				}		
				
				// The start index defaults to 0 when the parameter is missing or not a number.
				int from = getIntParam(params, INDEX_PARAM, 0);
				int recordsToReturns = getRecordsLimit(params, RECORDS_PARAM);
				
				List<RunRecord> recordList = serverFacade.findRunRecords(sessionToken, filter, order, from, recordsToReturns);
				
				String result = null;
				if (returnType == ReturnType.IDs) {
					result = recordIds(recordList);
					SimpleHttpServlet.createResponse(response, result);
				} else if (returnType == ReturnType.DESCRIPTION) {
					result = describeRecords(sessionToken, recordList);
					SimpleHttpServlet.createResponse(response, result);
				} else if (returnType == ReturnType.DESCRIPTION_XML) {
					writeXml(response, recordList);
				}
			}
		} catch (BadParameterException e) {
			// The localized message gets the parameter name, the rejected value and the pattern,
			// which is null except for date format errors.
			String message = messageSource.getMessage("operation.error."+e.getType().name(),
					new Object[] { e.getParamName(), e.getValue(), e.getPattern() }, request.getLocale());
			SimpleHttpServlet.createErrorResponse(HttpServletResponse.SC_BAD_REQUEST, request, response, message);
		} catch (Throwable t) {
			//catch everything on the request thread
			log.error("servlet", t);
			// The verbose parameter decides whether the 500 body carries only the message chain or
			// the full stack trace.
			Verbose verbose = Verbose.valueOf(getStringParam(params, VERBOSE_PARAM, DEFAULT_VERBOSE));
			String message = messageSource.getMessage("operation.executions_history.error", null, request.getLocale());
			SimpleHttpServlet.createErrorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, request, response, formatError(message, t, verbose));
		}
	
	}

	/**
	 * Blank gives 1000, "UNLIMITED" in any case gives -1, and a number is used as given, so "-5"
	 * yields -5. Any other text falls back to 1000.
	 */
	private int getRecordsLimit(Map<String, Object> params, String paramName) {
		String paramStr = (String) params.get(paramName);
		if (UnicodeBlanks.isBlank(paramStr)) {
			return DEFAULT_RECORDS_LIMIT;
		}
		
		if (UNLIMITED_KEYWORD.equalsIgnoreCase(paramStr)) {
			return -1;
		}
			
		try {
			return Integer.parseInt(paramStr);
		} catch (NumberFormatException e) {
			//cannot convert to integer, return default value as if the parameter was not given
			return DEFAULT_RECORDS_LIMIT;
		}
		
	}

	/**
	 * Lines are separated, not terminated, by newlines, so the result has no trailing newline and
	 * is "" for an empty list.
	 */
	private String describeRecords(String sessionToken, List<RunRecord> recordList) {
		StringBuilder sb = new StringBuilder();
		for (RunRecord record : recordList) {
			if (sb.length() > 0) {
				sb.append("\n");
			}
			sb.append(GraphStatusOperation.describeRun(record.getTrackingGraph(), record));
		}
		return sb.toString();
	}
	
	/**
	 * Streams the records straight to the servlet output. An indenting event writer frames the
	 * output with a root executionsList element, and each record is marshalled into it as a
	 * cs:execution element. JAXB_FRAGMENT stops the marshaller from writing its own document start
	 * for every record. The method empties the caller's list as it goes, so that list must be
	 * modifiable and is not usable afterwards.
	 */
	private void writeXml(HttpServletResponse response, List<RunRecord> recordList) throws JAXBException, IOException, XMLStreamException {
		response.setContentType("text/xml");
		JAXBContext cont = JAXBContextProvider.getInstance().getContext(new Class[] { ExecutionsList.class });
		
		Marshaller m = cont.createMarshaller();
		m.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
		m.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
		m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		
        ServletOutputStream stream = response.getOutputStream();
        XMLEventWriter xml = null;
		try {
	        XMLOutputFactory outFactory = XMLOutputFactory.newInstance();
	        XMLEventFactory eventFactory = XMLEventFactory.newInstance();
	        xml = outFactory.createXMLEventWriter(stream, "UTF-8");
	        xml = new IndentXMLEventWriter(xml, eventFactory);
			xml.add(eventFactory.createStartDocument());
			// The start element is added before its namespace declarations, so those declarations
			// land on the root element.
			xml.add(eventFactory.createStartElement("cs", "http://vendor.example/server/data", "executionsList"));
			xml.add(eventFactory.createNamespace("cs", "http://vendor.example/server/data"));
			xml.add(eventFactory.createNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance"));
			
			for (int i = 0; i < recordList.size(); i++) {
				RunRecord run = recordList.get(i);
				JAXBElement<RunRecord> element = new JAXBElement<RunRecord>(new QName("http://vendor.example/server/data", "execution", "cs"), RunRecord.class, run);
				m.marshal(element, xml);
				// Clearing each slot after it is written drops the list's reference to the record
				// before the next one is marshalled.
				recordList.set(i, null);				
			}

			xml.add(eventFactory.createEndElement("cs", "http://vendor.example/server/data", "executionsList"));
			xml.flush();
	        xml.close();
		} catch (XMLStreamException e) {
			log.error("Error creating XML", e);
			// After logging, the exception is rethrown so that handle's generic catch answers with
			// a 500.
			throw e;
		} catch (FactoryConfigurationError e) {
			log.error("Error creating XML", e);
			throw e;
		} finally {
			// Closes the writer again on every exit path; an exception from this second close is
			// ignored.
			if (xml != null) {
				try {
					xml.close();
				} catch (Exception e) {
					//ignore
				}
			}
		}
	}

	/**
	 * The length check follows an append, so every id, including the last, is followed by a
	 * newline. For example, ids 3 and 7 give "3\n7\n", and an empty list gives "".
	 */
	private String recordIds(List<RunRecord> recordList) {
		StringBuilder sb = new StringBuilder();
		for (RunRecord recordId : recordList) {
			sb.append(recordId.getId());
			if (sb.length() > 0) {
				sb.append("\n");
			}
		}
		return sb.toString();
	}

	@Override
	public String getDescriptionKey() {
		return "operation.executions_history.desc";
	}

	@Override
	public String getName() {
		return EXECUTIONS_HISTORY_OPERATION;
	}

	/**
	 * Needed because the paramDefinitions field here hides the base-class field that
	 * AbstractOperation.getParameters returns.
	 */
	@Override
	public OperationParameter[] getParameters() {
		return paramDefinitions;
	}

}
