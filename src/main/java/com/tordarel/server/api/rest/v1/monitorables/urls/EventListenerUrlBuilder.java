/*
 * Builds web interface links for an event listener trigger. The detail page is addressed by id and
 * filtered by name, and the history page is filtered by listener id.
 */
package com.tordarel.server.api.rest.v1.monitorables.urls;

import com.tordarel.server.persistent.Trigger;
import com.tordarel.server.utils.http.HttpErrorResponder;

public class EventListenerUrlBuilder extends TriggerUrlBuilder {

    private static final String EVENT_LISTENERS_SEGMENT = "event-listeners";

    private Trigger trigger;

    public EventListenerUrlBuilder(Trigger trigger) {
        this.trigger = trigger;
    }

    public String getDetailUrl() {
        return toUriString2(
                newBaseBuilder()
                        .pathSegment(EVENT_LISTENERS_SEGMENT, String.valueOf(trigger.getId()))
                        .query("filterFulltext={name}"),
                HttpErrorResponder.toUrlValue(trigger.getName())
        );
    }

    public String getHistoryUrl() {
            // Delegates to the shared history builder, using filterEventListenerId as the id
            // parameter.
            return buildTriggerUrl("filterEventListenerId", trigger);
    }
}
