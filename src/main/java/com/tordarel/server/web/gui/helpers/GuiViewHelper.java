package com.tordarel.server.web.gui.helpers;

import com.tordarel.commons.collections.MapEntry;
import com.tordarel.server.DiagnosticInformationProvider;
import com.tordarel.server.Msg;
import com.tordarel.server.archivator.TaskLogParsers;
import com.tordarel.server.archivator.TaskLogResultParser;
import com.tordarel.server.dataservice.security.SslConnectorHealth;
import com.tordarel.server.events.ListenerEventAggregator;
import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.facade.api.listing.RunRecordFilter;
import com.tordarel.server.facade.api.misc.Operation;
import com.tordarel.server.facade.api.resp.NodeInfoHolder;
import com.tordarel.server.facade.api.resp.RestJobPathInfo;
import com.tordarel.server.healthmonitor.HealthMonitorInfo;
import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.persistent.DataServiceJob;
import com.tordarel.server.persistent.FileEventListener;
import com.tordarel.server.persistent.GraphEventListener;
import com.tordarel.server.persistent.GroovyEventListener;
import com.tordarel.server.persistent.IdentitySupport;
import com.tordarel.server.persistent.JmsEventListener;
import com.tordarel.server.persistent.JobflowEventListener;
import com.tordarel.server.persistent.KafkaEventListener;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.SandboxPermission;
import com.tordarel.server.persistent.SslConfiguration;
import com.tordarel.server.persistent.Task;
import com.tordarel.server.persistent.TaskEventListener;
import com.tordarel.server.persistent.Trigger;
import com.tordarel.server.persistent.User;
import com.tordarel.server.persistent.UserGroup;
import com.tordarel.server.persistent.jaxb.ConfigurationImportRecord;
import com.tordarel.server.persistent.jaxb.ConfigurationImportRecord.ConfigurationUpdate;
import com.tordarel.server.persistent.jaxb.ConfigurationImportRecord.UpdateType;
import com.tordarel.server.security.AuthType;
import com.tordarel.server.utils.HttpStatusUtils;
import com.tordarel.server.utils.PropertyResolverHelper;
import com.tordarel.server.utils.Utils;
import com.tordarel.server.utils.WhiteSpaceDisplayUtils;
import com.tordarel.server.utils.dataservicejob.DataServiceJobUtils;
import com.tordarel.server.utils.http.HttpErrorResponder;
import com.tordarel.server.web.gui.AdminOverviewBean;
import com.tordarel.server.web.gui.ExecutionsController;
import com.tordarel.server.web.gui.GuiUtils;
import com.tordarel.server.web.gui.LoginController;
import com.tordarel.server.web.gui.MessagesBean;
import com.tordarel.server.web.gui.task.JmsMessageTaskController;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;
import com.tordarel.server.worker.commons.utils.DateUtils;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.component.UIInput;
import javax.faces.context.FacesContext;
import javax.faces.model.DataModel;
import javax.faces.model.SelectItem;
import javax.servlet.http.HttpServletRequest;

import net.redhogs.cronparser.CronExpressionDescriptor;
import net.redhogs.cronparser.Options;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetel.component.fileoperation.URIUtils;
import org.jetel.graph.JobType;
import org.jetel.graph.Result;
import org.jetel.graph.runtime.jmx.NodeTracking;
import org.jetel.graph.runtime.jmx.PortTracking;
import org.jetel.graph.runtime.jmx.TrackingUtils;
import org.jetel.logger.SafeLogUtils;
import org.jetel.util.ClusterUtils;
import org.jetel.util.Pair;
import org.jetel.util.string.UnicodeBlanks;
import org.primefaces.model.LazyDataModel;
import org.primefaces.model.TreeNode;
import org.primefaces.util.ComponentTraversalUtils;
import org.quartz.CronExpression;

public class GuiViewHelper {
	
	private static Logger log = Logger.getLogger(GuiViewHelper.class);
	
    private static final String stateFailingKey = "label_data_service_management_endpoint_state_failing";
    private static final String failureSequenceKey = "label_data_service_management_endpoint_failure_sequence_2";
    private static final String stateAndKey = "label_data_service_management_endpoint_state_and";
    private static final String failureRatioValueKey = "label_data_service_management_endpoint_failure_ratio_value";
    private static final String failureRatioKey = "label_data_service_management_endpoint_failure_ratio_2";
    private static final String failuresOneKey = "label_data_service_management_failures_1";
    private static final String failuresTwoKey = "label_data_service_management_failures_2";
    private static final String lessThanSecondKey = "msg_less_than_a_second";
    
    private static final long initialProgress = 0;
    private static final long completePercent = 100;
    private static final long zeroDuration = 0;
    private static final long maxRunningProgress = 95;
    private static final long unknownProgress = 99;
    private static final long stoppedProgress = 101;
    private static final String estimatedTimeKey = "progressbar.estimated.time";
    private static final String estimatedTimeUnknownKey = "progressbar.estimated.time.unknown";
    private static final String requestScopedIdsKey = "cs_requestScopedIds";
    private static final String zeroMsText = "0 ms";

	// -- static members of the class
	
    public static boolean contains(Collection<Object> collection, Object obj) {
    	if (collection == null) return false;
    	
    	return collection.contains(obj);
    }
   
    public static boolean containsNodeId(String nodeIds, String nodeId) {
    	if (nodeIds == null) return false;
    	
    	// Comma-separated list; each entry is trimmed, so "a, b" matches "b".
    	String[] ids = nodeIds.split(",");
    	for (String id : ids) {
    		if (id.trim().equals(nodeId)) {
    			return true;
    		}
    	}
    	return false;
    }
    
    public static boolean isReadPermission(Sandbox sandbox, String username) {
    	if (sandbox == null || username == null) return false;
    	ServerFacade serverFacade = (ServerFacade) GuiUtils.getJsfBean("serverFacade");
    	return serverFacade.isReadPermission(username, sandbox);
    }
 
    public static boolean isWritePermission(Sandbox sandbox, String username) {
    	if (sandbox == null || username == null) return false;
    	ServerFacade serverFacade = (ServerFacade) GuiUtils.getJsfBean("serverFacade");
    	return serverFacade.isWritePermission(username, sandbox);
    }
    
    public static boolean isExecutePermission(Sandbox sandbox, String username) {
    	if (sandbox == null || username == null) return false;
    	ServerFacade serverFacade = (ServerFacade) GuiUtils.getJsfBean("serverFacade");
    	return serverFacade.isExecutePermission(username, sandbox);
    }
    
    /**
     * Checks if the user is granted with requested permission
     * 
     * @param permissionName - string representation of {@link SandboxPermission.PermissionType}
     * @return false if sandbox or username is null or the permission name is unknown
     */
    public static boolean isPermission(Sandbox sandbox, String username, String permissionName) {
    	if (sandbox == null || username == null) return false;
    	SandboxPermission.PermissionType permission = null;
    	try {
    		// An unknown name denies permission; a null name throws NullPointerException from
    		// valueOf, which is not caught here.
    		permission = SandboxPermission.PermissionType.valueOf(permissionName);
    	} catch (IllegalArgumentException e) {
    		return false;
    	}
    	
    	ServerFacade serverFacade = (ServerFacade) GuiUtils.getJsfBean("serverFacade");
    	return serverFacade.isPermission(username, sandbox.getCode(), permission);
    }
    
    public static boolean isListenerReadPermission(AbstractEventListener listener, String username) {
    	if (listener == null || username == null) return false;
    	ServerFacade serverFacade = (ServerFacade) GuiUtils.getJsfBean("serverFacade");
    	ListenerPermissionChecker checker = new ListenerPermissionChecker(serverFacade);
    	
    	return checker.isPermittedForListener(username, listener, SandboxPermission.PermissionType.read);
    }
    
    /**
     * Checks if the user is editable; every non-null user is.
     * 
     * @param user
     * @return true if user is not null
     */
    public static boolean isUserEditable(User user) {
    	return user != null;
    }
    
    /**
     * Checks if the user authenticates against the LDAP service for given user.
     * @param user
     * @return true if the user has authentication type set to {@link AuthType#LDAP}, otherwise false.
     */
    public static boolean isLdapDomainUser(User user) {
    	if (user == null) return false;
    	return AuthType.LDAP.nameEquals(user.getDomain());
    }
    
    /**
     * Checks if the user authenticates against the CLOVER domain.
     * @param user
     * @return true if the user has authentication type set to {@link AuthType#CLOVER}, otherwise false.
     */
    public static boolean isCloverDomainUser(User user) {
    	if (user == null) return false;
    	return AuthType.CLOVER.nameEquals(user.getDomain());
    }
    
    public static boolean ldapSyncEnabled() {
    	ServerFacade serverFacade = (ServerFacade) GuiUtils
				.getJsfBean("serverFacade");
    	// The allowed domains are read from the configuration property on every call.
    	Collection<AuthType> allowedDomains = AuthType.parseList(serverFacade.getConfigProperties().get("security.authentication.allowed_domains"));
    	if(!allowedDomains.contains(AuthType.LDAP)) return false;
    	
    	CharSequence dnPattern = (CharSequence) serverFacade.getConfigProperties().get("security.ldap.user_dn_pattern");
    	// Sync is reported as enabled only when LDAP is an allowed domain and no user DN pattern
    	// is configured.
    	return UnicodeBlanks.isBlank(dnPattern);
    }
 
    /**
     * Keyed by exact runtime class, so subclasses of the listed listeners find no entry.
     */
    private static final Map<Class<?>, Operation> deleteOperationsByListener;
    
    static {
        final Map<Class<?>, Operation> map = new HashMap<>(6);
        map.put(JobflowEventListener.class, Operation.jobflow_listener_delete);
        map.put(GraphEventListener.class, Operation.graph_listener_delete);
        map.put(FileEventListener.class, Operation.file_listener_delete);
        map.put(JmsEventListener.class, Operation.jms_listener_delete);
        map.put(KafkaEventListener.class, Operation.kafka_listener_delete);
        map.put(GroovyEventListener.class, Operation.groovy_listener_delete);
        map.put(TaskEventListener.class, Operation.task_listener_delete);
        deleteOperationsByListener = Collections.unmodifiableMap(map);
    }
    
    private static final Map<Class<?>, Operation> editOperationsByListener;
    
    static {
        final Map<Class<?>, Operation> map = new HashMap<>(6);
        map.put(JobflowEventListener.class, Operation.jobflow_listener_edit);
        map.put(GraphEventListener.class, Operation.graph_listener_edit);
        map.put(FileEventListener.class, Operation.file_listener_edit);
        map.put(JmsEventListener.class, Operation.jms_listener_edit);
        map.put(KafkaEventListener.class, Operation.kafka_listener_edit);
        map.put(GroovyEventListener.class, Operation.groovy_listener_edit);
        map.put(TaskEventListener.class, Operation.task_listener_edit);
        editOperationsByListener = Collections.unmodifiableMap(map);
    }
    
    
    public static boolean hasDeletePerm(AbstractEventListener listener) {
        if (listener == null) {
            return false;
        }
        
        // Listener classes missing from the map yield a null Operation, which is passed to
        // User.hasPermission unchanged.
        return hasPerm(deleteOperationsByListener.get(listener.getClass()));
    }
    
    public static boolean hasEditPerm(AbstractEventListener listener) {
        if (listener == null) {
            return false;
        }
        
        return hasPerm(editOperationsByListener.get(listener.getClass()));
    }
    
    public static boolean hasPerm(Operation identification) {
        final User user = getLoggedUser();
        if (user == null) {
            return false;
        }
        
        return user.hasPermission(identification);
    }

    private static User getLoggedUser() {
        final LoginController loginCtrl = (LoginController) GuiUtils.getJsfBean("loginCtrl");
        return loginCtrl != null ? loginCtrl.getLoggedUser() : null;
    }
    
    public static boolean hasPerm(String perm) {
        final User user = getLoggedUser();
        if (user == null) {
            return false;
        }
        
        return hasPerm(perm, user);
    }
    
    public static boolean hasPerm(String perm, final User user) {
        if (perm == null || user == null) {
            return false;
        }
        Operation identification;
        try {
            identification = Operation.valueOf(perm);
        } catch (IllegalArgumentException e) {
            log.error("Enum " + Operation.class + " does not contain value: " + perm);
            return false;
        }
        return user.hasPermission(identification);
    }
    
    /**
     * Returns ratio of {@link PortTracking#getTotalRecords() total records} of port
     * and sum of {@link PortTracking#getTotalRecords() total records} of all ports of the same type
     * of its parent node.
     * 
     * @param port
     * @return null if the node has no other port of this type or the sum is zero
     */
	public static BigDecimal getRatioForRecordsInPort(PortTracking port) {
		// The type of the given port selects whether the parent's input or output ports are
		// summed.
		final PortTracking[] ports = portTrackingsOf(port.getParentNodeTracking(), port);
		// A single port would always yield 1, so only ports with siblings of the same type get a
		// ratio.
		if (ports.length > 1) {
			final BigDecimal sumAll = new BigDecimal(sumTotalRecords(ports));
			if (sumAll.compareTo(BigDecimal.ZERO) > 0) {
				// Four decimal places, half up: 1 of 3 records gives 0.3333.
				return new BigDecimal(port.getTotalRecords()).divide(sumAll, 4, RoundingMode.HALF_UP);
			}
		}
		return null;
	}
	
	private static PortTracking[] portTrackingsOf(final NodeTracking nt, final PortTracking port) {
		switch(port.getType()) {
			case INPUT : return nt.getInputPortTracking();
			case OUTPUT: return nt.getOutputPortTracking();
			// Only INPUT and OUTPUT port types are supported; any other type throws.
			default: throw new IllegalArgumentException(TrackingUtils.class + " : Unsupported portType : " + port);
		}
	}
	
	private static long sumTotalRecords(final PortTracking[] ports) {
		long total = 0;
		for (PortTracking portTracking : ports) {total += portTracking.getTotalRecords();}
		return total;
	}
	
	public static boolean isDataPartitioningComponent(String componentName) {
		return ClusterUtils.isDataPartitioningComponent(componentName);
	}
	
	/**
	 * @return Returns specified count of bytes in format with one decimal place.
	 */
	public static String byteCountToDisplaySizeOneDecimalPlace(long bytes, boolean roundDown) {
		return formatByteCount(bytes, 1, roundDown ? BigDecimal.ROUND_DOWN : BigDecimal.ROUND_UP, FacesContext.getCurrentInstance().getViewRoot().getLocale());
	}
	
	static String formatByteCount(long bytes, int scale, int roundingMode, Locale locale) {
		// The cast assumes the locale's number instance is a DecimalFormat, as it is for the JDK's
		// standard locales; applyPattern keeps the locale's separators.
		final DecimalFormat numberFormat = (DecimalFormat) DecimalFormat.getNumberInstance(locale);
		numberFormat.applyPattern("###,###" + (scale > 0 ? "." + StringUtils.repeat("#", scale) : ""));
		String str;
		// Integer division picks the largest unit that holds at least one whole unit, e.g. 1536
		// bytes gives 1536/1024 = 1 KB unit, formatted as "1.5 KB" with scale 1.
		if (bytes / (1024 * 1024 * 1024) > 0) {
			// The divisor 1024^3 still fits in an int, and BigDecimal division by a power of two
			// always terminates, so divide() without a scale cannot throw here.
			str = numberFormat.format(roundDecimal(new BigDecimal(bytes).divide(BigDecimal.valueOf(1024 * 1024 * 1024)), scale, roundingMode)) + " GB";
		} else if (bytes / (1024 * 1024) > 0) {
			str = numberFormat.format(roundDecimal(new BigDecimal(bytes).divide(BigDecimal.valueOf(1024 * 1024)), scale, roundingMode)) + " MB";
		} else if (bytes / 1024 > 0) {
			str = numberFormat.format(roundDecimal(new BigDecimal(bytes).divide(BigDecimal.valueOf(1024)), scale, roundingMode)) + " KB";
		} else {
			// Below 1 KB the pattern is reset to drop decimals, since a byte count is always
			// whole.
			numberFormat.applyPattern("###,###");
			str = numberFormat.format(bytes);
		}
		return str;
	}
	
	/**
	 * Returns number of megabytes as a string using current locale for formatting with provided number of decimal places.
	 * Function counts megabyte as "1048576" bytes, decimal places are rounded using round up method.
	 * The number of megabytes is followed by "MB" postfix.
	 */
	public static String byteCountToDisplaySizeInMB(long bytes, int numberOfFractionDigits) {
		final Locale locale = FacesContext.getCurrentInstance().getViewRoot().getLocale();
		return byteCountToDisplaySizeInMB(bytes, numberOfFractionDigits, locale);
	}
	
	/**
	 * Returns number of megabytes as a string using current locale for formatting with provided number of decimal places.
	 * Function counts megabyte as "1048576" bytes, decimal places are rounded using round up method.
	 * The number of megabytes is followed by "MB" postfix.
	 * @return string, "###,###.0##### MB"
	 */
	public static String byteCountToDisplaySizeInMB(long bytes, int numberOfFractionDigits, Locale locale) {
		// Exact division by 1048576; rounding then happens once, upward, so 1 byte with 2 fraction
		// digits shows as "0.01 MB".
		final BigDecimal bytesInMB = new BigDecimal(bytes).divide(BigDecimal.valueOf(1024 * 1024));
        final NumberFormat formater = DecimalFormat.getInstance(locale);
        formater.setGroupingUsed(true);
        // Equal minimum and maximum fraction digits force a fixed number of decimals, including
        // trailing zeros.
        formater.setMinimumFractionDigits(numberOfFractionDigits);
        formater.setMaximumFractionDigits(numberOfFractionDigits);
        return formater.format(roundDecimal(bytesInMB, numberOfFractionDigits, BigDecimal.ROUND_UP)) + " MB";
	}
	
	private static BigDecimal roundDecimal(BigDecimal decimal, int scale, int roundingMode) {
		return decimal.setScale(scale, roundingMode);
	}
	
	/**
	 * Replaces white space characters by visible entities.
	 */
	public static String displayWhiteSpaceEntities(String value, boolean dontIgnoreWhiteSpacesOnEndAndStartOfLines) {
		return WhiteSpaceDisplayUtils.replace(value, dontIgnoreWhiteSpacesOnEndAndStartOfLines);
	}
	
	/**
	 * @return substring of input value where new line character "\n" is used
	 * to separate each line and maximum of defined lines are returned. If the input has more lines
	 * the resulting substring will end with string "..." to indicate that it is not full output.
	 */
	public static String getFirstLines(String value, int lines) {
		if (UnicodeBlanks.isBlank(value)) return "";
		
		// Splits on both \n and \r\n, but the output is rejoined with \n only.
		String[] linesArray = value.split("\\r?\\n");
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < linesArray.length && i < lines; i++) {
			if (i != 0) {
				builder.append("\n");
			}
			builder.append(linesArray[i]);
		}
		// "..." is appended only when there are more lines than requested; exactly `lines` lines
		// get no suffix.
		if (linesArray.length > lines) {
			builder.append("...");
		}
		return builder.toString();
	}
	
	public static int indexOf(Object value, List<?> list) {
		if (list == null) {
			return -1;
		}
		return list.indexOf(value);
	}
	
	/**
	 * help function to get the size/length of object given by object reference,
	 * works for String, Collection, DataModel, Map, Array, Iterator
	 * @param value
	 * @return 0 for null, -1 for unsupported types
	 */
	public static int size(Object value) {
		if (value == null) {
			return 0;
		}
		if (value instanceof String) {
			return ((String) value).length();
		}
		if (value instanceof Collection<?>) {
			return ((Collection<?>) value).size();
		}
		if (value instanceof DataModel) {
			return ((DataModel) value).getRowCount();
		}
		if (value instanceof Map) {
			return ((Map) value).size();
		}
		if (value.getClass().isArray()) {
			return Array.getLength(value);
		}
		// Counting consumes the iterator, so it cannot be reused afterwards.
		if (value instanceof Iterator) {
			int size = 0;
			Iterator<?> iterator = (Iterator<?>) value;
			while (iterator.hasNext()) {
				iterator.next();
				size++;
			}
			return size;
		}
		// -1 marks an unsupported type and is distinct from 0, which is returned for null.
		return -1;
	}
	
	/**
	 * non-negative result, LazyDataModel support
	 */
	public static int pageCount(LazyDataModel<?> list) {
		if (list == null) {
			return 0;
		}
		int pageSize = list.getPageSize();
		int rowCount = list.getRowCount();
		
		// An empty model or a non-positive page size still reports one page, so pagers never show
		// zero pages.
		if (rowCount <= 0 || pageSize <= 0) {
			return 1;
		}

		// Ceiling division: 25 rows at page size 10 gives 2, then 3 because of the remainder.
		int result = rowCount / pageSize;
		if (rowCount % pageSize != 0) {
			result++;
		}
		return result;
	}
	
    public static String formatInt(int value) {
    	return NumberFormat.getNumberInstance(
    		FacesContext.getCurrentInstance().getExternalContext().getRequestLocale()
    	).format(value);
    }
    
	/**
	 * equals with respect of date nanoseconds
	 */
    public static boolean equals(Object object, Object anObject)
    {
		// Dates go through IdentitySupport so that nanosecond parts take part in the comparison;
		// everything else uses null-safe equals().
		if (object instanceof Date && anObject instanceof Date) {
			return IdentitySupport.areIdentic((Date) object, (Date) anObject);
		}
		
    	return object == null ? anObject == null : object.equals(anObject);
    }
    
    /**
     * @see {@link IdentitySupport#areIdentic(IdentityTestSupport, IdentityTestSupport)}
     */
    public static boolean areIdentic(IdentitySupport.IdentityTestSupport obj1, IdentitySupport.IdentityTestSupport obj2) {
    	return IdentitySupport.areIdentic(obj1, obj2);
    }
    
    /**
     * Returns true if the item was realy updated during import
     * @param checkPointEntity
     * @return true if the updated item differs from the original one inserted to DB
     */
    public static boolean isActualUpdate(ConfigurationUpdate<? extends IdentitySupport.IdentityTestSupport> checkPointEntity) {
    	// Only UPDATED entries can count as real updates; insertions and others always give false.
    	if (checkPointEntity.getType() != UpdateType.UPDATED) {
    		return false;
    	}
    	return !IdentitySupport.areIdentic(checkPointEntity.getOldItem(), checkPointEntity.getNewItem());
    }
    
    /**
     * @return true if record contains user with given name, otherwise false
     */
    public static boolean hasUser(ConfigurationImportRecord record, String name) {
    	if (record == null || name == null) return false;
    	for (ConfigurationUpdate<User> user : record.getUsers()) {
    		if (name.equals(user.getItem().getUsername())) {
    			return true;
    		}
    	}
    	return false;
    }

    public static boolean hasSandbox(ConfigurationImportRecord record, String name) {
    	if (record == null || name == null) return false;
    	for (ConfigurationUpdate<Sandbox> sandbox : record.getSandboxes()) {
    		if (name.equals(sandbox.getItem().getCode())) {
    			return true;
    		}
    	}
    	return false;
    }

    public static boolean hasUserGroup(ConfigurationImportRecord record, String name) {
    	if (record == null || name == null) return false;
    	for (ConfigurationUpdate<UserGroup> group : record.getUserGroups()) {
    		if (name.equals(group.getItem().getCode())) {
    			return true;
    		}
    	}
    	return false;
    }

    public static boolean hasTask(ConfigurationImportRecord record, long taskId) {
    	if (record == null) return false;
    	for (ConfigurationUpdate<Task> task : record.getTasks()) {
    		if (task.getItem().getId() == taskId) {
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * 
     * @param messages
     * @param message
     * @return true if the element preceding message's position in messages has no item
     */
    public static boolean isPreviousMessageSimple(List<ConfigurationImportRecord.EntityMessage> messages, ConfigurationImportRecord.EntityMessage message) {
    	if (messages == null || message == null) {
    		return false;
    	}
    	int index = messages.indexOf(message);
    	// The first message and a message not in the list both give false.
    	if (index > 0) {
    		return messages.get(index - 1).getItem() == null;
    	}
    	return false;
    }
    
    public static String urlEncode(String str) {
    	if (str == null) return null;
    	return Utils.urlEncode(str);
    }
    
    public static String urlEncodePath(String path) {
    	if (path == null) return null;
    	return URIUtils.urlEncodePath(path);
    }
    
    
    public static String resolvePlaceholdersForNode(String value, String nodeId) {
		PropertyResolverHelper helper = (PropertyResolverHelper) GuiUtils.getJsfBean("propertyResolverHelper");
		return helper.resolvePlaceholdersOnNode(value, nodeId);
    }
    
    public static List<Map.Entry<String, String>> resolvePlaceholdersForNodes(String selectedNodeIds, String value) {
		PropertyResolverHelper helper = (PropertyResolverHelper) GuiUtils.getJsfBean("propertyResolverHelper");
		
		Map<String, String> propertyResolutions;
		List<String> nodeIds = Utils.getNodeIdsList(selectedNodeIds);
		// An empty or unparsable node list passes null, leaving node selection to the helper.
		if (nodeIds == null || nodeIds.isEmpty()) {
			propertyResolutions = helper.resolvePlaceholdersOnNodes(null, value);
		} else {
			propertyResolutions = helper.resolvePlaceholdersOnNodes(nodeIds, value);
		}
		return MapEntry.toEntryList(propertyResolutions);
		
    }
    
    public static String concat(String str1, String str2) {
    	if (str1 == null) return str2;
    	if (str2 == null) return str1;
    	return str1.concat(str2);
    }
    
    public static String concat3(String str1, String str2, String str3) {
    	StringBuilder sb = new StringBuilder();
    	if (str1 != null) sb.append(str1);
    	if (str2 != null) sb.append(str2);
    	if (str3 != null) sb.append(str3);
    	return sb.toString();
    }
    
    public static String trimLength(String str, int length) {
    	return Utils.trimLength(str, length);
    }
    
    public static String duration(Date startDate, Date endDate) {
    	return DateUtils.getDurationString(startDate, endDate);
    }
    
    public static String duration(long durationMillis) {
    	return DateUtils.getDurationString(durationMillis);
    }
    
    public static String fixDuration(String duration) {
    	// Only the exact text "0 ms" is replaced by a "less than a second" message.
    	return zeroMsText.equals(duration) ? resolveMessage(lessThanSecondKey) : duration;
    }

    public static List<?> join(Object obj1, Object obj2) {
    	List<Object> res = new ArrayList<>();
    	
    	if (obj1 != null) {
    		if (obj1 instanceof Collection) {
    			res.addAll((Collection<?>) obj1);
    		} else {
    			res.add(obj1);
    		}
    	}
    	
    	if (obj2 != null) {
    		if (obj2 instanceof Collection) {
    			res.addAll((Collection<?>) obj2);
    		} else {
    			res.add(obj2);
    		}
    	}
    	return res;
    }
    
    public static MessageType getClusterMessageErrorLevel(List<Map.Entry<NodeInfoHolder, List<Message>>> clusterMessages) {
    	MessageType messageType = null;
    	try {
    		for (Map.Entry<NodeInfoHolder, List<Message>> entry : clusterMessages) {
    			for (Message m : entry.getValue()) {
    				// Keeps the message type with the highest ordinal, so the order of the
    				// MessageType constants decides severity.
    				if (messageType == null || messageType.ordinal() < m.getType().ordinal()) {
    					messageType = m.getType();
    				}
    			}
    		}
    	} catch (NullPointerException npe) {
    		log.error("NPE: getClusterMessageErrorLevel() " + messageType + " " + clusterMessages, npe);
    		return (messageType != null ? messageType : MessageType.info);
    	}
    	return messageType;
    }
    
    /**
     * Returns runRecord progress in percents and appropriate {@link Message} with estimated time remaining if available.
     * @param runId of runRecord
     * @return null for non-positive runId, else {@link Pair} of {@link Long} progress and {@link Message}. Progress is 0 if it
     * cannot be determined, at most 95 for a running job with known duration of last successful run, 99 if that duration
     * is unknown and 101 if the job was stopped.
     */
    public static Pair<Long, Message> getRunRecordProgress(long runId) {
    	final Pair<Long, Message> result;
    	// Non-positive ids yield null instead of a Pair, so callers must null-check.
    	if (runId <= 0) {
    		return null;
    	} else {
    		// creating combined estimated progress and remain time
    	  	result = new Pair<>();
    	  	// init progress value
    	  	long progress = initialProgress;
    	  	long currentDuration = zeroDuration;
    	  	long lastSuccessDuration = zeroDuration;
    	  	
    	  	AdminOverviewBean adminOverviewBean = (AdminOverviewBean) GuiUtils.getJsfBean("requestScopeController");

    	  	// Any failure while reading the execution leaves progress at 0 and the durations at
    	  	// zero, which also selects the "unknown" estimate below.
    	  	try {
	    		final Response response = adminOverviewBean.getExecution(runId, true);
    	  		if (response.getType() == Response.ResponseType.ok) {
    	  			RunRecord rec = (RunRecord)response.getBean();
    				// A stopped run reports 101 so the caller can tell it apart from any real
    				// percentage.
    				if (rec.getStatus().isStop())
    				{
    					progress = stoppedProgress;
    				}
    	  			else {
	    	  			currentDuration = ((RunRecord) response.getBean()).getDuration();
	    	  			lastSuccessDuration = durationOfLastSuccessfulRun((RunRecord) response.getBean());
		    	  		
		    			// Worked example: 30 s elapsed against a 120 s last successful run gives
		    			// (long)(0.5 + 25.0) = 25. Adding 0.5 before truncation rounds half up.
		    			if (lastSuccessDuration > 0) {
							// Rounding up -> 0.5 
		    	  			progress = (long) (0.5 + (((double) currentDuration) / lastSuccessDuration * completePercent));
							// A running job that has reached or passed the previous duration is
							// held at 95 rather than 100, so it never looks complete while still
							// running.
							if (progress >= completePercent) {
								progress = maxRunningProgress;
							}
		    			} else {
		    				// No successful run to compare with, so 99 marks "running, progress
		    				// unknown", distinct from 0 (not determined) and 101 (stopped).
		    				progress = unknownProgress;
		    			}
	    			}
    	  		} 
    	  	} catch (Exception e) {
    	  		//we should not throw this exception outside
    	  		log.debug(String.format("Error when getting job duration: %d", runId), e);
    	  	}
    	  	
    	  	final Message estimatedTimeMessage;
    	  	// The estimate is shown only while the current run is shorter than the last successful
    	  	// one; a run at or past that duration, or any lookup failure, gets the "unknown"
    	  	// message.
    	  	if (lastSuccessDuration > 0 && currentDuration >= 0 && lastSuccessDuration > currentDuration) {
    	  		long difference = lastSuccessDuration - currentDuration;
         		// estimated time in message
    	  		estimatedTimeMessage = Message.createTextMsg(MessageType.info, Msg.getMsg(estimatedTimeKey, DateUtils.getDurationString(difference)));
    	  	} else {
    	  		//estimated time not available
    			estimatedTimeMessage = Message.createTextMsg(MessageType.info, Msg.getMsg(estimatedTimeUnknownKey));
    	  	}
    	  	result.setFirst(progress);
    	  	result.setSecond(estimatedTimeMessage);
    	  	return result;
    	}
    }
    
    /**
     * Returns duration in milliseconds of last successful run of record given as an argument.
     * If duration cannot be determined then {@code zeroDuration} is returned.
     */
    private static long durationOfLastSuccessfulRun(RunRecord runRecord) {
    	ExecutionsController execCtrl = (ExecutionsController) GuiUtils.getJsfBean("executionsCtrl");
    	long duration = zeroDuration;
    	try {
    		RunRecordFilter successFilter = new RunRecordFilter();
			successFilter.setSandboxId(runRecord.getSandboxId());
			successFilter.setJobFileEquals(runRecord.getJobFile());
			successFilter.setStatus(Result.FINISHED_OK);
			Response response = execCtrl.findDurationOfLatestJobRun(successFilter, zeroDuration);
			// Only a positive duration is accepted; null, non-ok or zero responses leave the
			// result at zeroDuration, which callers treat as "unknown".
			if (response.isOk() && response.getBean() != null && (Long) response.getBean() > 0) { 
				duration = (Long) response.getBean();
			}
		} catch (Exception e) {
			//we should not throw this exception outside
			log.debug(String.format("Error when finding last success run of job %s:%s", runRecord.getSandboxId(), runRecord.getJobFile()), e);
		}
    	
    	return duration;
    }
    
    public static List<SelectItem> getJmsMessagePatternsList(AbstractEventListener.EventSourceType eventSourceType) {
    	return ((JmsMessageTaskController) GuiUtils.getJsfBean("jmsMessageTaskCtrl")).getJmsMessagePatternsList(eventSourceType);
    }
    
    /**
     * Determines whether listener has some email listener.
     * 
     * @param listener task listener
     * @return true if and only if listener has at least 1 email task
     */
    public static boolean hasEmailTaskListener(AbstractEventListener listener) {
        if (listener == null) {
            return false;
        }
        for (TaskEventListener task : GuiUtils.getCache().getTaskEventListeners(listener)) {
            if (task.getTask().getTaskType() == Task.TaskType.email) {
                return true;
            }
        }
        return false;
    }
    
    public static boolean isOwnersPermissionsAppropriate(final DataServiceJob job, final String userName) {
    	final ServerFacade sf = (ServerFacade) GuiUtils.getJsfBean("serverFacade");
    	return sf.isOwnersPermissionsAppropriate(userName, job);
    }
    
    /**
	 * Determines whether run record is restartable.
	 *
	 * @param rr run record
	 * @param userName user name, used for checking execute permissions
	 * @return true if and only if run record is restartable.
	 */
	public static boolean isJobRestartable(RunRecord rr, String userName) {
		// subgraphs, subjobflows and REST jobs cannot be restarted
		if (rr == null || rr.getJobType() == JobType.SUBGRAPH
				|| rr.getJobType() == JobType.SUBJOBFLOW
				|| rr.getJobType() == JobType.RESTJOB
				) {
			return false;
		} else if (rr.getDictionaryIn() != null && rr.getDictionaryIn().hasNonPersistableKeys()) {
			return false;
		} else {
			return GuiViewHelper.isExecutePermission(rr.getSandbox(), userName);
		}
	}
	
	public static String statusText(Integer statusCode) {
		try {
			if (statusCode == null) {
				return "";
			}
			return HttpStatusUtils.getStatusText(statusCode);
		} catch (Exception e) {
			return "";
		}
	}
	
	public static String restJobBaseUrl(Long jobId) {
		// A job id of 0 is looked up as the null key.
		if (Long.valueOf(0).equals(jobId)) {
			jobId = null;
		}
		FacesContext fc = FacesContext.getCurrentInstance();
		AdminOverviewBean adminOverviewBean = (AdminOverviewBean) GuiUtils.getJsfBean("requestScopeController", fc);
		Map<Long, RestJobPathInfo> restJobUrlMap = adminOverviewBean.getRestJobPathInfoMap();
		RestJobPathInfo info = restJobUrlMap.get(jobId);
		if (info == null) {
			return null;
		} else {
			// The scheme is inserted in front later, once it is known which source supplies it.
			StringBuilder sb = new StringBuilder("://");
			HttpServletRequest request = (HttpServletRequest) fc.getExternalContext().getRequest();
			sb.append(request.getServerName());
			// A configured port means the scheme and port come only from the job's configuration;
			// otherwise they and the context path come from the current request.
			if (info.getPort() > 0) {
				//selecting server values only from this configuration, not mixing it with request
				sb.insert(0, info.getScheme());
				// The port is appended only when it differs from the scheme's default.
				if (!HttpErrorResponder.isDefaultPort(info.getPort(), info.getScheme())) {
					sb.append(':');
					sb.append(info.getPort());
				}
			} else {
				// selecting path info for this server - actual request has to be used
				sb.insert(0, request.getScheme());
				if (!HttpErrorResponder.isDefaultPort(request.getServerPort(), request.getScheme())) {
					sb.append(':');
					sb.append(request.getServerPort());
				}
				sb.append(request.getContextPath());
			}
			return sb.toString();
		}
	}
	
	/**
	 * Checks value of a given component whether it is a valid object name.
	 * Rules for what is consider valid are in {@link org.jetel.util.string.StringUtils#isValidObjectName(String)}
	 * method.
	 * @param componentId client id of the component
	 * @return true if there is an error message and the component's value is null or not a valid object name
	 */
	public static boolean isValidUIInput(String componentId) {
		final MessagesBean mb = (MessagesBean) GuiUtils.getJsfBean("messagesBean");
		// Without any pending error message this returns false and skips the component search.
		if (!mb.isHasError()) return false;
		
		// searching component with client id specified by componentId
		FacesContext context = FacesContext.getCurrentInstance();
		UIComponent root = context.getViewRoot();
		final UIComponent c = findComponent(root, componentId);
		
		// A missing component or a non-input component also yields false.
		if (c instanceof UIInput) {
			UIInput uiInput = (UIInput) c;
			if (uiInput.getValue() == null	|| 
				!org.jetel.util.string.StringUtils.isValidObjectName(((UIInput) c).getValue().toString())) {
				return true;
			}
		}
		
		return false;
	}
	
	public static String formatMessage(String key, Object param) {
		return resolveMessage(key, param);
	}
	
	public static String formatMessage2(String key, Object p1, Object p2) {
		return resolveMessage(key, p1, p2);
	}
	
	public static MessageType getMessageSeverity(List<Message> messages, boolean checkFacesMessages) {
		MessageType r = MessageType.info;
		if (checkFacesMessages) {
			// JSF severities map onto the three MessageType levels; FATAL counts as error.
			FacesMessage.Severity max = FacesContext.getCurrentInstance().getMaximumSeverity();
			if (max != null) {
				if (FacesMessage.SEVERITY_ERROR.equals(max) || FacesMessage.SEVERITY_FATAL.equals(max)) r = MessageType.error;
				else if (FacesMessage.SEVERITY_WARN.equals(max)) r = MessageType.warn;
				else if (FacesMessage.SEVERITY_INFO.equals(max)) r = MessageType.info;
			}
		}
		if (messages != null) {
			for(Message m : messages) {
				// Relies on the MessageType declaration order as the severity order; r only ever
				// rises from info.
				if (r.compareTo(m.getType()) < 0) {
					r = m.getType();
				}
			}
		}
		return r;
	}
	
	/**
	 * @see DataServiceJobUtils#getDefaultRestJobTitle(DataServiceJob)
	 */
	public static String getDefaultRestJobTitle(DataServiceJob job) {
		return DataServiceJobUtils.getDefaultRestJobTitle(job);
	}
	
	public static HealthMonitorInfo getDataServiceHealthInfo(String userName, DataServiceJob job) {
		if (job != null) {
        	final ServerFacade facade = (ServerFacade) GuiUtils.getJsfBean("serverFacade");
        	Response resp;
        	try {
        		resp = facade.getDataServiceHealthInfo(userName, job);
        		return (HealthMonitorInfo) resp.getBean();
			} catch (Exception e) {
				log.error(e);
				return null;
			}
		}
		return null;
	}
	
	public static boolean hasDataServiceJobCorrectSslConnector(DataServiceJob job, Map<Long, SslConnectorHealth> sslHealthById, Map<Long, SslConfiguration> sslConfigById) {
		// Jobs without an SSL configuration always pass this check.
		if (job.getSslConfigId() == null) {
			return true;
		}
		
		// Short-circuit order matters: the config null check runs first. The health map has no
		// null guard, so a config without a health entry throws.
		return sslConfigById.get(job.getSslConfigId()) != null &&
			sslHealthById.get(job.getSslConfigId()).isOk() &&
			sslConfigById.get(job.getSslConfigId()).isEnabled();
	}
	
	public static boolean isDataServiceJobValid(DataServiceJob job, String userName, Boolean allOwnersPermissionsAppropriate, Map<Long, SslConnectorHealth> sslHealthById, Map<Long, SslConfiguration> sslConfigById) {
		if (job.isEnabled()) {
			// allOwnersPermissionsAppropriate is auto-unboxed, so null throws for enabled jobs;
			// disabled jobs are always valid.
			return allOwnersPermissionsAppropriate && isOwnersPermissionsAppropriate(job, userName) && hasDataServiceJobCorrectSslConnector(job, sslHealthById, sslConfigById);
		} else {
			return true;
		}
	}
	
	public static String getFailingDataServiceTooltip(String userName, DataServiceJob job) {
		StringBuilder sb = new StringBuilder();
		
		if (job.getState() == Trigger.State.FAILING) {
			sb.append(resolveMessage(stateFailingKey));
		}
		
		HealthMonitorInfo info = getDataServiceHealthInfo(userName, job);
		
		if (info != null) {
			// The separator and trailing dot appear only when at least one health criterion is
			// failing, so a tooltip holding only the FAILING state has no punctuation.
			final boolean needDot = info.isFailureRatioFailing() || info.isConsecutiveFailing();
			if (needDot) {
				sb.append(". ");
			}
			
			if (info.isFailureRatioFailing()) {
				// Multiplying by 100 and rounding assumes the failure percentage is a fraction,
				// e.g. 0.257 is shown as 26%.
				sb.append(Math.round(info.getCurrentFailurePercentage() * 100.0));
				sb.append("% ").append(resolveMessage(failuresOneKey));
				sb.append(" ").append(resolveMessage(failureRatioKey));
				sb.append(" ").append(resolveMessage(failureRatioValueKey, info.getFailureRatioInterval(), info.getFailureRatioIntervalUnitLabel()));
			}
			
			if (info.isConsecutiveFailing()) {
				// "and" joins the two parts only when both criteria fail.
				if (info.isFailureRatioFailing()) {
					sb.append(" ").append(resolveMessage(stateAndKey)).append(" ");
				}
				sb.append(info.getCurrentConsecutiveFailureCount()).append(" ");
				sb.append(resolveMessage(failuresTwoKey, info.getCurrentConsecutiveFailureCount()));
				sb.append(" ").append(resolveMessage(failureSequenceKey));
			}
			
			if (needDot) {
				sb.append(".");
			}
		}
		
		return sb.toString();
	}
	
	public static String getResolvedMessage(Message m) {
		StringBuilder messageBuilder = new StringBuilder();
		if (m != null) {
			if (m.getMessageText() != null) {
				messageBuilder.append(m.getMessageText());
			} else if (m.getMessageKey() != null) {
				Object[] params = (Object[])m.getParams();
				messageBuilder.append(resolveMessage(m.getMessageKey(), params));
			}
		}
		return messageBuilder.toString();
	}
	
	// tordaRel Obfuscating Logger Utils facade
	public static String obfuscate(String str) {
		return SafeLogUtils.obfuscateSensitiveInformation(str);
	}
	
	// CRON HELPERS
	
	/**
	 * Returns a textual description of the cron expression.
	 * @param expression valid Cron expression
	 * @return textual description of {@code expression}, or a parse error text
	 */
	public static String getCronExpressionDescription(String expression) {
		if (UnicodeBlanks.isBlank(expression)) return "";
		Options options = new Options();
		// Options request verbose, 24-hour text with days of the week counted from 1 rather than
		// 0.
		options.setVerbose(true);
		options.setTwentyFourHourTime(true);
		options.setZeroBasedDayOfWeek(false);
		try {
			String ret = CronExpressionDescriptor.getDescription(expression, options);
			if (log.isTraceEnabled()) log.trace("Cron hint [" + expression + "] " + "'" + ret + "'");
			return ret;
		} catch (Exception e) {
			if (log.isTraceEnabled()) log.trace("Cron hint [" + expression + "] " + "ERROR" + " '" + e.getMessage() + "'");
			// The parse error text is returned as the description, so callers cannot tell failure
			// from success by null.
			return "Parse error: " + e.getMessage();
		}
	}

	/**
	 * @return null if {@code expression} is blank or invalid, else returns next date for scheduler execution -
	 * according to recurrence pattern given in {@code expression}.
	 */
	public static Date getCronExpressionNextRun(String expression) {
		if (UnicodeBlanks.isBlank(expression)) return null;
		try {
			CronExpression exprObj = new CronExpression(expression);
			// The next run is computed relative to the current time, in the expression's default
			// time zone.
			Date result = exprObj.getNextValidTimeAfter(new Date());
			
			if (log.isTraceEnabled()) {
				SimpleDateFormat formatterFull = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				log.trace("Cron next [" + expression + "] " + "'" + formatterFull.format(result) + "'");
			}
			
			return result;
		} catch (Exception e) {
			if (log.isTraceEnabled()) log.trace("Cron next [" + expression + "] " + "ERROR" + " '" + e.getMessage() + "'");
		}
		return null;
	}

	/**
	 * Transforms given component ids to client ids.
	 * 
	 * @see {@link FacesContext#getViewRoot()}
	 * @param componentIds whitespace separated component ids. Client ids cannot be used here!
	 * If a component id starts with ":" the resulting clientId will start
	 * with ":" as well.
	 * @return whitespace separated client ids. 
	 */
	@SuppressWarnings("deprecation")
	public static String componentIds(final String componentIds) {
		// Dereferences componentIds before the blank check, so null input throws here.
		final StringBuilder sb = new StringBuilder(componentIds.length());
		
		if (!UnicodeBlanks.isBlank(componentIds)) {
			// injecting id -> clientId substitutions into componentSelector
			final Iterator<String> compIdsIterator = Arrays.asList(componentIds.split("\\s+")).iterator();
			while (compIdsIterator.hasNext()) {
				String compId = compIdsIterator.next().trim();
				// A leading ':' is kept in the output and stripped before lookup, since lookup
				// works on plain component ids.
				if (compId.charAt(0) == ':') {
					sb.append(':');
					compId = compId.substring(1);
				}
				sb.append(clientIdOf(compId));
				if (compIdsIterator.hasNext()) {
					sb.append(' ');
				}
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * @param componentId - id of single client component
	 * @return client id of component given by {@code componentId}
	 */
	@SuppressWarnings("deprecation")
	private static String clientIdOf(String componentId) {
		FacesContext context = FacesContext.getCurrentInstance();
		UIComponent target = ComponentTraversalUtils.firstWithId(componentId, context.getViewRoot());
		// Throws if no component with this id exists in the current view.
		return target.getClientId(context);
	}
	
	/**
	 * <p>We use this function to get path from full path. In GUI we want to show editable field inFiles which will
	 * be represented only path part of full path.</p> 
	 * 
	 * <p>function getPathWithoutFileName finds last occurence of file separator
	 * and then returns characters from beginning to last occurence.</p>
	 * 
	 * <p>For examples:
	 * <ul>
	 *   <li>getPathWithoutFileName({@code data-in/employee.dat}) returns: {@code data-in/}</li>
	 *   <li>getPathWithoutFileName({@code data-in/}) returns {@code data-in/}</li>
	 *   <li>getPathWithoutFileName({@code employee.dat}) returns an empty string</li>
	 * </ul>
	 * </p>
	 * <p>In case that we have:</p>
	 * <p>Entered filename : {@code data-in/employee<string>.dat}</p>
	 * <p>getPathWithoutFileName returns {@code data-in/}</p>
	 * <p>getFileFromPath returns {@code employee<string>.dat}</p>
	 */
	public static String getPathWithoutFileName(String fullpath) {
		if (fullpath == null) {
			return "";
		}
		return FilenameUtils.getPath(fullpath);
	}
	
	/**
	 * In GUI we want to show editable field inFiles which will
	 * be represented only path part of full path. The rest of full path
	 * is represented by filename part, which is shown in span element. 
	 * So this function returns just filename part from full path.
	 * See also doc of function getPathWithoutFileName.
	 * 
	 * @param fullpath
	 */
	public static String getFileFromPath(String fullpath) { 
		if (fullpath == null) {
			return "";
		}
		return FilenameUtils.getName(fullpath);
	}
	
	public static String convertDateToString(Date date, String dateFormatPattern, String timezone) {
		if (date == null) {
			return "";
		}
		SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatPattern);
		// An unrecognised time zone id falls back to GMT in TimeZone.getTimeZone.
		dateFormat.setTimeZone(TimeZone.getTimeZone(timezone));
		return dateFormat.format(date);
	}
	
	public static String printStackTrace(Throwable exception) {
		return exception == null ? null : Utils.stackTraceToString(exception);
	}
	
	public static boolean ancestorSelected(TreeNode<?> node) {
		if (node == null) {
			return false;
		} else {
			TreeNode parent = node.getParent();
			// Walks every ancestor up to the root, not just the direct parent.
			while (parent != null) {
				if (parent.isSelected()) {
					return true;
				}
				parent = parent.getParent();
			}
			return false;
		}
	}
	
	/**
	 * @return Returns percentage of part of total.
	 */
	public static Integer calculatePercentage(Long part, Long total) {
		// Null or non-positive arguments give 0 instead of dividing by zero.
		if (part == null || part <= 0 || total == null || total <= 0) return 0;
		// Truncates toward zero: 2 of 3 gives 66, not 67.
		return (int) (((double) part / total) * 100);
	}
	
	// UIUtils Helper functions
	
	public static String parseTaskLogEventSourceTypeLabel(String logLine) {
		return TaskLogParsers.INSTANCE.getEventSourceLabel(logLine);
	}
	
	public static String parseTaskLogEventSourceName(String logLine) {
		return TaskLogParsers.INSTANCE.getEventSourceName(logLine);
	}
	
	public static String parseTaskLogResult(String logLine) {
		return TaskLogResultParser.INSTANCE.parseTaskResult(logLine);
	}
	
	// ^-- UIUtils Helper functions 
	
	public static String getRequestScopedId(UIComponent component) {
		if (component == null) 
			return null;
		
		Map<String, Object> requestMap = FacesContext.getCurrentInstance().getExternalContext().getRequestMap();
		@SuppressWarnings("unchecked")
		Map<UIComponent, String> rid = (Map<UIComponent, String>) requestMap.get(requestScopedIdsKey);
		// The id map lives in the request map, so numbering restarts with each request.
		if (rid == null) {
			rid = new HashMap<>();
			requestMap.put(requestScopedIdsKey, rid);
		}
		if (rid.containsKey(component)) {
			return rid.get(component);
		}
		
		// Ids are numbered in first-request order within one request: the first component gets
		// cs_rsid_1, the next cs_rsid_2, and repeat calls return the stored id.
		String next = "cs_rsid_" + (rid.size() + 1);
		rid.put(component, next);
		return next;
	}
	
    public static Map<String, String> getJvmAttributes() {
		return DiagnosticInformationProvider.getJvmAttributes();
	}
	
    public static Map<String, String> getOsInfo() {
		return DiagnosticInformationProvider.getOsInformation(GuiUtils.getServletContext());
	}
	
	// -- private static members of the class
	
	/**
	 * Translates {@code key} with given params to text in the locale of the current view.
	 * 
	 * @param key of message
	 * @param params
	 */
	private static String resolveMessage(String key, Object... params) {
		final ServerFacade facade = (ServerFacade) GuiUtils.getJsfBean("serverFacade");
		Locale locale = FacesContext.getCurrentInstance().getViewRoot().getLocale();
		return facade.getTextMessageResolver().getMessage(key, params, locale);
	}
	
	private static UIComponent findComponent(UIComponent root, String clientId) {
    	// Depth-first search over facets and children, matching full client ids; the first match
    	// wins.
    	if (clientId.equals(root.getClientId(FacesContext.getCurrentInstance()))) return root;
        Iterator<UIComponent> children = root.getFacetsAndChildren();
        while (children.hasNext()) {
            UIComponent child = children.next();
            UIComponent c = findComponent(child, clientId);
            if (c != null) { return c; }
        }
        return null;
    }
	
	/**
	 * Use this method to escape non escaped {@code javascript} string values in templates.
	 * @param value anything with single quotes inside
	 * @return {@code value} with escaped occurences of single {@code '} quotes 
	 */
	public static String escapeSingleQuotes(String value) {
		// Only single quotes are escaped; backslashes already present are left as they are.
		return value.replace("'", "\\'");
	}
	
	/**
	 * @see ListenerEventAggregator#notifiableSourceTypes
	 */
	public static boolean isListenerWithEventLog(AbstractEventListener listener) {
		if (listener != null) {
			return ListenerEventAggregator.notifiableSourceTypes.contains(listener.getEventSourceType());
		}
		
		return false;
	}
	
	/**
	 * @return non null {@link List}
	 */
	public static <T> List<T> arrayToList(T[] items) {
		if (items == null) {
			// The empty list is immutable, and Arrays.asList is fixed-size, so callers must not
			// add to either result.
			return Collections.emptyList();
		}
		return Arrays.asList(items);
	}
	
	/**
	 * @see UnicodeBlanks#isBlank(CharSequence)
	 */
	public static boolean isBlank(String value) {
		return UnicodeBlanks.isBlank(value);
	}

	/**
	 * @see UnicodeBlanks#isNotBlank(CharSequence)
	 */
	public static boolean isNotBlank(String value) {
		return UnicodeBlanks.isNotBlank(value);
	}
	
}
