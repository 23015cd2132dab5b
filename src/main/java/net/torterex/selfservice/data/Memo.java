/*
 * Defines a sub-document whose id comes from the memo_id column. Its XML is only the base
 * subdocument element, with no memo-specific fields added.
 */
package net.torterex.selfservice.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.json.bind.annotation.JsonbTransient;

import org.dom4j.Element;

public class Memo extends SubDocument {
	
	
	public Memo() {}

	public Memo(ResultSet rs) throws SQLException {
		super(rs);
		this.documentId = rs.getString("memo_id");		
	}

	@Override
	@JsonIgnore
    @JsonbTransient
	public Element getXml() {
		Element el = super.getBaseXml("subdocument");	
		return el;
	}//END: getXml
	
}//END:class
