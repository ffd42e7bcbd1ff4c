package com.tordarel.server.events.producers;

import com.tordarel.server.Msg;
import com.tordarel.server.events.types.FileEvent;
import com.tordarel.server.persistent.FileEventListener;
import com.tordarel.server.persistent.FileEventListener.FileCheckType;
import com.tordarel.server.persistent.FileEventListener.FileMatchType;
import com.tordarel.server.utils.LocationHelper;
import com.tordarel.server.utils.LocationHelper.FileListGeneratedParams;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.ResponseType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.jetel.component.fileoperation.Info;
import org.jetel.component.fileoperation.result.ListResult;

/**
 * Producer of a file event listener: every check interval the observed location (a local
 * directory or a remote URL) is listed, the files matching the observed name are compared with the
 * previous listing and a {@link FileEvent} is fired for each file that appeared, disappeared or
 * changed its size, depending on the listener's check type (one event for all of them when
 * grouping is on).
 * <p>
 * With the change check enabled, an appeared or changed file is reported only once its size has
 * stayed the same for the configured number of checks (it is no longer being written). Files
 * present when the listener starts are not reported as appeared. A failing listing is reported as
 * a failure of the listener, the next successful one as its recovery.
 */
public class FileEventProducer extends EventProducerBase implements EventProducer<FileEventListener> {

	public static final String PRODUCER_NAME = "fileEventProducer";

	private static final Logger log = Logger.getLogger(FileEventProducer.class);

	private static final String NO_LICENSE_MSG = "MSG_FILE_LISTENER_NO_LICENSE";

	/** state of one observed file */
	private static final class FileState {
		final String name;
		final String url;
		final long size;
		/** size of the file at the previous check, for the change check */
		long lastSize;
		/** number of consecutive checks the size stayed the same */
		int stableChecks;
		/** whether the pending change has already been reported */
		boolean reported;

		FileState(String name, String url, long size) {
			this.name = name;
			this.url = url;
			this.size = size;
			this.lastSize = size;
		}
	}

	private LocationHelper locationHelper;

	/**
	 * Read outside the lock at the start of a check, so init and destroy become visible to the
	 * checking thread without it taking the lock.
	 */
	private volatile FileEventListener listener;

	private volatile boolean destroyed;

	private FileListGeneratedParams listParams;

	/** files of the previous listing by URL; null before the first listing */
	private Map<String, FileState> previous;

	/**
	 * 0 means no check yet, so the first call lists at once.
	 */
	private long lastCheckNanos;

	private boolean lastCheckFailed;

	@Override
	public FileEventListener getEventListener() {
		return listener;
	}

	@Override
	public synchronized Response<Object> init(FileEventListener eventListener) {
		Response<Object> response = new Response<>();
		this.listener = eventListener;
		this.destroyed = false;
		// Cleared so that after a re-init the next listing is treated as the first and reports
		// nothing.
		this.previous = null;
		this.lastCheckNanos = 0;
		this.lastCheckFailed = false;
		if (!licenseBean.isFileEventsListener()) {
			serverEventCreator.startTaskFailEvent(eventListener, Msg.getMsg(NO_LICENSE_MSG));
			response.addMessage(Message.createKeyMsg(Response.MessageType.error, NO_LICENSE_MSG));
			// A producer left destroyed makes checkFiles return at once, so the listener never
			// lists.
			destroyed = true;
			return response;
		}
		Response<FileListGeneratedParams> location = locationHelper.validateLocation(eventListener, null);
		if (location.getType() == ResponseType.error) {
			response.addMessages(location);
			serverEventCreator.startTaskFailEvent(eventListener, Msg.getFirstErrorMessage(location));
			destroyed = true;
			return response;
		}
		this.listParams = location.getBean();
		return response;
	}

	@Override
	public synchronized Response<Object> destroy() {
		destroyed = true;
		previous = null;
		return new Response<>();
	}

	/**
	 * Lists the files of the observed location of the listener.
	 */
	public ListResult obtainFilesList(FileEventListener eventListener, FileListGeneratedParams params) throws Exception {
		return locationHelper.obtainFilesList(eventListener, params);
	}

	/**
	 * Checks the observed location when the check interval has passed since the last check, and
	 * fires the events for the changes found.
	 */
	public void checkFiles() {
		final FileEventListener current = this.listener;
		if (destroyed || current == null) {
			return;
		}
		final List<Properties> events;
		synchronized (this) {
			final long now = System.nanoTime();
			final Integer interval = current.getCheckInterval();
			// A missing or non-positive interval counts as 1 second; 30 gives 30,000,000,000 ns.
			final long intervalNanos = TimeUnit.SECONDS.toNanos(interval != null && interval > 0 ? interval : 1);
			// The two nanoTime readings are subtracted rather than compared directly, so a wrap of
			// the counter does not stall the checks.
			if (lastCheckNanos != 0 && now - lastCheckNanos < intervalNanos) {
				return;
			}
			// Set before listing, so a failing listing also waits a full interval before the next
			// try.
			lastCheckNanos = now;

			final Map<String, FileState> currentFiles;
			try {
				ListResult result = obtainFilesList(current, listParams);
				if (!result.success()) {
					// A failed result without an error still goes through the failure path below.
					throw result.getFirstError() != null ? result.getFirstError() : new IllegalStateException("Listing failed");
				}
				currentFiles = collectMatchingFiles(current, result);
			} catch (Exception e) {
				log.warn("File event listener " + current.getName() + " could not list " + current.getObservedFilePath(), e);
				// Only the first failure of a series is reported. previous is kept, so the next
				// successful listing is compared with the last good one.
				if (!lastCheckFailed) {
					serverEventCreator.startTaskFailEvent(current, e);
				}
				lastCheckFailed = true;
				return;
			}
			if (lastCheckFailed) {
				lastCheckFailed = false;
				serverEventCreator.startTaskSuccessEvent(current, false);
			}
			events = compare(current, currentFiles);
		}
		// destroy may run between the lock and here; the events found are then dropped.
		if (destroyed) {
			return;
		}
		// A single event is fired as it is even with grouping on.
		if (Boolean.TRUE.equals(current.getGroupingEvents()) && events.size() > 1) {
			fire(current, group(events));
		} else {
			// Fired outside the lock, so a slow notification does not hold up init or destroy.
			for (Properties props : events) {
				fire(current, props);
			}
		}
	}

	private Map<String, FileState> collectMatchingFiles(FileEventListener current, ListResult result) {
		final Pattern pattern = createPattern(current);
		final boolean ignoreEmpty = Boolean.TRUE.equals(current.getIgnoreEmptyFiles());
		// Insertion order keeps the events in listing order.
		final Map<String, FileState> files = new LinkedHashMap<>();
		for (Info info : result) {
			if (!info.isFile()) {
				continue;
			}
			if (pattern != null && !pattern.matcher(info.getName()).matches()) {
				continue;
			}
			// An unknown size counts as 0, so ignoreEmpty skips such files.
			long size = info.getSize() != null ? info.getSize() : 0;
			if (ignoreEmpty && size == 0) {
				continue;
			}
			// Keyed by URI, or by name when there is none; of two entries with the same key, the
			// later one is kept.
			String url = info.getURI() != null ? info.getURI().toString() : info.getName();
			files.put(url, new FileState(info.getName(), url, size));
		}
		return files;
	}

	/**
	 * Compares the listing with the previous one and returns the properties of the events to fire.
	 */
	private List<Properties> compare(FileEventListener current, Map<String, FileState> currentFiles) {
		final List<Properties> events = new ArrayList<>();
		// A missing check type behaves as APPEARANCE.
		final FileCheckType checkType = current.getCheckType() != null ? current.getCheckType() : FileCheckType.APPEARANCE;
		final boolean changeCheck = Boolean.TRUE.equals(current.getChangeCheckEnabled());
		// With a missing or non-positive count, one stable check is required.
		final int requiredStableChecks = current.getCheckIntervalCount() != null && current.getCheckIntervalCount() > 0
				? current.getCheckIntervalCount() : 1;

		if (previous == null) {
			// first listing: the files already present are the starting point, nothing is reported
			for (FileState state : currentFiles.values()) {
				state.reported = true;
			}
			previous = currentFiles;
			return events;
		}

		for (FileState state : currentFiles.values()) {
			FileState old = previous.get(state.url);
			boolean pending;
			// A new file is pending only for APPEARANCE. For other types it is marked reported, so
			// a later size change is seen only by SIZE.
			if (old == null) {
				pending = checkType == FileCheckType.APPEARANCE;
				state.stableChecks = 0;
				state.reported = !pending;
			} else {
				state.lastSize = old.size;
				boolean sizeChanged = old.size != state.size;
				if (sizeChanged) {
					state.stableChecks = 0;
					// A size change starts a new report for SIZE. For APPEARANCE it keeps an
					// unreported appearance pending, because the file is still growing.
					state.reported = !(checkType == FileCheckType.SIZE || (checkType == FileCheckType.APPEARANCE && !old.reported));
				} else {
					// Example with 2 required checks: a file appears at size 10, then sizes 20,
					// 20, 20 follow. stableChecks goes 0, 0, 1, 2, so it is reported on the fourth
					// listing.
					state.stableChecks = old.stableChecks + 1;
					state.reported = old.reported;
				}
				pending = !state.reported;
			}
			if (pending) {
				// Without the change check a pending file is reported at once, whatever its
				// stableChecks.
				if (!changeCheck || state.stableChecks >= requiredStableChecks) {
					events.add(createProperties(current, state, checkType));
					state.reported = true;
				}
			}
		}
		// Disappearance is not delayed by the change check. A file that became empty while
		// ignoreEmpty is on also counts as gone.
		if (checkType == FileCheckType.DISAPPEARANCE) {
			for (FileState old : previous.values()) {
				if (!currentFiles.containsKey(old.url)) {
					// The state from the last listing supplies the name and URL of the vanished
					// file.
					events.add(createProperties(current, old, checkType));
				}
			}
		}
		// Files that vanished are dropped, so a file that comes back counts as new.
		previous = currentFiles;
		return events;
	}

	private Properties createProperties(FileEventListener current, FileState state, FileCheckType checkType) {
		Properties props = new Properties();
		props.setProperty(FileEvent.EVENT_FILE_NAME, state.name);
		props.setProperty(FileEvent.EVENT_FILE_URL, state.url);
		props.setProperty(FileEvent.EVENT_FILE_EVENT_TYPE, checkType.name());
		props.setProperty(FileEvent.EVENT_FILE_LISTENER_ID, String.valueOf(current.getId()));
		if (current.getObservedFilePath() != null) {
			props.setProperty(FileEvent.EVENT_FILE_PATH, current.getObservedFilePath());
		}
		if (current.getObservedFileNamePattern() != null) {
			props.setProperty(FileEvent.EVENT_FILE_PATTERN, current.getObservedFileNamePattern());
		}
		// Credentials are added only for remote listeners with a user name; the password only
		// together with the user name.
		if (Boolean.TRUE.equals(current.getRemote()) && current.getUsernameForURL() != null) {
			props.setProperty(FileEvent.EVENT_FILE_AUTH_USERNAME, current.getUsernameForURL());
			// The encoded forms use form encoding, so a space becomes '+'.
			props.setProperty(FileEvent.EVENT_FILE_AUTH_USERNAME_URL_ENCODED, urlEncode(current.getUsernameForURL()));
			if (current.getPassword() != null) {
				props.setProperty(FileEvent.EVENT_FILE_AUTH_PASSWORD, current.getPassword());
				props.setProperty(FileEvent.EVENT_FILE_AUTH_PASSWORD_URL_ENCODED, urlEncode(current.getPassword()));
			}
		}
		return props;
	}

	/**
	 * Joins the events into one: the file names and URLs are separated by semicolons.
	 */
	private static Properties group(List<Properties> events) {
		Properties grouped = new Properties();
		// The other properties, such as the event type and path, come from the first event; all
		// events share the listener and check type.
		grouped.putAll(events.get(0));
		StringBuilder names = new StringBuilder();
		StringBuilder urls = new StringBuilder();
		for (Properties props : events) {
			if (names.length() > 0) {
				names.append(';');
				urls.append(';');
			}
			names.append(props.getProperty(FileEvent.EVENT_FILE_NAME));
			urls.append(props.getProperty(FileEvent.EVENT_FILE_URL));
		}
		// Example: files a.txt and b.txt give the name "a.txt;b.txt".
		grouped.setProperty(FileEvent.EVENT_FILE_NAME, names.toString());
		grouped.setProperty(FileEvent.EVENT_FILE_URL, urls.toString());
		return grouped;
	}

	private void fire(FileEventListener current, Properties props) {
		FileEvent event = new FileEvent(current, props);
		if (log.isDebugEnabled()) {
			log.debug("File event listener " + current.getName() + " fired " + props.getProperty(FileEvent.EVENT_FILE_EVENT_TYPE)
					+ " " + props.getProperty(FileEvent.EVENT_FILE_NAME));
		}
		serverEventNotificator.notifyListeners(event);
	}

	/**
	 * @return pattern of the observed file names, {@code null} to accept all files
	 */
	static Pattern createPattern(FileEventListener current) {
		String name = current.getObservedFileNamePattern();
		// A null or empty pattern accepts every file.
		if (name == null || name.isEmpty()) {
			return null;
		}
		// Quoted, so regex characters in an exact name match only themselves.
		if (current.getMatchType() == FileMatchType.EXACT) {
			return Pattern.compile(Pattern.quote(name));
		}
		// The name must match the whole pattern, since the caller uses matches().
		return Pattern.compile(globToRegex(name));
	}

	/**
	 * Converts a wildcard pattern ({@code *} any characters, {@code ?} one character) to a regular
	 * expression.
	 */
	static String globToRegex(String glob) {
		StringBuilder regex = new StringBuilder();
		StringBuilder literal = new StringBuilder();
		for (char c : glob.toCharArray()) {
			// No escape exists for '*' or '?'; every other character is matched literally.
			if (c == '*' || c == '?') {
				if (literal.length() > 0) {
					regex.append(Pattern.quote(literal.toString()));
					literal.setLength(0);
				}
				regex.append(c == '*' ? ".*" : ".");
			} else {
				literal.append(c);
			}
		}
		if (literal.length() > 0) {
			// Example: "data_*.csv" gives "\Qdata_\E.*\Q.csv\E".
			regex.append(Pattern.quote(literal.toString()));
		}
		return regex.toString();
	}

	private static String urlEncode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this is not expected to be thrown.
			throw new IllegalStateException(e);
		}
	}

	@Resource
	public void setLocationHelper(LocationHelper locationHelper) {
		this.locationHelper = locationHelper;
	}

	@Override
	public String toString() {
		return "FileEventProducer$" + (listener != null ? listener.getName() : null);
	}
}
