// Stand-in for the ETL engine's value options of an enumeration request parameter.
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
public class RequestParameterOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Option implements Serializable {
		private static final long serialVersionUID = 1L;

		@XmlAttribute(name = "value")
		private String value;
		@XmlAttribute(name = "label")
		private String label;

		public Option() {
		}

		public Option(String value, String label) {
			this.value = value;
			this.label = label;
		}

		public String getValue() {
			return value;
		}

		/** The label, or the value when there is no label. */
		public String getLabel() {
			return label == null || label.isEmpty() ? value : label;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Option && Objects.equals(value, ((Option) o).value) && Objects.equals(label, ((Option) o).label);
		}

		@Override
		public int hashCode() {
			return Objects.hash(value, label);
		}
	}

	@XmlAttribute(name = "allowCustomValues")
	private Boolean allowCustomValues;
	@XmlElement(name = "Option")
	private List<Option> options = new ArrayList<>();

	public boolean isAllowCustomValues() {
		return Boolean.TRUE.equals(allowCustomValues);
	}

	public void setAllowCustomValues(boolean allowCustomValues) {
		this.allowCustomValues = allowCustomValues;
	}

	public List<Option> getOptions() {
		return options;
	}

	RequestParameterOptions createCopy() {
		RequestParameterOptions copy = new RequestParameterOptions();
		copy.allowCustomValues = allowCustomValues;
		copy.options = new ArrayList<>(options);
		return copy;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof RequestParameterOptions && Objects.equals(allowCustomValues, ((RequestParameterOptions) o).allowCustomValues)
				&& Objects.equals(options, ((RequestParameterOptions) o).options);
	}

	@Override
	public int hashCode() {
		return Objects.hash(allowCustomValues, options);
	}
}
