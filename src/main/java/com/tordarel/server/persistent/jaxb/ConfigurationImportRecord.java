/*
 * Records the outcome of a configuration import as a report that JAXB can write and read. For each
 * kind of entity, a list of ConfigurationUpdate entries says whether each item was added, updated
 * or removed, and holds its old, new and source versions. Import and post-import messages are kept
 * as EntityMessage entries, each tying messages to the item they concern. The two overall results
 * come from the severities of those messages and from any recorded failure. MessageAdapter turns
 * messages into XmlMessage text on output, resolving message keys through a TextMessageResolver,
 * and SerializableAdapter passes arbitrary items through unchanged.
 */
package com.tordarel.server.persistent.jaxb;

import com.tordarel.server.facade.api.TextMessageResolver;
import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.persistent.AbstractEventListener.EventSourceType;
import com.tordarel.server.persistent.Dashboard;
import com.tordarel.server.persistent.DataServiceJob;
import com.tordarel.server.persistent.DataSetXml;
import com.tordarel.server.persistent.IdentitySupport;
import com.tordarel.server.persistent.JobConfig;
import com.tordarel.server.persistent.Library;
import com.tordarel.server.persistent.LibraryRepository;
import com.tordarel.server.persistent.Monitor;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.Sandbox.DistributionType;
import com.tordarel.server.persistent.Schedule;
import com.tordarel.server.persistent.SecretManager;
import com.tordarel.server.persistent.ServerTempSpace;
import com.tordarel.server.persistent.Task;
import com.tordarel.server.persistent.Task.TaskType;
import com.tordarel.server.persistent.User;
import com.tordarel.server.persistent.UserGroup;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;
import com.tordarel.server.worker.commons.facade.api.Response.ResponseType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * With XmlAccessType.NONE only annotated getters are mapped, and propOrder fixes the element
 * order. Because failure, failureEntity, currentEntity, tasks and errorInNotifications have no
 * annotated getter, they never appear in the XML.
 */
@XmlRootElement(name = "configurationImportRecord")
@XmlType(name = "ConfigurationImportRecord", 
propOrder = { "importResult", "postImportResult", "importMessages", "postImportMessages", 
		"users", "userGroups", "sandboxes", "libraryRepositories", "libraries", "jobConfigs", 
		"schedules" ,"eventListeners",  "dataServices", "dataSets", "tempSpaces", "secretManagers", "operationsDashboards" })
@XmlAccessorType(XmlAccessType.NONE)
public class ConfigurationImportRecord implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
	
	@XmlEnum
	@XmlType(name="UpdateType")
	public enum UpdateType {
		/**
		 * itemCount is the weight an entry gets in getItemCount: an update counts 2, matching the
		 * two versions getItems returns for it, while an addition or removal counts 1.
		 */
		ADDED(1), UPDATED(2), REMOVED(1);
		
		private final int itemCount;

		private UpdateType(int itemCount) {
			this.itemCount = itemCount;
		}

		public int itemCount() {
			return itemCount;
		}
	}
	
	// Stops at the first entry that matches the predicate. It walks only the lists from
	// getTopLevelUpdates, so task updates and nested dashboard monitor updates are never tested.
	private boolean isAnyUpdate(Predicate<ConfigurationUpdate<?>> predicate) {
		for (List<? extends ConfigurationUpdate<?>> updates: getTopLevelUpdates()) {
			for (ConfigurationUpdate<?> item: updates) {
				if (predicate.test(item))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * @return true if there is an import item which is marked as actual update (affected by the import)
	 */
	public boolean getHasActualChanges() {
		return isAnyUpdate(ConfigurationUpdate::isAffected);
	}

	/**
	 * @return true if there is an import item which is marked as not affected by the import (the import nothing to change)
	 */
	public boolean getHasSupressedChanges() {
		// Never holds for an entry typed ADDED or REMOVED, because isAffected always returns true
		// for those; only an update whose old and new items IdentitySupport.areIdentic reports as
		// identical can make this true.
		return isAnyUpdate(item -> !item.isAffected());
	}
	
	// Pairs one or more messages with the item they concern, which may be null; the record writes
	// these entries under importMessages or postImportMessages as messageItem elements.
	@XmlRootElement(name = "importMessage")
	@XmlType(name = "ImportMessage", propOrder = {"item", "messages"})
	@XmlAccessorType(XmlAccessType.NONE)
	public static class EntityMessage implements Serializable{
		private static final long serialVersionUID = 1L;

		private Serializable item;
		private List<Message> messages;
		
		public EntityMessage() {
		}
		
		// Collections.singletonList gives a fixed-size list, so adding more messages to an entry
		// built this way throws UnsupportedOperationException; replace the whole list through
		// setMessages instead.
		public EntityMessage(Message message) {
			this.messages = Collections.singletonList(message);
		}
		
		public EntityMessage(Message message, Serializable item) {
			this.messages = Collections.singletonList(message);
			this.item = item;
		}

		// Copies the response's messages into a new ArrayList, so later changes to the response's
		// list do not show up in this entry.
		public EntityMessage(Response<?> response, Serializable item) {
			this.messages = new ArrayList<Message>(response.getMessages());
			this.item = item;
		}

		// Keeps a reference to the caller's list itself, so later changes to that list show
		// through here.
		public EntityMessage(List<Message> messages) {
			this.messages = messages;
		}

		// Delegates with a null item, so the messages are tied to no particular entity.
		public EntityMessage(Response<?> response) {
			this(response, null);
		}

		@XmlElement(name = "message")
		@XmlJavaTypeAdapter(MessageAdapter.class)
		public List<Message> getMessages() {
			return messages;
		}

		public void setMessages(List<Message> messages) {
			this.messages = messages;
		}
		
		// On unmarshalling, SerializableAdapter turns any value that is not Serializable into
		// null.
		@XmlElement
		@XmlJavaTypeAdapter(SerializableAdapter.class)
		public Serializable getItem() {
			return item;
		}

		public void setItem(Serializable item) {
			this.item = item;
		}
		
		@Override
		public String toString() {
			return "EntityMessage:"+messages;
		}

	}
	
	// XmlSeeAlso registers the concrete item classes with the JAXB context, so the fields typed
	// with the generic T can be written and read as those classes.
	@SuppressWarnings("unchecked")
	@XmlRootElement(name = "itemImport")
	@XmlType(name = "ItemImport", propOrder = { "sourceItem", "oldItem", "newItem" })
	@XmlSeeAlso({
		User.class, UserGroup.class,
		Sandbox.class, LibraryRepository.class, Library.class, 
		JobConfig.class, 
		Schedule.class, AbstractEventListener.class, 
		ServerTempSpace.class, DataServiceJob.class, DataSetXml.class,
		Dashboard.class, Monitor.class, DashboardUpdate.class, SecretManager.class 
		})
	@XmlAccessorType(XmlAccessType.NONE)
	public static class ConfigurationUpdate<T extends IdentitySupport.IdentityTestSupport> implements Serializable {

		private static final long serialVersionUID = 1L;

		// Null only for instances made by the no-argument constructor until setType or JAXB fills
		// it in; getItems, getItem, isAffected and getItemCount each react to a null type in their
		// own way.
		private UpdateType type;

		private T oldItem;
		private T newItem;
		// No constructor sets this field; it is attached afterwards through setSourceItem or
		// withSourceItem.
		private T sourceItem;

		// Leaves the type and all items null, which gives JAXB an instance to fill from XML.
		public ConfigurationUpdate() {
			this(null, null, null);
		}
		
		public ConfigurationUpdate(UpdateType type, T oldItem, T newItem) {
			super();
			this.type = type;
			this.oldItem = oldItem;
			this.newItem = newItem;
		}

		// Each factory leaves the unused side null: createAdded has no old item and createRemoved
		// has no new item. Filters such as getNonSharedSandboxes rely on this to skip removals.
		public static <T extends IdentitySupport.IdentityTestSupport> ConfigurationUpdate<T> createAdded(T newItem) {
			return new ConfigurationUpdate<>(UpdateType.ADDED, null, newItem);
		}

		public static <T extends IdentitySupport.IdentityTestSupport> ConfigurationUpdate<T> createUpdated(T oldItem, T newItem) {
			return new ConfigurationUpdate<>(UpdateType.UPDATED, oldItem, newItem);
		}

		public static <T extends IdentitySupport.IdentityTestSupport> ConfigurationUpdate<T> createRemoved(T oldItem) {
			return new ConfigurationUpdate<>(UpdateType.REMOVED, oldItem, null);
		}

		@XmlAttribute
		public UpdateType getType() {
			return type;
		}

		public void setType(UpdateType type) {
			this.type = type;
		}

		// For UPDATED the list is [newItem, oldItem], with the new item first, and a null type
		// gives an empty list. None of the returned lists can be added to.
		public List<T> getItems() {
			if (type == UpdateType.ADDED)
				return Collections.singletonList(newItem);
			else if (type == UpdateType.REMOVED)
				return Collections.singletonList(oldItem);
			else if (type == UpdateType.UPDATED)
				return Arrays.asList(newItem, oldItem);
			else
				return Collections.emptyList();
		}
		
		// Unlike getItems, a null type falls into the last branch here and returns newItem.
		public T getItem() {
			if (type == UpdateType.ADDED)
				return newItem;
			else if (type == UpdateType.REMOVED)
				return oldItem;
			else // UPDATED
				return newItem;
		}

		public boolean isAdded() {
			return type == UpdateType.ADDED;
		}

		public boolean isUpdated() {
			return type == UpdateType.UPDATED;
		}

		// True only when an update's old and new items are not identical according to isAffected,
		// so an update that leaves the item unchanged is excluded.
		public boolean isActuallyUpdated() {
			return isUpdated() && isAffected();
		}

		public boolean isRemoved() {
			return type == UpdateType.REMOVED;
		}

		@XmlElement
		public T getOldItem() {
			return oldItem;
		}

		public void setOldItem(T oldItem) {
			this.oldItem = oldItem;
		}

		@XmlElement
		public T getNewItem() {
			return newItem;
		}

		public void setNewItem(T newItem) {
			this.newItem = newItem;
		}
		
		public void setSourceItem(T sourceItem) {
			this.sourceItem = sourceItem;
		}
		
		@XmlElement
		public T getSourceItem() {
			return sourceItem;
		}
		
		// Additions and removals always count as affected. Any other type, including null, counts
		// as affected only when IdentitySupport.areIdentic reports that the old and new items are
		// not identical.
		public boolean isAffected() {
			return getType() == UpdateType.ADDED || getType() == UpdateType.REMOVED || !IdentitySupport.areIdentic(getOldItem(), getNewItem());
		}
		
		// Returns this so a factory call can be chained, for example
		// createAdded(item).withSourceItem(source).
		public ConfigurationUpdate<T> withSourceItem(T sourceItem) {
			setSourceItem(sourceItem);
			return this;
		}
		
		// Sums the UpdateType weights instead of counting entries: one ADDED and one UPDATED
		// monitor give 1 + 2 = 3. Every entry needs a non-null type, or getType().itemCount()
		// throws NullPointerException. The method reads only its argument, not this instance.
		protected int getItemCount(Collection<? extends ConfigurationUpdate<?>> items) {
			int count = 0;
			for (ConfigurationUpdate<?> item: items) {
				count += item.getType().itemCount();
			}
			return count;
		}
	}
	
	// A dashboard update that carries nested updates for its monitors. getTopLevelUpdates does not
	// reach these nested updates; only getMonitorItemCount weighs them.
	public static class DashboardUpdate extends ConfigurationUpdate<Dashboard> {
		
		private static final long serialVersionUID = 1L;

		private List<ConfigurationUpdate<Monitor>> monitors = new ArrayList<>();

		/**
		 * Unlike the base no-argument constructor, this one starts as ADDED with no dashboard. A
		 * later setType call, as JAXB makes when the XML carries the type attribute, replaces that
		 * type.
		 */
		public DashboardUpdate() {
			this(null);
		}

		public DashboardUpdate(Dashboard oldDashboard, Dashboard newDashboard) {
			super(UpdateType.UPDATED, oldDashboard, newDashboard);
		}

		public DashboardUpdate(Dashboard newDashboard) {
			super(UpdateType.ADDED, null, newDashboard);
		}

		public DashboardUpdate(UpdateType type, Dashboard oldDashboard, Dashboard newDashboard) {
			super(type, oldDashboard, newDashboard);
		}

		@XmlElementWrapper(name = "monitors")
		@XmlElement(name = "importItem")
		public List<ConfigurationUpdate<Monitor>> getMonitors() {
			return monitors;
		}
		
		@Override
		public DashboardUpdate withSourceItem(Dashboard sourceItem) {
			return (DashboardUpdate) super.withSourceItem(sourceItem);
		}
		
		public int getMonitorItemCount() {
			return getItemCount(monitors);
		}
		
	}

	// The message text becomes the element body and the severity becomes an attribute, for example
	// <message severity="error">text</message>.
	@XmlRootElement(name = "message")
	@XmlAccessorType(XmlAccessType.NONE)
	public static class XmlMessage implements Serializable {
		private static final long serialVersionUID = 1L;
		private String message;
		private String severity;

		@XmlValue
		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		@XmlAttribute
		public String getSeverity() {
			return severity;
		}

		public void setSeverity(String type) {
			this.severity = type;
		}
	}
	
	// Converts a Message to an XmlMessage on output and back on input. The round trip keeps only
	// the severity and the final text, so message keys, parameters and exceptions come back folded
	// into plain text.
	public static class MessageAdapter extends XmlAdapter<XmlMessage, Message> {
		
		private TextMessageResolver resolver;
		private Locale locale;

		/**
		 * marshal reads resolver and locale only when a message carries a key.
		 */
		public MessageAdapter(TextMessageResolver resolver, Locale locale) {
			this.resolver = resolver;
			this.locale = locale;
		}
		
		/**
		 * Leaves resolver null, so marshalling a message that has a key needs an instance built
		 * with the two-argument constructor and registered on the marshaller. Otherwise JAXB
		 * creates adapters through this constructor.
		 */
		public MessageAdapter() {
		}

		@Override
		public Message unmarshal(XmlMessage msg) throws Exception {
			// A null severity gives a message without a type. A severity string that is not the
			// name of a MessageType constant makes valueOf throw IllegalArgumentException.
			return Message.createTextMsg(msg.getSeverity() != null ? MessageType.valueOf(msg.getSeverity()) : null, msg.getMessage());
		}

		@Override
		public XmlMessage marshal(Message m) throws Exception {
			if (m == null) {
				return null;
			}
			XmlMessage xml = new XmlMessage();
			
			// unmarshal reads this string back with valueOf, so the round trip works only while
			// toString returns the constant name.
			if (m.getType() != null) {
				xml.setSeverity(m.getType().toString()); 
			}
			
			// Up to three parts are joined in a fixed order: the plain text, then the resolved key
			// text, then the exception details, each added only when present. A message with none
			// of them gives an empty string.
			StringBuilder msg = new StringBuilder();
			if (m.getMessageText() != null) {
				msg.append(m.getMessageText());
			}
			if (m.getMessageKey() != null) {
				msg.append(resolver.getMessage(m.getMessageKey(), m.getParams(), locale)); 
			}
			if (m.getException() != null) {
				// Exception details follow on separate lines: first the exception message, then
				// the stack trace.
				msg.append("\n").append(m.getExceptionMessage()).append("\n").append(m.getExceptionStackTrace());
			}
			
			xml.setMessage(msg.toString());
			return xml;
		}
	}
	
	// Passes items through unchanged on output; on input, anything JAXB produces that is not
	// Serializable becomes null.
	static class SerializableAdapter extends XmlAdapter<Object, Serializable> {

		@Override
		public Serializable unmarshal(Object v) throws Exception {
			if (v instanceof Serializable)
				return (Serializable)v;
			else
				return null;
		}

		@Override
		public Object marshal(Serializable v) throws Exception {
			return v;
		}
		
	}
	
	// These are live lists: getters return the references themselves, so callers and JAXB add
	// entries to them directly, and setters replace a whole list at once.
	private List<ConfigurationUpdate<User>> users = new ArrayList<>();
	private List<ConfigurationUpdate<UserGroup>> userGroups = new ArrayList<>();
	private List<ConfigurationUpdate<Sandbox>> sandboxes = new ArrayList<>();
	private List<ConfigurationUpdate<JobConfig>> jobConfigs = new ArrayList<>();
	private List<ConfigurationUpdate<AbstractEventListener>> eventListeners = new ArrayList<>();
	private List<ConfigurationUpdate<Schedule>> schedules = new ArrayList<>();
	private List<ConfigurationUpdate<DataServiceJob>> dataServices = new ArrayList<>();
	private List<ConfigurationUpdate<DataSetXml>> dataSets = new ArrayList<>();
	private List<ConfigurationUpdate<ServerTempSpace>> tempSpaces = new ArrayList<>();
	private List<DashboardUpdate> operationsDashboards = new ArrayList<>();
	// Task updates are kept outside the top-level lists and have no XML mapping; only getTasks and
	// the task filters reach them.
	private List<ConfigurationUpdate<Task>> tasks = new ArrayList<>();
	private List<ConfigurationUpdate<SecretManager>> secretManagers = new ArrayList<>();
	
	private List<ConfigurationUpdate<LibraryRepository>> libraryRepositories = new ArrayList<>();
	private List<ConfigurationUpdate<Library>> libraries = new ArrayList<>();
	
	// importMessages decide getImportResult, and postImportMessages decide getPostImportResult.
	private List<EntityMessage> importMessages = new ArrayList<>();
	private List<EntityMessage> postImportMessages = new ArrayList<>();

	// A non-null failure makes getImportResult return error whatever the messages say.
	private Throwable failure;
	private Serializable failureEntity;
	// The transient keyword keeps this field out of Java serialization, and with no annotated
	// getter it is absent from the XML as well.
	private transient Serializable currentEntity;
	
	/**
	 * Signals that this import result does contains some warnings, but the entities imported there. 
	 * 
	 */
	private boolean errorInNotifications;
	
	public ConfigurationImportRecord() {
	}
	
	public boolean isErrorInNotifications() {
		return errorInNotifications;
	}

	public void setErrorInNotifications(boolean errorInNotifications) {
		this.errorInNotifications = errorInNotifications;
	}

	public void addImportMessage(Message msg) {
		importMessages.add(new EntityMessage(msg));
	}

	public void addImportMessage(Message msg, Serializable item) {
		importMessages.add(new EntityMessage(msg, item));
	}

	// A response without messages adds nothing. A null response throws NullPointerException here,
	// whereas addPostImportMessages ignores a null response.
	public void addImportMessages(Response<?> response, Serializable item) {
		if (!response.getMessages().isEmpty()) {
			importMessages.add(new EntityMessage(response, item));
		}
	}

	
	public void addPostImportMessages(Response<?> response, Serializable item) {
		if (response != null && !response.getMessages().isEmpty()) {
			postImportMessages.add(new EntityMessage(response, item));
		}
	}

	public void addPostImportMessage(Message msg, Serializable item) {
		postImportMessages.add(new EntityMessage(msg, item));
	}

	@XmlElement
	public ResponseType getImportResult() {
		// A recorded failure returns error before any message is read. After that, only
		// error-severity messages turn the result to error; other severities leave it ok.
		if (failure != null) {
			return ResponseType.error;
		}
		
		for (EntityMessage message: importMessages) {
			for (Message msg: message.getMessages()) {
				if (msg.getType() == MessageType.error) {
					return ResponseType.error;
				}
			}
		}
		return ResponseType.ok;
	}
	
	@XmlElement
	public ResponseType getPostImportResult() {
		// Unlike getImportResult, this result ignores failure and depends only on the post-import
		// messages.
		for (EntityMessage message: postImportMessages) {
			for (Message msg: message.getMessages()) {
				if (msg.getType() == MessageType.error) {
					return ResponseType.error;
				}
			}
		}
		return ResponseType.ok;
	}
	
	/**
	 * @return number of all top-level items (users, sandboxes, event listeners,...)
	 */
	public int getAllItemsCount() {
		// Counts entries, not UpdateType weights, so an update counts once here even though
		// getItemCount would weigh it 2.
		return getItemsCount(item -> true);
	}

	/**
	 * @return number of all items (users, sandboxes, event listeners,...), which will/are affected (will actually change/are changed) by the import
	 */
	public int getAllAffectedItemsCount() {
		return getItemsCount(ConfigurationUpdate::isAffected);
	}

	/**
	 * @return "new items" (items which are not yet present in the server configuration, they will be created in the import)
	 */
	public int getAddedItemsCount() {
		return getItemsCount(ConfigurationUpdate::isAdded);
	}

	/**
	 * @return "to update items" (items which already exist in the destination configuration, but its version currently in
	 * the sever configuration differs from the (yet) imported version. 
	 * This simply means that the updated item will really be written into the server config)
	 */
	public int getActuallyUpdatedItemsCount() {
		return getItemsCount(ConfigurationUpdate::isActuallyUpdated);
	}

	/**
	 * @return "to remove items" (items which were present in the server configuration, but they were just removed in the import)
	 */
	public int getRemovedItemsCount() {
		return getItemsCount(ConfigurationUpdate::isRemoved);
	}

	// Counts matching entries across getTopLevelUpdates only, so tasks and nested monitors are
	// never included.
	private int getItemsCount(Predicate<ConfigurationUpdate<?>> predicate) {
		int count = 0;
		for (List<? extends ConfigurationUpdate<?>> updates: getTopLevelUpdates()) {
			for (ConfigurationUpdate<?> item: updates) {
				if (predicate.test(item))
					count++;
			}
		}
		return count;
	}

	// Built fresh on each call from the current getters, so lists swapped in through setters are
	// seen. These thirteen lists are everything that counting and the change flags cover, and a
	// new kind of entity must be added here to take part.
	private List<List<? extends ConfigurationUpdate<?>>> getTopLevelUpdates() {
		return Arrays.asList(getUsers(), 
				getUserGroups(), 
				getSandboxes(),
				getLibraryRepositories(),
				getLibraries(),
				getEventListeners(),
				getSchedules(),
				getJobConfigs(),
				getDataServices(),
				getDataSets(),
				getTempSpaces(),
				getSecretManagers(),
				getOperationsDashboards());
	}
	
	@XmlElementWrapper(name = "users")
	@XmlElement(name = "importItem")
	public List<ConfigurationUpdate<User>> getUsers() {
		return users;
	}

	public void setUsers(List<ConfigurationUpdate<User>> users) {
		this.users = users;
	}

	@XmlElementWrapper(name = "userGroups")
	@XmlElement(name = "importItem")
	public List<ConfigurationUpdate<UserGroup>> getUserGroups() {
		return userGroups;
	}

	public void setUserGroups(List<ConfigurationUpdate<UserGroup>> userGroups) {
		this.userGroups = userGroups;
	}

	@XmlElementWrapper(name = "sandboxes")
	@XmlElement(name = "importItem")
	public List<ConfigurationUpdate<Sandbox>> getSandboxes() {
		return sandboxes;
	}

	// Returns a new list that holds the original entry references. It skips entries without a new
	// item, such as removals, and sandboxes whose distribution type is shared.
	public List<ConfigurationUpdate<Sandbox>> getNonSharedSandboxes() {
		List<ConfigurationUpdate<Sandbox>> nonSharedSandboxes = new LinkedList<>();
		for (ConfigurationUpdate<Sandbox> configurationUpdate : getSandboxes()) {
			if (configurationUpdate.getNewItem() != null) {
				if (configurationUpdate.getNewItem().getDistributionType() != DistributionType.shared) {
					nonSharedSandboxes.add(configurationUpdate);
				}
			}
		}
		return nonSharedSandboxes;
	}

	public void setSandboxes(List<ConfigurationUpdate<Sandbox>> sandboxes) {
		this.sandboxes = sandboxes;
	}

	@XmlElementWrapper(name = "libraryRepositories")
	@XmlElement(name = "importItem")
	public List<ConfigurationUpdate<LibraryRepository>> getLibraryRepositories() {
		return libraryRepositories;
	}

	public void setLibraryRepositories(List<ConfigurationUpdate<LibraryRepository>> libraryRepositories) {
		this.libraryRepositories = libraryRepositories;
	}

	@XmlElementWrapper(name = "libraries")
	@XmlElement(name = "importItem")
	public List<ConfigurationUpdate<Library>> getLibraries() {
		return libraries;
	}

	public void setLibraries(List<ConfigurationUpdate<Library>> libraries) {
		this.libraries = libraries;
	}

	@XmlElementWrapper(name = "eventListeners")
	@XmlElement(name = "importItem")
	public List<ConfigurationUpdate<AbstractEventListener>> getEventListeners() {
		return eventListeners;
	}
	
	public List<ConfigurationUpdate<AbstractEventListener>> getFileEventListeners() {
		return selectListenersByType(getEventListeners(), AbstractEventListener.EventSourceType.file);
	}
	
	public List<ConfigurationUpdate<AbstractEventListener>> getJobEventListeners() {
		// The job variant accepts two source types, graph and jobflow; the other listener getters
		// each accept a single type.
		return selectListenersByType(getEventListeners(), AbstractEventListener.EventSourceType.graph, AbstractEventListener.EventSourceType.jobflow);
	}
	
	public List<ConfigurationUpdate<AbstractEventListener>> getJmsEventListeners() {
		return selectListenersByType(getEventListeners(), AbstractEventListener.EventSourceType.jms);
	}
	
	public List<ConfigurationUpdate<AbstractEventListener>> getKafkaEventListeners() {
		return selectListenersByType(getEventListeners(), AbstractEventListener.EventSourceType.kafka);
	}
	
	public List<ConfigurationUpdate<AbstractEventListener>> getGroovyEventListeners() {
		return selectListenersByType(getEventListeners(), AbstractEventListener.EventSourceType.groovy);
	}
	
	public List<ConfigurationUpdate<AbstractEventListener>> getTaskEventListeners() {
		return selectListenersByType(getEventListeners(), AbstractEventListener.EventSourceType.task);
	}
	
	// Matches on the new item's event source type. Entries without a new item are left out, so
	// removed listeners never appear in any filtered list.
	private List<ConfigurationUpdate<AbstractEventListener>> selectListenersByType(List<ConfigurationUpdate<AbstractEventListener>> eventListeners, AbstractEventListener.EventSourceType ... types) {
		List<ConfigurationUpdate<AbstractEventListener>> selectedListeners = new LinkedList<>();
		final List<EventSourceType> allowedTypes = Arrays.asList(types);
		
		for (ConfigurationUpdate<AbstractEventListener> configurationUpdate : eventListeners) {
			if (configurationUpdate.getNewItem() != null) {
				if (allowedTypes.contains(configurationUpdate.getNewItem().getEventSourceType())) {
					selectedListeners.add(configurationUpdate);
				}
			}
		}
		return selectedListeners;
	}
	
	public List<ConfigurationUpdate<Task>> getExecuteJobTasks() {
		// Job tasks accept two types, execute_graph and execute_jobflow.
		return selectTasksByType(getTasks(), Task.TaskType.execute_graph, Task.TaskType.execute_jobflow);
	}
	
	public List<ConfigurationUpdate<Task>> getSendmailTasks() {
		return selectTasksByType(getTasks(), Task.TaskType.email);
	}
	
	public List<ConfigurationUpdate<Task>> getSendJmsMsgTasks() {
		return selectTasksByType(getTasks(), Task.TaskType.jms_message);
	}
	
	public List<ConfigurationUpdate<Task>> getKillJobTasks() {
		return selectTasksByType(getTasks(), Task.TaskType.kill_job);
	}
	
	public List<ConfigurationUpdate<Task>> getExecuteShellTasks() {
		return selectTasksByType(getTasks(), Task.TaskType.shell_command);
	}
	
	public List<ConfigurationUpdate<Task>> getArchivatorTasks() {
		return selectTasksByType(getTasks(), Task.TaskType.archivator);
	}
	
	public List<ConfigurationUpdate<Task>> getGroovyTasks() {
		return selectTasksByType(getTasks(), Task.TaskType.groovy);
	}
	
	// Keeps task updates whose new item has one of the given types. Removals have no new item, so
	// they drop out.
	private List<ConfigurationUpdate<Task>> selectTasksByType(List<ConfigurationUpdate<Task>> tasks,
			Task.TaskType ... types) {
		List<ConfigurationUpdate<Task>> selectedTasks = new LinkedList<>();
		final List<TaskType> allowedTypes = Arrays.asList(types);
		for (ConfigurationUpdate<Task> configurationUpdate : getTasks()) {
			if (configurationUpdate.getNewItem() != null) {
				if (allowedTypes.contains(configurationUpdate.getNewItem().getTaskType())) {
					selectedTasks.add(configurationUpdate);
				}
			}
		}
		return selectedTasks;
	}
	
	public void setEventListeners(List<ConfigurationUpdate<AbstractEventListener>> eventListeners) {
		this.eventListeners = eventListeners;
	}

	@XmlElementWrapper(name = "schedules")
	@XmlElement(name = "importItem")
	public List<ConfigurationUpdate<Schedule>> getSchedules() {
		return schedules;
	}

	public void setSchedules(List<ConfigurationUpdate<Schedule>> schedules) {
		this.schedules = schedules;
	}

	@XmlElementWrapper(name = "dataServices")
	@XmlElement(name = "importItem")
	public List<ConfigurationUpdate<DataServiceJob>> getDataServices() {
		return dataServices;
	}

	public void setDataServices(List<ConfigurationUpdate<DataServiceJob>> dataServices) {
		this.dataServices = dataServices;
	}

	@XmlElementWrapper(name = "dataSets")
	@XmlElement(name = "importItem")
	public List<ConfigurationUpdate<DataSetXml>> getDataSets() {
		return dataSets;
	}

	public void setDataSets(List<ConfigurationUpdate<DataSetXml>> dataSets) {
		this.dataSets = dataSets;
	}

	// The wrapper element is named jobConfigParams, not jobConfigs, so anything reading the XML
	// must use that name.
	@XmlElementWrapper(name = "jobConfigParams")
	@XmlElement(name = "importItem")
	public List<ConfigurationUpdate<JobConfig>> getJobConfigs() {
		return jobConfigs;
	}

	public void setJobConfigs(List<ConfigurationUpdate<JobConfig>> jobConfigs) {
		this.jobConfigs = jobConfigs;
	}

	@XmlElementWrapper(name = "tempSpaces")
	@XmlElement(name = "importItem")
	public List<ConfigurationUpdate<ServerTempSpace>> getTempSpaces() {
		return tempSpaces;
	}

	public void setTempSpaces(List<ConfigurationUpdate<ServerTempSpace>> tempSpaces) {
		this.tempSpaces = tempSpaces;
	}

	@XmlElementWrapper(name = "secretManagers")
	@XmlElement(name = "importItem")
	public List<ConfigurationUpdate<SecretManager>> getSecretManagers() {
		return secretManagers;
	}

	public void setSecretManagers(List<ConfigurationUpdate<SecretManager>> secretManagers) {
		this.secretManagers = secretManagers;
	}

	@XmlElementWrapper(name = "operationsDashboards")
	@XmlElement(name = "importItem")
	public List<DashboardUpdate> getOperationsDashboards() {
		return operationsDashboards;
	}

	public void setOperationsDashboards(List<DashboardUpdate> operationsDashboards) {
		this.operationsDashboards = operationsDashboards;
	}
	
	public List<ConfigurationUpdate<Task>> getTasks() {
		return tasks;
	}

	public void setTasks(List<ConfigurationUpdate<Task>> tasks) {
		this.tasks = tasks;
	}

	public Throwable getFailure() {
		return failure;
	}
	
	public void setFailure(Throwable failure) {
		this.failure = failure;
	}

	public Serializable getFailureEntity() {
		return failureEntity;
	}

	public void setFailureEntity(Serializable failureEntity) {
		this.failureEntity = failureEntity;
	}

	public Serializable getCurrentEntity() {
		return currentEntity;
	}

	public void setCurrentEntity(Serializable currentEntity) {
		this.currentEntity = currentEntity;
	}

	@XmlElementWrapper(name = "importMessages")
	@XmlElement(name = "messageItem")
	public List<EntityMessage> getImportMessages() {
		return importMessages;
	}

	public void setImportMessages(List<EntityMessage> importMessages) {
		this.importMessages = importMessages;
	}
	
	@XmlElementWrapper(name = "postImportMessages")
	@XmlElement(name = "messageItem")
	public List<EntityMessage> getPostImportMessages() {
		return postImportMessages;
	}
	
	public void setPostImportMessages(List<EntityMessage> postImportMessages) {
		this.postImportMessages = postImportMessages;
	}

}
