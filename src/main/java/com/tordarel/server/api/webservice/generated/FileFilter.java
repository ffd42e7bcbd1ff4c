/*
 * Holds file name patterns as strings, sent as repeated ignoredFiles elements.
 */
package com.tordarel.server.api.webservice.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Patterns of files left out of a sandbox index synchronization.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FileFilter", propOrder = {
    "ignoredFiles"
})
public class FileFilter {

    protected List<String> ignoredFiles;

    // Creates the list empty on first call and returns it live, so callers add patterns to it
    // directly. There is no setter.
    public List<String> getIgnoredFiles() {
        if (ignoredFiles == null) {
            ignoredFiles = new ArrayList<String>();
        }
        return this.ignoredFiles;
    }

}
