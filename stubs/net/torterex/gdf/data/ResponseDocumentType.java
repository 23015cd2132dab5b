// Stand-in for the back office client library's ResponseDocumentType: the base of memos and external documents under a case.
package net.torterex.gdf.data;

import java.util.Date;

import net.torterex.gdf.data.types.CommunicationCodeType;

/**
 * Abstract base exposing inherited parent and date fields; BackOffice's store sets the top parent
 * from a given parent and always restamps the modified date.
 */
public abstract class ResponseDocumentType extends DocumentBaseType implements IResponseObjectType {
	protected String _body;
	protected CommunicationCodeType _direction;
	protected boolean _personalSensitive;
	protected ListValueRefType _status;
	protected UserRefType _createdBy;
	protected ClientBaseRefType _originator;
	protected ClientBaseRefType _involvedParty;

	public String getBody() {
		return _body;
	}

	public void setBody(String body) {
		_body = body;
	}

	public Date getCreationDate() {
		return _creationDate;
	}

	public void setCreationDate(Date creationDate) {
		_creationDate = creationDate;
	}

	public Date getModifiedDate() {
		return _modifiedDate;
	}

	public void setModifiedDate(Date modifiedDate) {
		_modifiedDate = modifiedDate;
	}

	public void setDirection(CommunicationCodeType direction) {
		_direction = direction;
	}

	public void setPersonalSensitive(boolean personalSensitive) {
		_personalSensitive = personalSensitive;
	}

	public ListValueRefType getStatus() {
		return _status;
	}

	public void setStatus(ListValueRefType status) {
		_status = status;
	}

	public void setCreatedBy(UserRefType createdBy) {
		_createdBy = createdBy;
	}

	public ClientBaseRefType getOriginator() {
		return _originator;
	}

	public void setOriginator(ClientBaseRefType originator) {
		_originator = originator;
	}

	public void setInvolvedParty(ClientBaseRefType involvedParty) {
		_involvedParty = involvedParty;
	}

	@Override
	public String getParentID() {
		return _parentID;
	}

	public void setParentID(String parentID) {
		_parentID = parentID;
	}

	public String getTopParentID() {
		return _topParentID;
	}

	public void setTopParentID(String topParentID) {
		_topParentID = topParentID;
	}
}
