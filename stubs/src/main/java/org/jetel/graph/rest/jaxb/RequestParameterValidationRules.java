// Stand-in for the ETL engine's validation rules of a request parameter (<ValidationRules><Rule type="minValue" value="1"/></ValidationRules>).
package org.jetel.graph.rest.jaxb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.namespace.QName;

@XmlAccessorType(XmlAccessType.FIELD)
public class RequestParameterValidationRules implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum RuleType {
		MIN_VALUE("minValue"), MAX_VALUE("maxValue"), MIN_LENGTH("minLength"), MAX_LENGTH("maxLength"), PATTERN("pattern"),
		DECIMAL_LENGTH("decimalLength");

		private final String name;

		RuleType(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class ValidationRule implements Serializable {
		private static final long serialVersionUID = 1L;

		@XmlAttribute(name = "type")
		private String type;
		@XmlAnyAttribute
		private Map<QName, String> attributes = new LinkedHashMap<>();

		public String getType() {
			return type;
		}

		/** The rule's settings (all attributes except its type), by attribute name. */
		public Map<QName, String> getAttributes() {
			return attributes;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof ValidationRule && Objects.equals(type, ((ValidationRule) o).type)
					&& Objects.equals(attributes, ((ValidationRule) o).attributes);
		}

		@Override
		public int hashCode() {
			return Objects.hash(type, attributes);
		}
	}

	@XmlElement(name = "Rule")
	private List<ValidationRule> rules = new ArrayList<>();

	public List<ValidationRule> getRules() {
		return rules;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof RequestParameterValidationRules && Objects.equals(rules, ((RequestParameterValidationRules) o).rules);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(rules);
	}
}
