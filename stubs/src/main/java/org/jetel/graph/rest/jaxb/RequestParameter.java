// Stand-in for the ETL engine's request parameter of a data service endpoint.
package org.jetel.graph.rest.jaxb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class RequestParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum Location {
		query, path, formData, header, body
	}

	public enum Type {
		string, text_file, binary_file, bool, date, decimal, number, num_int, num_long, enumeration
	}

	@XmlAttribute(name = "id")
	private String id;
	@XmlAttribute(name = "name")
	private String name;
	@XmlAttribute(name = "label")
	private String label;
	@XmlAttribute(name = "location")
	private Location location;
	@XmlAttribute(name = "type")
	private Type type;
	@XmlAttribute(name = "required")
	private Boolean required;
	@XmlAttribute(name = "sensitive")
	private Boolean sensitive;
	@XmlAttribute(name = "multiLineValue")
	private Boolean multiLineValue;
	@XmlAttribute(name = "defaultValue")
	private String defaultValue;
	@XmlAttribute(name = "hint")
	private String hint;
	@XmlAttribute(name = "dynamicValues")
	private String dynamicValues;
	@XmlElement(name = "Description")
	private String description;
	@XmlElement(name = "Options")
	private RequestParameterOptions options;
	@XmlElement(name = "ValidationRules")
	private RequestParameterValidationRules validationRules;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLabel() {
		return label;
	}

	public Location getLocation() {
		return location == null ? Location.query : location;
	}

	/** The type; a parameter without a type is a string. */
	public Type getType() {
		return type == null ? Type.string : type;
	}

	public Boolean getRequired() {
		return required;
	}

	public boolean isRequired() {
		return Boolean.TRUE.equals(required);
	}

	public Boolean getSensitive() {
		return sensitive;
	}

	public boolean isSensitive() {
		return Boolean.TRUE.equals(sensitive);
	}

	public Boolean getMultiLineValue() {
		return multiLineValue;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getHint() {
		return hint;
	}

	public String getDynamicValues() {
		return dynamicValues;
	}

	public String getDescription() {
		return description;
	}

	public RequestParameterOptions getOptions() {
		return options;
	}

	public RequestParameterValidationRules getValidationRules() {
		return validationRules;
	}

	/** The validation rules; an empty list when there are none. */
	public List<RequestParameterValidationRules.ValidationRule> getValidationRulesListSafe() {
		return validationRules == null ? new ArrayList<>() : validationRules.getRules();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof RequestParameter)) {
			return false;
		}
		RequestParameter p = (RequestParameter) o;
		return Objects.equals(id, p.id) && Objects.equals(name, p.name) && Objects.equals(label, p.label) && location == p.location
				&& type == p.type && Objects.equals(required, p.required) && Objects.equals(sensitive, p.sensitive)
				&& Objects.equals(multiLineValue, p.multiLineValue) && Objects.equals(defaultValue, p.defaultValue)
				&& Objects.equals(hint, p.hint) && Objects.equals(dynamicValues, p.dynamicValues) && Objects.equals(description, p.description)
				&& Objects.equals(options, p.options) && Objects.equals(validationRules, p.validationRules);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, name, location, type);
	}
}
