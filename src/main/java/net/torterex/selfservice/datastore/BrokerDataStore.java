/*
 * Sends self service cases and their sub-documents to a Broker web service as GDF document
 * collections. createCase and createSubDocument each look up the destination organization, build
 * GDF types through BrokerGDFHelper, make a routing slip that names the sending user, and pass the
 * slip and collection to a BrokerClientService built by getService. Secondary applications, which
 * are form cases with a parent, get extra metadata on the case from processSecondary.
 * getIncomingDocuments, getStatusUpdates, getCaseNumber and updateContact only log a warning and
 * return an empty list or null. Checked failures are rethrown wrapped in GoProDataStoreException.
 */
package net.torterex.selfservice.datastore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.torterex.broker.client.BrokerClientService;
import net.torterex.broker.client.data.RoutingSlip;
import net.torterex.gdf.data.CaseType;
import net.torterex.gdf.data.ClientBaseRefType;
import net.torterex.gdf.data.CompanyType;
import net.torterex.gdf.data.ContactType;
import net.torterex.gdf.data.DocumentCollectionType;
import net.torterex.gdf.data.ExternalDocumentType;
import net.torterex.gdf.data.IndividualType;
import net.torterex.gdf.data.MemoType;
import net.torterex.gdf.data.MetaDataType;
import net.torterex.gdf.data.types.MetaValueType;
import net.torterex.gdf.exceptions.GdfServiceException;
import net.torterex.selfservice.IGoProDataStore;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.broker.BrokerGDFHelper;
import net.torterex.selfservice.broker.RoutingSlipHelper;
import net.torterex.selfservice.data.BaseCase;
import net.torterex.selfservice.data.BaseDocument;
import net.torterex.selfservice.data.CaseTemplate;
import net.torterex.selfservice.data.Company;
import net.torterex.selfservice.data.Contact;
import net.torterex.selfservice.data.ExternalDocument;
import net.torterex.selfservice.data.FormCase;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.Memo;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.SubDocument;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.data.gopro.Endpoint;
import net.torterex.selfservice.data.gopro.GoProClientBaseReference;
import net.torterex.selfservice.exceptions.GoProDataStoreException;
import net.torterex.selfservice.exceptions.UserException;
import net.torterex.selfservice.services.CaseService;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.services.FormService;
import net.torterex.selfservice.services.UserService;
import net.torterex.selfservice.util.StringUtil;

import org.apache.commons.validator.UrlValidator;

public class BrokerDataStore extends BaseDataStore implements IGoProDataStore {
	
	/**
	 * Appended straight onto the endpoint hostname, so the hostname needs a trailing slash for
	 * this to form a separate path segment, e.g. a hostname ending in "/" gives
	 * ".../services/BrokerService?wsdl".
	 */
	private static final String BASE = "services/BrokerService"; //relative
	
	public BrokerDataStore() throws GoProDataStoreException, SelfServiceException {
	}

	@Override
	public boolean testConnection(Organization org) throws GoProDataStoreException {

		try {			
			// Rejects a missing endpoint, or a hostname that StringUtil deems invalid, before the
			// stricter URL check.
			if (org.getEndpoint() == null || !StringUtil.isValid(org.getEndpoint().getHostname())) {
				throw new GoProDataStoreException("The hostname is missing or invalid");
			}
			
			String [] schemes = {"http", "https"};
			// Only http and https URLs pass, so a bare host name with no scheme is rejected.
			UrlValidator uval = new UrlValidator(schemes);
			if (!uval.isValid(org.getEndpoint().getHostname())) {
				throw new GoProDataStoreException("The hostname is invalid");
			}

			String url = org.getEndpoint().getHostname() + BASE + "?wsdl";
			
			// The client is built only to prove the WSDL can be loaded. A failure here becomes the
			// thrown exception, so the method never returns false.
			@SuppressWarnings("unused")
			BrokerClientService service = new BrokerClientService(url);
			
			return true;
		} catch (Exception ex) {
			throw new GoProDataStoreException(ex);
		}

	}

	@Override
	public String createCase(BaseCase bc) throws GoProDataStoreException {
	
		// Holds the id that the Broker returns for the send.
		String brokerRequestId = null;

		try  {
			Organization destination = ConfigService.getOrganization(bc.getOrganizationId());			
			User user = UserService.getUser(bc.getCreatedById());
						
			// The case is cast to FormCase without a check, so createCase accepts only form cases.
			CaseType caseType = BrokerGDFHelper.createCaseType((FormCase) bc);
			
			// The creating user goes into the collection as an individual whether or not the case
			// belongs to a company.
			IndividualType indType = BrokerGDFHelper.createIndividualType(user);
			
			DocumentCollectionType coll = new DocumentCollectionType();				
			coll.addDocument(indType);
					
			if (bc.isCompanyCase()) {
				Company comp = UserService.getCompany(bc.getCompanyId());
				CompanyType companyType = BrokerGDFHelper.createCompanyType(comp);
				coll.addDocument(companyType);
				
				Contact contact = UserService.getContact(bc.getContactId());
				ContactType contactType = BrokerGDFHelper.createContactType(contact, user);
				coll.addDocument(contactType);

				// For company cases the involved party is the contact, referenced by the contact
				// document's ID and subject.
				ClientBaseRefType clientRef = new ClientBaseRefType();
				clientRef.setID(contactType.getID());
				clientRef.setName(contactType.getSubject());								
				caseType.setInvolvedParty(clientRef);	
				
			} else {
				// For personal cases the involved party is the individual, named by first and last
				// name joined with a single space.
				ClientBaseRefType clientRef = new ClientBaseRefType();
				clientRef.setID(indType.getID());
				clientRef.setName(indType.getName().getFirstName() + " " + indType.getName().getLastName());								
				caseType.setInvolvedParty(clientRef);					
			}
					
			// Secondary metadata must be attached before the case is added to the collection and
			// sent.
			processSecondary(bc, caseType);
			
			// The slip is generated from the destination organization, and its sender name is then
			// overwritten with the creating user's full name.
			RoutingSlip slip = RoutingSlipHelper.generateRoutingSlip(destination);
			slip.getSenderType().setName(user.getFullname());			
					
			BrokerClientService client = this.getService(destination);
			// The case goes in last, after the individual and any company and contact documents.
			coll.addDocument(caseType);
			brokerRequestId = client.sendDocuments(slip, coll);
		
		} catch (SelfServiceException ex) {
			throw new GoProDataStoreException(ex);
		} catch (GdfServiceException ex) {
			throw new GoProDataStoreException(ex);
		} catch (UserException ex) {
			throw new GoProDataStoreException(ex);
		}

		return brokerRequestId;
	}

	@Override
	public String updateCase(BaseCase bc) throws GoProDataStoreException {
		return null;
	}

	@Override
	public String createSubDocument(SubDocument doc, BaseCase parent) throws GoProDataStoreException {
						
		String brokerRequestId = null;

		try  {
			Organization destination = ConfigService.getOrganization(parent.getOrganizationId());			
			User user = UserService.getUser(doc.getCreatedById());
			// Both ids start as the parent case's GoPro id. Only parentId can change, when the
			// document hangs under another sub-document.
			String parentCaseId = parent.getGoProId();
			String parentId = parent.getGoProId();
			
			// When the document's parent id differs from the case's GoPro id, the parent
			// sub-document's GoPro id becomes the parent reference, but only if that sub-document
			// was found and its id is valid. Otherwise the case id stays.
			if (!doc.getParentId().equals(parentCaseId)) {
				SubDocument parentDoc = CaseService.getSubDocument(doc.getParentId(), false);
				if (parentDoc != null && StringUtil.isValid(parentDoc.getGoProId())) {
					parentId = parentDoc.getGoProId();
				}
			}
									
			RoutingSlip slip = RoutingSlipHelper.generateRoutingSlip(destination);
			slip.getSenderType().setName(user.getFullname());			
					
			BrokerClientService client = this.getService(destination);
			DocumentCollectionType coll = new DocumentCollectionType();
			
			if (doc instanceof ExternalDocument) {
				
                ExternalDocumentType externalDocType = BrokerGDFHelper.createExternalDocumentType((ExternalDocument)doc, user);
				// The local id is sent as the document ID. The top parent is always the case, and
				// the parent is the id resolved above.
				externalDocType.setID(doc.getId());	
				
				externalDocType.setTopParentID(parentCaseId);
				externalDocType.setParentID(parentId);
				
				coll.addDocument(externalDocType);
				
			} else if (doc instanceof Memo) {
				
				MemoType memo = BrokerGDFHelper.createMemoType((Memo)doc, user);
				memo.setID(doc.getId());
				
				memo.setTopParentID(parentCaseId);
				memo.setParentID(parentId);
      			
				coll.addDocument(memo);
			}  else {
				// Only ExternalDocument and Memo can be sent. Any other subtype fails before
				// anything reaches the Broker.
				throw new GoProDataStoreException("Sending " + doc.getClass().getName() + " is not supported.");
			}
      
			brokerRequestId = client.sendDocuments(slip, coll);
		
		} catch (SelfServiceException ex) {
			throw new GoProDataStoreException(ex);
		} catch (GdfServiceException ex) {
			throw new GoProDataStoreException(ex);
		}

		return brokerRequestId;
	}

	@Override
	public List<SubDocument> getIncomingDocuments(Organization org) throws GoProDataStoreException {
		logger(2, "getIncomingDocuments is not implemented for Broker");
		
		return new ArrayList<SubDocument>();
	}

	@Override
	public Map<BaseDocument, String> getStatusUpdates(Organization org) throws GoProDataStoreException {
        logger(2, "getStatusUpdates is not implemented for Broker");
		return null;
	}

	@Override
	public String getCaseNumber(String goproCaseId, Organization org) throws GoProDataStoreException {
        logger(2, "getCaseNumber is not implemented for GoPro Broker");		
		return null;
	}

	@Override
	public String getInfo() {
		return "GoPro Broker GDF Datastore";
	}
	
	/**
	 * Builds the Broker client after checking that the endpoint, its hostname, its Broker
	 * destination id and the broker.selfservice.id config value are all present. Only the hostname
	 * goes into the URL.
	 */
	private final BrokerClientService getService(Organization org) throws GoProDataStoreException {
		
		try {
			Endpoint endpoint = org.getEndpoint();
			if (endpoint == null) {
				throw new GoProDataStoreException("The Organization Endpoint is missing");
			}
			
			String hostname = endpoint.getHostname();
			String destinationId = endpoint.getBrokerDestinationId(); 
			
			String senderId = SelfServiceEngine.getConfig("broker.selfservice.id");
									
			if (!StringUtil.isValid(hostname)) {
				throw new GoProDataStoreException("The Broker hostname is missing!");
			}
			
			if (!StringUtil.isValid(destinationId)) {
				throw new GoProDataStoreException("The Broker destination Id for this organization is missing!");
			}
			
			if (!StringUtil.isValid(senderId)) {
				throw new GoProDataStoreException("The Broker Sender id is missing, please add the config key: \"broker.selfservice.id\" and try again.");
			}
			
		    String url = hostname + BASE + "?wsdl";
		    
			BrokerClientService service = new BrokerClientService(url);
		    
			return service;
		} catch (GdfServiceException ex) {
			// Keeps the original message along with the cause.
			throw new GoProDataStoreException(ex.getMessage(), ex);
		}
	}

	@Override
	public String updateContact(User contact, GoProClientBaseReference ref)	throws GoProDataStoreException {
		logger(2, "updateContact is not implemented for Broker");		
		return null;
	}
	
    /**
     * For secondary cases, adds three string metadata entries: case.secondary set to "true",
     * secondary.handling taken from the parent's template, and secondary.parentId. Other cases are
     * left untouched.
     */
    private void processSecondary(BaseCase bc, CaseType caseType) throws SelfServiceException {
    	
    	if (this.isSecondaryApplication(bc)) {

    		FormTemplate.SecondaryCaseHandling handling = this.getSecondaryCaseHandling(bc);    		

    		MetaDataType meta = new MetaDataType();    		
    	    meta.setName("case.secondary");
    	    meta.setValue("true");
    	    meta.setValueType(MetaValueType.STRING); 

    	    MetaDataType metaParent = new MetaDataType();    		
    	    metaParent.setName("secondary.parentId");
    	    metaParent.setValue(((FormCase)bc).getParentId());
    	    metaParent.setValueType(MetaValueType.STRING); 
    	    
    	    MetaDataType metaHand = new MetaDataType();    		
    	    metaHand.setName("secondary.handling");
    	    metaHand.setValue(handling.toString());
    	    metaHand.setValueType(MetaValueType.STRING); 
    	    
    	    caseType.addMetaDataEntry(meta);
    	    caseType.addMetaDataEntry(metaHand);
    	    caseType.addMetaDataEntry(metaParent);
    	}    	
    }

    /**
     * A case counts as secondary only when it is a FormCase with a non-null parent id.
     */
    private boolean isSecondaryApplication(BaseCase bc) {
    	
    	if (bc instanceof FormCase) {
    		if (((FormCase)bc).getParentId() != null) {
    			return true;
    		}
    	}
    	
    	return false;
    } 
    
	/**
	 * Loads the parent case. The handling comes from its form template when the parent is a
	 * FormCase, and otherwise from its case template.
	 */
	private FormTemplate.SecondaryCaseHandling getSecondaryCaseHandling(BaseCase bc) throws SelfServiceException {
		
		BaseCase parentCase = CaseService.getCase(((FormCase)bc).getParentId());

		if (parentCase instanceof FormCase) {
			String formTemplateId = ((FormCase)parentCase).getFormtemplateId();
			FormTemplate ft = FormService.getFormTemplate(formTemplateId, false);
			return ft.getSecondaryHandling();
		} else {
			CaseTemplate ct = CaseService.getCaseTemplate(parentCase.getCaseTemplateId());
			return ct.getSecondaryHandling();			
		}
	}		
}
