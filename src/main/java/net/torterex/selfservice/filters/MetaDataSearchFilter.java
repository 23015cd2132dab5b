/*
 * Describes one metadata condition: a key, a value and a comparison operator, limited to the
 * document classes added to it.
 */
package net.torterex.selfservice.filters;

import java.util.HashSet;
import java.util.Set;

import net.torterex.selfservice.data.BaseDocument;

public class MetaDataSearchFilter {
	
	public enum FilterOperator {
		EQUALS, 
		LIKE, 
		ISNULL,
		ISNOTNULL
	}
	
	private Set<Class<? extends BaseDocument>> documentTypes = new HashSet<>();
	
	private String metadataKey;
	
	private String metadataValue;
	
	/**
	 * Defaults to EQUALS when the two-argument constructor is used. Only the operator can change
	 * after construction, since key and value have no setters.
	 */
	private FilterOperator operator = FilterOperator.EQUALS;
	
	public MetaDataSearchFilter(String key, String value) {
		this.metadataKey = key;
		this.metadataValue = value;
	}
	
	/**
	 * A null operator is stored as given and replaces the EQUALS default.
	 */
	public MetaDataSearchFilter(String key, String value, FilterOperator operator) {
		this.metadataKey = key;
		this.metadataValue = value;
		this.operator = operator;
	}
	
	public void addDocumentType(Class<? extends BaseDocument> classType) {
		documentTypes.add(classType);
	}

	public Set<Class<? extends BaseDocument>> getDocumentTypes() {
		return documentTypes;
	}

	public String getMetadataKey() {
		return metadataKey;
	}

	public String getMetadataValue() {
		return metadataValue;
	}

	public FilterOperator getOperator() {
		return operator;
	}

	public void setOperator(FilterOperator operator) {
		this.operator = operator;
	}

}
