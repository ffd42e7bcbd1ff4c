/*
 * Persistent and XML-bound dashboard that owns a list of monitors. The dashboard and its monitors
 * are saved and removed together. createCopy rebuilds the whole tree, so the copy shares no list
 * and each monitor copy points back at the new dashboard. Equality and hash rest on the id alone,
 * while isIdentic compares the name and the default flag.
 */
package com.tordarel.server.persistent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Operations dashboard: a named set of monitors. One dashboard may be the default one.
 */
@Entity
@Table(name = "operations_dashboard")
@XmlRootElement(name = "dashboard")
@XmlType(name = "dashboard")
@XmlAccessorType(XmlAccessType.NONE)
public class Dashboard implements CopySupport<Dashboard>, IdentitySupport.IdentityTestSupport, Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private long id;

	@Column(name = "name", length = 255, nullable = false)
	private String name;

	/**
	 * Starts as FALSE. The setter turns null into FALSE, so only an explicit TRUE marks the
	 * default dashboard.
	 */
	@Column(name = "is_default")
	private Boolean isDefault = Boolean.FALSE;

	/** the monitors are saved and deleted with the dashboard */
	@OneToMany(mappedBy = "dashboard", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
	private List<Monitor> monitors;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * XML view of the id as a boxed Long. On reading, a missing id becomes 0.
	 */
	@XmlElement(name = "id")
	public Long getLongId() {
		return id;
	}

	public void setLongId(Long longId) {
		this.id = longId == null ? 0 : longId;
	}

	@XmlElement
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlElement
	public Boolean getIsDefault() {
		return isDefault;
	}

	public void setIsDefault(Boolean isDefault) {
		this.isDefault = Boolean.TRUE.equals(isDefault);
	}

	@XmlElementWrapper(name = "monitors")
	@XmlElement(name = "monitor")
	public List<Monitor> getMonitors() {
		// Created on first access so callers, including createCopy, can add monitors without a
		// null check. Once created, the same list is returned each time.
		if (monitors == null) {
			monitors = new ArrayList<>();
		}
		return monitors;
	}

	public void setMonitors(List<Monitor> monitors) {
		this.monitors = monitors;
	}

	/**
	 * Copy with copies of the monitors, which point at the copy; the ids are kept.
	 */
	@Override
	public Dashboard createCopy() {
		// Built field by field instead of cloned, so the copy gets its own monitor list rather
		// than sharing the original one.
		Dashboard copy = new Dashboard();
		copy.setId(getId());
		copy.name = name;
		copy.isDefault = isDefault;
		for (Monitor monitor : getMonitors()) {
			Monitor m = monitor.createCopy();
			// Monitor is the owning side of the mappedBy relation. Without this, the copied
			// monitors would still refer to the original dashboard.
			m.setDashboard(copy);
			copy.getMonitors().add(m);
		}
		return copy;
	}

	@Override
	public boolean isIdentic(IdentitySupport.IdentityTestSupport obj) {
		// Compares content only, leaving out the id and the monitors. Two dashboards with
		// different ids can therefore be identic.
		if (!(obj instanceof Dashboard)) {
			return false;
		}
		Dashboard other = (Dashboard) obj;
		return IdentitySupport.areIdentic(name, other.name)
				&& IdentitySupport.areIdentic(isDefault, other.isDefault);
	}

	@Override
	public int hashCode() {
		// Based on the id only, matching equals. The id should stay fixed while the object sits in
		// a hash set.
		return Long.hashCode(id);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		return id == ((Dashboard) obj).id;
	}

	@Override
	public String toString() {
		return "Dashboard#" + id;
	}
}
