/*
 * Persistent Data Manager data set whose column layout is kept in two forms: the stored JSON text
 * and a parsed DataSetLayout cached in a transient field. getLayout parses the text lazily, and
 * setLayoutBinary drops the cache. setLayout and the pre-insert and pre-update callback write the
 * object back to text, so edits made on the object returned by getLayout reach the database on
 * save. Permissions are saved with the data set. Equality rests on the id, isIdentic on content.
 */
package com.tordarel.server.persistent;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tordarel.server.datamanager.DataSetLayout;

import java.io.IOException;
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
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Type;

/**
 * Data set of the Data Manager: the description and layout (columns) of a table the users edit; the rows live in the Data Manager database. The layout is stored as JSON.
 */
@Entity
@Table(name = "data_set")
public class DataSet implements CopySupport<DataSet>, IdentitySupport.IdentityTestSupport, Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private long id;

	@Column(name = "code", length = 64, nullable = false, unique = true)
	private String code;

	@Column(name = "name", length = 255, nullable = false)
	private String name;

	@Column(name = "description", length = 1024)
	private String description;

	/**
	 * Stored as INT; new data sets start enabled.
	 */
	@Column(name = "enabled_switch", columnDefinition = "INT")
	private boolean enabled = true;

	@Column(name = "retention_days")
	private Integer retentionDays;

	/**
	 * JSON of the layout. This text is what isIdentic compares, not the parsed object.
	 */
	@Column(name = "layout_binary")
	@Lob
	@Type(type = "org.hibernate.type.TextType")
	private String layoutBinary;

	@Transient
	private DataSetLayout layout;

	@Column(name = "owner_id")
	private Long ownerId;

	@Transient
	private User owner;

	/** the permissions are saved and deleted with the data set */
	@OneToMany(mappedBy = "dataSet", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
	private List<DataSetPermission> dataSetPermissions;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public Integer getRetentionDays() {
		return retentionDays;
	}

	public void setRetentionDays(Integer retentionDays) {
		this.retentionDays = retentionDays;
	}

	public Long getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(Long ownerId) {
		this.ownerId = ownerId;
	}

	public User getOwner() {
		return owner;
	}

	/**
	 * Shared by all instances; a configured ObjectMapper can be used from several threads. JSON
	 * keys that DataSetLayout does not know are ignored instead of failing the read.
	 */
	private static final ObjectMapper LAYOUT_MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/**
	 * @return the layout as stored (JSON), see {@link #serializeLayout()}
	 */
	public String getLayoutBinary() {
		return layoutBinary;
	}

	/**
	 * Sets the stored layout; the layout object is read from it when next asked for.
	 */
	public void setLayoutBinary(String layoutBinary) {
		this.layoutBinary = layoutBinary;
		// Dropping the cache makes the next getLayout parse the new text instead of returning the
		// old object.
		this.layout = null;
	}

	/**
	 * @return the layout, read from the stored JSON the first time; never null
	 */
	public DataSetLayout getLayout() {
		if (layout == null) {
			// With no stored layout, a null or empty text yields a fresh empty layout, which is
			// cached like a parsed one.
			if (layoutBinary == null || layoutBinary.isEmpty()) {
				layout = new DataSetLayout();
			} else {
				try {
					layout = LAYOUT_MAPPER.readValue(layoutBinary, DataSetLayout.class);
				} catch (IOException e) {
					// Malformed text fails here, on first access, not when the entity is loaded.
					// The message names the data set code.
					throw new IllegalStateException("Cannot read the layout of data set " + code, e);
				}
			}
		}
		return layout;
	}

	public void setLayout(DataSetLayout layout) {
		this.layout = layout;
		// Writes the text at once, so getLayoutBinary and isIdentic see the new layout before any
		// save. A null layout leaves the old text in place, so the next getLayout parses that text
		// again.
		serializeLayout();
	}

	/**
	 * Writes the current layout object into the stored form.
	 */
	@PrePersist
	@PreUpdate
	public void serializeLayout() {
		// Nothing is written if the layout was never read or set; the stored text then stays
		// unchanged. Example: loading and saving a data set without calling getLayout keeps
		// layoutBinary exactly as loaded.
		if (layout != null) {
			try {
				layoutBinary = LAYOUT_MAPPER.writeValueAsString(layout);
			} catch (IOException e) {
				throw new IllegalStateException("Cannot store the layout of data set " + code, e);
			}
		}
	}

	public List<DataSetPermission> getDataSetPermissions() {
		if (dataSetPermissions == null) {
			dataSetPermissions = new ArrayList<>();
		}
		return dataSetPermissions;
	}

	public void setDataSetPermissions(List<DataSetPermission> dataSetPermissions) {
		this.dataSetPermissions = dataSetPermissions;
	}

	/**
	 * Copy with its own layout copy and permission list; the owner and the permissions are shared.
	 */
	@Override
	public DataSet createCopy() {
		try {
			DataSet copy = (DataSet) super.clone();
			// A layout never parsed stays null in the copy. The copy then parses its own from the
			// shared text when asked.
			if (layout != null) {
				copy.layout = layout.createCopy();
			}
			// The list is new but holds the same permission objects. A null list stays null.
			copy.dataSetPermissions = dataSetPermissions == null ? null : new ArrayList<>(dataSetPermissions);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Sets the owner together with the persisted owner id.
	 */
	public void setOwner(User owner) {
		this.owner = owner;
		// Keeps the owner and ownerId in step. A null owner also clears the id.
		this.ownerId = owner == null ? null : owner.getId();
	}

	@Override
	public boolean isIdentic(IdentitySupport.IdentityTestSupport obj) {
		if (!(obj instanceof DataSet)) {
			return false;
		}
		DataSet other = (DataSet) obj;
		// Compares the stored layout text, so layout edits not yet written by serializeLayout or
		// setLayout are not seen. The id, the owner object and the permissions are left out.
		return IdentitySupport.areIdentic(code, other.code)
				&& IdentitySupport.areIdentic(name, other.name)
				&& IdentitySupport.areIdentic(description, other.description)
				&& enabled == other.enabled
				&& IdentitySupport.areIdentic(retentionDays, other.retentionDays)
				&& IdentitySupport.areIdentic(layoutBinary, other.layoutBinary)
				&& IdentitySupport.areIdentic(ownerId, other.ownerId);
	}

	@Override
	public int hashCode() {
		// Based on the id only, matching equals.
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
		return id == ((DataSet) obj).id;
	}

	@Override
	public String toString() {
		return "DataSet#" + id;
	}
}
