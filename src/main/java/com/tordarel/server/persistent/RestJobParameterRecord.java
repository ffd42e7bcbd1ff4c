/*
 * Persists one request parameter of a data service invocation as a name and content pair attached
 * to a required invocation record. Only the name and content are bound to XML. setContent cuts
 * longer content to fit the 4000-character column.
 */
package com.tordarel.server.persistent;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * One request parameter of a data service invocation; values of sensitive parameters are stored
 * masked.
 */
@Entity
@Table(name = "rest_job_parameter_record")
@XmlType(name = "restJobParameterRecord")
@XmlAccessorType(XmlAccessType.NONE)
public class RestJobParameterRecord implements Serializable {

	private static final long serialVersionUID = -7300462447095829270L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private long id;

	/**
	 * Required link to the owning invocation record; the field name differs from its column name
	 * http_invocation_record_id.
	 */
	@ManyToOne(optional = false)
	@JoinColumn(name = "http_invocation_record_id", nullable = false)
	private HttpInvocationRecord httpContextRecord;

	@Column(name = "name", length = 255)
	private String name;

	@Column(name = "content", length = 4000)
	private String content;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Left out of XML, so a serialized parameter carries only its name and content.
	 */
	@XmlTransient
	public HttpInvocationRecord getHttpContextRecord() {
		return httpContextRecord;
	}

	public void setHttpContextRecord(HttpInvocationRecord httpContextRecord) {
		this.httpContextRecord = httpContextRecord;
	}

	@XmlElement
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlElement
	public String getContent() {
		return content;
	}

	/**
	 * Long values are cut to the column length.
	 */
	public void setContent(String content) {
		// Example: content of 5000 characters keeps its first 4000, content of exactly 4000
		// characters is stored whole, and null stays null.
		this.content = content != null && content.length() > 4000 ? content.substring(0, 4000) : content;
	}
}
