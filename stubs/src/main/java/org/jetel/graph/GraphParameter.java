// Stand-in for the ETL engine's graph parameter: a named value of a job, with its description and type, as written in
// <GraphParameter name value label secure public required defaultHint> with optional
// <attr name="description|dynamicValue">, <SingleType name .../> and <ComponentReference .../>.
package org.jetel.graph;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.namespace.QName;

@XmlRootElement(name = "GraphParameter")
@XmlAccessorType(XmlAccessType.NONE)
public class GraphParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	/** An attribute written as a child element: <attr name="...">text</attr>. */
	@XmlAccessorType(XmlAccessType.NONE)
	public static class Attr implements Serializable {
		private static final long serialVersionUID = 1L;
		@XmlAttribute(name = "name")
		String name;
		@XmlValue
		String value;

		public Attr() {
		}

		Attr(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}

	/** The type of a parameter's value, with the settings of that type (e.g. enumeration values). */
	@XmlAccessorType(XmlAccessType.NONE)
	public static class SingleType implements Serializable {
		private static final long serialVersionUID = 1L;

		@XmlAttribute(name = "name")
		private String name;
		@XmlAnyAttribute
		private Map<QName, String> otherAttributes = new LinkedHashMap<>();

		public SingleType() {
		}

		public SingleType(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		/** The settings of the type, by name. */
		public Map<String, String> getParameters() {
			Map<String, String> result = new LinkedHashMap<>();
			for (Map.Entry<QName, String> e : otherAttributes.entrySet()) {
				result.put(e.getKey().getLocalPart(), e.getValue());
			}
			return result;
		}

		public void setParameter(String key, String value) {
			otherAttributes.put(new QName(key), value);
		}

		public TypeConfig getTypeConfig() {
			return new TypeConfig(getParameters());
		}
	}

	/** The settings of a parameter type as plain name/value pairs. */
	public static class TypeConfig implements Serializable {
		private static final long serialVersionUID = 1L;
		private final Map<String, String> simpleParameters;

		public TypeConfig(Map<String, String> simpleParameters) {
			this.simpleParameters = simpleParameters;
		}

		public Map<String, String> getSimpleParameters() {
			return simpleParameters;
		}
	}

	/** A parameter that takes its type from a property of a component. */
	@XmlAccessorType(XmlAccessType.NONE)
	public static class ComponentReference implements Serializable {
		private static final long serialVersionUID = 1L;
		@XmlAttribute(name = "referencedComponent")
		private String referencedComponent;
		@XmlAttribute(name = "referencedProperty")
		private String referencedProperty;

		public String getReferencedComponent() {
			return referencedComponent;
		}

		public String getReferencedProperty() {
			return referencedProperty;
		}
	}

	@XmlAttribute(name = "name")
	private String name;
	@XmlAttribute(name = "value")
	private String value;
	@XmlAttribute(name = "label")
	private String label;
	@XmlAttribute(name = "secure")
	private Boolean secure;
	@XmlAttribute(name = "public")
	private Boolean isPublic;
	@XmlAttribute(name = "required")
	private Boolean required;
	@XmlAttribute(name = "defaultHint")
	private String defaultHint;
	@XmlAttribute(name = "description")
	private String descriptionAttribute;
	@XmlElement(name = "attr")
	private List<Attr> attrs = new ArrayList<>();
	@XmlElement(name = "SingleType")
	private SingleType singleType;
	@XmlElement(name = "ComponentReference")
	private ComponentReference componentReference;
	@XmlTransient
	private GraphParameters parentGraphParameters;

	public GraphParameter() {
	}

	public GraphParameter(String name, String value) {
		this.name = name;
		this.value = value;
	}

	private String getAttr(String key) {
		for (Attr a : attrs) {
			if (key.equals(a.name)) {
				return a.value;
			}
		}
		return null;
	}

	private void setAttr(String key, String text) {
		attrs.removeIf(a -> key.equals(a.name));
		if (text != null) {
			attrs.add(new Attr(key, text));
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The value as written, with references to other parameters left unresolved. */
	public String getValueRaw() {
		return value;
	}

	/** The value with references to other parameters of the same set resolved. */
	public String getValue() {
		if (value != null && parentGraphParameters != null && value.contains("${")) {
			return parentGraphParameters.resolve(value, name);
		}
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabelOrName() {
		return label == null || label.isEmpty() ? name : label;
	}

	public String getDescription() {
		String description = getAttr("description");
		return description != null ? description : descriptionAttribute;
	}

	public void setDescription(String description) {
		descriptionAttribute = null;
		setAttr("description", description);
	}

	public boolean isSecure() {
		return Boolean.TRUE.equals(secure);
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	public boolean isPublic() {
		return Boolean.TRUE.equals(isPublic);
	}

	public void setPublic(boolean isPublic) {
		this.isPublic = isPublic;
	}

	public boolean isRequired() {
		return Boolean.TRUE.equals(required);
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public String getDefaultHint() {
		return defaultHint;
	}

	public void setDefaultHint(String defaultHint) {
		this.defaultHint = defaultHint;
	}

	/** A CTL expression computing the value at run time, or null. */
	public String getDynamicValue() {
		return getAttr("dynamicValue");
	}

	public void setDynamicValue(String dynamicValue) {
		setAttr("dynamicValue", dynamicValue);
	}

	public boolean hasDynamicValue() {
		String dynamicValue = getDynamicValue();
		return dynamicValue != null && !dynamicValue.trim().isEmpty();
	}

	public SingleType getSingleType() {
		return singleType;
	}

	public void setSingleType(SingleType singleType) {
		this.singleType = singleType;
	}

	/**
	 * The parameter's type; for a parameter referring to a component property, the type of the
	 * parameter the property is bound to, else a plain "string" type.
	 */
	public SingleType getSingleTypeRecursive() {
		if (singleType != null) {
			return singleType;
		}
		if (componentReference != null && parentGraphParameters != null && componentReference.getReferencedProperty() != null) {
			GraphParameter referenced = parentGraphParameters.getGraphParameter(componentReference.getReferencedProperty());
			if (referenced != null && referenced != this && referenced.getSingleType() != null) {
				return referenced.getSingleType();
			}
		}
		return new SingleType("string");
	}

	public ComponentReference getComponentReference() {
		return componentReference;
	}

	public void setComponentReference(ComponentReference componentReference) {
		this.componentReference = componentReference;
	}

	void setParentGraphParameters(GraphParameters parent) {
		this.parentGraphParameters = parent;
	}

	@Override
	public String toString() {
		return name + "=" + (isSecure() ? "*****" : value);
	}
}
