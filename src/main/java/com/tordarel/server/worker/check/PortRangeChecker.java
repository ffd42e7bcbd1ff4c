/*
 * Validates the worker.portRange property at startup and on every configuration change, and
 * publishes warnings to the config monitor. Each run clears all five of its message keys first, so
 * only problems in the current value remain.
 */
package com.tordarel.server.worker.check;

import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.portpool.PortRangeParser;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.jetel.util.Pair;
import org.jetel.util.string.UnicodeBlanks;

/**
 * Checks whether port range used by embedded Worker is correctly configured.
 */
public class PortRangeChecker extends AbstractWorkerChecker {

	private static final String portRangeInvalidKey = "MSG_WORKER_CONFIG_PORT_RANGE_INVALID";
	private static final String invalidPortKey = "MSG_WORKER_INVALID_PORT";
	private static final String invalidPortRangeKey = "MSG_WORKER_INVALID_PORT_RANGE";
	private static final String invalidPortRangeEndKey = "MSG_WORKER_INVALID_PORT_RANGE_END";
	private static final String portRangeParseErrorKey = "INVALID_PORT_RANGE_KEY";

	private ServerConfiguration configuration;
	private ClusterInfoGatherer clusterInfoGatherer;


	@Override
	public void onConfigChanged() {
		checkPortRange();
	}

	@Override
	public void validateOnStartup() {
		checkPortRange();
	}

	/**
	 * Checks the worker.portRange property. Both ends must be valid port numbers, the end must be
	 * greater than the start and, in cluster, the range must span at least 4 ports.
	 * The first parse error is reported separately as warning but checks continue.
	 */
	private void checkPortRange() {
		clearMessages(portRangeInvalidKey, invalidPortKey, invalidPortRangeKey, invalidPortRangeEndKey, portRangeParseErrorKey);

		final String portRange = configuration.getProperty("worker.portRange");
		if (UnicodeBlanks.isBlank(portRange)) {
			// A blank property produces only this message; no parsing is attempted.
			reportMessage(portRangeInvalidKey, true);
		} else {
			final List<String> errors = new ArrayList<>();
			final Pair<Integer, Integer> range = PortRangeParser.parseRangeText(portRange, errors);

			// parse error
			if (!errors.isEmpty()) {
				// Only the first parse error is shown, under a dismissible id tied to the worker
				// module.
				final Message warnMsg = Message.createTextMsg(Response.MessageType.warn, errors.get(0));
				warnMsg.setDismissibleId(new Message.DismissibleId(portRangeParseErrorKey, "workerModuleId"));
				checkerManager.setMessage(portRangeParseErrorKey, warnMsg);
			}

			// The three checks exclude each other, so only the first failing one is reported. In a
			// cluster, "10000-10003" passes the first two checks, but 10003 - 10000 = 3 is below
			// 4, so the range message is reported; "10000-10004" passes all three.
			if (!(isValidPort(range.getFirst()) && isValidPort(range.getSecond()))) {
				reportMessage(invalidPortKey, true);
			} else if (range.getSecond() <= range.getFirst()) {
				reportMessage(invalidPortRangeEndKey, true);
			} else if (clusterInfoGatherer.isClusterEnabled() && (range.getSecond() - range.getFirst() < 4)) {
				reportMessage(invalidPortRangeKey, true);
			}
		}
	}

	public static boolean isValidPort(final int port) {
		// Accepts 1024 to 65535 inclusive; 1023 and 65536 both fail.
		return port > 1023 && port < 65536;
	}

	// ============ Bean Setters ============

	@Resource
	public void setConfiguration(ServerConfiguration configuration) {
		this.configuration = configuration;
	}

	@Resource
	public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
		this.clusterInfoGatherer = clusterInfoGatherer;
	}

}
