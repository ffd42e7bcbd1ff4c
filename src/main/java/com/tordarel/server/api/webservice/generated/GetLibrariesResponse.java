package com.tordarel.server.api.webservice.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>{@code
 * <complexType>
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="Libraries" type="{}LibraryInfo" maxOccurs="unbounded"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "libraries"
})
@XmlRootElement(name = "GetLibrariesResponse")
public class GetLibrariesResponse {

    // The element is named "Libraries" with a capital L, unlike the field, so renaming the field
    // does not change the XML, but changing this name does.
    @XmlElement(name = "Libraries", required = true)
    protected List<LibraryInfo> libraries;

    /**
     * Gets the value of the libraries property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the libraries property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getLibraries().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link LibraryInfo }
     * 
     * 
     * @return
     *     The value of the libraries property.
     */
    public List<LibraryInfo> getLibraries() {
        // The list is created on first access, so callers never get null here, even when the
        // element was absent from the input.
        if (libraries == null) {
            libraries = new ArrayList<LibraryInfo>();
        }
        // Returns the live list itself, so adding to it changes what is marshalled, and no setter
        // is needed.
        return this.libraries;
    }

}
