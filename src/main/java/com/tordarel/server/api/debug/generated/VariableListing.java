package com.tordarel.server.api.debug.generated;

import com.tordarel.server.api.debug.generated.model.CompositeVariable;
import com.tordarel.server.api.debug.generated.model.Variable;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Variables visible in a stack frame, with the records of the component ports.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VariableListing", propOrder = {
    "globalVariables",
    "localVariables",
    "inputRecords",
    "outputRecords"
})
public class VariableListing {

    // Elements are written in the propOrder listed above, and JAXB rejects the class if a name
    // there stops matching a field, so a rename must update both.
    protected List<Variable> globalVariables;
    protected List<Variable> localVariables;
    protected List<CompositeVariable> inputRecords;
    protected List<CompositeVariable> outputRecords;

    /**
     * Gets the value of the globalVariables property.
     * <p>This accessor method returns a reference to the live list, not a snapshot, so any
     * modification made to the returned list is present inside the JAXB object; that is why
     * there is no <CODE>set</CODE> method for the globalVariables property.
     */
    public List<Variable> getGlobalVariables() {
        // A listing read from XML that lacks one of these elements keeps the field null, so the
        // list is created here on first access and callers never get null.
        if (globalVariables == null) {
            globalVariables = new ArrayList<Variable>();
        }
        return this.globalVariables;
    }

    /**
     * Gets the value of the localVariables property.
     * <p>This accessor method returns a reference to the live list, not a snapshot, so any
     * modification made to the returned list is present inside the JAXB object; that is why
     * there is no <CODE>set</CODE> method for the localVariables property.
     */
    public List<Variable> getLocalVariables() {
        if (localVariables == null) {
            localVariables = new ArrayList<Variable>();
        }
        return this.localVariables;
    }

    /**
     * Gets the value of the inputRecords property.
     * <p>This accessor method returns a reference to the live list, not a snapshot, so any
     * modification made to the returned list is present inside the JAXB object; that is why
     * there is no <CODE>set</CODE> method for the inputRecords property.
     */
    public List<CompositeVariable> getInputRecords() {
        // Port records are composite variables rather than plain variables, so each record carries
        // its field values as children.
        if (inputRecords == null) {
            inputRecords = new ArrayList<CompositeVariable>();
        }
        return this.inputRecords;
    }

    /**
     * Gets the value of the outputRecords property.
     * <p>This accessor method returns a reference to the live list, not a snapshot, so any
     * modification made to the returned list is present inside the JAXB object; that is why
     * there is no <CODE>set</CODE> method for the outputRecords property.
     */
    public List<CompositeVariable> getOutputRecords() {
        if (outputRecords == null) {
            outputRecords = new ArrayList<CompositeVariable>();
        }
        return this.outputRecords;
    }

}
