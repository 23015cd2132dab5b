/*
 * Draws an audience from a target group defined in the GoPro NET system of one configured
 * organization. setProperties checks the organization and target group names up front. getAudience
 * resolves the organization again, finds the target group's document id by name under a fixed
 * parent, queries the documents whose groups contain that id, and loads each one fully. Each
 * loaded individual is mapped to a DirectoryUser. Remote calls go through a DocumentService web
 * service proxy, or through RestHelper when the organization's data store is a RESTDataStore. That
 * choice is made once in getClients and passed down as a service that is null for REST.
 */
package net.torterex.selfservice.data.targetgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import net.torterex.gdf.data.AddressType;
import net.torterex.gdf.data.BinaryFilterExpressionType;
import net.torterex.gdf.data.DocumentCollectionType;
import net.torterex.gdf.data.DocumentFilterType;
import net.torterex.gdf.data.FlexibleDataRowType;
import net.torterex.gdf.data.FlexibleDataSetType;
import net.torterex.gdf.data.IndividualType;
import net.torterex.gdf.data.MetaDataType;
import net.torterex.gdf.data.types.DeleteStatusType;
import net.torterex.gdf.data.types.DocumentStateType;
import net.torterex.gdf.data.types.FilterOperatorType;
import net.torterex.gdf.data.types.HiddenStatusType;
import net.torterex.gdf.exceptions.GdfServiceException;
import net.torterex.gdf.ws.proxy.DocumentService;
import net.torterex.selfservice.IGoProDataStore;
import net.torterex.selfservice.ITargetGroupGenerator;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.DirectoryUser;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.User;
import net.torterex.selfservice.data.gopro.RemoteGoPro;
import net.torterex.selfservice.datastore.DataStoreFactory;
import net.torterex.selfservice.datastore.RESTDataStore;
import net.torterex.selfservice.exceptions.GoProDataStoreException;
import net.torterex.selfservice.exceptions.TargetGroupException;
import net.torterex.selfservice.gdf.GDFDataHelper;
import net.torterex.selfservice.gdf.RestHelper;
import net.torterex.selfservice.services.ConfigService;

/**
 * GoPro NET specific target group generator.
 */
public class GoProNetGroupGenerator implements ITargetGroupGenerator {
	
	/**
	 * Appended to the endpoint hostname with no separator, so the configured hostname must supply
	 * any trailing slash.
	 */
	private static final String BASE = "WebServices/Gdf/BaseDocumentWebService.asmx";
	/**
	 * Fixed top parent id that scopes the target group lookup in getTargetGroupIdFilter.
	 */
	private static final String TARGETGROUP_PARENT_ID = "456e332a-2504-43bb-b9d3-ebbabcad9afc";
	private String organizationName;
	private String targetGroupName;

	@Override
	public List<DirectoryUser> getAudience(TargetGroup group) throws TargetGroupException {
		try {
			// Throws TargetGroupException if the organization is gone or no longer of type GoPro
			// NET.
			Organization org = getOrganization();
			List<IndividualType> individuals = getClients(org);
			List<DirectoryUser> list = new ArrayList<DirectoryUser>();
			for(IndividualType ind : individuals) {
				DirectoryUser user = new DirectoryUser();
				user.setFullName(ind.getSubject());
				user.setSsn(ind.getIDNumber());
				// If several SelfServiceId entries exist, the last one wins; with none, the
				// self-service user id stays unset.
				for(MetaDataType m : ind.getMetaDataEntries()) {
					if(m.getName().equalsIgnoreCase("SelfServiceId"))
						user.setSelfServiceUserId(m.getValue());
				}
				// Only the first email address and the first postal address are used.
				if(ind.getEmailAddressesCount() > 0)
					user.setEmail(ind.getEmailAddress(0));
				if(ind.getOrganizationUnit() != null)
					user.setOrganization(ind.getOrganizationUnit().getName());
				if(ind.getAddressesCount() > 0) {
					AddressType address = ind.getAddress(0);
					user.setCity(address.getCity());
					user.setPostcode(address.getPostCode());
					user.setStreetName(address.getStreetName());
					user.setStreetNumber(address.getStreetNumber());
					if(address.getCountry() != null)
						user.setCountryCode(address.getCountry().getName());
				}
				list.add(user);
			}
			return list;
		} catch (SelfServiceException ex) {
			throw new TargetGroupException(ex);
		}
	}
	
	@Override
	public void getAudienceCallback(List<User> userList) throws TargetGroupException {
		// Remove any deleted users from the list
		Iterator<User> it = userList.iterator();
		while(it.hasNext()) {
			User user = it.next();
			if(user.isDeleted())
				it.remove();
		}
	}

	@Override
	public String getInfo() {
		return "GoPro Net specified Target Groups";
	}

	@Override
	public Properties getPropertes() throws TargetGroupException {
		Properties p = new Properties();
		p.put("organization", "The organization name or alias");
		p.put("targetgroup", "The Target Group name in GoPro NET");
		return p;
	}

	@Override
	public void setProperties(Properties prop) throws TargetGroupException {
		try {
			organizationName = prop.getProperty("organization");
			if(organizationName == null)
				throw new TargetGroupException("The parameter \"organization\" is missing");
			
			// The loop does not break, so every matching organization is checked, and any match
			// not of type GoPro NET rejects the properties.
			List<Organization> list = ConfigService.getOrganizations();
			boolean isValid = false;
			for(Organization o : list) {
				if(o.getSubject().equalsIgnoreCase(organizationName) || o.getAlias().equals(organizationName)) {
					isValid = true;
					if(!o.getEndpoint().getGoproType().equals(RemoteGoPro.GoPro.GOPRO_NET))
						throw new TargetGroupException("Target GoPro must be of type GoPro NET");
				}
			}
			
			if(!isValid)
				throw new TargetGroupException("The parameter \"organization\" is not correct. No organization by that name or alias was found.");
			
			// Existence of the target group itself is not checked here; an unknown name only fails
			// later in getClients.
			targetGroupName = prop.getProperty("targetgroup");
			if(targetGroupName == null)
				throw new TargetGroupException("The parameter \"targetgroup\" is missing");
		} catch (SelfServiceException ex) {
			throw new TargetGroupException(ex);
		}
	}
	
	/**
	 * Resolves organizationName again at audience time, ignoring case on both subject and alias,
	 * and takes the first match.
	 */
	private final Organization getOrganization() throws TargetGroupException {
		try {
			net.torterex.selfservice.data.Organization org = null;
			
			List<net.torterex.selfservice.data.Organization> organizationList = ConfigService.getOrganizations();
			for(net.torterex.selfservice.data.Organization organization : organizationList) {
				if(organization.getSubject().equalsIgnoreCase(organizationName) ||
						organization.getAlias().equalsIgnoreCase(organizationName)) {
					org = organization;
					break;
				}
			}
			
			if(org == null)
				throw new TargetGroupException("The specified organization (" + organizationName + ") was not found!");

			if(!org.getEndpoint().getGoproType().equals(RemoteGoPro.GoPro.GOPRO_NET))
				throw new TargetGroupException("Target GoPro must be of type GoPro NET");
			
			return org;
		} catch (SelfServiceException ex) {
			throw new TargetGroupException(ex);
		}
	}
	
	private IGoProDataStore getDataStore(Organization org) throws SelfServiceException {
		try {
			return DataStoreFactory.getDataStore(org.getEndpoint());
		} catch (GoProDataStoreException ex) {
			throw new SelfServiceException(ex);
		}
	}
	
	/**
	 * Builds a new proxy on every call; the null checks run in order, so only the first missing
	 * credential is reported.
	 */
	private DocumentService getService(Organization org) throws SelfServiceException {
		String documentServiceUrl = org.getEndpoint().getHostname();
		String authUsername = org.getEndpoint().getUsername();
		String authPassword = org.getEndpoint().getPassword();

		if(documentServiceUrl == null)
			throw new SelfServiceException("GoPro Service Url is missing for the organization!");
		
		if(authUsername == null)
			throw new SelfServiceException("GoPro username is missing for the organization!");
		
		if(authPassword == null)
			throw new SelfServiceException("GoPro password is missing for the organization!");
		
		documentServiceUrl = documentServiceUrl + BASE;
		
		return new DocumentService(documentServiceUrl, authUsername, authPassword, false);
	}
	
	/**
	 * The data store lookup runs first because its type decides between the web service and the
	 * REST path for every later call.
	 */
	private List<IndividualType> getClients(Organization org) throws TargetGroupException, SelfServiceException {
		try {
			List<IndividualType> indList = new ArrayList<IndividualType>();
			
			IGoProDataStore store = getDataStore(org);
			DocumentService service = null;
			// A null service is the signal that getTargetGroupId, the header query and
			// getIndividual all use to select RestHelper.
			if(!(store instanceof RESTDataStore))
				service = getService(org);
			
			String targetGroupId = getTargetGroupId(org, service);
			if(targetGroupId == null)
				throw new TargetGroupException("No Target Group was found with the name: " + targetGroupName);
			
			DocumentFilterType filter = getClientsFilter(targetGroupId);
			FlexibleDataSetType headers = null;
			if(service != null)
				headers = service.getDocumentHeaders(filter);
			else
				headers = RestHelper.query(org, filter);
			
			// A null result, null data or zero rows all yield an empty list; each row's ID is a
			// document id used to fetch the full record.
			if(headers != null && headers.getData() != null && headers.getData().getRowsCount() > 0) {
				for(FlexibleDataRowType row : headers.getData().getRows()) {
					String individualId = row.getID();
					// This costs one extra remote call per matched row, so large groups mean many
					// round trips.
					IndividualType ind = getIndividual(individualId, org, service);
					if(ind != null)
						indList.add(ind);
				}
			}
			
			return indList;
		} catch (GdfServiceException ex) {
			throw new SelfServiceException(ex);
		} catch (GoProDataStoreException ex) {
			throw new SelfServiceException(ex);
		}
	}
	
	/**
	 * Fetches one document by id with the same form type and status flags as the clients filter.
	 * On the REST path, RestHelper.getIndividual is used instead.
	 */
	private IndividualType getIndividual(String individualId, Organization org, DocumentService service) throws GoProDataStoreException, GdfServiceException {
		if(service != null) {
			DocumentFilterType filter = new DocumentFilterType();
			filter.setID(GDFDataHelper.GoProNullID);
			filter.setSubject("");
			filter.setDocumentFormType(1009);
			filter.setDeleteStatus(DeleteStatusType.NOTDELETED);
			filter.setHiddenStatus(HiddenStatusType.NOTHIDDEN);
			filter.addFilterDocumentID(individualId);
			DocumentCollectionType coll = service.getDocuments(filter, DocumentStateType.UNCHANGED);
			// Exactly one result is required; zero or several give null, and getClients then skips
			// that id.
			if(coll != null && coll.getDocumentsCount() == 1) {
				IndividualType individualType = (IndividualType)coll.getDocument(0);
				return individualType;
			} else {
				return null;
			}
		} else {
			return RestHelper.getIndividual(org, individualId);
		}
	}
	
	/**
	 * Restricts to non-deleted, non-hidden documents of form type 1009 whose group category ids
	 * contain the target group id, using CONTAINSONE.
	 */
	private DocumentFilterType getClientsFilter(String targetGroupId) {
		DocumentFilterType filter = new DocumentFilterType();
		filter.setID(GDFDataHelper.GoProNullID);
		filter.setSubject("");
		filter.setDocumentFormType(1009);
		filter.setDeleteStatus(net.torterex.gdf.data.types.DeleteStatusType.NOTDELETED);
		filter.setHiddenStatus(HiddenStatusType.NOTHIDDEN);

		BinaryFilterExpressionType exFilter = new BinaryFilterExpressionType();
		exFilter.setPropertyName("_groups[CategoryRefType]._objData[CategoryType]._ID");
		exFilter.setOperator(FilterOperatorType.CONTAINSONE);
		exFilter.addInValue(targetGroupId);
		filter.setCustomFilter(exFilter);
		
		return filter;
	}
	
	/**
	 * Returns the id of the first row whose first column equals targetGroupName, ignoring case, or
	 * null if none does. The REST branch resolves the organization again through getOrganization.
	 */
	private String getTargetGroupId(Organization org, DocumentService service) throws GdfServiceException, GoProDataStoreException, TargetGroupException {
		DocumentFilterType filter = getTargetGroupIdFilter();
		
		FlexibleDataSetType headers = null;
		if(service != null)
			headers = service.getDocumentHeaders(filter);
		else
			headers = RestHelper.query(getOrganization(), filter);
		
		if(headers != null && headers.getData() != null && headers.getData().getRowsCount() > 0) {
			for(FlexibleDataRowType row : headers.getData().getRows()) {
				// Column 0 is _subject, because getTargetGroupIdFilter disables default columns
				// and loads only that column.
				String groupName = row.getColumnValue(0);
				if(groupName.equalsIgnoreCase(targetGroupName)) {
					return row.getID();
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Queries non-deleted, non-hidden documents of form type 1013 whose _topParentID equals
	 * TARGETGROUP_PARENT_ID, loading only their subjects to keep the response small.
	 */
	private DocumentFilterType getTargetGroupIdFilter() {
		// Filter for finding ID of Target Group
		DocumentFilterType filter = new DocumentFilterType();
		filter.setID(GDFDataHelper.GoProNullID);
		filter.setSubject("");
		filter.setDocumentFormType(1013);
		filter.setDeleteStatus(DeleteStatusType.NOTDELETED);
		filter.setHiddenStatus(HiddenStatusType.NOTHIDDEN);
		filter.setLoadDefaultColumns(false);
		filter.setLoadColumns(Arrays.asList("_subject"));
		
		BinaryFilterExpressionType topParentFilter = new BinaryFilterExpressionType();
		topParentFilter.setOperator(FilterOperatorType.EQUAL);
		topParentFilter.setPropertyName("_topParentID");
		topParentFilter.setValue(TARGETGROUP_PARENT_ID);
		filter.setCustomFilter(topParentFilter);
		
		return filter;
	}
	
}
