/*
 * Backs the worker settings page. loadSettings reads the heap sizes, JVM options and port range
 * from the server configuration into a WorkerSetup form bean, and actionSave turns that bean back
 * into properties and passes them to the SetupController for the worker category. Value changes in
 * the form mark the category pending in the SetupController; a reload, or a save that
 * updateCategory answers with true, clears that mark. Heap size hints are recomputed after every
 * load and save, so an unset heap size field can show the value that the worker heap patterns find
 * in the JVM options. The configuration and SetupController must be injected before init runs.
 */
package com.tordarel.server.web.gui.setup;

import com.tordarel.server.Msg;
import com.tordarel.server.config.CommentedProperty;
import com.tordarel.server.config.ConfigurationCategoryType;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.web.gui.BaseController;
import com.tordarel.server.web.gui.GuiUtils;
import com.tordarel.server.web.gui.LoginController;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.check.WorkerJvmPatterns;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;
import javax.faces.event.ValueChangeEvent;
import javax.faces.model.SelectItem;

import org.apache.commons.lang3.math.NumberUtils;
import org.jetel.util.string.UnicodeBlanks;

/**
 * Controller for the worker settings panel.
 *
 */
public class WorkerSetupController extends BaseController implements SetupPage {

	private static final long serialVersionUID = 1L;

	private static final String RANGE_SEPARATOR = "-";
	/**
	 * Matches a whole string made of two digit runs joined by a dash with optional spaces around
	 * it, e.g. "20000 - 20100" gives groups 20000 and 20100; a single number or a three-part range
	 * does not match.
	 */
	private static final Pattern PORT_RANGE_PATTERN = Pattern.compile("(\\d+)(?:\\s*" + RANGE_SEPARATOR + "\\s*)(\\d+)");

	/**
	 * Form bean bound to the page. Heap sizes are kept as text so that an empty field can mean
	 * unset, and the hint fields are filled only by applyHeapSizeHints, never from the
	 * configuration.
	 */
	public static class WorkerSetup {

		private String initialHeapSize;
		private String initialHeapSizeHint;
		private String maximumHeapSize;
		private String maximumHeapSizeHint;
		private String jvmOptions;
		/**
		 * Stays 0 when the configuration has no parsable range, and formatPortRange then writes it
		 * back as "0-0".
		 */
		private int portRangeFrom;
		private int portRangeTo;

		public String getJvmOptions() {
			return jvmOptions;
		}

		public void setJvmOptions(String jvmOptions) {
			this.jvmOptions = jvmOptions;
		}

		public String getInitialHeapSize() {
			return initialHeapSize;
		}

		public void setInitialHeapSize(String initialHeapSize) {
			this.initialHeapSize = initialHeapSize;
		}

		public String getInitialHeapSizeHint() {
			return initialHeapSizeHint;
		}

		public void setInitialHeapSizeHint(String initialHeapSizeHint) {
			this.initialHeapSizeHint = initialHeapSizeHint;
		}

		public String getMaximumHeapSize() {
			return maximumHeapSize;
		}

		public void setMaximumHeapSize(String maximumHeapSize) {
			this.maximumHeapSize = maximumHeapSize;
		}

		public String getMaximumHeapSizeHint() {
			return maximumHeapSizeHint;
		}

		public void setMaximumHeapSizeHint(String maximumHeapSizeHint) {
			this.maximumHeapSizeHint = maximumHeapSizeHint;
		}

		public int getPortRangeFrom() {
			return portRangeFrom;
		}

		public void setPortRangeFrom(int portRangeFrom) {
			this.portRangeFrom = portRangeFrom;
		}

		public int getPortRangeTo() {
			return portRangeTo;
		}

		public void setPortRangeTo(int portRangeTo) {
			this.portRangeTo = portRangeTo;
		}

	}

	private static final String WORKER_PAGE_PATH = "/WEB-INF/gui_includes/setup/pages/worker_page.xml";

	private static final String HEAP_SIZE_HINT_KEY = "setup_worker_heap_size_hint";

	private transient ServerConfiguration configuration;
	private SetupController setupController;
	private WorkerSetup workerSetup;

	/**
	 * Cache for getNetworkInterfaces; being transient, it is null again after deserialization and
	 * is then looked up anew.
	 */
	private transient Map<NetworkInterface, List<InetAddress>> networkInterfaces;

	/**
	 * Must run before the page is used: workerSetup is null until loadSettings creates it.
	 */
	public void init() {
		loadSettings();
	}

	/**
	 * Applies submitted values to the server configuration
	 *
	 * @return <code>null</code>
	 */
	public String actionSave() {
		List<Message> messages = new ArrayList<>();

		applySettings(workerSetup);
		messagesBean.addMessages(messages);


		// Remove dismissed messages of the worker module
		serverFacade.removeDismissedMessagesForModule(loginController.getSessionToken(), serverFacade.getNodeId(), "workerModuleId");

		return null;
	}

	/**
	 * Discards all unsaved changes in the form and reloads settings from the configuration.
	 *
	 * @return <code>null</code>
	 */
	public String actionReload() {
		// The pending mark is cleared after reloading, because the form again matches the stored
		// configuration.
		loadSettings();
		refreshSetupController();
		return null;
	}

	public void onValueChange(ValueChangeEvent event) {
		// Only an actual value change, as GuiUtils judges it, marks the category pending.
		if (GuiUtils.isActualChange(event)) {
			notifySetupChanged();
		}
	}

	// SetupPage operations
	@Override
	public void reloadSettings() {
		loadSettings();
	}

	@Override
	public ConfigurationCategoryType getType() {
		return ConfigurationCategoryType.WORKER;
	}

	@Override
	public String getViewPath() {
		return WORKER_PAGE_PATH;
	}

	public WorkerSetup getWorkerSetup() {
		return workerSetup;
	}

	public List<SelectItem> getHosts() {
		List<SelectItem> ret = new ArrayList<SelectItem>();
		// One item per node URL, with the URL as both value and label, derived from the current
		// request and the cached interfaces.
		for (String url : NetworkUtils.computeNodeUrls(GuiUtils.getRequest(), getNetworkInterfaces())) {
			ret.add(new SelectItem(url));
		}
		return ret;
	}

	private void applySettings(WorkerSetup settings) {
		// The pending mark is cleared only when updateCategory returns true; otherwise the
		// category stays pending.
		if (setupController.updateCategory(getType(), toCommentedProperties(settings))) {
			refreshSetupController();
		}
		// Hints are recomputed from the submitted bean in either case, which can blank a heap size
		// field whose value is 0.
		applyHeapSizeHints(settings);
	}

	private void applyHeapSizeHints(WorkerSetup settings) {
		settings.setInitialHeapSizeHint(Msg.getMsg(HEAP_SIZE_HINT_KEY));
		settings.setMaximumHeapSizeHint(Msg.getMsg(HEAP_SIZE_HINT_KEY));

		String jvmOptions = settings.getJvmOptions();
		if (UnicodeBlanks.isBlank(jvmOptions)) {
			return;
		}

		Matcher xmsMatcher = WorkerJvmPatterns.initialHeapPattern.matcher(jvmOptions);
		// NumberUtils.toInt gives 0 for blank or non-numeric text, so "", "abc" and "0" all count
		// as unset. Because matches() is used, the pattern must cover the whole JVM options
		// string, and its first group then replaces the default hint while the field is emptied.
		if ((0 == NumberUtils.toInt(settings.getInitialHeapSize())) && xmsMatcher.matches()) {
			settings.setInitialHeapSizeHint(xmsMatcher.group(1));
			settings.setInitialHeapSize("");
		}

		Matcher xmxMatcher = WorkerJvmPatterns.maxHeapPattern.matcher(jvmOptions);
		if ((0 == NumberUtils.toInt(settings.getMaximumHeapSize())) && xmxMatcher.matches()) {
			settings.setMaximumHeapSizeHint(xmxMatcher.group(1));
			settings.setMaximumHeapSize("");
		}
	}

	private List<CommentedProperty> toCommentedProperties(WorkerSetup ws) {
		List<CommentedProperty> p = new ArrayList<CommentedProperty>();

		String ihs = ws.getInitialHeapSize();
		// Blank heap sizes are left out of the list, while the JVM options and port range entries
		// are always added, the JVM options possibly as null.
		if (!UnicodeBlanks.isBlank(ihs)) {
			p.add(new CommentedProperty("worker.initHeapSize", ihs));
		}

		String mhs = ws.getMaximumHeapSize();
		if (!UnicodeBlanks.isBlank(mhs)) {
			p.add(new CommentedProperty("worker.maxHeapSize", mhs));
		}

		p.add(new CommentedProperty("worker.jvmOptions", normalizeJvmOptions(ws.getJvmOptions())));

		p.add(new CommentedProperty("worker.portRange", formatPortRange(ws)));

		return p;
	}

	/**
	 * Trim leading and trailing spaces and merge all gaps between arguments to
	 * single line separator.
	 *
	 * @param jvmOptions JVM options as entered by the user
	 * @return cleaned up JVM options, or <code>null</code>
	 */
	private String normalizeJvmOptions(String jvmOptions) {
		if (UnicodeBlanks.isBlank(jvmOptions)) {
			return null;
		}

		// Gaps of any whitespace collapse to one platform line separator, e.g. "  -Da=1   -Db=2 "
		// becomes "-Da=1" and "-Db=2" on separate lines.
		return jvmOptions.trim().replaceAll("\\s+", System.lineSeparator());
	}

	private void loadSettings() {
		workerSetup = new WorkerSetup();
		workerSetup.setInitialHeapSize(sanitizeHeapSize(configuration.getProperty("worker.initHeapSize")));
		workerSetup.setMaximumHeapSize(sanitizeHeapSize(configuration.getProperty("worker.maxHeapSize")));
		workerSetup.setJvmOptions(configuration.getProperty("worker.jvmOptions"));

		String portRange = configuration.getProperty("worker.portRange");
		if (!UnicodeBlanks.isBlank(portRange)) {
			// Trimming is needed because the pattern must match the whole string and allows no
			// leading or trailing spaces.
			Matcher m = PORT_RANGE_PATTERN.matcher(portRange.trim());
			if (m.matches()) {
				try {
					workerSetup.setPortRangeFrom(Integer.parseInt(m.group(1)));
					workerSetup.setPortRangeTo(Integer.parseInt(m.group(2)));
				} catch (NumberFormatException e) {
					// a number too long for int is left unset, like a range that does not match
					workerSetup.setPortRangeFrom(0);
				}
			}
		}

		// Runs after the fields are filled, since the hints depend on the loaded heap sizes and
		// JVM options.
		applyHeapSizeHints(workerSetup);
	}

	/**
	 * @param heapSize heap size as read from the configuration
	 * @return heap size or empty string when the value is not a positive integer
	 */
	private String sanitizeHeapSize(String heapSize) {
		try {
			// For example "512" is kept, while "0", "-1", "abc" and null all become ""; a null
			// input makes parseInt throw, which the catch turns into "".
			int value = Integer.parseInt(heapSize);
			return value > 0 ? heapSize : "";
		} catch (Exception e) {
			return "";
		}
	}

	private String formatPortRange(WorkerSetup ws) {
		// A negative bound writes an empty value; otherwise the result is "from-to", e.g. 20000
		// and 20100 give "20000-20100", which PORT_RANGE_PATTERN reads back on the next load.
		return ws.getPortRangeFrom() < 0 || ws.getPortRangeTo() < 0 ? ""
				: ws.getPortRangeFrom() + RANGE_SEPARATOR + ws.getPortRangeTo();
	}

	/**
	 * Notifies the setup controller that a setting value was changed.
	 */
	private void notifySetupChanged() {
		setupController.markCategoryPending(getType());
	}

	private void refreshSetupController() {
		setupController.clearCategoryPending(getType());
	}

	private Map<NetworkInterface, List<InetAddress>> getNetworkInterfaces() {
		// The lookup runs once per instance; on failure the error is logged and an empty map is
		// cached, so later calls do not retry.
		if (networkInterfaces == null) {
			try {
				networkInterfaces = NetworkUtils.getNetworkInterfaces(true);
			} catch (Exception e) {
				LOG.error("Could not obtain network interfaces", e);
				networkInterfaces = Collections.emptyMap();
			}
		}
		return networkInterfaces;
	}

	/**
	 * Must be set before init, because loadSettings reads every worker property from this
	 * configuration.
	 */
	@Resource
	public void setCloverConfiguration(ServerConfiguration cloverConfiguration) {
		this.configuration = cloverConfiguration;
	}

	@Resource
	public void setSetupController(SetupController setupController) {
		this.setupController = setupController;
	}

	@Resource
	public void setLoginController(LoginController loginController) {
		this.loginController = loginController;
	}

}
