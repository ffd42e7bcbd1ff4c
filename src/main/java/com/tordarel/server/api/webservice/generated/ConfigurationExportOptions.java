/*
 * Holds one flag per configuration category that selects what goes into an export, bound to the
 * XML type ConfigurationExportOptions. Binding uses FIELD access, so JAXB reads and writes the
 * protected fields directly, and the getters and setters serve only Java callers. Elements are
 * written in propOrder sequence, with exportAll first. Every flag is a boxed Boolean with three
 * states: true, false, or null when the element is absent. Unboxing the result of an is-getter
 * therefore throws NullPointerException when that flag was never set.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConfigurationExportOptions", propOrder = {
    "exportAll",
    "exportUsers",
    "exportUserGroups",
    "exportSandboxes",
    "exportLibraryRepositories",
    "exportLibraries",
    "exportJobConfigs",
    "exportSchedules",
    "exportEventListeners",
    "exportDataServices",
    "exportTempSpaces",
    "exportSecretManagers",
    "exportOperationsDashboards"
})
public class ConfigurationExportOptions {

    // Nothing in this class ties exportAll to the per-category flags; setting it leaves them
    // unchanged, and the receiving side decides how the flags combine.
    protected Boolean exportAll;
    protected Boolean exportUsers;
    protected Boolean exportUserGroups;
    protected Boolean exportSandboxes;
    protected Boolean exportLibraryRepositories;
    protected Boolean exportLibraries;
    protected Boolean exportJobConfigs;
    protected Boolean exportSchedules;
    protected Boolean exportEventListeners;
    protected Boolean exportDataServices;
    protected Boolean exportTempSpaces;
    protected Boolean exportSecretManagers;
    protected Boolean exportOperationsDashboards;

    // Uses the is- prefix even though it returns Boolean; returns null when the flag was never set
    // or the element was missing from the XML.
    public Boolean isExportAll() {
        return exportAll;
    }

    // Setting null leaves this element out of the marshalled XML, because the field is neither
    // required nor nillable.
    public void setExportAll(Boolean value) {
        this.exportAll = value;
    }

    public Boolean isExportUsers() {
        return exportUsers;
    }

    public void setExportUsers(Boolean value) {
        this.exportUsers = value;
    }

    public Boolean isExportUserGroups() {
        return exportUserGroups;
    }

    public void setExportUserGroups(Boolean value) {
        this.exportUserGroups = value;
    }

    public Boolean isExportSandboxes() {
        return exportSandboxes;
    }

    public void setExportSandboxes(Boolean value) {
        this.exportSandboxes = value;
    }

    public Boolean isExportLibraryRepositories() {
        return exportLibraryRepositories;
    }

    public void setExportLibraryRepositories(Boolean value) {
        this.exportLibraryRepositories = value;
    }

    public Boolean isExportLibraries() {
        return exportLibraries;
    }

    public void setExportLibraries(Boolean value) {
        this.exportLibraries = value;
    }

    public Boolean isExportJobConfigs() {
        return exportJobConfigs;
    }

    public void setExportJobConfigs(Boolean value) {
        this.exportJobConfigs = value;
    }

    public Boolean isExportSchedules() {
        return exportSchedules;
    }

    public void setExportSchedules(Boolean value) {
        this.exportSchedules = value;
    }

    public Boolean isExportEventListeners() {
        return exportEventListeners;
    }

    public void setExportEventListeners(Boolean value) {
        this.exportEventListeners = value;
    }

    public Boolean isExportDataServices() {
        return exportDataServices;
    }

    public void setExportDataServices(Boolean value) {
        this.exportDataServices = value;
    }

    public Boolean isExportTempSpaces() {
        return exportTempSpaces;
    }

    public void setExportTempSpaces(Boolean value) {
        this.exportTempSpaces = value;
    }

    public Boolean isExportSecretManagers() {
        return exportSecretManagers;
    }

    public void setExportSecretManagers(Boolean value) {
        this.exportSecretManagers = value;
    }

    public Boolean isExportOperationsDashboards() {
        return exportOperationsDashboards;
    }

    // The last element in propOrder, so it is written after all other flags.
    public void setExportOperationsDashboards(Boolean value) {
        this.exportOperationsDashboards = value;
    }

}
