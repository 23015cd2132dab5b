/*
 * Looks up companies by partial name in one GoPro organization and writes each match, with its
 * address, into an XML response element. The constructor picks the target organization once, so a
 * failed choice shows up when the query object is created rather than on each request. Each
 * doAction call builds a document filter in search and sends it through a DocumentService whose
 * URL and credentials come from that organization's endpoint. It then turns the returned rows into
 * suggestion and data elements.
 */
package net.torterex.selfservice.webquery;

import is.hugvit.bird.WebContext;

import java.util.Arrays;
import java.util.List;

import net.torterex.gdf.data.BinaryFilterExpressionType;
import net.torterex.gdf.data.DocumentFilterType;
import net.torterex.gdf.data.FlexibleDataRowType;
import net.torterex.gdf.data.FlexibleDataSetType;
import net.torterex.gdf.data.types.DeleteStatusType;
import net.torterex.gdf.data.types.FilterOperatorType;
import net.torterex.gdf.data.types.HiddenStatusType;
import net.torterex.gdf.exceptions.GdfServiceException;
import net.torterex.gdf.ws.proxy.DocumentService;
import net.torterex.selfservice.IWebFormQuery;
import net.torterex.selfservice.SelfServiceEngine;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.gopro.RemoteGoPro;
import net.torterex.selfservice.exceptions.FormQueryException;
import net.torterex.selfservice.gdf.GDFDataHelper;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.util.BaseDocumentUtil;
import net.torterex.selfservice.util.Dom4JUtil;
import net.torterex.selfservice.util.StringUtil;

import org.apache.commons.lang.WordUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.json.JSONException;
import org.json.JSONObject;

public class GoProCompanySearchQuery implements IWebFormQuery {
	/**
	 * Configuration key whose value names the organization, by subject or alias, to search when
	 * more than one organization remains after deleted ones are removed.
	 */
	public static final String LOOKUP_GOPRO = "CompanySearch.GoPro";
	
	/**
	 * Set only by setup, and never null once the constructor returns, because setup throws instead
	 * of leaving it unset.
	 */
	private Organization goPro = null;
	
	public GoProCompanySearchQuery() throws SelfServiceException {
		setup();
	}
	
	@Override
	public void setContext(WebContext context) {
	}
	
	@Override
	public void doAction(Element el,final String action,final JSONObject data) throws FormQueryException {
		try {
			if (data.has("query")) {
				el.addElement("query").setText(data.getString("query"));
				FlexibleDataSetType results = search(data.getString("query"));
				if (results != null && results.getData() != null && results.getData().getRowsCount() > 0) {
					for (FlexibleDataRowType row : results.getData().getRows()) {
						el.addElement("suggestions").setText(row.getColumnValue(0));
						Element company = DocumentHelper.createElement("company");
						Dom4JUtil.addElement(company, "id", row.getID());
						// Name and number are joined by a space and trimmed below, so "Main St"
						// with an empty number gives "Main St".
						final String streetName = row.getColumnValue(1) + " " + row.getColumnValue(2);
						final Element address = company.addElement("address");
						Dom4JUtil.addElement(address, "streetname", streetName.trim());
						// capitalize uppercases the first letter of each word, e.g. "united
						// kingdom" becomes "United Kingdom".
						Dom4JUtil.addElement(address, "country", WordUtils.capitalize(row.getColumnValue(5)));
						Dom4JUtil.addElement(address, "postcode", row.getColumnValue(3));
						Dom4JUtil.addElement(address, "city", row.getColumnValue(4));
						el.addElement("data").add(company);
					}
				}
			}
		} catch (SelfServiceException ex) {
			throw new FormQueryException(ex);
		} catch (JSONException ex) {
			throw new FormQueryException(ex);
		}
	}
	
	private FlexibleDataSetType search(final String searchString) throws SelfServiceException {
		try {
			final DocumentService service = getService(goPro);
			// Wrapping in asterisks turns the LIKE test into a contains match: "abc" becomes
			// "*abc*".
			final String searchKey = "*" + searchString + "*";
			
			final DocumentFilterType filter = new DocumentFilterType();
			filter.setID(GDFDataHelper.GoProNullID);
			filter.setSubject("");
			filter.setDocumentFormType(1008);
			filter.setDeleteStatus(DeleteStatusType.NOTDELETED);
			filter.setHiddenStatus(HiddenStatusType.NOTHIDDEN);
			
			final BinaryFilterExpressionType searchFilter = new BinaryFilterExpressionType();
			searchFilter.setPropertyName("_subject");
			searchFilter.setOperator(FilterOperatorType.LIKE);
			searchFilter.setValue(searchKey);
			filter.setCustomFilter(searchFilter);
			// Only the listed columns are loaded, with no binary data or default columns, which
			// fixes the column order that doAction reads by index.
			filter.setLoadBinaryData(false);
			filter.setLoadDefaultColumns(false);
			
			filter.setLoadColumns(Arrays.asList(new String[] { 
					"_subject", 
					"_addresses[AddressRefType]._objData[AddressType]._streetName", 
					"_addresses[AddressRefType]._objData[AddressType]._streetNumber", 
					"_addresses[AddressRefType]._objData[AddressType]._postCode",
					"_addresses[AddressRefType]._objData[AddressType]._city",
					"_addresses[AddressRefType]._objData[AddressType]._country[ListValueRefType]._objData[ListValueType]._name"
			}));
			
			return service.getDocumentHeaders(filter);
		} catch (GdfServiceException ex) {
			throw new SelfServiceException(ex);
		}
	}
	
	private DocumentService getService(final Organization org) throws SelfServiceException {
		// The null checks run in the order URL, username, password, so only the first missing
		// value is reported.
		String documentServiceUrl = org.getEndpoint().getHostname();
		String authUsername = org.getEndpoint().getUsername();
		String authPassword = org.getEndpoint().getPassword();

		if (documentServiceUrl == null) {
			throw new SelfServiceException("GoPro Service Url is missing for the organization!");
		} else if (authUsername == null) {
			throw new SelfServiceException("GoPro username is missing for the organization!");
		} else if (authPassword == null) {
			throw new SelfServiceException("GoPro password is missing for the organization!");
		}
		// The service path is appended directly to the hostname, with no separator added.
		documentServiceUrl += getBaseUrl(org.getEndpoint().getGoproType());
		return new DocumentService(documentServiceUrl, authUsername, authPassword, false);
	}
	
	/**
	 * Maps the endpoint type to the relative path of its document service; types with no case here
	 * give null.
	 */
	private final String getBaseUrl(final RemoteGoPro.GoPro type) {
		switch (type) {
			case GOPRO_NET:
				return "WebServices/Gdf/BaseDocumentWebService.asmx";
			case GOPRO_CASE:
			case GOPRO_PORTAL:
				return "services/DocumentService";
			default:
				return null;
		}
	}

	/**
	 * A single remaining organization is used whatever the configuration says. Otherwise the first
	 * one whose subject or alias equals the configured name, ignoring case, is chosen. Broker
	 * endpoint types are rejected with an exception.
	 */
	private final void setup() throws SelfServiceException {
		final String GoProName = SelfServiceEngine.getConfig(LOOKUP_GOPRO);
		final List<Organization> list = ConfigService.getOrganizations();
		 
		// Deleted entries are removed first, so they neither count toward the single-organization
		// case nor match by name.
		BaseDocumentUtil.removeDeletedDocuments(list);
		if (list.size() == 1) {
			goPro = list.get(0);
		} else if (StringUtil.isValid(GoProName)) {
			for (Organization org : list) {
				if (org.getSubject().equalsIgnoreCase(GoProName) || org.getAlias().equalsIgnoreCase(GoProName)) {
					goPro = org;
					break;
				}
			}
		}
		
		if (goPro == null) {
			throw new SelfServiceException("No target GoPro found to perform the lookup!");
		} else if (RemoteGoPro.GoPro.GOPRO_BROKER.equals(goPro.getEndpoint().getGoproType()) || RemoteGoPro.GoPro.BROKER_PICKUP.equals(goPro.getEndpoint().getGoproType())) {
			throw new SelfServiceException("Cannot perform company lookup on GoPro type: " + goPro.getEndpoint().getGoProTypeName());
		}
	}
}
