/*
 * Base for trigger link builders. newBaseBuilder points at the gui path of the current request's
 * server, and subclasses add segments and query templates. toUriString2 then expands those
 * templates positionally with the given values. buildTriggerUrl produces the history link shared
 * by the event listener and scheduling builders.
 */
package com.tordarel.server.api.rest.v1.monitorables.urls;

import com.tordarel.server.api.rest.RestUtils;
import com.tordarel.server.persistent.Trigger;
import com.tordarel.server.worker.commons.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

/** Base for builders of links into the server's web interface. */
public class TriggerUrlBuilder {

    private static final String GUI_SEGMENT = "gui";

    protected UriComponentsBuilder newBaseBuilder() {
        HttpServletRequest request = RestUtils.getRequest();

        return UriComponentsBuilder.newInstance()
                .scheme(request.getScheme())
                .host(request.getServerName())
                .port(request.getServerPort())
                .path(request.getContextPath())
                .pathSegment(GUI_SEGMENT);
    }

    /**
     * Values fill the {placeholders} in the order they appear in the template, not by name.
     */
    protected String toUriString2(UriComponentsBuilder builder, Object... uriVars) {
        return expand(builder, uriVars)
                .toUriString();
    }

    private UriComponents expand(UriComponentsBuilder builder, Object... uriVars) {
        return builder.buildAndExpand(uriVars);
    }


    public String buildTriggerUrl(String eventFilterAttribute, Trigger trigger) {
        List<Object> uriVars = new ArrayList<>();

        UriComponentsBuilder builder = newBaseBuilder()
                .pathSegment(getHistorySegment(trigger));

        Date resetTime = DateUtils.instantToDate(trigger.getResetTime());
        if (resetTime != null) {
            // The date placeholder comes before {id} in the query, so its value is added first.
            // Without a reset time, only the id is passed.
            builder = builder.query("filterDateFrom={dateFrom}");
            uriVars.add(formatDate(resetTime));
        }

        builder = builder.query(eventFilterAttribute + "={id}");


        if (trigger.hasWarning() || Trigger.State.FAILING == trigger.getState()) {
            // query() changes the builder in place, so the status filter is kept even though the
            // result is not reassigned.
            builder.query("filterStatus=ERROR");
        }

        uriVars.add(trigger.getId());

        return toUriString2(builder, uriVars.toArray());
    }



    /**
     * Triggers whose tasks appear in execution history link there, and all others go to task
     * history.
     */
    protected String getHistorySegment(Trigger trigger) {
        if (trigger.isTaskInExecutionHistory())
            return "execution-history";
        else
            return "task-history";

    }

    protected String formatDate(Date date) {
        String dateString = "";
        if (date != null) {
            // The pattern orders year, day, month, hour, minute and second, separated by dashes. A
            // null date gives an empty string.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-dd-MM-HH-mm-ss");
            dateString = dateFormat.format(date);
        }
        return dateString;
    }
}
