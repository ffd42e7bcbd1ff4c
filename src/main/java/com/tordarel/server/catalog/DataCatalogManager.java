/*
 * Builds a JCR repository with Oak that mirrors the enabled libraries known to the library
 * manager, and serves each user a filtered view of it. enable() creates the repository and update
 * executor once and runs the first rebuildCatalog; after that, scheduleUpdate queues further
 * rebuilds on a single background thread. Each rebuild deletes the whole catalog subtree and
 * writes it again in one session:
 * catalog/libraries/<name>/versions/<version>/instances/<id>/sourceConnectors or
 * targetConnectors/<encoded path>, each connector with parameters and fields children.
 * getCatalogContent and readConnector walk the same tree back into API model objects. They drop
 * instances the user cannot read and connectors whose group codes the user lacks.
 */
package com.tordarel.server.catalog;

import com.tordarel.server.api.datacatalog.generated.v1.model.CatalogContent;
import com.tordarel.server.api.datacatalog.generated.v1.model.Connector;
import com.tordarel.server.api.datacatalog.generated.v1.model.ConnectorField;
import com.tordarel.server.api.datacatalog.generated.v1.model.ConnectorParameter;
import com.tordarel.server.api.datacatalog.generated.v1.model.ConnectorParameterType;
import com.tordarel.server.api.datacatalog.generated.v1.model.LibraryInstance;
import com.tordarel.server.api.datacatalog.generated.v1.model.LibraryVersion;
import com.tordarel.server.api.datacatalog.generated.v1.model.SourceConnector;
import com.tordarel.server.api.datacatalog.generated.v1.model.TargetConnector;
import com.tordarel.server.library.DataConnector;
import com.tordarel.server.library.DataSource;
import com.tordarel.server.library.DataTarget;
import com.tordarel.server.library.Descriptor;
import com.tordarel.server.library.Library;
import com.tordarel.server.library.LibraryManager;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.SandboxPermission;
import com.tordarel.server.persistent.User;
import com.tordarel.server.persistent.UserGroup;
import com.tordarel.server.sandbox.SandboxManager;
import com.tordarel.server.security.SecurityService;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Resource;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.jcr.Value;

import org.apache.jackrabbit.oak.Oak;
import org.apache.jackrabbit.oak.jcr.Jcr;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetel.graph.GraphParameter;
import org.jetel.metadata.DataFieldMetadata;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.util.string.StringUtils;
import org.jetel.wrangler.metadata.ConnectorValidator;

public class DataCatalogManager {

	public static final String DATA_CATALOG_NAME = "dataCatalog";
	
	private static final Logger LOGGER = LogManager.getLogger(DataCatalogManager.class);

	/**
	 * Child node names of the catalog tree; rebuildCatalog and writeConnectorNode write them and
	 * getCatalogContent and readConnector read the same names, so a rename must happen on both
	 * sides.
	 */
	private static final String CATALOG_NODE = "catalog";
	private static final String LIBRARIES_NODE = "libraries";
	private static final String VERSIONS_NODE = "versions";
	private static final String INSTANCES_NODE = "instances";
	private static final String SOURCE_CONNECTORS_NODE = "sourceConnectors";
	private static final String TARGET_CONNECTORS_NODE = "targetConnectors";
	private static final String PARAMETERS_NODE = "parameters";
	private static final String FIELDS_NODE = "fields";

	/**
	 * Property names stored on the nodes; TYPE_PROPERTY serves twice, as the child node name
	 * holding a parameter's type and as a plain property on field nodes.
	 */
	private static final String AUTHOR_PROPERTY = "author";
	private static final String DESCRIPTION_PROPERTY = "description";
	private static final String SANDBOX_CODE_PROPERTY = "sandboxCode";
	private static final String LABEL_PROPERTY = "label";
	private static final String ICON_PROPERTY = "icon";
	private static final String CONTACT_EMAIL_PROPERTY = "contactEmail";
	private static final String CONTACT_NAME_PROPERTY = "contactName";
	private static final String FILE_PATH_PROPERTY = "filePath";
	private static final String NAME_PROPERTY = "name";
	private static final String REQUIRED_PROPERTY = "required";
	private static final String SECURE_PROPERTY = "secure";
	private static final String VALUE_PROPERTY = "value";
	private static final String DEFAULT_HINT_PROPERTY = "defaultHint";
	private static final String TYPE_PROPERTY = "type";
	private static final String EXECUTE_GROUPS_PROPERTY = "executeGroups";
	private static final String READ_GROUPS_PROPERTY = "readGroups";
	private static final String NULLABLE_PROPERTY = "nullable";
	
	/**
	 * Looked up at the sandbox root; only its presence decides whether an instance gets an icon
	 * path.
	 */
	private static final String FAVICON_FILE_NAME = "favicon.png";
	
	/**
	 * Used as the version node name when a library has no version, because a JCR node name cannot
	 * be empty.
	 */
	private static final String EMPTY_VERSION = "0.0.0-empty";

	private LibraryManager libraryManager;
	private SandboxManager localSandboxManager;
	private SecurityService security;

	/**
	 * Both stay null until enable() succeeds, which is why scheduleUpdate checks enabled before
	 * touching updateExecutor.
	 */
	private Repository repository;
	private ThreadPoolExecutor updateExecutor;

	/**
	 * Volatile so the unlocked fast-path checks in enable and scheduleUpdate see the value set by
	 * the thread that finished enabling.
	 */
	private volatile boolean enabled = false;
	/**
	 * Reentrant, so it can be held while rebuildCatalog calls back into enable() on the same
	 * thread.
	 */
	private ReentrantLock enableLock = new ReentrantLock();

	/**
	 * Idempotent, double-checked start-up: the first caller builds the repository and catalog
	 * under the lock and later callers return at once; if start-up throws, the error is only
	 * logged, enabled stays false and the next call tries again from scratch.
	 */
	public void enable() {
		if (enabled) {
			return;
		}
		// rebuildCatalog calls enable() while the first enable() still holds the lock; the
		// reentrant lock would let that nested call in with enabled still false, so without this
		// return it would build another repository and recurse without end.
		if (enableLock.isHeldByCurrentThread()) {
			// data catalog hasn't fully loaded yet
			return;
		}
		enableLock.lock();
		try {
			if (enabled) {
				return;
			}
			try {
				LOGGER.info("Data catalog startup");
				// Oak runs its background tasks on the daemon scheduled executor built below.
				Oak oak = new Oak()
						.with(createScheduledExecutor());
				repository = new Jcr(oak).createRepository();
				updateExecutor = createUpdateExecutor();
				// Called before the first rebuild, so findLibraries is already running in this
				// mode when the catalog is first filled.
				libraryManager.enableDetailedConnectorLoading();
				rebuildCatalog();
				// Set only after a successful first rebuild, so scheduleUpdate ignores requests
				// until a complete catalog exists.
				enabled  = true;
				LOGGER.info("Data catalog initialized");
			} catch (Exception e) {
				LOGGER.error("Data catalog failed to initialize", e);
			}
		} finally {
			enableLock.unlock();
		}
	}

	/**
	 * Each public operation opens its own session with these fixed credentials and logs it out in
	 * a finally block.
	 */
	private Session openSession() throws RepositoryException {
		return repository.login(new SimpleCredentials("admin", "admin".toCharArray()));
	}

	/**
	 * Walks the names as path segments and reuses existing nodes, creating only missing ones;
	 * names ("lib", "versions", "1.0") under librariesNode give librariesNode/lib/versions/1.0,
	 * and a second library with the same name and version lands on that same node.
	 */
	private Node getOrCreateNode(Node node, String... names) throws PathNotFoundException, RepositoryException {
		Node currentNode = node;
		for (String name : names) {
			if (currentNode.hasNode(name)) {
				currentNode = currentNode.getNode(name);
			} else {
				currentNode = currentNode.addNode(name);
			}
		}
		return currentNode;
	}

	/**
	 * Wraps the single-use NodeIterator so it can drive a for-each loop; iterator() returns the
	 * same instance each time, so the result can only be iterated once.
	 */
	private Iterable<Node> iterateChildren(Node node) throws RepositoryException {
		NodeIterator nodeIterator = node.getNodes();
		return new Iterable<Node>() {

			@Override
			public Iterator<Node> iterator() {
				return nodeIterator;
			}
		};
	}

	private Iterable<Property> iterateProperties(Node node) throws RepositoryException {
		PropertyIterator propertyIterator = node.getProperties();
		return new Iterable<Property>() {

			@Override
			public Iterator<Property> iterator() {
				return propertyIterator;
			}
		};
	}

	/**
	 * Returns null for an absent property instead of throwing, which suits the optional
	 * properties; required ones are read with getProperty directly.
	 */
	private String getStringProperty(Node node, String propertyName) throws RepositoryException {
		if (node.hasProperty(propertyName)) {
			return node.getProperty(propertyName).getString();
		}
		return null;
	}

	/**
	 * Turns a multi-valued property into strings in their stored order; an empty array yields an
	 * empty list.
	 */
	private List<String> toStringList(Value[] values) throws RepositoryException {
		List<String> strings = new ArrayList<>(values.length);
		for (Value value : values) {
			strings.add(value.getString());
		}
		return strings;
	}

	@SuppressFBWarnings(value = "RV_RETURN_VALUE_IGNORED_BAD_PRACTICE")
	public void scheduleUpdate() {
		if (!enabled) {
			return;
		}
		if (updateExecutor.getQueue().size() > 0) {
			LOGGER.debug("Skipping data catalog update, it's already planned");
			return;
		}
		updateExecutor.submit(new Runnable() {

			@Override
			public void run() {
				try {
					LOGGER.debug("Data catalog update started");
					rebuildCatalog();
					LOGGER.debug("Data catalog update done");
				} catch (Exception e) {
					LOGGER.error("Data catalog update failed", e);
				}
			}
		});
	}

	/**
	 * Replaces the stored catalog with a fresh copy built from the library manager. The nested
	 * enable() returns at once when called during start-up, because of the held-lock check. The
	 * old subtree is removed and the new one written in the same session, so other sessions see
	 * nothing until save.
	 */
	private void rebuildCatalog() throws RepositoryException {
		enable();
		Session session = null;
		try {
			session = openSession();
			if (session.getRootNode().hasNode(CATALOG_NODE)) {
				session.getRootNode().getNode(CATALOG_NODE).remove();
			}
			Node catalogNode = session.getRootNode().addNode(CATALOG_NODE);
			Node librariesNode = catalogNode.addNode(LIBRARIES_NODE);
			// A library is skipped when it is disabled, its sandbox is not in the cache, or the
			// sandbox has no library.json file.
			for (Library library : libraryManager.findLibraries()) {
				if (!library.isEnabled()) {
					continue;
				}
				Sandbox sandbox = localSandboxManager.getCachedSandboxByCode(library.getSandboxCode());
				if (sandbox == null) {
					continue;
				}
				File libraryJsonFile = localSandboxManager.getLocalFile(sandbox, "library.json");
				if (libraryJsonFile == null || !libraryJsonFile.exists()) {
					continue;
				}
				// The version node is shared by every library with the same descriptor name and
				// version, so the author and description written next come from the last such
				// library in findLibraries order.
				Node libraryVersionNode = getOrCreateNode(librariesNode, library.getDescriptor().getName(), VERSIONS_NODE, StringUtils.isEmpty(library.getVersion()) ? EMPTY_VERSION : library.getVersion());
				
				Descriptor libraryDescriptor = library.getDescriptor();
				libraryVersionNode.setProperty(AUTHOR_PROPERTY, libraryDescriptor.getAuthor());
				libraryVersionNode.setProperty(DESCRIPTION_PROPERTY, libraryDescriptor.getDescription());
				
				Node instancesNode = getOrCreateNode(libraryVersionNode, INSTANCES_NODE);
				// create library instance
				String instanceName = library.getLibraryId();
				if (StringUtils.isEmpty(instanceName)) {
					instanceName = library.getDescriptor().getName();
				}
				Node instanceNode = instancesNode.addNode(instanceName);
				instanceNode.setProperty(DESCRIPTION_PROPERTY, library.getDisplayedDescription());
				instanceNode.setProperty(LABEL_PROPERTY, library.getShortLabel());
				instanceNode.setProperty(SANDBOX_CODE_PROPERTY, library.getSandboxCode());
				File faviconFile = localSandboxManager.getLocalFile(sandbox, FAVICON_FILE_NAME);
				if (faviconFile != null && faviconFile.exists()) {
					instanceNode.setProperty(ICON_PROPERTY, buildIconPath(library.getSandboxCode(), FAVICON_FILE_NAME));
				}
				// Owner name parts may be null and are treated as empty strings.
				instanceNode.setProperty(CONTACT_EMAIL_PROPERTY, StringUtils.toString(sandbox.getOwner().getEmail(), ""));
				// Example: first name "Ann" and last name null give "Ann " trimmed to "Ann"; both
				// null give " ", which trims to empty, so the username is used.
				String contactName = StringUtils.toString(sandbox.getOwner().getFirstName(), "");
				contactName += " " + StringUtils.toString(sandbox.getOwner().getLastName(), "");
				contactName = new String(contactName.trim());
				if (StringUtils.isEmpty(contactName)) {
					contactName = sandbox.getOwner().getUsername();
				}
				instanceNode.setProperty(CONTACT_NAME_PROPERTY, contactName);
				
				// add source connectors
				Node connectorParentNode = instanceNode.addNode(SOURCE_CONNECTORS_NODE);
				for (DataSource sourceConnector : library.getDataSourceConnectors()) {
					Node connectorNode = null;
					try {
						// Validation runs before the node is added, so an invalid connector never
						// reaches the tree and connectorNode is still null in the first catch.
						ConnectorValidator.validateLibrarySourceConnector(sourceConnector.getMetadata(), sourceConnector.getParameters());
						// Connector paths can contain '/', the JCR path separator; URL-safe Base64
						// has no '/', so the whole path becomes one node name, and the readable
						// path is kept in the filePath property.
						connectorNode = connectorParentNode.addNode(encodePath(sourceConnector.getPath()));
						writeConnectorNode(sourceConnector, connectorNode, library);
					} catch (ConnectorValidator.ValidationException e) {
						LOGGER.warn("Data Source Connector {} from library {} is not valid, it will not be available in Data Catalog: {}", StringUtils.apostrophe(sourceConnector.getName()), StringUtils.apostrophe(library.getLongLabel()), e.getMessage());
						if (connectorNode != null) {
							connectorNode.remove();
						}
					} catch (RepositoryException | RuntimeException e ) {
						LOGGER.error("Failed to load Data Source Connector {} from library {}, it will not be available in Data Catalog", StringUtils.apostrophe(sourceConnector.getName()), StringUtils.apostrophe(library.getLongLabel()), e);
						if (connectorNode != null) {
							connectorNode.remove();
						}
					}
				}
				// add target connectors
				connectorParentNode = instanceNode.addNode(TARGET_CONNECTORS_NODE);
				for (DataTarget targetConnector : library.getDataTargetConnectors()) {
					Node connectorNode = null;
					try {
						ConnectorValidator.validateLibraryTargetConnector(targetConnector.getMetadata(), targetConnector.getParameters());
						connectorNode = connectorParentNode.addNode(encodePath(targetConnector.getPath()));
						writeConnectorNode(targetConnector, connectorNode, library);
					} catch (ConnectorValidator.ValidationException e) {
						LOGGER.warn("Data Target Connector {} from library {} is not valid, it will not be available in Data Catalog: {}", StringUtils.apostrophe(targetConnector.getName()), StringUtils.apostrophe(library.getLongLabel()), e.getMessage());
						if (connectorNode != null) {
							connectorNode.remove();
						}
					} catch (RepositoryException | RuntimeException e ) {
						LOGGER.error("Failed to load Data Target Connector {} from library {}, it will not be available in Data Catalog", StringUtils.apostrophe(targetConnector.getName()), StringUtils.apostrophe(library.getLongLabel()), e);
						if (connectorNode != null) {
							connectorNode.remove();
						}
					}
				}
			}
			// The single save publishes the whole rebuild at once; any exception that escapes
			// before it discards the rebuild, and readers keep the previously saved catalog.
			session.save();
		} finally {
			if (session != null) {
				session.logout();
			}
		}
	}

	/**
	 * Writes one connector's properties, permission groups, parameters and fields under its node;
	 * any exception propagates so rebuildCatalog can drop the node.
	 */
	private void writeConnectorNode(DataConnector connector, Node connectorNode, Library library) throws RepositoryException {
		connectorNode.setProperty(DESCRIPTION_PROPERTY, connector.getDescription());
		connectorNode.setProperty(FILE_PATH_PROPERTY, connector.getPath());
		connectorNode.setProperty(NAME_PROPERTY, connector.getName());
		// Icon preference is large, then medium, then the plain icon; the first non-empty one
		// wins, and with none the icon property is left unset.
		String icon = null;
		if (!StringUtils.isEmpty(connector.getLargeIcon())) {
			icon = connector.getLargeIcon();
		}
		if (StringUtils.isEmpty(icon)) {
			icon = connector.getMediumIcon();
		}
		if (StringUtils.isEmpty(icon)) {
			icon = connector.getIcon();
		}
		if (!StringUtils.isEmpty(icon)) {
			connectorNode.setProperty(ICON_PROPERTY, buildIconPath(library.getSandboxCode(), icon));
		}
		// Group codes are stored as multi-valued string properties; getCatalogContent matches them
		// against the user's groups.
		connectorNode.setProperty(EXECUTE_GROUPS_PROPERTY, toGroupCodes(connector.getExecuteGroups()));
		connectorNode.setProperty(READ_GROUPS_PROPERTY, toGroupCodes(connector.getReadGroups()));

		Node parametersNode = connectorNode.addNode(PARAMETERS_NODE);
		for (GraphParameter parameter : connector.getParameters()) {
			Node parameterNode = parametersNode.addNode(parameter.getName());
			
			// A parameter's type is stored as a child node whose properties are the type name plus
			// each type parameter; readConnector reads them back and skips jcr: and name entries.
			Node typeNode = parameterNode.addNode(TYPE_PROPERTY);
			GraphParameter.SingleType singleType = parameter.getSingleTypeRecursive();
			typeNode.setProperty(NAME_PROPERTY, singleType.getName());
			// The parameter map is raw-typed, so keys and values are cast to String; a non-string
			// would throw ClassCastException, which rebuildCatalog catches as a RuntimeException,
			// dropping the connector.
			for (Map.Entry parameterEntry : (Set<Map.Entry>) (Set) singleType.getParameters().entrySet()) {
				typeNode.setProperty((String) parameterEntry.getKey(), (String) parameterEntry.getValue());
			}
			
			parameterNode.setProperty(LABEL_PROPERTY, parameter.getLabel());
			parameterNode.setProperty(DESCRIPTION_PROPERTY, parameter.getDescription());
			parameterNode.setProperty(REQUIRED_PROPERTY, parameter.isRequired());
			parameterNode.setProperty(SECURE_PROPERTY, parameter.isSecure());
			parameterNode.setProperty(VALUE_PROPERTY, parameter.getValueRaw());
			parameterNode.setProperty(DEFAULT_HINT_PROPERTY, parameter.getDefaultHint());
		}

		// Field nodes are written only when the connector has metadata, which is why readConnector
		// checks hasNode(FIELDS_NODE) first.
		DataRecordMetadata metadata = connector.getMetadata();
		if (metadata != null) {
			Node fieldsNode = connectorNode.addNode(FIELDS_NODE);
			for (DataFieldMetadata column : metadata.getFields()) {
				// internal wrangler field is not exposed in the catalog
				if (column.getName().equals("wranglerId")) {
					continue;
				}
				Node fieldNode = fieldsNode.addNode(column.getName());
				fieldNode.setProperty(LABEL_PROPERTY, column.getLabel());
				fieldNode.setProperty(TYPE_PROPERTY, column.getDataType().getName());
				fieldNode.setProperty(DESCRIPTION_PROPERTY, column.getDescription());
				// Written for every connector, but readConnector uses it only for target
				// connectors.
				fieldNode.setProperty(NULLABLE_PROPERTY, column.isNullable());
			}
		}
	}

	/**
	 * Copies each group's code in list order; an empty list gives an empty array, so no user
	 * matches that group set.
	 */
	private String[] toGroupCodes(List<UserGroup> groups) {
		String[] groupCodes = new String[groups.size()];
		int index = 0;
		for (UserGroup ug : groups) {
			groupCodes[index++] = ug.getCode();
		}
		return groupCodes;
	}

	/**
	 * Example: sandbox "sales" and icon "./img/a.png" give "./webdav/sales/img/a.png"; replace
	 * removes every "./" in the name, not just a leading one.
	 */
	private String buildIconPath(String sandboxCode, String iconFileName) {
		return "./webdav" + "/" + sandboxCode + "/" + iconFileName.replace("./", "");
	}

	/**
	 * Example: "a/b" is bytes 0x61 0x2F 0x62, which encode to "YS9i"; inputs whose byte count is
	 * not a multiple of three get '=' padding.
	 */
	private String encodePath(String path) {
		return Base64.getUrlEncoder().encodeToString(path.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Builds the catalog view for one user, starting the catalog first if needed. Returns null
	 * when any repository read fails, including a missing catalog node after a failed start-up.
	 * Libraries and versions are copied as stored, even when every instance under them is then
	 * filtered out.
	 */
	public CatalogContent getCatalogContent(User user) {
		enable();
		Session session = null;
		try {
			session = openSession();
			Node catalogNode = session.getRootNode().getNode(CATALOG_NODE);
			CatalogContent catalogContent = new CatalogContent();
			Map<String, com.tordarel.server.api.datacatalog.generated.v1.model.Library> libraries = new LinkedHashMap<>();
			catalogContent.setLibraries(libraries);
			for (Node libraryNode : iterateChildren(catalogNode.getNode(LIBRARIES_NODE))) {
				com.tordarel.server.api.datacatalog.generated.v1.model.Library library = new com.tordarel.server.api.datacatalog.generated.v1.model.Library();
				libraries.put(libraryNode.getName(), library);

				Map<String, LibraryVersion> versions = new LinkedHashMap<>();
				library.setVersions(versions);
				for (Node versionNode : iterateChildren(libraryNode.getNode(VERSIONS_NODE))) {
					LibraryVersion version = new LibraryVersion();
					versions.put(versionNode.getName(), version);
					version.setAuthor(getStringProperty(versionNode, AUTHOR_PROPERTY));
					version.setDescription(getStringProperty(versionNode, DESCRIPTION_PROPERTY));

					Map<String, LibraryInstance> instances = new LinkedHashMap<>();
					version.setInstances(instances);
					// Each child here is one library instance node, despite the variable name.
					for (Node instancesNode : iterateChildren(versionNode.getNode(INSTANCES_NODE))) {
						// Sandbox permissions are checked against the sandbox as it is cached now,
						// not as it was when the catalog was built.
						String sandboxCode = instancesNode.getProperty(SANDBOX_CODE_PROPERTY).getString();
						Sandbox sandbox = localSandboxManager.getCachedSandboxByCode(sandboxCode);
						boolean sandboxReadAllowed = security.hasSandboxPermission(SandboxPermission.PermissionType.read, user, sandbox);
						boolean sandboxExecuteAllowed = security.hasSandboxPermission(SandboxPermission.PermissionType.execute, user, sandbox);
						// An instance in a sandbox the user cannot read is omitted entirely, along
						// with all its connectors.
						if (!sandboxReadAllowed) {
							continue;
						}
						LibraryInstance instance = new LibraryInstance();
						instances.put(instancesNode.getName(), instance);
						instance.setContactEmail(getStringProperty(instancesNode, CONTACT_EMAIL_PROPERTY));
						instance.setContactName(instancesNode.getProperty(CONTACT_NAME_PROPERTY).getString());
						instance.setDescription(getStringProperty(instancesNode, DESCRIPTION_PROPERTY));
						instance.setIcon(getStringProperty(instancesNode, ICON_PROPERTY));
						instance.setLabel(instancesNode.getProperty(LABEL_PROPERTY).getString());
						instance.setSandboxCode(sandboxCode);
						
						// read source connectors
						Map<String, SourceConnector> sourceConnectors = new LinkedHashMap<>();
						instance.setSourceConnectors(sourceConnectors);
						for (Node sourceConnectorsNode : iterateChildren(instancesNode.getNode(SOURCE_CONNECTORS_NODE))) {
							// A connector is listed when the user has any of its execute groups
							// or, failing that, any of its read groups. canExecute also needs
							// execute permission on the sandbox: a user in an execute group with
							// only sandbox read permission sees the connector with canExecute
							// false.
							boolean connectorReadAllowed = false;
							boolean connectorExecuteAllowed = SecurityService.hasAnyGroupCode(user, toStringList(sourceConnectorsNode.getProperty(EXECUTE_GROUPS_PROPERTY).getValues()));
							if (!connectorExecuteAllowed) {
								connectorReadAllowed = SecurityService.hasAnyGroupCode(user, toStringList(sourceConnectorsNode.getProperty(READ_GROUPS_PROPERTY).getValues()));
								if (!connectorReadAllowed) {
									continue;
								}
							}
							SourceConnector connector = new SourceConnector();
							readConnector(sourceConnectorsNode, connector);
							connector.setCanExecute(sandboxExecuteAllowed && connectorExecuteAllowed);
							sourceConnectors.put(sourceConnectorsNode.getName(), connector);
						}
						
						// read target connectors
						Map<String, TargetConnector> targetConnectors = new LinkedHashMap<>();
						instance.setTargetConnectors(targetConnectors);
						// Same visibility and execute rules as the source connectors above.
						for (Node targetConnectorsNode : iterateChildren(instancesNode.getNode(TARGET_CONNECTORS_NODE))) {
							boolean connectorReadAllowed = false;
							boolean connectorExecuteAllowed = SecurityService.hasAnyGroupCode(user, toStringList(targetConnectorsNode.getProperty(EXECUTE_GROUPS_PROPERTY).getValues()));
							if (!connectorExecuteAllowed) {
								connectorReadAllowed = SecurityService.hasAnyGroupCode(user, toStringList(targetConnectorsNode.getProperty(READ_GROUPS_PROPERTY).getValues()));
								if (!connectorReadAllowed) {
									continue;
								}
							}
							TargetConnector connector = new TargetConnector();
							readConnector(targetConnectorsNode, connector);
							connector.setCanExecute(sandboxExecuteAllowed && connectorExecuteAllowed);
							targetConnectors.put(targetConnectorsNode.getName(), connector);
						}
					}
				}
			}
			// Map keys keep the repository's child order because every map here is a
			// LinkedHashMap.
			return catalogContent;
		} catch (RepositoryException e) {
			LOGGER.error("Failed to read data catalog content", e);
			return null;
		} finally {
			if (session != null) {
				session.logout();
			}
		}
	}

	/**
	 * Copies a connector node into the API model. Description, file path and name are read with
	 * getProperty, which throws when the property is absent; icon is optional. The target-only
	 * nullable flag is chosen by the runtime type of connector.
	 */
	private void readConnector(Node connectorNode, Connector connector) throws RepositoryException {
		connector.setDescription(connectorNode.getProperty(DESCRIPTION_PROPERTY).getString());
		connector.setFilePath(connectorNode.getProperty(FILE_PATH_PROPERTY).getString());
		connector.setIcon(getStringProperty(connectorNode, ICON_PROPERTY));
		connector.setName(connectorNode.getProperty(NAME_PROPERTY).getString());
		
		// read connector parameters
		List<ConnectorParameter> parameters = new ArrayList<>();
		connector.setParameters(parameters);
		// Parameters are listed in the repository's child order, which keeps the order
		// writeConnectorNode added them in.
		for (Node parameterNode : iterateChildren(connectorNode.getNode(PARAMETERS_NODE))) {
			ConnectorParameter parameter = new ConnectorParameter();
			parameters.add(parameter);

			parameter.setName(parameterNode.getName());
			parameter.setValue(getStringProperty(parameterNode, VALUE_PROPERTY));
			parameter.setRequired(parameterNode.getProperty(REQUIRED_PROPERTY).getBoolean());
			parameter.setSecure(parameterNode.getProperty(SECURE_PROPERTY).getBoolean());
			parameter.setDefaultHint(getStringProperty(parameterNode, DEFAULT_HINT_PROPERTY));
			parameter.setDescription(getStringProperty(parameterNode, DESCRIPTION_PROPERTY));
			parameter.setLabel(getStringProperty(parameterNode, LABEL_PROPERTY));
			
			Node typeNode = parameterNode.getNode(TYPE_PROPERTY);
			ConnectorParameterType type = new ConnectorParameterType();
			parameter.setType(type);
			// The stored type name must be a value of the generated NameEnum.
			type.setName(ConnectorParameterType.NameEnum.fromValue(typeNode.getProperty(NAME_PROPERTY).getString()));
			for (Property property : iterateProperties(typeNode)) {
				// Every node carries system properties such as jcr:primaryType, and name already
				// holds the type name, so neither belongs among the additional type properties.
				if (property.getName().startsWith("jcr:") || property.getName().equals(NAME_PROPERTY)) {
					continue;
				}
				type.putAdditionalProperty(property.getName(), property.getValue().getString());
			}
		}

		if (connectorNode.hasNode(FIELDS_NODE)) {
			List<ConnectorField> fields = new ArrayList<>();
			connector.setFields(fields);
			for (Node fieldNode : iterateChildren(connectorNode.getNode(FIELDS_NODE))) {
				ConnectorField field = new ConnectorField();
				fields.add(field);
				
				field.setName(fieldNode.getName());
				// The stored data type name must match a value of the generated TypeEnum.
				field.setType(ConnectorField.TypeEnum.fromValue(fieldNode.getProperty(TYPE_PROPERTY).getString()));
				field.setDescription(getStringProperty(fieldNode, DESCRIPTION_PROPERTY));
				field.setLabel(getStringProperty(fieldNode, LABEL_PROPERTY));
				// Only target connectors expose nullability, so source fields leave it unset.
				if (connector instanceof TargetConnector) {
					field.setNullable(fieldNode.getProperty(NULLABLE_PROPERTY).getBoolean());
				}
			}
		}
	}
	
	/**
	 * One worker thread with an unbounded queue runs rebuilds one after another, so two rebuilds
	 * never overlap; the thread is a daemon, so it does not keep the JVM alive.
	 */
	private static ThreadPoolExecutor createUpdateExecutor() {
		return new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), new ThreadFactory() {
			
			@Override
			public Thread newThread(Runnable runnable) {
				Thread thread = new Thread(runnable, "data-catalog-updater");
				thread.setDaemon(true);
				return thread;
			}
		});
	}
	
	/**
	 * Executor handed to Oak for its background tasks; its daemon threads are named with a counter
	 * starting at 1.
	 */
	private static ScheduledExecutorService createScheduledExecutor() {
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {

            private final AtomicInteger threadCounter = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, nextThreadName());
                thread.setDaemon(true);
                return thread;
            }

            private String nextThreadName() {
                return "oak-clover-scheduled-executor-" + threadCounter.incrementAndGet();
            }
        });
		executor.setKeepAliveTime(1, TimeUnit.MINUTES);
		executor.setMaximumPoolSize(16);
		return executor;
	}
	
	@Resource
	public void setLibraryManager(LibraryManager libraryManager) {
		this.libraryManager = libraryManager;
	}
	
	@Resource
	public void setLocalSandboxManager(SandboxManager localSandboxManager) {
		this.localSandboxManager = localSandboxManager;
	}
	
	@Resource
	public void setSecurity(SecurityService security) {
		this.security = security;
	}
}
