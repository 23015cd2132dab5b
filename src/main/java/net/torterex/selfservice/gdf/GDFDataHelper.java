/*
 * Static helpers that query a DocumentService for single documents and lookup lists, and that
 * match entries inside a fetched list. getDocument and getList each build a DocumentFilterType
 * that excludes deleted documents and accept a result only when exactly one document comes back,
 * returning null otherwise. getDocumentInitiationData throws instead of returning null. The
 * getListValueType overloads then search a ListType, usually one just fetched with getList, by
 * entry name or alias.
 */
package net.torterex.selfservice.gdf;

import java.util.List;

import net.torterex.gdf.data.BinaryFilterExpressionType;
import net.torterex.gdf.data.DocumentBaseType;
import net.torterex.gdf.data.DocumentCollectionType;
import net.torterex.gdf.data.DocumentFilterType;
import net.torterex.gdf.data.ListType;
import net.torterex.gdf.data.ListValueType;
import net.torterex.gdf.data.types.DeleteStatusType;
import net.torterex.gdf.data.types.DocumentStateType;
import net.torterex.gdf.data.types.FilterOperatorType;
import net.torterex.gdf.data.types.HiddenStatusType;
import net.torterex.gdf.exceptions.GdfServiceException;
import net.torterex.gdf.ws.proxy.DocumentService;
import net.torterex.selfservice.exceptions.GoProDataStoreException;

public final class GDFDataHelper {
	/**
	 * Shared ID value set on every filter these helpers build; GDFCase also places it on its
	 * filters and on new cases.
	 */
	public static final String GoProNullID = "00000000-0000-0000-0000-000000000000";

	/**
	 * Metadata entry names; GDFCase.setMetaData writes the form's case ID under both of them.
	 */
	public static final String COMMUNITY_ID = "CommunityId";
	public static final String SELFSERVICE_ID = "SelfServiceId";
	
	/**
	 * Returns the single document of the initiation data for formType, parentid and categoryId,
	 * with its type chosen by the caller's assignment. A null collection or any count other than
	 * one, such as zero or two, throws GoProDataStoreException.
	 */
	public static final <T> T getDocumentInitiationData( DocumentService docService, int formType, String parentid, String categoryId) throws GdfServiceException, GoProDataStoreException {

		DocumentCollectionType dc = docService.getDocumentInitiationData( parentid, formType, categoryId); 
		DocumentBaseType doc = null;
		if ( ( dc == null ) || ( dc.getDocumentsCount() != 1) ) {
			throw new GoProDataStoreException("GDF Initiation data is missing or invalid!");
		}
				
		doc = dc.getDocument( 0);
		
		return ( T) doc; 
	}

	/**
	 * Loads one non-deleted, non-hidden document of the given form type by its ID. Returns null
	 * when the service returns nothing or more than one document.
	 */
	public static final <T> T getDocument( DocumentService docService, int formType, String documentId) throws GdfServiceException {
		DocumentFilterType filter = new DocumentFilterType();
		
		filter.setID( GoProNullID);
		filter.setSubject("");
		filter.setDocumentFormType( formType);
		filter.setDeleteStatus( DeleteStatusType.NOTDELETED);
		filter.setHiddenStatus( HiddenStatusType.NOTHIDDEN);
		filter.addFilterDocumentID( documentId);
		
		DocumentBaseType document = null; 
		DocumentCollectionType dc = docService.getDocuments( filter, DocumentStateType.UNCHANGED );
		if ( ( dc != null ) && ( dc.getDocumentsCount() == 1 ) ) {
			document = dc.getDocument( 0);
		}			
		return ( T) document;
	}
	
	/**
	 * Finds a lookup list whose "_key" equals listType, normally one of the GDFLists names. Uses
	 * form type 1016 and, unlike getDocument, sets no hidden-status filter. Returns null unless
	 * exactly one document matches.
	 */
	public static ListType getList( DocumentService docService, String listType) throws GdfServiceException {
		ListType bTermList = null;
		DocumentFilterType filter = new DocumentFilterType();
		filter.setDocumentFormType( 1016);
		filter.setDeleteStatus( DeleteStatusType.NOTDELETED);
		filter.setID(GoProNullID);
		filter.setSubject("");
		
		BinaryFilterExpressionType customFilter = new BinaryFilterExpressionType();
		customFilter.setPropertyName( "_key");
		customFilter.setOperator( FilterOperatorType.EQUAL);
		customFilter.setValue( listType);

		filter.setCustomFilter( customFilter);
		
		DocumentCollectionType dc = docService.getDocuments( filter, DocumentStateType.UNCHANGED);
		if ( ( dc != null ) && ( dc.getDocumentsCount() == 1 ) ) {
			// Casting through Object lets the compiler accept the conversion; a returned document
			// that is not a ListType fails here with ClassCastException.
			bTermList = ( ListType) ( Object) dc.getDocument( 0);
		}
		return bTermList;
	}
	
	/**
	 * Compares the key case-insensitively with each entry's name and then its alias, and returns
	 * the first entry in list order that matches. For example, "open" matches an entry named
	 * "Open". A null key, a null list or an empty list gives null.
	 */
	public static ListValueType getListValueType( String key, ListType list) {
		if ( key == null) {
			return null;
		}
		if ( ( list !=  null ) && ( list.getListEntriesCount() > 0 ) ) {
			for ( ListValueType type : list.getListEntries() ) {
				if ( key.equalsIgnoreCase( type.getName()) || key.equalsIgnoreCase( type.getAlias() ) ) {
					return type;
				}
			}
		}
		return null;
	}

	/**
	 * Tries each key in order and returns the match for the earliest key that has one. Null keys
	 * are skipped because the single-key overload returns null for them, and an empty keylist
	 * gives null. GDFCase passes a status subject followed by its alias.
	 */
	public static ListValueType getListValueType( List< String> keylist, ListType list) {
		ListValueType lt;
		for ( String key : keylist) {
			if ( ( lt = getListValueType( key, list) ) != null) {
				return lt;
			}
		}
		return null;
	}
	


}
