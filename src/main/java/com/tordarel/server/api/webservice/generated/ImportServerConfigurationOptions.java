package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ImportServerConfigurationOptions complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>{@code
 * <complexType name="ImportServerConfigurationOptions">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="dryRun" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         <element name="importNewOnly" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         <element name="importAll" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         <element name="importUsers" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         <element name="importUserGroups" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         <element name="importSandboxes" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         <element name="importLibraryRepositories" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         <element name="importLibraries" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         <element name="importJobConfigs" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         <element name="importSchedules" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         <element name="importEventListeners" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         <element name="importSecretManagers" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         <element name="importDataServices" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         <element name="importTempSpaces" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         <element name="importOperationsDashboards" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         <element name="override" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ImportServerConfigurationOptions", propOrder = {
    "dryRun",
    "importNewOnly",
    "importAll",
    "importUsers",
    "importUserGroups",
    "importSandboxes",
    "importLibraryRepositories",
    "importLibraries",
    "importJobConfigs",
    "importSchedules",
    "importEventListeners",
    "importSecretManagers",
    "importDataServices",
    "importTempSpaces",
    "importOperationsDashboards",
    "override"
})
public class ImportServerConfigurationOptions {

    // Primitive booleans default to false, so any flag that is not set here reads as false and is
    // still written out, because primitives are never omitted.
    protected boolean dryRun;
    // The element order in XML follows propOrder, not the order of these fields, so moving fields
    // here does not change the output.
    protected boolean importNewOnly;
    protected boolean importAll;
    protected boolean importUsers;
    protected boolean importUserGroups;
    protected boolean importSandboxes;
    protected boolean importLibraryRepositories;
    protected boolean importLibraries;
    protected boolean importJobConfigs;
    protected boolean importSchedules;
    protected boolean importEventListeners;
    protected boolean importSecretManagers;
    protected boolean importDataServices;
    protected boolean importTempSpaces;
    protected boolean importOperationsDashboards;
    // Field names double as element names; renaming one changes the XML contract.
    protected boolean override;

    /**
     * Gets the value of the dryRun property.
     * 
     */
    public boolean isDryRun() {
        // This class only stores the flag; how it combines with the import flags is decided by
        // whoever reads it.
        return dryRun;
    }

    /**
     * Sets the value of the dryRun property.
     * 
     */
    public void setDryRun(boolean value) {
        this.dryRun = value;
    }

    /**
     * Gets the value of the importNewOnly property.
     * 
     */
    public boolean isImportNewOnly() {
        return importNewOnly;
    }

    /**
     * Sets the value of the importNewOnly property.
     * 
     */
    public void setImportNewOnly(boolean value) {
        this.importNewOnly = value;
    }

    /**
     * Gets the value of the importAll property.
     * 
     */
    public boolean isImportAll() {
        // Stored independently of the per-item flags below; this class does not make them
        // consistent with it.
        return importAll;
    }

    /**
     * Sets the value of the importAll property.
     * 
     */
    public void setImportAll(boolean value) {
        this.importAll = value;
    }

    /**
     * Gets the value of the importUsers property.
     * 
     */
    public boolean isImportUsers() {
        return importUsers;
    }

    /**
     * Sets the value of the importUsers property.
     * 
     */
    public void setImportUsers(boolean value) {
        this.importUsers = value;
    }

    /**
     * Gets the value of the importUserGroups property.
     * 
     */
    public boolean isImportUserGroups() {
        return importUserGroups;
    }

    /**
     * Sets the value of the importUserGroups property.
     * 
     */
    public void setImportUserGroups(boolean value) {
        this.importUserGroups = value;
    }

    /**
     * Gets the value of the importSandboxes property.
     * 
     */
    public boolean isImportSandboxes() {
        return importSandboxes;
    }

    /**
     * Sets the value of the importSandboxes property.
     * 
     */
    public void setImportSandboxes(boolean value) {
        this.importSandboxes = value;
    }

    /**
     * Gets the value of the importLibraryRepositories property.
     * 
     */
    public boolean isImportLibraryRepositories() {
        return importLibraryRepositories;
    }

    /**
     * Sets the value of the importLibraryRepositories property.
     * 
     */
    public void setImportLibraryRepositories(boolean value) {
        this.importLibraryRepositories = value;
    }

    /**
     * Gets the value of the importLibraries property.
     * 
     */
    public boolean isImportLibraries() {
        return importLibraries;
    }

    /**
     * Sets the value of the importLibraries property.
     * 
     */
    public void setImportLibraries(boolean value) {
        this.importLibraries = value;
    }

    /**
     * Gets the value of the importJobConfigs property.
     * 
     */
    public boolean isImportJobConfigs() {
        return importJobConfigs;
    }

    /**
     * Sets the value of the importJobConfigs property.
     * 
     */
    public void setImportJobConfigs(boolean value) {
        this.importJobConfigs = value;
    }

    /**
     * Gets the value of the importSchedules property.
     * 
     */
    public boolean isImportSchedules() {
        return importSchedules;
    }

    /**
     * Sets the value of the importSchedules property.
     * 
     */
    public void setImportSchedules(boolean value) {
        this.importSchedules = value;
    }

    /**
     * Gets the value of the importEventListeners property.
     * 
     */
    public boolean isImportEventListeners() {
        return importEventListeners;
    }

    /**
     * Sets the value of the importEventListeners property.
     * 
     */
    public void setImportEventListeners(boolean value) {
        this.importEventListeners = value;
    }

    /**
     * Gets the value of the importSecretManagers property.
     * 
     */
    public boolean isImportSecretManagers() {
        return importSecretManagers;
    }

    /**
     * Sets the value of the importSecretManagers property.
     * 
     */
    public void setImportSecretManagers(boolean value) {
        this.importSecretManagers = value;
    }

    /**
     * Gets the value of the importDataServices property.
     * 
     */
    public boolean isImportDataServices() {
        return importDataServices;
    }

    /**
     * Sets the value of the importDataServices property.
     * 
     */
    public void setImportDataServices(boolean value) {
        this.importDataServices = value;
    }

    /**
     * Gets the value of the importTempSpaces property.
     * 
     */
    public boolean isImportTempSpaces() {
        return importTempSpaces;
    }

    /**
     * Sets the value of the importTempSpaces property.
     * 
     */
    public void setImportTempSpaces(boolean value) {
        this.importTempSpaces = value;
    }

    /**
     * Gets the value of the importOperationsDashboards property.
     * 
     */
    public boolean isImportOperationsDashboards() {
        return importOperationsDashboards;
    }

    /**
     * Sets the value of the importOperationsDashboards property.
     * 
     */
    public void setImportOperationsDashboards(boolean value) {
        this.importOperationsDashboards = value;
    }

    /**
     * Gets the value of the override property.
     * 
     */
    public boolean isOverride() {
        // Kept separate from importNewOnly; this class does not reject setting both.
        return override;
    }

    /**
     * Sets the value of the override property.
     * 
     */
    public void setOverride(boolean value) {
        this.override = value;
    }

}
