/*
 * Holds the gradebook item list sent back for listGradebookItems, bound as the
 * listGradebookItemsResponse element in the grades namespace.
 */
package com.quatatec.turningtool.ws.jaxws;

import com.quatatec.turningtool.model.GradebookItemView;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "listGradebookItemsResponse", namespace = "http://ws.turningtool.quatatec.com/grades") 
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "listGradebookItemsResponse", namespace = "http://ws.turningtool.quatatec.com/grades")

public class ListGradebookItemsResponse {

    /**
     * Named _return since return is reserved in Java. Every GradebookItemView becomes a separate
     * return element directly under the root, so the list keeps its order but has no enclosing
     * element.
     */
    @XmlElement(nillable = false, required = false, name = "return", namespace = "")
    private List<GradebookItemView> _return;

    /**
     * @return the _return
     */
    public List<GradebookItemView> getReturn() {
        return _return;
    }

    /**
     * @param _return the _return to set
     */
    public void setReturn(List<GradebookItemView> _return) {
        this._return = _return;
    }
    
}
