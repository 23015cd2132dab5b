/*
 * Holds one access entry linking a document to a user, group, company or role with a permission
 * bitmask. It can be filled from a database row or built directly, and renders itself as an "acl"
 * XML element. The entity type is stored as an integer and mapped back through
 * AccessControlType.from.
 */
package net.torterex.selfservice.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.json.bind.annotation.JsonbTransient;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class AccessControl
{
	private String documentId;
	private String entityId;
	private AccessControlType entityType;
	private int bitmask;
	private Reference entityReference;
	
	/**
	 * The values 1 and 2 are separate bits, so a combined mask of 3 has both read and write set.
	 */
	public static enum Permission
	{
		NONE(0), 
		READ(1), 
		WRITE(2);
		
		private int value;
		
		Permission(int value)
		{
			this.value = value;
		}
		
		public int getValue()
		{
			return value;
		}
	}
	
	public static enum AccessControlType
	{
		USER(1),
		GROUP(2),
		COMPANY(3),
		ROLE(4);
		
		private int value;
		
		AccessControlType(int value)
		{
			this.value = value;
		}
		
		public int getValue()
		{
			return value;
		}
		
		/**
		 * Converts the stored integer back to a type; any other value, such as 0 or 5, throws,
		 * which also makes the ResultSet constructor fail on a bad entity_type.
		 */
		public static AccessControlType from(int value)
		{
			switch (value)
			{
				case 1: 
					return USER;
				case 2:
					return GROUP;
				case 3:
					return COMPANY;
				case 4:
					return ROLE;
				default:
					throw new RuntimeException("Invalid Access Control Type value");
			}
		}
	}	
	
	public AccessControl(String documentId, String entityId, AccessControlType entityType)
	{
		this(documentId, entityId);
		this.entityType = entityType;
	}
	
	/**
	 * The entity type defaults to USER when none is given, as it also does in the no-argument
	 * constructor.
	 */
	public AccessControl(String documentId, String entityId)
	{
		this.entityType = AccessControlType.USER;
		this.documentId = documentId;
		this.entityId = entityId;
	}

	public AccessControl()
	{
		this.entityType = AccessControlType.USER;
	}
	
	/**
	 * The entity reference is not read from the row and stays null until setEntityReference is
	 * called.
	 */
	public AccessControl(ResultSet rs) throws SQLException
	{
		this.documentId = rs.getString("document_id");
		this.entityId = rs.getString("entity_id");
		this.entityType = AccessControlType.from(rs.getInt("entity_type"));
		this.bitmask = rs.getInt("bitmask");
	}
	
	public String getDocumentId()
	{
		return documentId;
	}

	public String getEntityId()
	{
		return entityId;
	}

	public AccessControlType getEntityType()
	{
		return entityType;
	}

	public int getBitmask()
	{
		return bitmask;
	}

	public void setBitmask(int mask)
	{
		this.bitmask = mask;
	}	

	public void setEntityId(String entityId)
	{
		this.entityId = entityId;
	}

	public void setEntityType(AccessControlType entityType)
	{
		this.entityType = entityType;
	}
	
	public Reference getEntityReference()
	{
		return entityReference;
	}

	public void setEntityReference(Reference entityReference)
	{
		this.entityReference = entityReference;
	}

	@JsonbTransient
	@JsonIgnore
	public Element getXml()
	{
		// The type is written as the enum name, for example GROUP, not as its integer value; the
		// name element appears only when a reference with a non-null name is set.
		Element el = DocumentHelper.createElement("acl");
		el.addElement("type").setText(entityType.toString());
		el.addElement("id").setText(entityId);
		el.addElement("accessmask").setText(String.valueOf(bitmask));
		
		if (entityReference != null && entityReference.getName() != null)
			el.addElement("name").setText(entityReference.getName());
		
		return el;
	}	
}
