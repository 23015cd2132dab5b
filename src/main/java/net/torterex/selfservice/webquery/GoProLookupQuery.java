/*
 * Serves lookup lists of GoPro documents for a form. From the request it finds the organization
 * the form belongs to, maps a list type name to a document form type, and turns key/value
 * parameters into equality filters. search builds the filter, and doSearch sends it through either
 * the REST helper or a DocumentService, depending on the data store for the organization's
 * endpoint. Each result row becomes an item element with id, subject, email and document type.
 * Only the "lookup" action produces output.
 */
package net.torterex.selfservice.webquery;

import is.hugvit.bird.WebContext;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.torterex.gdf.data.BinaryFilterExpressionType;
import net.torterex.gdf.data.ConjunctionListType;
import net.torterex.gdf.data.DocumentFilterType;
import net.torterex.gdf.data.FlexibleDataRowType;
import net.torterex.gdf.data.FlexibleDataSetType;
import net.torterex.gdf.data.constants.FilterProperties;
import net.torterex.gdf.data.types.DeleteStatusType;
import net.torterex.gdf.data.types.FilterOperatorType;
import net.torterex.gdf.data.types.HiddenStatusType;
import net.torterex.gdf.exceptions.GdfServiceException;
import net.torterex.gdf.ws.proxy.DocumentService;
import net.torterex.selfservice.IGoProDataStore;
import net.torterex.selfservice.IWebFormQuery;
import net.torterex.selfservice.SelfServiceException;
import net.torterex.selfservice.data.ApplicationForm;
import net.torterex.selfservice.data.BaseCase;
import net.torterex.selfservice.data.ExternalDocument;
import net.torterex.selfservice.data.FormTemplate;
import net.torterex.selfservice.data.Organization;
import net.torterex.selfservice.data.gopro.RemoteGoPro;
import net.torterex.selfservice.datastore.DataStoreFactory;
import net.torterex.selfservice.datastore.RESTDataStore;
import net.torterex.selfservice.exceptions.FormQueryException;
import net.torterex.selfservice.exceptions.GoProDataStoreException;
import net.torterex.selfservice.gdf.RestHelper;
import net.torterex.selfservice.services.CaseService;
import net.torterex.selfservice.services.ConfigService;
import net.torterex.selfservice.services.FormService;
import net.torterex.selfservice.util.Dom4JUtil;

import org.dom4j.Element;
import org.json.JSONArray;
import org.json.JSONObject;

public class GoProLookupQuery implements IWebFormQuery {
	/**
	 * List type names accepted in the request "type" field, each mapped to the document form type
	 * it is searched as. The name lookup is case-sensitive, so "clients" in lower case is
	 * rejected.
	 */
	private static Map<String, Integer> dataTypeMap = new HashMap<String, Integer>();
	static {
		dataTypeMap.put("Clients", 1006);
		dataTypeMap.put("Contacts", 1010);
		dataTypeMap.put("Companies", 1008);
		dataTypeMap.put("Individuals", 1009);
		dataTypeMap.put("Users", 1017);
		dataTypeMap.put("Category", 1013);
	}
	
	@Override
	public void setContext(WebContext context) {
	}
	
	@Override
	public void doAction(final Element el,final String action, final JSONObject data) throws FormQueryException {
		try {
			if ("lookup".equals(action)) {
				String templateId = data.has("id") ? data.getString("id") : null;
				if (templateId == null) {
					throw new FormQueryException("Template Id is missing!");
				}
				
				Organization target = null;
				// Six-character ids are form link tokens, anything else is an external document id
				if (templateId.length() == 6) {
					FormTemplate formTemplate = FormService.getFormTemplateByToken(templateId);
					// The template is found by its link token, and the organization comes from the
					// link that the token belongs to.
					target = ConfigService.getOrganization(formTemplate.getOrganizationByLinkToken(templateId).getId());
				} else {
					ExternalDocument doc = CaseService.getExternalDocument(templateId, false);
					// Only application forms lead to an organization, through their parent case.
					// Any other document, or none, leaves target null and ends in the error below.
					if (doc != null && doc instanceof ApplicationForm) {
						BaseCase parentCase = CaseService.getCase(doc.getCaseId());
						target = ConfigService.getOrganization(parentCase.getOrganizationId());
					}
				}
				
				if (target == null) {
					throw new FormQueryException("Could not resolve the GoPro Target!");
				}
				
				Map<String, String> params = getParameters(data);
				String lookupListType = data.has("type") ? data.getString("type") : null;
				if (lookupListType == null) {
					throw new FormQueryException("No lookup list type has been specified");
				}
				
				Integer dataType = dataTypeMap.get(lookupListType);
				if (dataType == null || dataType == 0) {
					throw new FormQueryException("Invalid lookup list type specified");
				}
				
				Dom4JUtil.addElement(el, "query", lookupListType);
				
				FlexibleDataSetType results = search(target, dataType, params);
				if (results != null && results.getData() != null && results.getData().getRowsCount() > 0) {
					for (FlexibleDataRowType row : results.getData().getRows()) {	
						Element elItem = el.addElement("item");	
						
						elItem.addElement("id").setText(row.getID());
						// Column 0 is the subject and column 1 is the email column added in
						// search.
						Dom4JUtil.addElement(elItem, "subject", row.getColumnValue(0));						
						Dom4JUtil.addElement(elItem, "email", row.getColumnValue(1));	
						Dom4JUtil.addElement(elItem, "doctype", String.valueOf(row.getDocumentType()));
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new FormQueryException(ex);
		}
	}

	/**
	 * Each parameter becomes an EQUAL test on its property. A single test is used as the custom
	 * filter by itself, and several are joined into a conjunction. With no parameters there is no
	 * custom filter, so every non-deleted, non-hidden document of the type is returned. Results
	 * are sorted by subject.
	 */
	private FlexibleDataSetType search(final Organization target, final int documentType, final Map<String, String> params) throws SelfServiceException {
		try {
			final DocumentFilterType filter = new DocumentFilterType();
			filter.setSubject("");
			filter.setDocumentFormType(documentType);
			filter.setDeleteStatus(DeleteStatusType.NOTDELETED);
			filter.setHiddenStatus(HiddenStatusType.NOTHIDDEN);
			
			if (params.size() > 0) {
				List<BinaryFilterExpressionType> filterList = new ArrayList<BinaryFilterExpressionType>();
			    Set<Map.Entry<String, String>> entries = params.entrySet();

				Iterator<Map.Entry<String, String>> it = entries.iterator();
			    while (it.hasNext()) {
			        Map.Entry<String, String> pair = it.next();
			        BinaryFilterExpressionType binaryFilter = new BinaryFilterExpressionType();
			        binaryFilter.setPropertyName(pair.getKey());
					binaryFilter.setValue(pair.getValue());
					binaryFilter.setOperator(FilterOperatorType.EQUAL);
					filterList.add(binaryFilter);
			    }
			    
			    if (filterList.size() == 1) {
			    	filter.setCustomFilter(filterList.get(0));
			    } else if (filterList.size() > 1) {
			    	ConjunctionListType conjunctionFilter = new ConjunctionListType();
			    	conjunctionFilter.setElements(filterList);
			    	filter.setCustomFilter(conjunctionFilter);
			    }
			}
			
			filter.setLoadBinaryData(false);
			filter.setLoadDefaultColumns(false);
			filter.setSortColumn("_subject");
			filter.setLoadColumns(Arrays.asList(new String[] { "_subject" }));
			
			// The type that the map assigns to "Users" is asked for _EMail; every other type is
			// asked for _emailAddresses.
			if (documentType == 1017) {
				filter.addLoadColumn("_EMail");
			} else {
				filter.addLoadColumn("_emailAddresses");
			}
			
			return doSearch(target, filter);
		} catch (Exception ex) {
			// Also wraps exceptions from doSearch, so callers see a single exception type.
			throw new SelfServiceException(ex);
		}
	}
	
	/**
	 * A REST data store for the endpoint sends the filter through RestHelper; any other store uses
	 * the document web service built by getService.
	 */
	private FlexibleDataSetType doSearch(final Organization org, final DocumentFilterType filter) throws GoProDataStoreException, SelfServiceException, GdfServiceException {
		IGoProDataStore dataStore = DataStoreFactory.getDataStore(org.getEndpoint());
		if (dataStore instanceof RESTDataStore) {
			return RestHelper.query(org, filter);
		} else {
			final DocumentService service = getService(org); 
			return service.getDocumentHeaders(filter);
		}
	}

	/**
	 * Reads the optional "parameters" array. Entries lacking "key" or "value" are dropped, as are
	 * keys that resolve to no filter property. If two entries resolve to the same property, the
	 * later value wins.
	 */
	private Map<String, String> getParameters(final JSONObject data) {
		final Map<String, String> params = new HashMap<String, String>();
		if (data.has("parameters")) {
			final JSONArray jsonArray = data.getJSONArray("parameters");
			for (int i=0;i<jsonArray.length();i++) {
				final JSONObject jo = jsonArray.getJSONObject(i);
				if (jo.has("key") && jo.has("value")) {
					final String filterKey = getFilterValue(jo.getString("key"));
					if (filterKey != null) {
						params.put(filterKey, jo.getString("value"));
					}
				}
			}
		}
		return params;
	}
	
	// Resolves a FilterProperties constant name (optionally prefixed) to its value via reflection
	private String getFilterValue(String filterKey) {
		try {
			// A leading class name plus one separator character is cut off, so
			// "FilterProperties.X.Y" becomes "X.Y".
			if (filterKey.startsWith(FilterProperties.class.getSimpleName())) {
				filterKey = filterKey.substring(FilterProperties.class.getSimpleName().length() + 1, filterKey.length());
			}

			for (Class<?> clazz : FilterProperties.class.getDeclaredClasses()) {
				Field[] declaredFields = clazz.getDeclaredFields();
				for (Field f : declaredFields) {
					// The generic string ends with the declaring class's binary name and the field
					// name. The text after the first '$' is therefore the nested class name, a dot
					// and the field name, e.g. "X.Y", which is compared ignoring case.
					String generic = f.toGenericString();
					int start = generic.indexOf("$");
					String filterPropertyName = generic.substring(start + 1, generic.length());
					if (filterPropertyName.equalsIgnoreCase(filterKey)) {
						f.setAccessible(true);
						// The field is static, so no instance is passed.
						Object object = f.get(null);
						return object.toString();
					}
				}
			}
			// No nested class has a matching field. Like any reflection error below, this leaves
			// the parameter out of the filter.
			return null;
		} catch (Exception ex) {
			return null;
		}
	}

	private DocumentService getService(final Organization org) throws SelfServiceException {
		// An endpoint type with no service path is refused before the credentials are read.
		final String baseUrl = getBaseUrl(org.getEndpoint().getGoproType());
		if (baseUrl == null) {
			throw new SelfServiceException("The target organization does not support this operation.");
		}
		
		String documentServiceUrl = org.getEndpoint().getHostname();
		String authUsername = org.getEndpoint().getUsername();
		String authPassword = org.getEndpoint().getPassword();

		// The checks run in the order URL, username, password, so only the first missing value is
		// reported.
		if (documentServiceUrl == null) {
			throw new SelfServiceException("GoPro Service Url is missing for the organization!");
		} else if (authUsername == null) {
			throw new SelfServiceException("GoPro username is missing for the organization!");
		} else if (authPassword == null) {
			throw new SelfServiceException("GoPro password is missing for the organization!");
		}
		
		documentServiceUrl += baseUrl;
		return new DocumentService(documentServiceUrl, authUsername, authPassword, false);
	}
	
	/**
	 * Maps the endpoint type to the relative path of its document service; other types give null,
	 * which getService turns into an error.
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
}
