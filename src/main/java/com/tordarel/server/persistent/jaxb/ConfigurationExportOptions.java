/*
 * Holds which configuration categories an export should include, as thirteen nullable Boolean
 * flags plus an addExportOptions switch and a sandbox code. With XmlAccessType.NONE, JAXB binds
 * only the getters marked with XmlElement, in propOrder order, so addExportOptions and sandboxCode
 * are not part of the XML form. Every flag is read through a getter that turns null into false,
 * and the Enabled variants, isSomeExportSelected and isIdentic all build on those getters, so an
 * unset flag behaves like false everywhere. setExport, selectAll and deselectAll switch all
 * thirteen flags at once.
 */
package com.tordarel.server.persistent.jaxb;

import com.tordarel.server.persistent.IdentitySupport;

import java.io.Serializable;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.jetel.util.string.UnicodeBlanks;

/**
 * Each propOrder entry must match the XmlElement name on its getter; a new category needs an entry
 * here, a field, a getter/setter pair, and lines in setExport, isSomeExportSelected and isIdentic.
 */
@XmlRootElement
@XmlType(name = "exportOptions", propOrder= {
		"exportUsers",
		"exportUserGroups",
		"exportSandboxes",
		"exportLibraries",
		"exportLibraryRepositories",
		"exportJobConfigs",
		"exportSchedules",
		"exportEventListeners",
		"exportDataServices",
		"exportDataSets",
		"exportTempSpaces",
		"exportSecretManagers",
		"exportOperationsDashboards" })
@XmlAccessorType(XmlAccessType.NONE)
public class ConfigurationExportOptions implements IdentitySupport.IdentityTestSupport, Serializable {

	private static final long serialVersionUID = 1L;

	// The wrapper type lets a flag stay null when nothing has set it; no code outside the setters
	// reads these fields directly, so null is seen only as false.
	private Boolean exportUsers;
	private Boolean exportUserGroups;
	private Boolean exportSandboxes;
	private Boolean exportLibraries;
	private Boolean exportLibraryRepositories;
	private Boolean exportJobConfigs;
	private Boolean exportSchedules;
	private Boolean exportEventListeners;
	private Boolean exportDataServices;
	private Boolean exportDataSets;
	private Boolean exportTempSpaces;
	private Boolean exportSecretManagers;
	private Boolean exportOperationsDashboards;
	
	// Starts true and is left alone by setExport; it has no XmlElement getter, so it keeps its
	// value only through Java serialization, not through XML.
	private boolean addExportOptions = true;
	
	// A non-blank value marks the export as tied to one sandbox, as isExportOfParticularSandbox
	// reports; setExport does not touch it.
	private String sandboxCode;

	
	public void selectAll() {
		setExport(true);
	}
	
	public void deselectAll() {
		setExport(false);
	}
	
	// Stores a non-null value in all thirteen flags, so after this call no getter falls back to
	// its null default.
	public void setExport(boolean export) {
		this.exportUsers = export;
		this.exportUserGroups = export;
		this.exportSandboxes = export;
		this.exportLibraries = export;
		this.exportLibraryRepositories = export;
		this.exportJobConfigs = export;
		this.exportSchedules = export;
		this.exportEventListeners = export;
		this.exportDataServices = export;
		this.exportDataSets = export;
		this.exportTempSpaces = export;
		this.exportSecretManagers = export;
		this.exportOperationsDashboards = export;
	}
	
	// True as soon as one category flag is true, checked left to right with short-circuit; a fresh
	// object or one after deselectAll gives false because every getter yields false.
	public boolean isSomeExportSelected() {
		return isExportDataServicesEnabled() ||
				isExportDataSetsEnabled() ||
				isExportEventListenersEnabled() ||
				isExportJobConfigsEnabled() ||
				isExportLibrariesEnabled() ||
				isExportLibraryRepositoriesEnabled() ||
				isExportOperationsDashboardsEnabled() ||
				isExportSandboxesEnabled() ||
				isExportSchedulesEnabled() ||
				isExportSecretManagers() ||
				isExportTempSpacesEnabled() ||
				isExportUserGroupsEnabled() ||
				isExportUsersEnabled();
	}
	
	// Returns Boolean.FALSE for a flag that was never set, so callers and the unboxing Enabled
	// method never see null.
	@XmlElement(name = "exportUsers", required = false)
	public Boolean isExportUsers() {
		return exportUsers != null ? exportUsers : Boolean.FALSE;
	}

	// Accepts null, which puts the flag back into the unset state that isExportUsers reports as
	// false.
	public void setExportUsers(Boolean exportUsers) {
		this.exportUsers = exportUsers;
	}
	
	// Unboxing here cannot fail, because isExportUsers never returns null; the same holds for
	// every other Enabled getter below.
	public boolean isExportUsersEnabled() {
		return isExportUsers();
	}
	
	// The primitive argument is boxed, so this path always stores a non-null value.
	public void setExportUsersEnabled(boolean enabled) {
		this.exportUsers = enabled;
	}

	@XmlElement(name = "exportUserGroups", required = false)
	public Boolean isExportUserGroups() {
		return exportUserGroups != null ? exportUserGroups : Boolean.FALSE;
	}

	public void setExportUserGroups(Boolean exportUserGroups) {
		this.exportUserGroups = exportUserGroups;
	}
	
	public boolean isExportUserGroupsEnabled() {
		return isExportUserGroups();
	}
	
	public void setExportUserGroupsEnabled(boolean enabled) {
		this.exportUserGroups = enabled;
	}

	@XmlElement(name = "exportSandboxes", required = false)
	public Boolean isExportSandboxes() {
		return exportSandboxes != null ? exportSandboxes : Boolean.FALSE;
	}

	public void setExportSandboxes(Boolean exportSandboxes) {
		this.exportSandboxes = exportSandboxes;
	}
	
	public boolean isExportSandboxesEnabled() {
		return isExportSandboxes();
	}

	public void setExportSandboxesEnabled(boolean enabled) {
		this.exportSandboxes = enabled;
	}

	@XmlElement(name = "exportLibraries", required = false)
	public Boolean isExportLibraries() {
		return exportLibraries != null ? exportLibraries : Boolean.FALSE;
	}

	public void setExportLibraries(Boolean exportLibraries) {
		this.exportLibraries = exportLibraries;
	}
	
	public boolean isExportLibrariesEnabled() {
		return isExportLibraries();
	}

	public void setExportLibrariesEnabled(boolean enabled) {
		this.exportLibraries = enabled;
	}

	@XmlElement(name = "exportLibraryRepositories", required = false)
	public Boolean isExportLibraryRepositories() {
		return exportLibraryRepositories != null ? exportLibraryRepositories : Boolean.FALSE;
	}

	public void setExportLibraryRepositories(Boolean exportLibraryRepositories) {
		this.exportLibraryRepositories = exportLibraryRepositories;
	}
	
	public boolean isExportLibraryRepositoriesEnabled() {
		return isExportLibraryRepositories();
	}

	public void setExportLibraryRepositoriesEnabled(boolean enabled) {
		this.exportLibraryRepositories = enabled;
	}

	@XmlElement(name = "exportJobConfigs", required = false)
	public Boolean isExportJobConfigs() {
		return exportJobConfigs != null ? exportJobConfigs : Boolean.FALSE;
	}

	public void setExportJobConfigs(Boolean exportJobConfigs) {
		this.exportJobConfigs = exportJobConfigs;
	}
	
	public boolean isExportJobConfigsEnabled() {
		return isExportJobConfigs();
	}

	public void setExportJobConfigsEnabled(boolean enabled) {
		this.exportJobConfigs = enabled;
	}

	@XmlElement(name = "exportSchedules", required = false)
	public Boolean isExportSchedules() {
		return exportSchedules != null ? exportSchedules : Boolean.FALSE;
	}

	public void setExportSchedules(Boolean exportSchedules) {
		this.exportSchedules = exportSchedules;
	}
	
	public boolean isExportSchedulesEnabled() {
		return isExportSchedules();
	}

	public void setExportSchedulesEnabled(boolean enabled) {
		this.exportSchedules = enabled;
	}

	@XmlElement(name = "exportEventListeners", required = false)
	public Boolean isExportEventListeners() {
		return exportEventListeners != null ? exportEventListeners : Boolean.FALSE;
	}

	public void setExportEventListeners(Boolean exportEventListeners) {
		this.exportEventListeners = exportEventListeners;
	}
	
	public boolean isExportEventListenersEnabled() {
		return isExportEventListeners();
	}

	public void setExportEventListenersEnabled(boolean enabled) {
		this.exportEventListeners = enabled;
	}

	@XmlElement(name = "exportDataServices", required = false)
	public Boolean isExportDataServices() {
		return exportDataServices != null ? exportDataServices : Boolean.FALSE;
	}

	public void setExportDataServices(Boolean exportDataServices) {
		this.exportDataServices = exportDataServices;
	}
	
	public boolean isExportDataServicesEnabled() {
		return isExportDataServices();
	}

	public void setExportDataServicesEnabled(boolean enabled) {
		this.exportDataServices = enabled;
	}

	@XmlElement(name = "exportDataSets", required = false)
	public Boolean isExportDataSets() {
		return exportDataSets != null ? exportDataSets : Boolean.FALSE;
	}

	public void setExportDataSets(Boolean exportDataSets) {
		this.exportDataSets = exportDataSets;
	}
	
	public boolean isExportDataSetsEnabled() {
		return isExportDataSets();
	}

	public void setExportDataSetsEnabled(boolean enabled) {
		this.exportDataSets = enabled;
	}

	@XmlElement(name = "exportTempSpaces", required = false)
	public Boolean isExportTempSpaces() {
		return exportTempSpaces != null ? exportTempSpaces : Boolean.FALSE;
	}

	public void setExportTempSpaces(Boolean exportTempSpaces) {
		this.exportTempSpaces = exportTempSpaces;
	}
	
	public boolean isExportTempSpacesEnabled() {
		return isExportTempSpaces();
	}

	public void setExportTempSpacesEnabled(boolean enabled) {
		this.exportTempSpaces = enabled;
	}

	@XmlElement(name = "exportSecretManagers", required = false)
	public Boolean isExportSecretManagers() {
		return exportSecretManagers != null ? exportSecretManagers : Boolean.FALSE;
	}

	public void setExportSecretManagers(Boolean exportSecretManagers) {
		this.exportSecretManagers = exportSecretManagers;
	}
	
	public boolean isExportSecretManagersEnabled() {
		return isExportSecretManagers();
	}

	public void setExportSecretManagersEnabled(boolean enabled) {
		this.exportSecretManagers = enabled;
	}

	// Same null-to-false default as the other flags; this is the last element in propOrder, so it
	// is written last.
	@XmlElement(name = "exportOperationsDashboards", required = false)
	public Boolean isExportOperationsDashboards() {
		return exportOperationsDashboards != null ? exportOperationsDashboards : Boolean.FALSE;
	}

	public void setExportOperationsDashboards(Boolean exportOperationsDashboards) {
		this.exportOperationsDashboards = exportOperationsDashboards;
	}
	
	public boolean isExportOperationsDashboardsEnabled() {
		return isExportOperationsDashboards();
	}

	public void setExportOperationsDashboardsEnabled(boolean enabled) {
		this.exportOperationsDashboards = enabled;
	}

	// Plain accessor for the switch; it takes no part in isSomeExportSelected, so it does not
	// count as a selected category.
	public boolean isAddExportOptions() {
		return addExportOptions;
	}
	
	public void setAddExportOptions(boolean addExportOptions) {
		this.addExportOptions = addExportOptions;
	}
	
	public String getSandboxCode() {
		return sandboxCode;
	}
	
	public void setSandboxCode(String sandboxCode) {
		this.sandboxCode = sandboxCode;
	}

	// True exactly when UnicodeBlanks.isBlank rejects sandboxCode, so this check and the raw value
	// compared in isIdentic can disagree about which codes are equal.
	public boolean isExportOfParticularSandbox() {
		return !UnicodeBlanks.isBlank(this.sandboxCode);
	}
	
	@Override
	public boolean isIdentic(IdentitySupport.IdentityTestSupport o) {
		// A null argument also fails the instanceof test, so it yields false rather than an
		// exception.
		if (!(o instanceof ConfigurationExportOptions)) {
			return false;
		}
		ConfigurationExportOptions that = (ConfigurationExportOptions) o;
		
		// Both sides go through the getters, which never return null, so an unset flag compares
		// as false.
		if (!Objects.equals(this.isExportUsers(), that.isExportUsers())) {
			return false;
		}
		if (!Objects.equals(this.isExportUserGroups(), that.isExportUserGroups())) {
			return false;
		}
		if (!Objects.equals(this.isExportSandboxes(), that.isExportSandboxes())) {
			return false;
		}
		if (!Objects.equals(this.isExportLibraries(), that.isExportLibraries())) {
			return false;
		}
		if (!Objects.equals(this.isExportLibraryRepositories(), that.isExportLibraryRepositories())) {
			return false;
		}
		if (!Objects.equals(this.isExportJobConfigs(), that.isExportJobConfigs())) {
			return false;
		}
		if (!Objects.equals(this.isExportSchedules(), that.isExportSchedules())) {
			return false;
		}
		if (!Objects.equals(this.isExportEventListeners(), that.isExportEventListeners())) {
			return false;
		}
		if (!Objects.equals(this.isExportDataServices(), that.isExportDataServices())) {
			return false;
		}
		if (!Objects.equals(this.isExportDataSets(), that.isExportDataSets())) {
			return false;
		}
		if (!Objects.equals(this.isExportTempSpaces(), that.isExportTempSpaces())) {
			return false;
		}
		if (!Objects.equals(this.isExportSecretManagers(), that.isExportSecretManagers())) {
			return false;
		}
		if (!Objects.equals(this.isExportOperationsDashboards(), that.isExportOperationsDashboards())) {
			return false;
		}
		// The switch is compared even though it is absent from the XML form, so two objects with
		// matching XML can still differ here.
		if (this.addExportOptions != that.isAddExportOptions()) {
			return false;
		}
		// Objects.equals treats two null codes as equal but null and an empty string as different.
		if (!Objects.equals(this.sandboxCode, that.getSandboxCode())) {
			return false;
		}
		
		// Reached only when all thirteen flags, the switch and the sandbox code match.
		return true;
	}
	
}
