/*
 * Builds outline entries for the connection elements of a DOM document by running the inherited
 * buildOutline with the "Connection" type and supplying the connection-specific hooks it calls
 * back into. Plugin properties come from the registered connection descriptors, and an element's
 * display name is read from whichever attribute is flagged as a config path. For JDBC connections
 * only, the property list is first narrowed to the JNDI or the direct-driver settings, and then
 * isolation and holdability codes are rewritten as constant names.
 */
package com.tordarel.server.connection;

import com.tordarel.server.api.inspector.generated.v1.model.OutlineElement;
import com.tordarel.server.api.inspector.generated.v1.model.OutlineProperty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetel.data.IPluginProperty;
import org.jetel.database.ConnectionDescription;
import org.jetel.graph.runtime.GraphRuntimeContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ConnectionOutline extends OutlineBuilder {

	private static final String CONNECTION_TYPE = "Connection";
	private static final String JDBC_TYPE = "JDBC";
	private static final String JNDI_NAME_PROPERTY = "jndiName";
	private static final String TRANSACTION_ISOLATION_PROPERTY = "transactionIsolation";
	private static final String HOLDABILITY_PROPERTY = "holdability";

	/**
	 * The constructor is private, so outlines are only produced through this factory, which fixes
	 * the element type to CONNECTION_TYPE.
	 */
	public static List<OutlineElement> createOutline(Document doc, GraphRuntimeContext runtimeContext, Properties properties)
			throws IOException {
		return new ConnectionOutline(doc, runtimeContext, properties).buildOutline(CONNECTION_TYPE);
	}

	private ConnectionOutline(Document doc, GraphRuntimeContext runtimeContext, Properties properties) {
		super(doc, runtimeContext, properties);
	}

	@Override
	protected List<IPluginProperty> getPluginProperties(String connectionType) {
		// An unregistered connection type yields null rather than an empty list, so callers must
		// check the result, as getElementName does.
		final ConnectionDescription connDescr = DescriptorRegistry.getConnectionDescriptors().get(connectionType);
		if (connDescr != null) {
			// The identity map only widens the element type to IPluginProperty so the collected
			// list matches the return type.
			return connDescr.getAttributes().stream().<IPluginProperty>map(p -> p).collect(Collectors.toList());
		}
		return null;
	}

	@Override
	protected String getElementName(Element element) {
		List<IPluginProperty> properties = getPluginProperties(element.getAttribute("type"));
		if (properties != null) {
			// If several properties are flagged as config paths, any one of them may be chosen.
			IPluginProperty nameAttribute = properties.stream()
					// the element name is taken from the config path property
					.filter(property -> property.isConfigPath())
					.findAny().orElse(null);
			if (nameAttribute != null) {
				return element.getAttribute(nameAttribute.getName());
			}
		}
		// Returned both for an unknown connection type and for a type with no config-path
		// property.
		return "";
	}

	/**
	 * Filters out those properties which are related to not used properties.
	 * In case of JDBC connections with a blank JNDI name properties from ConnectionPropertyGroup.JNDI are filtered out,
	 * otherwise properties from ConnectionPropertyGroup.JDBC are filtered out.
	 * Values of enum properties are changed from numbers to constants.
	 */
	@Override
	protected List<OutlineProperty> filterProperties(List<OutlineProperty> properties, String connectionType) {
		if (JDBC_TYPE.equals(connectionType)) {
			return mapEnumValues(removeUnusedProperties(properties));
		}
		return properties;
	}
	
	private List<OutlineProperty> removeUnusedProperties(List<OutlineProperty> properties) {
		OutlineProperty jndiProperty = properties.stream().filter(prop -> JNDI_NAME_PROPERTY.equals(prop.getName())).findAny().orElse(null);
		
		List<String> propertyNamesToFilter;
		// A null, empty or whitespace-only jndiName counts as blank, so only jndiName itself is
		// dropped; any other value drops driverLibrary, dbURL, dbDriver, database, password and
		// user instead.
		if (StringUtils.isBlank(jndiProperty.getValue())) {
			propertyNamesToFilter = ConnectionPropertyGroup.JNDI.getPropertyNames();
		} else {
			propertyNamesToFilter = ConnectionPropertyGroup.JDBC.getPropertyNames();
		}
		
		// Collects into a new list, leaving the caller's list unchanged.
		return properties.stream().filter(prop -> !propertyNamesToFilter.contains(prop.getName())).collect(Collectors.toList());
	}

	private List<OutlineProperty> mapEnumValues(List<OutlineProperty> properties) {
		// The property objects are mutated in place, so the returned list is the same one that was
		// passed in.
		properties.stream().forEach(prop -> {
			if (prop.getName().equals(TRANSACTION_ISOLATION_PROPERTY)) {
				TransactionIsolationMapper.mapToConstant(prop);
			} else if (prop.getName().equals(HOLDABILITY_PROPERTY)) {
				HoldabilityMapper.mapToConstant(prop);
			}
		});
		return properties;
	}
	
	private static enum ConnectionPropertyGroup {
		JNDI(JNDI_NAME_PROPERTY),
		JDBC("driverLibrary", "dbURL", "dbDriver", "database", "password", "user");

		/**
		 * Filled once from the constructor's varargs; the getter hands out this live list.
		 */
		private final List<String> propertyNames = new ArrayList<String>();
		
		private ConnectionPropertyGroup(String ... propertyNames) {
			this.propertyNames.addAll(Arrays.asList(propertyNames));
		}
		
		public List<String> getPropertyNames() {
			return propertyNames;
		}
	}
	
	private static enum TransactionIsolationMapper {
		TRANSACTION_NONE("0", "TRANSACTION_NONE"),
		READ_UNCOMMITTED("1", "READ_UNCOMMITTED"),
		READ_COMMITTED("2", "READ_COMMITTED"),
		REPEATABLE_READ("4", "REPEATABLE_READ"),
		SERIALIZABLE("8", "SERIALIZABLE");
		
		private final String code;
		private final String name;
		
		private TransactionIsolationMapper(String code, String name) {
			this.code = code;
			this.name = name;
		}
		
		/**
		 * Matches the value by exact string comparison, for example "4" becomes "REPEATABLE_READ";
		 * a value matching no code, such as "3" or an already-mapped name, is left unchanged.
		 */
		public static void mapToConstant(OutlineProperty property) {
			for (TransactionIsolationMapper mapper : TransactionIsolationMapper.values()) {
				if (mapper.code.equals(property.getValue())) {
					property.setValue(mapper.name);
				}
			}
		}
	}
	
	private static enum HoldabilityMapper {
		HOLD_CURSORS("1", "HOLD_CURSORS"),
		CLOSE_CURSORS("2", "CLOSE_CURSORS");

		private final String code;
		private final String name;
		
		private HoldabilityMapper(String code, String name) {
			this.code = code;
			this.name = name;
		}
		
		/**
		 * Works the same way as the isolation mapper, so "2" becomes "CLOSE_CURSORS" and any other
		 * value stays as it is.
		 */
		public static void mapToConstant(OutlineProperty property) {
			for (HoldabilityMapper mapper : HoldabilityMapper.values()) {
				if (mapper.code.equals(property.getValue())) {
					property.setValue(mapper.name);
				}
			}
		}
	}
	
}
