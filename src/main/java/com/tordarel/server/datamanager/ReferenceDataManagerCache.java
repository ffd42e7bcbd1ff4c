/*
 * Loads each lookup file into an in-memory list of label/value entries and keeps the result per
 * lookup name. It does this by running a generated reader graph through MiniGraphDataViewer and
 * decoding the record stream that comes back. init must run first to read the graph template, into
 * which loadLookup then substitutes the file's sandbox path. Clearing the cache can broadcast a
 * reset event to the cluster, and receiving that event clears this node's copy without
 * broadcasting again.
 */
package com.tordarel.server.datamanager;

import com.tordarel.server.Msg;
import com.tordarel.server.cluster.ClusterEventCreator;
import com.tordarel.server.cluster.event.ResetCacheClusterEvent;
import com.tordarel.server.events.NotificationFilter;
import com.tordarel.server.events.ServerEventListener;
import com.tordarel.server.facade.api.commands.ViewDataOptions;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.misc.IServerEvent;
import com.tordarel.server.facade.api.resp.SandboxItem;
import com.tordarel.server.debug.MiniGraphDataViewer;
import com.tordarel.server.security.SystemUsers;
import com.tordarel.server.worker.commons.debug.DataView;
import com.tordarel.server.worker.commons.debug.DataViewMode;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;
import javax.servlet.ServletContext;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetel.data.DataField;
import org.jetel.data.DataRecord;
import org.jetel.data.DataRecordFactory;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.graph.EdgeDebugReader;
import org.jetel.util.string.StringUtils;
import org.springframework.web.context.ServletContextAware;

/**
 * Caches lookup tables loaded from the data manager lookup sandbox.
 */
public class ReferenceDataManagerCache implements ServerEventListener, ServletContextAware {

	private static final Logger LOGGER = LogManager.getLogger(ReferenceDataManagerCache.class);
	
	/**
	 * Cache name carried by reset events; only events with this name clear this cache.
	 */
	private static final String CACHE_EVENT_NAME = "ReferenceDataLookups";
	
	private String readerGraphTemplate;
	
	private ServletContext servletContext;
	
	private MiniGraphDataViewer viewDataService;
	private ClusterEventCreator clusterEventCreator;
	
	/**
	 * Keyed by lookup base name; a table is stored only after it has loaded completely.
	 */
	private Map<String, LookupTable> lookupCache = new ConcurrentHashMap<>();
	
	/**
	 * Entries keep the order in which the reader returned rows, and labels may repeat.
	 */
	public static class LookupTable {
		private ArrayList<LookupEntry> entries = new ArrayList<>();
		
		private void addEntry(String label, Object value) {
			LookupEntry entry = new LookupEntry();
			entry.label = label;
			entry.value = LookupEntry.toSerializableValue(value);
			entries.add(entry);
		}
		
		/**
		 * Returns the live internal list, not a copy.
		 */
		public List<LookupEntry> getEntries() {
			return entries;
		}
	}
	
	public static class LookupEntry {
		private String label;
		private Serializable value;
		
		public String getLabel() {
			return label;
		}
		public Serializable getValue() {
			return value;
		}
		
		/**
		 * Narrows values to a few serializable types. Integer widens to Long and Date becomes an
		 * Instant, while String, Long and Boolean pass through. Any other type throws, which fails
		 * the whole lookup load.
		 */
		private static Serializable toSerializableValue(Object value) {
			// null is allowed
			if (value == null) {
				return null;
			}
			if (value instanceof String) {
				return value.toString();
			}
			if (value instanceof Integer) {
				return ((Integer) value).longValue();
			}
			if (value instanceof Long) {
				return (Long) value;
			}
			if (value instanceof Date) {
				return ((Date) value).toInstant();
			}
			if (value instanceof Boolean) {
				return (Boolean) value;
			}
			throw new IllegalArgumentException("unknown type in data manager lookup: " + value.getClass().getName());
		}
	}
	
	/**
	 * Pass true to also tell other cluster nodes to clear their copies; clusterEventCreator must
	 * be set for that path.
	 */
	public void clearCache(boolean notifyCluster) {
		lookupCache.clear();
		if (notifyCluster) {
			clusterEventCreator.startEventResetCache(CACHE_EVENT_NAME);
		}
	}
	
	@Override
	public NotificationFilter getNotificationFilter() {
		return null;
	}
	
	@Override
	public void notifyListener(IServerEvent event) {
		if (event instanceof ResetCacheClusterEvent) {
			ResetCacheClusterEvent resetCacheEvent = (ResetCacheClusterEvent) event;
			if (CACHE_EVENT_NAME.equals(resetCacheEvent.getCacheName())) {
				clearCache(false);
			}
		}
	}
	
	/**
	 * Concurrent misses for the same name each load the file, and the later put replaces the
	 * earlier table.
	 */
	public LookupTable loadLookup(SandboxItem lookupItem) {
		final String lookupName = ReferenceDataLookupService.getLookupName(lookupItem);
		
		LookupTable lookupTable = lookupCache.get(lookupName);
		if (lookupTable != null) {
			return lookupTable;
		}
		
		// readerGraphTemplate is set by init. The placeholder is replaced by this lookup's
		// sandbox-relative path to produce the reader graph for this file.
		String readerGraph = readerGraphTemplate.replace("[REPLACE_BY_RELATIVE_PATH]", lookupItem.getSandboxRelativePath());
		int rowLimit;
		rowLimit = 0;
		ViewDataOptions viewDataOptions = new ViewDataOptions(lookupItem.getSandbox(), "generated-lookup-reader", null, null, rowLimit, 0, null, readerGraph);
		Response startResponse = viewDataService.startViewData(SystemUsers.SYSTEM_USER, viewDataOptions, DataViewMode.GENERATED_GRAPH);
		if (!startResponse.isOk()) {
			throw new CloverServerException("Failed to start loading lookup content from lookup " + StringUtils.apostrophe(lookupName) + ": " + Msg.getFirstErrorMessage(startResponse), Msg.getFirstException(startResponse));
		}
		// The start response's bean is the view id used by every later fetch and by the stop in
		// the finally block.
		String viewDataId = (String) startResponse.getBean();
		LookupTable table = new LookupTable();
		try {
			boolean noMoreData = false;
			// Reads chunks of up to 10000 records, waiting at most 10 seconds for each fetch,
			// until the view reports no more data. A 25000-row file therefore needs at least three
			// fetches.
			while (!noMoreData) {
				long timeoutMillis = TimeUnit.SECONDS.toMillis(10);
				int maxRecordsOrZero = 10000;
				Response fetchResponse = viewDataService.fetchDataView(viewDataId, maxRecordsOrZero, timeoutMillis);
				if (!fetchResponse.isOk()) {
					throw new CloverServerException(Msg.getFirstErrorMessage(fetchResponse), Msg.getFirstException(fetchResponse));
				}
				DataView dataView = (DataView) fetchResponse.getBean();
				readEntries(table, dataView);
				noMoreData = dataView.isNoMoreData();
			}
		} catch (Exception e) {
			throw new CloverServerException("Failed to load lookup content from lookup " + StringUtils.apostrophe(lookupName), e);
		} finally {
			// Stops the view whether loading succeeded or failed.
			viewDataService.stopViewData(SystemUsers.SYSTEM_USER, viewDataId);
		}
		// Trims spare capacity, since the table stays in the cache.
		table.entries.trimToSize();	
		lookupCache.put(lookupName, table);
		return table;
	}

	/**
	 * Decodes one chunk of serialized records, whose metadata must have fields named label and
	 * value. A null label aborts the load, while a null value is stored as is.
	 */
	private void readEntries(LookupTable table, DataView dataView) throws ComponentNotReadyException, IOException, InterruptedException {
		
		EdgeDebugReader debugDataReader = new EdgeDebugReader(new ByteArrayInputStream(dataView.getRecordStream()));
		try {
			debugDataReader.init();
	
			DataRecord record = DataRecordFactory.newRecord(debugDataReader.getMetadata());
			DataField labelField = record.getField("label");
			DataField valueField = record.getField("value");
			
			while (debugDataReader.readRecord(record) > 0) {
				Object label = labelField.getValue();
				if (label == null) {
					throw new CloverServerException("Label of list entry was null");
				}
				table.addEntry(label.toString(), valueField.getValue());
			}
			
		} finally {
			// Closed in finally so the reader is released even when a null label throws.
			debugDataReader.close();
		}
	}
	
	/**
	 * Must run before loadLookup. On an I/O failure it only logs, which leaves the template unset.
	 */
	public void init() {
		try (InputStream graphStream = servletContext.getResourceAsStream("/WEB-INF/graph_templates/ReferenceDataLookupReader.grf")) {
			readerGraphTemplate = IOUtils.toString(graphStream, StandardCharsets.UTF_8);
		} catch (IOException e) {
			LOGGER.error("Failed to initialize ReferenceDataManagerCache", e);
		}
	}
	
	@Override
	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}
	
	@Resource
	public void setViewDataSupplier(MiniGraphDataViewer viewDataService) {
		this.viewDataService = viewDataService;
	}

	@Resource
	public void setClusterEventCreator(ClusterEventCreator clusterEventCreator) {
		this.clusterEventCreator = clusterEventCreator;
	}

}
