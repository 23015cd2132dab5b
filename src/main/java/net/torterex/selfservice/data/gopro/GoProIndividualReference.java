/*
 * Client reference for an individual that adds no fields of its own, so its XML is the base
 * goproclient element with the type attribute GoProIndividualReference.
 */
package net.torterex.selfservice.data.gopro;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.json.bind.annotation.JsonbTransient;

import org.dom4j.Element;

public class GoProIndividualReference extends GoProClientBaseReference {

    public GoProIndividualReference() {
        super();
    }
    
    public GoProIndividualReference(ResultSet rs) throws SQLException {
        super(rs);
    }
    
    @Override
    @JsonbTransient
    public Element getXml() {
        return super.getBaseXml("goproclient");
    }
}
