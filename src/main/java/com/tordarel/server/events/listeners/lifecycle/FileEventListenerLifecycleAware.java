/*
 * Manages file event listeners: it checks their settings, test-lists files for a listener, and
 * runs periodic file checks for all file producers on a fixed thread pool. init must run before
 * checkFilesForActiveListeners because it creates the pool and reads the timeout, and dispose
 * shuts the pool down. Validation has two stages. validateAttributes only inspects fields and
 * collects errors and warnings. validate resolves the location and really lists files, prefixing
 * messages with the node id when clustering is on.
 */
package com.tordarel.server.events.listeners.lifecycle;

import com.tordarel.commons.utils.ExceptionUtils;
import com.tordarel.server.Msg;
import com.tordarel.server.events.producers.EventProducer;
import com.tordarel.server.events.producers.FileEventProducer;
import com.tordarel.server.persistent.FileEventListener;
import com.tordarel.server.persistent.FileEventListener.AuthType;
import com.tordarel.server.utils.LocationHelper;
import com.tordarel.server.utils.LocationHelper.FileListGeneratedParams;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;
import com.tordarel.server.worker.commons.facade.api.Response.ResponseType;

import java.nio.file.NotDirectoryException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.jetel.component.fileoperation.result.ListResult;
import org.jetel.util.string.UnicodeBlanks;

/**
 * Lifecycle handling of file event listeners.
 */
public class FileEventListenerLifecycleAware extends NodeDependentEventListenerLifecycleAware<FileEventListener> {

	private static final String VALIDATION_OBSERVED_PATH_KEY = "MSG_LISTENER_VALIDATION_SPECIFY_OBSERVED_PATH";
	private static final String VALIDATION_URL_KEY = "MSG_LISTENER_VALIDATION_SPECIFY_URL";
	private static final String VALIDATION_CERT_PATH_KEY = "MSG_LISTENER_VALIDATION_SPECIFY_CERT_PATH";
	private static final String VALIDATION_USERNAME_KEY = "MSG_LISTENER_VALIDATION_SPECIFY_USERNAME";
	private static final String VALIDATION_INTERVAL_TOO_SHORT_KEY = "MSG_LISTENER_VALIDATION_INTERVAL_TOO_SHORT";
	private static final String VALIDATION_CHECK_SIZE_COUNT_KEY = "MSG_LISTENER_VALIDATION_SPECIFY_CHECK_SIZE_COUNT";
	private static final String VALIDATION_CHECK_TYPE_KEY = "MSG_LISTENER_VALIDATION_SPECIFY_TYPE_OF_CHECK";

	private static final String MIN_CHECK_INTERVAL_PROPERTY = "clover.event.fileCheckMinInterval";

	/**
	 * Both properties are read only in init.
	 */
	private static final String THREADPOOL_SIZE_PROPERTY = "clover.event.file.threadpool.size";
	private static final String CHECK_TIMEOUT_PROPERTY = "clover.event.file.check.timeoutSeconds";

	private static Logger log = Logger.getLogger(FileEventListenerLifecycleAware.class);

	private LocationHelper locationHelper;

	// timeout of a single files check in seconds
	private int checkTimeoutSeconds;

	private ExecutorService executor;

	public void init() {
		// All file listeners share this pool. When there are more producers than threads, the
		// extra checks queue and use up part of their timeout while waiting.
		executor = Executors.newFixedThreadPool(configuration.getIntProperty(THREADPOOL_SIZE_PROPERTY));
		checkTimeoutSeconds = configuration.getIntProperty(CHECK_TIMEOUT_PROPERTY);
	}

	public void dispose() {
		if (executor != null) {
			// Interrupts checks that are still running rather than waiting for them.
			executor.shutdownNow();
		}
	}

	@Override
	protected void resetListenersCache(boolean reset) {
		super.resetListenersCache(reset);
		// Passes true whatever the argument is, so the file listener cache is reset on every call.
		this.cache.resetFileEventListenersCache(true);
	}

	@Override
	List<FileEventListener> getListeners() {
		// Returns a copy, so callers can change the list without touching the cache.
		return new ArrayList<>(cache.getFileEventListeners());
	}

	@Override
	EventProducer<FileEventListener> createEventProducer() {
		return (FileEventProducer) applicationContext.getBean("fileEventProducer");
	}

	@Override
	public Response<Object> validateAttributes(FileEventListener listener) {
		Response response = super.validateAttributes(listener);

		//if listener is remote, local observed path is not required
		boolean listenerRemote = Boolean.TRUE.equals(listener.getRemote());

		if (!listenerRemote && UnicodeBlanks.isBlank(listener.getObservedFilePath())) {
			response.addMessage(Message.createKeyMsg(MessageType.error, VALIDATION_OBSERVED_PATH_KEY));
		}
		if (listenerRemote && UnicodeBlanks.isBlank(listener.getRemoteUrl())) {
			response.addMessage(Message.createKeyMsg(MessageType.error, VALIDATION_URL_KEY));
		}
		if (listenerRemote && AuthType.CERTIFICATE.equals(listener.getAuthType()) && UnicodeBlanks.isBlank(listener.getCertPath())) {
			response.addMessage(Message.createKeyMsg(MessageType.error, VALIDATION_CERT_PATH_KEY));
		}
		if (listenerRemote && (AuthType.USERNAME_PASSWORD.equals(listener.getAuthType()) || AuthType.CERTIFICATE.equals(listener.getAuthType()))
				&& UnicodeBlanks.isBlank(listener.getUsernameForURL())) {
			response.addMessage(Message.createKeyMsg(MessageType.warn, VALIDATION_USERNAME_KEY));
		}
		if (listener.getCheckInterval() != null && listener.getCheckInterval() > 0) {
			// The property is divided by 1000 with integer division and compared with the
			// listener's interval. For example, 5000 gives 5, so an interval of 3 produces a
			// warning with parameter 5, and 1500 gives 1.
			int minInterval = configuration.getIntProperty(MIN_CHECK_INTERVAL_PROPERTY) / 1000;
			if (listener.getCheckInterval() < minInterval) {
				response.addMessage(Message.createKeyMsg(MessageType.warn, VALIDATION_INTERVAL_TOO_SHORT_KEY).addParam(minInterval));
			}
		} else {
			response.addMessage(Message.createKeyMsg(MessageType.error, "MSG_LISTENER_VALIDATION_SPECIFY_INTERVAL"));
		}
		// Enabling change checks requires a positive check count; null or zero is an error.
		if (Boolean.TRUE.equals(listener.getChangeCheckEnabled()) && (listener.getCheckIntervalCount() == null || listener.getCheckIntervalCount() <= 0)) {
			response.addMessage(Message.createKeyMsg(MessageType.error, VALIDATION_CHECK_SIZE_COUNT_KEY));
		}
		if (listener.getCheckType() == null) {
			response.addMessage(Message.createKeyMsg(MessageType.error, VALIDATION_CHECK_TYPE_KEY));
		}
		
		return response;
	}

	@Override
	public Response<Object> validate(FileEventListener listener) {
		Response response = new Response();
		// With clustering on, every message starts with, e.g., "n1: ", so results from several
		// nodes can be told apart.
		String prefix = ""; //prefix containing cluster node id
		final String cluster_node_id = this.clusterInfoGatherer.getNodeId();
		if (this.clusterInfoGatherer.isClusterEnabled()) {
			prefix = cluster_node_id + ": ";
		}
		try {
			FileEventProducer fileProducer = (FileEventProducer) createEventProducer();
			Response pathResponse = locationHelper.validateLocation(listener, prefix);
			// A location error returns at once with its messages and skips the listing.
			if (pathResponse.getType() == ResponseType.error) {
				response.addMessages(pathResponse);
				return response;
			}
			ListResult result = fileProducer.obtainFilesList(listener, (FileListGeneratedParams) pathResponse.getBean());
			if (result.success()) {
				response.addMessage(Message.createTextMsg(MessageType.info, prefix + Msg.getMsg("MSG_FILE_LISTENER_VALIDATION_SUCCESSFUL")));
			} else {
				// A failed listing adds an error that carries the first error from the result.
				response.addMessage(Message.createTextMsg(Response.MessageType.error, prefix + Msg.getMsg("MSG_FILE_LISTENER_VALIDATION_FAILED"), result.getFirstError()));
			}
		} catch (NotDirectoryException e) {
			//reported just as a warning
			response.addMessage(Message.createTextMsg(MessageType.warn, prefix+Msg.getMsg("MSG_FILE_LISTENER_VALIDATION_FAILED_FILE"), e));
		} catch (Throwable e) {
			response.addMessage(Message.createTextMsg(MessageType.error, prefix + Msg.getMsg("MSG_FILE_LISTENER_VALIDATION_FAILED"), e));
		} 
		return response;
	}

	/**
	 * Submits one check per FileEventProducer, then waits for each in turn. Futures are keyed by
	 * listener name, so producers whose listeners share a name overwrite each other and only the
	 * last one is awaited. Each wait can last up to the timeout, so the whole call can take
	 * several timeouts.
	 */
	public void checkFilesForActiveListeners() {
		Map<String, Future<?>> futures = new HashMap<>();

		for (EventProducer eventProducer : eventProducers.values()) {
			if (eventProducer instanceof FileEventProducer) {
				FileEventProducer fileProducer = (FileEventProducer) eventProducer;
				try {
					futures.put(fileProducer.getEventListener().getName(), executor.submit(() -> {
						fileProducer.checkFiles();
					}));
				} catch (Throwable t) {
					// A submission failure, e.g. after dispose, is logged as a warning and the
					// remaining producers are still submitted.
					ExceptionUtils.handleThreadDeath(t);
					log.warn("File event listener check failed", t);
				}
			}
		}
		for (Entry<String, Future<?>> entry : futures.entrySet()) {
			Future<?> future = entry.getValue();
			try {
				future.get(this.checkTimeoutSeconds, TimeUnit.SECONDS);
			} catch (TimeoutException e) {
				// A check that runs past the timeout is cancelled with interruption, and nothing
				// is logged.
				future.cancel(true);
			} catch (Exception e) {
				log.error("FileEventListener " + entry.getKey() + " failed to check files", e);
			}
		}
	}

	@Resource
	public void setLocationHelper(LocationHelper locationHelper) {
		this.locationHelper = locationHelper;
	}

}
