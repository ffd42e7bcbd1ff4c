package com.tordarel.server.archivator;

import com.tordarel.server.Msg;
import com.tordarel.server.persistent.Task;

import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.jetel.util.FileType;
import org.jetel.util.string.UnicodeBlanks;

/**
 * Parses task log result messages.
 */
public class TaskLogResultParser {

    private static final String EMPTY = "";

    private static final Logger LOG = Logger.getLogger(TaskLogResultParser.class);

    /**
     * Two spaces before the slash; parseSandboxAbort splits sandbox and file name on exactly this
     * sequence.
     */
    private static final String SANDBOX_SEPARATOR = "  /";

    private static final String SANDBOX_PREFIX = "sandbox:";

    private static final String ABORT_ALL_FROM_SANDBOX_KEY = "TASK_LOG_RESULT_ABORT_ALL_FROM_SANDBOX";

    public static final TaskLogResultParser INSTANCE = new TaskLogResultParser();

    /**
     * Built from every FileType extension, not only graph and jobflow ones.
     */
    private final Pattern fileNamePattern = compileFileTypePattern();

    private TaskLogResultParser() {
    }

    /**
     * Parses (per {@link Task.TaskType}) task's result message.
     *
     * @param message
     * @return result label or empty string if it is not present; if argument message is {@code null}
     * or {@link UnicodeBlanks#isBlank(CharSequence)}, empty string is returned as well; if parsing fails, the message itself
     */
    public String parseTaskResult(String message) {
        String result;
        try {
            if (UnicodeBlanks.isBlank(message)) {
                return EMPTY;
            }

            // msg may start with quoting character
            if (message.startsWith("\"")) {
                // Only one leading quote is dropped; a trailing quote stays in the message.
                message = message.substring(1);
            }

            // The task type is the text before the first ':' and must equal an enum name exactly,
            // including case.
            Task.TaskType task = parseTaskType(message);
            if (task == null) {
                return EMPTY;
            }

            switch (task) {
            case execute_graph:
                result = extractResultPath(message, task, FileType.ETL_GRAPH.getExtension(), FileType.SUBGRAPH.getExtension());
                break;
            case execute_jobflow:
                result = extractResultPath(message, task, FileType.JOBFLOW.getExtension(), FileType.SUBJOBFLOW.getExtension());
                break;
            case kill_job:
                result = parseSandboxAbort(message);
                break;
            default:
                result = EMPTY;
            }
        } catch (Exception e) {
            LOG.error(String.format("Unable to parse task result ('%s')", message), e);
            // On failure the result is the message itself, after any leading quote has been
            // removed.
            result = message;
        }

        return result;
    }

    /**
     * Search message for task type value.
     *
     * @param message
     * @return concrete task type value or {@code null} if not present in message
     */
    private Task.TaskType parseTaskType(String message) {
        String taskTypeName = null;
        int idx = message.indexOf(":");
        if (idx >= 0) {
            taskTypeName = message.substring(0, idx);
        }

        if (taskTypeName != null) {
            for (Task.TaskType taskType : Task.TaskType.getValues()) {
                if (taskType.name().equals(taskTypeName)) {
                    return taskType;
                }
            }
        }

        return null;
    }

    /**
     * @param message
     * @param type
     * @param extensions graph/jobflow extensions used to find the end of the path in the message
     * @return path from the message up to and including the first found extension, or empty string
     */
    private String extractResultPath(String message, Task.TaskType type, String... extensions) {
        //extract name of file => type label length + label separator
        int start = message.indexOf(": ") + ": ".length();
        if (start < 0) {
            return EMPTY;
        }

        //path ends with the first found extension; anything after it is ignored
        for (String extension : extensions) {
            extension = "." + extension;
            // Searches the whole message, trying extensions in argument order. For "execute_graph:
            // dir/job.ext" with extension "ext", start is 15 and the result is "dir/job.ext".
            int end = message.indexOf(extension);
            if (end > 0) {
                return message.substring(start, end + extension.length());
            }
        }

        return EMPTY;
    }

    /**
     * Expects text following {@link #SANDBOX_PREFIX}: either a sandbox name alone or a sandbox name
     * and file name separated by {@link #SANDBOX_SEPARATOR}.
     *
     * @param message
     * @return sandbox name or sandbox name and file name (resolved graph)
     */
    private String parseSandboxAbort(String message) {
        String resolvedGraph = EMPTY;
        int start = message.indexOf(SANDBOX_PREFIX);
        // Requires the prefix after position 0; a message starting with "sandbox:" yields an empty
        // result.
        if (start > 0) {
            String remainder = message.substring(start + SANDBOX_PREFIX.length());
            int end = remainder.indexOf(SANDBOX_SEPARATOR);

            // The text from the separator on must end in a known file extension; otherwise the
            // whole remainder is taken as a sandbox name.
            if (end > 0 && fileNamePattern.matcher(remainder.substring(end)).matches()) {
                //extract resolved graph
                String sandbox = remainder.substring(0, end);
                String graph = remainder.substring(end + SANDBOX_SEPARATOR.length());
                // For the remainder "sbx  /g.ext", where "ext" is a FileType extension, end is 3
                // and the result is "sbx/g.ext".
                resolvedGraph = String.format("%s/%s", sandbox, graph);
            } else {
                //remainder contains just sandbox name
                String sandbox = remainder.trim();
                resolvedGraph = formatMessage(ABORT_ALL_FROM_SANDBOX_KEY, sandbox);
            }
        }

        return resolvedGraph;
    }

    /**
     * Localized message for the given key and parameters.
     *
     * @param key
     * @param params
     * @return
     */
    protected String formatMessage(String key, String... params) {
        return Msg.getMsg(key, params);
    }

    private Pattern compileFileTypePattern() {
        StringBuilder sb = new StringBuilder();
        for (FileType t : FileType.values()) {
            sb.append(t.getExtension()).append("|");
        }
        //delete pipe after last extension
        sb.delete(sb.length() - 1, sb.length());

        // The leading ".*" lets the separator and any path come before the final extension.
        return Pattern.compile("^.*\\.(" + sb.toString() + ")$");
    }

}
