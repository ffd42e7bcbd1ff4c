/*
 * Builds web interface links for a scheduling trigger, putting the name in both the path and
 * filterExpression, with history filtered by schedule id.
 */
package com.tordarel.server.api.rest.v1.monitorables.urls;

import com.tordarel.server.persistent.Trigger;
import com.tordarel.server.utils.http.HttpErrorResponder;

public class SchedulingUrlBuilder extends TriggerUrlBuilder {

    private static final String SCHEDULING_SEGMENT = "scheduling";

    private Trigger trigger;

    public SchedulingUrlBuilder(Trigger trigger) {
        this.trigger = trigger;
    }

    public String getDetailUrl() {
        // Unlike the data service and event listener builders, this one uses the name rather than
        // the id as the path segment.
        return toUriString2(
                newBaseBuilder()
                        .pathSegment(SCHEDULING_SEGMENT, HttpErrorResponder.toUrlValue(trigger.getName()))
                        .query("filterExpression={name}"),
                HttpErrorResponder.toUrlValue(trigger.getName())
        );
    }

    public String getHistoryUrl() {
        return buildTriggerUrl("filterScheduleId", trigger);
    }
}
