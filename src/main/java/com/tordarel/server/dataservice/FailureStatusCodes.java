/*
 * Decides which HTTP status codes count as failures, based on a health configuration string. ALL
 * mode treats every code from 400 up as a failure. DEFAULT and CUSTOM modes look the code up in a
 * set expanded from a comma-separated list with ranges. A configuration equal to the default list
 * reuses the shared DEFAULT instance.
 */
package com.tordarel.server.dataservice;

import com.tordarel.server.persistent.HealthConfiguration;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetel.util.string.UnicodeBlanks;

/**
 * Encapsulates failure status codes as defined in {@link HealthConfiguration#getFailureStatusCodes()}.
 */
public class FailureStatusCodes {

    public static final FailureStatusCodes ALL_FAILURE_CODES = new FailureStatusCodes(StatusCodeMode.ALL);
    public static final FailureStatusCodes DEFAULT_FAILURE_CODES = new FailureStatusCodes(StatusCodeMode.DEFAULT);

    private enum StatusCodeMode {
        ALL, DEFAULT, CUSTOM
    }

    private final StatusCodeMode mode;
    /**
     * Stays null in ALL mode, so every read of it comes after a mode check.
     */
    private Set<Short> codes = null;

    private FailureStatusCodes(StatusCodeMode mode) {
        this.mode = mode;
        if (mode == StatusCodeMode.DEFAULT) {
            codes = parseStatusCodes("404,500,501,502,504-599");
        }
    }

    public static FailureStatusCodes fromHealthConfiguration(HealthConfiguration healthConfiguration) {
        if (UnicodeBlanks.isBlank(healthConfiguration.getFailureStatusCodes())) {
            // fail for any status code from 400 up
            return ALL_FAILURE_CODES;
        } else if ("404,500,501,502,504-599".equals(healthConfiguration.getFailureStatusCodes())) {
            return DEFAULT_FAILURE_CODES;
        } else {
            // A string that StatusCodeParser rejects gives an empty set, and the custom instance
            // then treats no status as a failure.
            Set<Short> statusCodes = parseStatusCodes(healthConfiguration.getFailureStatusCodes());
            FailureStatusCodes failureStatusCodes = new FailureStatusCodes(StatusCodeMode.CUSTOM);
            failureStatusCodes.codes = statusCodes;
            return failureStatusCodes;
        }
    }

    /**
     * Returns true if a request that failed with the given status does not need to be retried.
     * A 401 status is retried unless it counts as a failure status; any other status is not retried.
     */
    public boolean isNonRetriedFailure(int statusCode) {
        // With the default list, 401 is absent, so this returns false and the 401 request is
        // retried; in ALL mode it returns true.
        if (statusCode == 401) {
            return mode == StatusCodeMode.ALL || codes.contains((short) 401);
        }
        return true;
    }

    public boolean isFailureStatus(int statusCode) {
        return isFailureCode((short) statusCode);
    }

    public boolean isFailureCode(short statusCode) {
        if (mode == StatusCodeMode.ALL) {
            return statusCode >= 400;
        } else {
            return codes.contains(statusCode);
        }
    }

    private static Set<Short> parseStatusCodes(String statusCodes) {
        Response<List<IntegerRange>> response = StatusCodeParser.parseStatusCodes(statusCodes);
        if (response.isOk() && response.getBean() != null) {
            Set<Short> codes = new HashSet<>();
            for (IntegerRange range : response.getBean()) {
                short from = range.getFirst().shortValue();
                // A range with no upper bound is a single code; otherwise both bounds are
                // included, so "504-599" adds 96 codes.
                short to = range.getSecond() == null ? from : range.getSecond().shortValue();

                if (from == to) {
                    codes.add(from);
                } else {
                    for (short i = from; i <= to; i++) {
                        codes.add(i);
                    }
                }
            }
            return codes;
        } else {
            return Collections.emptySet();
        }
    }

}
