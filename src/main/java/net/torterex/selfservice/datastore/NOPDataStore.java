/*
 * Implements IGoProDataStore with no backend behind it. The read methods return new empty
 * collections and testConnection reports false. createCase, updateCase, createSubDocument,
 * getCaseNumber and updateContact all throw GoProDataStoreException with a "not supported"
 * message. Callers can loop over its results without null checks, but they must handle the
 * exceptions from the write and lookup methods.
 */
package net.torterex.selfservice.datastore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.torterex.selfservice.IGoProDataStore;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.BaseCase;
import net.torterex.selfservice.data.BaseDocument;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.SubDocument;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.data.gopro.GoProClientBaseReference;
import net.torterex.selfservice.exceptions.GoProDataStoreException;

public class NOPDataStore extends BaseDataStore implements IGoProDataStore{

	public NOPDataStore() throws SelfServiceException{
		super();
	}
	
	@Override
	public String getInfo() {
		return "No Operations Performed Datastore";
	}

	@Override
	public boolean testConnection(Organization org)
			throws GoProDataStoreException {
		// The result is false for every organization, so any connectivity check treats this store
		// as unreachable.
		return false;
	}

	@Override
	public String createCase(BaseCase bc) throws GoProDataStoreException {
		// Throwing is the only outcome, so no case id is ever returned.
		throw new GoProDataStoreException("Create Case is not supported");
	}

	@Override
	public String updateCase(BaseCase bc) throws GoProDataStoreException {
		throw new GoProDataStoreException("Update Case is not supported");
	}

	@Override
	public String createSubDocument(SubDocument doc, BaseCase parent)
			throws GoProDataStoreException {
		throw new GoProDataStoreException("Create Sub document is not supported");
	}
	
	@Override
	public List<? extends SubDocument> getIncomingDocuments(Organization org)
			throws GoProDataStoreException {
		// Each call gets a fresh, empty list that is never null, so a caller may add to it without
		// affecting later calls.
		return new ArrayList<SubDocument>();
	}

	@Override
	public Map<BaseDocument, String> getStatusUpdates(Organization org)
			throws GoProDataStoreException {
		// As with the list above, the map is empty and new on every call.
		return new HashMap<BaseDocument, String>();
	}

	@Override
	public String getCaseNumber(String goproCaseId, Organization org)
			throws GoProDataStoreException {
		throw new GoProDataStoreException("GetCaseNumber is not supported");
	}

	@Override
	public String updateContact(User contact, GoProClientBaseReference ref)
			throws GoProDataStoreException {
		
		throw new GoProDataStoreException("Update Contact is not supported");
	}

	
}
