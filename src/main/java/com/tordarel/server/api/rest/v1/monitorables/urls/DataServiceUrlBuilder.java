/*
 * Builds web interface links for a data service trigger. The detail link is filtered by the
 * trigger's name. The history link can also narrow to failures and to entries after the trigger's
 * reset time.
 */
package com.tordarel.server.api.rest.v1.monitorables.urls;

import com.tordarel.server.persistent.Trigger;
import com.tordarel.server.utils.http.HttpErrorResponder;
import com.tordarel.server.worker.commons.utils.DateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.springframework.web.util.UriComponentsBuilder;

/**
 * Builds links for data-services page in TordaRel Server's web interface.
 *
 */
public class DataServiceUrlBuilder extends TriggerUrlBuilder {

    private static final String DATA_SERVICES_SEGMENT = "data-services";

    private Trigger trigger;

    public DataServiceUrlBuilder(Trigger trigger) {
        this.trigger = trigger;
    }

    public String getDetailUrl() {
        return toUriString2(newBaseBuilder()
                        .pathSegment(DATA_SERVICES_SEGMENT, String.valueOf(trigger.getId()))
                        .query("filterFulltext={name}"),
                HttpErrorResponder.toUrlValue(trigger.getName())
        );
    }

    public String getHistoryUrl() {
        // Arrays.asList returns a fixed-size list, so it is wrapped in an ArrayList because the
        // reset date may be appended below.
        List<Object> uriVars = new ArrayList<>(Arrays.asList(
                HttpErrorResponder.toUrlValue(trigger.getName())
        ));

        UriComponentsBuilder builder = newBaseBuilder()
                .pathSegment(DATA_SERVICES_SEGMENT, String.valueOf(trigger.getId()))
                .query("activeTab=stateAndHistory")
                .query("filterFulltext={name}");

        // Failing or warning triggers open the history with only failures shown.
        if (trigger.hasWarning() || Trigger.State.FAILING == trigger.getState()) {
            builder = builder.query("historyFailuresOnly=true");
        }

        // URI variables are expanded by position, so the date must be appended after the name to
        // match the {name} then {dateFrom} order in the query.
        Date resetTime = DateUtils.instantToDate(trigger.getResetTime());
        if (resetTime != null) {
            builder = builder.query("historyDateFrom={dateFrom}");
            uriVars.add(formatDate(resetTime));
        }

        return toUriString2(builder, uriVars.toArray());
    }
}
