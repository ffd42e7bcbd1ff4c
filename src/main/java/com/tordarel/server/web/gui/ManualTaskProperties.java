/*
 * Holds the editable name/value rows of a JSF properties table, a pending new row the user types
 * into, and a sorted set of offered property names the user can pick from. Templates built from
 * JobParameters fill in label, description, required, public, secure and default value by name
 * when a row is added through addProperty(), setPropertiesFromMap or onNewPropertyNameChanged.
 * When showUsedProperties is false, names placed in the table leave the available offer and come
 * back when their row is removed. Adds, removals and name or value edits of rows already in the
 * list are forwarded to PropertyListeners, whose exceptions are logged and swallowed. Export
 * methods such as getProperties and getPropertiesMap include the pending row once it is complete.
 */
package com.tordarel.server.web.gui;

import com.tordarel.commons.Comparators;
import com.tordarel.server.facade.api.ServerFacadeInternal;
import com.tordarel.server.facade.api.exceptions.OperationSecurityException;
import com.tordarel.server.persistent.JobParameter;
import com.tordarel.server.worker.commons.facade.api.Response;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeMap;

import javax.faces.model.SelectItem;

import org.apache.log4j.Logger;
import org.jetel.util.crypto.SecureParametersUtils;
import org.jetel.util.string.StringUtils;
import org.jetel.util.string.UnicodeBlanks;
import org.primefaces.event.CellEditEvent;

/**
 * The listener list and the template map hold values whose types are not declared Serializable,
 * which this suppression covers.
 */
@SuppressFBWarnings("SE_BAD_FIELD")
public class ManualTaskProperties implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = Logger.getLogger(ManualTaskProperties.class);

	/**
	 * Starts as an immutable empty map, so template lookups return null and are skipped until
	 * initializePropertyTemplates replaces it.
	 */
	private Map<String, Property> propertyTemplates = Collections.emptyMap();
	
	/**
	 * When true, offered names stay in the available offer even if a row with that name is already
	 * in the table.
	 */
	private boolean showUsedProperties;
	
	private boolean allowAddOperation = true;
	
	private boolean allowRemoveOperation = true;
	
	/**
	 * Both offer maps are TreeMaps, so getOfferedProperties lists names in alphabetical order.
	 */
	private Map<String, String> offeredProperties = new TreeMap<String, String>(); // all names and values of offered properties
	
	private Map<String, String> availableOfferedProperties = new TreeMap<String, String>(); // names of offered properties which are unused
	
	/**
	 * Table rows; addProperty() inserts at index 0, while loadProperty, addProperty(Property) and
	 * setPropertiesFromMap append.
	 */
	private List<Property> properties = new ArrayList<Property>();
	
	/**
	 * The pending row is not a member of properties, so its setters fire no listener events until
	 * addProperty() moves it into the list.
	 */
	private Property newProperty = new Property();
	
	/**
	 * Created lazily by addPropertyListener; every fire method checks for null first.
	 */
	private List<PropertyListener> listeners;
	
	public interface PropertyListener {
		
		public void propertyAdded(Property property);
		
		public void propertyRemoved(Property property);
		
		public void propertyNameChanged(Property property, String oldName);
		
		public void propertyValueChanged(Property property, String oldValue);
		
	}
	
	/**
	 * Property is a non-static inner class: its setters call back into the enclosing instance, and
	 * serializing a Property also serializes that instance.
	 */
	@SuppressFBWarnings("SE_INNER_CLASS")
	public class Property implements Serializable, Comparable<Property> {

		private static final long serialVersionUID = 1L;

		/**
		 * Text fields start as empty strings rather than null, so a fresh pending row has a blank
		 * name and value.
		 */
		private String name = "";
		private String value = "";
		private String defaultValue = "";
		private String label;
		private String removableMsgKey;
		private String description;
		private boolean removable = true;
		private boolean required;
		private boolean publicParam;
		private boolean secure;

		public Property() {
			super();
		}

		public Property(String name, String value) {
			super();
			this.name = name;
			this.value = value;
		}
		
		public String getName() {
			return name;
		}
		
		/**
		 * Fires only on a real change, compared null-safely; the enclosing instance then notifies
		 * only if this row is in the list.
		 */
		public void setName(String name) {
			String oldName = this.name;
			this.name = name;
			if (!Objects.equals(oldName, name)) {
				propertyNameChanged(this, oldName);
			}
		}
		
		public String getValue() {
			return value;
		}
		
		public void setValue(String value) {
			String oldValue = this.value;
			this.value = value;
			if (!Objects.equals(oldValue, value)) {
				propertyValueChanged(this, oldValue);
			}
		}
		
		/**
		 * Secure values are hidden from the page by returning null.
		 */
		public String getDisplayValue() {
			return (!isSecure()) ? value : null;
		}

		/**
		 * For a secure row an empty submission keeps the stored secret, since the page showed a
		 * blank field. The field is written directly, bypassing setValue, so no value-changed
		 * event fires.
		 */
		public void setDisplayValue(String displayValue) {
			if (!isSecure() || !StringUtils.isEmpty(displayValue)) {
				value = displayValue;
			}
		}

		public String getDefaultValue() {
			return defaultValue;
		}

		public void setDefaultValue(String defaultValue) {
			this.defaultValue = defaultValue;
		}

		public void setRemovable(boolean removable) {
			this.removable = removable;
		}
		
		public boolean isRemovable() {
			return removable;
		}

		/** Sets the message key that should be displayed in tooltip when trying to remove this property.
		 * 
		 * @param msgKey
		 */
		public void setRemovableMsgKey(String msgKey) {
			removableMsgKey = msgKey;
		}
		
		/**
		 * @return String - message key to be displayed as a tooltip
		 */
		public String getRemovableMsgKey() {
			return removableMsgKey;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public String getLabel() {
			return label;
		}

		public void setLabel(String label) {
			this.label = label;
		}

		public boolean isRequired() {
			return required;
		}

		public void setRequired(boolean required) {
			this.required = required;
		}

		public boolean isPublicParam() {
			return publicParam;
		}

		public void setPublicParam(boolean publicParam) {
			this.publicParam = publicParam;
		}

		public boolean isSecure() {
			return secure;
		}

		public void setSecure(boolean secure) {
			this.secure = secure;
		}

		/**
		 * Orders by name alone, so two rows with the same name compare as 0 even when equals is
		 * false.
		 */
		@Override
		public int compareTo(Property o) {
			return Comparators.nullSafeCompare(name, o.getName());
		}

		/**
		 * Covers the same fields as equals; secure is in neither, so rows differing only in that
		 * flag are equal.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((defaultValue == null) ? 0 : defaultValue.hashCode());
			result = prime * result + ((description == null) ? 0 : description.hashCode());
			result = prime * result + ((label == null) ? 0 : label.hashCode());
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			result = prime * result + (publicParam ? 1231 : 1237);
			result = prime * result + (removable ? 1231 : 1237);
			result = prime * result + ((removableMsgKey == null) ? 0 : removableMsgKey.hashCode());
			result = prime * result + (required ? 1231 : 1237);
			result = prime * result + ((value == null) ? 0 : value.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			Property other = (Property) obj;
			if (defaultValue == null) {
				if (other.defaultValue != null) {
					return false;
				}
			} else if (!defaultValue.equals(other.defaultValue)) {
				return false;
			}
			if (description == null) {
				if (other.description != null) {
					return false;
				}
			} else if (!description.equals(other.description)) {
				return false;
			}
			if (label == null) {
				if (other.label != null) {
					return false;
				}
			} else if (!label.equals(other.label)) {
				return false;
			}
			if (name == null) {
				if (other.name != null) {
					return false;
				}
			} else if (!name.equals(other.name)) {
				return false;
			}
			if (publicParam != other.publicParam) {
				return false;
			}
			if (removable != other.removable) {
				return false;
			}
			if (removableMsgKey == null) {
				if (other.removableMsgKey != null) {
					return false;
				}
			} else if (!removableMsgKey.equals(other.removableMsgKey)) {
				return false;
			}
			if (required != other.required) {
				return false;
			}
			if (value == null) {
				if (other.value != null) {
					return false;
				}
			} else if (!value.equals(other.value)) {
				return false;
			}
			return true;
		}

		@Override
		public String toString() {
			return "Property [name: " + name + ", value: " + value + "]";
		}

	}
	
	/**
	 * Needed by outside callers because an inner Property requires an enclosing
	 * ManualTaskProperties instance.
	 */
	public Property newProperty(String name, String value) {
		return new Property(name, value);
	}

	/**
	 * Writes fields directly so no events fire; the parameter's value becomes both the current and
	 * the default value.
	 */
	public Property newProperty(JobParameter graphParameter) {
		Property prop = new Property();
		prop.description = graphParameter.getDescription();
		prop.label = graphParameter.getLabel();
		prop.name = graphParameter.getName();
		prop.value = graphParameter.getValue();
		prop.publicParam = graphParameter.isPublicParam();
		prop.required = graphParameter.isRequired();
		prop.defaultValue = graphParameter.getValue();
		prop.secure = graphParameter.isSecure();
		return prop;
	}

	public boolean isEmpty() {
		return properties.isEmpty();
	}

	/**
	 * Copies the rows first, so removal events are fired after the list is already empty. Offered
	 * maps and the pending row are reset too. Returning null keeps JSF on the same view.
	 */
	public String clear() {
		List<Property> props = new ArrayList<Property>(properties);
		properties.clear();
		for (Property p : props) {
			firePropertyRemoved(p);
		}
		newProperty = new Property();
		offeredProperties.clear();
		availableOfferedProperties.clear();
		return null;
	}

	/**
	 * Does nothing when the pending row is incomplete; otherwise it takes template data, goes to
	 * the top of the table, fires an added event and is replaced by a fresh pending row.
	 */
	public String addProperty() {
		if (isNewPropertyComplete()) {
			if (!showUsedProperties && availableOfferedProperties.containsKey(newProperty.getName())) {
				availableOfferedProperties.remove(newProperty.getName());
			}
			fillPropertyFromTemplate(newProperty);
			properties.add(0, newProperty);
			firePropertyAdded(newProperty);
			newProperty = new Property();
		}
		return null;
	}

	/**
	 * Looks up the template by name and copies its metadata; the row's own value is kept and the
	 * template's value becomes the default. None of these setters fire events.
	 */
	public void fillPropertyFromTemplate(Property newProperty) {
		if (newProperty.getName() != null) {
			if (getPropertyTemplates().get(newProperty.getName()) != null) {
				Property template = getPropertyTemplates().get(newProperty.getName());
				newProperty.setDescription(template.getDescription());
				newProperty.setLabel(template.getLabel());
				newProperty.setRequired(template.isRequired());
				newProperty.setPublicParam(template.isPublicParam());
				newProperty.setDefaultValue(template.getValue());
				newProperty.setSecure(template.isSecure());
			}
		}
	}

	/**
	 * Adds without template data or events; the loaded value doubles as default, so
	 * changePropertyValueToDefault restores it.
	 */
	public void loadProperty(String name, String value) {
		Property p = new Property(name, value);
		p.setDefaultValue(value);
		this.properties.add(p);
	}

	/**
	 * Unlike addProperty(), this appends at the end and applies no template.
	 */
	public void addProperty(Property property) {
		if (property == null) {
			throw new IllegalArgumentException("property is null");
		}
		this.properties.add(property);
		firePropertyAdded(property);
	}

	/**
	 * A row outside the list throws IndexOutOfBoundsException; because the row is in the list,
	 * setValue fires a value-changed event.
	 */
	public String changePropertyValueToDefault(int row) {
		Property p = this.properties.get(row);
		if (p != null) {
			p.setValue(p.getDefaultValue());
		}
		return null;
	}

	/**
	 * The pending row is not in the list, so resetting it fires no event.
	 */
	public String changeNewPropertyValueToDefault() {
		if (this.newProperty != null) {
			this.newProperty.setValue(this.newProperty.getDefaultValue());
		}
		return null;
	}

	/**
	 * Encrypts all secured parameters in the current component.
	 * 
	 * The returned response contains at most one error message (if the response is not {@link Response#isOk ok}).
	 * @param serverFacade 
	 * 
	 * @return full response info
	 * @throws OperationSecurityException 
	 */
	public Response<Void> enryptSecureProperties(ServerFacadeInternal serverFacade, final String sandboxCode) throws OperationSecurityException {
		// Starts as an ok response and walks getPropertiesList, so a complete pending row is
		// encrypted too. Only secure, non-empty values not already in encrypted form go to the
		// server. The first failure is recorded; later ones are dropped because responseInfo is no
		// longer ok.
		Response<Void> responseInfo = new Response<Void>();
		for (Property property : getPropertiesList()) {
			// check if the property is secured:
			String value = property.getValue();
			boolean isEncrypted = SecureParametersUtils.isEncryptedText(value);
			if (property.isSecure() && !value.isEmpty() && !isEncrypted) {
				Response<String> resp = serverFacade.encryptText(sandboxCode, value);
				// save encrypted value:
				if (resp.isOk()) {
					property.setValue(resp.getBean());
				} else {
					// save only the first error message:
					if (responseInfo.isOk()) {
						responseInfo.addMessages(resp);
					}
				}
			}
		}
		return responseInfo;
	}
	
	/**
	 * Before removal, the row's name returns to the available offer with its offered value, not
	 * the row's value. An invalid row index throws.
	 */
	public String removeProperty(int row) {
		if (!showUsedProperties) {
			Property p = this.properties.get(row);
			if (offeredProperties.containsKey(p.getName())) {
				availableOfferedProperties.put(p.getName(), offeredProperties.get(p.getName()));
			}
		}
		Property p = this.properties.remove(row);
		if (p != null) {
			firePropertyRemoved(p);
		}
		return null;
	}

	/**
	 * Complete means a non-blank name, and a non-blank value when the name's template is required;
	 * e.g. name "A" with a required template and value " " is incomplete.
	 */
	protected boolean isNewPropertyComplete() {
		if (UnicodeBlanks.isBlank(newProperty.getName())) {
			return false;
		}
		if (UnicodeBlanks.isBlank(newProperty.getValue()) && isRequiredTemplate(newProperty.getName())) {
			return false;
		}
		return true;
	}

	// get a list of props to be displayed in an HTML table
	public List<Property> getTableProperties() {
		return properties;
	}

	/**
	 * Sorts in place by name using Property.compareTo.
	 */
	public void sortProperties() {
		Collections.sort(properties);
	}

	/**
	 * A later row with a repeated name overwrites the earlier one; Properties rejects a null name
	 * or value with a NullPointerException.
	 */
	public Properties getProperties() {
		Properties props = new Properties();
		for (Property p : getPropertiesList()) {
			props.setProperty(p.getName(), p.getValue());
		}
		return props;
	}

	/**
	 * Returns a new list of properties.
	 * If the new property is complete, then it will be included to result list as last item.
	 */
	public List<Property> getPropertiesList() {
		// A copy, so callers cannot change the table; the pending row is appended last when
		// complete.
		List<Property> list = new ArrayList<Property>(properties);
		if (isNewPropertyComplete()) {
			list.add(newProperty);
		}
		return list;
	}

	/**
	 * A LinkedHashMap keeps row order; a repeated name keeps its first position but takes the last
	 * value.
	 */
	public Map<String, String> getPropertiesMap() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (Property p : getPropertiesList()) {
			map.put(p.getName(), p.getValue());
		}
		return map;
	}

	/**
	 * Writes one "name=value" line per entry, a null value giving "name="; e.g. a=1, b=null yields
	 * "a=1\nb=\n". An empty map yields null, not "".
	 */
	public String getPropertiesAsString() {
		Map<String, String> map = getPropertiesMap();
		if (!map.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> entry : map.entrySet()) {
				sb.append(entry.getKey()).append('=');
				if (entry.getValue() != null)
					sb.append(entry.getValue());
				sb.append('\n');
			}
			return sb.toString();
		} else {
			return null;
		}
	}
	
	/**
	 * clear() fires removal events and empties the offered maps, so setOfferedProperties must be
	 * called afterwards. Entries with a null key or value are skipped; new rows fire no events.
	 */
	public void setPropertiesFromMap(Map<String, String> properties) {
		clear();
		
		for (Map.Entry<String, String> entry : properties.entrySet()) {
			if (entry.getKey() != null && entry.getValue() != null) {
				Property prop = new Property(entry.getKey(), entry.getValue());
				fillPropertyFromTemplate(prop);
				this.properties.add(prop);
			}
		}
	}

	public Property getNewProperty() {
		return newProperty;
	}

	public void setNewProperty(Property newProperty) {
		this.newProperty = newProperty;
	}
	
	public void setShowUsedProperties(boolean showUsedProperties) {
		this.showUsedProperties = showUsedProperties;
	}
	
	public boolean getShowUsedProperties() {
		return showUsedProperties;
	}

	public boolean isAllowAddOperation() {
		return allowAddOperation;
	}

	public void setAllowAddOperation(boolean allowAddOperation) {
		this.allowAddOperation = allowAddOperation;
	}

	public boolean isAllowRemoveOperation() {
		return allowRemoveOperation;
	}

	public void setAllowRemoveOperation(boolean allowRemoveOperation) {
		this.allowRemoveOperation = allowRemoveOperation;
	}
	
	/**
	 * Replaces all templates; for duplicate parameter names the last one wins.
	 */
	public void initializePropertyTemplates(List<JobParameter> jobParameters) {
		propertyTemplates = new HashMap<>(jobParameters.size());
		
		for (JobParameter jp : jobParameters) {
			propertyTemplates.put(jp.getName(), newProperty(jp));
		}
	}

	private Map<String, Property> getPropertyTemplates() {
		return propertyTemplates;
	}

	/**
	 * Merges into the existing maps rather than replacing them. Used names are taken from the
	 * current rows and complete pending row, so calling this before rows are loaded leaves every
	 * name available.
	 */
	public void setOfferedProperties(Map<String, String> offeredProperties) {
		Map<String, String> used = getPropertiesMap();
		for (Map.Entry<String, String> entry : offeredProperties.entrySet()) {
			this.offeredProperties.put(entry.getKey(), entry.getValue());
			if (showUsedProperties || !used.containsKey(entry.getKey())) {
				this.availableOfferedProperties.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Rebuilds the available offer from scratch after a cell edit; rows that are not removable do
	 * not hide their names. The event itself is not read.
	 */
	public void onPropertyChanged(CellEditEvent<?> event) {
		if (!showUsedProperties) {
			availableOfferedProperties.clear();
			availableOfferedProperties.putAll(offeredProperties);
			List<Property> usedProperties = getTableProperties();
			for (Property property : usedProperties) {
				if(!property.isRemovable()) {
					continue;
				}
				if (availableOfferedProperties.containsKey(property.getName())) {
					availableOfferedProperties.remove(property.getName());
				}
			}
		}
	}

	/**
	 * One SelectItem per available name, in sorted order; offered values are not included.
	 */
	public List<SelectItem> getOfferedProperties() {
		List<SelectItem> offer = new ArrayList<SelectItem>(availableOfferedProperties.size());
		for (String name : availableOfferedProperties.keySet()) {
			offer.add(new SelectItem(name));
		}
		return offer;
	}

	/**
	 * An offered name pre-fills its offered value and template data. Any other name resets the
	 * pending row to a plain Property keeping only name and value, dropping template fields such
	 * as label, secure and default.
	 */
	public void onNewPropertyNameChanged() {
		if (!UnicodeBlanks.isBlank(newProperty.getName()) && offeredProperties.containsKey(newProperty.getName())) {
			newProperty.setValue(offeredProperties.get(newProperty.getName()));
			fillPropertyFromTemplate(newProperty);
		} else {
			setNewProperty(new Property(getNewProperty().getName(), getNewProperty().getValue()));
		}
	}

	/**
	 * Duplicate registrations, judged by equals, are ignored.
	 */
	public void addPropertyListener(PropertyListener listener) {
		if (listeners == null) {
			listeners = new ArrayList<PropertyListener>();
		}
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removePropertyListener(PropertyListener listener) {
		if (listeners != null) {
			listeners.remove(listener);
		}
	}

	/**
	 * A name without a template counts as not required.
	 */
	private boolean isRequiredTemplate(String propertyName) {
		Property template = propertyTemplates.get(propertyName);
		return template != null && template.isRequired();
	}

	/**
	 * Each listener runs in its own try block, so one failing listener does not stop the rest.
	 */
	private void firePropertyAdded(Property property) {
		if (listeners != null) {
			for (PropertyListener listener : listeners) {
				try {
					listener.propertyAdded(property);
				} catch (Exception e) {
					LOG.warn("Unhandled event listener exception", e);
				}
			}
		}
	}

	private void firePropertyRemoved(Property property) {
		if (listeners != null) {
			for (PropertyListener listener : listeners) {
				try {
					listener.propertyRemoved(property);
				} catch (Exception e) {
					LOG.warn("Unhandled event listener exception", e);
				}
			}
		}
	}
	
	private void firePropertyValueChanged(Property property, String oldValue) {
		if (listeners != null) {
			for (PropertyListener listener : listeners) {
				try {
					listener.propertyValueChanged(property, oldValue);
				} catch (Exception e) {
					LOG.warn("Unhandled event listener exception", e);
				}
			}
		}
	}
	
	/**
	 * Rows not in the list, such as the pending row, change silently.
	 */
	private void propertyValueChanged(Property p, String oldValue) {
		if (properties.contains(p)) {
			firePropertyValueChanged(p, oldValue);
		}
	}
	
	private void firePropertyNameChanged(Property property, String oldName) {
		if (listeners != null) {
			for (PropertyListener listener : listeners) {
				try {
					listener.propertyNameChanged(property, oldName);
				} catch (Exception e) {
					LOG.warn("Unhandled event listener exception", e);
				}
			}
		}
	}
	
	private void propertyNameChanged(Property p, String oldName) {
		if (properties.contains(p)) {
			firePropertyNameChanged(p, oldName);
		}
	}

}
