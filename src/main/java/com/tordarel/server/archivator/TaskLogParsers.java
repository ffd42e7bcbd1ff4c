/*
 * Turns the raw event-source text of a task log into a localized kind label (schedule, listener or
 * manual) and a source name. Both methods test fixed prefixes first. The label method then tries
 * three regexes, built once for the singleton, covering graph or jobflow event names, custom event
 * text and file-check type names. Blank or unmatched input keeps the raw text as its label. Any
 * exception is logged rather than thrown.
 */
package com.tordarel.server.archivator;

import com.tordarel.server.Msg;
import com.tordarel.server.events.types.ScheduleServerEvent;
import com.tordarel.server.persistent.FileEventListener;
import com.tordarel.server.persistent.enums.GraphEventType;
import com.tordarel.server.persistent.enums.JobflowEventType;

import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.jetel.util.string.UnicodeBlanks;

/**
 * Parses following task log fields:
 * <ul>
 *  <li>event source.</li>
 * </ul>
 */
public class TaskLogParsers {

    private static final Logger LOG = Logger.getLogger(TaskLogParsers.class);
    private static final String SCHEDULE_SOURCE_KEY = "TASK_LOG_EVENT_SOURCE_SCHEDULE";
    private static final String LISTENER_SOURCE_KEY = "TASK_LOG_EVENT_SOURCE_LISTENER";
    private static final String MANUAL_SOURCE_KEY = "TASK_LOG_EVENT_SOURCE_MANUAL";

    private static final String SYNCHRONOUS_EXECUTION_PREFIX = "synchronous task execution";
    /**
     * The text must be an uppercase letter, then lowercase letters, then "Event", then "# " or
     * ":", then at least one character; for example, "FooEvent: x" matches but "FOOEvent: x" does
     * not.
     */
    private static final String CUSTOM_EVENT_REGEX = "^[A-Z][a-z]+Event(# |:).+$";
    /**
     * Built from the enum constant's string form followed by a colon and a space.
     */
    private static final String SCHEDULE_ONETIME_PREFIX = ScheduleServerEvent.ScheduleEventType.SCHEDULE_ONETIME + ": ";
    private static final String SCHEDULE_PERIODIC_PREFIX = ScheduleServerEvent.ScheduleEventType.SCHEDULE_PERIODIC + ": ";
    private static final String LISTENER_PREFIX = "EVENT_LISTENER#";

    /**
     * The shared instance; its three patterns are compiled once, when this constructor runs during
     * class initialization.
     */
    public static final TaskLogParsers INSTANCE = new TaskLogParsers();

    private final Pattern graphEventPattern = compileGraphEventPattern();

    private final Pattern fileCheckEventPattern = compileFileCheckPattern();

    private final Pattern customEventPattern = compileCustomEventPattern();

    private TaskLogParsers() {
    }

    /**
     * Returns rawSource unchanged, including null or blank input, when no rule applies; for
     * example, "EVENT_LISTENER#orders" gets the listener label.
     */
    public String getEventSourceLabel(String rawSource) {
        String label = rawSource;

        try {
            if (UnicodeBlanks.isBlank(rawSource)) {
                return label;
            }

            // Prefix checks come before the regexes, so a text that matches a prefix is never
            // tested against a pattern.
            if (rawSource.startsWith(SCHEDULE_ONETIME_PREFIX) || rawSource.startsWith(SCHEDULE_PERIODIC_PREFIX)) {
                //schedule
                label = getMsg(SCHEDULE_SOURCE_KEY);
            } else if (rawSource.startsWith(LISTENER_PREFIX)) {
                //listener
                label = getMsg(LISTENER_SOURCE_KEY);
            } else if (rawSource.startsWith(SYNCHRONOUS_EXECUTION_PREFIX)) {
                //manual
                label = getMsg(MANUAL_SOURCE_KEY);
            } else if (matchesGraphOrJobflowEvent(rawSource) || matchesCustomEvent(rawSource) || matchesFileCheckEvent(rawSource)) {
                //graph, jobflow, custom or file event
                label = getMsg(LISTENER_SOURCE_KEY);
            }
        } catch (Exception e) {
            // label still holds rawSource here, because it is assigned only after getMsg returns.
            LOG.error(String.format("Unable to parse event source label ('%s')", rawSource), e);
        }

        return label;
    }

    /**
     * Returns null for blank input, synchronous execution and any other unrecognized text; only
     * the two schedule prefixes and the listener prefix produce a name.
     */
    public String getEventSourceName(String rawSource) {
        String name = null;

        try {
            if (UnicodeBlanks.isBlank(rawSource)) {
                return name;
            }

            if (rawSource.startsWith(SCHEDULE_ONETIME_PREFIX)) {
                //onetime schedule
                return rawSource.replaceFirst(SCHEDULE_ONETIME_PREFIX, "");
            } else if (rawSource.startsWith(SCHEDULE_PERIODIC_PREFIX)) {
                //periodic schedule
                return rawSource.replaceFirst(SCHEDULE_PERIODIC_PREFIX, "");
            } else if (rawSource.startsWith(LISTENER_PREFIX)) {
                //listener
                int nameStart = rawSource.indexOf("#") + 1;
                // For "EVENT_LISTENER#orders:done", nameStart is 15 (just after '#') and nameEnd
                // is 21, giving "orders"; without a colon, the rest of the text is used.
                int nameEnd = rawSource.indexOf(":");
                return rawSource.substring(nameStart, nameEnd > 0 ? nameEnd : rawSource.length());
            } else {
                //SYNCHRONOUS_EXECUTION has no name...
                return name;
            }
        } catch (Exception e) {
            LOG.error(String.format("Unable to parse event source name ('%s')", rawSource), e);
        }

        // Reached only after an exception, so a failed parse yields the raw text rather than null.
        return rawSource;
    }

    /**
     * Localized message for the given key.
     *
     * @param msgKey
     * @return
     */
    protected String getMsg(String msgKey) {
        // Protected, so a subclass can replace the message lookup.
        return Msg.getMsg(msgKey);
    }

    private boolean matchesCustomEvent(String rawSource) {
        return customEventPattern.matcher(rawSource).matches();
    }

    private boolean matchesFileCheckEvent(String rawSource) {
        return fileCheckEventPattern.matcher(rawSource).matches();
    }

    private boolean matchesGraphOrJobflowEvent(String rawSource) {
        return graphEventPattern.matcher(rawSource).matches();
    }

    private Pattern compileCustomEventPattern() {
        return Pattern.compile(CUSTOM_EVENT_REGEX);
    }

    /**
     * With constants X and Y, this builds "^(X|Y) .+$": a constant name, a space, then at least
     * one more character.
     */
    private Pattern compileFileCheckPattern() {
        StringBuilder sb = new StringBuilder();
        for (FileEventListener.FileCheckType eventType : FileEventListener.FileCheckType.values()) {
            sb.append(eventType.name()).append("|");
        }
        //delete pipe after last eventType
        sb.delete(sb.length() - 1, sb.length());

        return Pattern.compile("^(" + sb.toString() + ") .+$");
    }

    /**
     * Graph and jobflow names go into one alternation, so a single match covers both event
     * families.
     */
    private Pattern compileGraphEventPattern() {
        StringBuilder sb = new StringBuilder();
        for (GraphEventType eventType : GraphEventType.values()) {
            sb.append(eventType.name()).append("|");
        }
        //add also jobflow events separated by pipe
        for (JobflowEventType eventType : JobflowEventType.values()) {
            sb.append(eventType.name()).append("|");
        }
        //delete pipe after last eventType

        sb.delete(sb.length() - 1, sb.length());

        return Pattern.compile("^(" + sb.toString() + ") .+$");
    }
}
