/*
 * Serves timeline data as JSON in one of two modes: with a positive id it looks up a single job
 * run, task log or node status record by its group, otherwise it gathers all selected kinds of
 * records inside a date window. handle parses the parameters and dispatches to loadRecord or
 * buildTimeline, which both query the shared serverFacade and turn each record into a map through
 * one of the item converters. The plain converters format dates as strings through a shared
 * formatter guarded by formatDate, while the content converters keep Date objects, which the
 * mapper writes as epoch milliseconds, and add an HTML snippet. Bad parameters end in a 400
 * response and any other failure in a 500.
 */
package com.tordarel.server.api.simplehttp;

import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.facade.api.listing.NodeStatusFilter;
import com.tordarel.server.facade.api.listing.NodeStatusOrder;
import com.tordarel.server.facade.api.listing.RunRecordFilter;
import com.tordarel.server.facade.api.listing.RunRecordOrder;
import com.tordarel.server.facade.api.listing.TaskLogFilter;
import com.tordarel.server.facade.api.listing.TaskLogOrder;
import com.tordarel.server.persistent.NodeStatus;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.TaskLog;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.util.HtmlUtils;

/**
 * Gets graph executions within given date/time and prepares structure needed for timeline visualization
 *
 */
public class TimelineOperation extends AbstractOperation {

    /**
     * Allowed values of the group parameter in single-record mode; loadRecord resolves them with
     * valueOf, so a value must match a constant name exactly, e.g. "job" works but "Job" does not.
     */
    private enum GroupType {
        job, server, task
    }

    /**
     * Operation name, also used as the prefix of every message key this class builds for parameter
     * descriptions and errors.
     */
    public static final String TIMELINE = "timeline";
    public static final String FROM = "from";
    public static final String TO = "to";
    public static final String GROUPS = "groups";
    public static final String PREPARE_CONTENT = "prepareContent";
    
    /**
     * A positive ID switches handle to single-record mode, and GROUP then says which kind of
     * record the id belongs to.
     */
    public static final String GROUP = "group";
    public static final String ID = "id";
    /**
     * Only root job runs (runs without a parent) should be returned.
     */
    public static final String ROOTS_ONLY = "rootsOnly";

    /**
     * Group with jobs' run records should be included in the result.
     */
    public static final int JOB_FLAG = 0x1;
    /**
     * Group with task logs should be included in the result.
     */
    public static final int TASK_FLAG = 0x2;
    /**
     * Groups with server nodes' statuses should be included in the result. 
     */
    public static final int SERVER_FLAG = 0x4;

    /**
     * SimpleDateFormat keeps mutable state and is not thread-safe, and this instance is shared by
     * all requests, so it is only used through the synchronized formatDate; it formats in the
     * JVM's default time zone.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * HTML templates of the item content shown by the visualization component.
     */
    private static final String JOB_CONTENT_TEMPLATE = "<div id='job_%d' class='tooltipTarget'>%d <a href='%s/gui/execution-history/%d' class='%s'>%s</a></div>";

    /**
     * The %s slot receives the status name inside the class attribute, so the page can style a
     * task by its status.
     */
    private static final String TASK_CONTENT_TEMPLATE = "<div id='task_%d' class='tooltipTarget %s'>%d</div>";
    /**
     * Filled with the status id, the node id and the status name, in that order.
     */
    private static final String SERVER_CONTENT_TEMPLATE = "<div id='server_%d' class='tooltipTarget'>%s %s</div>";

    private static final Logger LOGGER = Logger.getLogger(GraphExecutionsHistoryOperation.class);

    /**
     * Looked up once in the constructor from the Spring context under the bean name "serverFacade"
     * and used for every record query.
     */
    private ServerFacade serverFacade;

    /**
     * Construct new operation object
     *
     * @param context spring's web application context
     */
    public TimelineOperation(WebApplicationContext context) {
        // All seven parameters are declared optional; only prepareContent carries a declared
        // default, and handle supplies the defaults for the rest.
        super(context);
        // @formatter:off
        this.paramDefinitions = new OperationParameter[]{
                new OperationParameter(FROM, false, null, "operation." + TIMELINE + ".param." + FROM + ".desc"),
                new OperationParameter(TO, false, null, "operation." + TIMELINE + ".param." + TO + ".desc"),
                new OperationParameter(GROUPS, false, null, "operation." + TIMELINE + ".param." + GROUPS + ".desc"),
                new OperationParameter(PREPARE_CONTENT, false, "false", "operation." + TIMELINE + ".param." + PREPARE_CONTENT + ".desc"),
                
                
                new OperationParameter(GROUP, false, null, "operation." + TIMELINE + ".param." + GROUP + ".desc"),
                new OperationParameter(ID, false, null, "operation." + TIMELINE + ".param." + ID + ".desc"),
                new OperationParameter(ROOTS_ONLY, false, null, "operation." + TIMELINE + ".param." + ROOTS_ONLY + ".desc")
        };
        // @formatter:on
        this.serverFacade = (ServerFacade) context.getBean("serverFacade");
    }

    /**
     * @see com.tordarel.server.api.simplehttp.AbstractOperation#handle(javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse, java.util.Map, java.lang.String)
     */
    @Override
    public void handle(HttpServletRequest request, HttpServletResponse response, Map<String, Object> parameters, String login) throws Exception {
        try {
            String responseContent;
            
            // A missing, zero or negative id selects timeline mode; only a positive id selects
            // single-record mode.
            long id = parseLongParam(parameters, ID, 0);
            if (id > 0) {
            	String group = getStringParam(parameters, GROUP, "");
            	
            	// Single-record mode requires a group, so an empty value is rejected as a bad
            	// parameter, which the catch below turns into a 400.
            	if (group.isEmpty()) {
            		throw new BadParameterException(BadParameterException.Type.PARAM_HAS_A_BAD_FORMAT, GROUP, group);
            	}
            	responseContent = loadRecord(login, id, group, response.getLocale());
            } else {
                // With no from or to given the window is the last minute up to now, e.g. a request
                // at 12:05:30 covers 12:04:30 to 12:05:30; supplied values are parsed with minute
                // precision.
                Date dateFrom = getDateParam(parameters, FROM, new Date(new Date().getTime() - 60000), "yyyy-MM-dd HH:mm");
                Date dateTo = getDateParam(parameters, TO, new Date(), "yyyy-MM-dd HH:mm");
                // The default is 7, all three flags; e.g. groups=5 (JOB_FLAG | SERVER_FLAG)
                // returns jobs and server statuses but no tasks.
                int groups = getIntParam(parameters, GROUPS, JOB_FLAG | TASK_FLAG | SERVER_FLAG);
                boolean prepareContent = getBooleanParam(parameters, PREPARE_CONTENT, false);
                responseContent = buildTimeline(login, dateFrom, dateTo, groups, getBooleanParam(parameters, ROOTS_ONLY, false), prepareContent, request.getContextPath());
            }
            SimpleHttpServlet.createResponse(response, responseContent);
        } catch (BadParameterException e) {
            // The message key is built from the exception type's name, and the parameter name,
            // rejected value and expected pattern fill its placeholders.
            String errorMessage = messageSource.getMessage("operation.error." + e.getType().name(), new Object[] { e.getParamName(), e.getValue(), e.getPattern() }, request.getLocale());
            SimpleHttpServlet.createErrorResponse(HttpServletResponse.SC_BAD_REQUEST, request, response, errorMessage);
        } catch (Throwable th) {
            LOGGER.error("servlet", th);
            String errorMessage = formatError(messageSource.getMessage("operation." + TIMELINE + ".error", null, request.getLocale()), th, Verbose.FULL);
            SimpleHttpServlet.createErrorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, request, response, errorMessage);
        }
    }

    /**
     * Main data processing method
     */
    private String buildTimeline(String login, Date dateFrom, Date dateTo, int groups, boolean getRootsOnly, boolean prepareContent, String contextPath) throws JAXBException, IOException, XMLStreamException {
        // Items are appended group by group, jobs then tasks then servers, and each query asks for
        // rows 0 to Integer.MAX_VALUE, so no paging limit is applied.
        StringBuilder data = new StringBuilder();
        List<Map<String, ?>> items = new ArrayList<Map<String, ?>>();

        if ((groups & JOB_FLAG) != 0) {// JOBS
            RunRecordFilter runRecordFilter = new RunRecordFilter();
            // true restricts the query to runs without a parent; null sets no parent condition, so
            // child runs are included too.
            if (getRootsOnly) { //only root process
                runRecordFilter.setHasParent(false);
            } else { //everything
                runRecordFilter.setHasParent(null);
            }
            runRecordFilter.setDateFrom(dateFrom);
            runRecordFilter.setDateTo(dateTo);
            runRecordFilter.setLoadRelations(false);
            List<RunRecord> jobs = serverFacade.findRunRecords(login, runRecordFilter, new RunRecordOrder(RunRecordOrder.OrderBy.id, false), 0, Integer.MAX_VALUE);
            for (RunRecord job : jobs) {
                // The timeline places items by their start, so runs without a start time are
                // dropped; tasks and server statuses below are filtered the same way on their own
                // time fields.
                if (job.getStartTime() == null) {
                	continue;
                }
                Map<String, ?> item;
                
                if (prepareContent) {
                    item = jobToItemWithContent(job, contextPath);
                } else {
                    item = jobToItem(job);
                }
                items.add(item);
            }
        }
        
        if ((groups & TASK_FLAG) != 0) {// TASKS
            TaskLogFilter taskLogFilter = new TaskLogFilter();
            taskLogFilter.setDateFrom(dateFrom);
            taskLogFilter.setDateTo(dateTo);
            List<TaskLog> tasks = serverFacade.findTaskLogs(login, taskLogFilter, new TaskLogOrder(TaskLogOrder.OrderBy.id, false), 0, Integer.MAX_VALUE);
            for (TaskLog task : tasks) {
                if (task.getStarted() == null) {
                	continue;
                }
                Map<String, ?> item;
                
                if (prepareContent) {
                    item = taskToItemWithContent(task);
                } else {
                    item = taskToItem(task);
                }
                items.add(item);
            }
        }
        
        if ((groups & SERVER_FLAG) != 0) {// SERVERS
            NodeStatusFilter nodeStatusFilter = new NodeStatusFilter();
            nodeStatusFilter.setUpdateTimeFrom(dateFrom);
            nodeStatusFilter.setUpdateTimeTo(dateTo);
            List<NodeStatus> serverStatuses = serverFacade.findNodeStatuses(login, nodeStatusFilter, new NodeStatusOrder(NodeStatusOrder.OrderBy.id, false), 0, Integer.MAX_VALUE);
            for (NodeStatus serverStatus : serverStatuses) {
                if (serverStatus.getUpdateTime() == null) {
                	continue;
                }
                Map<String, ?> item;
                
                if (prepareContent) {
                    item = serverToItemWithContent(serverStatus);
                } else {
                    item = serverToItem(serverStatus);
                }
                items.add(item);
            }
        }

        // With field names unquoted the output is a JavaScript object literal rather than strict
        // JSON, e.g. [{group:"job",...}]; the parser feature only affects reading and plays no
        // part in this write.
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(JsonGenerator.Feature.QUOTE_FIELD_NAMES, false);
        mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
        // Only the Date values put by the content converters are affected and become epoch
        // millisecond numbers; the plain converters already hold strings.
        mapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, true);
        data.append(mapper.writeValueAsString(items));

        return data.toString();
    }

    /**
     * Transform record describing job to item used by visualization component
     */
    private Map<String, Object> jobToItem(RunRecord runRecord) {
        // Plain variant: dates become "yyyy-MM-dd HH:mm:ss" strings and the status name is used
        // both as data and as the item's CSS class.
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("start", formatDate(runRecord.getStartTime()));
        // Only the stop time is checked here; callers have already skipped runs whose start time
        // is null.
        if (runRecord.getStopTime() != null) {// a run still executing has no end
            item.put("end", formatDate(runRecord.getStopTime()));
        }
        item.put("runId", runRecord.getId());
        item.put("jobFile", runRecord.getJobFile());
        item.put("status", runRecord.getStatus().name());
        item.put("group", "job");
        item.put("className", runRecord.getStatus().name());
        return item;
    }

    /**
     * Transform record describing task to item used by visualization component
     */
    private Map<String, Object> taskToItem(TaskLog taskLog) {
        // Same shape as the job item, with the record id under "taskId" and the event source
        // description under "desc".
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("taskId", taskLog.getId());
        item.put("desc", taskLog.getEventSourceDescription());
        item.put("status", taskLog.getStatus().name());
        item.put("start", formatDate(taskLog.getStarted()));
        if (taskLog.getFinished() != null) {// a task still executing has no end
            item.put("end", formatDate(taskLog.getFinished()));
        }
        item.put("group", "task");
        item.put("className", taskLog.getStatus().name());
        return item;
    }

    /**
     * Transform record describing server's status to item used by visualization
     * component
     */
    private Map<String, Object> serverToItem(NodeStatus serverStatus) {
        // A status update has a single time, so it gets only a start and is drawn as a point.
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("statusId", serverStatus.getId());
        item.put("nodeId", serverStatus.getNodeId());
        item.put("desc", serverStatus.getStatusDescription());
        item.put("status", serverStatus.getStatus().name());
        item.put("start", formatDate(serverStatus.getUpdateTime()));
        item.put("group", "server");
        item.put("className", serverStatus.getStatus().name());
        item.put("type", "point");
        return item;
    }

    /**
     * Transform record describing job to item used by visualization component
     */
    private Map<String, Object> jobToItemWithContent(RunRecord runRecord, String contextPath) {
        // Content variant: dates stay Date objects, the record id goes under "id", and "content"
        // carries the HTML shown in the item.
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("start", runRecord.getStartTime());
        if (runRecord.getStopTime() != null) {// a run still executing has no end
            item.put("end", runRecord.getStopTime());
        }
        // The id fills the div id, the visible number and the link path, contextPath prefixes the
        // link, the status name becomes the link class, and the job file is HTML-escaped;
        // String.valueOf turns a null job file into the text "null". E.g. id 42 with context
        // "/app" gives a link to "/app/gui/execution-history/42".
        item.put("content", String.format(JOB_CONTENT_TEMPLATE, runRecord.getId(), runRecord.getId(), contextPath, runRecord.getId(), runRecord.getStatus().name(), HtmlUtils.htmlEscape(String.valueOf(runRecord.getJobFile()))));
        item.put("id", runRecord.getId());
        item.put("group", "job");
        item.put("className", runRecord.getStatus().name());
        return item;
    }

    /**
     * Transform record describing task to item used by visualization component
     */
    private Map<String, Object> taskToItemWithContent(TaskLog taskLog) {
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("start", taskLog.getStarted());
        if (taskLog.getFinished() != null) {// a task still executing has no end
            item.put("end", taskLog.getFinished());
        }
        // Only the numeric id and the status name are inserted, so no escaping is applied here.
        item.put("content", String.format(TASK_CONTENT_TEMPLATE, taskLog.getId(), taskLog.getStatus().name(), taskLog.getId()));
        item.put("id", taskLog.getId());
        item.put("group", "task");
        item.put("className", taskLog.getStatus().name());
        item.put("type", "box");
        return item;
    }

    /**
     * Transform record describing server's status to item used by visualization
     * component
     */
    private Map<String, Object> serverToItemWithContent(NodeStatus serverStatus) {
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("start", serverStatus.getUpdateTime());
        // The status id fills the div id, and the node id and status name form the visible text.
        item.put("content", String.format(SERVER_CONTENT_TEMPLATE, serverStatus.getId(), serverStatus.getNodeId(), serverStatus.getStatus().name()));
        item.put("id", serverStatus.getId());
        item.put("group", "server");
        item.put("className", serverStatus.getStatus().name());
        item.put("type", "dot");
        return item;
    }

    /**
     * Returns null for a null date.
     */
    private synchronized String formatDate(Date date) {
        return (date != null) ? DATE_FORMAT.format(date) : null;
    }
    
    @Override
    public String getName() {
        return TIMELINE;
    }

    /**
     * @see com.tordarel.server.api.simplehttp.AbstractOperation#getDescriptionKey()
     */
    @Override
    public String getDescriptionKey() {
        return "operation." + TIMELINE + ".desc";
    }
    
    /**
     * Each group case queries by the given id and takes the first match, then overwrites "group"
     * with the enum constant, which Jackson writes as its name. The locale is accepted but not
     * read here.
     */
    private String loadRecord(String login, long id, String msgGroup, Locale locale) throws JAXBException, IOException, XMLStreamException {
    	GroupType group;
    	Object item = null;
    	
		// valueOf throws IllegalArgumentException for any name that is not exactly a GroupType
		// constant.
		group = GroupType.valueOf(msgGroup);
		switch (group) {
		case job:
			RunRecordFilter runRecordFilter = new RunRecordFilter();
			runRecordFilter.setLoadRelations(false);
			runRecordFilter.setRunId(id);
			List<RunRecord> jobs = serverFacade.findRunRecords(login, runRecordFilter, new RunRecordOrder(RunRecordOrder.OrderBy.id, false), 0, Integer.MAX_VALUE);
			if (!jobs.isEmpty()) {
				Map<String, Object> map;
				
				map = jobToItem(jobs.get(0));
				map.put("group", GroupType.job);
				item = map;
			}
			
			break;
		case task:
            TaskLogFilter taskLogFilter = new TaskLogFilter();
            taskLogFilter.setLoadRelations(false);
            taskLogFilter.setId(id);
            List<TaskLog> tasks = serverFacade.findTaskLogs(login, taskLogFilter, new TaskLogOrder(TaskLogOrder.OrderBy.id, false), 0, Integer.MAX_VALUE);
			if (!tasks.isEmpty()) {
				Map<String, Object> map;
				
				map = taskToItem(tasks.get(0));
				map.put("group", GroupType.task);
				item = map;
			}
			
			break;
		case server:
            NodeStatusFilter nodeStatusFilter = new NodeStatusFilter();
            nodeStatusFilter.setId(id);
            List<NodeStatus> serverStatuses = serverFacade.findNodeStatuses(login, nodeStatusFilter, new NodeStatusOrder(NodeStatusOrder.OrderBy.id, false), 0, Integer.MAX_VALUE);
			if (!serverStatuses.isEmpty()) {
				Map<String, Object> map;
				
				map = serverToItem(serverStatuses.get(0));
				map.put("group", GroupType.server);
				item = map;
			}
			
			break;
		default:
			break;
		}
    	
		// When nothing matched, the response is a bare JSON string instead of an object, e.g. id 7
		// in group task gives "Record 7 not found for group task".
		if (item == null) {
			item = String.format("Record %d not found for group %s", id, msgGroup);
		}
		
        StringBuilder data = new StringBuilder();
        // Unlike buildTimeline this mapper keeps field names quoted, so single-record responses
        // are standard JSON.
        ObjectMapper mapper = new ObjectMapper();
        
        mapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, true);
        data.append(mapper.writeValueAsString(item));

        return data.toString();
    }
}
