/*
 * Persists stored license text with the time it was last changed, in clover_licenses, one row per
 * license. The generated id is the only identity used by equals and hashCode.
 */
package com.tordarel.server.persistent;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.hibernate.annotations.Type;

/**
 * Clover license in persistent storage.
 */
@Entity
@Table(name = "clover_licenses")
public class CloverLicense implements Serializable {
	
	private static final long serialVersionUID = 742859041260959664L;

	@Id
	@GeneratedValue(strategy = javax.persistence.GenerationType.AUTO)
	private long id;

	/**
	 * Date when this license was last changed.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "update_time", nullable = false)
	private Date updateTime;
	
	/**
	 * Long text column, at most 32000 characters as declared, and may be null.
	 */
	@Column(name = "license_data", length = 32000, nullable = true)
	@Lob
	@org.hibernate.annotations.Type(type="org.hibernate.type.TextType")
	private String licenseData;	

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
	
	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	public String getLicenseData() {
		return licenseData;
	}

	public void setLicenseData(String licenseData) {
		this.licenseData = licenseData;
	}
	
	@Override
	public String toString() {
		ToStringBuilder builder = new ToStringBuilder(this)
				.append("id", id)
				.append("updateTime", updateTime);
		return builder.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (id ^ (id >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CloverLicense other = (CloverLicense) obj;
		if (id != other.id)
			return false;
		return true;
	}

}
