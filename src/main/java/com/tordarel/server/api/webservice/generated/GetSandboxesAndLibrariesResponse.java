package com.tordarel.server.api.webservice.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/*******************************************************************************
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>{@code
 * <complexType>
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="sandboxes" type="{}SandboxInfo" maxOccurs="unbounded"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sandboxes"
})
@XmlRootElement(name = "GetSandboxesAndLibrariesResponse")
public class GetSandboxesAndLibrariesResponse {

    // The element name defaults to the field name "sandboxes", so renaming this field changes the
    // wire format.
    @XmlElement(required = true)
    protected List<SandboxInfo> sandboxes;

    /**
     * Gets the value of the sandboxes property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the sandboxes property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSandboxes().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link SandboxInfo }
     * 
     * 
     * @return
     *     The value of the sandboxes property.
     */
    public List<SandboxInfo> getSandboxes() {
        // Lazily created so callers can add items right away; an empty list marshals as no
        // elements at all.
        if (sandboxes == null) {
            sandboxes = new ArrayList<SandboxInfo>();
        }
        // Returns the live list, which is why the class has no setter.
        return this.sandboxes;
    }

}
